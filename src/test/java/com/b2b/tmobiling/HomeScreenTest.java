/*
 * Tests the retailer's grid home, HomeScreenActivity, which is chosen by turning grid mode on
 * before sign-in. The tests cover a refresh after a recharge is recorded on the server, the
 * dashboard's counts, and the day report with its date picker. They also cover the carousel links,
 * a notice that pops up once per id, the support tiles that open mail, chat apps and customer
 * care, and the bell with its badge, list and ticker. Intents are read from Robolectric's record
 * of started activities and launched when the next screen matters. Stored state is checked through
 * SessionManager.
 */
package com.b2b.tmobiling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.b2b.tmobiling.Activities.AccountDetails;
import com.b2b.tmobiling.Activities.HomeScreenActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.synnapps.carouselview.CarouselView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.List;

import app.recharge.DashboardFragment;
import app.recharge.HomeFragment;
import session.SessionManager;

/** The retailer's grid home (HomeScreenActivity): tiles, carousel, notice, dashboard and notifications. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class HomeScreenTest extends AppTestSupport {

    /** Signs in as ret1 with the grid home chosen in settings, and returns the grid home. */
    private HomeScreenActivity gridHome() {
        // Grid mode is stored before sign-in so that sign-in lands on the grid home; otherwise the
        // cast fails.
        new SessionManager(RuntimeEnvironment.getApplication()).setGridMode(true);
        return (HomeScreenActivity) signIn("ret1", "ret1pass");
    }

    private static HomeFragment homeFragment(HomeScreenActivity home) {
        // The home fragment is added to containerView after the activity starts, so the test waits
        // for it before the lookup.
        waitFor("home fragment", () -> home.getSupportFragmentManager().findFragmentById(R.id.containerView) != null);
        return (HomeFragment) home.getSupportFragmentManager().findFragmentById(R.id.containerView);
    }

    @Test
    public void refreshAndDashboardShowTheRecordedTransactions() throws Exception {
        HomeScreenActivity home = gridHome();
        TextView balance = home.findViewById(R.id.rechargeBalanceTextView);
        waitFor("balance", () -> "LKR 5000.00".equals(balance.getText().toString()));
        // Records a recharge of 150 directly on the server, so the app learns of it only through
        // the refresh.
        HomeTest.post(server, "recharge", "service_provider", "11", "rvalue", "prepaid",
                "recharge_number", "0771234567", "amount", "150");
        home.findViewById(R.id.refreshIcon).performClick();
        // The expected text is built from the server's balance after the recharge, so it does not
        // depend on a fixed number.
        String now = "LKR " + server.balanceOf("ret1");
        waitFor("new balance", () -> now.equals(balance.getText().toString()));
        waitForReplies();

        ((BottomNavigationView) home.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_dashboard);
        // The dashboard counts as ready only once its fragment is in containerView and the
        // recharge card exists and is visible.
        waitFor("dashboard", () -> home.getSupportFragmentManager().findFragmentById(R.id.containerView)
                instanceof DashboardFragment && home.findViewById(R.id.rechargeCardView) != null
                && home.findViewById(R.id.rechargeCardView).getVisibility() == View.VISIBLE);
        // The single recharge of 150 counts for today and for the last month, and not for
        // yesterday.
        assertEquals("1", text(home, R.id.rechargeTodayCount));
        assertEquals("0", text(home, R.id.yesterdayCount));
        assertEquals("1", text(home, R.id.lastMonthCount));
        assertEquals("150.00", text(home, R.id.salesTodayCount));
        assertEquals("150.00", text(home, R.id.salesLastMonthCount));
        // The users card stays hidden on the retailer's dashboard.
        assertEquals(View.GONE, home.findViewById(R.id.usersCardView).getVisibility());

        // The day report opens on yesterday; picking today shows today's sale.
        waitFor("day report", () -> text(home, R.id.sales_amt).equals("₹0.00"));
        // Opening the date card shows a DatePickerDialog, which is taken as the latest dialog.
        home.findViewById(R.id.date_card).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate today = LocalDate.now();
        // DatePicker months start at 0, so March, with month value 3, is passed as 2.
        picker.updateDate(today.getYear(), today.getMonthValue() - 1, today.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("today's report", () -> text(home, R.id.sales_amt).equals("₹150.00"));
        // The report date starts with the zero-padded day, e.g. "05-" on the 5th.
        assertTrue(text(home, R.id.user_report_date).startsWith(String.format("%02d-", today.getDayOfMonth())));
    }

    @Test
    public void carouselImagesOpenTheirLinksAndTheNoticePopsUpOncePerId() {
        HomeScreenActivity home = gridHome();
        CarouselView carousel = home.findViewById(R.id.corosal);
        // Waits until all three carousel pages are added as children before clicking one.
        waitFor("carousel pages", () -> carousel.getChildCount() == 3);
        // The notice dialog is told apart from other dialogs by its close button.
        Dialog notice = waitForDialog("notice", d -> d.findViewById(R.id.close_btn) != null);
        notice.findViewById(R.id.close_btn).performClick();
        idle();
        // Closing the notice stores its id, here "2", which is what keeps the same notice from
        // showing again.
        assertEquals("2", new SessionManager(home).getPopupId());

        carousel.getChildAt(1).performClick();
        // A carousel page opens its link as a started activity, which Robolectric only records.
        Intent link = shadowOf(home).getNextStartedActivity();
        assertEquals("https://example.com/news", link.getDataString());

        // The same notice does not show again on the next visit of the home screen.
        int shown = ShadowDialog.getShownDialogs().size();
        HomeScreenActivity again = launch(new Intent(home, HomeScreenActivity.class));
        // The new-notice badge still shows on the relaunched home, even though the popup stays
        // away.
        assertEquals(View.VISIBLE, again.findViewById(R.id.new_notification).getVisibility());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void supportTilesOpenMailWhatsappTelegramAndCustomerCare() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Robolectric's package manager starts empty, so a chat app activity with a VIEW filter
        // for https is registered for the chat tile's intent to resolve to.
        ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.Main");
        shadowOf(pm).addActivityIfNotPresent(whatsapp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(pm).addIntentFilterForActivity(whatsapp, filter);

        HomeScreenActivity home = gridHome();
        HomeFragment fragment = homeFragment(home);
        GridView contact = fragment.getView().findViewById(R.id.gridView5);
        // The support addresses come with the company's bank details.
        waitFor("support details", () -> {
            // Each try clicks the mail tile at position 4 again and takes the newest started
            // intent, since early clicks start nothing useful until the details arrive.
            contact.performItemClick(null, 4, 4);
            Intent mail = shadowOf(home).getNextStartedActivity();
            return mail != null && "mailto:support@example.com".equals(mail.getDataString());
        });
        contact.performItemClick(null, 1, 1);
        Intent chat = shadowOf(home).getNextStartedActivity();
        // The chat intent targets the registered package, with a send link carrying the support
        // phone number.
        assertEquals("com.whatsapp", chat.getPackage());
        assertTrue(chat.getDataString(), chat.getDataString().startsWith("https://api.whatsapp.com/send?phone=94770000000"));
        contact.performItemClick(null, 2, 2);
        assertEquals("https://t.me/example_support", shadowOf(home).getNextStartedActivity().getDataString());

        // Position 0 starts the customer care screen with request_type contact_us, which is
        // launched here to check its details.
        contact.performItemClick(null, 0, 0);
        Intent care = shadowOf(home).getNextStartedActivity();
        assertEquals("contact_us", care.getStringExtra("request_type"));
        AccountDetails details = launch(care);
        TextView phone = details.findViewById(R.id.phoneText);
        // The phone number fills in after launch, so the test waits for it.
        waitFor("customer care phone", () -> phone.getText().toString().contains("0112000000"));
        details.findViewById(R.id.mailus_card).performClick();
        assertEquals("mailto:support@example.com", shadowOf(details).getNextStartedActivity().getDataString());
    }

    @Test
    public void bellOpensTheNotificationListAndClearsTheNewNoticeBadge() {
        HomeScreenActivity first = gridHome();
        // The first home is finished and a fresh one is built through a controller, so the test
        // can pause, resume and recreate it.
        first.finish();
        ActivityController<HomeScreenActivity> controller = Robolectric.buildActivity(HomeScreenActivity.class).setup();
        HomeScreenActivity home = controller.get();
        View badge = home.findViewById(R.id.new_notification);
        // The badge appears asynchronously, so the test waits for it.
        waitFor("new-notice badge", () -> badge.getVisibility() == View.VISIBLE);

        home.findViewById(R.id.notify_icon).performClick();
        // The bell starts the notice list in AccountDetails; the recorded intent is launched to
        // inspect it.
        AccountDetails list = launch(shadowOf(home).getNextStartedActivity());
        // Counts texts rather than rows: the list must show exactly six texts in all before they
        // are read.
        waitFor("notices", () -> visibleTexts(list.findViewById(R.id.recycler_view)).size() == 6);
        List<String> texts = visibleTexts(list.findViewById(R.id.recycler_view));
        assertEquals("Maintenance", texts.get(0));
        assertEquals("Welcome", texts.get(4));
        assertEquals("3", new SessionManager(home).getNotificationCount());

        // The home is paused and resumed as when returning from the list, and the badge must then
        // be gone.
        controller.pause().resume();
        assertEquals(View.GONE, badge.getVisibility());
        // A recreated screen keeps the one restored page.
        controller.recreate();
        waitForReplies();
        // Counts fragments in containerView; a second one would mean the recreated instance added
        // a page on top of the restored one.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment.getId() == R.id.containerView).count());

        // A tap on the ticker shows the last notice in full.
        home.findViewById(R.id.notify_text).performClick();
        // The latest dialog is the full notice, and its android.R.id.message view holds the title
        // and the body.
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("Welcome: Welcome to the new recharge app.",
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * Reads the text of a TextView on the activity; any other view type throws ClassCastException.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
