package com.melridex.synapse.TabMore.IMView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.melridex.synapse.AppHarness;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.audio.SnailPhoneManager;

@RunWith(RobolectricTestRunner.class)
public class IMRoomListActivityTest {
    private final AppHarness h = new AppHarness();

    @After
    public void tearDown() {
        h.close();
    }

    private IMRoomListActivity openChat() {
        AppHarness.findViewWithText(h.main.getWindow().getDecorView(), h.app.getString(R.string.button_chatting)).performClick();
        IMRoomListActivity list = h.waitForActivity(IMRoomListActivity.class, 3000);
        assertNotNull(list);
        return list;
    }

    @Test
    public void withoutAChatTabTheMoreTabsChatButtonListsTheRooms() throws Exception {
        h.startService();
        // the org's tab bar without the chat tab (nibble 4): chat moves to the More tab
        SnailPhoneManager m = SnailPhoneManager.getInstance();
        String spec = new String(Files.readAllBytes(new File(m.config.dataDir, "app_spec.skv").toPath()), StandardCharsets.UTF_8)
                .replace("top_menu_flag.ui32=0x00054321", "top_menu_flag.ui32=0x00005321");
        m.config.parserHolder.reloadSpec(spec.getBytes(StandardCharsets.UTF_8));
        h.signInToTabs();
        h.selectTab(MainActivity.TAB_ID_MORE);
        // the first opening asks the server for the rooms (none on the device yet); they are
        // listed from the next opening on
        IMRoomListActivity list = openChat();
        h.idle(2000);
        list.findViewById(R.id.imroom_btnBack).performClick();
        assertTrue(h.waitFor(list::isDestroyed, 2000));
        list = openChat();
        ListView rooms = list.findViewById(R.id.imroom_content_lvRooms);
        assertEquals(1, rooms.getAdapter().getCount());
        assertEquals(View.VISIBLE, rooms.getVisibility());
    }
}
