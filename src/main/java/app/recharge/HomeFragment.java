/*
 * Builds the home screen: four icon grids whose taps open other screens or outside apps, an image
 * carousel, a notification badge and a one-time popup image. onCreateView wires the grids and
 * sends three POST requests through the shared request queue. Their replies fill the contact
 * fields used by the contact grid, the carousel arrays and latestNotificationId. Carousel images
 * load asynchronously, and the carousel is configured only after every load has finished or
 * failed. The badge in the hosting activity is shown while the highest notification id exceeds the
 * count kept in the session, and this is checked after each notification reply and on every
 * resume.
 */
package app.recharge;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import api.ApiUrls;
import app.db.UserDbHelper;
import app.util.AppUtils;
import model.NotificationItem2;
import com.android.volley.Request;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyLog;
import session.SessionManager;
import com.android.volley.toolbox.StringRequest;

import com.b2b.tmobiling.Activities.AccountDetails;
import com.b2b.tmobiling.Activities.AddWalletActivity;
import com.b2b.tmobiling.Activities.BankActivity;
import com.b2b.tmobiling.Activities.ComplaintsActivity;
import com.b2b.tmobiling.Activities.EBActivity;
import com.b2b.tmobiling.Activities.MoneyActivity;
import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.bumptech.glide.Glide;
import com.synnapps.carouselview.CarouselView;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {
    CarouselView carousel;
    /**
     * Number of carousel pages, taken from the carousel reply's "count" value; it sizes all three
     * carousel arrays below.
     */
    private int imageCount=0;
    /**
     * Counts Glide callbacks, both successes and failures, so the carousel is set up once when
     * this reaches imageCount.
     */
    private int loadedImageCount=0;
    SessionManager session;
    UserDbHelper dbHelper;
    /**
     * imageUrls, linkUrls and carouselImages are parallel arrays: slot i of each belongs to
     * carousel page i.
     */
    private String[] imageUrls;
    private String[] linkUrls;
    private Drawable[] carouselImages;
    GridView menuGrid, walletGrid,billGrid,contactGrid;
    /**
     * Click handlers switch on these exact strings, so renaming a label here without changing its
     * matching case stops that tile from opening anything.
     */
    String[] menuLabels = {
            "Recharge",
            "Cash Send",
            "Cash Withdraw",
            "Recharge history"
    };
    /**
     * Read by index alongside menuLabels, so both arrays must keep the same length and order or a
     * tile shows the wrong icon.
     */
    Integer[] menuIcons = {
            R.drawable.mobile_grid,
            R.drawable.money_grid,
            R.drawable.fund_req_grid,
            R.drawable.recharge_report_grid
    };

    String[] walletLabels = {
            "Add Wallet",
            "bank details",
            "request for fund"
    };
    /**
     * Parallel to walletLabels; the first and third entries share one drawable.
     */
    Integer[] walletIcons = {

            R.drawable.fund_req_grid,
            R.drawable.bank_grid,
            R.drawable.fund_req_grid
    };

    /**
     * Labels are also passed on as the op_type and title extras by onBillItemClick, so their
     * wording reaches the opened screen.
     */
    String[] billLabels = {
            "Electricity",
            "Insurance",
            "Broadband & DTV",
            "Landline",
            "Water",
            "Cab",
            "Transaction History"
    };
    Integer[] billIcons = {
            R.drawable.tneb_grid_old,
            R.drawable.insurance_grid,
                R.drawable.broadband_grid,
            R.drawable.landline_grid,
            R.drawable.water_grid,
                R.drawable.uber_grid,
            R.drawable.recharge_report_grid
    };
    /**
     * The whatsapp, Telegram and email tiles rely on contact fields that getBankDetails fills
     * asynchronously.
     */
    String[] contactLabels = {
            "customer care",
            "whatsapp",
            "Telegram",
            "Complaints",
            "email",
            "Commissions"
    };
    Integer[] contactIcons = {
            R.drawable.contactus_grid,
            R.drawable.whatsapp_grid,
            R.drawable.telegram_grid,
            R.drawable.complaint_logo_grid,
            R.drawable.mail_grid,
            R.drawable.commission_grid
    };

    /**
     * Start empty and stay empty until the bank details reply succeeds, so a tap before that reply
     * uses the empty value.
     */
    String supportEmail="",supportContact="",whatsappNumber="",telegramLink="";
    ConstraintLayout topConstraint;
    /**
     * Highest notification id seen in the latest notification reply; it stays 0 until a reply is
     * parsed.
     */
    int latestNotificationId=0;

    @Override
    public void onResume() {
        super.onResume();
        // Compares the highest id from the server with the count stored in the session. For
        // example, with latestNotificationId 12 and a stored count of 10 the badge shows, and with
        // a stored count of 12 it hides. The badge lives in the activity's layout, not the
        // fragment's.
        int  count = Integer.parseInt(session.getNotificationCount());

        if (latestNotificationId>count){
            requireActivity().findViewById(R.id.new_notification).setVisibility(View.VISIBLE);
        }else {
            requireActivity().findViewById(R.id.new_notification).setVisibility(View.GONE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.home_fragment, container, false);
        // Looked up in the activity's view tree rather than the inflated fragment view.
        topConstraint = requireActivity().findViewById(R.id.topConstraint);
        carousel = view.findViewById(R.id.corosal);
        // session must be set here before any request is sent, because every getParams override
        // and onResume read it.
        session = new SessionManager(requireActivity());
        dbHelper = new UserDbHelper(requireActivity());
        menuGrid = (GridView)view.findViewById(R.id.gridView);
        walletGrid = (GridView) view.findViewById(R.id.gridView3);
        billGrid = (GridView) view.findViewById(R.id.gridView2);
        billGrid.setVisibility(View.VISIBLE);
        contactGrid = (GridView) view.findViewById(R.id.gridView5);
        // Each grid gets its own adapter over its label and icon arrays; the arrays are handed
        // over as they are, not copied.
        MenuGridAdapter menuAdapter = new MenuGridAdapter(requireActivity(), menuLabels, menuIcons);
        menuGrid.setAdapter(menuAdapter);

        WalletGridAdapter walletAdapter  = new WalletGridAdapter(requireActivity(),walletLabels,walletIcons);
        walletGrid.setAdapter(walletAdapter);

        BillGridAdapter billAdapter  = new BillGridAdapter(requireActivity(),billLabels,billIcons);
        billGrid.setAdapter(billAdapter);

        ContactGridAdapter contactAdapter  = new ContactGridAdapter(requireActivity(),contactLabels,contactIcons);
        contactGrid.setAdapter(contactAdapter);
        // The three requests below run in parallel and finish in any order; each reply handler
        // updates only its own fields.
        getBankDetails();
        menuGrid.setOnItemClickListener((parent, view1, position, id) ->  onMenuItemClick(parent, view1, position, id));
        walletGrid.setOnItemClickListener((parent, view1, position, id) ->  onWalletItemClick(parent, view1, position, id));
        billGrid.setOnItemClickListener((parent, view1, position, id) ->  onBillItemClick(parent, view1, position, id));
         contactGrid.setOnItemClickListener((parent, view1, position, id) ->  onContactItemClick(parent, view1, position, id));
        getCarouselData();

        getLedger(session.getUsername());
        return view;
    }

    private void getBankDetails() {
        // Asks for bank and contact details. Only a reply whose status is "success" changes the
        // contact fields, and a failed request leaves them as they were.
        StringRequest postRequest = new StringRequest(Request.Method.POST, new ApiUrls().bankDetailsUrl,
                response -> {
                    Log.d("FirebaseRemoteConfig", "getBankDetails onResponse: " + response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String status = jsonObject.optString("status");
                        if (status.equals("success")) {
                            JSONArray jsonArray = (JSONArray) jsonObject.get("message");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                                String name = jsonObject1.getString("name");
                                String details = jsonObject1.getString("bankaccountdetails");

                            }

                            // These come from top-level keys, not from the message array.
                            // optString gives an empty string for a missing key.
                            supportEmail = jsonObject.optString("email");
                            supportContact = jsonObject.optString("contact");
                            whatsappNumber = jsonObject.optString("whatsapp");
                            telegramLink = jsonObject.optString("tel_link","");

                        }
                    } catch (JSONException e) {
                        // Malformed JSON, or a "message" value that is not an array, lands here
                        // and leaves the contact fields untouched.
                        e.printStackTrace();
                    }
                }, error -> {

        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the POST body. By then the fragment must
                // still be attached, or getResources and requireActivity throw.
                String app_token = HomeFragment.this.getResources().getString(R.string.def_token);
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(HomeFragment.this.requireActivity()));
                params.put("app_token", app_token);
                params.put("user_mob", session.getMobile());
                return params;
            }
        };
        // Queued with the tag "cus" through the application-wide queue in AppController.
        AppController.getInstance().addRequestWithTag(postRequest, "cus");
    }
    private void getLedger(String username) {
        Log.d("Ledger", "Report");
        // Despite the method's name, this posts to the notifications URL, and getNotifications
        // parses the reply. Request errors are only logged.
        StringRequest postRequest = new StringRequest(Request.Method.POST, new ApiUrls().notificationsUrl, this::getNotifications,
                error -> VolleyLog.e("volleyErr", String.valueOf(error))) {
            @Override
            protected Map<String, String> getParams() {
                String app_token = HomeFragment.this.getResources().getString(R.string.def_token);
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_name", username);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(HomeFragment.this.requireActivity()));
                params.put("app_token", app_token);
                params.put("user_mob", session.getMobile());
                // req_type "home" is sent along with the other fields in this request.
                params.put("req_type", "home");
                System.out.println("getParams: noti " + params);

                return params;
            }
        };
        AppController.getInstance().addRequestWithTag(postRequest, "req_ledger");
    }

    private void getNotifications(String response) {
        // A reply that comes after the screen has gone has nowhere to show.
        if (getActivity() == null) {
            return;
        }
        String popupUrl = null;
        Log.d("LedgerFragment", "getLedger: " + response);
        try {
            // Any entry missing Title, Message, date, img_url, url or popup makes getString throw.
            // That skips the remaining entries and the badge update below.
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");
            if (status.equals("success")) {
                JSONArray jsonArray = (JSONArray) jsonObject.opt("message");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jObj = jsonArray.getJSONObject(i);
                    // A missing id counts as "0". For ids 3, 7 and 5 in that order,
                    // latestNotificationId ends at 7, provided it started lower.
                    String id = jObj.optString("id", "0");
                    if (Integer.parseInt(id) > latestNotificationId) {
                        latestNotificationId = Integer.parseInt(id);
                    }
                    String title = jObj.getString("Title");
                    String message = jObj.getString("Message");

                    String date = jObj.getString("date");
                    String imgUrl = jObj.getString("img_url");
                    String url = jObj.getString("url");
                    // The object is built with the entry's fields, but no reference to it is kept.
                    new NotificationItem2(id, title, message, date, url, imgUrl);

                    // only the first popup notification is shown
                    if (popupUrl == null && jObj.getString("popup").equals("yes")) {
                        showAlertImage(imgUrl, id);
                        popupUrl = imgUrl;
                    }
                }
                int count = Integer.parseInt(session.getNotificationCount());
                Log.d("FirebaseRemoteConfig", "getNotifications: count " + count);
                Log.d("FirebaseRemoteConfig", "getNotifications: count " +  "0");
                // Same badge rule as onResume, applied now that latestNotificationId has been
                // updated from this reply.
                if (latestNotificationId>count){
                    requireActivity().findViewById(R.id.new_notification).setVisibility(View.VISIBLE);
                }else {
                    requireActivity().findViewById(R.id.new_notification).setVisibility(View.GONE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each adapter inflates a new row on every getView call and ignores convertView. Each row
     * shows the capitalised label and the icon at the same index.
     */
    public class MenuGridAdapter extends ArrayAdapter<String> {
        private final Context context;
        private final String[] label;
        private final Integer[] imageId;

        public MenuGridAdapter(Context context, String[] label, Integer[] imageId) {
            super(context, R.layout.custom_layout, label);
            this.context = context;
            this.label = label;
            this.imageId = imageId;

        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // parent is null here, so the row's layout parameters come from the grid when it is
            // added.
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.custom_layout, null, true);
            TextView txtTitle = (TextView) rowView.findViewById(R.id.text);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.image);
            txtTitle.setText(AppUtils.capitalize(label[position]));
            imageView.setImageResource(imageId[position]);
            return rowView;
        }
    }
    public class WalletGridAdapter extends ArrayAdapter<String> {
        private final Context context;
        private final String[] label;
        private final Integer[] imageId;
        public WalletGridAdapter(Context context, String[] label, Integer[] imageId) {
            // The superclass receives R.layout.test, but the overridden getView below always
            // inflates custom_layout, so the rows use custom_layout.
            super(context, R.layout.test, label);
            this.context = context;
            this.label = label;
            this.imageId = imageId;

        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.custom_layout, null, true);
            TextView txtTitle = (TextView) rowView.findViewById(R.id.text);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.image);
            txtTitle.setText(AppUtils.capitalize(label[position]));
            // label and imageId are indexed together, so an icon array shorter than its label
            // array throws here for the extra positions.
            imageView.setImageResource(imageId[position]);
            return rowView;
        }
    }

    public class BillGridAdapter extends ArrayAdapter<String> {
        private final Context context;
        private final String[] label;
        private final Integer[] imageId;

        public BillGridAdapter(Context context, String[] label, Integer[] imageId) {
            super(context, R.layout.custom_layout, label);
            this.context = context;
            this.label = label;
            this.imageId = imageId;

        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.custom_layout, null, true);
            TextView txtTitle = (TextView) rowView.findViewById(R.id.text);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.image);
            txtTitle.setText(AppUtils.capitalize(label[position]));
            imageView.setImageResource(imageId[position]);
            return rowView;
        }
    }

    /**
     * Same row-building rule as the other three adapters; only the array pair it is given differs.
     */
    public class ContactGridAdapter extends ArrayAdapter<String> {
        private final Context context;
        private final String[] label;
        private final Integer[] imageId;

        public ContactGridAdapter(Context context, String[] label, Integer[] imageId) {
            super(context, R.layout.custom_layout, label);
            this.context = context;
            this.label = label;
            this.imageId = imageId;

        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.custom_layout, null, true);
            TextView txtTitle = (TextView) rowView.findViewById(R.id.text);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.image);
            txtTitle.setText(AppUtils.capitalize(label[position]));
            imageView.setImageResource(imageId[position]);
            return rowView;
        }
    }

    private void onMenuItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked tile's label string selects the action. Labels with no matching case leave i
        // null, and then nothing starts.
        String item = (String) menuGrid.getItemAtPosition(position);
        Intent i = null;

        switch (item) {
            case "Recharge":
                i = new Intent(requireActivity(), AccountDetails.class);
                i.putExtra("request_type", "prepaid");
                i.putExtra("title","Recharge");
                break;

            case "Cash Send":
                i = new Intent(requireActivity(), AccountDetails.class);
                i.putExtra("request_type", "cashsend");
                i.putExtra("title","Cash Send");
                break;

            case "Cash Withdraw":
                i = new Intent(requireActivity(), AccountDetails.class);
                i.putExtra("request_type", "cashwithdraw");
                i.putExtra("title","Cash Withdraw");
                break;

            case "MPos":
            case "Mini ATM":
                // Shows a dialog instead of starting a screen, so i stays null and the final start
                // call is skipped.
                AppUtils.showHtmlDialog(requireActivity(), "KYC", "Dear Customer ,You Need to Submit Your KYC to Use this Feature for more details call our customer service.");
                break;

            case "Recharge history":
                i = new Intent(requireActivity(), AccountDetails.class);
                i.putExtra("request_type", "reports");
                i.putExtra("title", "Reports");
                break;
            // Both labels lead to the same request_type.
            case "AEPS":
            case "Indo nepal DMT":
                i = new Intent(requireActivity(), AccountDetails.class);
                i.putExtra("request_type", "aeps_tab");
                i.putExtra("title", "AEPS ");
                break;
            case "Money transfer":
                Log.d("FirebaseRemoteConfig", "onCreateView: cliked");
                // Starts directly and returns, so the shared start call at the end is not reached.
                startActivity(new Intent(requireActivity(), MoneyActivity.class));
                return;
        }

        if (i != null) startActivity(i);
    }
    private void onWalletItemClick(AdapterView<?> parent, View view, int position, long id) {
        String item = (String) walletGrid.getItemAtPosition(position);
        Intent i = null;

        switch (item) {
            case "Add Wallet":
                i = new Intent(requireActivity(), AddWalletActivity.class);
                break;

            case "bank details":

                // Opens the bank screen with the same reports extras the menu's history tile
                // sends.
                i = new Intent(requireActivity(), BankActivity.class);
                i.putExtra("request_type", "reports");
                i.putExtra("title","Reports");
                break;

            case "Payment Gateway":
                i = new Intent(requireActivity(), AddWalletActivity.class);
                break;
            case "request for fund":

                // The fund request form is ComplaintsActivity, chosen through the activity_type
                // extra rather than request_type.
                i = new Intent(requireActivity(), ComplaintsActivity.class);
                i.putExtra("activity_type", "fund_req_ret");
                break;
        }

        if (i != null) startActivity(i);
    }
    private void onContactItemClick(AdapterView<?> parent, View view, int position, long id) {
        String item = (String) contactGrid.getItemAtPosition(position);
        Intent i = null;
        Log.d("FirebaseRemoteConfig", "onCreateView: clicked : " +item);
        switch (item) {
            case "customer care":
                i = new Intent(requireActivity(), AccountDetails.class);
                i.putExtra("request_type", "contact_us");
                i.putExtra("title","customer care");
                break;
            case "whatsapp":
                PackageManager pm=requireActivity().getPackageManager();


                Intent sendIntent =new Intent("android.intent.action.VIEW");
                try
                {
                    // Builds a web link with whatsappNumber as the phone and empty text. Setting a
                    // package makes the intent resolve only to that app. If resolveActivity finds
                    // no handler, the tap does nothing. Any exception is printed and ignored.
                    String url = "https://api.whatsapp.com/send?phone="+ whatsappNumber +"&text="+ URLEncoder.encode("", "UTF-8");
                    sendIntent.setPackage("com.whatsapp");
                    sendIntent.setData(Uri.parse(url));
                    if (sendIntent.resolveActivity(pm) != null) {
                        requireActivity().startActivity(sendIntent);
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                break;
            case "Telegram":

                Log.d("FirebaseRemoteConfig", "onCreateView: telegram clicked");
                PackageManager pm1 = requireActivity().getPackageManager();

                try
                {
                    Log.d("FirebaseRemoteConfig", "onCreateView: telegram try " + telegramLink);
                    // telegramLink is opened with any activity that can view it. If no activity
                    // handles it, the thrown ActivityNotFoundException is caught, logged and
                    // ignored.
                    String url = telegramLink;
                    Intent sendIntent1 = new Intent(Intent.ACTION_VIEW);
                    sendIntent1.setData(Uri.parse(url));
                    startActivity(sendIntent1);
                }
                catch(Exception e)
                {
                    Log.d("FirebaseRemoteConfig", "onCreateView: telegram catch" );

                    e.printStackTrace();
                }
                break;

            case "Complaints":
                i = new Intent(requireActivity(), AccountDetails.class);
                i.putExtra("request_type", "register_complaint");
                i.putExtra("title", "Complaints");
                break;
            case "email":
                try {
                    // Opens a mailto address built from supportEmail. If no activity handles it,
                    // the exception is swallowed and the tap does nothing.
                    Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + supportEmail));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                    startActivity(emailIntent);
                } catch (ActivityNotFoundException ex) {
                }
                break;

            case "Commissions":
                i = new Intent(requireActivity(), AccountDetails.class);
                i.putExtra("request_type", "commissions");
                i.putExtra("title","Commissions");
                // Starts here and returns, so the trailing start call does not launch the screen a
                // second time.
                startActivity(i);
                return;

        }

        if (i != null) startActivity(i);
    }

    private void onBillItemClick(AdapterView<?> parent, View view, int position, long id) {
        // operator starts as the label and becomes the title extra. type becomes op_type, with
        // "Broadband & DTV" shortened to "Broadband".
        String type = (String) billGrid.getItemAtPosition(position);
        String operator = type;
        Intent i = null;

        switch (type) {
            case "TNEB":
                i = new Intent(requireActivity(), EBActivity.class);
                i.putExtra("operator", "Tamil Nadu Electricity Board (TNEB)");
                type = "Electricity";
                break;

            case "Transaction History":
                i = new Intent(requireActivity(), AccountDetails.class);
                i.putExtra("request_type", "trans_history");
                type = "Transaction History";
                break;

            case "LIC":
                i = new Intent(requireActivity(), AccountDetails.class);
                i.putExtra("operator", "Life Insurance Corporation Of India");
                i.putExtra("request_type", "open_bbps");
                operator = "Life Insurance Corporation Of India";
                type = "Insurance Premium";
                break;

            // Every path, including this default, assigns i, so the unconditional startActivity
            // below always has an intent. For example, "Water" gives request_type open_bbps,
            // op_type "Water" and title "Water".
            default:
                i = new Intent(requireActivity(), AccountDetails.class);
                i.putExtra("request_type", "open_bbps");
                break;
        }

        // For "Broadband & DTV" this sends op_type "Broadband" while the title stays "Broadband &
        // DTV".
        i.putExtra("op_type", "Broadband & DTV".equals(type) ? "Broadband" : type);
        i.putExtra("title", operator);
        startActivity(i);
    }

    private void loadCarouselImage(int position, ImageView imageView) {
        // Called by the carousel for each page. A slot whose image failed to load is still null,
        // so that page shows no image.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageDrawable(carouselImages[position]);
    }

    private void openCarouselLink(int position) {
        // The page index selects the matching access_url entry. The link opens in a Custom Tab
        // over the current activity.
        Uri uri = Uri.parse(linkUrls[position]);
        CustomTabsIntent.Builder tabsIntent = new CustomTabsIntent.Builder();
        CustomTabsIntent customTabsIntent = tabsIntent.build();
        customTabsIntent.launchUrl(requireActivity(), uri);
    }

    private void getCarouselData() {
        // Fetches carousel URLs and links; the overloaded getCarouselData(String) below handles
        // the reply. Request errors are ignored, so the carousel stays as laid out.
        StringRequest postRequest = new StringRequest(Request.Method.POST, new ApiUrls().carouselUrl,
                this::getCarouselData, error -> {
        }) {
            @Override
            protected Map<String, String> getParams() {
                String app_token = HomeFragment.this.getResources().getString(R.string.def_token);
                Map<String, String> params = new HashMap<>();
                params.put("username", session.getUsername());
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(HomeFragment.this.requireActivity()));
                params.put("app_token", app_token);
                params.put("user_mob", session.getMobile());

                return params;
            }
        };
        // 20 000 ms timeout with 0 retries, so a slow or failed request is final after a single
        // attempt.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                0,
                1.0F));
        AppController.getInstance().addRequestWithTag(postRequest, "load_caro");
    }

    private void getCarouselData(String response) {
        Log.d("FirebaseRemoteConfig", "onResponse: caro : " + response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");
            if (status.equals("success")) {
                // The arrays are sized by "count", and the "url" and "access_url" lists fill them
                // by index. For example, with count 3, url [a,b,c] and access_url [x,y,z], page 1
                // shows image b and a tap on it opens y.
                JSONArray jsonArray = (JSONArray) jsonObject.get("url");
                int count = jsonObject.optInt("count");
                imageCount = count;
                imageUrls = new String[imageCount];
                carouselImages = new Drawable[imageCount];

                for (int i = 0; i < jsonArray.length(); i++) {
                    String string = (String) jsonArray.get(i);
                    imageUrls[i] = string;
                    Log.d("FirebaseRemoteConfig", "onResponse: url : " + string);
                }
                JSONArray linkArray = (JSONArray) jsonObject.get("access_url");
                linkUrls = new String[imageCount];

                for (int i = 0; i < linkArray.length(); i++) {
                    String url = (String) linkArray.get(i);
                    linkUrls[i] = url;
                }

                loadCarouselImages();
            } else {
                // Any status other than "success" hides the carousel view. A JSON error instead
                // leaves it as it was.
                carousel.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadCarouselImages() {
        // One Glide request per URL; requests may finish in any order, so they are counted.
        loadedImageCount = 0;
        for (int i = 0; i < imageCount; i++) {
            final int index = i;
            Log.d("FirebaseRemoteConfig", "setImageForPosition: " + imageUrls[i]);
            // Requests are tied to the carousel view. Glide delivers target callbacks on the main
            // thread, so the shared counter is incremented from one thread only.
            Glide.with(carousel).asDrawable().load(imageUrls[i])
                    .into(new com.bumptech.glide.request.target.CustomTarget<Drawable>() {
                        @Override
                        public void onLoadCleared(Drawable drawable) {

                        }

                        @Override
                        public void onResourceReady(Drawable drawable, com.bumptech.glide.request.transition.Transition<? super Drawable> imageTransition) {
                            // The index captured per iteration keeps each drawable in its own
                            // slot, whatever order the loads finish in.
                            carouselImages[index] = drawable;
                            // the carousel is set up once every image has arrived or failed
                            if (++loadedImageCount == imageCount) {
                                setupCarousel();
                            }
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            // A failure still counts toward the total, so one broken URL does not
                            // stop the carousel from being set up.
                            if (++loadedImageCount == imageCount) {
                                setupCarousel();
                            }
                        }
                    });
        }
    }

    private void setupCarousel() {
        // From here on, the carousel asks loadCarouselImage for each page and openCarouselLink for
        // each tap, both by page index.
        com.synnapps.carouselview.ImageListener imageListener = (position, imageView) -> loadCarouselImage(position, imageView);
        carousel.setImageListener(imageListener);
        carousel.setPageCount(imageCount);
        carousel.setImageClickListener(position -> openCarouselLink(position));
    }

    private void showAlertImage(String popupUrl, String id) {
        Log.d("FirebaseRemoteConfig", "showAlertImage: " + id);
        // The popup shows only when its id differs from the one stored in the session. For
        // example, with "4" stored and popup id "5" it shows, "5" is stored on dismiss, and later
        // replies with id 5 show nothing.
        if (!session.getPopupId().equals(id)) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireActivity());
            // Not cancelable, so the back button and touches outside do not close it; only the
            // close button dismisses it.
            dialogBuilder.setCancelable(false);
            View dialogView = getLayoutInflater().inflate(R.layout.image_popup_view, null);
            dialogBuilder.setView(dialogView);
            AlertDialog alertDialog = dialogBuilder.create();

            ImageView closeBtn = (ImageView) dialogView.findViewById(R.id.close_btn);
            ImageView popupImg = (ImageView) dialogView.findViewById(R.id.popup_img);
            // The placeholder shows while Glide fetches the popup image into the dialog's image
            // view.
            Glide.with(requireActivity()).asDrawable().placeholder(R.drawable.popup_load).load(popupUrl).into(popupImg);
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The id is stored on dismiss, not when the dialog is shown, so a popup closed
                    // by anything other than dismissal is offered again on the next reply.
                    session.setPopupId(id);
                }
            });
            dialogBuilder.setCancelable(false);
            alertDialog.show();
        }
    }

}
