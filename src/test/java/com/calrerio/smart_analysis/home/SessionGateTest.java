/*
 * Drives the home screen through its session gate, using the base class's sign-in, launch,
 * connectivity, waiting and backend helpers. Before launch, openHomeWithTermsVersion writes an
 * accepted-conditions JSON with a chosen version into the local database, so the terms dialog
 * appears. The phone test instead empties the backend's phone number so that the phone dialog
 * appears. Each test then presses dialog buttons and checks two copies: the local user row, read
 * through user(), and the backend's copy, read through server.user. termsVersion reads the version
 * out of either copy.
 */
package com.calrerio.smart_analysis.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.calrerio.smart_analysis.AppTest;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.HomeActivity;
import com.calrerio.smart_analysis.model.User;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 2, the session gate of the home screen: terms and conditions older than the current version
 * must be accepted again (or the app closes), and a phone number the backend lacks must be given.
 */
public class SessionGateTest extends AppTest {

    private static final String USERNAME = "anna@example.com";

    @Test
    public void termsOfAnOlderVersionAreAcceptedAgainOnlyWithTheBoxTicked() throws Exception {
        // One below the current version is the closest stored version that still counts as
        // outdated, so the dialog must show.
        Dialog terms = openHomeWithTermsVersion(ConstantsAndUtils.currentTermsAndConditionVersion - 1);

        terms.findViewById(R.id.acceptButton).performClick();
        // Accept with the box unticked only shows this toast and leaves the dialog open.
        assertEquals(context.getString(R.string.accepted_conditions_checkbox_not_checked), ShadowToast.getTextOfLatestToast());
        assertTrue(terms.isShowing());

        ((CheckBox) terms.findViewById(R.id.acceptedConditionsCheckbox)).setChecked(true);
        terms.findViewById(R.id.acceptButton).performClick();
        assertFalse(terms.isShowing());
        // The local row already holds the new version when the click returns, but the backend copy
        // arrives later, hence the await before reading it.
        assertEquals(ConstantsAndUtils.currentTermsAndConditionVersion, termsVersion(user().getAcceptedConditions()));
        await("the accepted terms on the backend", () -> !server.user(USERNAME).acceptedConditions.isEmpty());
        assertEquals(ConstantsAndUtils.currentTermsAndConditionVersion, termsVersion(server.user(USERNAME).acceptedConditions.get(0)));
    }

    @Test
    public void refusingTheTermsClosesTheApp() throws Exception {
        // Any version below the current one opens the dialog; 1 is used here.
        Dialog terms = openHomeWithTermsVersion(1);
        HomeActivity home = (HomeActivity) driver.top();

        terms.findViewById(R.id.refuseButton).performClick();
        // Settling lets the confirmation dialog raised by the refusal appear before its positive
        // button (button1) is pressed.
        driver.settle();
        pressDialogButton(android.R.id.button1);

        assertTrue(home.isFinishing());
        assertNull(driver.top());
        // Refusal leaves the stored acceptance untouched at version 1.
        assertEquals(1, termsVersion(user().getAcceptedConditions()));
    }

    @Test
    public void aPhoneNumberTheBackendLacksIsAskedForAndOnlyAValidOneIsKept() throws Exception {
        signIn(USERNAME, "Secret-123");
        // Emptied before launch, so the home screen finds no phone number on the backend once
        // online.
        server.user(USERNAME).phone = "";
        online(true);
        launch();
        // The latest dialog must also hold the phone field, so the wait does not end on some other
        // dialog.
        await("the phone number dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.phoneNumberET) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner countryCodes = dialog.findViewById(R.id.spinnerCountryCode);
        ArrayAdapter<?> codes = (ArrayAdapter<?>) countryCodes.getAdapter();
        // Every entry is checked and the last one labelled "Italy " wins; with no match the
        // spinner keeps its default.
        for (int i = 0; i < codes.getCount(); i++) {
            if (codes.getItem(i).toString().startsWith("Italy ")) {
                countryCodes.setSelection(i);
            }
        }

        ((EditText) dialog.findViewById(R.id.phoneNumberET)).setText("333123");
        dialog.findViewById(R.id.okButton).performClick();
        assertEquals(context.getString(R.string.invalid_phone_number), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // A six-digit number is refused, and the stored number is still the one the local row held
        // before.
        assertEquals("+390000000000", user().getPhoneNumber());

        ((EditText) dialog.findViewById(R.id.phoneNumberET)).setText("3331234567");
        dialog.findViewById(R.id.okButton).performClick();
        assertFalse(dialog.isShowing());
        // The selected country's prefix is joined to the typed digits: "+39" and "3331234567" give
        // "+393331234567".
        assertEquals("+393331234567", user().getPhoneNumber());
        await("the phone number on the backend", () -> "+393331234567".equals(server.user(USERNAME).phone));
    }

    /** The signed-in user with the given terms version accepted, at the home screen's terms dialog. */
    private Dialog openHomeWithTermsVersion(int version) throws Exception {
        User user = signIn(USERNAME, "Secret-123");
        // Overwrites the user's accepted conditions with a JSON whose version field is the
        // requested one; the user's id keys the row.
        new MainDbDataSource(context).updateConditionsAcceptedInDb(user.getmId(), "{\"date\": 1,\"username\": \""
                + USERNAME + "\",\"kind\": \"WINE\",\"version\": " + version + ",\"notes\": []}");
        online(true);
        // launch returns the front activity, which must be the home screen for the terms dialog to
        // be its latest dialog.
        assertTrue(launch() instanceof HomeActivity);
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        return terms;
    }

    private User user() {
        // Read afresh from the database on every call, so assertions see changes made since
        // sign-in.
        return new MainDbDataSource(context).getUserFromDbByUsername(USERNAME);
    }

    private static int termsVersion(String acceptedConditions) {
        // Parses the JSON and returns its version field as an int.
        return JsonParser.parseString(acceptedConditions).getAsJsonObject().get("version").getAsInt();
    }
}
