/*
 * Division node of the organization tree, extending ContactItem with its DID, parent DID, child
 * count, depth and expanded, unknown and favorite flags. New instances start as CHILD_DIVISION
 * with both ids at -1.
 */
package com.melridex.synapse.Databases.Contact;

public class DivisionItem extends ContactItem {
	private static final long serialVersionUID = 1L;

	private boolean mIsExpanded = false;
	private int mDepth = 0;
	private int mDID;
	private int mPDID;
	private int mNumOfChildNodes;
	private boolean mIsUnknown;
	private boolean mIsFavorite;

	public DivisionItem() {
		mType = ItemType.CHILD_DIVISION;
		mDID = -1;
		mPDID = -1;
		mNumOfChildNodes = 0;
		mIsUnknown = false;
		mIsFavorite = false;
		mDepth = 0;
		mIsExpanded = false;
	}

	/**
	 * Two divisions match on DID alone, whatever their names, parents or depths; a null argument
	 * gives false.
	 */
	public boolean equals(DivisionItem item) {
		if(item != null) {
			if(this.mDID == item.getDID()) {
				return true;
			}
		}
		return false;
	}

	public int getDID() {
		return mDID;
	}

	public int getDepth() {
		return this.mDepth;
	}

	public int getNumOfChildNodes() {
		return mNumOfChildNodes;
	}

	public int getPDID() {
		return this.mPDID;
	}

	public boolean isExpanded() {
		return this.mIsExpanded;
	}

	public boolean isFavorite() {
		return mIsFavorite;
	}

	public boolean isRoot() {
		// Only DID 0 counts as root, so the -1 default of an unset item is not root.
		if(mDID == 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isUnknown() {
		return mIsUnknown;
	}

	public void setDID(int did) {
		this.mDID = did;
	}

	public void setDepth(int depth) {
		this.mDepth = depth;
	}

	public void setExpanded(boolean isExpanded) {
		this.mIsExpanded = isExpanded;
	}

	public void setFavorite(boolean isFavorite) {
		this.mIsFavorite = isFavorite;
	}

	public void setNumOfChildNodes(int num) { this.mNumOfChildNodes = num; }

	public void setPDID(int pdid) {
		this.mPDID = pdid;
	}

	public void setUnknown(boolean isUnknown) {
		this.mIsUnknown = isUnknown;
	}

	public DivisionItem(String name, int did, int pdid, int cnum, int depth) {
		this();
		setName(name);
		this.mDID = did;
		this.mPDID = pdid;
		this.mNumOfChildNodes = cnum;
		this.mDepth = depth;
	}

	/**
	 * Copies name, ids, child count and depth through the five-argument constructor, then CNL type
	 * and favorite; type returns to CHILD_DIVISION and expanded, unknown, version and database ids
	 * keep their defaults.
	 */
	public DivisionItem(DivisionItem item) {
		this(item.getName(), item.getDID(), item.getPDID(), item.getNumOfChildNodes(), item.getDepth());
		this.setCNLType(item.getCNLType());
		this.setFavorite(item.isFavorite());
	}
}
