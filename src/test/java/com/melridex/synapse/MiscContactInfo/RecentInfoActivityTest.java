/*
 * Signs in, opens the org chart once and then switches to the Recents tab, where the test expects
 * exactly one call-history row. Tapping that row opens RecentInfoActivity. The test waits for the
 * caller's department row, which appears only after the server lookup, and then checks the header
 * row's caller, direction, day and missed state, and the caller's mobile number.
 */
package com.melridex.synapse.MiscContactInfo;

import static com.melridex.synapse.TabContacts.OrgChartTest.rows;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.melridex.synapse.AppHarness;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.TabContacts.OrgChartTest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The call-history detail (RecentInfoActivity) opened from a row of the Recents tab. */
@RunWith(RobolectricTestRunner.class)
public class RecentInfoActivityTest {
    private AppHarness h;

    @Before public void setUp() {
        h = new AppHarness();
        h.startService();
        h.signInToTabs();
        OrgChartTest.openOrgChart(h);
    }

    @After public void tearDown() { h.close(); }

    @Test public void missedCallRowShowsTheCallAndTheCallersProfile() {
        h.selectTab(MainActivity.TAB_ID_RECENTS);
        ListView all = h.main.findViewById(R.id.frag_recents_lvAll);
        assertTrue(h.waitFor(() -> rows(all).size() == 1, 10000));
        // Clicks row 0 through the list's item-click path, using a view freshly built by the
        // adapter.
        all.performItemClick(all.getAdapter().getView(0, null, all), 0, 0);
        RecentInfoActivity info = h.waitForActivity(RecentInfoActivity.class, 10000);
        ListView content = info.findViewById(R.id.recent_info_lvContent);
        // the header lists the call; the caller (known by number only) is looked up on the server
        assertTrue(h.waitFor(() -> rows(content).contains("부서/연구개발팀"), 10000));
        List<String> rows = rows(content);
        // The row is passed as the failure message, so a failed match shows the actual header
        // text.
        assertTrue(rows.get(0), rows.get(0).matches("이철수/.*/수신 통화/오늘/.*/부재중"));
        assertTrue(rows.contains("휴대전화/010-1234-1201"));
    }
}
