/*
 * Opens a colleague's contact detail screen from the org chart and checks its call, chat, mail and
 * text actions. Setup signs in and opens the org chart. openKim expands a department, taps a
 * person and waits for ContactInfoActivity. Each test then judges the result by the top activity,
 * the visible texts or the intents the harness recorded.
 */
package com.melridex.synapse.MiscContactInfo;

import static com.melridex.synapse.TabContacts.OrgChartTest.rows;
import static com.melridex.synapse.TabContacts.OrgChartTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.melridex.synapse.AppHarness;
import com.melridex.synapse.MiscCallView.CallActivity;
import com.melridex.synapse.MiscIMRoom.IMRoomActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.TabContacts.OrgChartTest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The contact detail screen opened from an org chart row, and its actions. */
@RunWith(RobolectricTestRunner.class)
public class ContactInfoActivityTest {
    private AppHarness h;
    private ListView org;

    @Before public void setUp() {
        h = new AppHarness();
        h.startService();
        h.signInToTabs();
        org = OrgChartTest.openOrgChart(h);
    }

    @After public void tearDown() { h.close(); }

    private Activity openKim() {
        tap(h, org, "경영지원팀");
        // The result of this wait is not asserted, so a timeout shows up only at the later
        // assertion on ContactInfoActivity.
        h.waitFor(() -> rows(org).size() == 3, 10000);
        tap(h, org, "김영희");
        assertTrue(h.waitFor(() -> h.topActivity() instanceof ContactInfoActivity, 10000));
        // The 1 s idle lets the screen fill its rows before a test reads or clicks them.
        h.idle(1000);
        return h.topActivity();
    }

    @Test public void callButtonCallsThePerson() {
        openKim().findViewById(R.id.profile_header_llCallButton).performClick();
        assertTrue(h.waitFor(() -> h.topActivity() instanceof CallActivity, 10000));
        assertTrue(h.visibleTexts().contains("김영희 사원(경영지원팀)"));
    }

    @Test public void chatButtonOpensARoomWithThePerson() {
        openKim().findViewById(R.id.profile_header_llChatButton).performClick();
        assertTrue(h.waitFor(() -> h.topActivity() instanceof IMRoomActivity, 10000));
        assertTrue(h.visibleTexts().contains("김영희"));
    }

    @Test public void rowActionsMailAndTextThePerson() {
        Activity info = openKim();
        ListView lv = info.findViewById(R.id.contact_info_lvContent);
        // n marks how many intents were recorded before the clicks. The sublist from n then holds
        // only the two these clicks start, in click order.
        int n = h.startedIntents.size();
        // getView builds a fresh row view for the row labelled 아이디. Its second action is expected
        // to start an ACTION_SEND carrying the address as EXTRA_EMAIL.
        lv.getAdapter().getView(OrgChartTest.position(lv, "아이디"), null, lv).findViewById(R.id.profile_info_item_btnAction2).performClick();
        // The mobile row's first action is expected to start an ACTION_SENDTO. Its data's
        // scheme-specific part is the bare number.
        lv.getAdapter().getView(OrgChartTest.position(lv, "휴대전화"), null, lv).findViewById(R.id.profile_info_item_btnAction1).performClick();
        h.idle(300);
        List<Intent> sent = h.startedIntents.subList(n, h.startedIntents.size());
        assertEquals(Intent.ACTION_SEND, sent.get(0).getAction());
        assertArrayEquals(new String[] {"kim@emc1.example"}, sent.get(0).getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(Intent.ACTION_SENDTO, sent.get(1).getAction());
        assertEquals("010-1234-1002", sent.get(1).getData().getSchemeSpecificPart());
    }
}
