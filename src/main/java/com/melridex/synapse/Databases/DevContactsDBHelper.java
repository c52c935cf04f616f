/*
 * Reads contacts from the Android contacts provider through the context's ContentResolver and
 * copies them into the app's Person, PersonItem and Photo objects. Most lookups follow the same
 * chain. A Contacts row gives the contact id, lookup key and display name. The first RawContacts
 * row for that contact gives a raw id. That raw id then keys the queries for the thumbnail data
 * row, the phone rows and the email rows. The phone searches run the other way: they scan every
 * phone row, compare normalized numbers, and map a matching raw contact back to its aggregate
 * contact id. The only state kept between calls is the context and a volatile flag that can abort
 * getAllPersonItems part-way through a scan.
 */
package com.melridex.synapse.Databases;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.DisplayPhoto;
import android.provider.ContactsContract.RawContacts;

import com.melridex.neutron.android.SystemInfo;
import com.melridex.synapse.Databases.Contact.Person;
import com.melridex.synapse.Databases.Contact.PersonItem;
import com.melridex.synapse.Databases.Contact.Photo;
import com.melridex.synapse.R;
import com.melridex.synapse.Utilities.SynapseUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Nothing is cached here, so every public method runs fresh provider queries. On the normal path,
 * each method closes the cursors it opens before it returns.
 */
public class DevContactsDBHelper {


    /**
     * This is the single route to the provider, and also supplies the resources used for phone
     * type labels and the localized mobile, home, fax, work and pager titles.
     */
    private Context mContext;
    /**
     * The field is volatile so that a write from another thread through enableGetAllPersonItems is
     * seen at the next row check inside getAllPersonItems. It starts false, so getAllPersonItems
     * returns null for any non-empty contact list until this is set to true.
     */
    private volatile boolean mIsGetAllPersonItemsEnalbed;



    /**
     * Only stores the context; no query runs until a method is called.
     */
    public DevContactsDBHelper(Context context) {

        mContext = context;
    }



    /**
     * Returns the photo-mimetype Data rows of one raw contact with a fixed 23-column projection,
     * so callers can read by position: index 17 is DATA14, the photo file id, and index 18 is
     * DATA15, the thumbnail blob. findPhotoFileId and openLowQualityDisplayPhoto hard-code those
     * two indexes, so inserting or reordering columns above them would make both read the wrong
     * data. The caller owns the returned cursor and must close it.
     */
    private Cursor createPhotoCursor(long rawContactId) {

        final Cursor cursor = mContext.getContentResolver().query(
            Data.CONTENT_URI,
            new String[] {
                    Data._ID,                   // 0
                    Data.RAW_CONTACT_ID,        // 1
                    Data.MIMETYPE,              // 2
                    Data.IS_PRIMARY,            // 3
                    Data.DATA1,                 // 4
                    Data.DATA2,                 // 5
                    Data.DATA3,                 // 6
                    Data.DATA4,                 // 7
                    Data.DATA5,                 // 8
                    Data.DATA6,                 // 9
                    Data.DATA7,                 // 10
                    Data.DATA8,                 // 11
                    Data.DATA9,                 // 12
                    Data.DATA10,                // 13
                    Data.DATA11,                // 14
                    Data.DATA12,                // 15
                    Data.DATA13,                // 16
                    Data.DATA14,                // 17    photo file id
                    Data.DATA15,                // 18    photo blob
                    Data.SYNC1,                 // 19
                    Data.SYNC2,                 // 20
                    Data.SYNC3,                 // 21
                    Data.SYNC4,                 // 22
            },
            Data.RAW_CONTACT_ID + "=? AND " +
            Data.MIMETYPE + "=?",
            new String[] { String.valueOf(rawContactId), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE },
            null);

        return cursor;
    }

    /**
     * getAllPersonItems must be preceded by a call with true, or it gives back null. Calling with
     * false from another thread while that method is scanning makes the running scan stop at its
     * next row and return null.
     */
    public void enableGetAllPersonItems(boolean enable) {

        mIsGetAllPersonItemsEnalbed = enable;
    }

