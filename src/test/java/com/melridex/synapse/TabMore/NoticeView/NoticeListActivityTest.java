/*
 * Robolectric tests of the notice list screen. setUp signs in, then posts a notice to everyone
 * through the stub settings server while the app is active, then opens the list from the More tab
 * and waits until four titles show, so every test starts from those four. Titles are read by
 * building each row through the adapter and taking the notice from the row's ViewHolder tag. They
 * therefore follow the adapter's current filter and data, not what is drawn. The tests cover who
 * gets the write button, board filtering, opening a notice, deletion and title search.
 */
package com.melridex.synapse.TabMore.NoticeView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.melridex.synapse.AppHarness;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.audio.SnailPhoneManager;
import stub.SettingsServer;

@RunWith(RobolectricTestRunner.class)
public class NoticeListActivityTest {
    private AppHarness h;
    /**
     * The activity field is reassigned when a test reopens the screen, so the helpers always read
     * the current instance.
     */
    private NoticeListActivity n;

    @Before
    public void setUp() {
        h = new AppHarness();
        h.startService();
        h.signInToTabs();
        // The notice announced during sign-in only raised a popup (the app was inactive then; it
        // fetches while active). A new notice to everyone, posted while the app is active, brings
        // it what waits for hong (경영지원팀): the notices to everyone, to his division and to the
        // company, and the new one.
        SettingsServer.of(SnailPhoneManager.getInstance().engine).postNotice("kim@emc1.example", "general",
                "긴급 공지", "<p>오늘 정전이 예정되어 있습니다.</p>", "dv1", "0");
        h.selectTab(MainActivity.TAB_ID_MORE);
        AppHarness.findViewWithText(h.main.getWindow().getDecorView(), h.app.getString(R.string.button_more_notice)).performClick();
        n = h.waitForActivity(NoticeListActivity.class, 10000);
        // Waiting for four titles ensures the fetch caused by the posted notice has landed before
        // any test runs.
        assertTrue(h.waitFor(() -> titles().size() == 4, 10000));
    }

    @After
    public void tearDown() {
        h.close();
    }

    private ListView list() {
        return n.findViewById(R.id.notice_main_lvNotices);
    }

    private List<String> titles() {
        List<String> t = new ArrayList<>();
        ListAdapter a = list().getAdapter();
        // Each title comes from the ViewHolder stored as the row's tag; a row whose tag is not an
        // IMSMsgListAdapter.ViewHolder would fail the cast.
        for (int i = 0; i < a.getCount(); i++) t.add(((IMSMsgListAdapter.ViewHolder) row(i).getTag()).imSMsg.getTitle());
        return t;
    }

    private View row(int position) {
        // A null convertView makes the adapter build a new row on each call, so a row always
        // reflects the adapter's data at that moment.
        return list().getAdapter().getView(position, null, list());
    }

    private int rowOf(String title) {
        int i = titles().indexOf(title);
        // A missing title fails the test with the title as the message; with duplicate titles the
        // earliest row is returned.
        assertTrue(title, i >= 0);
        return i;
    }

    @Test
    public void onlyAnAccountAllowedToWriteNoticesGetsTheWriteButton() {
        assertEquals(View.GONE, n.findViewById(R.id.notice_topbar_btnNew).getVisibility()); // hong may not
        // The harness is rebuilt to sign in as a second account that the organisation lets write
        // notices.
        h.close();
        h = new AppHarness();
        h.startService();
        h.signInToTabs("kim@emc1.example", "kim1234"); // the org lets kim write (permission 1)
        h.selectTab(MainActivity.TAB_ID_MORE);
        AppHarness.findViewWithText(h.main.getWindow().getDecorView(), h.app.getString(R.string.button_more_notice)).performClick();
        NoticeListActivity k = h.waitForActivity(NoticeListActivity.class, 10000);
        assertEquals(View.VISIBLE, k.findViewById(R.id.notice_topbar_btnNew).getVisibility());
    }

