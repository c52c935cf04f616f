/*
 * Tests the keypad tab's dialing on top of CallTestBase, using its helpers typeOnKeypad, dial,
 * changeSpec, sip and the call waits. The first test covers a typed number looked up and called,
 * then named while typed again. Others cover the route dialog of manual mode and the prefix mode,
 * which strips a VoIP prefix and hands other numbers to the phone's dialer. One test covers a
 * second landline prefix sent through the outbound server. The last covers hidden service codes
 * typed on the keypad, which set static service timers and an audio setting.
 */
package com.melridex.synapse.TabKeypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.melridex.synapse.AppHarness;
import com.melridex.synapse.MiscCallView.CallActivity;
import com.melridex.synapse.MiscCallView.CallTestBase;
import com.melridex.synapse.MiscContactInfo.ContactInfoActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseService;
import com.melridex.snailphone.SnailPhoneEngine.ConfigType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.audio.SnailPhoneManager;

@RunWith(RobolectricTestRunner.class)
public class KeypadFragmentTest extends CallTestBase {

    private String lastIntentData() {
        // Reads the last intent the harness recorded as started; a dialer hand-off ends in " tel:"
        // followed by the number.
        Intent last = h.startedIntents.get(h.startedIntents.size() - 1);
        return last.getAction() + " " + last.getData();
    }

    private void press(int id) {
        h.main.findViewById(id).performClick();
        // step runs pending work, so the click's effects are in place before the next check.
        h.step();
    }

    @Test
    public void aTypedNumberOpensItsContactWhichCallsAndIsThenNamedAsYouType() {
        // nobody known locally yet (choi is in no chat room, so the sign-in asks nothing of her): Add
        // asks the server who 1211 is and opens her contact
        typeOnKeypad("1211");
        TextView name = h.main.findViewById(R.id.maintab_keypad_tvFullNameBelowDigitsEditText);
        press(R.id.keypad_add_button);
        ContactInfoActivity info = h.waitForActivity(ContactInfoActivity.class, 10000);
        // Opening the contact does not yet fill the name shown under the digits.
        assertEquals("", name.getText().toString());
        info.findViewById(R.id.profile_header_llCallButton).performClick();
        CallActivity call = h.waitForActivity(CallActivity.class, 10000);
        assertTrue(waitForTalking(call));
        // The call's SIP peer is the typed number, unchanged.
        assertEquals("1211", sip().calls().get(0).peer());
        endAndWaitClosed(call);

        // now the keypad names choi as her number is typed
        h.main.findViewById(R.id.keypad_del_button).performLongClick();
        typeOnKeypad("1211");
        assertTrue(h.waitFor(() -> name.getText().toString().startsWith("최지우"), 10000));
    }

    @Test
    public void manualSelectModeOffersTheEnabledRoutes() throws Exception {
        changeSpec("s use_def=0|s use_def=1");   // VoIP and the phone's dialer; ocmst=mn
        typeOnKeypad("0212345678");
        press(R.id.keypad_call_button);
        AlertDialog methods = (AlertDialog) AppHarness.shownDialog();
        ListAdapter items = methods.getListView().getAdapter();
        // Two routes are enabled, so the dialog has two items; item 1 is the one that hands the
        // number to the dialer.
        assertEquals(2, items.getCount());
        assertEquals(h.main.getString(R.string.alert_item_call_method_4), items.getItem(1));
        // No view is passed; position and id 1 are all the dialog's listener uses here.
        methods.getListView().performItemClick(null, 1, 1);
        h.step();
        assertTrue(lastIntentData().endsWith(" tel:0212345678"));
    }

    @Test
    public void prefixModeCutsTheVoipPrefixAndSendsOtherNumbersToThePhone() throws Exception {
        // Three edits: prefix mode on, use_def on, and an [ocmspf] section with v=9 inserted
        // before [contacts].
        changeSpec("s ocmst=mn|s ocmst=pf", "s use_def=0|s use_def=1", "[contacts]|[ocmspf]\ns v=9\n[contacts]");
        CallActivity call = dial("91002");
        assertTrue(waitForTalking(call));
        // The leading 9 of 91002 is cut, so the peer is 1002.
        assertEquals("1002", sip().calls().get(0).peer());
        endAndWaitClosed(call);

        h.main.findViewById(R.id.keypad_del_button).performLongClick();
        typeOnKeypad("0212345678");
        press(R.id.keypad_call_button);
        // Without the prefix the number goes to the dialer.
        assertTrue(lastIntentData().endsWith(" tel:0212345678"));
        // No second SIP call is made, so the count stays 1.
        assertEquals(1, sip().calls().size());
    }

    @Test
    public void theSecondLandlinePrefixIsCutAndTheNumberGoesOutThroughTheOutboundServer() throws Exception {
        // the org's B2BUA also takes outgoing landline calls (its prefix L00); the landline-2 prefix
        // is shorter than the landline one, so its first digit alone is a whole typed number
        SnailPhoneManager.getInstance().config.setConfigBoolean(ConfigType.Server, "external_sipserver_0", "enable_outbound.b", true);
        changeSpec("s ocmst=mn|s ocmst=pf", "s use_leg=0|s use_leg=1", "[contacts]|[ocmspf]\ns l=00\ns l2=8\n[contacts]");
        CallActivity call = dial("80212345678");
        assertTrue(waitForTalking(call));
        // The leading 8 is cut and L00 is put before the rest, so 80212345678 becomes
        // L000212345678.
        assertEquals("L000212345678", sip().calls().get(0).peer());
    }

    /** The fields of a service code's dialog, filled in order, then OK. */
    private void answer(String code, String... values) {
        h.main.findViewById(R.id.keypad_del_button).performLongClick();
        typeOnKeypad(code);
        press(R.id.keypad_add_button);
        AlertDialog dialog = (AlertDialog) AppHarness.shownDialog();
        // The fields are the children of the LinearLayout that is the first child of the dialog's
        // custom view; values fill them from the top.
        LinearLayout fields = (LinearLayout) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        for (int i = 0; i < values.length; i++) ((EditText) fields.getChildAt(i)).setText(values[i]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.step();
    }

    @Test
    public void hiddenServiceCodesSetTheRegistrationTimersAndTheLowDelayHack() {
        // Both statics are saved first and restored in finally, so later tests see the old values
        // even when an assertion fails.
        int expires = SynapseService.REFRESH_REGISTERTERING_EXPRIRES;
        int minutes = SynapseService.SIP_UNREGISTERING_MINUTES_IN_INACTIVE;
        try {
            answer("*#14847", "300", "45");
            assertEquals(300, SynapseService.REFRESH_REGISTERTERING_EXPRIRES);
            assertEquals(45, SynapseService.SIP_UNREGISTERING_MINUTES_IN_INACTIVE);

            SnailPhoneManager spm = SnailPhoneManager.getInstance();
            // The flip of the current value is requested, so the check proves a change whatever
            // the setting was before; "1" asks for on and "0" for off.
            boolean hack = !spm.config.getConfigBoolean(ConfigType.Main, "audio", "enable_renderer_low_delay_hack.b");
            answer("*#14848", hack ? "1" : "0");
            assertEquals(hack, spm.config.getConfigBoolean(ConfigType.Main, "audio", "enable_renderer_low_delay_hack.b"));
        } finally {
            SynapseService.REFRESH_REGISTERTERING_EXPRIRES = expires;
            SynapseService.SIP_UNREGISTERING_MINUTES_IN_INACTIVE = minutes;
        }
    }
}
