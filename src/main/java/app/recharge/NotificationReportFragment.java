/*
 * Shows the user's notifications in a list, loaded by a POST to the ledger URL with the request
 * type notify, and on refresh it also reloads the wallet balance. The first load and a refresh
 * both go through loadInBackground. It probes network and server on a new thread, then posts
 * either resetAndReload or a no-internet message to the UI thread. resetAndReload resets paging
 * and sends the request. parseLedgerResponse then replaces the shared items list, stores the
 * highest notification id in the session and records the reply's scroll value. fetchBalance writes
 * a reported balance into the session and into text views in the hosting activity.
 */
package app.recharge;

import app.adapters.NotificationAdapter;
import model.NotificationItem2;
import theme.ThemePreferences;
import app.util.AppUtils;

import api.ApiUrls;

import session.SessionManager;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationReportFragment extends Fragment {

    SwipeRefreshLayout swipeRefresh;
    TextView balanceLabel;
    private RecyclerView recyclerView;
    private String userName;

    private List<NotificationItem2> items;
    private NotificationAdapter adapter;
    SessionManager session;
    ProgressDialog progressDialog;
    private String filterType = "All";
    /**
     * Sent as the start parameter. It is only ever set to 0 here, so each request asks from the
     * start.
     */
    int offset = 0;
    TextView rechargeBalanceText;
    /**
     * Holds the reply's scroll value. It is reset to null before each request and filled in by
     * parseLedgerResponse.
     */
    String scrollType = null;
    boolean isLoading = false;
    ProgressBar progressBar;
    ThemePreferences themePrefs;

    ImageView swipeHand;

    @SuppressLint("WrongConstant")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notification_report, container, false);


        // Found in the activity's layout rather than this fragment's view, so the balance written
        // by fetchBalance appears outside the list screen.
        rechargeBalanceText= (TextView)requireActivity().findViewById(R.id.rechargeBalanceTextView);
        swipeHand=(ImageView)rootView.findViewById(R.id.swipehand);
        themePrefs = new ThemePreferences(requireActivity().getApplicationContext());
        progressBar = (ProgressBar)rootView.findViewById(R.id.item_progress_bar);
        session=new SessionManager(requireActivity());
        AppUtils.hideKeyboard(requireActivity());
        recyclerView = (RecyclerView)rootView.findViewById(R.id.recycler_view);
        swipeRefresh=(SwipeRefreshLayout)rootView.findViewById(R.id.swipeRefresh);
        progressDialog=new ProgressDialog(requireActivity());
        userName=session.getUserName();

        items = new ArrayList<>();
        adapter = new NotificationAdapter(NotificationReportFragment.this,items);
        LinearLayoutManager layoutManager=new LinearLayoutManager(requireActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        swipeHand.setVisibility(View.GONE);

        // The swipe gesture is disabled, so the refresh spinner only shows load progress and the
        // user cannot pull to refresh.
        swipeRefresh.setEnabled(false);

        swipeRefresh.setOnRefreshListener(() -> onRefresh());

        // While the spinner shows, every touch on the list is consumed.
        recyclerView.setOnTouchListener((v, event) -> shouldBlockTouch(v, event));
        Calendar c = Calendar.getInstance();
        System.out.println("Current time => " + c.getTime());
        DateFormat df = new SimpleDateFormat("dd-M-yyyy");
        String todayDate = df.format(c.getTime());
        String fromDate = df.format(c.getTime());
        String toDate = df.format(c.getTime());
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DATE);
         // The first load passes false, so the balance is not fetched with it.
         loadInBackground(false);
        applyThemeColor();
        return rootView;
    }

    /**
     * The activity is taken on the UI thread before the thread starts, and the flag is carried
     * unchanged to resetAndReload.
     */
    private void loadInBackground(boolean isRefreshing) {
        final FragmentActivity activity = requireActivity();
        new Thread(() -> checkConnectionAndLoad(activity, isRefreshing)).start();
    }

    /**
     * Acts only when the stored theme flag is the string "true". The stored colour name, lowered,
     * picks one of eleven array resources, and any other name leaves ta null so nothing further
     * runs.
     */
    private void applyThemeColor() {
        String themeVal = themePrefs.getThemeEnabled();
        String themeColor = themePrefs.getThemeColor();
        if ("true".equals(themeVal)) {
            TypedArray ta = null;
            Resources res = getResources();
            switch (themeColor.toLowerCase()) {
                case "lime":
                    ta = res.obtainTypedArray(R.array.lime);
                    break;
                case "orange":
                    ta = res.obtainTypedArray(R.array.orange);
                    break;
                case "red":
                    ta = res.obtainTypedArray(R.array.red);
                    break;
                case "blue":
                    ta = res.obtainTypedArray(R.array.blue);
                    break;
                case "purple":
                    ta = res.obtainTypedArray(R.array.purple);
                    break;
                case "green":
                    ta = res.obtainTypedArray(R.array.green);
                    break;
                case "pink":
                    ta = res.obtainTypedArray(R.array.pink);
                    break;
                case "grey":
                    ta = res.obtainTypedArray(R.array.grey);
                    break;
                case "dark":
                    ta = res.obtainTypedArray(R.array.dark);
                    break;
                case "brown":
                    ta = res.obtainTypedArray(R.array.brown);
                    break;
                case "light":
                    ta = res.obtainTypedArray(R.array.light);
                    break;
            }
            if (ta != null) {
                // The first entry of the chosen array is read as a colour string. Color.parseColor
                // throws IllegalArgumentException if it is not a valid colour.
                String themeColor1 = ta.getString(0);
                int texttint = Color.parseColor(themeColor1);
                ColorStateList.valueOf(Color.parseColor(themeColor1));

                // Returns the typed array to the resources, so it must not be read after this
                // point.
                ta.recycle();
            }
        }
    }

    /**
     * Fades out the swipe hint and posts the request. The reply goes to parseLedgerResponse and
     * any error to onLedgerError.
     */
    private void requestLedger(final String userName) {
        Log.d("getLedger", "isLoading: " + isLoading);
        Log.d("getLedger", "start: " + offset);
        Log.d("getLedger", "scrollType: " + scrollType);
        // The spinner turns on before the request. Every reply with a status, and the error
        // handler, turn it off.
        swipeRefresh.setRefreshing(true);
        fadeOutView(swipeHand);

        Log.d("Ledger", "Report");

        ApiUrls apiUrls = new ApiUrls();

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                apiUrls.ledgerUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                parseLedgerResponse(response);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onLedgerError(error);

            }
        }){
            // The notify request type is sent together with the ledger URL. offset is read at
            // body-building time, after resetAndReload has set it.
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                // the POST parameters:
                params.put("user_name",userName);
                params.put("start", String.valueOf(offset));
                params.put("req_type","notify");
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token",getResources().getString(R.string.def_token));
                params.put("user_mob",session.getUserMobile());
                return params;
            }
        };

        AppController.getInstance().addRequestWithTag(stringRequest, "req_ledger");
    }



    /**
     * Runs on the background thread. Only a connected network together with a ping status of
     * exactly 200 leads to loadOnUi; anything else leads to showOfflineMessage.
     */
    private void checkConnectionAndLoad(FragmentActivity activity, final boolean isRefreshing) {
        boolean isConnectedToNetwork = AppUtils.isNetworkConnected(activity);
        int statusCode = AppUtils.pingServer(activity);
        if (!isConnectedToNetwork || statusCode != 200) {
            showOfflineMessage();
        } else {
            loadOnUi(isRefreshing);
        }
    }




    /**
     * Handles three kinds of reply. On success the list is replaced and the session updated. On
     * failed the list is emptied and the server message shown. Any other status shows a generic
     * toast. All three turn the spinner off.
     */
    private void parseLedgerResponse(String response) {

        Log.d("LedgerFragment","getLedger: "+response);
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");
            if(status.equals("success")) {
                // The list is replaced wholesale, not appended to, so a reply never adds to
                // earlier rows.
                items.clear();
                swipeRefresh.setRefreshing(false);

                JSONArray msgarray= (JSONArray) jsonObject.get("message");
                int i = 0;
                // Tracks the largest id seen, starting at 0. An empty array therefore stores "0",
                // and ids 12, 40 and 7 store "40".
                int lastnotificationId = 0;
                for(i = 0;i<msgarray.length();i++){

                    JSONObject key=msgarray.getJSONObject(i);

                    // A missing id defaults to "0", which is also the value stored on the item.
                    String notificationId = key.optString("id", "0");
                    if (Integer.parseInt(notificationId) > lastnotificationId) {
                        lastnotificationId = Integer.parseInt(notificationId);
                    }
                    String Title=key.getString("Title");
                    String message=key.getString("Message");
                    String date=key.getString("date");
                    String imageurl=key.getString("img_url");
                    String url=key.getString("url");

                    NotificationItem2 item =new NotificationItem2(notificationId,Title,message,date,url,imageurl);
                    items.add(item);

                }
                session.setLastNotificationId(
                        String.valueOf(lastnotificationId));

                adapter.notifyDataSetChanged();
                // Read with optString, which yields an empty string when scroll is absent. The
                // failed branch uses getString, which throws if it is missing.
                scrollType=jsonObject.optString("scroll");
            }else if(status.equals("failed")){
                swipeRefresh.setRefreshing(false);
                // A failed reply must carry both message and scroll, or getString throws and the
                // catch only stops the spinner.
                String message = jsonObject.getString("message");
                scrollType = jsonObject.getString("scroll");
                // On failed, the list is emptied before the server's message is shown, so old rows
                // do not stay on screen.
                items.clear();
                adapter.notifyDataSetChanged();
                Toast.makeText(requireActivity(),message, Toast.LENGTH_SHORT).show();
            }else{
                // For any other status the current list is left unchanged.
                swipeRefresh.setRefreshing(false);
                Toast.makeText(requireActivity(), "Connection Problem / Server Problem", Toast.LENGTH_SHORT).show();
            }
        }
        catch (JSONException e) {
            // A missing required key ends parsing here with only the spinner turned off.
            swipeRefresh.setRefreshing(false);
            e.printStackTrace();
        }
    }



    /**
     * A network or HTTP error stops the spinner and leaves the current list as it is.
     */
    private void onLedgerError(VolleyError error) {
        swipeRefresh.setRefreshing(false);
        VolleyLog.e("volleyErr", String.valueOf(error));
    }

    private void onRefresh() {
        refreshData();
    }

    /**
     * Returns true, consuming the touch, exactly while a refresh is in progress.
     */
    private boolean shouldBlockTouch(View v, MotionEvent event) {
        if(!swipeRefresh.isRefreshing()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Static so it can be called from the balance request's error listener. It only logs.
     */
    private static void logVolleyError(VolleyError error) {
        VolleyLog.e("volleyErr", error.getMessage());
    }

    /**
     * The toast shows only if the spinner is on. On a first load the spinner is off until
     * requestLedger runs, so an offline first load shows nothing.
     */
    private void showNoInternet() {
        if(swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
            Toast.makeText(requireActivity(), "Check your Internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the UI thread. It resets paging state before the request so that getParams() sends start=0.
     */
    private void resetAndReload(boolean isRefreshing) {
        offset = 0;
        scrollType = null;
        requestLedger(userName);
        // The balance is reloaded only on refresh. The first load leaves the balance views as they
        // are.
        if(isRefreshing){
            fetchBalance(userName);
        }
    }

    private void refreshData() {
        loadInBackground(true);
    }


    /**
     * Posts a balance request. On success it stores the balance in the session, writes it to
     * balanceLabel unless the session marks the balance hidden, and always writes it with the
     * rupee sign to rechargeBalanceText. A non-success status or an unparsable reply changes
     * nothing.
     */
    private void fetchBalance(final String userName){
        Log.d("Get","balance Ledgerfragment");
        ApiUrls apiUrls = new ApiUrls();
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                apiUrls.balanceUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Response Ledgerfragment",response);
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);
                    String status = jsonObject.getString("status");
                    Log.d("Status :",status);
                    if(status.equals("success")) {
                        String balance = jsonObject.getString("message");
                        Log.d("Balance :",balance);
                        session.setBalance(balance);
                        if(!session.isBalanceHidden()) {
                            balanceLabel.setText("Wallet Balance: " + "\u20B9" + balance);
                        }
                        rechargeBalanceText.setText("\u20B9" + balance);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                logVolleyError(error);
            }
        }){
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_name",userName);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token",getResources().getString(R.string.def_token));
                params.put("user_mob",session.getUserMobile());
Log.d("TAG", "getParams: noti "+params.toString());
                return params;
            }

        };
        AppController.getInstance().addRequestWithTag(stringRequest, "req_balance");
    }


    private void showOfflineMessage() {
        // getActivity() can be null once the fragment is detached while the background probe runs. In that
        // case the result is dropped.
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> showNoInternet());
        }
    }

    /**
     * Same detach guard as showOfflineMessage. resetAndReload touches views and must run on the UI
     * thread.
     */
    private void loadOnUi(final boolean isRefreshing) {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> resetAndReload(isRefreshing));
        }
    }

    /**
     * Starts the fade-out animation and marks the view GONE in the same call, so the view stops
     * taking layout space at once.
     */
    public void fadeOutView(final View v) {
        Animation fadeOut = AnimationUtils.loadAnimation(requireActivity(),R.anim.fade_out);
        v.startAnimation(fadeOut);
        v.setVisibility(View.GONE);
    }


}