    @Test
    public void boardFilterShowsOneBoardsNotices() {
        AppHarness.findViewWithText(n.getWindow().getDecorView(), "행사").performClick();
        assertEquals(List.of("창립 기념 행사"), titles());
        AppHarness.findViewWithText(n.getWindow().getDecorView(), "일반").performClick();
        // The four notices split one on the event board and three on the general board; choosing
        // the general board replaces the event filter rather than adding to it.
        assertEquals(3, titles().size());
        assertFalse(titles().contains("창립 기념 행사"));
    }

    @Test
    public void openingANoticeShowsItAndMarksItRead() {
        int i = rowOf("경영지원팀 회의실 변경");
        // The notice's index is taken before the click so that the server's read record can be
        // looked up for that notice.
        int idx = ((IMSMsgListAdapter.ViewHolder) row(i).getTag()).imSMsg.getIndex();
        list().performItemClick(row(i), i, i);
        WebView content = n.findViewById(R.id.notice_main_wvContent);
        assertEquals(View.VISIBLE, content.getVisibility());
        // The body is loaded with loadDataWithBaseURL, which the Robolectric shadow records, so
        // the HTML text can be checked without rendering it.
        assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("3층으로 옮겨졌습니다"));

        SettingsServer server = SettingsServer.of(SnailPhoneManager.getInstance().engine);
        // Marking the notice read is sent to the server asynchronously; afterwards a freshly built
        // row must show that the new mark has gone.
        assertTrue(h.waitFor(() -> server.hasRead(AppHarness.USER, idx), 10000));
        assertTrue(h.waitFor(() -> row(rowOf("경영지원팀 회의실 변경")).findViewById(R.id.imsmsg_item_tvNewMark).getVisibility() != View.VISIBLE, 10000));
    }

    @Test
    public void deletingANoticeRemovesItForGood() {
        // The rows' delete buttons only work in edit mode, so edit mode is turned on first.
        n.findViewById(R.id.notice_topbar_btnEdit).performClick();
        row(rowOf("사내 보안 점검 안내")).findViewById(R.id.imsmsg_item_btnDelete).performClick();
        ((AlertDialog) AppHarness.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(h.waitFor(() -> titles().size() == 3, 10000));

        n.finish();
        h.idle(500);
        h.main.findViewById(R.id.more_button1); // back on the More tab
        AppHarness.findViewWithText(h.main.getWindow().getDecorView(), h.app.getString(R.string.button_more_notice)).performClick();
        n = h.waitForActivity(NoticeListActivity.class, 10000);
        // After reopening, a short idle lets the list load; the deleted notice must still be
        // absent, so the deletion outlived the closed screen.
        h.idle(500);
        assertFalse(titles().contains("사내 보안 점검 안내"));
        assertEquals(3, titles().size());
    }

    @Test
    public void searchShowsTheNoticesWhoseTitleHasTheWords() {
        n.findViewById(R.id.notice_topbar_btnSearch).performClick();
        assertEquals(View.VISIBLE, n.findViewById(R.id.notice_main_llSearchbox).getVisibility());
        // Search matches words in titles, and only one of the four titles contains this word.
        AppHarness.setText(n, R.id.notice_main_etSearch, "회의");
        n.findViewById(R.id.notice_main_btnSendSearch).performClick();
        assertEquals(List.of("경영지원팀 회의실 변경"), titles());
        // emptying the field shows them all again
        AppHarness.setText(n, R.id.notice_main_etSearch, "");
        // No send is pressed after clearing, so the list must react to the text change itself.
        assertEquals(4, titles().size());
    }

    @Test
    public void switchingSearchOffShowsAllNoticesAgain() {
        n.findViewById(R.id.notice_topbar_btnSearch).performClick();
        AppHarness.setText(n, R.id.notice_main_etSearch, "회의");
        n.findViewById(R.id.notice_main_btnSendSearch).performClick();
        assertEquals(1, titles().size());
        // A second tap on the search button hides the box and drops the filter, even though the
        // field still holds the word.
        n.findViewById(R.id.notice_topbar_btnSearch).performClick();
        assertEquals(View.GONE, n.findViewById(R.id.notice_main_llSearchbox).getVisibility());
        assertEquals(4, titles().size());
    }
}
