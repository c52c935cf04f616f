/*
 * Launches MainActivity through the harness and checks the start-up chain in two cases. On a first
 * start with no saved account, the permission dialogs are accepted and the licence refusal ends
 * the activity. On a later start after a sign-in, the saved account logs in and the tabs show.
 * Each test owns a harness, which tearDown closes.
 */
package com.melridex.synapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.melridex.synapse.SignView.SignInActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.audio.SnailPhoneManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Initialised here rather than in a setup method; the second test closes it and puts a new
     * harness in its place.
     */
    private AppHarness h = new AppHarness();

    @After
    public void tearDown() {
        h.close();
    }

    /** The user's OK on the launcher's permission dialogs. */
    private void pressOk() {
        // Clicks only when the dialog on screen is an AlertDialog, so every poll can call it
        // without failing when no dialog is open.
        if (AppHarness.shownDialog() instanceof AlertDialog) {
            ((AlertDialog) AppHarness.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    @Test
    public void firstStartRunsTheChainOnceAndTheRefusedLicenceEndsMainActivity() {
        MainActivity main = (MainActivity) h.launch();
        // The poll keeps accepting dialogs as they appear until the activity is destroyed. Its
        // result is not asserted; the checks after the settling idle decide the test.
        h.waitFor(() -> {
            pressOk();
            return main.isDestroyed();
        }, 10000);
        h.idle(1500);

        // the service started with the engine and databases; the permission chain ran
        assertTrue(SynapseService.isReady());
        assertTrue(SnailPhoneManager.getInstance().hasAuthInfoNeeded());
        assertTrue(h.startedIntents.stream().anyMatch(i -> "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())));
        // onReady ran once: one licence refusal, and MainActivity finished on it
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("라이선스 오류가 발생하였습니다. 앱을 종료 합니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isDestroyed());
        assertNull(MainActivity.getInstance());
        // nothing opens behind the refusal
        for (Intent i : h.startedIntents) {
            // An intent with no component counts as not opening the sign-in screen.
            assertFalse(SignInActivity.class.getName().equals(i.getComponent() == null ? null : i.getComponent().getClassName()));
        }
        assertFalse(main.isInitialized());
    }

    @Test
    public void laterStartLogsInWithTheSavedAccountAndShowsTheTabs() {
        h.startService();
        h.signInToTabs();
        // The first harness signs in and is closed, so the second one starts from the saved
        // account alone; hasAuthInfoNeeded being false confirms that it was kept.
        h.close();

        h = new AppHarness();
        h.startService();
        assertFalse(SnailPhoneManager.getInstance().hasAuthInfoNeeded());
        MainActivity main = h.loginSavedToTabs();

        assertTrue(main.isInitialized());
        assertEquals("on", SnailPhoneManager.getInstance().config.getConfigString(
                com.melridex.snailphone.SnailPhoneEngine.ConfigType.User, "authinfo", "obj_status"));
        assertFalse(h.startedIntents.stream().anyMatch(i -> i.getComponent() != null
                && SignInActivity.class.getName().equals(i.getComponent().getClassName())));
        assertEquals(AppHarness.USER, SnailPhoneManager.getInstance().config.getMyPerson().getEmailAddr());
    }
}
