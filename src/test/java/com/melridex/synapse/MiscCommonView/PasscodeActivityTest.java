package com.melridex.synapse.MiscCommonView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.TextView;

import com.melridex.synapse.AppHarness;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseApp;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.TabMore.SettingsView.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasscodeActivityTest {
    private AppHarness h;

    @Before
    public void setUp() throws Exception {
        h = new AppHarness();
        h.startService();
        // The second org's spec asks for the app lock (launcher/app_lock_type 1) with 5 tries.
        h.signInToTabs(AppHarness.ORG2, AppHarness.USER2, AppHarness.PASSWORD2);
    }

    @After
    public void tearDown() {
        h.close();
    }

    /** Types a passcode into the lock screen and presses 확인. */
    private void enter(PasscodeActivity p, String code) {
        AppHarness.setText(p, R.id.passcode_etPasscode, code);
        p.findViewById(R.id.passcode_btnConfirm).performClick();
        h.step();
    }

    /** Turns the app lock on in the settings with passcode 135790, as a user does, and goes back. */
    private void setPasscodeInSettings() {
        SynapseApp.startSettingsActivity(h.main);
        SettingsActivity settings = h.waitForActivity(SettingsActivity.class, 10000);
        settings.findViewById(R.id.settings_misc_cbUsePasscode).performClick();
        PasscodeActivity enable = h.waitForActivity(PasscodeActivity.class, 10000);
        AppHarness.setText(enable, R.id.passcode_etPasscode, "135790");
        AppHarness.setText(enable, R.id.passcode_etConfirmation, "135790");
        enable.findViewById(R.id.passcode_btnConfirm).performClick();
        assertTrue(h.waitFor(() -> h.topActivity() == settings, 10000));
        assertTrue(((CheckBox) settings.findViewById(R.id.settings_misc_cbUsePasscode)).isChecked());
        settings.finish();
        assertTrue(h.waitFor(() -> h.topActivity() instanceof MainActivity, 10000));
    }

    @Test
    public void passcodeSetInSettingsIsAskedOnReturnAndOnlyTheRightOneUnlocks() {
        setPasscodeInSettings();

        // leaving the app and coming back asks for the passcode
        h.leaveAndReturn();
        PasscodeActivity lock = h.waitForActivity(PasscodeActivity.class, 10000);
        assertNotNull(lock);

        enter(lock, "000000");
        assertTrue(h.topActivity() == lock);
        TextView guide = lock.findViewById(R.id.passcode_tvGuide);
        assertEquals(lock.getString(R.string.text_settings_passcode_did_not_match) + "\n(남은 시도 횟수 : 4)",
                guide.getText().toString());

        enter(lock, "135790");
        assertTrue(String.valueOf(h.topActivity()), h.waitFor(() -> h.topActivity() instanceof MainActivity, 10000));
        assertFalse(SynapseService.getInstance().getPasscodeContext().isPasscodeNeeded());
    }

    @Test
    public void aTabPickedAfterUnlockingStaysWhenAnotherScreenOfTheAppCloses() {
        setPasscodeInSettings();

        // the lock comes up over the contacts tab, which is back once unlocked
        h.selectTab(MainActivity.TAB_ID_CONTACTS);
        h.leaveAndReturn();
        enter(h.waitForActivity(PasscodeActivity.class, 10000), "135790");
        assertTrue(h.waitFor(() -> h.topActivity() instanceof MainActivity
                && h.main.getCurrentTab() == MainActivity.TAB_ID_CONTACTS, 10000));

        // the user then picks recents and looks at the settings: recents stays
        h.selectTab(MainActivity.TAB_ID_RECENTS);
        SynapseApp.startSettingsActivity(h.main);
        h.waitForActivity(SettingsActivity.class, 10000).finish();
        assertTrue(h.waitFor(() -> h.topActivity() instanceof MainActivity, 10000));
        assertEquals(MainActivity.TAB_ID_RECENTS, h.main.getCurrentTab());
    }

    @Test
    public void theLastWrongPasscodeEndsTheAppAndBackDoesNotSkipIt() {
        setPasscodeInSettings();

        // five wrong tries use up the lock's tries and bring up the unlock-failure notice
        h.leaveAndReturn();
        PasscodeActivity lock = h.waitForActivity(PasscodeActivity.class, 10000);
        for (int i = 0; i < 5; i++) enter(lock, "000000");
        String failure = lock.getString(R.string.alert_msg_app_unlock_failure);
        assertTrue(h.waitFor(() -> h.visibleTexts().contains(failure), 10000));

        // the back key leaves the notice up; only its OK goes on (logout and app end)
        AppHarness.shownDialog().onBackPressed();
        h.step();
        assertTrue(h.visibleTexts().contains(failure));
        assertTrue(h.topActivity() == lock);
    }
}
