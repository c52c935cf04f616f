/*
 * Tests the Contacts tab's org chart: browsing down and back, the breadcrumb, the user's own
 * division row, the search categories, favourites, and a later start after an org change. Each
 * test starts signed in with the root loaded by openOrgChart. rows flattens each adapter row into
 * its visible texts joined by "/", and tap and position find a row by a prefix of that string.
 * Expected screens are therefore written as lists of such joined strings. The static helpers are
 * also used by other tests in this package.
 */
package com.melridex.synapse.TabContacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melridex.synapse.AppHarness;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The org chart of the Contacts tab: browse, "my division", search and favourites, from the start. */
@RunWith(RobolectricTestRunner.class)
public class OrgChartTest {
    private AppHarness h;
    private ListView org;

    @Before public void setUp() {
        h = new AppHarness();
        h.startService();
        h.signInToTabs();
        org = openOrgChart(h);
    }

    @After public void tearDown() { h.close(); }

    /** The Contacts tab with the org chart's root loaded from the server. */
    public static ListView openOrgChart(AppHarness h) {
        h.selectTab(MainActivity.TAB_ID_CONTACTS);
        ListView lv = h.main.findViewById(R.id.frag_contacts_lvOrgChart);
        // The wait is asserted, so a root that never loads fails here rather than in a later step.
        assertTrue(h.waitFor(() -> rows(lv).contains("이엠씨"), 10000));
        return lv;
    }

    /** The visible texts of each row, joined by "/". */
    public static List<String> rows(ListView lv) {
        List<String> out = new ArrayList<>();
        // A null adapter yields an empty list instead of throwing, so waits can poll before the
        // list has an adapter.
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            List<String> texts = new ArrayList<>();
            // Each row is built fresh with a null convertView, so its texts come from the
            // adapter's data, not from what is on screen.
            collect(lv.getAdapter().getView(i, null, lv), texts);
            // A person row with name, rank and extension reads as "name/rank/1202", for example.
            out.add(String.join("/", texts));
        }
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A view that is not VISIBLE is skipped along with all of its children, so texts a row
        // hides never reach the joined string.
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty TextViews add nothing; a row whose texts are all empty or hidden joins to "".
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** Taps the row whose texts start with the given text. */
    public static void tap(AppHarness h, ListView lv, String text) {
        int pos = position(lv, text);
        // The click is given a newly built row view rather than the on-screen child; the listener
        // still gets the position and the adapter id as a real tap would.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
        // Gives the click's follow-up work 300 ms, such as loading or sliding in a division,
        // before the next step.
        h.idle(300);
    }

