/*
 * Builds a settings screen whose rows depend on the account type in the session, and turns each
 * control into a stored setting or a screen change. onCreateView reads the session and theme
 * preferences, hides cards by account type, fills the theme spinner and restores the switch states
 * before it attaches any listener. The theme, grid-mode and logout actions write to SessionManager
 * or ThemePreferences, then finish the hosting activity and start another, so the new setting
 * shows on a fresh screen. savedTheme, set by loadSavedTheme, is what the spinner listener
 * compares against to tell a real pick from the spinner's first selection.
 */
package app.recharge;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.b2b.tmobiling.Activities.AccountDetails;
import com.b2b.tmobiling.Activities.HomeActivity;
import com.b2b.tmobiling.Activities.HomeScreenActivity;
import com.b2b.tmobiling.Activities.SettingsActivity;
import com.b2b.tmobiling.Activities.SignInNew;
import com.b2b.tmobiling.R;

import app.db.NotificationDbHelper;
import app.db.UserDbHelper;

import theme.ThemePreferences;

import session.SessionManager;

import java.util.ArrayList;

public class SettingsFragment extends Fragment {


    Spinner themeSpinner;



    CardView gridCard,myProfileCard,parentCard,firstFrame,changePasswordCard,themeSpinnerCard;

    TextView notifyText,logoutText,myProfileText,parentsText,changePasswordText;
    /**
     * In this class both database helpers are used only for clearAll on logout.
     */
    NotificationDbHelper profileStore;
    SessionManager userPrefs;
    /**
     * Read once in onCreateView; only "super-distributor" and "distributor" change which cards
     * show, and any other value shows them all.
     */
    String accountType;
    SwitchCompat notificationSwitch,gridSwitch;
    /**
     * Index of savedTheme in themes, recomputed on every spinner selection; it is -1 when
     * savedTheme is null or not in the list.
     */
    int selectedThemeIndex;
    ThemePreferences themePrefs;

    ArrayList<String> themes;
    /**
     * Stored theme name as ThemePreferences returns it, e.g. "SkyBlue"; stays null unless
     * loadSavedTheme found the flag "true" and a known colour.
     */
    String savedTheme;
    private UserDbHelper preferenceStore;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v =  inflater.inflate(R.layout.settings_fragment, container,
                false);
        userPrefs=new SessionManager(requireActivity());
        accountType=userPrefs.getAccountType();
        preferenceStore=new UserDbHelper(requireActivity());
        notifyText=(TextView)v.findViewById(R.id.notifyID);
        profileStore=new NotificationDbHelper(requireActivity());
        parentCard=(CardView)v.findViewById(R.id.parent_card);
        notificationSwitch=(SwitchCompat) v.findViewById(R.id.switch1);

        gridSwitch=(SwitchCompat) v.findViewById(R.id.grid_switch);
        gridCard=(CardView)v.findViewById(R.id.grid_card);
        firstFrame=(CardView)v.findViewById(R.id.first_frame);

        logoutText=(TextView)v.findViewById(R.id.logout);
        changePasswordCard=(CardView)v.findViewById(R.id.changepassword_card);
        themeSpinnerCard=(CardView)v.findViewById(R.id.theme_spinner_card);
        myProfileCard=(CardView)v.findViewById(R.id.myprofile_card);
        parentCard=(CardView)v.findViewById(R.id.parent_card);
        myProfileText=(TextView)v.findViewById(R.id.myProfile);
        parentsText=(TextView)v.findViewById(R.id.parents);
        changePasswordText=(TextView)v.findViewById(R.id.changePassword);
        themePrefs=new ThemePreferences(requireActivity().getApplicationContext());

        // A super-distributor sees neither the parent details card nor the grid switch, and a
        // distributor loses only the grid switch. equals is called on the literal, so a null
        // account type leaves every card visible.
        if("super-distributor".equals(accountType))
        {
            parentCard.setVisibility(View.GONE);
            gridCard.setVisibility(View.GONE);
        }

        if("distributor".equals(accountType))
        {
            gridCard.setVisibility(View.GONE);
        }


