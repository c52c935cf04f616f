/*
 * Places calls from the keypad or from a Recents row against the stub SIP server that CallTestBase
 * sets up. It checks the state lines the call screen passes through and the failure dialogs for
 * busy, declined, own-number, unknown and unreachable callees. It also checks the Recent row each
 * call leaves. The base's setUp signs in with one missed call already stored, so total counts here
 * include that row. failureShown reads the dialog's texts before pressing OK, because that press
 * lets the screen close.
 */
package com.melridex.synapse.MiscCallView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.melridex.synapse.AppHarness;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.TabRecents.Recent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Outgoing calls: the call screen's states, the far end's answers and the row each call leaves in Recents. */
@RunWith(RobolectricTestRunner.class)
public class CallActivityTest extends CallTestBase {

    @Test
    public void outgoingCallFromTheKeypadRingsConnectsEndsAndLandsInRecents() {
        CallActivity call = dial("1002");
        // Collects each distinct state text in order, so the first text shown can be checked after
        // the fact.
        List<String> seen = new ArrayList<>();
        assertTrue(waitForState(call, call.getString(R.string.text_ringing), seen, 10000));
        // kim's phone answers: the state line shows the number and the running time appears
        assertTrue(waitForState(call, "1002", seen, 10000));
        assertTrue(waitForTalking(call));
        // The call screen must show the calling text before ringing.
        assertEquals(call.getString(R.string.text_calling), seen.get(0));

        call.findViewById(R.id.call_btnEndCall).performClick();
        assertTrue(waitForState(call, call.getString(R.string.text_call_ended), seen, 10000));
        assertTrue(h.waitFor(call::isDestroyed, 10000));

        List<Recent> recents = recentsOf("1002");
        assertEquals(1, recents.size());
        assertEquals(Recent.DESC_TYPE_NORMAL, recents.get(0).getDescType());
        assertFalse(recents.get(0).isIncoming());
        // Two rows in all: the seeded missed call plus this outgoing call.
        assertEquals(2, h.service.getMainDBHelper().getAllRecents().size());
    }

    /** The failure dialog the call screen shows before it closes. */
    private String failureShown(CallActivity call) {
        assertTrue(h.waitFor(() -> AppHarness.shownDialog() instanceof AlertDialog, 10000));
        // Captured before the click below, since pressing OK closes the call screen and its
        // dialog.
        String texts = h.visibleTexts().toString();
        ((AlertDialog) AppHarness.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(h.waitFor(call::isDestroyed, 10000));
        return texts;
    }

    @Test
    public void aRecentsRowCallsBackAndTheFarEndBusyIsToldAndKept() {
        // the missed call from lee (1201); lee's phone is busy
        h.selectTab(MainActivity.TAB_ID_RECENTS);
        ListView all = h.main.findViewById(R.id.frag_recents_lvAll);
        // The seeded missed call is the only row, and its status button places the call back.
        assertTrue(h.waitFor(() -> all.getChildCount() == 1, 10000));
        all.getChildAt(0).findViewById(R.id.recent_item_ibtnStatus).performClick();
        CallActivity call = h.waitForActivity(CallActivity.class, 10000);

        assertTrue(failureShown(call).contains(call.getString(R.string.alert_msg_callee_is_busy)));
        assertEquals("1201", sip().calls().get(0).peer());
        List<Recent> rows = recentsOf("1201");   // the missed call and the call back
        assertEquals(2, rows.size());
        // The order of the two rows is not relied on: the row picked is the one that is not row 0
        // when row 0 is incoming, and it must be outgoing.
        Recent callBack = rows.get(rows.get(0).isIncoming() ? 1 : 0);
        assertFalse(callBack.isIncoming());
        assertEquals(Recent.DESC_TYPE_BUSY, callBack.getDescType());
    }

    @Test
    public void aDeclinedOrImpossibleCallIsToldAndKept() {
        CallActivity call = dial("1202");   // park declines
        assertTrue(waitForState(call, call.getString(R.string.text_ringing), 10000));
        assertTrue(failureShown(call).contains(call.getString(R.string.alert_msg_call_declined)));
        assertEquals(Recent.DESC_TYPE_DECLINED, recentsOf("1202").get(0).getDescType());

        // A long press on delete clears the digits left from the last dial, so the next dial types
        // only its own number.
        h.main.findViewById(R.id.keypad_del_button).performLongClick();
        call = dial("1001");   // hong's own number
        assertTrue(failureShown(call).contains(call.getString(R.string.alert_msg_call_myself)));

        h.main.findViewById(R.id.keypad_del_button).performLongClick();
        call = dial("1999");   // no account has this extension
        assertTrue(failureShown(call).contains(call.getString(R.string.alert_msg_callee_not_exist)));
    }

    @Test
    public void aCallWhileTheRegistrationHasLapsedFailsWithADialogAndARecent() {
        // the device slept past the registration's expiry, and no renewal alarm fired
        ShadowSystemClock.advanceBy(Duration.ofSeconds(SynapseService.REFRESH_REGISTERTERING_EXPRIRES + 1));
        CallActivity call = dial("1002");
        // Waits 30 s, which is longer than the app's own 20 s wait.
        assertTrue(h.waitFor(() -> AppHarness.shownDialog() instanceof AlertDialog, 30000));   // the app waits 20 s
        assertTrue(failureShown(call).contains(call.getString(R.string.alert_msg_server_conn_failure)));
        // Even the failed call leaves exactly one row for 1002.
        assertEquals(1, recentsOf("1002").size());
    }
}
