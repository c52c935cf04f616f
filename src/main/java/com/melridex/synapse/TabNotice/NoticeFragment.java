/*
 * Hosts the notice tab. It inflates the notice layout into its own container and hands that
 * container, the owning MainActivity and the top bar to a NoticeMain object. Fragment resume and
 * destroy are passed on to NoticeMain, and backToList and showContent query or drive it. The top
 * bar found in onCreateActionBar is passed as it stands when onCreateView runs, so it is null if
 * onCreateActionBar has not run yet.
 */
package com.melridex.synapse.TabNotice;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.melridex.synapse.BaseFragment;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.TabMore.NoticeView.NoticeMain;

public class NoticeFragment extends BaseFragment {
	
	private MainActivity mActivity = null;
	private NoticeMain mNoticeMain;
	private LinearLayout mLlTopbar;
	
	/**
	 * Leaves mActivity null; in that case onCreateView dismisses the main activity and builds no
	 * view.
	 */
	public NoticeFragment() {
		
	}

	public NoticeFragment( MainActivity activity ) {
		mActivity = activity;
	}
	
	/**
	 * True when NoticeMain's content web view is hidden. This needs onCreateView to have built
	 * NoticeMain first.
	 */
	public boolean backToList(){
		return !mNoticeMain.getWvContentVisibility();
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container ) {
		if ( mActivity == null ) {
			MainActivity.dismiss();
			return null;
		}
		View view = inflater.inflate( R.layout.frag_notice, container, false );
		LinearLayout llMain = (LinearLayout) view.findViewById( R.id.frag_notice_llMain );
		
		inflater.inflate( R.layout.notice_main, llMain );
		mNoticeMain = new NoticeMain( mActivity, mLlTopbar, llMain );
		
		return view;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if ( mNoticeMain != null ) {
			mNoticeMain.onResume();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if( mNoticeMain != null ){
			mNoticeMain.onDestroy();
		}
	}

	@Override
	public void onActivityResume() {
		super.onActivityResume();
		
	}

	@Override
	public void onActivityPause() {
		super.onActivityPause();
	}

	@Override
	public void onActivityDestroy() {
		super.onActivityDestroy();
		
		// Finishes activities this activity started for a result under these request codes.
		mActivity.finishActivity( 102 );
		mActivity.finishActivity( 103 );
		mActivity.finishActivity( 120 );
		
	}

	@Override
	public void onTabSelected() {
		super.onTabSelected();
	}

	@Override
	public void onTabUnselected() {
		super.onTabUnselected();
	}

	@Override
	public void onTabSettled() {
		super.onTabSettled();
	}

	@Override
	public void onCreateActionBar( View view ) {
		mLlTopbar = (LinearLayout) view.findViewById( R.id.actbar_notice_llTopbar );
		
	}
	
	/**
	 * Forwards a message ID to NoticeMain. Like backToList, it works only after onCreateView has
	 * created NoticeMain.
	 */
	public void showContent( int ID ){
		mNoticeMain.showMsgContent( ID );
	}
}
