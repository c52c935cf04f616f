/*
 * Exercises the Recents tab against the stub servers: missed calls fetched at sign-in, their
 * confirmation when the tab opens, the All, Incoming and Outgoing lists, row clicks and long
 * presses, the 400-row cap, and deletion. Each test starts from setUp, which signs in and waits
 * until the database holds the one missed call the server kept. Helpers insert calls through the
 * fragment on the UI thread and step the harness so the lists refresh. Restarts close the harness,
 * build a new one, make the stub SIP server deliver a call while logged out, and log back in with
 * the saved account.
 */
package com.melridex.synapse.TabRecents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.melridex.synapse.AppHarness;
import com.melridex.synapse.Databases.MainDBHelper;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.MiscContactInfo.RecentInfoActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.Utilities.SynapseUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecentsFragmentTest {
    /**
     * These three fields are reassigned on every restart, because the database helper and the
     * fragment belong to the old service and activity.
     */
    private AppHarness h;
    private MainDBHelper db;
    private RecentsFragment recents;

    @Before
    public void setUp() {
        h = new AppHarness();
        h.startService();
        h.signInToTabs();
        db = h.service.getMainDBHelper();
        recents = h.main.getRecentsFragment();
        // the tabs fetched the missed call the server kept for hong (from lee, object 1201)
        assertTrue(h.waitFor(() -> db.getAllRecents().size() == 1, 10000));
    }

    @After
    public void tearDown() {
        h.close();
    }

    /** An outgoing call as the service writes it when a call ends. */
    private void addOutgoing(String objName) {
        // Inserting through the fragment updates both the store and its lists, so this must run on
        // the UI thread; incoming is false, so the call belongs in All and Outgoing only.
        h.main.runOnUiThread(() -> recents.insertRecent(new Recent(-1, objName, "", "emc1.example", 5060, null,
                Recent.SESSION_TYPE_VOICE_SYNAPSE, -1, false, Recent.DESC_TYPE_NORMAL, true,
                SynapseUtils.getCurrentTimestampInSec(), 42)));
        // Stepping lets the posted runnable run before the caller inspects the lists or the
        // database.
        h.step();
    }

    private ListView list(int id) {
        return h.main.findViewById(id);
    }

    private void pressPositive() {
        ((AlertDialog) AppHarness.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.step();
    }

    @Test
    public void missedCallsFromTheServerAreListedAndConfirmed() {
        Recent missed = db.getMissedRecents().get(0);
        assertEquals("1201", missed.getUsername());
        assertTrue(missed.isIncoming());
        assertEquals(Recent.DESC_TYPE_MISSED, missed.getDescType());
        assertEquals(1, db.getNumOfUnconfirmedMissedRecents());

        // opening the tab confirms them on the server
        h.selectTab(MainActivity.TAB_ID_RECENTS);
        // The tab confirms the missed call asynchronously, so the test polls until the unconfirmed
        // count reaches zero.
        assertTrue(h.waitFor(() -> db.getNumOfUnconfirmedMissedRecents() == 0, 10000));
        // asked again, the server has none left
        recents.requestReceivingMissedCalls();
        // There is no condition to wait for when nothing should change, so a fixed idle gives any
        // reply time to arrive before the count is checked.
        h.idle(500);
        assertEquals(1, db.getAllRecents().size());
    }

    /** The app is closed and started again; the caller (e-mail) calls while it is off, so the server keeps a missed call. */
    private void restartAfterAMissedCallFrom(String caller, Runnable beforeTabs) {
        h.close();
        h = new AppHarness();
        h.startService();
        ((stub.ShadowSnailPhoneEngineImpl) org.robolectric.shadow.api.Shadow.extract(app.audio.SnailPhoneManager.getInstance().engine))
                .sipServer().callFrom(caller);
        // This runs before login, so preparation such as a bare person entry exists by the time
        // the missed calls are handed over.
        beforeTabs.run();
        h.loginSavedToTabs();
        // The new harness has a new service and activity, so the database helper and the fragment
        // are fetched again.
        db = h.service.getMainDBHelper();
        recents = h.main.getRecentsFragment();
    }

    @Test
    public void aMissedCallNotYetConfirmedIsListedOnceAtTheNextStart() {
        // the Recents tab was not opened, so lee's call stays unconfirmed on the server; lee calls again
        restartAfterAMissedCallFrom("lee@emc1.example", () -> { });
        // The test waits for at least two rows, idles, and then requires exactly two, so a late
        // duplicate of the earlier unconfirmed call would fail it.
        assertTrue(h.waitFor(() -> db.getAllRecents().size() >= 2, 10000));
        h.idle(500);
        assertEquals(2, db.getAllRecents().size());
        // The tab was never opened, so neither missed call has been confirmed.
        assertEquals(2, db.getNumOfUnconfirmedMissedRecents());
    }

    @Test
    public void aMissedCallKeepsTheCallersNameWhileThePersonEntryHasNoProfileYet() {
        // choi's person entry is there without a profile (as the chat makes it for a message's
        // writer) when the missed calls are handed at the start
        restartAfterAMissedCallFrom("choi@emc1.example", () ->
                h.service.getPersonDBAccessor().getCachedPersonRef("choi@emc1.example", "emc1.example", null));
        assertTrue(h.waitFor(() -> db.getAllRecents().size() == 2, 10000));
        Recent missed = db.getAllRecents().stream().filter(r -> "1211".equals(r.getUsername())).findFirst().get();
        // The caller's display name must be filled in even though the person entry already existed
        // without a profile.
        assertEquals("최지우", missed.getDispname());
    }

    @Test
    public void listsShowAllIncomingAndOutgoingCalls() {
        addOutgoing("1002");
        h.selectTab(MainActivity.TAB_ID_RECENTS);
        // There are two rows: the seeded incoming missed call and the added outgoing one.
        assertEquals(2, list(R.id.frag_recents_lvAll).getAdapter().getCount());

        h.main.findViewById(R.id.frag_recents_rbtRecentsCategoryIncoming).performClick();
        h.step();
        // Choosing the Incoming category makes its own panel and list visible.
        assertEquals(View.VISIBLE, h.main.findViewById(R.id.frag_recents_rlAllIncoming).getVisibility());
        ListView incoming = list(R.id.frag_recents_lvAllIncoming);
        assertEquals(1, incoming.getAdapter().getCount());
        assertEquals("1201", ((RecentItem) incoming.getAdapter().getItem(0)).getLast().getUsername());

        h.main.findViewById(R.id.frag_recents_rbtRecentsCategoryOutgoing).performClick();
        h.step();
        ListView outgoing = list(R.id.frag_recents_lvAllOutgoing);
        assertEquals(1, outgoing.getAdapter().getCount());
        assertEquals("1002", ((RecentItem) outgoing.getAdapter().getItem(0)).getLast().getUsername());
    }

    @Test
    public void aRowOpensItsDetail() {
        h.selectTab(MainActivity.TAB_ID_RECENTS);
        ListView all = list(R.id.frag_recents_lvAll);
        h.waitFor(() -> all.getChildCount() > 0, 10000);
        // Clicking position 0 opens that row's detail screen.
        all.performItemClick(all.getChildAt(0), 0, 0);
        RecentInfoActivity detail = h.waitForActivity(RecentInfoActivity.class, 10000);
        assertTrue(detail != null);
    }

    @Test
    public void aLongPressOnARowCallsItsNumber() {
        h.selectTab(MainActivity.TAB_ID_RECENTS);
        ListView all = list(R.id.frag_recents_lvAll);
        h.waitFor(() -> all.getChildCount() > 0, 10000);
        // a held touch on the row, as AbsListView's long-press check runs it
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(android.widget.AbsListView.class, all, "performLongPress",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(View.class, all.getChildAt(0)),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, 0),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(long.class, 0L));
        // A long press goes straight to the call screen rather than the detail screen.
        assertTrue(h.waitForActivity(com.melridex.synapse.MiscCallView.CallActivity.class, 10000) != null);
    }

    private static Recent call(String objName, boolean incoming, int descType, int ts) {
        return new Recent(-1, objName, "", "emc1.example", 5060, null, Recent.SESSION_TYPE_VOICE_SYNAPSE, -1,
                incoming, descType, true, ts, 0);
    }

    @Test
    public void whenTheRecentsAreFullTheOldestCallLeavesTheListAsItLeavesTheStore() {
        // lee's seeded missed call and a second one are the bottom row, 397 calls to kim follow
        int ts = db.getAllRecents().get(0).getStartTsInSec();
        h.selectTab(MainActivity.TAB_ID_RECENTS);
        // The test waits for confirmation first, so the seeded call is not handed over a second
        // time at the restart.
        assertTrue(h.waitFor(() -> db.getNumOfUnconfirmedMissedRecents() == 0, 10000));
        h.main.runOnUiThread(() -> {
            recents.insertRecent(call("1201", true, Recent.DESC_TYPE_MISSED, ts + 1));
            // The store now holds 1 seeded + 1 missed + 397 outgoing = 399 rows, one short of 400.
            for (int i = 0; i < 397; i++) recents.insertRecent(call("1002", false, Recent.DESC_TYPE_NORMAL, ts + 2 + i));
        });
        h.step();
        // the next start: lee called while hong was not registered, so the server has a missed
        // call from lee again (400 rows), then a call to kim makes one too many and the seeded
        // call is dropped
        h.close();
        h = new AppHarness();
        h.startService();
        ((stub.ShadowSnailPhoneEngineImpl) org.robolectric.shadow.api.Shadow.extract(app.audio.SnailPhoneManager.getInstance().engine))
                .sipServer().callFrom("lee@emc1.example");
        h.loginSavedToTabs();
        db = h.service.getMainDBHelper();
        recents = h.main.getRecentsFragment();
        h.selectTab(MainActivity.TAB_ID_RECENTS);
        // The 399 earlier rows plus the missed call delivered during the restart make 400.
        assertTrue(h.waitFor(() -> db.getAllRecents().size() == 400, 10000));
        addOutgoing("1002");
        List<Recent> stored = db.getAllRecents();
        // The 401st insert leaves the store at 400, so the oldest row, the seeded call, was
        // dropped.
        assertEquals(400, stored.size());

        for (int id : new int[]{R.id.frag_recents_lvAll, R.id.frag_recents_lvAllIncoming}) {
            ListAdapter rows = list(id).getAdapter();
            int listed = 0;
            // Rows group calls into RecentItems, so the listed total is the sum of item sizes, not
            // the adapter count.
            for (int i = 0; i < rows.getCount(); i++) listed += ((RecentItem) rows.getItem(i)).size();
            int inStore = 0;
            // All counts every stored call, while Incoming counts only the incoming ones.
            for (Recent r : stored) if (id == R.id.frag_recents_lvAll || r.isIncoming()) inStore++;
            assertEquals(inStore, listed);
            // The bottom row's first call must be the oldest stored one, which shows the dropped
            // call left the list as well as the store.
            RecentItem bottom = (RecentItem) rows.getItem(rows.getCount() - 1);
            assertEquals(stored.get(0).getID(), bottom.get(0).getID());   // lee's second missed call
        }
    }

    @Test
    public void deleteOneRowThenClearAll() {
        addOutgoing("1002");
        addOutgoing("1201");
        h.selectTab(MainActivity.TAB_ID_RECENTS);
        ListView all = list(R.id.frag_recents_lvAll);
        // There are three rows for the three calls, the seeded one and the two added.
        assertEquals(3, all.getAdapter().getCount());

        h.main.findViewById(R.id.actbar_recents_btnEdit).performClick();
        // Edit mode adds per-row delete buttons; the idle and the wait make sure three rows are
        // laid out before the first row's button is clicked.
        h.idle(400);
        h.waitFor(() -> all.getChildCount() == 3, 10000);
        all.getChildAt(0).findViewById(R.id.recent_item_ibtnDelete).performClick();
        pressPositive();
        // Deleting a row removes it from both the list and the store.
        assertEquals(2, all.getAdapter().getCount());
        assertEquals(2, db.getAllRecents().size());

        // Clear also asks for confirmation, and afterwards both the list and the store are empty.
        h.main.findViewById(R.id.actbar_recents_btnClear).performClick();
        pressPositive();
        assertEquals(0, all.getAdapter().getCount());
        assertEquals(0, db.getAllRecents().size());
    }
}
