package com.melridex.synapse.TabMore.IMView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.melridex.synapse.AppHarness;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.TabIM.IMFragmentTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.audio.SnailPhoneManager;
import stub.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class IMRoomListActivityTest {
    private final AppHarness h = new AppHarness();

    @After
    public void tearDown() {
        h.close();
    }

    private IMRoomListActivity openChat() {
        AppHarness.findViewWithText(h.main.getWindow().getDecorView(), h.app.getString(R.string.button_chatting)).performClick();
        IMRoomListActivity list = h.waitForActivity(IMRoomListActivity.class, 10000);
        assertNotNull(list);
        return list;
    }

    @Test
    public void withoutAChatTabTheMoreTabsChatButtonListsTheRooms() throws Exception {
        h.startService();
        // the second org's tab bar has no chat tab (nibble 4): chat moves to the More tab
        h.signInToTabs(AppHarness.ORG2, AppHarness.USER2, AppHarness.PASSWORD2);
        h.selectTab(MainActivity.TAB_ID_MORE);
        // the first opening asks the server for the rooms (none on the device yet); the next
        // opening lists them from the device
        IMRoomListActivity list = openChat();
        h.idle(2000);
        list.findViewById(R.id.imroom_btnBack).performClick();
        assertTrue(h.waitFor(list::isDestroyed, 10000));
        list = openChat();
        ListView rooms = list.findViewById(R.id.imroom_content_lvRooms);
        assertEquals(1, rooms.getAdapter().getCount());
        assertEquals(View.VISIBLE, rooms.getVisibility());
    }

    @Test
    public void roomsAndRepliesThatArriveWhileTheListIsOpenShowInIt() {
        h.startService();
        h.signInToTabs(AppHarness.ORG2, AppHarness.USER2, AppHarness.PASSWORD2);
        h.selectTab(MainActivity.TAB_ID_MORE);
        IMRoomListActivity list = openChat();
        ListView rooms = list.findViewById(R.id.imroom_content_lvRooms);
        // the first opening on this device: the server's rooms show as they arrive
        assertTrue(h.waitFor(() -> rooms.getVisibility() == View.VISIBLE && rooms.getAdapter().getCount() == 1, 10000));
        ChatServer.of(SnailPhoneManager.getInstance().engine).sendText("jang@emc2.example", "장민호18c0a2f3e00", "회의 자료 보냈어요");
        assertTrue(h.waitFor(() -> IMFragmentTest.rows(rooms).get(0).contains("회의 자료 보냈어요"), 10000));
        // titled by jang's name, which the list asks of the server for the room that arrived
        assertTrue(h.waitFor(() -> IMFragmentTest.rows(rooms).get(0).contains("장민호"), 10000));
    }
}
