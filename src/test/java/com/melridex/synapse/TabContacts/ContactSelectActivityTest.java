/*
 * Drives the contact picker that the chat tab's New button opens, using the shared harness and
 * OrgChartTest's static row helpers. setUp starts the service, signs in and waits for the Contacts
 * tab's org chart root before any test runs. The test picks one person inside the user's own
 * division and a second person reached by going back to the top and drilling into another
 * division. It then takes the first pick off through the selection bar and checks both the invite
 * count and the room that opens.
 */
package com.melridex.synapse.TabContacts;

import static com.melridex.synapse.TabContacts.OrgChartTest.rows;
import static com.melridex.synapse.TabContacts.OrgChartTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.melridex.synapse.AppHarness;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.MiscIMRoom.IMRoomActivity;
import com.melridex.synapse.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The contact picker (ContactSelectActivity) as the chat tab opens it to invite people. */
@RunWith(RobolectricTestRunner.class)
public class ContactSelectActivityTest {
    private AppHarness h;

    @Before public void setUp() {
        h = new AppHarness();
        h.startService();
        h.signInToTabs();
        // Waits until the Contacts tab shows its top row, so the org data is in place before the
        // picker is opened.
        OrgChartTest.openOrgChart(h);
    }

    @After public void tearDown() { h.close(); }

    @Test public void pickedAcrossDivisionsMinusTheOneTakenOffTheBarAreReturned() {
        h.selectTab(MainActivity.TAB_ID_IM);
        h.main.findViewById(R.id.actbar_im_btnNew).performClick();
        ContactSelectActivity picker = h.waitForActivity(ContactSelectActivity.class, 10000);
        ListView org = picker.findViewById(R.id.frag_contacts_lvOrgChart);
        assertTrue(h.waitFor(() -> rows(org).contains("이엠씨"), 10000));
        tap(h, org, "경영지원팀");
        // Three rows means the division title and its two people, so the division has finished
        // loading before a person is tapped.
        assertTrue(h.waitFor(() -> rows(org).size() == 3, 10000));
        tap(h, org, "김영희");
        // Back returns the picker to the top level, and the pick already made stays counted.
        picker.findViewById(R.id.contactsel_btnBack).performClick();
        assertTrue(h.waitFor(() -> rows(org).contains("이엠씨"), 10000));
        tap(h, org, "이엠씨");
        assertTrue(h.waitFor(() -> rows(org).contains("연구개발팀"), 10000));
        tap(h, org, "연구개발팀");
        assertTrue(h.waitFor(() -> rows(org).toString().contains("이철수"), 10000));
        tap(h, org, "이철수");
        Button done = picker.findViewById(R.id.contactsel_btnSelectDone);
        // The label carries the number of picked people after a line break, so two picks read (2).
        assertEquals("초대\n(2)", done.getText().toString());

        // a tap on a box of the selection bar takes the person off again
        View kim = (View) AppHarness.findViewWithText(picker.findViewById(R.id.contactsel_llSelectedPersonContainer), "김영희").getParent();
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_UP at point 0,0 is dispatched; the release alone takes the person off,
        // and the count drops from (2) to (1).
        kim.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals("초대\n(1)", done.getText().toString());
        done.performClick();

        // the chat tab gets the one left and opens a room with him
        assertTrue(h.waitForActivity(IMRoomActivity.class, 10000) != null);
        assertTrue(h.visibleTexts().contains("이철수"));
        assertFalse(h.visibleTexts().contains("김영희"));
    }
}
