package com.b2b.tmobiling;

import android.app.Application;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The application: holds the one Volley request queue and the session token sent with requests.
 */
public class AppController extends Application {

    public static final String TAG = AppController.class.getSimpleName();

    // Session token from the login reply, sent as the "token" parameter.
    public static String fallbackTag;

    private static AppController instance;

    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static synchronized AppController getInstance() {
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addRequestWithTag(Request<T> request, String tag) {
        request.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(request);
    }

    public <T> void addRequest(Request<T> request) {
        addRequestWithTag(request, TAG);
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        addRequestWithTag(request, tag);
    }

    public <T> void addToRequestQueue(Request<T> request) {
        addRequestWithTag(request, TAG);
    }

    public void cancelAll(String tag) {
        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }

}
