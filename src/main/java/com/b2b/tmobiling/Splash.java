package com.b2b.tmobiling;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.b2b.tmobiling.Activities.SignInNew;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import api.ApiUrls;
import session.ResponseCache;

/**
 * Splash screen started by MainActivity: caches the version bundle that SignInNew reads at login, then opens
 * SignInNew.
 */
public class Splash extends AppCompatActivity {

    private static final String TAG = Splash.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        StringRequest versionRequest = new StringRequest(Request.Method.POST, new ApiUrls().checkVersionUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "Version Response : " + response);
                        try {
                            if ("success".equals(new JSONObject(response).getString("status"))) {
                                new ResponseCache(getApplicationContext()).save(response);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        openSignIn();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Version Error : " + error.getMessage());
                        openSignIn();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("key_pwd", "test");
                return params;
            }
        };
        AppController.getInstance().addRequestWithTag(versionRequest, "check_version");
    }

    private void openSignIn() {
        startActivity(new Intent(getApplicationContext(), SignInNew.class));
        finish();
    }
}