    public static int position(ListView lv, String text) {
        List<String> rows = rows(lv);
        // The first row with the prefix wins, so a title row starting with the same text is chosen
        // over later rows; no match fails and lists the rows that were seen.
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).startsWith(text)) return i;
        throw new AssertionError(text + " not in " + rows);
    }

    private void waitForRows(String... expected) {
        List<String> want = Arrays.asList(expected);
        // The wait's result is ignored on purpose: the assertEquals after it reports the last rows
        // when they never match.
        h.waitFor(() -> rows(org).equals(want), 10000);
        assertEquals(want, rows(org));
    }

    private void search(int category, String keyword) {
        h.main.findViewById(R.id.actbar_contacts_btnSearch2).performClick();
        h.main.findViewById(category).performClick();
        ((EditText) h.main.findViewById(R.id.frag_contacts_etSearch)).setText(keyword);
        h.main.findViewById(R.id.frag_contacts_btnSendSearch).performClick();
        // a server search shows the progress dialog until the answer; the division search filters the
        // loaded division table instead (at once under Robolectric's synchronous Filter)
        if (category != R.id.frag_contacts_rbtnSerachByDivisionInOrg)
            assertTrue(h.visibleTexts().contains(h.main.getString(R.string.progress_processing)));
        // Half a second lets the server answer arrive; afterwards the progress dialog must be
        // gone.
        h.idle(500);
        assertNull(AppHarness.shownDialog());
    }

    @Test public void browseDrillBackAndBreadcrumb() {
        // At the root, the first row is the user's own division with its head and extension,
        // followed by the company row.
        assertEquals(Arrays.asList("경영지원팀/홍길동, 1001", "이엠씨"), rows(org));
        tap(h, org, "이엠씨");
        waitForRows("이엠씨", "경영지원팀", "연구개발팀");
        tap(h, org, "연구개발팀");
        // Inside a division, the title is the path joined by " > ", followed by its subdivisions
        // and then its people.
        waitForRows("이엠씨 > 연구개발팀", "모바일파트", "박민수/사원/1202", "이철수/과장/1201");
        h.main.findViewById(R.id.actbar_contacts_btnBack).performClick();
        waitForRows("이엠씨", "경영지원팀", "연구개발팀");
        tap(h, org, "연구개발팀");
        tap(h, org, "모바일파트");
        waitForRows("이엠씨 > 연구개발팀 > 모바일파트", "최지우/사원/1211");
        // the title row opens the breadcrumb; its first entry is the top
        tap(h, org, "이엠씨 > 연구개발팀 > 모바일파트");
        ListView crumbs = h.main.findViewById(R.id.frag_contacts_lvDivHierarchy);
        // There are four entries: the top plus the three levels of the path, so entry 0 leads back
        // to the root.
        assertEquals(4, crumbs.getAdapter().getCount());
        crumbs.performItemClick(crumbs.getAdapter().getView(0, null, crumbs), 0, 0);
        waitForRows("경영지원팀/홍길동, 1001", "이엠씨");
    }

    @Test public void myDivisionRowListsMyColleagues() {
        tap(h, org, "경영지원팀");
        waitForRows("경영지원팀", "김영희/사원/1002", "홍길동/부장/1001");
    }

    @Test public void searchByNameNumberAndDivisionThroughTheServer() {
        search(R.id.frag_contacts_rbtnSerachByNameInOrg, "김");
        // A name hit shows rank and division path in place of the extension.
        waitForRows("김영희/사원/이엠씨 / 경영지원팀");
        search(R.id.frag_contacts_rbtnSerachByObjNameInOrg, "1201");
        waitForRows("이철수/과장/이엠씨 / 연구개발팀");
        search(R.id.frag_contacts_rbtnSerachByDivisionInOrg, "개발");
        // The division search leaves only matching division rows.
        waitForRows("연구개발팀");
        search(R.id.frag_contacts_rbtnSerachByDutyInOrg, "회계");
        // The duty search finds nothing, and the list shows the no-results text.
        assertTrue(h.visibleTexts().contains("검색 결과가 없습니다."));
    }

    @Test public void starredDivisionAndPersonAreListedInFavourites() {
        tap(h, org, "이엠씨");
        waitForRows("이엠씨", "경영지원팀", "연구개발팀");
        org.getAdapter().getView(position(org, "연구개발팀"), null, org)
                .findViewById(R.id.orgchart_item_division_ibtnFavorite).performClick();
        tap(h, org, "연구개발팀");
        waitForRows("이엠씨 > 연구개발팀", "모바일파트", "박민수/사원/1202", "이철수/과장/1201");
        tap(h, org, "박민수");
        // A colleague opens on a separate screen, which is ready when it is on top and shows the
        // name.
        assertTrue(h.waitFor(() -> h.topActivity() != h.main && h.visibleTexts().contains("박민수"), 10000));
        h.topActivity().findViewById(R.id.contact_info_btnFavorite).performClick();
        h.topActivity().findViewById(R.id.contact_info_btnBack).performClick();
        assertTrue(h.waitFor(() -> h.topActivity() == h.main, 10000));
        h.main.findViewById(R.id.frag_contacts_rbtContactsTypeFavorites).performClick();
        ListView fav = h.main.findViewById(R.id.frag_contacts_lvFavorites);
        h.waitFor(() -> rows(fav).size() == 2, 10000);
        // Favourites list the starred person first, then the starred division.
        assertEquals(Arrays.asList("박민수/사원/1202", "연구개발팀"), rows(fav));
    }

    /** After an org change (the user's own duty) the org tables are cached; the next start shows the root from them. */
    @Test public void laterStartAfterAnOrgChangeShowsTheRoot() {
        h.runsViewAnimations = true;
        tap(h, org, "경영지원팀");
        // Tapping the user's own entry opens MyInfoActivity rather than the contact screen used
        // for colleagues.
        tap(h, org, "홍길동");
        com.melridex.synapse.MiscContactInfo.MyInfoActivity my =
                h.waitForActivity(com.melridex.synapse.MiscContactInfo.MyInfoActivity.class, 10000);
        assertTrue(h.waitFor(() -> my.findViewById(R.id.my_info_btnEdit).isShown(), 10000));
        my.findViewById(R.id.my_info_btnEdit).performClick();
        assertTrue(h.waitFor(() -> my.findViewById(R.id.my_info_btnDone).isEnabled(), 10000));
        AppHarness.setText(my, R.id.my_info_edit_footer_etDuty, "인사 총괄");
        my.findViewById(R.id.my_info_btnDone).performClick();
        // Saving is finished once Back is enabled again and no dialog is shown.
        assertTrue(h.waitFor(() -> my.findViewById(R.id.my_info_btnBack).isEnabled() && AppHarness.shownDialog() == null, 10000));
        my.findViewById(R.id.my_info_btnBack).performClick();
        assertTrue(h.waitFor(() -> h.topActivity() == h.main, 10000));
        // back to the top: its refresh sees the new org version and fetches the tables
        h.main.findViewById(R.id.actbar_contacts_btnBack).performClick();
        waitForRows("경영지원팀/홍길동, 1001", "이엠씨");
        // Closing ends the first run, so the new harness below starts from what that run stored.
        h.close();

        h = new AppHarness();
        h.startService();
        h.loginSavedToTabs();
        h.selectTab(MainActivity.TAB_ID_CONTACTS);
        org = h.main.findViewById(R.id.frag_contacts_lvOrgChart);
        // A fixed idle lets the start-up refresh run before the rows are compared.
        h.idle(1000);
        waitForRows("경영지원팀/홍길동, 1001", "이엠씨");
    }
}
