/*
 * Tests the chat tab's room list and room screen against a ChatServer stub wrapped around the
 * phone engine. The stub is used both to read a room's members and texts on the server and to send
 * a text as another user. A fresh start fetches the data file's one room, RID, into the empty
 * list. rows and tapRow read list rows as texts joined by "|", unlike the "/" of the org chart
 * helpers. Tests call roomList first so the IM tab is selected before its views are used.
 */
package com.melridex.synapse.TabIM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.melridex.synapse.AppHarness;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.MiscIMRoom.IMRoomActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.TabContacts.ContactSelectActivity;
import com.melridex.synapse.Utilities.widget.PagerTabIndicator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.audio.SnailPhoneManager;
import stub.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class IMFragmentTest {
    /** The room of the data file: kim created it with hong and lee. */
    static final String RID = "김영희18c0a2f3e00";
    private AppHarness h;
    private ChatServer server;

    @Before
    public void setUp() {
        h = new AppHarness();
        h.startService();
        h.signInToTabs();
        // The stub is built after sign-in from the same engine singleton the app uses.
        server = ChatServer.of(SnailPhoneManager.getInstance().engine);
    }

    @After
    public void tearDown() {
        h.close();
    }

    /** The texts of each row of a list, joined by "|". */
    public static List<String> rows(ListView lv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            List<String> texts = new ArrayList<>();
            AppHarness.collectTexts(lv.getAdapter().getView(i, null, lv), texts);
            out.add(String.join("|", texts));
        }
        return out;
    }

    /** Taps the row that reads text, else the first row holding it. */
    public static void tapRow(ListView lv, String text) {
        List<String> rows = rows(lv);
        // An exact row anywhere wins over an earlier row that only contains the text. For example,
        // rows ["a b", "b"] with text "b" tap row 1, while text "a" taps row 0 by containment.
        int exact = rows.indexOf(text);
        for (int i = 0; i < rows.size(); i++) {
            if (exact < 0 ? rows.get(i).contains(text) : i == exact) {
                // As with the org chart helper, the click gets a newly built row view together
                // with the position and adapter id.
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
                return;
            }
        }
        // No row matched, so the failure lists every row that was seen.
        throw new AssertionError(text + " not in " + rows);
    }

    private ListView roomList() {
        h.selectTab(MainActivity.TAB_ID_IM);
        return h.main.findViewById(R.id.im_lvRooms);
    }

    @Test
    public void emptyRoomListIsFetchedFromTheServer() {
        ListView rooms = roomList();
        // Titled by the other members' names, asked of the server for the new room, and the head count.
        assertTrue(h.waitFor(() -> rows(rooms).toString().contains("김영희, 이철수 (3)"), 10000));
        // Exactly one room is stored locally after the fetch.
        assertEquals(1, h.service.getIMDBAccessor().getRooms().size());
    }

    @Test
    public void editButtonShowsOnceTheFetchedRoomsFillTheEmptyList() {
        ListView rooms = roomList();
        // Waiting for the single row orders the Edit button check after the fetch has filled the
        // list.
        assertTrue(h.waitFor(() -> rows(rooms).size() == 1, 10000));
        assertEquals(View.VISIBLE, h.main.findViewById(R.id.actbar_im_btnEdit).getVisibility());
    }

    @Test
    public void newChatThroughTheContactPickerSendsText() {
        roomList();
        h.main.findViewById(R.id.actbar_im_btnNew).performClick();
        Activity picker = h.waitForActivity(ContactSelectActivity.class, 10000);
        ListView org = picker.findViewById(R.id.frag_contacts_lvOrgChart);
        assertTrue(h.waitFor(() -> rows(org).toString().contains("경영지원팀"), 10000));
        tapRow(org, "경영지원팀");
        assertTrue(h.waitFor(() -> rows(org).toString().contains("김영희|사원|1002"), 10000));
        h.idle(300); // the division slides in; taps wait for it
        tapRow(org, "김영희");
        picker.findViewById(R.id.contactsel_btnSelectDone).performClick();

        IMRoomActivity room = h.waitForActivity(IMRoomActivity.class, 10000);
        AppHarness.setText(room, R.id.imroom_input_bar_etMessage, "안녕하세요");
        room.findViewById(R.id.imroom_input_bar_btnSend).performClick();
        ListView msgs = room.findViewById(R.id.imroom_content_lvMessages);
        // Sent and unread by kim ("1").
        assertTrue(h.waitFor(() -> rows(msgs).toString().contains("안녕하세요|1|"), 10000));
        // The new room is the stored room whose id differs from RID; get() fails the test if no
        // such room was made.
        String rid = h.service.getIMDBAccessor().getRooms().stream()
                .filter(r -> !r.getRoomID().equals(RID)).findFirst().get().getRoomID();
        // On the server the new room holds two members, the signed-in user and the one picked.
        assertEquals(Arrays.asList("hong@emc1.example", "kim@emc1.example"), server.members(rid));
        assertEquals(Arrays.asList("안녕하세요"), server.texts(rid));
    }

    @Test
    public void leavingARoomTakesItOffTheListAndTheServer() {
        ListView rooms = roomList();
        // getChildCount counts laid-out rows, so this waits for the room to be on screen, which
        // getChildAt(0) below relies on.
        assertTrue(h.waitFor(() -> rooms.getChildCount() == 1, 10000));
        View imBadge = ((PagerTabIndicator) h.main.getPagerTabIndicator()).getCustomView(MainActivity.TAB_ID_IM).findViewById(R.id.actionbar_tab_tvBadgeNum);
        // The total is read before the message, so the check needs exactly one more unread
        // whatever other badges already show.
        int others = h.main.getTotalBadgeNumber();
        // A text sent by another member of the room adds one unread message.
        server.sendText("kim@emc1.example", RID, "점심 드셨어요?");
        assertTrue(h.waitFor(() -> imBadge.getVisibility() == View.VISIBLE && h.main.getTotalBadgeNumber() == others + 1, 10000));
        h.main.findViewById(R.id.actbar_im_btnEdit).performClick();
        // Edit mode shows each row's exit button, and the idle lets it appear before it is
        // clicked.
        h.idle(500);
        rooms.getChildAt(0).findViewById(R.id.imroom_item_btnExit).performClick();
        ((AlertDialog) AppHarness.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Leaving is complete once the local store holds no rooms.
        assertTrue(h.waitFor(() -> h.service.getIMDBAccessor().getRooms().isEmpty(), 10000));
        // The server's room keeps only the two other members.
        assertEquals(Arrays.asList("kim@emc1.example", "lee@emc1.example"), server.members(RID));
        assertTrue(h.waitFor(() -> h.main.findViewById(R.id.im_tvNoItems).getVisibility() == View.VISIBLE, 10000));
        // The unread message left with the room: off the tab and the launcher icon's count.
        assertEquals(View.GONE, imBadge.getVisibility());
        assertEquals(others, h.main.getTotalBadgeNumber());
    }
}
