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
        OrgChartTest.openOrgChart(h);
        h.main.findViewById(R.id.frag_contacts_rbtContactsTypePersonal).performClick();
        ListView names = h.main.findViewById(R.id.frag_contacts_lvNames);
        h.waitFor(() -> rows(names).contains("4개의 연락처"), 3000);
        assertEquals(Arrays.asList("", "ㄱ/2", "김민준", "꽃님", "A/1", "alice", "#/1", "7번 출구", "4개의 연락처"), rows(names));

        h.main.findViewById(R.id.actbar_contacts_btnSearch2).performClick();
        EditText search = h.main.findViewById(R.id.frag_contacts_etSearch);
        search.setText("ㄲ");
        h.waitFor(() -> rows(names).contains("1개의 연락처"), 2000);
        assertEquals(Arrays.asList("꽃님", "1개의 연락처"), rows(names));
        search.setText("ㄱㅁ");
        h.waitFor(() -> rows(names).contains("김민준"), 2000);
        assertEquals(Arrays.asList("김민준", "1개의 연락처"), rows(names));
        search.setText("민준");
        h.waitFor(() -> rows(names).equals(Arrays.asList("김민준", "1개의 연락처")), 2000);
        assertEquals(Arrays.asList("김민준", "1개의 연락처"), rows(names));
        search.setText("ALI");
        h.waitFor(() -> rows(names).contains("alice"), 2000);
        assertEquals(Arrays.asList("alice", "1개의 연락처"), rows(names));
    }

    /** The by-group view: searching by group offers the list's groups; the chosen one lists its contacts. */
    @Test public void listedByGroupThroughTheGroupChooser() {
        h = new AppHarness();
        addDeviceContact(h, "김민준", "010-2000-0001");
        addDeviceContact(h, "Alice", "010-2000-0003");
        h.startService();
        h.signInToTabs();
        OrgChartTest.openOrgChart(h);
        h.main.findViewById(R.id.frag_contacts_rbtContactsTypePersonal).performClick();
        h.waitFor(() -> rows(h.main.findViewById(R.id.frag_contacts_lvNames)).contains("2개의 연락처"), 3000);

        h.main.findViewById(R.id.actbar_contacts_btnSearch2).performClick();
        h.main.findViewById(R.id.frag_contacts_rbtnSerachByGroupInPersonal).performClick();
        android.app.AlertDialog chooser = (android.app.AlertDialog) AppHarness.shownDialog();
        ListView groupChoices = chooser.getListView();
        assertEquals(Arrays.asList("그룹 없음"), rows(groupChoices));
        groupChoices.performItemClick(groupChoices.getAdapter().getView(0, null, groupChoices), 0, 0);
        ListView groups = h.main.findViewById(R.id.frag_contacts_lvGroups);
        assertTrue(h.waitFor(() -> groups.isShown() && rows(groups).contains("2개의 연락처"), 2000));
        assertEquals(Arrays.asList("그룹 없음/2", "김민준", "Alice", "2개의 연락처"), rows(groups));
    }
}
