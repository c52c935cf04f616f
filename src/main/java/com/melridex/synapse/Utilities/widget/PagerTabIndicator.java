package com.melridex.synapse.Utilities.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.melridex.synapse.R;

import java.util.ArrayList;

/**
 * Indicator of Tab. Use this with ViewPager.
 */
public class PagerTabIndicator extends LinearLayout {

	/**
	 * Receives the index of the tapped tab; tapping does not change the selection itself.
	 */
	public interface PagerTabIndicatorListener {
		void onPagerTabSelected(int index);
	}

	private Context mContext;
	private int mCount = 0;
	private ArrayList<LinearLayout> mLlCustomViewContainers = new ArrayList<LinearLayout>();
	private ArrayList<View> mCustomViews = new ArrayList<View>();
	private int mPrevIndex = -1;
	private int mCurrentIndex = -1;
	private PagerTabIndicatorListener mListener;

	public PagerTabIndicator(Context aContext) {
		super(aContext, null);
		mContext = aContext;
	}

	public PagerTabIndicator(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);
		setOrientation(LinearLayout.HORIZONTAL);
		mContext = aContext;
	}

	@SuppressLint("NewApi")
    public void addCustomView(int aViewId) {
		View customView = LayoutInflater.from(mContext).inflate(aViewId, null);
		mCustomViews.add(customView);

		LinearLayout linearLayout = new LinearLayout(mContext);
		// Zero width with weight 1 gives every tab an equal share of the row.
		linearLayout.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));

		int uiMode = getResources().getConfiguration().uiMode;
		int orientationMode = getResources().getConfiguration().orientation;
		int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

		// http://developer.android.com/guide/topics/resources/drawable-resource.html#StateList
		// The order that the item elements are placed in this file is very important. It affects what value will be chosen by the
		// drawable when it is used.
		// If you place the state_pressed element first, then that is chosen regardless of the current state when the button is
		// pressed. So, always make the default (not pressed) item be listed first in the state list.

		linearLayout.setBackgroundResource(R.drawable.tabview_bg);
		linearLayout.addView(customView);
		// The tag carries the tab's index to the click handler. setListener must be called before
		// any tab is clicked.
		linearLayout.setTag(mCount);
		mLlCustomViewContainers.add(linearLayout);
		addView(linearLayout);
		linearLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View aView) {
				mListener.onPagerTabSelected((Integer) aView.getTag());
			}
		});

		mCount++;
	}

	/**
	 * Sets height to 70% of a fifth of the screen width; for example 1080 px gives 216 and then
	 * 151. The context must be an Activity and the parent a RelativeLayout.
	 */
	public void equalHeightToWidth() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int width = displaymetrics.widthPixels / 5;
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
		layoutParams.height = (int) (width * 0.7f);
		this.setLayoutParams(layoutParams);
	}

	public View getCustomView(int aIndex) {
		return mCustomViews.get(aIndex);
	}

	public int getPreviousIndex() {
		return mPrevIndex;
	}

	public void setListener(PagerTabIndicatorListener aListener) {
		mListener = aListener;
	}

	/**
	 * Reselecting the current index does nothing. The first selection leaves the previous index at
	 * -1, and indices must match added tabs.
	 */
	public void setSelectedItem(int aToIndex) {
		if (mCurrentIndex == aToIndex) {
			return;
		}

		if (mCurrentIndex >= 0) {
			mPrevIndex = mCurrentIndex;
			mCurrentIndex = aToIndex;
			mLlCustomViewContainers.get(mPrevIndex).setSelected(false);
		} else {
			mCurrentIndex = aToIndex;
		}

		mLlCustomViewContainers.get(mCurrentIndex).setSelected(true);
	}
}