        // Must run before the spinner gets its adapter and selection, because the listener reads
        // savedTheme when selection events arrive.
        loadSavedTheme();
        themeSpinner = (Spinner)v.findViewById(R.id.set_color);
        themeSpinner.setOnItemSelectedListener(new SettingsFragment.ThemeSpinnerListener());

        // themes holds 13 labels with a placeholder at 0; populateThemes also attaches the
        // adapter, so themeSpinner must already be assigned.
        themes=new ArrayList<String>();
        populateThemes();
        // The stored name must match a label exactly, case included: "SkyBlue" gives 5, while
        // "skyblue" gives -1.
        int index = themes.indexOf( themePrefs.getThemeColor());
        themeSpinner.setSelection(index);

        // States are restored before the change listeners are attached below, so restoring a
        // checked switch does not run onGridModeChanged, which would restart the screen, or show
        // the notification toast.
        notificationSwitch.setChecked(userPrefs.isNotificationEnabled());
        gridSwitch.setChecked(userPrefs.isGridMode());

        changePasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of the three account rows opens AccountDetails with a request_type key and
                // a title; only those two extras differ between them.
                Intent intent=new Intent(requireActivity().getApplicationContext(),AccountDetails.class);
                intent.putExtra("request_type","change_password");
                intent.putExtra("title","Change Password");
                startActivity(intent);
            }
        });

        myProfileText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(requireActivity().getApplicationContext(),AccountDetails.class);
                intent.putExtra("request_type","my_profile");
                intent.putExtra("title","My Profile");
                startActivity(intent);
            }
        });

        parentsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(requireActivity().getApplicationContext(),AccountDetails.class);
                intent.putExtra("request_type","parent_details");
                intent.putExtra("title","Parent details");
                startActivity(intent);
            }
        });


        logoutText.setOnClickListener(this::onLogoutClick);

        gridSwitch.setOnCheckedChangeListener(this::onGridModeChanged);

        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The preference is stored at once, but the toast tells the user it takes effect
                // only after a restart.
                userPrefs.setNotificationEnabled(isChecked);
                Toast.makeText(requireActivity(),"Changes will be active after restart !!!",Toast.LENGTH_LONG).show();
            }
        });


        return v;
    }

    private void loadSavedTheme()
    {


        // The flag is stored as a string, so only the exact text "true" enables theme colours; any
        // other value leaves savedTheme unset.
        String useThemeColor=themePrefs.getUseThemeColor();
        String themeColor=themePrefs.getThemeColor();

        if ("true".equals(useThemeColor)) {

            Resources resources = requireActivity().getResources();
            TypedArray typedArray = null;
            // Lowercasing lets stored labels such as "SkyBlue" match the twelve lowercase cases; a
            // name that matches none leaves typedArray null and skips the block below.
            switch (themeColor.toLowerCase()) {
                case "blue":
                    typedArray = resources.obtainTypedArray(R.array.blue);
                    break;
                case "red":
                    typedArray = resources.obtainTypedArray(R.array.red);
                    break;
                case "green":
                    typedArray = resources.obtainTypedArray(R.array.green);
                    break;
                case "orange":
                    typedArray = resources.obtainTypedArray(R.array.orange);
                    break;
                case "dark":
                    typedArray = resources.obtainTypedArray(R.array.dark);
                    break;
                case "light":
                    typedArray = resources.obtainTypedArray(R.array.light);
                    break;
                case "grey":
                    typedArray = resources.obtainTypedArray(R.array.grey);
                    break;
                case "brown":
                    typedArray = resources.obtainTypedArray(R.array.brown);
                    break;
                case "lime":
                    typedArray = resources.obtainTypedArray(R.array.lime);
                    break;
                case "purple":
                    typedArray = resources.obtainTypedArray(R.array.purple);
                    break;
                case "skyblue":
                    typedArray = resources.obtainTypedArray(R.array.skyblue);
                    break;
                case "pink":
                    typedArray = resources.obtainTypedArray(R.array.pink);
                    break;
            }

            if (typedArray != null) {
                // savedTheme keeps the stored spelling, not the lowercased one, so themes.indexOf
                // can find it in the listener.
                savedTheme=themeColor;
                // Entry 0 of each colour array is read as the primary colour string and parsed
                // with Color.parseColor.
                String primaryColorString = typedArray.getString(0);
                int primaryColor = Color.parseColor(primaryColorString);
                ColorStateList colorPrimaryDark = ColorStateList.valueOf(Color.parseColor(primaryColorString));


                // TypedArray objects are pooled by the framework and must be recycled once read.
                typedArray.recycle();


            }


        }
    }

    private void populateThemes()
    {


        // Position 0 is a placeholder that saveSelectedTheme ignores; the twelve colour labels
        // after it use the same names as the cases in loadSavedTheme, only capitalised.
        themes.add("Choose Theme");

        themes.add("Red");

        themes.add("Pink");
        themes.add("Purple");
        themes.add("Blue");
        themes.add("SkyBlue");
        themes.add("Green");
        themes.add("Lime");
        themes.add("Orange");

        themes.add("Grey");
        themes.add("Brown");
        themes.add("Dark");


        themes.add("Light");

        setupThemeSpinner();
    }

    private void setupThemeSpinner()
    {
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(requireActivity(),android.R.layout.simple_spinner_item,themes);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        themeSpinner.setAdapter(dataAdapter);
    }

    private void logout()
    {


       ProgressDialog progressDialog=new ProgressDialog(requireActivity());
        progressDialog.setMessage("Logging out...");
        // Clears the login flag, id, both tokens and remember-me in the session, then wipes both
        // local stores, before the sign-in screen opens.
        userPrefs.setLoggedIn(false);
        userPrefs.setLoginId("");
        userPrefs.setLoginToken("");
        userPrefs.setApiToken("");
        userPrefs.setRememberMe(false);
        preferenceStore.clearAll();

        profileStore.clearAll();

        // SignInNew is started before this activity is finished; requireActivity still returns it
        // here because the fragment is still attached.
        startActivity(new Intent(requireActivity(),SignInNew.class));
        requireActivity().finish();

    }

    private void onLogoutClick(View view)
    {
        logout();
    }

    private void onGridModeChanged(CompoundButton buttonView, boolean isChecked)
    {
        // The mode is saved before the activity is replaced: checked leads to HomeScreenActivity,
        // unchecked to HomeActivity.
        userPrefs.setGridMode(isChecked);
        requireActivity().finish();
        Intent intent;
        if(isChecked)
            intent=new Intent(requireActivity().getApplicationContext(),HomeScreenActivity.class);
        else
            intent=new Intent(requireActivity().getApplicationContext(),HomeActivity.class);

        startActivity(intent);
    }



    /**
     * Tells a user's pick from a selection that merely restores the saved theme by comparing the
     * position with savedTheme's index. Example: with "Purple" saved the index is 3, so selecting
     * position 3 skips saving, while picking "Red" at 1 saves and restarts. With savedTheme null
     * the index is -1, so every position reaches saveSelectedTheme.
     */
    private class ThemeSpinnerListener implements AdapterView.OnItemSelectedListener {



        /**
         * After the check, the selected item's view, child 0 of the spinner, is restyled black,
         * bold and 20 sp on every selection.
         */
        public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
            selectedThemeIndex=themes.indexOf(savedTheme);
            if (position!=selectedThemeIndex) {
                saveSelectedTheme();
            }
            ((TextView)parent.getChildAt(0)).setTextColor(Color.BLACK);
            ((TextView)parent.getChildAt(0)).setTypeface(null, Typeface.BOLD);
            ((TextView)parent.getChildAt(0)).setTextSize(20);

        }

        public void onNothingSelected(AdapterView<?> arg0) {

        }

    }

    private void saveSelectedTheme()
    {

        // Compared in lowercase against the placeholder, so position 0 never saves; the label is
        // stored with its original capitalisation, which is what loadSavedTheme and the indexOf
        // lookups expect.
        if(!"choose theme".equals(themeSpinner.getSelectedItem().toString().toLowerCase())) {

            themePrefs.setThemeColor(themeSpinner.getSelectedItem().toString());

            // SettingsActivity is finished and started again so onCreateView reruns and reads the
            // newly stored theme.
            requireActivity().finish();
            startActivity(new Intent(requireActivity().getApplicationContext(), SettingsActivity.class));
        }
    }


}
