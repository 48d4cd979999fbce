/*
 * Robolectric tests drive the wallet top-up screens as the signed-in retailer "ret1" and check
 * what the server credits. They cover card payments through a payment web page, UPI requests by QR
 * code and by VPA collect, the paid report and form errors. Each test opens a screen from the
 * navigation drawer or the home grid, fills fields and clicks. It then waits for the dialog, toast
 * or next screen the app produces and reads the balance from the test server. The card test plays
 * the WebView's part itself: it posts each page's form over HTTP, then calls the screen's
 * WebViewClient as a real WebView would. Dialog and screen checks read the shared ShadowDialog and
 * started-activity queues, so each wait consumes what it finds.
 */
package com.b2b.tmobiling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.b2b.tmobiling.Activities.AddWalletActivity;
import com.b2b.tmobiling.Activities.AddWalletupiActivity;
import com.b2b.tmobiling.Activities.CommonWebActivity;
import com.b2b.tmobiling.Activities.HomeScreenActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import api.ApiUrls;
import session.SessionManager;

/** Wallet top-up: card payment page, UPI by QR and by VPA collect, and the online paid report. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class WalletTopupTest extends AppTestSupport {

    /** Robolectric's WebView loads nothing; this one keeps what the screen posts, so the test can load it. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Stays null until the screen calls postUrl; the card payment test reads both fields once
         * CommonWebActivity has started.
         */
        String postedUrl;
        byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    /**
     * Worked case: 1000 at 2.00% gives 20.00 in charges and 980.00 of wallet credit. Cancelling
     * the preview must start no screen and move no money.
     */
    @Test
    public void amountShowsTheCardChargesBeforePaying() {
        AddWalletActivity wallet = openFromDrawer(signIn("ret1", "ret1pass"), R.id.addwallet);
        ((EditText) wallet.findViewById(R.id.amountEdit)).setText("1000");
        wallet.findViewById(R.id.payBtn).performClick();

        AlertDialog preview = waitForDialog();
        assertEquals("Amount: LKR 1000.00\nCard charges (2.00%): LKR 20.00\nWallet credit: LKR 980.00",
                messageOf(preview));
        assertEquals("Pay", preview.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The negative button dismisses the preview; idle runs the click handling before
        // nextScreen checks that nothing was started.
        preview.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(nextScreen(wallet));
        // The balance is still the starting 5000.00, because nothing is paid without confirming.
        assertEquals("5000.00", server.balanceOf("ret1"));
    }

    /**
     * Needs PostingWebView so that the screen's postUrl call can be read back below.
     */
    @Test
    @Config(shadows = PostingWebView.class)
    public void gatewayPagePaysAndReturnsToTheReport() throws Exception {
        // The grid home screen (the settings' home-screen switch) has the Add Wallet tile.
        new SessionManager(RuntimeEnvironment.getApplication()).setGridMode(true);
        // The cast holds because grid mode makes sign-in land on HomeScreenActivity.
        HomeScreenActivity home = (HomeScreenActivity) signIn("ret1", "ret1pass");
        idle();
        GridView walletGrid = home.findViewById(R.id.gridView3);
        int tile = position(walletGrid, "Add Wallet");
        // The index found by label is passed as both position and id, as a real tap on that tile
        // would be.
        walletGrid.performItemClick(walletGrid.getChildAt(tile), tile, tile);
        AddWalletActivity wallet = launch(waitForScreen(home));

        ((EditText) wallet.findViewById(R.id.amountEdit)).setText("1000");
        wallet.findViewById(R.id.payBtn).performClick();
        // Confirming the preview with "Pay" starts CommonWebActivity, which posts to the payment
        // URL.
        waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CommonWebActivity web = launch(waitForScreen(wallet));

        // The test loads what the WebView would: the posted payment page, the gateway page its form
        // submits to, and the status page the gateway's pay button submits to.
        WebView webView = web.findViewById(R.id.webview);
        PostingWebView shadow = Shadow.extract(webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertEquals(new ApiUrls().paymentUrl, shadow.postedUrl);
        String page = post(shadow.postedUrl, new String(shadow.postedData, StandardCharsets.UTF_8));
        // After each page the client's onPageFinished is called with that page's URL, so the
        // client sees the same URL sequence a real WebView would report.
        client.onPageFinished(webView, shadow.postedUrl);
        assertTrue(page, page.contains("Charges: LKR 20.00"));

        String gateway = formAction(page);
        page = post(gateway, formBody(page));
        client.onPageFinished(webView, gateway);
        // On the gateway page the client presses pay_submit by script. The test submits that form
        // itself, and until then the balance stays at 5000.00.
        assertEquals("javascript:document.getElementById('pay_submit').click();",
                shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals("5000.00", server.balanceOf("ret1"));

        assertTrue(page, page.contains("id=\"pay_submit\""));
        String status = formAction(page);
        page = post(status, formBody(page));
        client.onPageFinished(webView, status);
        // Only the status post credits the wallet: 5000.00 plus the 980.00 wallet credit gives
        // 5980.00.
        assertEquals("5980.00", server.balanceOf("ret1"));

        // Once the status page finishes, the web screen closes itself and starts AddWalletActivity
        // again.
        Intent back = waitForScreen(web);
        assertEquals(AddWalletActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(web.isFinishing());
        AddWalletActivity after = launch(back);
        assertEquals("Payment Transaction initiated.Check Report", messageOf(waitForDialog()));
        // The report loads asynchronously, so the test polls for the success row before reading
        // the texts once.
        waitFor("the paid report", () -> texts(after).contains("payment-success"));
        List<String> texts = texts(after);
        assertTrue(texts.toString(), texts.contains("topup-card"));
        assertTrue(texts.toString(), texts.contains("Before Balance : 5000.00\nCharges             : 20.00"
                + "\nAfter Balance     : 5980.00"));
        waitFor("the balance", () -> texts(after).contains("LKR 5980.00"));
    }

    /**
     * The certificate shipped in R.raw.tmobiling_new must let the page proceed, and a certificate
     * from another issuer must be cancelled. The flags are arrays because anonymous classes can
     * only change captured locals through an effectively final reference.
     */
    @Test
    public void gatewayPageTrustsOnlyThePinnedCertificate() throws Exception {
        CommonWebActivity web = launch(new Intent(RuntimeEnvironment.getApplication(), CommonWebActivity.class));
        WebView webView = web.findViewById(R.id.webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        X509Certificate shipped = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(web.getResources().openRawResource(R.raw.tmobiling_new));
        boolean[] cancelled = new boolean[2];
        boolean[] proceeded = new boolean[1];
        client.onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }

            @Override
            public void proceed() {
                proceeded[0] = true;
            }
        }, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(shipped), new ApiUrls().paymentUrl));
        // This handler records only cancel, so only the refusal of the unknown certificate is
        // checked.
        client.onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[1] = true;
            }
        }, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("127.0.0.1", "Other CA", "01-01-2026", "01-01-2036"),
                new ApiUrls().paymentUrl));
        assertFalse(cancelled[0]);
        assertTrue(proceeded[0]);
        assertTrue(cancelled[1]);
    }

    /**
     * QR is the default type, so the VPA field starts hidden and only the amount is needed.
     */
    @Test
    public void upiQrRequestShowsTheCodeAndOpensTheUpiApp() {
        AddWalletupiActivity upi = openFromDrawer(signIn("ret1", "ret1pass"), R.id.addwalletupi);
        Spinner type = upi.findViewById(R.id.paymentTypeSpinner);
        assertEquals("QR", type.getSelectedItem());
        assertEquals(View.GONE, upi.findViewById(R.id.VPALayout).getVisibility());
        ((EditText) upi.findViewById(R.id.amountEdit)).setText("500");
        upi.findViewById(R.id.UpisubmitBtn).performClick();

        View qr = upi.findViewById(R.id.qr_img_view);
        waitFor("the QR code", () -> qr.getVisibility() == View.VISIBLE);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Scan the code to pay LKR 500.00"));
        // After a request the amount is locked and submit is hidden, so a second request cannot be
        // sent from the same form.
        assertFalse(upi.findViewById(R.id.amountEdit).isEnabled());
        assertEquals(View.GONE, upi.findViewById(R.id.UpisubmitBtn).getVisibility());

        upi.findViewById(R.id.openupibtn).performClick();
        // The UPI app is offered through a chooser started for a result; the real VIEW intent
        // travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(upi).getNextStartedActivityForResult().intent;
        Intent pay = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        // Only the prefix up to "tr=" is compared, so whatever follows it in the URI is left
        // unchecked. The amount is shown with two decimals, as in 500.00.
        assertTrue(pay.getDataString(), pay.getDataString().startsWith("upi://pay?pa=wallet@examplebank&pn=Wallet&am=500.00&tr="));
        // Showing the QR code or opening the UPI app credits nothing.
        assertEquals("5000.00", server.balanceOf("ret1"));
    }

    @Test
    public void upiVpaCollectRequestIsSentAndListed() {
        AddWalletupiActivity upi = openFromDrawer(signIn("ret1", "ret1pass"), R.id.addwalletupi);
        // Position 1 selects the collect type, which shows the VPA field.
        selectUpiType(upi, 1);
        assertEquals(View.VISIBLE, upi.findViewById(R.id.VPALayout).getVisibility());
        ((EditText) upi.findViewById(R.id.amountEdit)).setText("750");
        ((EditText) upi.findViewById(R.id.VPAedit)).setText("ret1@okbank");
        upi.findViewById(R.id.UpisubmitBtn).performClick();

        waitFor("the collect request", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("sent to ret1@okbank"));
        assertFalse(upi.findViewById(R.id.VPAedit).isEnabled());
        // Sending a collect request switches the screen to tab 1, the paid report.
        assertEquals(1, ((TabLayout) upi.findViewById(R.id.tabs)).getSelectedTabPosition());
        waitFor("the report row", () -> texts(upi).contains("UPI collect request to ret1@okbank"));
        List<String> texts = texts(upi);
        assertTrue(texts.toString(), texts.contains("payment-pending"));
        assertTrue(texts.toString(), texts.contains("Before Balance : 5000.00"));
        // A collect request is listed as pending and leaves the balance unchanged.
        assertEquals("5000.00", server.balanceOf("ret1"));
    }

    @Test
    public void paidReportListsTheRequestsOfTheChosenDates() {
        AddWalletupiActivity upi = openFromDrawer(signIn("ret1", "ret1pass"), R.id.addwalletupi);
        ((EditText) upi.findViewById(R.id.amountEdit)).setText("500");
        upi.findViewById(R.id.UpisubmitBtn).performClick();
        waitFor("the QR code", () -> upi.findViewById(R.id.qr_img_view).getVisibility() == View.VISIBLE);

        ((TabLayout) upi.findViewById(R.id.tabs)).getTabAt(1).select();
        waitFor("the report row", () -> texts(upi).contains("topup-upi-qr"));
        assertTrue(texts(upi).contains("₹500.00"));

        // Yesterday to yesterday: nothing was paid then.
        Calendar yesterday = Calendar.getInstance();
        // Calendar.add rolls the month and year back as needed, so this also works on the first
        // day of a month.
        yesterday.add(Calendar.DATE, -1);
        pickDate(upi.findViewById(R.id.fromDateID), yesterday);
        pickDate(upi.findViewById(R.id.toDateID), yesterday);
        upi.findViewById(R.id.filterBtn).performClick();
        // The toast is compared exactly, so any change to its wording breaks this wait.
        waitFor("the empty report", () -> "No online payments found".equals(ShadowToast.getTextOfLatestToast()));
        // idle lets the list update that follows the toast finish before the old row is checked to
        // be gone.
        idle();
        assertFalse(texts(upi).contains("topup-upi-qr"));
    }

    @Test
    public void walletFormErrorsAndRefusedAmount() {
        AddWalletActivity wallet = openFromDrawer(signIn("ret1", "ret1pass"), R.id.addwallet);
        TextInputLayout amountLayout = wallet.findViewById(R.id.amountLayout);
        Dialog before = ShadowDialog.getLatestDialog();
        ((EditText) wallet.findViewById(R.id.amountEdit)).setText("  ");
        wallet.findViewById(R.id.payBtn).performClick();
        assertEquals("Please enter the amount", String.valueOf(amountLayout.getError()));
        assertSame(before, ShadowDialog.getLatestDialog());

        ((EditText) wallet.findViewById(R.id.amountEdit)).setText("0");
        wallet.findViewById(R.id.payBtn).performClick();
        // Zero passes the inline check, which clears the error, but is then refused in a dialog
        // with a single "Okay" button.
        assertNull(amountLayout.getError());
        AlertDialog refused = waitForDialog();
        assertEquals("Enter a valid amount", messageOf(refused));
        assertEquals("Okay", refused.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.GONE, refused.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void upiFormErrorsAndRefusedVpa() {
        AddWalletupiActivity upi = openFromDrawer(signIn("ret1", "ret1pass"), R.id.addwalletupi);
        TextInputLayout amountLayout = upi.findViewById(R.id.amountLayout);
        TextInputLayout vpaLayout = upi.findViewById(R.id.VPALayout);
        EditText amount = upi.findViewById(R.id.amountEdit);
        View submit = upi.findViewById(R.id.UpisubmitBtn);
        Dialog before = ShadowDialog.getLatestDialog();
        // The UPI screen checks amounts inline. Empty, zero and an over-large value are all
        // refused before any request is sent.
        submit.performClick();
        assertEquals("Enter amount", String.valueOf(amountLayout.getError()));
        amount.setText("0");
        submit.performClick();
        assertEquals("Enter the valid amount", String.valueOf(amountLayout.getError()));
        amount.setText("99999999999");
        submit.performClick();
        assertEquals("Enter the valid amount", String.valueOf(amountLayout.getError()));

        selectUpiType(upi, 1);
        amount.setText("200");
        submit.performClick();
        assertNull(amountLayout.getError());
        // In collect mode a filled amount clears its error, and an empty VPA is caught inline
        // without a dialog.
        assertEquals("Enter vpa", String.valueOf(vpaLayout.getError()));
        assertSame(before, ShadowDialog.getLatestDialog());

        ((EditText) upi.findViewById(R.id.VPAedit)).setText("not-an-address");
        // A malformed address passes the empty check but is refused in a dialog. The form stays
        // editable and submit stays visible, so the user can retry.
        submit.performClick();
        assertNull(vpaLayout.getError());
        assertEquals("Enter a valid UPI ID", messageOf(waitForDialog()));
        assertTrue(amount.isEnabled());
        assertEquals(View.VISIBLE, submit.getVisibility());
    }

    /**
     * The cast to T is unchecked: the caller's variable type decides T, so the wrong menu item
     * fails with a ClassCastException at the call site.
     */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T openFromDrawer(Activity home, int item) {
        NavigationView navigation = home.findViewById(R.id.navigation);
        // Runs the drawer item's action as a tap on it would, without opening the drawer.
        navigation.getMenu().performIdentifierAction(item, 0);
        T screen = launch(waitForScreen(home));
        idle();
        return screen;
    }

    private static void selectUpiType(Activity upi, int position) {
        ((Spinner) upi.findViewById(R.id.paymentTypeSpinner)).setSelection(position);
        // idle runs the spinner's selection listener, which switches the form's fields.
        idle();
    }

    private static void pickDate(TextView dateView, Calendar day) {
        dateView.performClick();
        // Clicking the date field is expected to open a DatePickerDialog as the latest dialog.
        // Calendar.MONTH is zero-based, as updateDate expects.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Items are compared with equals, so the grid's items must be the label strings themselves. A
     * missing label fails the test through the AssertionError.
     */
    private static int position(GridView grid, String label) {
        for (int i = 0; i < grid.getCount(); i++) {
            if (label.equals(grid.getItemAtPosition(i))) {
                return i;
            }
        }
        throw new AssertionError(label + " not in the grid");
    }

    private static List<String> texts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    /** The next screen the app starts (permission requests left out), or null. */
    private static Intent nextScreen(Activity activity) {
        // Each call takes intents off the activity's started queue. Intents with no component are
        // skipped as permission requests, and the method returns null once the queue is empty.
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && next.getComponent() == null) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    private static Intent waitForScreen(Activity activity) {
        // A one-slot array lets the lambda hand back the intent it found while polling.
        Intent[] next = new Intent[1];
        waitFor("the next screen", () -> (next[0] = nextScreen(activity)) != null);
        return next[0];
    }

    /** Waits for a message dialog to show. */
    private static AlertDialog waitForDialog() {
        // The latest dialog may be a date picker or one already dismissed, so both its type and
        // its showing state are checked.
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String messageOf(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The action of the page's form. */
    private static String formAction(String page) {
        // The pattern needs this exact attribute order and quoting, and it takes the first form
        // only. A page without a match fails the test and prints the page.
        Matcher m = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\">").matcher(page);
        assertTrue(page, m.find());
        return m.group(1);
    }

    /** The page's form fields, form-encoded. */
    private static String formBody(String page) throws Exception {
        StringBuilder body = new StringBuilder();
        // Name must come before value inside each input. Values may be empty, and both parts are
        // URL-encoded as UTF-8, e.g. name="amount" value="1000" becomes amount=1000.
        Matcher m = Pattern.compile("<input[^>]* name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(page);
        while (m.find()) {
            // Puts an ampersand before every pair except the first.
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(m.group(1), "UTF-8"))
                    .append('=').append(URLEncoder.encode(m.group(2), "UTF-8"));
        }
        return body.toString();
    }

    private static String post(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            // Copies the whole response into memory; transferTo needs Java 9 or later.
            in.transferTo(page);
            return page.toString("UTF-8");
        }
    }
}
