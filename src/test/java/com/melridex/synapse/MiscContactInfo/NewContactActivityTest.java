/*
 * Drives the contact flow end to end under Robolectric. setUp signs in, opens the org chart,
 * expands one team and taps a colleague until ContactInfoActivity is on top, so every test starts
 * on that detail screen. The helpers add the colleague to the app's own contacts with a typed
 * group, look in the detail list for a row ending in "/group", return to the main activity and
 * switch the contacts tab to favourites. The tests check two things: an edited group survives
 * reopening the contact from favourites, and taking the star off a contact saved without a group
 * removes it from the contacts table.
 */
package com.melridex.synapse.MiscContactInfo;

import static com.melridex.synapse.TabContacts.OrgChartTest.rows;
import static com.melridex.synapse.TabContacts.OrgChartTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.melridex.synapse.AppHarness;
import com.melridex.synapse.R;
import com.melridex.synapse.TabContacts.OrgChartTest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** A colleague added to the user's own contacts (NewContactActivity), then edited and removed. */
@RunWith(RobolectricTestRunner.class)
public class NewContactActivityTest {
    private AppHarness h;

    @Before public void setUp() {
        h = new AppHarness();
        // View animations run here, so screens may not be ready at once; the waits on isEnabled()
        // below cover that.
        h.runsViewAnimations = true;
        h.startService();
        h.signInToTabs();
        ListView org = OrgChartTest.openOrgChart(h);
        tap(h, org, "경영지원팀");
        // The tap on the colleague needs the expanded team, so the test waits for the three rows
        // first.
        h.waitFor(() -> rows(org).size() == 3, 10000);
        tap(h, org, "김영희");
        assertTrue(h.waitFor(() -> h.topActivity() instanceof ContactInfoActivity, 10000));
        // Gives the detail screen time to finish loading before a test touches its buttons.
        h.idle(1000);
    }

    @After public void tearDown() { h.close(); }

    /** The detail screen's add button, the group typed, saved. */
    private void addToMyContacts(String group) {
        h.topActivity().findViewById(R.id.contact_info_btnAdd).performClick();
        NewContactActivity add = h.waitForActivity(NewContactActivity.class, 10000);
        AppHarness.setText(add, R.id.new_contact_edit_footer_etGroup, group);
        add.findViewById(R.id.new_contact_btnDone).performClick();
        assertTrue(h.waitFor(() -> h.topActivity() instanceof ContactInfoActivity, 10000));
    }

    private boolean showsGroup(String group) {
        // A row matches only when it ends with a slash and then the group, so "동료" matches
        // ".../동료" but not a field that merely ends in those letters.
        return rows(h.topActivity().findViewById(R.id.contact_info_lvContent)).stream().anyMatch(r -> r.endsWith("/" + group));
    }

    private void back() {
        // Back is clicked only once it is enabled. The method returns only when the main activity
        // is on top again, so callers can use h.main straight after.
        assertTrue(h.waitFor(() -> h.topActivity().findViewById(R.id.contact_info_btnBack).isEnabled(), 10000));
        h.topActivity().findViewById(R.id.contact_info_btnBack).performClick();
        assertTrue(h.waitFor(() -> h.topActivity() == h.main, 10000));
    }

    private ListView favourites() {
        h.main.findViewById(R.id.frag_contacts_rbtContactsTypeFavorites).performClick();
        ListView fav = h.main.findViewById(R.id.frag_contacts_lvFavorites);
        // Gives the favourites list time to fill after the switch.
        h.idle(500);
        return fav;
    }

    @Test public void savedWithAGroupEditedAndListedInFavourites() {
        addToMyContacts("동료");
        assertTrue(showsGroup("동료"));
        h.topActivity().findViewById(R.id.contact_info_btnEdit).performClick();
        assertTrue(h.waitFor(() -> h.topActivity().findViewById(R.id.contact_info_btnDone).isEnabled(), 10000));
        AppHarness.setText(h.topActivity(), R.id.contact_info_edit_footer_etGroup, "친구");
        h.topActivity().findViewById(R.id.contact_info_btnDone).performClick();
        assertTrue(h.waitFor(() -> showsGroup("친구") && AppHarness.shownDialog() == null, 10000));
        back();

        ListView fav = favourites();
        // The saved colleague is the only favourites row.
        assertEquals(Arrays.asList("김영희/사원/1002"), rows(fav));
        // opened again, the edit was kept in the app's own contacts
        tap(h, fav, "김영희");
        assertTrue(h.waitFor(() -> h.topActivity() instanceof ContactInfoActivity && showsGroup("친구"), 10000));
    }

    @Test public void unstarredWithoutAGroupIsDeleted() {
        // An empty group is typed, so the contact is saved with no group.
        addToMyContacts("");
        // Tapping the star takes the new contact out of favourites; together with the empty group,
        // this is the case the test expects to delete it.
        h.topActivity().findViewById(R.id.contact_info_btnFavorite).performClick();
        back();
        assertEquals(Collections.emptyList(), rows(favourites()));
        // A lookup by the colleague's address in the contacts table returns null once the record
        // is gone.
        assertNull(h.service.getPersonDBAccessor().getPersonByEmailAddrFromContacts("kim@emc1.example"));
    }
}
