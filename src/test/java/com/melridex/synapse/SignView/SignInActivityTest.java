/*
 * Signs in through the real sign-in screen on a started service and checks both outcomes. A
 * correct password leaves the main screen initialized with the five tab ids in order and the
 * account's email, org code and name in the engine config. A wrong password must show the failure
 * dialog and leave the app on the sign-in screen, with auth info still needed.
 */
package com.melridex.synapse.SignView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.melridex.snailphone.SnailPhoneEngine.ConfigType;
import com.melridex.synapse.AppHarness;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.audio.SnailPhoneManager;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {
    private AppHarness h;

    @Before
    public void setUp() {
        h = new AppHarness();
        h.startService();
    }

    @After
    public void tearDown() {
        h.close();
    }

    @Test
    public void signInLogsInUserAndObjectAndBringsUpTheSpecsTabs() {
        // Signs in with an explicit account and returns the initialized main screen.
        MainActivity main = h.signInToTabs("kim@emc1.example", "kim1234");

        assertTrue(main.isInitialized());
        // top_menu_flag 0x00054321: contacts, recents, keypad, IM, more
        assertEquals(0, MainActivity.TAB_ID_CONTACTS);
        assertEquals(1, MainActivity.TAB_ID_RECENTS);
        assertEquals(2, MainActivity.TAB_ID_KEYPAD);
        assertEquals(3, MainActivity.TAB_ID_IM);
        assertEquals(4, MainActivity.TAB_ID_MORE);
        SnailPhoneManager m = SnailPhoneManager.getInstance();
        // False only once the login has stored working credentials.
        assertFalse(m.hasAuthInfoNeeded());
        assertEquals("kim@emc1.example", m.config.getEmailAddr());
        // The org code sits in the Server config section, under uamserver.
        assertEquals("emc1", m.config.getConfigString(ConfigType.Server, "uamserver", "org_code"));
        assertEquals("김영희", m.config.getMyPerson().getName());
    }

    @Test
    public void wrongPasswordShowsTheAuthFailureAndStaysOnTheSignInScreen() {
        SignInActivity signIn = h.openSignIn();
        h.typeSignIn(signIn, AppHarness.ORG, AppHarness.USER, "wrong");
        // A ProgressDialog is shown while the login runs, so the wait passes only once another
        // kind of dialog replaces it.
        assertTrue(h.waitFor(() -> AppHarness.shownDialog() != null
                && AppHarness.shownDialog().getClass() != android.app.ProgressDialog.class, 10000));

        Dialog dialog = AppHarness.shownDialog();
        assertNotNull(AppHarness.findViewWithText(dialog.getWindow().getDecorView(),
                signIn.getString(R.string.toast_auth_failed_and_check_id_pw)));
        assertTrue(h.topActivity() instanceof SignInActivity);
        // The main screen exists behind sign-in but must not have initialized.
        assertFalse(h.main.isInitialized());
        assertTrue(SnailPhoneManager.getInstance().hasAuthInfoNeeded());
    }
}
