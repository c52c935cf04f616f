/*
 * Exercises the call screen's in-call controls against the stub SIP server's record of the far
 * end: mute, speaker, hold, the DTMF keypad and recording. It also covers blind, attended,
 * picked-contact and mobile transfers, and a transfer started by the far end. Most tests reach a
 * talking call to 1002 through the base's talkToKim. Tests that need recording or the mobile
 * transfer first switch to the second org and call 2002. Assertions on farEnd read what the server
 * saw; view and Recent checks read what the app shows and stores.
 */
package com.melridex.synapse.MiscCallView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melridex.synapse.AppHarness;
import com.melridex.synapse.R;
import com.melridex.synapse.TabContacts.ContactSelectActivity;
import com.melridex.synapse.TabContacts.OrgChartTest;
import com.melridex.synapse.TabMore.RecordsView.Record;
import com.melridex.synapse.TabRecents.Recent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import stub.SipServer;

/** The controls of a call to kim (1002) while it talks. */
@RunWith(RobolectricTestRunner.class)
public class InCallTest extends CallTestBase {

    /**
     * Index 0 is the first call the server saw. When the far end moves the call, the call this
     * side places next is index 1.
     */
    private SipServer.Call farEnd() {
        return sip().calls().get(0);
    }

    @Test
    public void muteSilencesTheMicrophone() {
        CallActivity call = talkToKim();
        // Each click toggles mute, and the server's mute state is checked after each one.
        call.findViewById(R.id.call_cbtnMute).performClick();
        assertTrue(sip().isMuted());
        call.findViewById(R.id.call_cbtnMute).performClick();
        assertFalse(sip().isMuted());
    }

    @Test
    public void speakerSwitchesTheRoute() {
        CallActivity call = talkToKim();
        AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
        call.findViewById(R.id.call_cbtnSpeaker).performClick();
        // The route is read from AudioManager and polled, so a switch applied asynchronously is
        // still seen.
        assertTrue(h.waitFor(audio::isSpeakerphoneOn, 10000));
        call.findViewById(R.id.call_cbtnSpeaker).performClick();
        assertTrue(h.waitFor(() -> !audio.isSpeakerphoneOn(), 10000));
    }

    @Test
    public void holdAndResume() {
        CallActivity call = talkToKim();
        call.findViewById(R.id.call_cbtnHold).performClick();
        // The hold must reach the far end, and then the running-time field shows the hold text in
        // place of the time.
        assertTrue(h.waitFor(() -> farEnd().isHeld(), 10000));
        TextView time = call.findViewById(R.id.call_tvRunningTime);
        assertTrue(h.waitFor(() -> time.getText().toString().equals(call.getString(R.string.text_call_hold)), 10000));
        // The text is still unchanged after 1.5 s, so no timer tick overwrites it while the call
        // is held.
        h.idle(1500);   // the held stream is stopped: no running time replaces it
        assertEquals(call.getString(R.string.text_call_hold), time.getText().toString());
        call.findViewById(R.id.call_cbtnHold).performClick();
        assertTrue(h.waitFor(() -> !farEnd().isHeld(), 10000));
    }

