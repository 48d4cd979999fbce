/*
 * Robolectric tests that sign a retailer in with helpers inherited from AppTestSupport, reach the
 * drawer home, and drive its menu and drawer items, checking the screens and stored state that
 * result. Several tests change the account on the server through the static post helper, as
 * another device would, and then refresh the home to see the effect. The settings tests follow the
 * chain of activities by hand. Each launch takes the intent the previous activity queued, so the
 * steps must consume those intents in order. A before/after pair turns real spinner selection on
 * for each test and clears it afterwards.
 */
package com.b2b.tmobiling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.b2b.tmobiling.Activities.AboutusActivity;
import com.b2b.tmobiling.Activities.BankActivity;
import com.b2b.tmobiling.Activities.HomeActivity;
import com.b2b.tmobiling.Activities.HomeScreenActivity;
import com.b2b.tmobiling.Activities.SettingsActivity;
import com.b2b.tmobiling.Activities.SignInNew;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import app.db.BankDbHelper;
import app.db.ServiceProviderDbHelper;
import app.db.UserDbHelper;
import app.util.AppUtils;
import session.ResponseCache;
import session.SessionManager;

/** The retailer's drawer home (HomeActivity) and what its drawer and menu open. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class HomeTest extends AppTestSupport {

    /** The settings screen's theme spinner reports its selection after layout, as on a device. */
    @Before
    public void realSpinnerSelection() {
        // Set before any activity is built, so the Settings theme spinner reports its selection
        // through layout, which the theme test relies on.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void defaultSpinnerSelection() {
        // Cleared so that later test classes in the same JVM get Robolectric's default spinner
        // behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void drawerHomeShowsBalanceAndTickerAndRefreshReloadsThem() throws Exception {
        // The cast holds because a retailer without grid mode lands on HomeActivity, as LogoutTest
        // also asserts.
        HomeActivity home = (HomeActivity) signIn("ret1", "ret1pass");
        TextView balance = home.findViewById(R.id.rechargeBalanceTextView);
        TextView ticker = home.findViewById(R.id.notifyID);
        // Balance and ticker load asynchronously, so these poll until the text appears instead of
        // asserting at once.
        waitFor("balance", () -> "LKR 5000.00".equals(balance.getText().toString()));
        waitFor("ticker", () -> ticker.getText().toString().startsWith("Welcome:"));

        // Another device of the same account spends from the wallet; refresh shows the new balance.
        post(server, "recharge", "service_provider", "11", "rvalue", "prepaid", "recharge_number", "0771234567",
                "amount", "100");
        // The local provider and bank tables and the cached response are emptied below, so the
        // later waits can only pass if the refresh really reloads them.
        ServiceProviderDbHelper providers = new ServiceProviderDbHelper(home);
        BankDbHelper banks = new BankDbHelper(home);
        providers.deleteAllServiceProviders();
        banks.deleteAllBanks();
        new ResponseCache(home).save(null);
        // Blanking the ticker makes the later Welcome check prove a fresh load rather than the
        // text left from sign-in.
        ticker.setText("");
        shadowOf(home).clickMenuItem(R.id.refreshBtn);
        // The expected text is read from the server after the recharge, so the test never
        // hard-codes how much the recharge debited from 5000.00.
        String now = "LKR " + server.balanceOf("ret1");
        waitFor("new balance", () -> now.equals(balance.getText().toString()));
        waitFor("ticker again", () -> ticker.getText().toString().startsWith("Welcome:"));
        waitFor("providers", () -> providers.getServiceProvidersOfType1().size() == 4);
        waitFor("banks", () -> "2".equals(banks.countBanks()));
        // The cache was saved as null above; String.valueOf turns a null cache into "null", so the
        // poll keeps returning false instead of throwing.
        waitFor("version bundle", () -> String.valueOf(new ResponseCache(home).getCachedResponse()).contains("bank"));
    }

    @Test
    public void refreshAfterTheSessionEndedSignsOut() throws Exception {
        HomeActivity home = (HomeActivity) signIn("ret1", "ret1pass");
        TextView balance = home.findViewById(R.id.rechargeBalanceTextView);
        waitFor("balance", () -> "LKR 5000.00".equals(balance.getText().toString()));
        // The password is changed on another device, which ends every session of the account.
        post(server, "change_password", "current_password", AppUtils.sha1Hex("ret1pass"), "new_password", "other123");
        AccountTest.forgetStartedActivities(home);
        shadowOf(home).clickMenuItem(R.id.refreshBtn);
        // getNextStartedActivity removes the intent it returns, so any intent that is not for
        // SignInNew is dropped and the next poll looks at the one after it.
        waitFor("sign-in screen", () -> {
            Intent next = shadowOf(home).getNextStartedActivity();
            return next != null && next.getComponent() != null
                    && SignInNew.class.getName().equals(next.getComponent().getClassName());
        });
        waitForReplies();
        // The leading space is part of the toast text, and showedToast needs an exact match.
        assertTrue(ShadowToast.showedToast(" Session Time out.. Login Again.."));
        assertTrue(home.isFinishing());
        // The forced sign-out also deletes the stored user, so no login survives for the next
        // start.
        assertTrue(new UserDbHelper(home).getAllUsers().isEmpty());
    }

    @Test
    public void aboutOpensFromTheDrawer() {
        HomeActivity home = (HomeActivity) signIn("ret1", "ret1pass");
        NavigationView drawer = home.findViewById(R.id.navigation);
        // performIdentifierAction runs the drawer's item handler as a tap would, without opening
        // the drawer.
        drawer.getMenu().performIdentifierAction(R.id.AboutusMenu, 0);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(AboutusActivity.class.getName(), next.getComponent().getClassName());
        Activity about = launch(next);
        assertTrue(visibleTexts(about.getWindow().getDecorView()).contains("TMobiling"));
    }

    @Test
    public void bankDetailsListTheCompanyAccounts() {
        HomeActivity home = (HomeActivity) signIn("ret1", "ret1pass");
        NavigationView drawer = home.findViewById(R.id.navigation);
        drawer.getMenu().performIdentifierAction(R.id.bank_details, 0);
        BankActivity banks = launch(shadowOf(home).getNextStartedActivity());
        ExpandableListView list = banks.findViewById(R.id.expandableListView1);
        waitFor("banks", () -> list.getExpandableListAdapter() != null);
        // Until a group is expanded only the group headers are visible, so the texts are exactly
        // the two bank names in order.
        assertEquals(Arrays.asList("Peoples Trust Bank", "Commerce Bank"), visibleTexts(list));
        list.expandGroup(1);
        idle();
        // With group 1 expanded, its first child follows both headers at visible index 2; the
        // whole list is the failure message.
        assertTrue(visibleTexts(list).toString(), visibleTexts(list).get(2).contains("Account no: 8800112233"));
    }

    @Test
    public void gridSwitchInSettingsMovesBetweenTheDrawerHomeAndTheGridHome() {
        HomeActivity home = (HomeActivity) signIn("ret1", "ret1pass");
        NavigationView drawer = home.findViewById(R.id.navigation);
        drawer.getMenu().performIdentifierAction(R.id.AccountsettingsMenu, 0);
        SettingsActivity settings = launch(shadowOf(home).getNextStartedActivity());
        // Opening Settings finishes the drawer home, so any way back depends on Settings starting
        // a home again.
        assertTrue(home.isFinishing());
        SwitchCompat grid = settings.findViewById(R.id.grid_switch);
        assertFalse(grid.isChecked());
        // setChecked fires the switch listener synchronously, which queues the grid home and
        // finishes Settings without an idle.
        grid.setChecked(true);
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(settings.isFinishing());

        HomeScreenActivity gridHome = launch(next);
        ((BottomNavigationView) gridHome.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_notifications);
        idle();
        SwitchCompat again = gridHome.findViewById(R.id.grid_switch);
        assertTrue(again.isChecked());
        again.setChecked(false);
        assertEquals(HomeActivity.class.getName(),
                shadowOf(gridHome).getNextStartedActivity().getComponent().getClassName());
        // Unchecking stores the mode in SessionManager, which decides the home that the next
        // sign-in opens.
        assertFalse(new SessionManager(gridHome).isHomeScreenEnabled());
    }

    @Test
    public void themeColourChosenInSettingsColoursTheScreens() {
        HomeActivity home = (HomeActivity) signIn("ret1", "ret1pass");
        NavigationView drawer = home.findViewById(R.id.navigation);
        drawer.getMenu().performIdentifierAction(R.id.AccountsettingsMenu, 0);
        SettingsActivity settings = launch(shadowOf(home).getNextStartedActivity());
        Spinner colours = settings.findViewById(R.id.set_color);
        // Index 0 is the "Choose Theme" prompt, so setSelection(1) picks the first real colour,
        // which is Red.
        assertEquals("Choose Theme", colours.getSelectedItem());
        colours.setSelection(1);
        idle();
        // The settings screen restarts itself in the new colour, and stays on it.
        SettingsActivity recoloured = launch(shadowOf(settings).getNextStartedActivity());
        int red = Color.parseColor("#C62828");
        assertEquals(red, background(recoloured.findViewById(R.id.toolbar)));
        assertEquals(red, background(recoloured.findViewById(R.id.notifyID)));
        assertEquals("Red", ((Spinner) recoloured.findViewById(R.id.set_color)).getSelectedItem());
        // Drains every remaining queued intent and fails if any restarts Settings again, so a
        // restart loop is caught. An intent without a component compares as "" and passes.
        for (Intent i; (i = shadowOf(recoloured).getNextStartedActivity()) != null; ) {
            assertNotEquals(SettingsActivity.class.getName(), i.getComponent() == null ? "" : i.getComponent().getClassName());
        }

        // Back from the recoloured Settings starts a new HomeActivity, since the old one finished
        // when Settings opened.
        recoloured.onBackPressed();
        HomeActivity back = launch(shadowOf(recoloured).getNextStartedActivity());
        assertEquals(red, background(back.findViewById(R.id.toolbar)));
        // The status bar takes a darker shade than the toolbar red.
        assertEquals(Color.parseColor("#B71C1C"), back.getWindow().getStatusBarColor());
    }

    private static int background(View view) {
        // Throws ClassCastException, failing the test, when the background is not a plain
        // ColorDrawable.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /** Posts to the stand-in as another device of the signed-in account would, and returns its reply. */
    static String post(stubserver.StubServer server, String path, String... kv) throws Exception {
        // The token is AppController.fallbackTag, or empty when that is null, so the body still
        // builds before any sign-in.
        String token = AppController.fallbackTag == null ? "" : AppController.fallbackTag;
        StringBuilder body = new StringBuilder("token=" + URLEncoder.encode(token, "UTF-8"));
        // kv alternates key and value. The bound drops a trailing unpaired key: ("a","1","b")
        // sends only a=1. Keys are appended raw and only values are URL-encoded.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        // setDoOutput makes HttpURLConnection send a POST with the form body below.
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // getInputStream throws on an HTTP error status, which fails the calling test.
        try (InputStream in = c.getInputStream()) {
            in.transferTo(out);
        }
        String reply = out.toString("UTF-8");
        // The reply becomes the failure message, so a refusal from the server shows why it
        // happened.
        assertTrue(reply, reply.contains("\"success\""));
        return reply;
    }
}
