/*
 * Serializable base record for a contact-list entry, holding its ItemType, a CNL type that
 * defaults to OrgDBHelper.CNL_TYPE_DIV, local and cache database ids that default to -1, a
 * version, and a name with a choseong string derived from it. setName keeps the name and choseong
 * in step through HangulUtils, and copyTo moves every field into another item through that item's
 * setters.
 */
package com.melridex.synapse.Databases.Contact;

import com.melridex.synapse.Databases.OrgDBHelper;
import com.melridex.synapse.Utilities.HangulUtils;

import java.io.Serializable;

public class ContactItem implements Serializable {
	private static final long serialVersionUID = 1L;

	protected ItemType mType = ItemType.NONE;
	protected int mCNLType = OrgDBHelper.CNL_TYPE_DIV;
	protected int mLocalDBID = -1;
	protected int mCacheDBID = -1;
	protected int mVersion = 0;

	protected String mName = "";
	protected String mChoseong = "";

	public void copyTo(ContactItem item) {
		item.setType(mType);
		item.setCNLType(mCNLType);
		item.setLocalDBID(mLocalDBID);
		item.setCacheDBID(mCacheDBID);
		item.setVersion(mVersion);
		// setName runs before setChoseong because setName recomputes the target's choseong; the
		// later call then overwrites it with this item's exact value.
		item.setName(mName);
		item.setChoseong(mChoseong);
	}

	public int getCNLType() {
		return mCNLType;
	}

	public int getCacheDBID() {
		return mCacheDBID;
	}

	public String getChoseong() {
		return mChoseong;
	}

	public int getLocalDBID() {
		return mLocalDBID;
	}

	public String getName() {
		return mName;
	}

	public ItemType getType() {
		return mType;
	}

	public int getVersion() {
		return mVersion;
	}

	public void setCNLType(int type) {
		this.mCNLType = type;
	}

	public void setCacheDBID(int id) {
		this.mCacheDBID = id;
	}

	public void setChoseong(String choseong) {
		this.mChoseong = choseong;
	}

	public void setLocalDBID(int id) {
		this.mLocalDBID = id;
	}

	public void setName(String name) {
		this.mName = name;
		this.mChoseong = HangulUtils.convertHangulJamoChoseongWithString(this.mName, true, true);
		// Keeps mChoseong non-null after a name change, so callers can compare or concatenate it
		// without a check.
		if(this.mChoseong == null) {
			this.mChoseong = "";
		}
	}

	public void setType(ItemType type) {
		this.mType = type;
	}

	public void setVersion(int version) {
		this.mVersion = version;
	}

	public enum ItemType {
		MY_DIVISION(0), CUR_DIVISION(1), CHILD_DIVISION(2), PERSON(3), NONE(4);

		public static final int getTypeCount() {
			// NONE has the highest id, 4, so this returns 5, the number of constants.
			return NONE.id() + 1;
		}

		public static final ItemType toItemType(int i) {
			switch(i) {
				case 0:
					return MY_DIVISION;
				case 1:
					return CUR_DIVISION;
				case 2:
					return CHILD_DIVISION;
				case 3:
					return PERSON;
				default:
					return NONE;
			}
		}

		private final int id;

		ItemType(int i) { this.id = i; }
		public int id() { return this.id; }
	}
}
