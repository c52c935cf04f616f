/*
 * Drives the app through flows that leave it for another app or return to it from one, and checks
 * what comes out on the other side: a log file attached to an outgoing send intent, a notice popup
 * that brings the existing main screen forward, and camera photos that end up in a chat or as the
 * account photo. Each test gets a new AppHarness with its service started in setUp and closed in
 * tearDown. The takePhoto helper acts as the camera app: it writes a JPEG into the output Uri the
 * app put in its capture intent, then returns RESULT_OK. Results are checked on the engine's
 * server-side objects, which the app reaches only through the engine.
 */
package com.melridex.synapse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.melridex.synapse.MiscCommonView.IMPopupActivity;
import com.melridex.synapse.MiscContactInfo.MyInfoActivity;
import com.melridex.synapse.MiscIMRoom.IMRoomActivity;
import com.melridex.synapse.TabContacts.OrgChartTest;
import com.melridex.synapse.TabIM.IMFragmentTest;
import com.melridex.synapse.TabMore.NoticeView.NoticeListActivity;
import com.melridex.synapse.Utilities.widget.ImageCroper.ImageCroperActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import app.audio.SnailPhoneManager;
import stub.ChatServer;

/** Jobs that need the phone around the app: shared storage, other apps, onNewIntent, logcat. */
@RunWith(RobolectricTestRunner.class)
public class PhoneHostTest {
    /**
     * A new harness for every test, so no test sees screens, dialogs or server data left by
     * another.
     */
    private AppHarness h;

    @Before
    public void setUp() {
        h = new AppHarness();
        h.startService();
    }

    @After
    public void tearDown() {
        // Closes the harness made in setUp, so the next test's setUp starts from a new one.
        h.close();
    }

