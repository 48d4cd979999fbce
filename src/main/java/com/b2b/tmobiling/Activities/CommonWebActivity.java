/*
 * Loads a page in a WebView by POSTing form data from the launching intent to a URL, then reacts
 * as pages finish loading. onCreate inflates the layout, initWebView sets up the view and its
 * client, the intent extras drive the load, and loadCertificates fills the bundled certificate
 * list last. On an SSL error the client proceeds only when the server's certificate matches a
 * bundled one field by field; otherwise it cancels. A finished payment page gets its pay button
 * clicked by script, and a URL containing payment_status hands off to AddWalletActivity and closes
 * this screen.
 */
package com.b2b.tmobiling.Activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import api.ApiUrls;

import com.b2b.tmobiling.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

public class CommonWebActivity extends AppCompatActivity {
    WebView webView;
    Intent intent;
    String postData;
    String url;
    /**
     * Holds the is_scroll extra; only the exact string "false" disables dragging, and it is an
     * empty string when the extra is absent.
     */
    String isScroll;
    String logTag = CommonWebActivity.class.getSimpleName();

    /**
     * Static accessor the anonymous WebViewClient uses to reach the list; it returns the field
     * itself and is raw-typed, so the caller casts it.
     */
    static ArrayList getCertificates(CommonWebActivity activity) {
        return activity.certificates;
    }

    /**
     * Created empty in initWebView and filled by loadCertificates, so it is null until initWebView
     * runs.
     */
    private ArrayList<SslCertificate> certificates;

    /**
     * Raw resource ids of the certificates to accept on SSL errors; loadCertificates parses each
     * one once per call.
     */
    private static final int[] CERTIFICATE_RESOURCES = {
            R.raw.tmobiling_new
    };

