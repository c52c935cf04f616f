package com.melridex.synapse.TabContacts;

import static com.melridex.synapse.TabContacts.OrgChartTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.EditText;
import android.widget.ListView;

import com.melridex.synapse.AppHarness;
import com.melridex.synapse.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The personal contacts of the Contacts tab: the phone's contacts, imported at the first start. */
@RunWith(RobolectricTestRunner.class)
public class PersonalContactsTest {
    private AppHarness h;

    @After public void tearDown() { h.close(); }

    /** A contact saved in the phone's contacts app: a name and a mobile number. */
    public static void addDeviceContact(AppHarness h, String name, String number) {
        ContentResolver cr = h.app.getContentResolver();
        long raw = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, raw);
        v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        v.put(StructuredName.DISPLAY_NAME, name);
        cr.insert(Data.CONTENT_URI, v);
        v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, raw);
        v.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        v.put(Phone.NUMBER, number);
        v.put(Phone.TYPE, Phone.TYPE_MOBILE);
        cr.insert(Data.CONTENT_URI, v);
    }

    /** The contacts tab's personal list. */
    private static void openPersonal(AppHarness h) {
        OrgChartTest.openOrgChart(h);
        h.main.findViewById(R.id.frag_contacts_rbtContactsTypePersonal).performClick();
    }

    /** The phone holds 김민준 and Alice; the app starts, signs in and lists them as personal contacts. */
    private void openPersonalWithTwoContacts() {
        h = new AppHarness();
        addDeviceContact(h, "김민준", "010-2000-0001");
        addDeviceContact(h, "Alice", "010-2000-0003");
        h.startService();
        h.signInToTabs();
        openPersonal(h);
        assertTrue(h.waitFor(() -> rows(h.main.findViewById(R.id.frag_contacts_lvNames)).contains("2개의 연락처"), 10000));
    }

    /**
     * The device's contacts listed by Korean initial and filtered while typing: sections fold the
     * doubled initials (ㄲ under ㄱ), Latin is upper-cased, others go under "#"; the search keeps them apart.
     */
    @Test public void listedByKoreanInitialAndFilteredWhileTyping() {
        h = new AppHarness();
        addDeviceContact(h, "꽃님", "010-2000-0011");
        addDeviceContact(h, "김민준", "010-2000-0001");
        addDeviceContact(h, "alice", "010-2000-0003");
        addDeviceContact(h, "7번 출구", "010-2000-0007");
        h.startService();
        h.signInToTabs();
        openPersonal(h);
        ListView names = h.main.findViewById(R.id.frag_contacts_lvNames);
        h.waitFor(() -> rows(names).contains("4개의 연락처"), 10000);
        assertEquals(Arrays.asList("", "ㄱ/2", "김민준", "꽃님", "A/1", "alice", "#/1", "7번 출구", "4개의 연락처"), rows(names));

        h.main.findViewById(R.id.actbar_contacts_btnSearch2).performClick();
        EditText search = h.main.findViewById(R.id.frag_contacts_etSearch);
        search.setText("ㄲ");
        h.waitFor(() -> rows(names).contains("1개의 연락처"), 10000);
        assertEquals(Arrays.asList("꽃님", "1개의 연락처"), rows(names));
        search.setText("ㄱㅁ");
        h.waitFor(() -> rows(names).contains("김민준"), 10000);
        assertEquals(Arrays.asList("김민준", "1개의 연락처"), rows(names));
        search.setText("민준");
        h.waitFor(() -> rows(names).equals(Arrays.asList("김민준", "1개의 연락처")), 10000);
        assertEquals(Arrays.asList("김민준", "1개의 연락처"), rows(names));
        search.setText("ALI");
        h.waitFor(() -> rows(names).contains("alice"), 10000);
        assertEquals(Arrays.asList("alice", "1개의 연락처"), rows(names));
    }

    /** The by-group view: searching by group offers the list's groups; the chosen one lists its contacts. */
    @Test public void listedByGroupThroughTheGroupChooser() {
        openPersonalWithTwoContacts();

        h.main.findViewById(R.id.actbar_contacts_btnSearch2).performClick();
        h.main.findViewById(R.id.frag_contacts_rbtnSerachByGroupInPersonal).performClick();
        android.app.AlertDialog chooser = (android.app.AlertDialog) AppHarness.shownDialog();
        ListView groupChoices = chooser.getListView();
        assertEquals(Arrays.asList("그룹 없음"), rows(groupChoices));
        groupChoices.performItemClick(groupChoices.getAdapter().getView(0, null, groupChoices), 0, 0);
        ListView groups = h.main.findViewById(R.id.frag_contacts_lvGroups);
        assertTrue(h.waitFor(() -> groups.isShown() && rows(groups).contains("2개의 연락처"), 10000));
        assertEquals(Arrays.asList("그룹 없음/2", "김민준", "Alice", "2개의 연락처"), rows(groups));
    }

    /** At a later start the list is read from the app's store as it was left (not imported again on top). */
    @Test public void aLaterStartKeepsTheListAsItWas() {
        openPersonalWithTwoContacts();

        h.close();
        h = new AppHarness();
        h.startService();
        h.loginSavedToTabs();
        openPersonal(h);
        ListView names = h.main.findViewById(R.id.frag_contacts_lvNames);
        h.idle(2000);
        h.waitFor(() -> rows(names).contains("2개의 연락처"), 10000); // the list is read off the UI thread
        assertEquals(Arrays.asList("", "ㄱ/1", "김민준", "A/1", "Alice", "2개의 연락처"), rows(names));
        assertEquals(2, h.service.getMainDBHelper().getAllDevContactItems().size());
    }

    /** A phone contact already in the list, added again from its detail screen, is refused, not stored twice. */
    @Test public void aStoredPhoneContactIsNotAddedASecondTime() {
        h = new AppHarness();
        h.runsViewAnimations = true;
        addDeviceContact(h, "김민준", "010-2000-0001");
        h.startService();
        h.signInToTabs();
        openPersonal(h);
        ListView names = h.main.findViewById(R.id.frag_contacts_lvNames);
        assertTrue(h.waitFor(() -> rows(names).contains("1개의 연락처"), 10000));
        OrgChartTest.tap(h, names, "김민준");
        assertTrue(h.waitFor(() -> h.topActivity() instanceof com.melridex.synapse.MiscContactInfo.ContactInfoActivity, 10000));
        h.idle(1000);
        h.topActivity().findViewById(R.id.contact_info_btnAdd).performClick();
        android.app.Activity add = h.waitForActivity(com.melridex.synapse.MiscContactInfo.NewContactActivity.class, 10000);
        add.findViewById(R.id.new_contact_btnDone).performClick();
        h.idle(500);
        assertEquals("이미 저장된 이메일 주소입니다: '김민준'", AppHarness.lastToast());
        assertEquals(1, h.service.getMainDBHelper().getAllDevContactItems().size());
    }

    /** The tabs ended (Back) and built again while the app runs: a contact added on the phone then is listed. */
    @Test public void aPhoneContactAddedAfterTheTabsWereBuiltAgainIsListed() {
        h = new AppHarness();
        addDeviceContact(h, "김민준", "010-2000-0001");
        h.startService();
        h.signInToTabs();
        openPersonal(h);
        assertTrue(h.waitFor(() -> rows(h.main.findViewById(R.id.frag_contacts_lvNames)).contains("1개의 연락처"), 10000));

        h.main.finish();
        h.step();
        h.loginSavedToTabs();
        OrgChartTest.openOrgChart(h);
        assertTrue(h.waitFor(() -> h.main.getContactsFragment().isPersonalContactsLoaded(), 10000));
        h.main.findViewById(R.id.frag_contacts_rbtContactsTypePersonal).performClick();
        ListView names = h.main.findViewById(R.id.frag_contacts_lvNames);
        assertTrue(h.waitFor(() -> rows(names).contains("1개의 연락처"), 10000));
        addDeviceContact(h, "Alice", "010-2000-0003");
        assertTrue(h.waitFor(() -> rows(names).contains("2개의 연락처"), 10000));
    }
}
