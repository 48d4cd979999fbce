/*
 * Lets the user file a complaint with a title, a description and a type chosen from a list the
 * server supplies. onCreateView wires the views, starts loadComplaintTypes and tints the form from
 * saved theme settings. The type spinner is looked up only once types arrive, so it stays null
 * until then and submitComplaint will not send without it. A submit validates title and
 * description, sends the complaint through registerComplaint and clears the form at once. The
 * outcome appears later in a snackbar on the activity's coordinator layout, while a progress
 * dialog covers the wait.
 */
package app.recharge;

import android.app.ProgressDialog;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import app.util.AppUtils;

import api.ApiUrls;
import session.SessionManager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import theme.ThemePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplaintFragment extends Fragment {
    EditText titleInput;
    EditText descInput;
    /**
     * Complaint type names from the server. The spinner adapter is built over this same list.
     */
    ArrayList<String> types;
    Button submitButton;
    SessionManager session;
    /**
     * Holds the session user name at send time, and it is passed as user_name.
     */
    String userToken;
    CoordinatorLayout coordinatorLayout;
    ProgressDialog progressDialog;
    TextInputLayout titleLayout;
    TextInputLayout descLayout;
    Spinner typeSpinner;
    ThemePreferences themePrefs;
    View snackView;

    /**
     * Colors are applied only when getThemeEnabled returns the string "true". The saved color name
     * is lowercased and picks one of eleven color arrays. For example, "Blue" selects R.array.blue
     * and its first entry becomes the tint. Any other name leaves themeColors null, and the form
     * keeps its default look.
     */
    private void applyThemeColors() {
        String disableTheme=themePrefs.getThemeEnabled();
        String savedColor=themePrefs.getThemeColor();
        if("true".equals(disableTheme)) {
            TypedArray themeColors = null;
            int color = 0;
            Resources resources = getResources();

            switch (savedColor.toLowerCase()) {
                case "blue":
                    themeColors = resources.obtainTypedArray(R.array.blue);
                    break;
                case "pink":
                    themeColors = resources.obtainTypedArray(R.array.pink);
                    break;
                case "orange":
                    themeColors = resources.obtainTypedArray(R.array.orange);
                    break;
                case "green":
                    themeColors = resources.obtainTypedArray(R.array.green);
                    break;
                case "red":
                    themeColors = resources.obtainTypedArray(R.array.red);
                    break;
                case "lime":
                    themeColors = resources.obtainTypedArray(R.array.lime);
                    break;
                case "light":
                    themeColors = resources.obtainTypedArray(R.array.light);
                    break;
                case "brown":
                    themeColors = resources.obtainTypedArray(R.array.brown);
                    break;
                case "dark":
                    themeColors = resources.obtainTypedArray(R.array.dark);
                    break;
                case "grey":
                    themeColors = resources.obtainTypedArray(R.array.grey);
                    break;
                case "purple":
                    themeColors = resources.obtainTypedArray(R.array.purple);
                    break;
            }

            if (themeColors != null) {
                // Only index 0 of the array is used. It must be a string that Color.parseColor
                // accepts, such as "#RRGGBB", or an IllegalArgumentException is thrown.
                String firstColorHex = themeColors.getString(0);
                color = Color.parseColor(firstColorHex);
                ColorStateList STATE_CHECKED = new ColorStateList(
                        new int[][]{
                                new int[]{-android.R.attr.state_checked},
                                new int[]{android.R.attr.state_checked},
                        },
                        new int[]{
                                Color.parseColor("#cccccc"),  // Grey for unchecked
                                Color.parseColor(firstColorHex),  // Use the first batch color for checked
                        }
                );
                // A single-color list, so both input underlines and both hint texts get the same
                // tint in every state.
                ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(firstColorHex));

                ViewCompat.setBackgroundTintList(titleInput, colorStateList);
                titleLayout.setDefaultHintTextColor(colorStateList);

                ViewCompat.setBackgroundTintList(descInput, colorStateList);
                descLayout.setDefaultHintTextColor(colorStateList);

                submitButton.setBackgroundColor(color);
                // A TypedArray must be recycled after use. This line is reached only when an array
                // was obtained.
                themeColors.recycle();
            }
        }
    }
    /**
     * setText("") fires the text watchers, which mark both fields as empty and request focus, so
     * the errors are cleared afterwards. In the reverse order the fresh form would show error
     * messages. Position 0 needs typeSpinner to be set, which submitComplaint checks before this
     * runs.
     */
    private void clearForm() {
        descInput.setText("");
        titleInput.setText("");
        typeSpinner.setSelection(0);
        titleLayout.setError(null);
        descLayout.setError(null);
    }

    /**
     * Uses POST. The snackbar is the only feedback. It shows the server message for both success
     * and failure, and says so when the request itself fails.
     */
    private void registerComplaint(final String userName, final String type, final String title, final String comments) {

        progressDialog.setMessage("Registering your Complaint...");
        // The dialog is reused across submissions, and showProgress does not show it twice.
        showProgress();

        StringRequest strReq = new StringRequest(Request.Method.POST, new ApiUrls().complaintUrl,
                new com.android.volley.Response.Listener<String>() {

                    @Override
                    public void onResponse(String Response) {
                        // Every reply path hides the dialog, including a body that is not JSON,
                        // which gives no other feedback.
                        Log.d("Comp Response", Response);
                        try {
                            JSONObject jsonObject = new JSONObject(Response);
                            // Any status other than "success" takes the same snackbar path with
                            // the server's message. A missing "message" key throws, and the user
                            // sees only the dialog closing.
                            if ((jsonObject.getString("status")).equals("success")) {
                                hideProgress();
                                String message = jsonObject.getString("message");
                                Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_INDEFINITE);
                                // The empty listener still gives an "Okay" button. Tapping a
                                // snackbar action dismisses it, which is how this indefinite
                                // snackbar goes away.
                                snackbar.setAction("Okay", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                    }
                                }).show();
                            }else{
                                hideProgress();
                                String message = jsonObject.getString("message");
                                Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_INDEFINITE);
                                snackbar.setAction("Okay", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                    }
                                }).show();
                            }
                        } catch (JSONException e) {
                            hideProgress();
                            e.printStackTrace();
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgress();
                VolleyLog.e("Volley Error", error.getMessage());
                // The form is already cleared, so the user is told that the complaint did not go.
                Snackbar.make(coordinatorLayout, "Could not register your Complaint. Please try again.",
                        Snackbar.LENGTH_INDEFINITE).setAction("Okay", view -> { }).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Built at send time from the values the call captured, so clearing the form
                // afterwards does not change what is sent.
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_name", userName);
                params.put("type", type);
                params.put("title", title);
                params.put("comments", comments);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token",getResources().getString(R.string.def_token));
                params.put("user_mob", session.getUserMobile());
                Log.d("TAG", "getParams: comp " + params.keySet());
                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addRequest(strReq);
    }

    /**
     * Fetches the complaint type names. On success "message" is an array whose elements must be
     * JSON strings for the cast. Each name is appended to types, and setupTypeSpinner runs after
     * each append and rebuilds the adapter over the whole list, so after the last element the
     * spinner lists all of them. Failures are only logged, and the spinner stays unset.
     */
    private void loadComplaintTypes() {
        StringRequest strReq = new StringRequest(Request.Method.POST, new ApiUrls().complaintTypesUrl,
                new com.android.volley.Response.Listener<String>() {

                    @Override
                    public void onResponse(String Response) {
                        // A reply that comes after the screen has gone has nowhere to show.
                        if (getActivity() == null) {
                            return;
                        }

                        try {

                            JSONObject jsonObject = new JSONObject(Response);

                            // A status other than "success" adds nothing, and the spinner stays
                            // unset.
                            if (jsonObject.getString("status").equals("success")) {

                                JSONArray jsonArray = (JSONArray) jsonObject
                                        .get("message");

                                for (int i=0; i<jsonArray.length(); i++) {
                                    String catType = (String) jsonArray.get(i);
                                    types.add(catType);
                                setupTypeSpinner();

                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Type Response:", error);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token",getResources().getString(R.string.def_token));
                params.put("user_mob", session.getUserMobile());
                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addRequestWithTag(strReq, "tag_complain_type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {

        View view=inflater.inflate(R.layout.fragment_complaint_register, container, false);

        snackView=view.findViewById(R.id.snackView);
        types = new ArrayList<>();
        // Created before the types request is queued, because that request's getParams reads the
        // user's mobile number from the session.
        session = new SessionManager(requireActivity());
        progressDialog = new ProgressDialog(requireActivity());
        // The coordinator belongs to the activity, not to this layout, so snackbars for replies
        // appear on the host screen.
        coordinatorLayout = (CoordinatorLayout) requireActivity().findViewById(R.id.coord);
        titleLayout= (TextInputLayout) view.findViewById(R.id.titleLayout);
        descLayout= (TextInputLayout)view.findViewById(R.id.descLayout);
        titleInput = (EditText) view.findViewById(R.id.complaintTitleText);
        descInput = (EditText) view.findViewById(R.id.complaintDescText);
        submitButton = (Button) view.findViewById(R.id.complainRegBtn);
        // Each watcher revalidates its own field on every edit, so an error set by a failed submit
        // clears as soon as non-blank text is typed.
        titleInput.addTextChangedListener(new ComplaintTextWatcher(titleInput));
        descInput.addTextChangedListener(new ComplaintTextWatcher(descInput));
        themePrefs=new ThemePreferences(requireActivity().getApplicationContext());
        loadComplaintTypes();
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitComplaint();
            }
        });

        // Runs last because it tints views found above.
        applyThemeColors();
        return  view;
    }

    /**
     * Checks run in order and stop at the first failure, so a blank title hides any problem with
     * the description. The spinner check covers a types reply that has not arrived or did not
     * succeed, and also an empty list, where getSelectedItem returns null.
     */
    private void submitComplaint() {
        if (!validateTitle())
            return;

        if (!validateDesc())
            return;

        if (typeSpinner == null || typeSpinner.getSelectedItem() == null) {
            Toast.makeText(requireActivity(), "Select Complaint Type", Toast.LENGTH_SHORT).show();
            return;
        }

        sendComplaint();
        // Cleared right after queuing and before any reply, so the entries are gone even if the
        // request fails.
        clearForm();
    }

    private void sendComplaint() {

        // submitComplaint has made sure that the types loaded and one is selected.
        String typeComplain = typeSpinner.getSelectedItem().toString();
        String titleComplain = titleInput.getText().toString();
        String desc = descInput.getText().toString();
        userToken = session.getUserName();
        AppUtils.hideKeyboard(requireActivity());
        registerComplaint(userToken, typeComplain, titleComplain, desc);
    }
    /**
     * Whitespace-only text counts as empty. For "   ", trim gives "", so the error shows and focus
     * moves to the field.
     */
    public boolean validateTitle() {
        if (titleInput.getText().toString().trim().isEmpty()) {
            titleLayout.setError(getString(R.string.fill_comp_title));
            focusView(titleInput);
            return false;
        } else {
            titleLayout.setError(null);
        }
        return true;
    }
    public boolean validateDesc() {
        if (descInput.getText().toString().trim().isEmpty()) {
            descLayout.setError(getString(R.string.fill_comp_desc));
            focusView(descInput);
            return false;
        } else {
            descLayout.setError(null);
        }
        return true;
    }
    private void focusView(View view) {
        // The keyboard is forced visible only when the field actually took focus.
        if (view.requestFocus()) {
            requireActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private void setupTypeSpinner() {
        // Found through the activity's view tree, so the fragment's layout must already be in the
        // activity when the types reply arrives.
        typeSpinner = (Spinner) requireActivity().findViewById(R.id.typeSpinner);
        ArrayAdapter<String> Spinner1 = new ArrayAdapter<String>(requireActivity(),
                android.R.layout.simple_spinner_item, types);
        Spinner1.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        typeSpinner.setAdapter(Spinner1);
    }

    private void showProgress() {
        if (!progressDialog.isShowing())
            progressDialog.show();
    }
private void hideProgress() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }
    /**
     * Ties a text watcher to one field and runs that field's validation after each change. The
     * view id decides which check runs, and any other id does nothing.
     */
    private class ComplaintTextWatcher implements TextWatcher {

        View view;

        public ComplaintTextWatcher (View view) {

            this.view = view;
        }

        @Override
        public void afterTextChanged(Editable s) {
            switch (view.getId()) {
                case R.id.complaintTitleText:
                    validateTitle();
                    break;

                case R.id.complaintDescText:
                    validateDesc();
                    break;
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }
    }
}
