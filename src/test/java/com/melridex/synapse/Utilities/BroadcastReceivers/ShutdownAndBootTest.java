/*
 * Simulates a device shutdown and reboot. The shutdown broadcast should stop the service and
 * record in the generic preferences that login is needed at boot. The boot broadcast, sent on a
 * fresh harness, should start the service, sign the saved account back in and clear that flag.
 */
package com.melridex.synapse.Utilities.BroadcastReceivers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.melridex.snailphone.SnailPhoneEngine.ConfigType;
import com.melridex.synapse.AppHarness;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.SynapseValues;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.audio.SnailPhoneManager;

@RunWith(RobolectricTestRunner.class)
public class ShutdownAndBootTest {
    /**
     * Not final because the test replaces it with a new harness after the simulated reboot.
     */
    private AppHarness h = new AppHarness();

    @After
    public void tearDown() {
        h.close();
    }

    private static String objStatus() {
        return SnailPhoneManager.getInstance().config.getConfigString(ConfigType.User, "authinfo", "obj_status");
    }

    /** What the shutdown leaves for the next boot (the service's generic preferences). */
    private boolean autoLoginAtBoot() {
        return h.app.getSharedPreferences(SynapseValues.SHARED_PREF_GENERIC, 0)
                .getBoolean(SynapseValues.SHARED_PREF_GENERIC_KEY_IS_AUTO_LOGIN_NEEDED_AT_BOOTUP, false);
    }

    @Test
    public void shutdownLogsOutKeepingTheAccountAndBootLogsBackIn() {
        h.startService();
        h.signInToTabs();

        h.app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        // The logout finishes asynchronously, so service readiness is polled until it drops.
        assertTrue(h.waitFor(() -> !SynapseService.isReady(), 8000));
        assertTrue(autoLoginAtBoot());
        h.close();

        // the phone starts again: the service comes up by itself and logs the saved account in
        h = new AppHarness();
        // Permissions are granted up front because this harness is not started through
        // startService.
        h.grantAllPermissions();
        h.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // All three must hold at once: the service is ready, the user status is on, and the boot
        // flag has been cleared.
        assertTrue(h.waitFor(() -> SynapseService.isReady() && "on".equals(objStatus()) && !autoLoginAtBoot(), 8000));
        // Nothing is left to ask for, so the saved account survived the shutdown.
        assertFalse(SnailPhoneManager.getInstance().hasAuthInfoNeeded());
    }
}
