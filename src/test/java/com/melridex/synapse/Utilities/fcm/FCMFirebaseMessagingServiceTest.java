/*
 * Checks that a chat push arriving while the app is in the background both posts a notification
 * and opens the chat popup. Each test gets a fresh harness that starts the service and signs in,
 * and closes it afterwards. The test clears any sign-in popup, goes home, then hands an FCM
 * message carrying the chat payload in "spp" straight to the messaging service. It finds the
 * notification by its text and reads the popup's texts through its private view.
 */
package com.melridex.synapse.Utilities.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;
import com.melridex.synapse.AppHarness;
import com.melridex.synapse.MiscCommonView.IMPopupActivity;
import com.melridex.synapse.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FCMFirebaseMessagingServiceTest {
    /**
     * Room id sent in the payload's "rid" item.
     */
    static final String RID = "김영희18c0a2f3e00";
    private AppHarness h;

    @Before
    public void setUp() {
        h = new AppHarness();
        h.startService();
        h.signInToTabs();
    }

    @After
    public void tearDown() {
        h.close();
    }

    /** The texts of the popup's own window (it lies over the screen, outside the activity). */
    private static List<String> popupTexts(IMPopupActivity popup) {
        List<String> texts = new ArrayList<>();
        // The popup's content lives in a separate view held in the private field mPopupView, not
        // in the activity's own hierarchy, so texts are collected from that view.
        AppHarness.collectTexts(ReflectionHelpers.<View>getField(popup, "mPopupView"), texts);
        return texts;
    }

    @Test
    public void chatPushInTheBackgroundShowsTheNotificationAndThePopup() throws Exception {
        // The notice popup of the sign-in is closed; the user leaves the app.
        if (h.topActivity() instanceof IMPopupActivity) {
            // Only when sign-in left a popup on top is it closed; the main activity must then be
            // on top within 10 s before the home press.
            ReflectionHelpers.<View>getField(h.topActivity(), "mPopupView").findViewById(R.id.notification_im_popup_btnClose).performClick();
            assertTrue(h.waitFor(() -> h.topActivity() == h.main, 10000));
        }
        h.pressHome();

        // Google's push service hands over kim's message to the room of three.
        JSONObject spp = new JSONObject().put("t", "im").put("rid", RID).put("e", "kim@emc1.example")
                .put("d", "emc1.example").put("n", "김영희").put("mt", "m").put("txt", "회의 시작합니다")
                .put("ts", String.valueOf(System.currentTimeMillis() / 1000)).put("bn", "1").put("un", "3");
        RemoteMessage push = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("fcm", "1").addData("spp", spp.toString()).build();
        // The service is built by Robolectric and called directly instead of being reached through
        // platform delivery.
        Robolectric.buildService(FCMFirebaseMessagingService.class).create().get().onMessageReceived(push);

        NotificationManager nm = (NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        Notification chat = shown.stream().filter(n -> "회의 시작합니다".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
                .findFirst().orElseThrow(() -> new AssertionError("no chat notification"));
        // The title joins the sender's name "n" with the member count "un" of 3 from the payload.
        assertEquals("김영희 (3)", String.valueOf(chat.extras.getCharSequence(Notification.EXTRA_TITLE)));
        IMPopupActivity popup = h.waitForActivity(IMPopupActivity.class, 10000);
        // The collected list is the assertion message, so a failure shows what the popup actually
        // held.
        assertTrue(popupTexts(popup).toString(), popupTexts(popup).containsAll(List.of("김영희 (3)", "회의 시작합니다")));
    }
}
