/*
 * Fragment base that caches the view it builds, so repeated onCreateView calls return the same
 * View, and tracks whether its tab has settled. The other hooks are empty defaults for subclasses
 * to override.
 */
package com.melridex.synapse;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment
{
	public final static String LOGTAG = "BaseFragment";

	/**
	 * Holds the view until onActivityDestroy drops it.
	 */
	private View mView = null;
	private boolean mIsTabSettled = false;

	public boolean isTabSettled() {
		return mIsTabSettled;
	}

	public void onActivityDestroy() {
		mView = null;
	}

	public void onActivityRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
	}

	public void onActivityPause() {
	}

	public void onActivityResume() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		Log.i(LOGTAG, "➡️[BaseFragment onCreate] called");
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(LOGTAG, "➡️ [BaseFragment onCreateView] called");
		// The first call builds the view through the two-argument overload and caches it. If that
		// overload returns null, nothing is cached and it runs again next time.
		return (mView != null) ? mView : (mView = onCreateView(inflater, container));
	}

    /**
     * Subclasses override this to build their view; the default gives no view.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
		return null;
	}

	public void onCreateActionBar(View actionBar) {
	}

	public void onTabSettled() {
		// Cleared again by onTabUnselected.
		mIsTabSettled = true;
	}

	public void onTabUnselected() {
		mIsTabSettled = false;
	}

	public void onTabSelected() {
	}
}
