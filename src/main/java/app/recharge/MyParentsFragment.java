/*
 * Shows contact details of the user's parent accounts, filled from a server response. onCreateView
 * binds the views, reads the user type and starts a background connectivity check. On success, the
 * UI thread loads the saved credentials from the local database and posts a request that uses
 * them. The sds_details block fills the main profile card, while the dis card is filled and shown
 * only for the retailer type and hidden up front for distributor. Failures either replace the
 * profile with an error panel or show a toast, depending on where they occur.
 */
package app.recharge;

import model.UserRecord;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.db.UserDbHelper;
import app.util.AppUtils;

import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import session.SessionManager;

import com.android.volley.toolbox.StringRequest;

import api.ApiUrls;

public class MyParentsFragment extends Fragment {
  UserDbHelper userDatabase;
  TextView nameView;
  TextView agencyView;
  TextView mobileView;
  TextView emailView;
  TextView usernameView;
  TextView addressView;
  TextView cityView;
  TextView disNameView;
  TextView disAgencyView;
  TextView disMobileView;
  TextView disEmailView;
  TextView disUsernameView;
  TextView disAddressView;
  TextView disCityView;
  RelativeLayout errorLayout;
  TextView errorMessageView;
  /**
   * Both are set by loadSavedUser and sent with the request; they keep their initial values if the
   * database holds no user.
   */
  String userName = "";
  String password = "";
  ProgressDialog progressDialog;
  /**
   * Read from the session. "retailer" adds the disid parameter and fills the dis card;
   * "distributor" hides that card.
   */
  String userType;
  CardView disCard;
  SessionManager sessionManager;
  private final String logTag = UserRecord.class.getSimpleName();
  RelativeLayout profileLayout;

  /**
   * Both checks run on a new thread, with requireActivity evaluated before the thread starts. A
   * false connection flag or a ping result other than 200 stops the load with a toast.
   */
  private void checkNetworkAndLoad() {
    final FragmentActivity activity = requireActivity();
    new Thread(
            new Runnable() {
              @Override
              public void run() {
                boolean isConnected = AppUtils.isNetworkConnected(activity);
                int serverCode = AppUtils.pingServer(activity);

                if (!isConnected || serverCode != 200) {
                  showConnectionError();
                } else {
                  loadLocalThenRemote();
                }
              }
            })
        .start();
  }

