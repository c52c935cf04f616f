/*
 * Adds a list selection flag, initially false, to a copy of a Record's fields made through the
 * full constructor.
 */
package com.melridex.synapse.TabMore.RecordsView;

public class RecordItem extends Record {
	private boolean mSelected = false;
	
	public RecordItem(Record rec) {
		super(rec.getID(), rec.getUsername(), rec.getDomain(), rec.getPort(), rec.getType(), rec.getContactID(), rec.getFilePathName(), rec.getStartTsInSec(), rec.getDuration());
	}

	public boolean isSelected() {
		return mSelected;
	}

	public void setSelected(boolean selected) {
		this.mSelected = selected;
	}
	
}