    /** A photo of one color as a camera saves it. */
    private static byte[] jpeg(int width, int height, int color) {
        // Fills an ARGB_8888 bitmap with one color and compresses it to JPEG at quality 90; for
        // example 640 by 480 in red gives the bytes the chat test later expects to find on the
        // server unchanged.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The camera app the app opened takes the photo into the file the app named, and the user comes back. */
    private byte[] takePhoto(int color) throws Exception {
        // Up to 10 s for the app to hand an intent to another app; it must be an image capture
        // request, or the assertion on the next line fails.
        assertTrue(h.waitFor(() -> h.otherAppIntent() != null, 10000));
        Intent camera = h.otherAppIntent();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        byte[] photo = jpeg(640, 480, color);
        // Writes through the content resolver into the EXTRA_OUTPUT Uri taken from the app's own
        // intent, as a camera would, so the app has to read the photo back from the file it named.
        try (OutputStream out = h.app.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(photo);
        }
        // RESULT_OK with no data Intent: the photo is reachable only through the file written
        // above.
        h.returnFromOtherApp(Activity.RESULT_OK, null);
        // Returned so the caller can compare it with what reaches the server.
        return photo;
    }

    private static String read(InputStream in) throws Exception {
        // The try-with-resources closes the given stream even though the caller opened it; the
        // whole content is read as UTF-8.
        try (InputStream i = in) {
            return new String(i.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void sendLogMailsTheLogFile() throws Exception {
        h.signInToTabs();
        h.selectTab(MainActivity.TAB_ID_MORE);
        // a 3-second touch on the second button offers to mail the log
        View button = h.main.findViewById(R.id.more_button2);
        // DOWN and UP share this down time so they form one gesture; idling 3100 ms between them
        // puts it just past the 3-second hold.
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        h.idle(3100);
        button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        ((AlertDialog) AppHarness.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The app's intent is a chooser, so the real send intent is read from its EXTRA_INTENT
        // extra.
        assertTrue(h.waitFor(() -> h.otherAppIntent() != null, 10000));
        Intent mail = h.otherAppIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri file = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(file);
        // the attached file holds the app's log, as logcat -v time dumps it
        assertTrue(h.waitFor(() -> {
            try {
                return read(h.app.getContentResolver().openInputStream(file)).matches(
                        "(?s).*\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} I/\\w+: mButtonArray\\[1\\] >>> onTouch >>> ACTION_DOWN\n.*");
            } catch (Exception e) {
                // A file that cannot be opened or read yet counts as not ready, so waitFor tries
                // again.
                return false;
            }
        }, 10000));

        // back from the mail app, the More tab takes taps again
        h.returnFromOtherApp();
        // After the long press and the trip to the mail app, a plain tap on the same button must
        // still open the notice list.
        h.main.findViewById(R.id.more_button2).performClick();
        assertTrue(h.waitFor(() -> h.topActivity() instanceof NoticeListActivity, 10000));
    }

    @Test
    public void noticePopupsMoveOpensTheNotice() {
        // the notices announced while the sign-in screen leaves the app inactive raise the popup
        h.typeSignIn(h.openSignIn(), AppHarness.ORG, AppHarness.USER, AppHarness.PASSWORD);
        // The popup comes up during sign-in, before the main screen finishes initializing.
        IMPopupActivity popup = h.waitForActivity(IMPopupActivity.class, 10000);
        assertNotNull(popup);
        // Kept so that after the tap the main screen can be compared by identity, not just by
        // type.
        MainActivity main = h.main;
        assertTrue(h.waitFor(main::isInitialized, 10000));
        ((View) AppHarness.get(popup, "mPopupView")).findViewById(R.id.notification_im_popup_btnView).performClick();

        // 이동 brings the running main screen back (no second one), which opens the notice
        NoticeListActivity notice = h.waitForActivity(NoticeListActivity.class, 10000);
        assertNotNull(notice);
        // Same instance and not destroyed means the running main screen was brought forward rather
        // than replaced; the message prints both references if it fails.
        assertTrue("destroyed " + main.isDestroyed() + " " + main + " " + h.main, main == h.main && !main.isDestroyed());
        // The popup's mMsgIdx, read by reflection, must reach the notice list under this extra
        // key; the default -1 makes a missing extra fail.
        assertEquals(AppHarness.get(popup, "mMsgIdx"), notice.getIntent().getIntExtra("com.melridex.synapse.IM.MsgIdx", -1));
    }

    @Test
    public void cameraPhotoIsSentInAChat() throws Exception {
        h.signInToTabs();
        // Bound to the engine, this server object records what the app sends.
        ChatServer server = ChatServer.of(SnailPhoneManager.getInstance().engine);
        h.selectTab(MainActivity.TAB_ID_IM);
        ListView rooms = h.main.findViewById(R.id.im_lvRooms);
        // The engine's data holds exactly one chat room, so the list is ready once it shows one
        // row.
        assertTrue(h.waitFor(() -> rooms.getChildCount() == 1, 10000));
        IMFragmentTest.tapRow(rooms, "(3)");
        IMRoomActivity room = h.waitForActivity(IMRoomActivity.class, 10000);
        // Lets the room screen settle before the attach buttons are tapped.
        h.idle(500);
        String rid = "김영희18c0a2f3e00"; // the room of stubs/engine_data.skv

        room.findViewById(R.id.imroom_input_bar_ibtnAttach).performClick();
        room.findViewById(R.id.imroom_input_attach_btnCamera).performClick();
        IMFragmentTest.tapRow(((AlertDialog) AppHarness.shownDialog()).getListView(), h.app.getString(R.string.alert_item_take_a_photo));
        byte[] photo = takePhoto(Color.RED);

        // Null until a message for this room arrives.
        assertTrue(h.waitFor(() -> server.lastMessage(rid) != null, 10000));
        String[] sent = server.lastMessage(rid);
        // Index 2 of the sent message must be "i", and index 3 names the file on the server, whose
        // bytes must equal the JPEG written by takePhoto, byte for byte.
        assertEquals("i", sent[2]);
        assertArrayEquals(photo, server.file(sent[3]));
    }

    @Test
    public void profilePhotoIsTakenThroughTheCropScreen() throws Exception {
        h.signInToTabs();
        ListView org = OrgChartTest.openOrgChart(h);
        OrgChartTest.tap(h, org, "경영지원팀");
        // Opening the team is expected to list three rows before the person can be tapped.
        h.waitFor(() -> OrgChartTest.rows(org).size() == 3, 10000);
        OrgChartTest.tap(h, org, "홍길동");
        MyInfoActivity my = h.waitForActivity(MyInfoActivity.class, 10000);
        // Waits until the edit button is shown before clicking it.
        assertTrue(h.waitFor(() -> my.findViewById(R.id.my_info_btnEdit).isShown(), 10000));
        my.findViewById(R.id.my_info_btnEdit).performClick();
        h.idle(300);
        my.findViewById(R.id.profile_header_btnEditPhoto).performClick();
        IMFragmentTest.tapRow(((AlertDialog) AppHarness.shownDialog()).getListView(), h.app.getString(R.string.alert_item_take_from_camera));
        // The returned bytes are not compared here: after the crop screen, the test only checks
        // that the stored photo decodes.
        takePhoto(Color.GREEN);

        ImageCroperActivity crop = h.waitForActivity(ImageCroperActivity.class, 10000);
        assertNotNull(crop);
        AppHarness.findViewWithText(crop.getWindow().getDecorView(), h.app.getString(R.string.button_ok)).performClick();
        // OK on the crop screen must return to this same MyInfoActivity instance.
        assertTrue(h.waitFor(() -> h.topActivity() == my, 10000));
        assertTrue(h.waitFor(() -> my.findViewById(R.id.my_info_btnDone).isEnabled(), 10000));
        my.findViewById(R.id.my_info_btnDone).performClick();
        // the cropped photo is the account's photo on the server now
        stub.SkvDoc server = (stub.SkvDoc) AppHarness.get(Shadow.extract(SnailPhoneManager.getInstance().engine), "data");
        // The server-side store is the engine shadow's data field, read by reflection; the photo
        // is saved under the key user. followed by the account id.
        assertTrue(h.waitFor(() -> server.getBlob("user." + AppHarness.USER, "photo") != null, 10000));
        byte[] saved = server.getBlob("user." + AppHarness.USER, "photo");
        // Decoding as a bitmap checks the stored blob is an image, not which bytes it holds.
        assertNotNull(android.graphics.BitmapFactory.decodeByteArray(saved, 0, saved.length));
    }
}
