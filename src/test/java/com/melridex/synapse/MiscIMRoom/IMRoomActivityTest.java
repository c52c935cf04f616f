package com.melridex.synapse.MiscIMRoom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melridex.synapse.AppHarness;
import com.melridex.synapse.Databases.IMData.IMRoom;
import com.melridex.synapse.Utilities.CryptoHandler;
import com.melridex.synapse.Utilities.MediaViewer.MediaPageViewer;
import com.melridex.synapse.Utilities.mediapicker.ActivityOfFolderList;
import com.melridex.synapse.Utilities.mediapicker.ActivityOfMediaList;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.TabContacts.ContactSelectActivity;
import com.melridex.synapse.TabIM.IMFragmentTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import app.audio.SnailPhoneManager;
import stub.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class IMRoomActivityTest {
    static final String RID = "김영희18c0a2f3e00";
    static final String KIM = "kim@emc1.example", LEE = "lee@emc1.example";
    private AppHarness h;
    private ChatServer server;
    private ListView rooms;

    @Before
    public void setUp() {
        h = new AppHarness();
        h.startService();
        h.signInToTabs();
        h.closeSignInPopup();
        server = ChatServer.of(SnailPhoneManager.getInstance().engine);
        h.selectTab(MainActivity.TAB_ID_IM);
        rooms = h.main.findViewById(R.id.im_lvRooms);
        assertTrue(h.waitFor(() -> rooms.getChildCount() == 1, 3000));
    }

    @After
    public void tearDown() {
        h.close();
    }

    private IMRoomActivity openRoom() {
        IMFragmentTest.tapRow(rooms, "(3)");
        IMRoomActivity room = h.waitForActivity(IMRoomActivity.class, 3000);
        h.idle(500);
        return room;
    }

    private static List<String> messages(IMRoomActivity room) {
        return IMFragmentTest.rows(room.findViewById(R.id.imroom_content_lvMessages));
    }

    private String lastMessage(IMRoomActivity room) {
        List<String> rows = messages(room);
        return rows.get(rows.size() - 1);
    }

    @Test
    public void messageOfAnotherMemberShowsWithBadgeAndReadReceipts() {
        server.sendText(KIM, RID, "점심 드셨어요?");
        // The tab and the room carry one unread message.
        assertTrue(h.waitFor(() -> IMFragmentTest.rows(rooms).get(0).matches(".*\\|점심 드셨어요\\?\\|.*\\|1"), 3000));

        IMRoomActivity room = openRoom();
        // Unread by lee only; hong's read reaches the server.
        assertTrue(h.waitFor(() -> lastMessage(room).startsWith("김영희|점심 드셨어요?|1|"), 3000));
        assertTrue(h.waitFor(() -> server.lastRead("hong@emc1.example", RID) == 1, 3000));

        AppHarness.setText(room, R.id.imroom_input_bar_etMessage, "네, 먹었어요");
        room.findViewById(R.id.imroom_input_bar_btnSend).performClick();
        assertTrue(h.waitFor(() -> lastMessage(room).startsWith("네, 먹었어요|2|"), 3000));
        server.read(KIM, RID);
        assertTrue(h.waitFor(() -> lastMessage(room).startsWith("네, 먹었어요|1|"), 3000));

        server.sendText(LEE, RID, "저도요");
        assertTrue(h.waitFor(() -> lastMessage(room).startsWith("이철수|저도요|"), 3000));
        room.findViewById(R.id.imroom_btnBack).performClick();
        assertTrue(h.waitFor(() -> IMFragmentTest.rows(rooms).get(0).matches(".*\\|저도요\\|[^|]*"), 3000));
    }

    /** A photo in a folder of the phone (e.g. "DCIM/Camera"), listed in the media store. */
    private byte[] photoIn(String folderPath, String name, int color) throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), folderPath);
        folder.mkdirs();
        File jpg = new File(folder, name);
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, jpg.getAbsolutePath());
        row.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        h.app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        return Files.readAllBytes(jpg.toPath());
    }

    /** Attach → album → "사진 보내기": the media picker's folder list. */
    private ListView openMediaPicker(IMRoomActivity room) {
        room.findViewById(R.id.imroom_input_bar_ibtnAttach).performClick();
        room.findViewById(R.id.imroom_input_attach_btnAlbum).performClick();
        ListView choices = ((AlertDialog) AppHarness.shownDialog()).getListView();
        IMFragmentTest.tapRow(choices, "사진 보내기");
        Activity folders = h.waitForActivity(ActivityOfFolderList.class, 3000);
        return folders.findViewById(R.id.media_folder);
    }

    @Test
    public void photoFromTheMediaPickerIsUploadedAndDownloadedOnTap() throws Exception {
        byte[] photo = photoIn("DCIM/Camera", "lunch.jpg", Color.BLUE);
        IMRoomActivity room = openRoom();
        ListView folderList = openMediaPicker(room);
        assertTrue(h.waitFor(() -> IMFragmentTest.rows(folderList).equals(Arrays.asList("전체|1", "Camera|1")), 3000));
        IMFragmentTest.tapRow(folderList, "Camera");
        Activity media = h.waitForActivity(ActivityOfMediaList.class, 3000);
        GridView grid = media.findViewById(R.id.media_picker_gvMediaTable);
        assertTrue(h.waitFor(() -> grid.getChildCount() == 1, 3000));
        grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
        assertTrue(h.visibleTexts().contains("1/10"));
        media.findViewById(R.id.media_picker_flSendButton).performClick();

        // Uploaded whole, with a preview beside it; the message names it.
        assertTrue(h.waitFor(() -> server.lastMessage(RID) != null, 5000));
        String[] sent = server.lastMessage(RID);
        assertEquals("i", sent[2]);
        assertArrayEquals(photo, server.file(sent[3]));
        byte[] preview = server.file(sent[3] + ".prev");
        assertTrue(preview.length > 0);

        // kim passes the same photo on; hong taps it and the viewer downloads it.
        server.sendAttachment(KIM, RID, "i", null, photo, preview);
        ListView list = room.findViewById(R.id.imroom_content_lvMessages);
        assertTrue(h.waitFor(() -> lastMessage(room).startsWith("김영희|"), 3000));
        h.idle(500);
        View row = list.getChildAt(list.getChildCount() - 1);
        row.findViewById(R.id.immsg_left_rlPreview).performClick();
        h.waitForActivity(MediaPageViewer.class, 3000);
        IMRoom imRoom = h.service.getIMDBAccessor().getRoom(RID);
        assertTrue(h.waitFor(() -> {
            // The media messages come newest first: kim's.
            String local = h.service.getIMDBAccessor().getMediaMsgs(imRoom).get(0).getAttLocalURIString();
            return local != null && Arrays.equals(photo, CryptoHandler.decryptImage(local));
        }, 5000));
    }

    @Test
    public void severalPhotosOfOneFolderArePickedAndSentEach() throws Exception {
        byte[] lunch = photoIn("DCIM/Camera", "lunch.jpg", Color.BLUE);
        byte[] dinner = photoIn("DCIM/Camera", "dinner.jpg", Color.RED);
        photoIn("Pictures/Screenshots", "screen.jpg", Color.GREEN);
        IMRoomActivity room = openRoom();
        ListView folderList = openMediaPicker(room);
        assertTrue(h.waitFor(() -> IMFragmentTest.rows(folderList).containsAll(Arrays.asList("전체|3", "Camera|2", "Screenshots|1")), 3000));
        IMFragmentTest.tapRow(folderList, "Camera");
        Activity media = h.waitForActivity(ActivityOfMediaList.class, 3000);
        GridView grid = media.findViewById(R.id.media_picker_gvMediaTable);
        assertTrue(h.waitFor(() -> grid.getChildCount() == 2, 3000));
        for (int i = 0; i < 2; i++) {
            grid.performItemClick(grid.getChildAt(i), i, grid.getAdapter().getItemId(i));
        }
        assertTrue(h.visibleTexts().contains("2/10"));
        media.findViewById(R.id.media_picker_flSendButton).performClick();

        // One photo message each, uploaded whole.
        assertTrue(h.waitFor(() -> server.messages(RID).size() == 2, 5000));
        List<byte[]> sent = new java.util.ArrayList<>();
        for (String[] m : server.messages(RID)) {
            assertEquals("i", m[2]);
            sent.add(server.file(m[3]));
        }
        assertTrue(sent.stream().anyMatch(f -> Arrays.equals(f, lunch)));
        assertTrue(sent.stream().anyMatch(f -> Arrays.equals(f, dinner)));
    }

    @Test
    public void historyLoadsInPagesWhenScrolledToTheTop() throws Exception {
        for (int i = 1; i <= 55; i++) {
            server.sendText(KIM, RID, "메시지 " + i);
        }
        assertTrue(h.waitFor(() -> IMFragmentTest.rows(rooms).get(0).contains("메시지 55"), 5000));
        IMRoomActivity room = openRoom();
        ListView list = room.findViewById(R.id.imroom_content_lvMessages);
        // The latest page: a date row and 50 messages, 메시지 6 to 55.
        assertEquals(51, list.getAdapter().getCount());
        assertTrue(messages(room).get(1).startsWith("김영희|메시지 6|"));

        list.setSelection(0);
        h.idle(300);
        Field listener = AbsListView.class.getDeclaredField("mOnScrollListener");
        listener.setAccessible(true);
        ((AbsListView.OnScrollListener) listener.get(list)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertTrue(h.waitFor(() -> messages(room).get(1).equals("김영희님이 이철수님과 홍길동님을 초대했습니다."), 3000));
        assertTrue(messages(room).get(2).startsWith("김영희|메시지 1|"));
    }

    @Test
    public void memberDrawerInvitesRenamesAndLeaves() {
        IMRoomActivity room = openRoom();
        room.findViewById(R.id.imroom_btnMore).performClick();
        ListView members = room.findViewById(R.id.imroom_more_view_lvMembers);
        IMFragmentTest.tapRow(members, "대화 상대 초대");
        Activity picker = h.waitForActivity(ContactSelectActivity.class, 3000);
        ListView org = picker.findViewById(R.id.frag_contacts_lvOrgChart);
        assertTrue(h.waitFor(() -> IMFragmentTest.rows(org).contains("이엠씨"), 3000));
        IMFragmentTest.tapRow(org, "이엠씨");
        assertTrue(h.waitFor(() -> IMFragmentTest.rows(org).contains("연구개발팀"), 3000));
        IMFragmentTest.tapRow(org, "연구개발팀");
        assertTrue(h.waitFor(() -> IMFragmentTest.rows(org).toString().contains("박민수"), 3000));
        h.idle(300); // the division slides in; taps wait for it
        IMFragmentTest.tapRow(org, "박민수");
        picker.findViewById(R.id.contactsel_btnSelectDone).performClick();
        assertTrue(h.waitFor(() -> server.members(RID).contains("park@emc1.example"), 3000));

        room.findViewById(R.id.imroom_more_view_btnChangeTitle).performClick();
        AlertDialog rename = (AlertDialog) AppHarness.shownDialog();
        ((EditText) ((ViewGroup) rename.findViewById(android.R.id.custom)).findViewWithTag(0)).setText("점심 모임");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView title = room.findViewById(R.id.imroom_tvTitle);
        // Named as typed, with the head count that now takes in park.
        assertTrue(h.waitFor(() -> title.getText().toString().equals("점심 모임 (4)"), 1000));

        room.findViewById(R.id.imroom_more_view_btnLeave).performClick();
        ((AlertDialog) AppHarness.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(h.waitFor(() -> !server.members(RID).contains(AppHarness.USER), 3000));
        assertTrue(h.service.getIMDBAccessor().getRooms().isEmpty());
    }
}
