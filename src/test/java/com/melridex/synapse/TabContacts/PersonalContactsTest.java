package com.melridex.synapse.TabContacts;

import static com.melridex.synapse.TabContacts.OrgChartTest.rows;
import static org.junit.Assert.assertEquals;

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

    @Test public void listedByKoreanInitialAndFilteredWhileTyping() {
        h = new AppHarness();
        addDeviceContact(h, "김민준", "010-2000-0001");
        addDeviceContact(h, "나영석", "010-2000-0002");
        addDeviceContact(h, "Alice", "010-2000-0003");
        addDeviceContact(h, "강하늘", "010-2000-0004");
        h.startService();
        h.signInToTabs();
        OrgChartTest.openOrgChart(h);
        h.main.findViewById(R.id.frag_contacts_rbtContactsTypePersonal).performClick();
        ListView names = h.main.findViewById(R.id.frag_contacts_lvNames);
        h.waitFor(() -> rows(names).contains("4개의 연락처"), 3000);
        // the first row is the user's own number (none here)
        assertEquals(Arrays.asList("", "ㄱ/2", "강하늘", "김민준", "ㄴ/1", "나영석", "A/1", "Alice", "4개의 연락처"), rows(names));

        h.main.findViewById(R.id.actbar_contacts_btnSearch2).performClick();
        ((EditText) h.main.findViewById(R.id.frag_contacts_etSearch)).setText("ㄱ");
        h.waitFor(() -> rows(names).contains("2개의 연락처"), 2000);
        assertEquals(Arrays.asList("강하늘", "김민준", "2개의 연락처"), rows(names));
        ((EditText) h.main.findViewById(R.id.frag_contacts_etSearch)).setText("나영");
        h.waitFor(() -> rows(names).contains("1개의 연락처"), 2000);
        assertEquals(Arrays.asList("나영석", "1개의 연락처"), rows(names));
    }
}
