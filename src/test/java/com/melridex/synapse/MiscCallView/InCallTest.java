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
import android.widget.TextView;

import com.melridex.synapse.AppHarness;
import com.melridex.synapse.R;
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

    private SipServer.Call farEnd() {
        return sip().calls().get(0);
    }

    @Test
    public void muteSilencesTheMicrophone() {
        CallActivity call = talkToKim();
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
        assertTrue(h.waitFor(audio::isSpeakerphoneOn, 2000));
        call.findViewById(R.id.call_cbtnSpeaker).performClick();
        assertTrue(h.waitFor(() -> !audio.isSpeakerphoneOn(), 2000));
    }

    @Test
    public void holdAndResume() {
        CallActivity call = talkToKim();
        call.findViewById(R.id.call_cbtnHold).performClick();
        assertTrue(h.waitFor(() -> farEnd().isHeld(), 3000));
        TextView time = call.findViewById(R.id.call_tvRunningTime);
        assertTrue(h.waitFor(() -> time.getText().toString().equals(call.getString(R.string.text_call_hold)), 2000));
        call.findViewById(R.id.call_cbtnHold).performClick();
        assertTrue(h.waitFor(() -> !farEnd().isHeld(), 3000));
    }

    @Test
    public void keypadSendsDtmfAndShowsTheDigits() {
        CallActivity call = talkToKim();
        call.findViewById(R.id.call_cbtnKeypad).performClick();
        assertEquals(View.VISIBLE, call.findViewById(R.id.call_rlKeypad).getVisibility());
        for (int key : new int[]{R.id.call_btnKeyNum1 + 4, R.id.call_btnKeyNum1 + 9, R.id.call_btnKeyNum1 + 11}) {
            View button = call.findViewById(key);
            long t = SystemClock.uptimeMillis();
            button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
            button.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 1, 1, 0));
        }
        assertEquals("5*#", farEnd().digits());
        assertEquals("5*#", ((TextView) call.findViewById(R.id.call_detDigits)).getText().toString());
    }

    @Test
    public void recordingLeavesARecordAndAFile() throws Exception {
        changeSpec("s rec=0|s rec=1");
        CallActivity call = talkToKim();
        call.findViewById(R.id.call_cbtnRecord).performClick();
        h.idle(1200);
        call.findViewById(R.id.call_cbtnRecord).performClick();

        List<Record> records = h.service.getMainDBHelper().getAllRecords();
        assertEquals(1, records.size());
        assertEquals("1002", records.get(0).getUsername());
        File file = new File(h.service.getRecordsPathName(), records.get(0).getFilePathName());
        assertTrue(file.length() > 44 + 8000);
    }

    private CallActivity transferKimTo(String target) throws Exception {
        changeSpec("s ocmst=mn|s ocmst=mn\ns transfer_mode=1");
        CallActivity call = talkToKim();
        call.findViewById(R.id.call_btnCallRefer).performClick();
        AlertDialog dialog = (AlertDialog) AppHarness.shownDialog();
        EditText number = (EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        number.setText(target);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return call;
    }

    @Test
    public void blindTransferHandsTheCallerOn() throws Exception {
        CallActivity call = transferKimTo("1211");   // choi answers

        assertTrue(h.waitFor(call::isDestroyed, 6000));
        assertEquals("1211", farEnd().transferredTo());
        assertEquals(Recent.DESC_TYPE_CALL_TRANSFERED, recentsOf("1002").get(0).getDescType());
    }

    @Test
    public void aTransferTheTargetRefusesIsToldAndTheCallIsLeftToTheServer() throws Exception {
        CallActivity call = transferKimTo("1201");   // lee is busy
        assertTrue(h.waitFor(() -> "통화 전환이 실패하였습니다.".equals(AppHarness.lastToast()), 4000));
        assertTrue(h.waitFor(call::isDestroyed, 4000));
        assertEquals(null, farEnd().transferredTo());
        assertEquals(Recent.DESC_TYPE_CALL_TRANSFERING, recentsOf("1002").get(0).getDescType());
    }
}
