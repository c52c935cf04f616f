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
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melridex.synapse.MiscCallView.CallActivity;
import com.melridex.synapse.TabMore.NoticeView.IMSMsgListAdapter;
import com.melridex.synapse.TabMore.NoticeView.NoticeListActivity;
import com.melridex.synapse.TabRecents.Recent;
import com.melridex.synapse.Utilities.widget.PagerTabIndicator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import app.audio.SnailPhoneManager;
import stub.ChatServer;
import stub.SettingsServer;
import stub.SipServer;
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
        assertNotNull(h.waitForActivity(MainActivity.class, 10000));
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

    /** The badge a tab of the main screen shows, or null. */
    private String tabBadge(int tab) {
        TextView badge = ((PagerTabIndicator) AppHarness.get(h.main, "mPagerTabIndicator")).getCustomView(tab)
                .findViewById(R.id.actionbar_tab_tvBadgeNum);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
    }

    /** kim calls and gives up before hong answers; the recents hold it next to the server's missed call. */
    private void missedCallFromKim() {
        ShadowSnailPhoneEngineImpl engine = Shadow.extract(SnailPhoneManager.getInstance().engine);
        int sid = engine.sipServer().callFrom(KIM);
        assertNotNull(h.waitForActivity(CallActivity.class, 10000));
        engine.sipServer().hangUp(sid);
        assertTrue(h.waitFor(() -> h.service.getMainDBHelper().getAllRecents().size() == 2, 10000));
    }

    @Test
    public void serviceAndCallNotificationsFollowTheCall() {
        Notification service = shadowOf(h.service).getLastForegroundNotification();
        assertEquals("nofich-melridex-service", service.getChannelId());
        assertEquals("서비스 실행 중", text(service, Notification.EXTRA_TEXT));

        ShadowSnailPhoneEngineImpl engine = Shadow.extract(SnailPhoneManager.getInstance().engine);
        int sid = engine.sipServer().callFrom(KIM);
        // posted with the caller's number (1002), then named once the call screen's lookup answers
        assertTrue(h.waitFor(() -> shown("nofich-melridex-call", "김영희") != null, 10000));
        engine.sipServer().hangUp(sid);
        assertTrue(h.waitFor(() -> shown("nofich-melridex-call") == null, 10000));
        assertTrue(h.waitFor(() -> shown("nofich-melridex-missed_call") != null, 10000));
        Notification missed = shown("nofich-melridex-missed_call");
        assertEquals("부재중 전화", text(missed, Notification.EXTRA_TITLE));
        assertEquals("김영희", text(missed, Notification.EXTRA_TEXT));
    }

    /** kim gives up in the moment the phone has posted the call but not yet made the call screen. */
    @Test
    public void aCallerWhoHangsUpBeforeTheCallScreenIsMadeLeavesAMissedCall() throws InterruptedException {
        SipServer sip = ((ShadowSnailPhoneEngineImpl) Shadow.extract(SnailPhoneManager.getInstance().engine)).sipServer();
        int sid = sip.callFrom(KIM);
        // the engine's pass hands the invite on its own thread: the call notification, the call screen asked for
        for (long end = System.currentTimeMillis() + 10000; shown("nofich-melridex-call") == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
        }
        synchronized (sip) {
            Thread.sleep(20);   // that pass ends; the next one waits for the stand-in
            sip.hangUp(sid);
            h.step();   // the call screen is made before the engine's next pass
            assertNotNull(CallActivity.getInstance());
        }
        assertTrue(h.waitFor(() -> shown("nofich-melridex-missed_call") != null, 10000));
        assertTrue(h.waitFor(() -> h.service.getMainDBHelper().getAllRecents().size() == 2, 10000));
        assertTrue(h.service.getMainDBHelper().getAllRecents().stream()
                .anyMatch(r -> "1002".equals(r.getUsername()) && r.getDescType() == Recent.DESC_TYPE_MISSED));
    }

    @Test
    public void chatAndNoticeNotifyWithTheUnreadCountOnlyInTheBackground() {
        // (the notice waiting at sign-in was notified then: the sign-in screen leaves the app inactive)
        chat().sendText(KIM, "room1", "안녕하세요", AppHarness.USER);
        h.idle(1500);
        assertNull(shown("nofich-melridex-im", "김영희"));   // the user sees the chat in the app

        h.pressHome();
        chat().sendText(KIM, "room1", "두번째");
        assertTrue(h.waitFor(() -> shown("nofich-melridex-im", "김영희") != null, 10000));
        Notification im = shown("nofich-melridex-im", "김영희");
        assertEquals("두번째", text(im, Notification.EXTRA_TEXT));
        assertEquals(2, im.number);   // both chat messages are unread

        SettingsServer.of(SnailPhoneManager.getInstance().engine).postNotice(KIM, "general", "주간 회의", "월요일 10시", "dv1", "0");
        assertTrue(h.waitFor(() -> shown("nofich-melridex-im", "공지사항") != null
                && "주간 회의".equals(text(shown("nofich-melridex-im", "공지사항"), Notification.EXTRA_TEXT)), 10000));
        assertEquals(1, shown("nofich-melridex-im", "공지사항").number);   // the others were told at sign-in
    }

    @Test
    public void launcherBadgeCountsTheUnreadItemsOfTheTabs() {
        // the server's data: one missed call and three notices wait for the user
        assertTrue(h.waitFor(() -> shown("nofich-melridex-badge") != null && shown("nofich-melridex-badge").number == 4, 10000));
        chat().sendText(KIM, "room1", "안녕하세요", AppHarness.USER);
        // 1 missed call + 1 unread chat + 3 notices
        assertTrue(h.waitFor(() -> shown("nofich-melridex-badge").number == 5, 10000));
    }

    @Test
    public void aColleaguesCallIsFiledAsAVoipCallOfTheOrg() {
        missedCallFromKim();
        Recent row = h.service.getMainDBHelper().getAllRecents().stream().filter(r -> "1002".equals(r.getUsername())).findFirst().get();
        assertEquals(Recent.SESSION_TYPE_VOICE_SYNAPSE, row.getSessionType());
        assertEquals("김영희", row.getDispname());
    }

    @Test
    public void aMissedCallShowsOnTheRecentsTabBadge() {
        // the missed call the server kept for hong
        assertTrue(h.waitFor(() -> "1".equals(tabBadge(MainActivity.TAB_ID_RECENTS)), 10000));
        missedCallFromKim();
        assertTrue(h.waitFor(() -> "2".equals(tabBadge(MainActivity.TAB_ID_RECENTS)), 10000));
    }

    @Test
    public void noticesAnnouncedAtSignInAreFetchedOnceTheAppIsActive() {
        // the three notices waiting for hong (경영지원팀), none read yet
        assertTrue(h.waitFor(() -> "3".equals(tabBadge(MainActivity.TAB_ID_MORE)), 10000));
    }

    @Test
    public void aNoticeNamesTheDivisionItIsFor() {
        h.selectTab(MainActivity.TAB_ID_MORE);
        AppHarness.findViewWithText(h.main.getWindow().getDecorView(), h.app.getString(R.string.button_more_notice)).performClick();
        NoticeListActivity n = h.waitForActivity(NoticeListActivity.class, 10000);
        ListView list = n.findViewById(R.id.notice_main_lvNotices);
        assertTrue(h.waitFor(() -> list.getAdapter().getCount() == 3, 10000));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if ("경영지원팀 회의실 변경".equals(((IMSMsgListAdapter.ViewHolder) row.getTag()).imSMsg.getTitle())) {
                list.performItemClick(row, i, i);
            }
        }
        String page = shadowOf((WebView) n.findViewById(R.id.notice_main_wvContent)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains(h.app.getString(R.string.text_notice_recipients) + "이엠씨 / 경영지원팀<"));
    }
}
