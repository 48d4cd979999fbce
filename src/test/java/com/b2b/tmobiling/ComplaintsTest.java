/*
 * Robolectric UI tests for a signed-in retailer's complaint screens. Most tests open the drawer's
 * Complaints entry through openComplaintForm, fill the ComplaintFragment form, and check both the
 * screen and the complaint list that post(server, "complaints") reads back from the server. The
 * type spinner has to finish loading its five entries before a submit can carry a type. That is
 * why two tests stop the server at different points: one before the types load, and one after, so
 * that only the submit fails. The replies test does not use the form. It seeds two complaints
 * straight through post, answers one with replyComplaint, and reads both from
 * ComplaintStatusFragment behind the home grid tile.
 */
package com.b2b.tmobiling;

import static com.b2b.tmobiling.ReportsTest.child;
import static com.b2b.tmobiling.ReportsTest.openTile;
import static com.b2b.tmobiling.ReportsTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.b2b.tmobiling.Activities.AccountDetails;
import com.b2b.tmobiling.Activities.ComplaintsActivity;
import com.b2b.tmobiling.Activities.HomeActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import app.recharge.ComplaintFragment;
import app.recharge.ComplaintStatusFragment;
import app.recharge.HomeTabFragment;
import app.recharge.HomeTabFragment5;
import session.SessionManager;

