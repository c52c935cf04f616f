/*
 * Builds an ACTION_INSERT intent for the contacts app, pre-filled with a name, phone numbers,
 * emails and a postal address. On SDK 11 and above, each item becomes a ContentValues row in a
 * list that build() attaches as Insert.DATA, which allows any number of items. Below SDK 11, items
 * go into fixed extras that hold three phones and three emails; a fourth of either throws
 * IllegalStateException. The Person constructor maps each number's type string to a Phone type and
 * adds the email. Call build() last, because it attaches the list.
 */
package com.melridex.synapse.MiscContactInfo;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import com.melridex.synapse.Databases.Contact.Person;
import com.melridex.synapse.Databases.Contact.PersonItem;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class AddContactIntentBuilder {
	  private Intent                  intent;
	  private Person 					person;
	  /**
	   * Created only on SDK 11 and above and otherwise null; every use sits behind the same
	   * isHoneycomb check.
	   */
	  private ArrayList<ContentValues> parcels;
	  /**
	   * numEmails and numPhones count the items added and pick the primary, secondary or tertiary
	   * extra below SDK 11.
	   */
	  private int                     numEmails;
	  private int                     numPhones;
	  

	  public AddContactIntentBuilder(String name)
	  {
	    numEmails = 0;
	    numPhones = 0;
	    intent = new Intent();

	    intent.setAction(Intent.ACTION_INSERT);
	    intent.setData(ContactsContract.Contacts.CONTENT_URI);
	    intent.putExtra(ContactsContract.Intents.Insert.NAME, name);

	    if (isHoneycomb()) 
	      parcels = new ArrayList<ContentValues>();
	  }
	  
	  public AddContactIntentBuilder(Person person)
	  {
		    numEmails = 0;
		    numPhones = 0;
		    this.person = person;
		    intent = new Intent();

		    intent.setAction(Intent.ACTION_INSERT);
		    intent.setData(ContactsContract.Contacts.CONTENT_URI);
		    intent.putExtra(ContactsContract.Intents.Insert.NAME, this.person.getDispName());

		    if (isHoneycomb()) 
		      parcels = new ArrayList<ContentValues>();
		    
		    for(PersonItem.CNumber cn : person.getCNumberArray())
		    {
		    	// Maps to Phone types 2 mobile, 1 home, 13 other fax, 3 work, 6 pager and
		    	// TYPE_OTHER; any other type string adds nothing.
		    	if(cn.type.equals("mobi") || cn.type.equals("legm"))
	    			addPhone(cn.cnumber, 2);
	    		else if(cn.type.equals("home"))
	    			addPhone(cn.cnumber, 1);
	   			else if(cn.type.equals("fax"))
	    			addPhone(cn.cnumber, 13);
	   			else if(cn.type.equals("work") || cn.type.equals("fext"))
	    			addPhone(cn.cnumber, 3);
	    		else if(cn.type.equals("page"))
	    			addPhone(cn.cnumber, 6);
	    		else if(cn.type.equals("gene") || cn.type.equals("legf"))
	    			addPhone(cn.cnumber, Phone.TYPE_OTHER);
		    }
		    // Only addresses longer than three characters are added, with Email type 3 (other);
		    // "a@b" is skipped.
		    if(person.getEmailAddr() != null && person.getEmailAddr().length() > 3){
		    	addEmail(person.getEmailAddr(), 3);
		    }
		    
		  }

	  private static boolean isHoneycomb() {
	    // Reads the SDK level by reflection, so it works where Build.VERSION.SDK_INT is missing.
	    return VersionHelper.getVersionSdkIntCompat() >= VersionHelper.VERSION_HONEYCOMB;
	  }

	  public AddContactIntentBuilder addEmail(String email, int type)
	  {
	    if (isHoneycomb()) {
	      ContentValues values = new ContentValues();

	      values.put(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
	      values.put(Email.DATA,                     email);
	      values.put(Email.TYPE,                     type);
	      parcels.add(values);
	    } else {
	      // The counter picks the slot: 0 primary, 1 secondary, 2 tertiary. It increments
	      // afterwards, so the third call fills the tertiary slot.
	      switch (numEmails) {
	      case 0:
	        intent.putExtra(ContactsContract.Intents.Insert.EMAIL,      email);
	        intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, type);
	        break;
	      case 1:
	        intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL,      email);
	        intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL_TYPE, type);
	        break;
	      case 2:
	        intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_EMAIL,      email);
	        intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_EMAIL_TYPE, type);
	        break;
	      default:
	        // The message reports the attempted count, so a fourth email gives "can't add 4
	        // emails".
	        String err = String.format("can't add %d emails in Android <v11", numEmails + 1);
	        throw new IllegalStateException(err);
	      }
	    }
	    numEmails++;
	    return this;
	  }

	  public AddContactIntentBuilder addFormattedAddress(String address, int type)
	  {
	    if (isHoneycomb()) {
	      ContentValues values = new ContentValues();

	      values.put(ContactsContract.Data.MIMETYPE,    StructuredPostal.CONTENT_ITEM_TYPE);
	      values.put(StructuredPostal.FORMATTED_ADDRESS, address);
	      values.put(StructuredPostal.TYPE,              type);
	      parcels.add(values);
	    } else {
	      // Only one postal slot exists here, so a second call overwrites the first.
	      intent.putExtra(ContactsContract.Intents.Insert.POSTAL,      address);
	      intent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, type);
	    }
	    return this;
	  }

	  public AddContactIntentBuilder addPhone(String phone, int type)
	  {
	    if (isHoneycomb()) {
	      ContentValues values = new ContentValues();

	      values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
	      values.put(Phone.TYPE,                     type);
	      values.put(Phone.NUMBER,                   phone);
	      parcels.add(values);
	    } else {
	      switch (numPhones) {
	      case 0:
	        intent.putExtra(ContactsContract.Intents.Insert.PHONE,      phone);
	        intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, type);
	        break;
	      case 1:
	        intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE,      phone);
	        intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, type);
	        break;
	      case 2:
	        intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE,      phone);
	        intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE, type);
	        break;
	      default:
	        String err = String.format("can't add %d phone numbers in Android <v11", numPhones + 1);
	        throw new IllegalStateException(err);
	      }
	    }
	    numPhones++;
	    return this;
	  }

	  public Intent build() {
	    if (isHoneycomb())
	      intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, parcels);

	    return intent;
	  }

	  /**
	   * This is the utility class to consolidate detection of where to find the correct
	   * {@link android.os.Build.VERSION} across the Android SDK.
	   * <p/>
	   * This class will fail safe to prevent code breaking in the particular case where
	   * a desired field cannot be found.
	   */
	  public static class VersionHelper {
	    public static final int VERSION_CUPCAKE           = 3;
	    public static final int VERSION_DONUT             = 4;
	    public static final int VERSION_FROYO             = 8;
	    public static final int VERSION_HONEYCOMB         = 11;
	    public static final int VERSION_JELLYBEAN         = 16;

	    /**
	     * Caches the lookup so reflection runs at most once; a missing field is remembered as a
	     * null sdkIntField.
	     */
	    private static boolean fetchedSdkIntField         = false;
	    private static Field   sdkIntField;

	    private static Field getSdkIntField() {
	      if (!fetchedSdkIntField) {
	        try {
	          sdkIntField = Build.VERSION.class.getField("SDK_INT");
	        } catch (NoSuchFieldException e) { }
	        fetchedSdkIntField = true;
	      }
	      
	      return sdkIntField;
	    }

	    public static int getVersionSdkIntCompat() {
	      try {
	        Field f = getSdkIntField();

	        if (f != null)
	          return (Integer) f.get(null);
	      } catch (IllegalAccessException e) { }

	      // Returns 3 when the field is missing or inaccessible, which is below 11, so the
	      // fixed-extra path is used.
	      return VERSION_CUPCAKE;
	    }
	  }
}
