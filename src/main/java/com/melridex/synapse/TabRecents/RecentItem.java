/*
 * Groups Recent entries into one ordered list that starts with the entry given to the constructor
 * and grows through add. getRecents returns the live list, so changes made through it affect this
 * item.
 */
package com.melridex.synapse.TabRecents;

import java.io.Serializable;
import java.util.ArrayList;

public class RecentItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private ArrayList< Recent >	mRecents = new ArrayList< Recent >();
	
	public RecentItem( Recent r ) {
		mRecents.add( r );
	}
	
	public void add( Recent r ) {
		mRecents.add( r );
	}
	
	public Recent get( int idx ) {
		return mRecents.get( idx );
	}
	
	/**
	 * Throws once remove has emptied the list, since the index is then -1.
	 */
	public Recent getLast() {
		return mRecents.get( mRecents.size() - 1 );
	}
	
	public ArrayList< Recent > getRecents() {
		return mRecents;
	}
	
	public void remove( int idx ) {
		mRecents.remove( idx );
	}
	
	public int size() {
		return mRecents.size();
	}

	public void add( int index, Recent r ) {
		mRecents.add( index, r );
	}
}
