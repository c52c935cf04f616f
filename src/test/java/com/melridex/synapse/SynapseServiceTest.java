package com.melridex.synapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;

import com.melridex.synapse.MiscCallView.CallActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import app.audio.SnailPhoneManager;
import stub.ChatServer;
import stub.SettingsServer;
import stub.ShadowSnailPhoneEngineImpl;

@RunWith(RobolectricTestRunner.class)
public class SynapseServiceTest {
    private static final String KIM = "kim@emc1.example";
    private AppHarness h;

    @Before
    public void setUp() {
        h = new AppHarness();
        h.startService();
        h.signInToTabs();
        assertNotNull(h.waitForActivity(MainActivity.class, 1000));
    }

    @After
    public void tearDown() {
        h.close();
    }

    /** The shown notification of that channel, or null. */
    private Notification shown(String channel) {
        return shown(channel, null);
    }

    /** The shown notification of that channel with that title (any title when null), or null. */
    private Notification shown(String channel, String title) {
        NotificationManager nm = (NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (channel.equals(n.getChannelId()) && (title == null || title.equals(text(n, Notification.EXTRA_TITLE)))) return n;
        }
        return null;
    }

    private static String text(Notification n, String key) {
        return String.valueOf(n.extras.getCharSequence(key));
    }

    private ChatServer chat() {
        return ChatServer.of(SnailPhoneManager.getInstance().engine);
    }

    @Test
    public void serviceAndCallNotificationsFollowTheCall() {
        Notification service = shadowOf(h.service).getLastForegroundNotification();
        assertEquals("nofich-melridex-service", service.getChannelId());
        assertEquals("서비스 실행 중", text(service, Notification.EXTRA_TEXT));

        ShadowSnailPhoneEngineImpl engine = Shadow.extract(SnailPhoneManager.getInstance().engine);
        int sid = engine.sipServer().callFrom(KIM);
        // posted with the caller's number (1002), then named once the call screen's lookup answers
        assertTrue(h.waitFor(() -> shown("nofich-melridex-call", "김영희") != null, 3000));
        engine.sipServer().hangUp(sid);
        assertTrue(h.waitFor(() -> shown("nofich-melridex-call") == null, 3000));
        Notification missed = shown("nofich-melridex-missed_call");
        assertEquals("부재중 전화", text(missed, Notification.EXTRA_TITLE));
        assertEquals("김영희", text(missed, Notification.EXTRA_TEXT));
    }

    @Test
    public void chatAndNoticeNotifyWithTheUnreadCountOnlyInTheBackground() {
        // (the notice waiting at sign-in was notified then: the sign-in screen leaves the app inactive)
        chat().sendText(KIM, "room1", "안녕하세요", AppHarness.USER);
        h.idle(1500);
        assertNull(shown("nofich-melridex-im", "김영희"));   // the user sees the chat in the app

        h.pressHome();
        chat().sendText(KIM, "room1", "두번째");
        assertTrue(h.waitFor(() -> shown("nofich-melridex-im", "김영희") != null, 3000));
        Notification im = shown("nofich-melridex-im", "김영희");
        assertEquals("두번째", text(im, Notification.EXTRA_TEXT));
        assertEquals(2, im.number);   // both chat messages are unread

        SettingsServer.of(SnailPhoneManager.getInstance().engine).postNotice(KIM, "general", "주간 회의", "월요일 10시", "dv1", "0");
        assertTrue(h.waitFor(() -> shown("nofich-melridex-im", "공지사항") != null
                && "주간 회의".equals(text(shown("nofich-melridex-im", "공지사항"), Notification.EXTRA_TEXT)), 3000));
        assertEquals(1, shown("nofich-melridex-im", "공지사항").number);   // the others were told at sign-in
    }

    @Test
    public void launcherBadgeCountsTheUnreadItemsOfTheTabs() {
        // the server's data: one missed call waits for the user
        assertTrue(h.waitFor(() -> shown("nofich-melridex-badge") != null && shown("nofich-melridex-badge").number == 1, 3000));
        chat().sendText(KIM, "room1", "안녕하세요", AppHarness.USER);
        // the chat's fetch also brings the three notices: 1 missed call + 1 unread chat + 3 notices
        assertTrue(h.waitFor(() -> shown("nofich-melridex-badge").number == 5, 3000));
    }
}
