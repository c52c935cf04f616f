/*
 * Robolectric tests of the call recordings screen. Each test signs in to the second organisation,
 * whose spec allows recording, and places a VoIP call from the keypad. It records that call for
 * about a second, ends it, and opens Records from the More tab. The recording is then checked in
 * three places that must agree: the list adapter, the file under the service's records path, and
 * the records in the main database. Playback is checked as a view intent to an outside player, and
 * removal is checked both one at a time and all at once.
 */
package com.melridex.synapse.TabMore.RecordsView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melridex.synapse.AppHarness;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.MiscCallView.CallActivity;
import com.melridex.synapse.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RecordsActivityTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own harness.
     */
    private final AppHarness h = new AppHarness();

    @After
    public void tearDown() {
        h.close();
    }

    /** A call to jang (2002) from the keypad, recorded for a second while it talks, then ended. */
    private void recordACallToJang() {
        h.selectTab(MainActivity.TAB_ID_KEYPAD);
        for (int id : new int[]{R.id.Digit2, R.id.Digit0, R.id.Digit0, R.id.Digit2}) h.main.findViewById(id).performClick();
        h.main.findViewById(R.id.keypad_call_button).performClick();
        // the second org offers VoIP and the phone's dialer: VoIP
        ((AlertDialog) AppHarness.shownDialog()).getListView().performItemClick(null, 0, 0);
        CallActivity call = h.waitForActivity(CallActivity.class, 10000);
        // Recording starts only once the running time shows, that is, once the call is connected.
        assertTrue(h.waitFor(() -> call.findViewById(R.id.call_tvRunningTime).getVisibility() == View.VISIBLE, 10000));
        call.findViewById(R.id.call_cbtnRecord).performClick();
        h.idle(1000);
        // The second click stops the recording before the call is ended.
        call.findViewById(R.id.call_cbtnRecord).performClick();
        call.findViewById(R.id.call_btnEndCall).performClick();
        // Waiting for the call screen to be destroyed ensures the call is over before Records
        // opens.
        assertTrue(h.waitFor(call::isDestroyed, 10000));
    }

    /** Signed in to the second org, whose spec allows recording, one call recorded, then More → Records. */
    private RecordsActivity recordACallAndOpenRecords() throws Exception {
        h.startService();
        h.signInToTabs(AppHarness.ORG2, AppHarness.USER2, AppHarness.PASSWORD2);
        recordACallToJang();

        h.selectTab(MainActivity.TAB_ID_MORE);
        AppHarness.findViewWithText(h.main.getWindow().getDecorView(), h.app.getString(R.string.button_more_records)).performClick();
        return h.waitForActivity(RecordsActivity.class, 10000);
    }

    @Test
    public void aRecordedCallIsListedPlayedAndDeleted() throws Exception {
        RecordsActivity r = recordACallAndOpenRecords();
        ListView list = r.findViewById(R.id.records_lvRecords);
        assertEquals(1, list.getAdapter().getCount());
        // the org's spec has no watermark: the row carries none
        assertEquals("", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.record_item_tvWatermark)).getText().toString());
        // The database row gives the file name relative to the service's records directory.
        Record record = h.service.getMainDBHelper().getAllRecords().get(0);
        File file = new File(h.service.getRecordsPathName(), record.getFilePathName());
        assertTrue(file.exists());

        // play: the phone's player gets the file through the app's provider
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // step runs the posted work, so the started intent is recorded before it is read.
        h.step();
        Intent play = h.startedIntents.get(h.startedIntents.size() - 1);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/*", play.getType());
        // The player receives the file as a content URI from the app's provider rather than as a
        // file path.
        assertTrue(play.getData().toString().startsWith("content://com.melridex.synapse.provider/"));

        // delete it in the remove mode
        r.findViewById(R.id.records_btnRemove).performClick();
        list.getAdapter().getView(0, null, list).findViewById(R.id.record_item_btnDelete).performClick();
        ((AlertDialog) AppHarness.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once the deletion has run, the adapter, the file and the database must all be empty, and
        // the empty-state text must show.
        h.step();
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(file.exists());
        assertTrue(h.service.getMainDBHelper().getAllRecords().isEmpty());
        assertEquals(View.VISIBLE, r.findViewById(R.id.records_tvNoItems).getVisibility());
    }

    @Test
    public void removeAllDeletesEveryRecording() throws Exception {
        RecordsActivity r = recordACallAndOpenRecords();
        // The file path is read before removal, because the database row that gives it is gone
        // afterwards.
        File file = new File(h.service.getRecordsPathName(), h.service.getMainDBHelper().getAllRecords().get(0).getFilePathName());
        r.findViewById(R.id.records_btnRemove).performClick();
        // Remove mode is turned on first, then remove-all is tapped.
        r.findViewById(R.id.records_btnRemoveAll).performClick();
        ((AlertDialog) AppHarness.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.step();
        assertEquals(0, ((ListView) r.findViewById(R.id.records_lvRecords)).getAdapter().getCount());
        assertFalse(file.exists());
        assertTrue(h.service.getMainDBHelper().getAllRecords().isEmpty());
    }
}