    /**
     * Fills the given item in place from the contact whose id is already stored in it: lookup key,
     * raw id, name, thumbnail, a typed phone list and the first email. It returns true on every
     * path, including when no contact has that id, in which case the item is left untouched.
     */
    public boolean fillPersonItem(PersonItem person) {

        Cursor c = mContext.getContentResolver().query(
            ContactsContract.Contacts.CONTENT_URI,
            null,
            ContactsContract.Contacts._ID + " = ?",
            new String[] {String.valueOf(person.getDevContactID())},
            null);

        // The result of moveToFirst is ignored. isAfterLast is true on an empty cursor, so the
        // whole fill is skipped when the id matches no contact.
        c.moveToFirst();
        if ( c.isAfterLast() == false) {

            // Every item filled by this class gets -1 as its local database id, whatever value it
            // held before.
            person.setLocalDBID(-1);

            int columnIndex;
            columnIndex = c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
            String lookupKey = c.getString(columnIndex);
            person.setLookupKey(lookupKey);


            // rawID is local and stays empty if the contact has no raw contact row. The phone and
            // email queries below are keyed by this local value, not by the raw id already stored
            // in the item.
            String rawID = "";
            // find rawID
            Cursor rawContactCursor = mContext.getContentResolver().query(
                    RawContacts.CONTENT_URI,
                    new String[] {RawContacts._ID},
                    RawContacts.CONTACT_ID+"=?",
                    new String[] {String.valueOf(person.getDevContactID())},
                    null);

            // Only the first raw contact is used. For a contact aggregated from several raw
            // contacts, the phones and email come from that one raw contact alone. The id is read
            // as an int and then turned into a string.
            boolean value = rawContactCursor.moveToFirst();
            if (value) {

                int rawContactIdIndex = rawContactCursor.getColumnIndex(RawContacts._ID);
                int intRawID = rawContactCursor.getInt(rawContactIdIndex);
                rawID = String.valueOf(intRawID);

                person.setRawID(rawID);
            }
            rawContactCursor.close();


            String name;
            name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            // A null display name becomes an empty string here and in getAllPersonItems.
            // getAllPeople, getSimplePerson, setNewPerson and setRenewPerson store the null as it
            // is.
            if (name == null) name = "";
            person.setName(name);

            // getRawID can also be non-null from an earlier fill when no raw contact row was found
            // on this call, so the thumbnail lookup may use that stored id.
            if (person.getRawID() != null) {
                InputStream photoStream = openLowQualityDisplayPhoto(Long.parseLong(person.getRawID()));
                // A null stream means there is no photo row or no blob. In that case the item's
                // existing photo is kept, not cleared.
                if (photoStream != null) {

                    byte[] data = null;
                    try {

                        // Copies the stream in 1024-byte chunks. For example, a 2500-byte
                        // thumbnail is read as 1024, 1024 and 452 bytes, and read then returns -1.
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                        int i;
                        byte[] smallBuffer = new byte[1024];
                        while ((i = photoStream.read(smallBuffer)) != -1) {
                            buffer.write(smallBuffer, 0, i);
                        }
                        buffer.flush();
                        buffer.close();

                        photoStream.close();

                        data = buffer.toByteArray();
                    } catch (IOException e) {

                        e.printStackTrace();
                        // After a read failure the item still gets a Photo object, but its small
                        // image is null.
                        data = null;
                    }

                    Photo photo = new Photo();
                    photo.setSmallImage(data);

                    person.setPhoto(photo);
                }
            }

            // Phone number
            String cnumber = "";
            // A null projection returns every phone column. Only DATA and TYPE are read below.
            Cursor phonesCursor = mContext.getContentResolver().query(
                    Phone.CONTENT_URI,
                    null,
                    Phone.RAW_CONTACT_ID + " = ?",
                    new String[] {rawID},
                    null);

            // A new list is built on each call, so phones from an earlier fill are replaced, not
            // merged.
            ArrayList<PersonItem.CNumber> cnumberArray = new ArrayList<>();

            phonesCursor.moveToFirst();
            while (phonesCursor.isAfterLast() == false) {

                int phoneNumberIndex = phonesCursor.getColumnIndex(Phone.DATA);
                int phoneTypeIndex = phonesCursor.getColumnIndex(Phone.TYPE);
                cnumber = phonesCursor.getString(phoneNumberIndex);
                int type = phonesCursor.getInt(phoneTypeIndex);

                // The platform label is only used when the type falls through to the last branch
                // below.
                String label = (String) Phone.getTypeLabel(mContext.getResources(), type, "");


                PersonItem.CNumber cNumberObj = new PersonItem.CNumber();
                // Maps the provider type to a short code and a localized title. Mobile and main
                // both become mobi; the three fax types become fax; pager and work pager become
                // page. Every other type, custom included, becomes gene with the platform label.
                // For example, TYPE_WORK_PAGER is stored as page with the pager title.
                if (type == Phone.TYPE_MOBILE ||
                    type == Phone.TYPE_MAIN) {
                    cNumberObj.type = "mobi";
                    cNumberObj.title = mContext.getString(R.string.text_mobile);
                }
                else if (type == Phone.TYPE_HOME) {
                    cNumberObj.type = "home";
                    cNumberObj.title = mContext.getString(R.string.text_home);
                }
                else if (type == Phone.TYPE_FAX_HOME ||
                         type == Phone.TYPE_FAX_WORK ||
                         type == Phone.TYPE_OTHER_FAX) {
                    cNumberObj.type = "fax";
                    cNumberObj.title = mContext.getString(R.string.text_fax);
                }
                else if (type == Phone.TYPE_WORK) {
                    cNumberObj.type = "work";
                    cNumberObj.title = mContext.getString(R.string.text_work);
                }
                else if (type == Phone.TYPE_PAGER ||
                         type == Phone.TYPE_WORK_PAGER) {
                    cNumberObj.type = "page";
                    cNumberObj.title = mContext.getString(R.string.text_pager);
                }
                else {
                    cNumberObj.type = "gene";
                    cNumberObj.title = label;
                }

                // The number is stored exactly as it appears in the DATA column, without
                // normalization.
                cNumberObj.cnumber = cnumber;
                cnumberArray.add(cNumberObj);

                phonesCursor.moveToNext();
            }
            phonesCursor.close();

            person.setCNumberArray(cnumberArray);

            // Email
            Cursor emailsCursor = mContext.getContentResolver().query(
                    Email.CONTENT_URI,
                    null,
                    Email.RAW_CONTACT_ID + " = ?",
                    new String[] {rawID},
                    null);

            String emailAddress = "";

            emailsCursor.moveToFirst();
            // Only the first email row is used, and a null address becomes an empty string. With
            // no email rows, the item's email address keeps whatever it held before.
            if (emailsCursor.isAfterLast() == false) {

                int emailIndex = emailsCursor.getColumnIndex(Email.DATA);
                emailAddress = emailsCursor.getString(emailIndex);
                if (emailAddress == null) {

                    emailAddress = "";
                }

                person.setEmailAddr(emailAddress);
            }
            emailsCursor.close();

        }

        c.close();
        return true;
    }

    /**
     * Reads DATA14 of the first photo row. fileId is null only when the raw contact has no photo
     * row, so a result of 0 stands for "no photo row", and openHighQualityDisplayPhoto treats 0
     * that way.
     */
    public int findPhotoFileId(long rawContactId) {

        final Cursor cursor = createPhotoCursor(rawContactId);
        Integer fileId = null;
        if (cursor.moveToFirst()) {
            fileId = cursor.getInt(17);
        }
        cursor.close();

        return fileId == null ? 0 : fileId;
    }

