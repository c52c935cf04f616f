/*
 * Tests SIP registration upkeep under Robolectric: alarm-driven RegWorkerActivity starts renew the
 * registration, and a background idle time set on the keypad drops it until the user returns.
 * Setup signs in and waits until registered. The helpers read the register state from the manager
 * singleton, count the RegWorkerActivity intents the harness recorded, and advance the main looper
 * to the next scheduled alarm before firing it. Teardown restores the service's static unregister
 * timing, which the second test changes.
 */
package com.melridex.synapse.MiscCommonView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import com.melridex.snailphone.SnailPhoneEngine.RegisterState;
import com.melridex.synapse.AppHarness;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

import app.audio.SnailPhoneManager;

@RunWith(RobolectricTestRunner.class)
public class RegWorkerActivityTest {
    private AppHarness h;

    @Before
    public void setUp() {
        h = new AppHarness();
        h.startService();
        h.signInToTabs();
        assertTrue(h.waitFor(() -> registration() == RegisterState.Registered, 10000));
    }

    @After
    public void tearDown() {
        h.close();
        // the keypad's setting lives in the service class for the rest of the process
        SynapseService.SIP_UNREGISTERING_MINUTES_IN_INACTIVE = 30;
        SynapseService.SIP_UNREGISTERING_TIME_STAMP = 30 * 60 * 1000L;
    }

    private RegisterState registration() {
        return SnailPhoneManager.getInstance().audioHelper.getRegisterState();
    }

    /**
     * Only intents with an explicit component naming RegWorkerActivity are counted. Intents
     * without a component are skipped by the null check.
     */
    private long workerStarts() {
        return h.startedIntents.stream().filter(i -> i.getComponent() != null
                && RegWorkerActivity.class.getName().equals(i.getComponent().getClassName())).count();
    }

    /** The device sleeps until the app's next alarm, which then fires. */
    private void sleepUntilNextAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) h.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        // The looper clock advances by the gap between the alarm's trigger time and now, so time
        // has reached the trigger point when the alarm is fired. The 1.5 s idle after the fire
        // lets the worker run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(next.getTriggerAtMs() - SystemClock.elapsedRealtime()));
        alarms.fireAlarm(next);
        h.idle(1500);
    }

    @Test
    public void registrationIsRenewedOnItsScheduleBeforeItLapses() {
        long registeredAt = SystemClock.elapsedRealtime();
        sleepUntilNextAlarm();
        sleepUntilNextAlarm();

        // the 600 s registration would have lapsed; the worker screen renewed it twice and closed
        assertTrue(SystemClock.elapsedRealtime() - registeredAt > SynapseService.REFRESH_REGISTERTERING_EXPRIRES * 1000L);
        assertEquals(RegisterState.Registered, registration());
        // Two fired alarms must give exactly two worker starts, one per renewal.
        assertEquals(2, workerStarts());
        assertTrue(h.topActivity() instanceof MainActivity);
        // The wake lock taken during renewal must be released once the worker screen has closed.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void registrationIsDroppedAfterTheSetInactiveTimeAndTakenUpOnReturn() {
        // the keypad's hidden SIP registration setting: unregister after 2 minutes in the background
        h.selectTab(MainActivity.TAB_ID_KEYPAD);
        // Typing this key sequence and then pressing add opens the dialog for the setting.
        int[] keys = {R.id.DigitStar, R.id.DigitHash, R.id.Digit1, R.id.Digit4, R.id.Digit8, R.id.Digit4, R.id.Digit7};
        for (int key : keys) h.main.findViewById(key).performClick();
        h.main.findViewById(R.id.keypad_add_button).performClick();
        // The dialog's minutes field is found by tag 1 and set to 2.
        AlertDialog dialog = (AlertDialog) AppHarness.shownDialog();
        ((EditText) dialog.getWindow().getDecorView().findViewWithTag(1)).setText("2");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.step();

        h.pressHome();
        // 110 s in the background is still under the 2-minute limit, so the registration must
        // hold.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(110));
        h.idle(500);
        assertEquals(RegisterState.Registered, registration());
        // The extra 10 s brings the total to 120 s, the set limit, after which the registration is
        // expected to drop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(h.waitFor(() -> registration() == RegisterState.Unregistered, 10000));

        h.returnToApp();
        // Returning to the foreground is expected to register again.
        assertTrue(h.waitFor(() -> registration() == RegisterState.Registered, 10000));
    }
}