  /**
   * Must run on the UI thread, since it shows the dialog and its listeners update views.
   * setCancelable(false) keeps the dialog up until a listener dismisses it.
   */
  private void requestParentDetails() {
    progressDialog.setMessage("Fetching parent details");
    progressDialog.setCancelable(false);

    showProgress();

    StringRequest stringRequest =
        new StringRequest(
            Request.Method.POST,
            new ApiUrls().parentDetailsUrl,
            new Response.Listener<String>() {

              @Override
              public void onResponse(String response) {

                Log.d(logTag, "onResponse: " + response);
                // The dialog closes before parsing, so it is gone whichever branch follows.
                dismissProgress();

                try {
                  JSONObject jsonObject = new JSONObject(response);
                  String statusValue = jsonObject.optString("status");
                  if ("success".equals(statusValue)) {
                    // getString returns the value's text whether the server sends a nested object
                    // or JSON inside a string, and new JSONObject parses either form.
                    JSONObject sdsDetails = new JSONObject(jsonObject.getString("sds_details"));
                    nameView.setText(sdsDetails.getString("name"));
                    agencyView.setText(sdsDetails.getString("agency_name"));
                    mobileView.setText(sdsDetails.getString("mobile"));
                    emailView.setText(sdsDetails.getString("email"));
                    usernameView.setText(sdsDetails.getString("username"));
                    addressView.setText(sdsDetails.getString("address"));
                    cityView.setText(sdsDetails.getString("city"));

                    if ("retailer".equals(userType)) {

                      // For retailers dis_details is required. If it is missing, the JSONException
                      // leaves the main card filled and the dis card unchanged.
                      JSONObject disDetails = new JSONObject(jsonObject.getString("dis_details"));
                      disNameView.setText(disDetails.getString("name"));
                      disAgencyView.setText(disDetails.getString("agency_name"));
                      disMobileView.setText(disDetails.getString("mobile"));
                      disEmailView.setText(disDetails.getString("email"));
                      disUsernameView.setText(disDetails.getString("username"));
                      disAddressView.setText(disDetails.getString("address"));
                      disCityView.setText(disDetails.getString("city"));
                      disCard.setVisibility(View.VISIBLE);
                    }
                  } else if ("failed".equals(statusValue)) {

                    // A failed status hides both cards and shows the server's own message in the
                    // error panel.
                    profileLayout.setVisibility(View.GONE);
                    disCard.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                    errorMessageView.setText(jsonObject.optString("message"));
                  } else {

                    // Any other status uses the packaged error text instead.
                    profileLayout.setVisibility(View.GONE);
                    disCard.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                    errorMessageView.setText(getString(R.string.parent_error_text));
                  }
                } catch (JSONException e) {
                  // A parse failure leaves every view as it was and shows no message.
                  e.printStackTrace();
                }
              }
            },
            new Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError volleyError) {
                dismissProgress();
                Toast.makeText(
                        requireActivity(),
                        "Error while updating details",
                        Toast.LENGTH_SHORT)
                    .show();
              }
            }) {
          @Override
          protected Map<String, String> getParams() {
            // disid is added only for retailers, while utype is always sent.
            Map<String, String> params = new HashMap<>();

            params.put("user_name", userName);
            params.put("password", password);
            params.put("sdsid", sessionManager.getSdsId());
            if ("retailer".equals(userType)) {

              params.put("disid", sessionManager.getDisId());
            }
            params.put("utype", userType);
            // Only the key names are logged, so the credential values do not reach logcat.
            Log.d(logTag, "getParams: " + params.keySet());
            params.put("token", AppController.fallbackTag);
            params.put("version_code", AppUtils.getFixedCode(requireActivity()));
            params.put("app_token", getResources().getString(R.string.def_token));
            params.put("user_mob", sessionManager.getUserMobile());
            return params;
          }
        };

    AppController.getInstance().addRequestWithTag(stringRequest, "parent_details");
  }

  private void dismissProgress() {
    if (progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }

  private void bindViews(View rootView) {
    nameView = rootView.findViewById(R.id.nameText);
    agencyView = rootView.findViewById(R.id.agencyText);
    mobileView = rootView.findViewById(R.id.mobileText);
    emailView = rootView.findViewById(R.id.emailText);
    usernameView = rootView.findViewById(R.id.usernameText);
    addressView = rootView.findViewById(R.id.addressText);
    cityView = rootView.findViewById(R.id.cityText);
    disNameView = rootView.findViewById(R.id.disnameText);
    disAgencyView = rootView.findViewById(R.id.disagencyText);
    disMobileView = rootView.findViewById(R.id.dismobileText);
    disEmailView = rootView.findViewById(R.id.disemailText);
    disUsernameView = rootView.findViewById(R.id.disusernameText);
    disAddressView = rootView.findViewById(R.id.disaddressText);
    disCityView = rootView.findViewById(R.id.discityText);

    errorLayout = rootView.findViewById(R.id.errorRelative);
    errorMessageView = rootView.findViewById(R.id.error_message);
  }

  /**
   * Shows the dialog only if it is not already visible, so repeated loads do not stack calls.
   */
  private void showProgress() {
    if (!progressDialog.isShowing()) {
      progressDialog.show();
    }
  }

  /**
   * Called from the checker thread. requireActivity needs the fragment to still be attached when
   * the check finishes.
   */
  private void showConnectionError() {
    requireActivity()
        .runOnUiThread(
            new Runnable() {
              @Override
              public void run() {
                Toast.makeText(
                        requireActivity(),
                        "Check your internet Connection / Server Not Responding. Try"
                            + "again",
                        Toast.LENGTH_SHORT)
                    .show();
              }
            });
  }

  /**
   * The order matters: loadSavedUser sets userName and password before requestParentDetails queues
   * the request that sends them.
   */
  private void loadLocalThenRemote() {
    requireActivity()
        .runOnUiThread(
            new Runnable() {
              @Override
              public void run() {
                loadSavedUser();
                requestParentDetails();
              }
            });
  }

  /**
   * Goes through every stored user and overwrites the fields each time, so with several rows the
   * last one returned wins. With no rows, the fields keep their earlier values.
   */
  public void loadSavedUser() {
    Log.d("Reading Name", " from Database");
    for (UserRecord user : userDatabase.getAllUsers()) {
      // The user name is sent hashed; the raw one stays if hashing is unavailable
      userName = user.getUserName();
      try {
        userName = AppUtils.sha1Hex(userName);
      } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
      }
      password = user.getPassword();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

    final View rootView = inflater.inflate(R.layout.fragment_my_parents, container, false);

    // Created before the check starts, because requestParentDetails uses it.
    progressDialog = new ProgressDialog(requireActivity());

    bindViews(rootView);

    sessionManager = new SessionManager(requireActivity().getApplicationContext());
    userDatabase = new UserDbHelper(requireActivity());
    disCard = rootView.findViewById(R.id.disCard);

    profileLayout = rootView.findViewById(R.id.super_profile);
    userType = sessionManager.getUserType();
    Log.d(logTag, "userType: " + userType);
    // Distributors never see the dis card. For retailers it becomes visible only after a
    // successful response.
    if ("distributor".equals(userType)) {
      disCard.setVisibility(View.GONE);
    }
    checkNetworkAndLoad();

    return rootView;
  }
}