    /**
     * Parses each raw resource as X.509 and appends it to certificates. A resource that fails to
     * parse, or parses to another certificate type, is logged and skipped, so the list can be
     * shorter than CERTIFICATE_RESOURCES or empty. If the X.509 factory can't be obtained, none
     * are loaded. The list must already exist, so this must run after initWebView.
     */
    private void loadCertificates(){
        CertificateFactory c = null;
        try {
            c = CertificateFactory.getInstance("X.509");
            for (int certificateId : CERTIFICATE_RESOURCES) {
                InputStream caInput = getResources().openRawResource(certificateId);
                BufferedInputStream berr= new BufferedInputStream(caInput);
                try {
                    Certificate ca = null;
                    ca = c.generateCertificate(berr);
                    if (ca instanceof X509Certificate) {
                        X509Certificate x509Cert = (X509Certificate) ca;
                        SslCertificate sslCertificate = new SslCertificate(x509Cert);
                        certificates.add(sslCertificate);
                    } else {
                        Log.w(logTag, "Wrong Certificate format: " + certificateId);
                    }

                } catch (CertificateException e) {
                    Log.w(logTag, "Cannot read certificate: " + certificateId);
                } finally {
                    // Closing in finally releases the resource even when parsing threw.
                    try {
                        berr.close();
                        caInput.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (CertificateException e) {
            e.printStackTrace();
        }
    }

    private void loadUrl(String url, String postData){
        Log.d(logTag, "loadUrl: "+ url);
        // String.getBytes uses the platform default charset to encode the request body.
        webView.postUrl(url,postData.getBytes());
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        webView = (WebView) findViewById(R.id.webview);
        // The list is created here, before loadCertificates adds to it or the SSL callback reads
        // it.
        certificates = new ArrayList<SslCertificate>();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(webView, url);
                Log.d(logTag, "onPageFinished: " + url);

                 // A fresh ApiUrls is built on every page finish just to read doPaymentUrl. On a
                 // matching URL the element with id pay_submit is clicked with no user input, and
                 // the script result is ignored because the callback is null.
                 if (url.contains(new ApiUrls().doPaymentUrl)) {
                    Log.d(logTag, "done ");
                    Log.d(logTag, "onPageFinished: dopayment" + url);
                    view.evaluateJavascript("javascript:document.getElementById('pay_submit').click();",null);
                }


                // Substring match, so payment_status anywhere in the URL, query string included,
                // ends this screen. It is checked separately from the payment check above, so one
                // URL can trigger both. finish() removes the web page from the back stack.
                if (url.contains("payment_status")) {
                    Log.d(logTag, "done ");
                    Log.d(logTag, "onPageFinished: url" + url);
                    Intent walletIntent = new Intent(getApplicationContext(), AddWalletActivity.class );
                    walletIntent.putExtra("view_type", "genie_transaction");
                    walletIntent.putExtra("message", "Payment Transaction initiated.Check Report");
                    walletIntent.putExtra("title", view.getTitle());
                    startActivity(walletIntent);
                    finish();

                }

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d("onPageStarted ", view.getTitle());
            }

            @SuppressLint("WebViewClientOnReceivedSslError")
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.d(logTag, "onReceivedSslError: ");
                SslCertificate cert = error.getCertificate();

                // Compare the certificate with the bundled ones;
                // if one is identical the request is not cancelled
                Bundle errorBundle = SslCertificate.saveState(cert);
                boolean match = false;

                // Two stages: a toString comparison first, then each key of the bundled
                // certificate's saved Bundle is compared with the same key from the server's.
                // byte[] values use Arrays.equals because array equals compares identity; other
                // values use equals. A key whose server value is null is skipped.
                for(SslCertificate serverCert: (ArrayList<SslCertificate>) getCertificates(CommonWebActivity.this)) {

                    if(TextUtils.equals(cert.toString(), serverCert.toString())){

                        Bundle savedBundle = SslCertificate.saveState(serverCert);

                        match = true;

                        for(String key: savedBundle.keySet()){

                            Object a = errorBundle.get(key);

                            Object b = savedBundle.get(key);

                            if(a instanceof byte[] && b instanceof byte[]){

                                if(!Arrays.equals((byte[])a, (byte[])b)){

                                    match = false;
                                    break;
                                }

                            } else if(a !=null) {

                                if(!a.equals(b)){
                                    match = false;

                                    break;
                                }
                            }
                        }
                        Log.d("CommonWeb matches ", String.valueOf(match));
                        // The first full match proceeds and returns, so no later bundled
                        // certificates are checked.
                        if(match){

                            handler.proceed();
                            return;
                        }
                    }
                }

                // Reached when nothing matched, including when the list is empty.
                handler.cancel();
                String error_text = "SSL Error " + error.getPrimaryError();
                Log.w(logTag, error_text);
            }
        });
        intent = getIntent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comon_webview);
        initWebView();
        // Without extras nothing is loaded, but the certificates are still read below.
        if(intent.getExtras() != null){

            url = intent.getExtras().getString("url");
            postData = intent.getExtras().getString("post_data");
            isScroll = intent.getExtras().getString("is_scroll", "");
            Log.d(logTag, "onCreate: is_scroll : "+ isScroll);
            Log.d(logTag, "init: is_scroll :"+ isScroll);

            if("false".equals(isScroll)){
                Log.d(logTag, "init: is_scroll if :"+ isScroll);
                webView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Consuming only ACTION_MOVE stops touch scrolling, while down and up
                        // events still reach the page, so taps keep working.
                        return event.getAction() == MotionEvent.ACTION_MOVE;
                    }
                });
            }

            Log.d(logTag, "onCreate: "+ url );
            // Logs only the body length, never its contents.
            Log.d(logTag, "onCreate: post data length " + (postData == null ? 0 : postData.length()));
            loadUrl(url, postData);
        }

        // WebViewClient callbacks run on the main thread after onCreate returns, so the list is
        // filled before onReceivedSslError can read it, even though loadUrl was called first.
        loadCertificates();
    }
}