    @Test
    public void keypadSendsDtmfAndShowsTheDigits() {
        CallActivity call = talkToKim();
        call.findViewById(R.id.call_cbtnKeypad).performClick();
        assertEquals(View.VISIBLE, call.findViewById(R.id.call_rlKeypad).getVisibility());
        // Keys are found by offset from the first key's id; offsets 4, 9 and 11 are expected to
        // give 5, *, and #, as the two assertions check.
        for (int key : new int[]{R.id.call_btnKeyNum1 + 4, R.id.call_btnKeyNum1 + 9, R.id.call_btnKeyNum1 + 11}) {
            View button = call.findViewById(key);
            long t = SystemClock.uptimeMillis();
            // Each key gets a touch down and then a touch up 80 ms later, both with the same down
            // time, instead of a click.
            button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
            button.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 1, 1, 0));
        }
        assertEquals("5*#", farEnd().digits());
        assertEquals("5*#", ((TextView) call.findViewById(R.id.call_detDigits)).getText().toString());
    }

    @Test
    public void recordingLeavesARecordAndAFile() throws Exception {
        signInToTheSecondOrg();   // its spec allows recording
        CallActivity call = talkToJang();
        // Record on, about 1.2 s of talk, then record off. This must leave exactly one record row
        // for 2002 and a file in the service's records path longer than 44 + 8000 bytes.
        call.findViewById(R.id.call_cbtnRecord).performClick();
        h.idle(1200);
        call.findViewById(R.id.call_cbtnRecord).performClick();

        List<Record> records = h.service.getMainDBHelper().getAllRecords();
        assertEquals(1, records.size());
        assertEquals("2002", records.get(0).getUsername());
        File file = new File(h.service.getRecordsPathName(), records.get(0).getFilePathName());
        assertTrue(file.length() > 44 + 8000);
    }

    private CallActivity transferKimTo(String target) throws Exception {
        // changeSpec splits each change on '|' and replaces the text before it with the text after
        // it. Here the line "s ocmst=mn" gains a new line "s transfer_mode=1" after it, and the
        // spec is pushed before the call starts.
        changeSpec("s ocmst=mn|s ocmst=mn\ns transfer_mode=1");
        CallActivity call = talkToKim();
        call.findViewById(R.id.call_btnCallRefer).performClick();
        AlertDialog dialog = (AlertDialog) AppHarness.shownDialog();
        // The transfer dialog's number field is the first child of its custom view.
        EditText number = (EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        number.setText(target);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return call;
    }

    @Test
    public void blindTransferHandsTheCallerOn() throws Exception {
        // The stub answers on 1211. The screen closes, the server records the transfer target, and
        // the row for 1002 is marked as transferred.
        CallActivity call = transferKimTo("1211");   // choi answers

        assertTrue(h.waitFor(call::isDestroyed, 10000));
        assertEquals("1211", farEnd().transferredTo());
        assertEquals(Recent.DESC_TYPE_CALL_TRANSFERED, recentsOf("1002").get(0).getDescType());
    }

    @Test
    public void aTransferTheTargetRefusesIsToldAndTheCallIsLeftToTheServer() throws Exception {
        // 1201 is busy: a failure toast shows and the screen still closes. The server records no
        // target, and the row stays in the transferring state.
        CallActivity call = transferKimTo("1201");   // lee is busy
        assertTrue(h.waitFor(() -> "통화 전환이 실패하였습니다.".equals(AppHarness.lastToast()), 10000));
        assertTrue(h.waitFor(call::isDestroyed, 10000));
        assertEquals(null, farEnd().transferredTo());
        assertEquals(Recent.DESC_TYPE_CALL_TRANSFERING, recentsOf("1002").get(0).getDescType());
    }

    @Test
    public void aTransferToAPickedContactTakesTheModeTheUserChecked() {
        // the spec presets attended transfer; the user checks blind, then picks choi (1211) in the contacts
        CallActivity call = talkToKim();
        call.findViewById(R.id.call_btnCallRefer).performClick();
        AlertDialog dialog = (AlertDialog) AppHarness.shownDialog();
        // With no changeSpec the spec's preset mode applies. The first list item checks blind, and
        // the neutral button opens the contact picker.
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ContactSelectActivity picker = h.waitForActivity(ContactSelectActivity.class, 10000);
        ListView org = picker.findViewById(R.id.frag_contacts_lvOrgChart);
        // Opens each org level in turn, waiting for each row to load before tapping it.
        for (String row : new String[]{"이엠씨", "연구개발팀", "모바일파트"}) {
            assertTrue(h.waitFor(() -> OrgChartTest.rows(org).toString().contains(row), 10000));
            OrgChartTest.tap(h, org, row);
        }
        assertTrue(h.waitFor(() -> OrgChartTest.rows(org).toString().contains("최지우"), 10000));
        int choi = OrgChartTest.position(org, "최지우");
        // The adapter builds a fresh row view for the person's position, and its status button is
        // clicked. The first item of the dialog that then opens completes the transfer.
        org.getAdapter().getView(choi, null, org).findViewById(R.id.orgchart_item_contact_ibtnStatus).performClick();
        ((AlertDialog) AppHarness.shownDialog()).getListView().performItemClick(null, 0, 0);

        assertTrue(h.waitFor(call::isDestroyed, 10000));
        assertEquals("1211", farEnd().transferredTo());
    }

    @Test
    public void attendedTransferTalksToTheTargetThenHandsTheCallerOn() {
        // the spec presets attended transfer: the B2BUA's "*8<number>#"
        CallActivity call = talkToKim();
        call.findViewById(R.id.call_btnCallRefer).performClick();
        AlertDialog dialog = (AlertDialog) AppHarness.shownDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText("1211");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // In attended mode the server first records a consultation with 1211. Only ending the call
        // afterwards hands the caller over.
        assertTrue(h.waitFor(() -> "1211".equals(farEnd().consultingWith()), 10000));   // choi answers

        endAndWaitClosed(call);
        assertEquals("1211", farEnd().transferredTo());
    }

    @Test
    public void mobileTransferHandsTheCallerToTheMobileThroughTheSafeNumber() {
        signInToTheSecondOrg();   // its spec offers the mobile transfer; yoon has a mobile and an office line
        CallActivity call = talkToJang();
        // Under the second org's spec the mobile transfer button must be visible.
        assertEquals(View.VISIBLE, call.findViewById(R.id.call_btnMobileTransfer).getVisibility());
        call.findViewById(R.id.call_btnMobileTransfer).performClick();
        assertTrue(h.waitFor(call::isDestroyed, 10000));
        // the phone's dialer calls the safe number (yoon's office line), which picks the caller up
        assertTrue(h.waitFor(() -> "010-2345-2001".equals(farEnd().transferredTo()), 10000));
    }

    @Test
    public void aCallTheFarEndMovesGoesOnWithTheNewPerson() {
        CallActivity call = talkToKim();
        // The stub server refers the first call to 1211. The screen must show the transferred
        // text, then 1211, then talk again without finishing.
        sip().refer(farEnd().sid(), "1211");
        assertTrue(waitForState(call, call.getString(R.string.text_call_transfered), 10000));
        assertTrue(waitForState(call, "1211", 10000));   // choi answers the call this side placed
        assertTrue(waitForTalking(call));
        assertFalse(call.isFinishing());
        assertEquals("1211", sip().calls().get(1).peer());

        endAndWaitClosed(call);
        // Both rows are checked: the original call is marked transferred, and the call placed to
        // 1211 is a normal one.
        assertEquals(Recent.DESC_TYPE_CALL_TRANSFERED, recentsOf("1002").get(0).getDescType());
        assertEquals(Recent.DESC_TYPE_NORMAL, recentsOf("1211").get(0).getDescType());
    }
}
