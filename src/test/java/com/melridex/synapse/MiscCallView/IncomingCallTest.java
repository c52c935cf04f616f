/*
 * Drives incoming calls from a stub SIP server through the call screen under Robolectric, and
 * checks the outcome at both ends: the recents list, notifications, the engine's call count and
 * what the stub far end recorded. Most tests start a call with sip().callFrom, keep the returned
 * id in sid, and wait for CallActivity to show the caller's number. They then press a button or
 * answer a dialog, and wait for the screen to be destroyed. farEnd reads the stub's call list by
 * sid, so it must run after the call is placed.
 */
package com.melridex.synapse.MiscCallView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;
import android.content.DialogInterface;
import android.view.View;

import com.melridex.synapse.AppHarness;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.TabMore.SettingsView.SettingsActivity;
import com.melridex.synapse.TabRecents.Recent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.audio.SnailPhoneManager;
import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.snailphone.SnailPhoneEngine.CallState;
import stub.SipServer;

/** kim (1002) calls hong: the call screen rings; accept, decline, decline with a message. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest extends CallTestBase {
    /**
     * Id the stub returned for the latest incoming call. farEnd reads index sid - 1, which holds
     * only while the stub numbers calls from 1 in the order they appear in sip().calls().
     */
    private int sid;

    /**
     * Waits up to 10 s for each step in turn: the call screen, its accept/decline row becoming
     * visible, and the state showing "1002". A timeout in any step fails the test here rather than
     * at a later button press.
     */
    private CallActivity ringing() {
        sid = sip().callFrom("kim@emc1.example");
        CallActivity call = h.waitForActivity(CallActivity.class, 10000);
        assertTrue(h.waitFor(() -> call.findViewById(R.id.call_llIncCallControls).getVisibility() == View.VISIBLE, 10000));
        assertTrue(waitForState(call, "1002", 10000));
        return call;
    }

    /**
     * Looked up through the manager singleton on every call, so the lambdas passed to waitFor read
     * the engine's current call count each time they poll.
     */
    private SnailPhoneEngine engine() {
        return SnailPhoneManager.getInstance().engine;
    }

    /**
     * Example: the first call placed in a test gets sid 1 and maps to calls().get(0).
     */
    private SipServer.Call farEnd() {
        return sip().calls().get(sid - 1);
    }

    @Test
    public void anAcceptedCallTalksUntilTheCallerHangsUp() {
        CallActivity call = ringing();
        call.findViewById(R.id.call_btnAccept).performClick();
        assertTrue(waitForTalking(call));
        assertEquals(View.VISIBLE, call.findViewById(R.id.call_llCallControls).getVisibility());

        // The far end hangs up after the call was answered, so the recents row is expected as a
        // normal incoming call, not a missed one.
        sip().hangUp(sid);
        assertTrue(h.waitFor(call::isDestroyed, 10000));
        Recent row = recentsOf("1002").get(0);
        assertTrue(row.isIncoming());
        assertEquals(Recent.DESC_TYPE_NORMAL, row.getDescType());
    }

    @Test
    public void aCallerWhoGivesUpLeavesAMissedCallAndANotification() {
        CallActivity call = ringing();
        // Hanging up while the screen still rings is what turns the row into a missed call and
        // raises the notification.
        sip().hangUp(sid);
        assertTrue(h.waitFor(call::isDestroyed, 10000));
        Recent row = recentsOf("1002").get(0);
        assertTrue(row.isIncoming());
        assertEquals(Recent.DESC_TYPE_MISSED, row.getDescType());
        NotificationManager notifications = (NotificationManager) h.service.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean shown = false;
        for (StatusBarNotification n : notifications.getActiveNotifications()) {
            // The |= keeps the flag once any active notification's title equals the missed-call
            // text, so one match among several notifications is enough.
            shown |= h.service.getString(R.string.text_notif_missed_call).equals(n.getNotification().extras.getString(Notification.EXTRA_TITLE));
        }
        assertTrue(shown);
    }

    @Test
    public void aDeclinedCallEndsAtTheCallerAndIsKeptAsDeclined() {
        CallActivity call = ringing();
        call.findViewById(R.id.call_btnDecline).performClick();
        assertTrue(h.waitFor(call::isDestroyed, 10000));
        // Waiting for the engine's call count to reach zero checks that the decline reached the
        // engine, not only that the screen closed.
        assertTrue(h.waitFor(() -> engine().spalGetNumOfCalls() == 0, 10000));
        assertEquals(Recent.DESC_TYPE_DECLINED, recentsOf("1002").get(0).getDescType());
    }

    @Test
    public void declineWithAMessageTheCallerHears() throws Exception {
        signInToTheSecondOrg();   // its spec offers declining with a message
        sid = sip().callFrom("jang@emc2.example");
        CallActivity call = h.waitForActivity(CallActivity.class, 10000);
        assertTrue(waitForState(call, "2002", 10000));
        View button = call.findViewById(R.id.call_btnDecline_msg);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The dialog's list is clicked at position 3 with id 3, the fourth item. The check below
        // expects the far end to record 3, so the picked position is what reaches the caller.
        AlertDialog choices = (AlertDialog) AppHarness.shownDialog();
        choices.getListView().performItemClick(null, 3, 3);
        assertTrue(h.waitFor(call::isDestroyed, 10000));
        assertEquals(3, farEnd().declineMessage());
    }

    @Test
    public void answeringOnTheMobileHandsTheCallerToItThroughTheSafeNumber() {
        signInToTheSecondOrg();   // its spec offers answering on the mobile; yoon has a mobile and an office line
        sid = sip().callFrom("jang@emc2.example");
        CallActivity call = h.waitForActivity(CallActivity.class, 10000);
        assertTrue(waitForState(call, "2002", 10000));
        assertEquals(View.VISIBLE, call.findViewById(R.id.call_btnAcceptSafeNumberCall).getVisibility());
        call.findViewById(R.id.call_btnAcceptSafeNumberCall).performClick();
        assertTrue(h.waitFor(call::isDestroyed, 10000));
        // the phone's dialer calls the safe number (yoon's office line), which picks the caller up
        assertTrue(h.waitFor(() -> "010-2345-2001".equals(farEnd().forwardedTo()), 10000));
        // The test expects -1 from declineMessage here, so a call handed over to the mobile is not
        // recorded as a decline with a message.
        assertEquals(-1, farEnd().declineMessage());
    }

    @Test
    public void aSecondCallerWhileTalkingIsTurnedAwayOrTakenByEndingTheFirst() {
        // With a call already answered, the second caller brings up a dialog naming 1211 instead
        // of a new call screen.
        CallActivity call = talkToKim();
        int first = sip().callFrom("choi@emc1.example");
        assertTrue(h.waitFor(() -> AppHarness.shownDialog() != null && h.visibleTexts().toString().contains("1211"), 10000));
        ((AlertDialog) AppHarness.shownDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button turns the second caller away. Its state is compared through value()
        // against Terminated, using the id kept in first.
        assertTrue(h.waitFor(() -> engine().spalGetCallState(new SnailPhoneEngine.SID(first)).value() == CallState.Terminated.value(), 10000));
        // The first call must be untouched: the stub's first call was not transferred and its
        // screen is not finishing.
        assertTrue(sip().calls().get(0).transferredTo() == null && !call.isFinishing());

        sip().callFrom("choi@emc1.example");
        assertTrue(h.waitFor(() -> AppHarness.shownDialog() != null && h.visibleTexts().toString().contains("1211"), 10000));
        ((AlertDialog) AppHarness.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This time the positive button ends the first call: its screen is destroyed and its row
        // is kept as normal. A new call screen then rings for 1211.
        assertTrue(h.waitFor(call::isDestroyed, 10000));
        assertEquals(Recent.DESC_TYPE_NORMAL, recentsOf("1002").get(0).getDescType());
        CallActivity next = h.waitForActivity(CallActivity.class, 10000);
        assertTrue(waitForState(next, "1211", 10000));
    }

    @Test
    public void doNotDisturbTurnsTheCallerAwayWithoutRinging() {
        // Do Not Disturb is switched on through the settings screen, the way a user turns it on.
        h.selectTab(MainActivity.TAB_ID_MORE);
        AppHarness.findViewWithText(h.main.getWindow().getDecorView(), h.app.getString(R.string.button_more_settings)).performClick();
        SettingsActivity settings = h.waitForActivity(SettingsActivity.class, 10000);
        settings.findViewById(R.id.settings_call_cbDoNotDisturbMode).performClick();
        // Waits until the manager's config reports isTaficWeekFlagSet, the flag this test expects
        // the checkbox to set.
        assertTrue(h.waitFor(() -> SnailPhoneManager.getInstance().config.isTaficWeekFlagSet(), 10000));

        sid = sip().callFrom("kim@emc1.example");
        // Gives the app 1.5 s to answer the call before the far end's refusal is polled.
        h.idle(1500);
        assertTrue(h.waitFor(() -> "Do Not Disturb".equals(farEnd().refusal()), 10000));
        // Neither a call screen nor an engine call may remain after the refusal.
        assertTrue(!(h.topActivity() instanceof CallActivity) && engine().spalGetNumOfCalls() == 0);
    }
}