/** Complaints: raising one of a type the stand-in offers, the form's checks, and my complaints with replies. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class ComplaintsTest extends AppTestSupport {

    @Test
    public void complaintOfAStandInTypeIsRegistered() throws Exception {
        ComplaintFragment form = openComplaintForm((HomeActivity) signIn("ret1", "ret1pass"));
        View v = form.requireView();
        Spinner types = v.findViewById(R.id.typeSpinner);
        // Submitting before the five types arrive would take the "Select Complaint Type" path that
        // complaintAsksForItsTypeWhenTheTypesCouldNotLoad covers.
        waitFor("complaint types", () -> types.getAdapter() != null && types.getAdapter().getCount() == 5);
        assertEquals("Recharge", types.getItemAtPosition(0));
        // Index 0 is "Recharge"; the assertion on the stored type shows that index 1 is saved as
        // "Bill Payment".
        types.setSelection(1);
        ((EditText) v.findViewById(R.id.complaintTitleText)).setText("Bill not updated");
        ((EditText) v.findViewById(R.id.complaintDescText)).setText("Paid the water bill yesterday");
        v.findViewById(R.id.complainRegBtn).performClick();

        // The success text ends in a generated complaint ID, so it is matched by prefix and not in
        // full.
        waitFor("complaint registered", () -> visibleTexts(form.requireActivity().getWindow().getDecorView()).stream()
                .anyMatch(t -> t.startsWith("Complaint registered. Complaint ID:")));
        // The title field is empty after a successful register, which shows that the form resets
        // itself.
        assertEquals("", ((EditText) v.findViewById(R.id.complaintTitleText)).getText().toString());
        // The newly registered complaint is the first element of the "message" array the server
        // returns.
        JSONObject c = post(server, "complaints").getJSONArray("message").getJSONObject(0);
        assertEquals("Bill Payment", c.getString("type"));
        assertEquals("Bill not updated", c.getString("title"));
        assertEquals("Paid the water bill yesterday", c.getString("comments"));
        // A fresh complaint starts in the "processing" state; compare "solved" after a reply in
        // myComplaintsShowTheirReplies.
        assertEquals("processing", c.getString("status"));
    }

    @Test
    public void complaintFormAsksForTitleAndDescription() throws Exception {
        ComplaintFragment form = openComplaintForm((HomeActivity) signIn("ret1", "ret1pass"));
        View v = form.requireView();
        Spinner types = v.findViewById(R.id.typeSpinner);
        waitFor("complaint types", () -> types.getAdapter() != null && types.getAdapter().getCount() == 5);
        TextInputLayout title = v.findViewById(R.id.titleLayout);
        TextInputLayout desc = v.findViewById(R.id.descLayout);

        ((EditText) v.findViewById(R.id.complaintDescText)).setText("No balance after recharge");
        // With only the description filled, the title check fails first and sets the error on
        // titleLayout.
        v.findViewById(R.id.complainRegBtn).performClick();
        assertEquals(form.getString(R.string.fill_comp_title), String.valueOf(title.getError()));

        ((EditText) v.findViewById(R.id.complaintTitleText)).setText("Recharge failed");
        ((EditText) v.findViewById(R.id.complaintDescText)).setText("  ");
        v.findViewById(R.id.complainRegBtn).performClick();
        // Filling the title clears its error. The description of two spaces still fails, so the
        // form trims input before it checks for emptiness.
        assertEquals(null, title.getError());
        assertEquals(form.getString(R.string.fill_comp_desc), String.valueOf(desc.getError()));

        // Letting pending requests finish and then finding "No complaints found" proves that
        // neither refused click sent anything; the typed title also stays.
        waitForReplies();
        assertEquals("Recharge failed", ((EditText) v.findViewById(R.id.complaintTitleText)).getText().toString());
        assertEquals("No complaints found", post(server, "complaints").getString("message"));
    }

    @Test
    public void myComplaintsShowTheirReplies() throws Exception {
        // Grid mode is set before signIn, so the home screen it opens is the one openTile searches
        // for the R.id.gridView5 "Complaints" tile.
        new SessionManager(RuntimeEnvironment.getApplication()).setGridMode(true);
        android.app.Activity home = signIn("ret2", "ret2pass");
        String registered = post(server, "complaint", "type", "Fund Request", "title", "Fund not credited",
                "comments", "Deposited 5000 this morning").getString("message");
        // Every non-digit is stripped from the registration message to leave the ID; for example,
        // "Complaint registered. Complaint ID: 42" gives 42. This relies on the message holding
        // one run of digits.
        long id = Long.parseLong(registered.replaceAll("\\D", ""));
        post(server, "complaint", "type", "Other", "title", "App is slow", "comments", "Slow on reports");
        // Only the first complaint gets a reply, so the list must show one "solved" entry with its
        // reply and one still "processing".
        server.replyComplaint(id, "Credited to your wallet");

        AccountDetails screen = openTile(home, R.id.gridView5, "Complaints");
        Fragment tabs = screen.getSupportFragmentManager().findFragmentById(R.id.containerView);
        assertTrue(tabs instanceof HomeTabFragment5);
        ComplaintStatusFragment status = child(tabs, ComplaintStatusFragment.class);
        RecyclerView list = status.requireView().findViewById(R.id.complaintRecycler);
        // The wait covers both complaints arriving; idle() then lets the RecyclerView bind its
        // rows before their texts are read.
        waitFor("my complaints", () -> list.getAdapter().getItemCount() == 2);
        idle();
        List<String> texts = visibleTexts(list);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Fund not credited", "Fund Request",
                "Deposited 5000 this morning", "solved", "Credited to your wallet", "App is slow", "processing")));
        // The complaint registered later, "App is slow", is listed above the earlier one.
        assertTrue(texts.toString(), texts.indexOf("App is slow") < texts.indexOf("Fund not credited"));
    }

    @Test
    public void complaintAsksForItsTypeWhenTheTypesCouldNotLoad() {
        HomeActivity home = (HomeActivity) signIn("ret1", "ret1pass");
        // Stopping the server right after sign-in means the type request fails, so the spinner
        // never gets its entries.
        server.stop();
        View v = openComplaintForm(home).requireView();
        ((EditText) v.findViewById(R.id.complaintTitleText)).setText("Recharge failed");
        ((EditText) v.findViewById(R.id.complaintDescText)).setText("No balance after recharge");
        v.findViewById(R.id.complainRegBtn).performClick();
        // Without a selectable type, the click ends in a toast and keeps what was typed.
        assertEquals("Select Complaint Type", ShadowToast.getTextOfLatestToast());
        assertEquals("Recharge failed", ((EditText) v.findViewById(R.id.complaintTitleText)).getText().toString());
    }

    @Test
    public void complaintThatCannotBeSentSaysSo() {
        ComplaintFragment form = openComplaintForm((HomeActivity) signIn("ret1", "ret1pass"));
        View v = form.requireView();
        Spinner types = v.findViewById(R.id.typeSpinner);
        waitFor("complaint types", () -> types.getAdapter() != null && types.getAdapter().getCount() == 5);
        // The types are loaded first, so only the submit request meets the stopped server.
        server.stop();
        ((EditText) v.findViewById(R.id.complaintTitleText)).setText("Recharge failed");
        ((EditText) v.findViewById(R.id.complaintDescText)).setText("No balance after recharge");
        v.findViewById(R.id.complainRegBtn).performClick();
        waitFor("failure message", () -> visibleTexts(form.requireActivity().getWindow().getDecorView())
                .contains("Could not register your Complaint. Please try again."));
    }

    /** Drawer "Complaints" of the retailer home, first tab. */
    private ComplaintFragment openComplaintForm(HomeActivity home) {
        NavigationView drawer = home.findViewById(R.id.navigation);
        drawer.getMenu().performIdentifierAction(R.id.ComplaintsMenu, 0);
        // The drawer action starts ComplaintsActivity from home; waitForStarted takes that intent
        // and launch brings the activity up.
        ComplaintsActivity complaints = launch(waitForStarted(home));
        // The "comp_req" activity_type extra is what leads to HomeTabFragment holding the
        // complaint form.
        assertEquals("comp_req", complaints.getIntent().getStringExtra("activity_type"));
        Fragment tabs = complaints.getSupportFragmentManager().findFragmentById(R.id.containerView);
        assertTrue(tabs instanceof HomeTabFragment);
        return child(tabs, ComplaintFragment.class);
    }
}
