/*
 * Exercises the chat room screen against a stub chat server taken from the audio engine. setUp
 * signs in, opens the IM tab and waits for its single room; openRoom taps that room's row to bring
 * up IMRoomActivity. Tests push messages, reads, attachments and contact cards through the server,
 * then assert on the room's rows, the server's stored messages and files, and the local IM
 * database. Media tests first write files to external storage and insert media store rows so the
 * app's picker finds them; the file test answers the system chooser with a result instead. Rows
 * come back as '|'-joined strings, which the prefix and pattern checks rely on.
 */
package com.melridex.synapse.MiscIMRoom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.melridex.synapse.AppHarness;
import com.melridex.synapse.Databases.IMData.IMRoom;
import com.melridex.synapse.Utilities.CryptoHandler;
import com.melridex.synapse.Utilities.MediaViewer.MediaPageViewer;
import com.melridex.synapse.Utilities.mediapicker.ActivityOfFolderList;
import com.melridex.synapse.Utilities.mediapicker.ActivityOfMediaList;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.MiscContactInfo.ContactInfoActivity;
import com.melridex.synapse.TabContacts.ContactSelectActivity;
import com.melridex.synapse.TabContacts.PersonalContactsTest;
import com.melridex.synapse.TabIM.IMFragmentTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import app.audio.SnailPhoneManager;
import stub.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class IMRoomActivityTest {
    /**
     * Id of the one room the signed-in user already has; every server call and database lookup
     * here passes it.
     */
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
        // Taken after the service has started and the user has signed in, from the same engine
        // instance the app talks to.
        server = ChatServer.of(SnailPhoneManager.getInstance().engine);
        h.selectTab(MainActivity.TAB_ID_IM);
        rooms = h.main.findViewById(R.id.im_lvRooms);
        // Every test assumes exactly one room row exists before it starts.
        assertTrue(h.waitFor(() -> rooms.getChildCount() == 1, 10000));
    }

    @After
    public void tearDown() {
        h.close();
    }

    private IMRoomActivity openRoom() {
        // The room row is found by the text "(3)", the head count shown with the room's name (it
        // becomes 4 after an invite in the drawer test).
        IMFragmentTest.tapRow(rooms, "(3)");
        IMRoomActivity room = h.waitForActivity(IMRoomActivity.class, 10000);
        // Gives the message list time to fill, so callers can read rows straight away.
        h.idle(500);
        return room;
    }

    private static List<String> messages(IMRoomActivity room) {
        return IMFragmentTest.rows(room.findViewById(R.id.imroom_content_lvMessages));
    }

    private String lastMessage(IMRoomActivity room) {
        List<String> rows = messages(room);
        // Throws if the list is empty; callers use it only inside waits or after a message is
        // expected.
        return rows.get(rows.size() - 1);
    }

    @Test
    public void messageOfAnotherMemberShowsWithBadgeAndReadReceipts() {
        server.sendText(KIM, RID, "점심 드셨어요?");
        // The tab and the room carry one unread message.
        assertTrue(h.waitFor(() -> IMFragmentTest.rows(rooms).get(0).matches(".*\\|점심 드셨어요\\?\\|.*\\|1"), 10000));

        IMRoomActivity room = openRoom();
        // Unread by lee only; hong's read reaches the server.
        assertTrue(h.waitFor(() -> lastMessage(room).startsWith("김영희|점심 드셨어요?|1|"), 10000));
        assertTrue(h.waitFor(() -> server.lastRead("hong@emc1.example", RID) == 1, 10000));

        AppHarness.setText(room, R.id.imroom_input_bar_etMessage, "네, 먹었어요");
        room.findViewById(R.id.imroom_input_bar_btnSend).performClick();
        // The number after the text is how many members have not read it: 2 just after sending,
        // while kim and lee are both unread, and then 1 after kim reads.
        assertTrue(h.waitFor(() -> lastMessage(room).startsWith("네, 먹었어요|2|"), 10000));
        server.read(KIM, RID);
        assertTrue(h.waitFor(() -> lastMessage(room).startsWith("네, 먹었어요|1|"), 10000));

        server.sendText(LEE, RID, "저도요");
        assertTrue(h.waitFor(() -> lastMessage(room).startsWith("이철수|저도요|"), 10000));
        room.findViewById(R.id.imroom_btnBack).performClick();
        // The pattern leaves only one field after lee's text, so the room row no longer ends with
        // an unread count.
        assertTrue(h.waitFor(() -> IMFragmentTest.rows(rooms).get(0).matches(".*\\|저도요\\|[^|]*"), 10000));
    }

    /** A photo of one color as a camera saves it. */
    private static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // eraseColor fills every pixel, so the JPEG is one flat colour; compressing at quality 90
        // gives real image bytes to compare later.
        bitmap.eraseColor(color);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A photo in a folder of the phone (e.g. "DCIM/Camera"), listed in the media store. */
    private byte[] photoIn(String folderPath, String name, int color) throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), folderPath);
        folder.mkdirs();
        File jpg = new File(folder, name);
        Files.write(jpg.toPath(), jpeg(320, 240, color));
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, jpg.getAbsolutePath());
        row.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // The row names the file by its path, so the picker shows it under the file's parent
        // folder, e.g. Camera for DCIM/Camera.
        h.app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        // Returns the bytes exactly as written to disk, for a byte-for-byte comparison with what
        // the server receives.
        return Files.readAllBytes(jpg.toPath());
    }

    /** Attach → album → "사진 보내기": the media picker's folder list. */
    private ListView openMediaPicker(IMRoomActivity room) {
        room.findViewById(R.id.imroom_input_bar_ibtnAttach).performClick();
        room.findViewById(R.id.imroom_input_attach_btnAlbum).performClick();
        // The album button opens a list dialog whose rows choose photos or videos.
        ListView choices = ((AlertDialog) AppHarness.shownDialog()).getListView();
        IMFragmentTest.tapRow(choices, "사진 보내기");
        Activity folders = h.waitForActivity(ActivityOfFolderList.class, 10000);
        return folders.findViewById(R.id.media_folder);
    }

    @Test
    public void photoFromTheMediaPickerIsUploadedAndDownloadedOnTap() throws Exception {
        byte[] photo = photoIn("DCIM/Camera", "lunch.jpg", Color.BLUE);
        IMRoomActivity room = openRoom();
        ListView folderList = openMediaPicker(room);
        // Folder rows read name|count: the all-media entry and the Camera folder each hold the one
        // photo.
        assertTrue(h.waitFor(() -> IMFragmentTest.rows(folderList).equals(Arrays.asList("전체|1", "Camera|1")), 10000));
        IMFragmentTest.tapRow(folderList, "Camera");
        Activity media = h.waitForActivity(ActivityOfMediaList.class, 10000);
        GridView grid = media.findViewById(R.id.media_picker_gvMediaTable);
        assertTrue(h.waitFor(() -> grid.getChildCount() == 1, 10000));
        // Clicks the first cell with its adapter id, which selects that photo.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
        // The selection counter reads 1/10 after one pick.
        assertTrue(h.visibleTexts().contains("1/10"));
        media.findViewById(R.id.media_picker_flSendButton).performClick();

        // Uploaded whole, with a preview beside it; the message names it.
        assertTrue(h.waitFor(() -> server.lastMessage(RID) != null, 10000));
        String[] sent = server.lastMessage(RID);
        // Server message fields as used in these tests: [1] is the text, file name or card text;
        // [2] is the type code ('i' image, 'f' file, 'c' card); [3] is the key of the stored
        // upload.
        assertEquals("i", sent[2]);
        assertArrayEquals(photo, server.file(sent[3]));
        // The preview is stored under the upload's key with ".prev" appended.
        byte[] preview = server.file(sent[3] + ".prev");
        assertTrue(preview.length > 0);

        // kim passes the same photo on; hong taps it and the viewer downloads it.
        server.sendAttachment(KIM, RID, "i", null, photo, preview);
        ListView list = room.findViewById(R.id.imroom_content_lvMessages);
        assertTrue(h.waitFor(() -> lastMessage(room).startsWith("김영희|"), 10000));
        h.idle(500);
        // The newest row is the list's last child; the idle above lets the list lay it out first.
        View row = list.getChildAt(list.getChildCount() - 1);
        row.findViewById(R.id.immsg_left_rlPreview).performClick();
        h.waitForActivity(MediaPageViewer.class, 10000);
        IMRoom imRoom = h.service.getIMDBAccessor().getRoom(RID);
        // Polls until the download lands: the local URI is set, and reading that file through
        // CryptoHandler.decryptImage gives back the original bytes.
        assertTrue(h.waitFor(() -> {
            // The media messages come newest first: kim's.
            String local = h.service.getIMDBAccessor().getMediaMsgs(imRoom).get(0).getAttLocalURIString();
            return local != null && Arrays.equals(photo, CryptoHandler.decryptImage(local));
        }, 10000));
    }

    @Test
    public void videoWithNoPreviewIsSentAndTheRoomGoesOn() throws Exception {
        // A clip the phone can draw no preview of.
        File clip = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/clip.mp4");
        clip.getParentFile().mkdirs();
        // Random bytes from a fixed seed give the same content on each run and can still be
        // compared byte for byte after upload.
        byte[] video = new byte[20000];
        new java.util.Random(3).nextBytes(video);
        Files.write(clip.toPath(), video);
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, clip.getAbsolutePath());
        row.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        h.app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        IMRoomActivity room = openRoom();
        room.findViewById(R.id.imroom_input_bar_ibtnAttach).performClick();
        room.findViewById(R.id.imroom_input_attach_btnAlbum).performClick();
        // The "동영상 보내기" row of the album dialog picks videos instead of photos.
        IMFragmentTest.tapRow(((AlertDialog) AppHarness.shownDialog()).getListView(), "동영상 보내기");
        ListView folderList = h.waitForActivity(ActivityOfFolderList.class, 10000).findViewById(R.id.media_folder);
        // Checked as a substring of the whole list, so the counts in other folder rows do not
        // matter.
        assertTrue(h.waitFor(() -> IMFragmentTest.rows(folderList).toString().contains("Camera|1"), 10000));
        IMFragmentTest.tapRow(folderList, "Camera");
        Activity media = h.waitForActivity(ActivityOfMediaList.class, 10000);
        GridView grid = media.findViewById(R.id.media_picker_gvMediaTable);
        assertTrue(h.waitFor(() -> grid.getChildCount() == 1, 10000));
        grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
        media.findViewById(R.id.media_picker_flSendButton).performClick();

        assertTrue(h.waitFor(() -> server.lastMessage(RID) != null, 10000));
        // The clip reaches the server unchanged even though it has no preview.
        assertArrayEquals(video, server.file(server.lastMessage(RID)[3]));
        // The engine goes on answering: kim's reply arrives.
        server.sendText(KIM, RID, "잘 받았어요");
        assertTrue(h.waitFor(() -> lastMessage(room).startsWith("김영희|잘 받았어요|"), 10000));
    }

    /** A file in the phone's Download folder, listed in the media store's downloads. */
    private Uri downloadedFile(String name, byte[] bytes) throws Exception {
        // The file is written under the public Downloads folder and inserted into
        // MediaStore.Downloads; the returned content Uri is what the chooser result hands back.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        return h.app.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, row);
    }

    private Intent lastStarted(String action) {
        // Scans from newest to oldest, so the most recent intent with that action wins; returns
        // null if none was started.
        for (int i = h.startedIntents.size() - 1; i >= 0; i--) {
            if (action.equals(h.startedIntents.get(i).getAction())) return h.startedIntents.get(i);
        }
        return null;
    }

    @Test
    public void fileFromTheFilePickerIsUploadedAndAReceivedFileIsDownloadedOnTap() throws Exception {
        byte[] report = new byte[10000];
        new java.util.Random(7).nextBytes(report);
        Uri picked = downloadedFile("report.pdf", report);
        IMRoomActivity room = openRoom();
        room.findViewById(R.id.imroom_input_bar_ibtnAttach).performClick();
        room.findViewById(R.id.imroom_input_attach_btnFile).performClick();
        // One step lets the click start the chooser, so that it shows up in startedIntents.
        h.step();
        // The user picks the file in the system's file picker.
        Intent chooser = lastStarted(Intent.ACTION_CHOOSER);
        // The Robolectric shadow delivers the picked Uri as the chooser's result, as if the user
        // had chosen the file.
        shadowOf(room).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));

        // Uploaded whole; the message names it.
        assertTrue(h.waitFor(() -> server.lastMessage(RID) != null, 10000));
        String[] sent = server.lastMessage(RID);
        assertEquals("f", sent[2]);
        // For a file, field 1 carries the file name taken from the picked document.
        assertEquals("report.pdf", sent[1]);
        assertArrayEquals(report, server.file(sent[3]));

        // kim sends a file; hong taps it, it is downloaded and handed to the phone's text viewer.
        byte[] minutes = "회의록: 다음 주 월요일 10시".getBytes(StandardCharsets.UTF_8);
        server.sendAttachment(KIM, RID, "f", "minutes.txt", minutes, null);
        ListView list = room.findViewById(R.id.imroom_content_lvMessages);
        assertTrue(h.waitFor(() -> lastMessage(room).startsWith("김영희|") && lastMessage(room).contains("minutes.txt"), 10000));
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.ViewActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/*");
        shadowOf(h.app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(h.app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        h.idle(300);
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.immsg_left_llFile).performClick();
        assertTrue(h.waitFor(() -> lastStarted(Intent.ACTION_VIEW) != null, 10000));
        // The view intent's Uri can be read through the content resolver and gives back the bytes
        // kim sent.
        Uri opened = lastStarted(Intent.ACTION_VIEW).getData();
        try (InputStream in = h.app.getContentResolver().openInputStream(opened)) {
            assertArrayEquals(minutes, in.readAllBytes());
        }
    }

    @Test
    public void contactCardIsSentAndAReceivedCardOpensTheContact() {
        // A device contact with a name and a number, to be sent as a card.
        PersonalContactsTest.addDeviceContact(h, "박지성", "010-3000-0001");
        IMRoomActivity room = openRoom();
        room.findViewById(R.id.imroom_input_bar_ibtnAttach).performClick();
        room.findViewById(R.id.imroom_input_attach_btnContact).performClick();
        Activity picker = h.waitForActivity(ContactSelectActivity.class, 10000);
        ListView names = picker.findViewById(R.id.frag_contacts_lvNames);
        assertTrue(h.waitFor(() -> IMFragmentTest.rows(names).toString().contains("박지성"), 10000));
        IMFragmentTest.tapRow(names, "박지성");
        picker.findViewById(R.id.contactsel_btnSelectDone).performClick();

        // The card goes out with the name and the number.
        assertTrue(h.waitFor(() -> server.lastMessage(RID) != null, 10000));
        String[] sent = server.lastMessage(RID);
        assertEquals("c", sent[2]);
        // Only the presence of the name and the number is checked, not the layout of the card
        // text.
        assertTrue(sent[1].contains("박지성") && sent[1].contains("010-3000-0001"));

        // kim passes the card on; hong taps it and sees the contact.
        server.sendContactCard(KIM, RID, sent[1]);
        ListView list = room.findViewById(R.id.imroom_content_lvMessages);
        assertTrue(h.waitFor(() -> lastMessage(room).startsWith("김영희|") && lastMessage(room).contains("박지성"), 10000));
        h.idle(300);
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.immsg_left_llContact).performClick();
        // Tapping the card opens the contact detail screen, which must show both the name and the
        // number.
        assertTrue(h.waitForActivity(ContactInfoActivity.class, 10000) != null);
        assertTrue(h.waitFor(() -> h.visibleTexts().contains("박지성") && h.visibleTexts().toString().contains("010-3000-0001"), 10000));
    }

    @Test
    public void unlockingThePhoneWhileTheRoomIsBehindAnotherScreenSendsNoReadReceipt() {
        IMRoomActivity room = openRoom();
        room.findViewById(R.id.imroom_btnMore).performClick();
        // Opening a member's card puts ContactInfoActivity over the room, so the room is no longer
        // in front.
        IMFragmentTest.tapRow(room.findViewById(R.id.imroom_more_view_lvMembers), "김영희");
        Activity info = h.waitForActivity(ContactInfoActivity.class, 10000);
        server.sendText(KIM, RID, "회의 몇 시예요?");
        ListView list = room.findViewById(R.id.imroom_content_lvMessages);
        // Reads the adapter's last IMMsg directly rather than rendered rows, because the room sits
        // behind the card screen.
        assertTrue(h.waitFor(() -> "회의 몇 시예요?".equals(String.valueOf(((com.melridex.synapse.Databases.IMData.IMMsg) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).getText())), 10000));
        // The server's read marker for the user before the unlock, kept to compare against
        // afterwards.
        int before = server.lastRead(AppHarness.USER, RID);
        // The user locks and unlocks the phone on kim's card: the message stays unread.
        h.app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        h.idle(500);
        assertEquals(before, server.lastRead(AppHarness.USER, RID));
        // Back in the room, it is read.
        info.onBackPressed();
        // Once the card screen closes and the room is in front again, the marker moves past its
        // earlier value.
        assertTrue(h.waitFor(() -> server.lastRead(AppHarness.USER, RID) > before, 10000));
    }

    private static int imageSpans(View row, int textId) {
        CharSequence text = ((TextView) row.findViewById(textId)).getText();
        // Counts the ImageSpans across the whole text; text that is not Spanned counts as 0.
        return text instanceof Spanned ? ((Spanned) text).getSpans(0, text.length(), ImageSpan.class).length : 0;
    }

    @Test
    public void emoticonsFromTheIconPanelGoInTheTextAndShowAsImages() {
        IMRoomActivity room = openRoom();
        EditText input = room.findViewById(R.id.imroom_input_bar_etMessage);
        input.setText("점심 ");
        // Puts the cursor at the end, so the emoticons go in after the typed text.
        input.setSelection(input.length());
        room.findViewById(R.id.imroom_input_bar_ibtnIcon).performClick();
        room.findViewById(R.id.imroom_input_icon_btnEmoticon).performClick();
        ViewPager pager = room.findViewById(R.id.imroom_input_icon_vpEmoticon);
        // The pager fills its pages asynchronously, so the grid is read only once the first page
        // exists and has more than one cell.
        assertTrue(h.waitFor(() -> pager.getChildCount() > 0, 10000));
        GridView grid = pager.getChildAt(0).findViewById(R.id.imroom_input_icon_grid);
        assertTrue(h.waitFor(() -> grid.getChildCount() > 1, 10000));
        // The first two emoticons of the first page, tapped in turn, go in at the cursor.
        grid.getChildAt(0).findViewById(R.id.imroom_input_icon_item_img_view).performClick();
        grid.getChildAt(1).findViewById(R.id.imroom_input_icon_item_img_view).performClick();
        // Each tapped emoticon becomes one ImageSpan in the input.
        assertEquals(2, input.getText().getSpans(0, input.length(), ImageSpan.class).length);
        room.findViewById(R.id.imroom_input_bar_btnSend).performClick();

        // They travel as their codes and show as images in hong's row.
        assertTrue(h.waitFor(() -> server.lastMessage(RID) != null, 10000));
        // The codes follow the typed text in tap order: the first cell's code comes first.
        assertEquals("점심 (emo1)(emo2)", server.lastMessage(RID)[1]);
        ListView list = room.findViewById(R.id.imroom_content_lvMessages);
        h.idle(300);
        // The user's own row uses the right-hand text view; received rows use the left-hand one,
        // as checked below.
        assertEquals(2, imageSpans(list.getChildAt(list.getChildCount() - 1), R.id.immsg_right_tvMsgText));

        // kim's emoticon shows as an image too.
        server.sendText(KIM, RID, "(emo3) 맛있었어요");
        assertTrue(h.waitFor(() -> lastMessage(room).startsWith("김영희|"), 10000));
        h.idle(300);
        // One code in kim's text gives one image span.
        assertEquals(1, imageSpans(list.getChildAt(list.getChildCount() - 1), R.id.immsg_left_tvMsgText));
    }

    @Test
    public void receivedPhotoOpensInThePhotoViewerAndIsSavedToTheAlbum() throws Exception {
        byte[] photo = jpeg(320, 240, Color.RED);
        // Two photos from kim: the green one first, then the red one. The last row is therefore
        // the red photo, and the viewer counts two.
        server.sendAttachment(KIM, RID, "i", null, jpeg(640, 480, Color.GREEN), jpeg(64, 48, Color.GREEN));
        server.sendAttachment(KIM, RID, "i", null, photo, jpeg(64, 48, Color.RED));
        // The trailing field of the room row is its unread count.
        assertTrue(h.waitFor(() -> IMFragmentTest.rows(rooms).get(0).endsWith("|2"), 10000)); // two unread
        IMRoomActivity room = openRoom();
        ListView list = room.findViewById(R.id.imroom_content_lvMessages);
        h.idle(500);
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.immsg_left_rlPreview).performClick();

        // The viewer pages through the room's photos, newest first; the tapped one is downloaded and shown.
        MediaPageViewer viewer = h.waitForActivity(MediaPageViewer.class, 10000);
        View save = viewer.findViewById(R.id.mediapageview_btnSave);
        assertTrue(h.waitFor(() -> save.getVisibility() == View.VISIBLE, 10000));
        assertTrue(h.visibleTexts().contains("1 / 2"));
        // The page for position 0 is found by its tag; its image view has a drawable once the
        // download has finished.
        android.widget.ImageView shown = viewer.findViewById(R.id.vp_media).findViewWithTag(0).findViewById(R.id.mediapageviewer_tivPhoto);
        assertTrue(h.waitFor(() -> shown.getDrawable() != null, 10000));

        // Saved to the album: a plain copy, listed in the media store.
        save.performClick();
        assertTrue(h.waitFor(() -> "사진을 앨범에 저장했습니다.".equals(AppHarness.lastToast()), 10000));
        try (android.database.Cursor c = h.app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            // The saved copy is the only image in the store, since this test inserted none. Its
            // bytes equal the full-size red photo, not its preview.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertArrayEquals(photo, Files.readAllBytes(new File(c.getString(0)).toPath()));
        }
    }

    @Test
    public void severalPhotosOfOneFolderArePickedAndSentEach() throws Exception {
        byte[] lunch = photoIn("DCIM/Camera", "lunch.jpg", Color.BLUE);
        byte[] dinner = photoIn("DCIM/Camera", "dinner.jpg", Color.RED);
        photoIn("Pictures/Screenshots", "screen.jpg", Color.GREEN);
        IMRoomActivity room = openRoom();
        ListView folderList = openMediaPicker(room);
        // The all-media row counts all three photos, while each folder counts only its own.
        assertTrue(h.waitFor(() -> IMFragmentTest.rows(folderList).containsAll(Arrays.asList("전체|3", "Camera|2", "Screenshots|1")), 10000));
        IMFragmentTest.tapRow(folderList, "Camera");
        Activity media = h.waitForActivity(ActivityOfMediaList.class, 10000);
        GridView grid = media.findViewById(R.id.media_picker_gvMediaTable);
        assertTrue(h.waitFor(() -> grid.getChildCount() == 2, 10000));
        // Selects both Camera photos, after which the counter reads 2/10.
        for (int i = 0; i < 2; i++) {
            grid.performItemClick(grid.getChildAt(i), i, grid.getAdapter().getItemId(i));
        }
        assertTrue(h.visibleTexts().contains("2/10"));
        media.findViewById(R.id.media_picker_flSendButton).performClick();

        // One photo message each, uploaded whole.
        assertTrue(h.waitFor(() -> server.messages(RID).size() == 2, 10000));
        List<byte[]> sent = new java.util.ArrayList<>();
        for (String[] m : server.messages(RID)) {
            assertEquals("i", m[2]);
            sent.add(server.file(m[3]));
        }
        assertTrue(sent.stream().anyMatch(f -> Arrays.equals(f, lunch)));
        assertTrue(sent.stream().anyMatch(f -> Arrays.equals(f, dinner)));
    }

    /** The media picker's grid of the Camera folder, once its photos show. */
    private GridView cameraGrid(IMRoomActivity room, int photos) {
        ListView folderList = openMediaPicker(room);
        // Matches the Camera row with the expected count, e.g. "Camera|2" for two photos.
        assertTrue(h.waitFor(() -> IMFragmentTest.rows(folderList).contains("Camera|" + photos), 10000));
        IMFragmentTest.tapRow(folderList, "Camera");
        Activity media = h.waitForActivity(ActivityOfMediaList.class, 10000);
        GridView grid = media.findViewById(R.id.media_picker_gvMediaTable);
        assertTrue(h.waitFor(() -> grid.getChildCount() == photos, 10000));
        return grid;
    }

    @Test
    public void aPhotoThatCannotBeReadShowsTheFailureAndTheOtherGoesOnTheNextSend() throws Exception {
        byte[] lunch = photoIn("DCIM/Camera", "lunch.jpg", Color.BLUE);
        // An older photo whose copy stopped after its first bytes; it comes second.
        File cut = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/cut.jpg");
        // Only these few bytes are written, so the file is listed as an image but cannot be read
        // as a whole photo.
        Files.write(cut.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0, 1, 0, 0});
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, cut.getAbsolutePath());
        row.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // A modification time of 1 makes this row older than lunch.jpg, which places it second in
        // the grid.
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, 1);
        h.app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        IMRoomActivity room = openRoom();
        GridView grid = cameraGrid(room, 2);
        for (int i = 0; i < 2; i++) {
            grid.performItemClick(grid.getChildAt(i), i, grid.getAdapter().getItemId(i));
        }
        Activity media = h.topActivity();
        media.findViewById(R.id.media_picker_flSendButton).performClick();
        // The progress dialog shown while sending gives way to the failure alert.
        assertTrue(h.waitFor(() -> !(AppHarness.shownDialog() instanceof android.app.ProgressDialog), 10000));
        AlertDialog failed = (AlertDialog) AppHarness.shownDialog();
        assertEquals(media.getString(R.string.alert_imroom_msg_send_msg_fail),
                ((TextView) failed.findViewById(android.R.id.message)).getText().toString());
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The picker stays; without the cut photo, lunch goes alone.
        grid.performItemClick(grid.getChildAt(1), 1, grid.getAdapter().getItemId(1));
        media.findViewById(R.id.media_picker_flSendButton).performClick();
        assertTrue(h.waitFor(() -> server.messages(RID).size() == 1, 10000));
        // The one stored message holds lunch's bytes.
        assertArrayEquals(lunch, server.file(server.messages(RID).get(0)[3]));
    }

    @Test
    public void cancellingTheResizeClosesThePickerAndSendsNothing() throws Exception {
        photoIn("DCIM/Camera", "lunch.jpg", Color.BLUE);
        IMRoomActivity room = openRoom();
        GridView grid = cameraGrid(room, 1);
        grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
        Activity media = h.topActivity();
        // The resize starts only once the user has cancelled its progress.
        List<Runnable> held = new java.util.ArrayList<>();
        // Replaces the AsyncTask executor with one that only queues the task, so the click does
        // not start the resize. Passing null afterwards sets the executor back.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(held::add);
        media.findViewById(R.id.media_picker_flSendButton).performClick();
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(null);
        // Cancels the progress dialog while the task is still held.
        AppHarness.shownDialog().cancel();
        h.idle(100);
        // The held resize runs on its own thread only after the cancel.
        new Thread(held.get(0)).start();
        assertTrue(h.waitFor(media::isFinishing, 10000));
        // The picker finishes with RESULT_CANCELED, and after a pause the server still has no
        // message.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(media).getResultCode());
        h.idle(500);
        assertTrue(server.messages(RID).isEmpty());
    }

    @Test
    public void historyLoadsInPagesWhenScrolledToTheTop() throws Exception {
        // Sends 55 messages, more than one page of 50.
        for (int i = 1; i <= 55; i++) {
            server.sendText(KIM, RID, "메시지 " + i);
        }
        assertTrue(h.waitFor(() -> IMFragmentTest.rows(rooms).get(0).contains("메시지 55"), 10000));
        IMRoomActivity room = openRoom();
        ListView list = room.findViewById(R.id.imroom_content_lvMessages);
        // The latest page: a date row and 50 messages, 메시지 6 to 55.
        assertEquals(51, list.getAdapter().getCount());
        assertTrue(messages(room).get(1).startsWith("김영희|메시지 6|"));

        list.setSelection(0);
        h.idle(300);
        // The ListView keeps its scroll listener in a private field of AbsListView. Reflection
        // reaches it, so the test can report the scroll stopping at the top.
        Field listener = AbsListView.class.getDeclaredField("mOnScrollListener");
        listener.setAccessible(true);
        ((AbsListView.OnScrollListener) listener.get(list)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // After the older page loads, index 1 is the room's invite line and index 2 the first
        // message, so the whole history is now shown.
        assertTrue(h.waitFor(() -> messages(room).get(1).equals("김영희님이 이철수님과 홍길동님을 초대했습니다."), 10000));
        assertTrue(messages(room).get(2).startsWith("김영희|메시지 1|"));
    }

    @Test
    public void inviteLinesNameTheMembersOnceTheirProfilesArrive() {
        // The room's first line is read before the device knows kim's and lee's profiles.
        IMRoomActivity room = openRoom();
        // The invite line names the members once their profiles have been fetched.
        assertTrue(h.waitFor(() -> messages(room).contains("김영희님이 이철수님과 홍길동님을 초대했습니다."), 10000));
        // kim invites choi, whom the device has not looked up yet.
        server.sendText(KIM, RID, "", "choi@emc1.example");
        // choi's name appears once the app has looked up the new profile.
        assertTrue(h.waitFor(() -> messages(room).contains("김영희님이 최지우님을 초대했습니다."), 10000));
    }

    @Test
    public void memberDrawerInvitesRenamesAndLeaves() {
        IMRoomActivity room = openRoom();
        room.findViewById(R.id.imroom_btnMore).performClick();
        ListView members = room.findViewById(R.id.imroom_more_view_lvMembers);
        IMFragmentTest.tapRow(members, "대화 상대 초대");
        Activity picker = h.waitForActivity(ContactSelectActivity.class, 10000);
        // The org chart opens one level at a time: company, then team, then the person.
        ListView org = picker.findViewById(R.id.frag_contacts_lvOrgChart);
        assertTrue(h.waitFor(() -> IMFragmentTest.rows(org).contains("이엠씨"), 10000));
        IMFragmentTest.tapRow(org, "이엠씨");
        assertTrue(h.waitFor(() -> IMFragmentTest.rows(org).contains("연구개발팀"), 10000));
        IMFragmentTest.tapRow(org, "연구개발팀");
        assertTrue(h.waitFor(() -> IMFragmentTest.rows(org).toString().contains("박민수"), 10000));
        h.idle(300); // the division slides in; taps wait for it
        IMFragmentTest.tapRow(org, "박민수");
        picker.findViewById(R.id.contactsel_btnSelectDone).performClick();
        // The server's member list confirms that the invite went out.
        assertTrue(h.waitFor(() -> server.members(RID).contains("park@emc1.example"), 10000));

        room.findViewById(R.id.imroom_more_view_btnChangeTitle).performClick();
        // The rename dialog's text field is found by tag 0 inside its custom view.
        AlertDialog rename = (AlertDialog) AppHarness.shownDialog();
        ((EditText) ((ViewGroup) rename.findViewById(android.R.id.custom)).findViewWithTag(0)).setText("점심 모임");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView title = room.findViewById(R.id.imroom_tvTitle);
        // Named as typed, with the head count that now takes in park.
        assertTrue(h.waitFor(() -> title.getText().toString().equals("점심 모임 (4)"), 10000));

        // Leaving asks for confirmation, which the positive button gives.
        room.findViewById(R.id.imroom_more_view_btnLeave).performClick();
        ((AlertDialog) AppHarness.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server side of the leave is checked before the local database.
        assertTrue(h.waitFor(() -> !server.members(RID).contains(AppHarness.USER), 10000));
        // The app takes the leave once the server's answer reaches it.
        assertTrue(h.waitFor(() -> h.service.getIMDBAccessor().getRooms().isEmpty(), 10000));
    }
}