    /**
     * Returns every contact id in the provider's cursor order, or an empty list when there are
     * none. The display name column is projected, with its name chosen by SDK level, but it is
     * never read.
     */
    public LinkedList<Long> getAllContactID() {

        LinkedList<Long> contactIDList = new LinkedList<Long>();

        Cursor cursor = mContext.getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI,
                new String[] {
                    ContactsContract.Contacts._ID,

                    SystemInfo.Version.sdkAboveOrEqual(
                            Build.VERSION_CODES.HONEYCOMB) ?
                                ContactsContract.Contacts.DISPLAY_NAME_PRIMARY :
                                ContactsContract.Contacts.DISPLAY_NAME,
                },
                null,
                null,
                null);

        // A zero count skips the column lookup and the loop, which leaves the list empty.
        int contactsCount = cursor.getCount();
        if (contactsCount > 0) {

            int columnIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);

            long contactID = 0;
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {

                contactID = cursor.getLong(columnIndex);
                contactIDList.add(contactID);
                cursor.moveToNext();
            }
        }
        cursor.close();

        return contactIDList;
    }

    /**
     * Runs a full query with a null projection just to read the row count.
     */
    public int getAllContactsCount() {

        Cursor cursor = mContext.getContentResolver().query(
            ContactsContract.Contacts.CONTENT_URI,
            null,
            null,
            null,
            null);

        int result =  cursor.getCount();

        cursor.close();

        return result;
    }

    /**
     * Builds a complete Person for every contact. Each contact costs up to four more queries (raw
     * contact, thumbnail, phones and email), so 50 contacts mean up to 201 provider queries in
     * total. Unlike fillPersonItem, every phone entry gets the gene type here.
     */
    public LinkedList<Person> getAllPeople() {

        LinkedList<Person> peopleList = new LinkedList<Person>();

        Cursor cursor = mContext.getContentResolver().query(
            ContactsContract.Contacts.CONTENT_URI,
            null,
            null,
            null,
            null);

        int contactsCount = cursor.getCount();
        if (contactsCount > 0) {

            int columnIndex;
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {

                // A new Person is created for each row, so no raw id, photo or email carries over
                // from the previous contact.
                Person person = new Person();

                person.setLocalDBID(-1);

                columnIndex = cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
                String lookupKey = cursor.getString(columnIndex);

                long deviceContactID;
                columnIndex =  cursor.getColumnIndex(ContactsContract.Contacts._ID);
                deviceContactID = cursor.getLong(columnIndex);
                person.setDevContactID(deviceContactID);
                person.setLookupKey(lookupKey);

                // Reset to empty for each contact. When no raw contact row exists, the phone and
                // email queries for this contact run with this empty value.
                String rawID = "";
                // find rawID
                Cursor rawContactCursor = mContext.getContentResolver().query(
                        RawContacts.CONTENT_URI,
                        new String[] {RawContacts._ID},
                        RawContacts.CONTACT_ID+"=?",
                        new String[] {String.valueOf(deviceContactID)},
                        null);

                        if (rawContactCursor.moveToFirst()) {

                            int rawContactIdIndex = rawContactCursor.getColumnIndex(RawContacts._ID);
                            int intRawID = rawContactCursor.getInt(rawContactIdIndex);
                            rawID = String.valueOf(intRawID);

                            person.setRawID(rawID);
                        }

                rawContactCursor.close();


                String name;

                columnIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                name = cursor.getString(columnIndex);
                // The name may be stored as null here, unlike in fillPersonItem.
                person.setName(name);

                if (person.getRawID() != null) {
                    InputStream photoStream = openLowQualityDisplayPhoto(Long.parseLong(person.getRawID()));
                    if (photoStream != null) {

                        // Same chunked copy as in fillPersonItem. A read failure still attaches a
                        // Photo whose small image is null.
                        byte[] data = null;
                        try {

                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                            int i;
                            byte[] smallBuffer = new byte[1024];
                            while ((i = photoStream.read(smallBuffer)) != -1) {
                                buffer.write(smallBuffer, 0, i);
                            }
                            buffer.flush();
                            buffer.close();

                            photoStream.close();

                            data = buffer.toByteArray();
                        } catch (IOException e) {

                            e.printStackTrace();
                            data = null;
                        }

                        Photo photo = new Photo();
                        photo.setSmallImage(data);

                        person.setPhoto(photo);
                    }
                }

                // Phone number
                String cnumber = "";
                Cursor phonesCursor = mContext.getContentResolver().query(
                        Phone.CONTENT_URI,
                        null,
                        Phone.RAW_CONTACT_ID + " = ?",
                        new String[] {rawID},
                        null);

                ArrayList<PersonItem.CNumber> cnumberArray = new ArrayList<PersonItem.CNumber>();

                int phoneNumberIndex;
                int phoneTypeIndex;

                phonesCursor.moveToFirst();
                while (phonesCursor.isAfterLast() == false) {

                    phoneNumberIndex = phonesCursor.getColumnIndex(Phone.DATA);
                    phoneTypeIndex = phonesCursor.getColumnIndex(Phone.TYPE);
                    cnumber = phonesCursor.getString(phoneNumberIndex);
                    int type = phonesCursor.getInt(phoneTypeIndex);

                    String label = (String) Phone.getTypeLabel(mContext.getResources(), type, "");

                    PersonItem.CNumber cNumberObj = new PersonItem.CNumber();

                    // Every number is typed gene in this method, so the mobile, home, fax, work
                    // and pager mapping used by fillPersonItem is not applied.
                    cNumberObj.type = "gene";

                    // A type of 0 is TYPE_CUSTOM, whose user-entered text is in the LABEL column.
                    // Any other type uses the platform's label for that type.
                    if (type == 0) {
                        cNumberObj.title = phonesCursor.getString(phonesCursor.getColumnIndex(Phone.LABEL));
                    }
                    else {

                        cNumberObj.title = label;
                    }

                    cNumberObj.cnumber = cnumber;

                    cnumberArray.add(cNumberObj);

                    phonesCursor.moveToNext();
                }
                phonesCursor.close();

                person.setCNumberArray(cnumberArray);

                // Email
                String email = "";
                Cursor emailsCursor = mContext.getContentResolver().query(
                        Email.CONTENT_URI,
                        null,
                        Email.RAW_CONTACT_ID + " = ?",
                        new String[] {rawID},
                        null);

                emailsCursor.moveToFirst();
                // Only the first email row is used, and a null address is stored as null.
                if (emailsCursor.isAfterLast() == false) {

                    int emailIndex = emailsCursor.getColumnIndex(Email.DATA);
                    email = emailsCursor.getString(emailIndex);

                    person.setEmailAddr(email);
                }
                emailsCursor.close();

                peopleList.add(person);

                cursor.moveToNext();
            }
        }
        cursor.close();

        return  peopleList;
    }

    /**
     * Lighter scan than getAllPeople: it fills only id, lookup key, name, raw id and thumbnail,
     * with no phones or emails. It returns an empty list when there are no contacts. It returns
     * null when the flag is false at any row check, which includes the very first row when the
     * flag was never enabled.
     */
    public LinkedList<PersonItem> getAllPersonItems() {

        LinkedList<PersonItem> personItemsList = new LinkedList<PersonItem>();

        Cursor cursor = mContext.getContentResolver().query(
            ContactsContract.Contacts.CONTENT_URI,
            new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.LOOKUP_KEY,

                SystemInfo.Version.sdkAboveOrEqual(
                        Build.VERSION_CODES.HONEYCOMB) ?
                            ContactsContract.Contacts.DISPLAY_NAME_PRIMARY :
                            ContactsContract.Contacts.DISPLAY_NAME,
            },
            null,
            null,
            null);

        int contactsCount = cursor.getCount();

        if (contactsCount > 0) {

            long deviceContactID;

            // The projection is fixed, so the column indexes are resolved once instead of once per
            // row.
            int idIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
            int lookupKeyIndex = cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
            // The projection asks for DISPLAY_NAME_PRIMARY on newer SDKs, yet the index is looked
            // up by DISPLAY_NAME.
            int nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            String lookupKey;
            String name;

            cursor.moveToFirst();
            PersonItem personItem;
            Cursor rawContactCursor;
            while (cursor.isAfterLast() == false) {

                // reading was disabled meanwhile: the result is dropped
                if (mIsGetAllPersonItemsEnalbed == false) {

                    personItemsList = null;
                    break;
                }

                personItem = new PersonItem();

                personItem.setLocalDBID(-1);
                // The id and lookup key are read by the indexes cached above. Each row then runs
                // its own RawContacts query, and a thumbnail query when a raw id is found.
                deviceContactID = cursor.getLong(idIndex);
                personItem.setDevContactID(deviceContactID);
                lookupKey = cursor.getString(lookupKeyIndex);
                personItem.setLookupKey(lookupKey);

                name = cursor.getString(nameIndex);
                if (name == null) name = "";
                personItem.setName(name);

                // find rawID
                rawContactCursor = mContext.getContentResolver().query(
                        RawContacts.CONTENT_URI,
                        new String[] {RawContacts._ID},
                        RawContacts.CONTACT_ID+"=?",
                        new String[] {String.valueOf(deviceContactID)},
                        null);

                if (rawContactCursor.moveToFirst()) {

                    int rawContactIdIndex = rawContactCursor.getColumnIndex(RawContacts._ID);
                    int intRawID = rawContactCursor.getInt(rawContactIdIndex);
                    String rawID = String.valueOf(intRawID);
                    personItem.setRawID(rawID);

                }
                rawContactCursor.close();

                // getRawID is null here only when the raw contact query found no row, because each
                // PersonItem is created fresh.
                if (personItem.getRawID() != null) {
                    InputStream photoStream = openLowQualityDisplayPhoto(Long.parseLong(personItem.getRawID()));
                    if (photoStream != null) {

                        byte[] data = null;
                        try {

                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                            int i;
                            byte[] smallBuffer = new byte[1024];
                            while ((i = photoStream.read(smallBuffer)) != -1) {
                                buffer.write(smallBuffer, 0, i);
                            }
                            buffer.flush();
                            buffer.close();

                            photoStream.close();

                            data = buffer.toByteArray();
                        } catch (IOException e) {

                            // Unlike the other copies of this loop, data is not reset in the
                            // catch. It stays null because toByteArray is the last step in the
                            // try, so on failure setSmallImage is skipped below and the Photo
                            // keeps its default image.
                            e.printStackTrace();
                        }

                        Photo photo = new Photo();
                        if (data != null) {
                            photo.setSmallImage(data);
                        }

                        personItem.setPhoto(photo);
                    }
                }

                // The item is added whether or not a raw id or photo was found.
                personItemsList.add(personItem);

                cursor.moveToNext();
            }
        }
        cursor.close();

        return  personItemsList;
    }

    /**
     * Reads DATA1 of the first group membership row of the contact; for this mimetype that column
     * holds the group row id. A contact in several groups yields only the first row's group.
     * Long.MIN_VALUE is returned when there is no membership row. The boxed argument is unboxed by
     * Long.toString, so it must not be null.
     */
    public long getGroupIdFor(Long deviceContactID) {

        Cursor cursor = mContext.getContentResolver().query(
                Data.CONTENT_URI,
                new String[]{Data.DATA1},
                Data.MIMETYPE + " = ? AND " + Data.CONTACT_ID + " = ?",
                new String[]{GroupMembership.CONTENT_ITEM_TYPE, Long.toString(deviceContactID)},
                null);

        // The finally block closes the cursor on both return paths.
        try {
            if (cursor.moveToFirst())
                return cursor.getLong(0);
            else
                return Long.MIN_VALUE;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the TITLE of the Groups row with this id, or null when no row matches. It is the
     * second step after getGroupIdFor.
     */
    public String getGroupNameFor(long groupId) {

        Cursor cursor = mContext.getContentResolver().query(
                ContactsContract.Groups.CONTENT_URI,
                new String[] {ContactsContract.Groups.TITLE},
                ContactsContract.Groups._ID + " = ?",
                new String[] {Long.toString(groupId)},
                null);

        try {
            if (cursor.moveToFirst())
                return cursor.getString(0);
            else
                return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns null when the raw contact has no data rows or the query throws. Otherwise it returns
     * a photo URI built by appending the raw contact's aggregate contact id to the Contacts URI.
     */
    public Uri getPhotoUri(long rawContactId) {

        final Cursor cursor = mContext.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                null,
                ContactsContract.Data.RAW_CONTACT_ID + " = ?",
                new String[]{String.valueOf(rawContactId)},
                null);
        long contactId;
        // query can return null, and that case also returns null without building a URI.
        if (cursor != null) {
            try {
                // The first row gives the aggregate contact id. The cursor is closed in finally
                // before the URI is built.
                if (!cursor.moveToFirst()) {
                    return null;
                }
                contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
            } catch (Exception e) {

                e.printStackTrace();
                return null;
            } finally {
                cursor.close();
            }
        } else {
            return null;
        }
        final Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        return Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
    }

    /**
     * Returns null when no contact has this id. Otherwise it returns a Person filled the same way
     * as in getAllPeople: gene-typed phones, first email, and a thumbnail when a raw id is found.
     * searchPeopleByPhoneNumber calls this once per matching phone row.
     */
    public Person getSimplePerson(long deviceContactID) {

        Person person = null;

        Cursor cursor = mContext.getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI,
                null,
                ContactsContract.Contacts._ID + " = ?",
                new String[] {String.valueOf(deviceContactID)},
                null);

        int contactsCount = cursor.getCount();
        if (contactsCount > 0) {

            person = new Person();

            cursor.moveToFirst();
            if (cursor.isAfterLast() == false) {

                int columnIndex;

                // The passed id is stored directly, not read back from the cursor.
                person.setLocalDBID(-1);
                person.setDevContactID(deviceContactID);

                columnIndex = cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
                String lookupKey = cursor.getString(columnIndex);
                person.setLookupKey(lookupKey);

                columnIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                String name = cursor.getString(columnIndex);
                person.setName(name);

                // Stays empty when the contact has no raw contact row, and the phone and email
                // queries below then use this empty value.
                String rawID = "";
                // find rawID
                Cursor rawContactCursor = mContext.getContentResolver().query(
                        RawContacts.CONTENT_URI,
                        new String[] {RawContacts._ID},
                        RawContacts.CONTACT_ID+"=?",
                        new String[] {String.valueOf(person.getDevContactID())},
                        null);

                if (rawContactCursor.moveToFirst()) {

                    int rawContactIdIndex = rawContactCursor.getColumnIndex(RawContacts._ID);
                    int intRawID = rawContactCursor.getInt(rawContactIdIndex);
                    rawID = String.valueOf(intRawID);

                    person.setRawID(rawID);
                }
                rawContactCursor.close();

                if (person.getRawID() != null) {
                    InputStream photoStream = openLowQualityDisplayPhoto(Long.parseLong(person.getRawID()));
                    if (photoStream != null) {

                        // Same chunked copy as in getAllPeople. A failed read leaves a Photo with
                        // a null small image.
                        byte[] data = null;
                        try {

                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                            int i;
                            byte[] smallBuffer = new byte[1024];
                            while ((i = photoStream.read(smallBuffer)) != -1) {
                                buffer.write(smallBuffer, 0, i);
                            }
                            buffer.flush();
                            buffer.close();

                            photoStream.close();

                            data = buffer.toByteArray();
                        } catch (IOException e) {

                            e.printStackTrace();
                            data = null;
                        }

                        Photo photo = new Photo();
                        photo.setSmallImage(data);

                        person.setPhoto(photo);
                    }
                }

                // Phone number
                String cnumber = "";
                Cursor phonesCursor = mContext.getContentResolver().query(
                        Phone.CONTENT_URI,
                        null,
                        Phone.RAW_CONTACT_ID + " = ?",
                        new String[]{rawID},
                        null);

                ArrayList<PersonItem.CNumber> cnumberArray = new ArrayList<PersonItem.CNumber>();

                phonesCursor.moveToFirst();
                // The column indexes come from the projection, so reading them right after
                // moveToFirst is valid even when the cursor has no rows.
                int phoneNumberIndex = phonesCursor.getColumnIndex(Phone.DATA);
                int phoneTypeIndex = phonesCursor.getColumnIndex(Phone.TYPE);
                while (phonesCursor.isAfterLast() == false) {

                    int type = phonesCursor.getInt(phoneTypeIndex);
                    cnumber = phonesCursor.getString(phoneNumberIndex);

                    String label = (String) Phone.getTypeLabel(mContext.getResources(), type, "");

                    PersonItem.CNumber cNumberObj = new PersonItem.CNumber();

                    cNumberObj.type = "gene";

                    // Type 0 is TYPE_CUSTOM, so its title is taken from the LABEL column. Any
                    // other type uses the platform label.
                    if (type == 0) {
                        cNumberObj.title = phonesCursor.getString(phonesCursor.getColumnIndex(Phone.LABEL));
                    }
                    else {

                        cNumberObj.title = label;
                    }

                    cNumberObj.cnumber = cnumber;

                    cnumberArray.add(cNumberObj);

                    phonesCursor.moveToNext();
                }
                phonesCursor.close();

                person.setCNumberArray(cnumberArray);

                // Email
                String email = "";
                Cursor emailsCursor = mContext.getContentResolver().query(
                        Email.CONTENT_URI,
                        null,
                        Email.RAW_CONTACT_ID + " = ?",
                        new String[] {rawID},
                        null);

                emailsCursor.moveToFirst();
                if (emailsCursor.isAfterLast() == false) {

                    int emailIndex = emailsCursor.getColumnIndex(Email.DATA);
                    email = emailsCursor.getString(emailIndex);

                    person.setEmailAddr(email);
                }
                emailsCursor.close();
            }

        } else {
            person = null;
        }
        cursor.close();

        return  person;
    }

    /**
     * Opens the full-size display photo through its DisplayPhoto file id. It returns null when
     * there is no photo row or when any step of opening fails, because every exception is
     * swallowed. On success the caller owns the stream and must close it.
     */
    public FileInputStream openHighQualityDisplayPhoto(long rawContactId) {

        FileInputStream fd = null;

        int fileId = findPhotoFileId(rawContactId);
        try {
            if (fileId == 0) {

                // The throw sends the "no photo row" case into the same catch as real failures, so
                // it also ends in a null result.
                throw new IllegalArgumentException();
            }

            // For example, a file id of 7 gives the DisplayPhoto content URI with 7 appended,
            // which is opened read-only.
            Uri displayPhotoUri = ContentUris.withAppendedId(
                    DisplayPhoto.CONTENT_URI,
                            fileId);

            fd = mContext.getContentResolver().openAssetFileDescriptor(
                    displayPhotoUri,
                    "r")
                    .createInputStream();

        } catch (Exception e) {

            fd = null;
        }


        return fd;
    }

    /**
     * Returns the thumbnail blob of the first photo row wrapped in a ByteArrayInputStream. It
     * returns null when there is no photo row or the blob is null. The stream reads from the
     * copied byte array, so closing the cursor in finally does not affect it.
     */
    public InputStream openLowQualityDisplayPhoto(long rawContactId) {

        byte[] data = null;

        final Cursor cursor = createPhotoCursor(rawContactId);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // the whole photo blob is read into memory
            data = cursor.getBlob(18);
            if (data == null) {
                return null;
            }
            return new ByteArrayInputStream(data);
        } finally {
            cursor.close();
        }
    }

    /**
     * Scans every phone row on the device and returns the aggregate contact id of the first row
     * that matches. It returns -2 when nothing matches, or when the matched raw contact has no
     * RawContacts row. The stored numbers are normalized by SynapseUtils, but phoneNumber is
     * compared as given, so the caller must pass it in that same form.
     */
    public long searchFirstContactIDByPhoneNumber(final String phoneNumber, boolean filter) {

        long contactID = -2;

        int columnIndex;
        Cursor cursor;
        Cursor tempCursor;

        cursor = mContext.getContentResolver().query(
                Phone.CONTENT_URI,
                null,
                null, null, null);

        int contactsCount =  cursor.getCount();
        if (contactsCount > 0) {

            columnIndex = cursor.getColumnIndex(Phone.RAW_CONTACT_ID);
            // columnIndex2 is reused at the match for the RawContacts column. This does not affect
            // later rows because the loop always breaks right after a match.
            int columnIndex2 = cursor.getColumnIndex(Phone.DATA);

            String number;
            String displayNumber;
            cursor.moveToFirst();

            // When filter is true, the normalized number must equal phoneNumber exactly, and null
            // or empty numbers are skipped. When it is false, any normalized number that contains
            // phoneNumber matches, so a short query can match many rows and only the first is
            // taken.
            if (filter == true) {

                while (cursor.isAfterLast() == false) {

                    int rawContactId = cursor.getInt(columnIndex);

                    displayNumber = cursor.getString(columnIndex2);
                    if (displayNumber != null && !displayNumber.isEmpty()) {

                        number = SynapseUtils.removeSpecialCharactersInPhoneNumber(displayNumber);
                        if (number.equals(phoneNumber)) {

                            // Maps the matched phone row's raw contact to its aggregate contact
                            // id.
                            tempCursor = mContext.getContentResolver().query(
                                    ContactsContract.RawContacts.CONTENT_URI,
                                    new String[] {ContactsContract.RawContacts.CONTACT_ID},
                                    ContactsContract.RawContacts._ID + "=?",
                                    new String[] {String.valueOf(rawContactId)},
                                    null);

                            if (tempCursor.moveToFirst()) {

                                columnIndex2 = tempCursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID);
                                contactID = tempCursor.getLong(columnIndex2);
                            }
                            tempCursor.close();

                            // The loop stops at the first match even if that lookup found no row,
                            // so the result then stays -2.
                            break;
                        }
                    }

                    cursor.moveToNext();
                }
            }
            else {

                // The substring branch has no null or empty check before normalizing the number.
                while (cursor.isAfterLast() == false) {

                    int rawContactId = cursor.getInt(columnIndex);

                    displayNumber = cursor.getString(columnIndex2);
                    number = SynapseUtils.removeSpecialCharactersInPhoneNumber(displayNumber);
                    if (number.contains(phoneNumber) == true) {

                        tempCursor = mContext.getContentResolver().query(
                                ContactsContract.RawContacts.CONTENT_URI,
                                new String[] {ContactsContract.RawContacts.CONTACT_ID},
                                ContactsContract.RawContacts._ID + "=?",
                                new String[] {String.valueOf(rawContactId)},
                                null);

                        if (tempCursor.moveToFirst()) {

                            columnIndex2 = tempCursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID);
                            contactID = tempCursor.getLong(columnIndex2);
                        }
                        tempCursor.close();

                        break;
                    }

                    cursor.moveToNext();
                }
            }
        }
        cursor.close();


        return contactID;
    }

    /**
     * Collects a Person for every matching phone row, using the same exact or substring rule
     * chosen by filter. There is no de-duplication, so a contact with two matching numbers appears
     * twice. Each match costs one RawContacts query plus all of getSimplePerson's queries, and the
     * result is an empty list when nothing matches.
     */
    public LinkedList<Person> searchPeopleByPhoneNumber(final String phoneNumber, boolean filter) {

        LinkedList<Person> peopleList = new LinkedList<Person>();

        int columnIndex;
        Cursor cursor;
        Cursor tempCursor;

        Person person;
        cursor = mContext.getContentResolver().query(
                Phone.CONTENT_URI,
                null,
                null, null, null);

        int contactsCount =  cursor.getCount();
        if (contactsCount > 0) {

            columnIndex = cursor.getColumnIndex(Phone.RAW_CONTACT_ID);
            int columnIndex2 = cursor.getColumnIndex(Phone.DATA);

            String number;
            String displayNumber;
            cursor.moveToFirst();

            if (filter == true) {

                while (cursor.isAfterLast() == false) {

                    int rawContactId = cursor.getInt(columnIndex);

                    displayNumber = cursor.getString(columnIndex2);
                    number = SynapseUtils.removeSpecialCharactersInPhoneNumber(displayNumber);
                    // Unlike searchFirstContactIDByPhoneNumber, the exact-match branch here does
                    // not skip null or empty numbers before normalizing them.
                    if (number.equals(phoneNumber) == true) {

                        person = null;

                        tempCursor = mContext.getContentResolver().query(
                                ContactsContract.RawContacts.CONTENT_URI,
                                new String[] {ContactsContract.RawContacts.CONTACT_ID},
                                ContactsContract.RawContacts._ID + "=?",
                                new String[] {String.valueOf(rawContactId)},
                                null);

                        if (tempCursor.moveToFirst()) {

                            int contactIdIndex = tempCursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID);
                            long contactID = tempCursor.getLong(contactIdIndex);
                            // getSimplePerson runs its own Contacts query by the aggregate id and
                            // returns null if that contact is gone. Only non-null results are
                            // added.
                            person = this.getSimplePerson(contactID);
                            if (person != null) {

                                peopleList.add(person);
                            }
                        }
                        tempCursor.close();
                    }

                    cursor.moveToNext();
                }
            }
            else {

                while (cursor.isAfterLast() == false) {

                    int rawContactId = cursor.getInt(columnIndex);

                    displayNumber = cursor.getString(columnIndex2);
                    number = SynapseUtils.removeSpecialCharactersInPhoneNumber(displayNumber);
                    if (number.contains(phoneNumber) == true) {

                        person = null;

                        tempCursor = mContext.getContentResolver().query(
                                ContactsContract.RawContacts.CONTENT_URI,
                                new String[] {ContactsContract.RawContacts.CONTACT_ID},
                                ContactsContract.RawContacts._ID + "=?",
                                new String[] {String.valueOf(rawContactId)},
                                null);

                        if (tempCursor.moveToFirst()) {

                            int contactIdIndex = tempCursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID);
                            long contactID = tempCursor.getLong(contactIdIndex);
                            person = this.getSimplePerson(contactID);
                            if (person != null) {

                                peopleList.add(person);
                            }

                        }
                        tempCursor.close();
                    }

                    cursor.moveToNext();
                }
            }
        }
        cursor.close();

        return peopleList;
    }

    /**
     * Fills a Person from the first row of the given contact URI: name, device contact id, raw id,
     * typed phone list and first email, with no photo. The URI must yield DISPLAY_NAME and _ID
     * columns. The method returns true on every path, including when the URI has no rows and the
     * person is left unchanged.
     */
    public boolean setNewPerson(Uri contactUri, Person person) {

        int columnIndex;

        Cursor cursor =  mContext.getContentResolver().query(
                contactUri,
                null,
                null,
                null,
                null);
        cursor.moveToFirst();

        if ( cursor.isAfterLast() == false) {

            String name;
            columnIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            name = cursor.getString(columnIndex);
            person.setName(name);

            columnIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
            String contactID;
            contactID = cursor.getString(columnIndex);
            // _ID is read as a string and parsed, so a non-numeric value would throw
            // NumberFormatException.
            person.setDevContactID(Long.parseLong(contactID));

            // Stays empty when no raw contact row exists; the phone and email queries below then
            // run with this empty value.
            String rawID = "";
            // find rawID
            Cursor rawContactCursor = mContext.getContentResolver().query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{ContactsContract.RawContacts._ID},
                    ContactsContract.RawContacts.CONTACT_ID+"=?",
                    new String[] {String.valueOf(person.getDevContactID())},
                    null);

            if (rawContactCursor.moveToFirst()) {

                columnIndex = rawContactCursor.getColumnIndex(ContactsContract.RawContacts._ID);
                int intRawID = rawContactCursor.getInt(columnIndex);
                rawID = String.valueOf(intRawID);

                person.setRawID(rawID);
            }

            rawContactCursor.close();

            // Phone number
            String cnumber = "";
            Cursor phonesCursor = mContext.getContentResolver().query(
                    Phone.CONTENT_URI,
                    null,
                    Phone.RAW_CONTACT_ID + " = ?",
                    new String[] {rawID},
                    null);

            ArrayList<PersonItem.CNumber> cnumberArray = new ArrayList<PersonItem.CNumber>();

            phonesCursor.moveToFirst();
            while (phonesCursor.isAfterLast() == false) {

                columnIndex = phonesCursor.getColumnIndex(Phone.TYPE);
                int type = phonesCursor.getInt(columnIndex);
                columnIndex = phonesCursor.getColumnIndex(Phone.DATA);
                cnumber = phonesCursor.getString(columnIndex);

                String label = (String) Phone.getTypeLabel(mContext.getResources(), type, "");

                PersonItem.CNumber cNumberObj = new PersonItem.CNumber();
                // Same type mapping as fillPersonItem. For example, TYPE_MAIN is stored as mobi
                // with the mobile title.
                if (type == Phone.TYPE_MOBILE ||
                    type == Phone.TYPE_MAIN) {
                    cNumberObj.type = "mobi";
                    cNumberObj.title = mContext.getString(R.string.text_mobile);
                }
                else if (type == Phone.TYPE_HOME) {
                    cNumberObj.type = "home";
                    cNumberObj.title = mContext.getString(R.string.text_home);
                }
                else if (type == Phone.TYPE_FAX_HOME ||
                        type == Phone.TYPE_FAX_WORK ||
                        type == Phone.TYPE_OTHER_FAX) {
                    cNumberObj.type = "fax";
                    cNumberObj.title = mContext.getString(R.string.text_fax);
                }
                else if (type == Phone.TYPE_WORK) {
                    cNumberObj.type = "work";
                    cNumberObj.title = mContext.getString(R.string.text_work);
                }
                else if (type == Phone.TYPE_PAGER ||
                        type == Phone.TYPE_WORK_PAGER) {
                    cNumberObj.type = "page";
                    cNumberObj.title = mContext.getString(R.string.text_pager);
                }
                else {
                    cNumberObj.type = "gene";
                    cNumberObj.title = label;
                }


                cNumberObj.cnumber = cnumber;

                cnumberArray.add(cNumberObj);

                phonesCursor.moveToNext();
            }
            phonesCursor.close();

            person.setCNumberArray(cnumberArray);

            // Email
            String email = "";
            Cursor emailsCursor = mContext.getContentResolver().query(
                    Email.CONTENT_URI,
                    null,
                    Email.RAW_CONTACT_ID + " = ?",
                    new String[] {rawID},
                    null);

            emailsCursor.moveToFirst();
            // Only the first email row is used, and a null address is stored as null.
            if (emailsCursor.isAfterLast() == false) {

                columnIndex = emailsCursor.getColumnIndex(Email.DATA);
                email = emailsCursor.getString(columnIndex);

                person.setEmailAddr(email);
            }
            emailsCursor.close();
        }
        cursor.close();

        return true;
    }

    /**
     * Refreshes a Person already loaded from the given URI. It updates the name, thumbnail, phones
     * and email, but keeps the stored raw id, lookup key and contact id. The stored raw id must be
     * a numeric string, because it is parsed with Long.parseLong. The method returns true on every
     * path.
     */
    public boolean setRenewPerson(Uri contactUri, Person person) {

        int columnIndex;
        Cursor cursor;

        cursor =  mContext.getContentResolver().query(
                contactUri,
                null,
                null,
                null,
                null);
        cursor.moveToFirst();

        if ( cursor.isAfterLast() == false) {

            // The raw id is not queried again. The photo, phone and email lookups all use the
            // value stored by an earlier load.
            String rawID = person.getRawID();

            String name;
            columnIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            name = cursor.getString(columnIndex);
            person.setName(name);

            InputStream photoStream = openLowQualityDisplayPhoto(Long.parseLong(person.getRawID()));
            if (photoStream != null) {

                // Same chunked copy as the other loaders. A failed read leaves a Photo whose small
                // image is null.
                byte[] data = null;
                try {

                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                    int i;
                    byte[] smallBuffer = new byte[1024];
                    while ((i = photoStream.read(smallBuffer)) != -1) {
                        buffer.write(smallBuffer, 0, i);
                    }
                    buffer.flush();
                    buffer.close();

                    photoStream.close();

                    data = buffer.toByteArray();
                } catch (IOException e) {

                    e.printStackTrace();
                    data = null;
                }

                Photo photo = new Photo();
                photo.setSmallImage(data);

                person.setPhoto(photo);
            }
            else {

                // Unlike the other loaders, a missing thumbnail clears the stored photo, so a
                // photo deleted from the contact disappears here.
                person.setPhoto(null);
            }

            // Phone number
            String cnumber = "";
            Cursor phonesCursor = mContext.getContentResolver().query(
                    Phone.CONTENT_URI,
                    null,
                    Phone.RAW_CONTACT_ID + " = ?",
                    new String[] {rawID},
                    null);

            ArrayList<PersonItem.CNumber> cnumberArray = new ArrayList<PersonItem.CNumber>();

            phonesCursor.moveToFirst();
            while (phonesCursor.isAfterLast() == false) {

                columnIndex = phonesCursor.getColumnIndex(Phone.TYPE);
                int type = phonesCursor.getInt(columnIndex);

                columnIndex = phonesCursor.getColumnIndex(Phone.DATA);
                cnumber = phonesCursor.getString(columnIndex);

                String label = (String) Phone.getTypeLabel(mContext.getResources(), type, "");

                PersonItem.CNumber cNumberObj = new PersonItem.CNumber();
                // Same mapping as fillPersonItem and setNewPerson. Custom and other unmapped types
                // fall through to gene with the platform label.
                if (type == Phone.TYPE_MOBILE ||
                    type == Phone.TYPE_MAIN) {
                    cNumberObj.type = "mobi";
                    cNumberObj.title = mContext.getString(R.string.text_mobile);
                }
                else if (type == Phone.TYPE_HOME) {
                    cNumberObj.type = "home";
                    cNumberObj.title = mContext.getString(R.string.text_home);
                }
                else if (type == Phone.TYPE_FAX_HOME ||
                        type == Phone.TYPE_FAX_WORK ||
                        type == Phone.TYPE_OTHER_FAX) {
                    cNumberObj.type = "fax";
                    cNumberObj.title = mContext.getString(R.string.text_fax);
                }
                else if (type == Phone.TYPE_WORK) {
                    cNumberObj.type = "work";
                    cNumberObj.title = mContext.getString(R.string.text_work);
                }
                else if (type == Phone.TYPE_PAGER ||
                        type == Phone.TYPE_WORK_PAGER) {
                    cNumberObj.type = "page";
                    cNumberObj.title = mContext.getString(R.string.text_pager);
                }
                else {
                    cNumberObj.type = "gene";
                    cNumberObj.title = label;
                }
                cNumberObj.cnumber = cnumber;

                cnumberArray.add(cNumberObj);

                phonesCursor.moveToNext();
            }
            phonesCursor.close();

            person.setCNumberArray(cnumberArray);

            // Email
            String email = "";
            Cursor emailsCursor = mContext.getContentResolver().query(
                    Email.CONTENT_URI,
                    null,
                    Email.RAW_CONTACT_ID + " = ?",
                    new String[] {rawID},
                    null);

            emailsCursor.moveToFirst();
            // With no email rows, the previously stored address is left as it was, unlike the
            // photo just above.
            if (emailsCursor.isAfterLast() == false) {

                columnIndex = emailsCursor.getColumnIndex(Email.DATA);
                email = emailsCursor.getString(columnIndex);

                person.setEmailAddr(email);
            }
            emailsCursor.close();
        }
        cursor.close();

        return true;
    }
}
