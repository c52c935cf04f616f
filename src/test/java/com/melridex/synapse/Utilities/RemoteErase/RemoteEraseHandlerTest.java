package com.melridex.synapse.Utilities.RemoteErase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.firebase.messaging.RemoteMessage;
import com.melridex.snailphone.SnailPhoneEngine.ConfigType;
import com.melridex.synapse.AppHarness;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.Utilities.fcm.FCMFirebaseMessagingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.audio.SnailPhoneManager;
import stub.SettingsServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteEraseHandlerTest {
    private AppHarness h = new AppHarness();

    @After
    public void tearDown() {
        h.close();
    }

    @Test
    public void remoteEraseFromAPushAnswersTheServerAndWipesTheAccount() {
        h.startService();
        h.signInToTabs();
        // a while later the app's screen is gone (the user left it and the system reclaimed it);
        // the service runs on
        h.idle(2500);
        h.main.finish();
        assertTrue(h.waitFor(() -> MainActivity.getInstance() == null, 10000));
        SettingsServer server = SettingsServer.of(SnailPhoneManager.getInstance().engine);
        // the administrator's console asks for the erase; the push that announces it carries idx -1
        server.queueRemoteErase(AppHarness.USER);
        RemoteMessage push = new RemoteMessage.Builder("push").addData("fcm", "1")
                .addData("spp", "{\"t\":\"im\",\"rid\":\"smsg-rc\",\"idx\":\"-1\",\"bn\":\"0\",\"ts\":\"0\"}").build();
        Robolectric.buildService(FCMFirebaseMessagingService.class).create().get().onMessageReceived(push);

        assertTrue(h.waitFor(() -> !SynapseService.isReady(), 10000));
        assertEquals("OK!\n", server.remoteControlAnswers(AppHarness.USER));
        assertEquals(0, h.app.databaseList().length);

        // the next start has no account left: sign-in from scratch
        h.close();
        h = new AppHarness();
        h.startService();
        assertTrue(SnailPhoneManager.getInstance().hasAuthInfoNeeded());
        assertNull(SnailPhoneManager.getInstance().config.getConfigString(ConfigType.User, "authinfo", "email_addr"));
    }
}
