/*
 * Splits a list of icon drawable ids into ViewPager pages, and each page is a GridView backed by
 * its own IconGridAdapter over that page's slice. The type set at construction fixes both the page
 * size and the cell layout, and non-emoticon pages also get five columns and fixed spacing. Clicks
 * from every page's grid pass through this adapter's onItemClick to the listener given at
 * construction. Each page view is both added to the pager and returned as its key, which is why
 * isViewFromObject compares by identity.
 */
package com.melridex.synapse.MiscIMRoom;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melridex.synapse.R;
import com.melridex.synapse.Utilities.SynapseUtils;

import java.util.ArrayList;

public class IconPagerAdapter extends PagerAdapter implements AdapterView.OnItemClickListener {
	private Activity mActivity = null;
	private ViewGroup mParent = null;
	private ArrayList<Integer> mItems = null;

	private AdapterView.OnItemClickListener mOnItemClickListener = null;

	// 1: emoticon, otherwise sticon
	private int mType;

	public IconPagerAdapter(Activity activity, ViewGroup parent, ArrayList<Integer> items, AdapterView.OnItemClickListener listener, int type) {
		mActivity = activity;
		mParent = parent;
		mItems = items;
		mOnItemClickListener = listener;

		mType = type;
	}

	private int getItemResourceLayout(){
		return (mType == 1)? R.layout.imroom_input_icon_emoticon_item : R.layout.imroom_input_icon_sticon_item;
	}
	
	private int getMaxNumPerPage(){
		return (mType == 1)? 20 : 10;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
	}

	@Override
	public int getCount() {
		// Rounds up so a partial last page still counts: 45 emoticons at 20 per page give
		// ceil(2.25) = 3 pages, and an empty list gives none.
		return (int) Math.ceil(((double) mItems.size()) / getMaxNumPerPage());
	}

	@Override
	public Object instantiateItem(View container, int position) {
		// mParent only supplies layout parameters here, and the view is attached to the pager
		// further down.
		View pageView = mActivity.getLayoutInflater().inflate(R.layout.imroom_input_icon_view, mParent, false);

		int maxNumPerPage = getMaxNumPerPage();

		int basePosition = position * maxNumPerPage;
		ArrayList<Integer> arrItem = new ArrayList<Integer>();
		// In the 45-item example, page 2 copies indexes 40 to 44, and the size check stops the
		// slice at the end of the list.
		for(int i = basePosition; (i < basePosition + maxNumPerPage) && (i < mItems.size()); ++i){
			arrItem.add(mItems.get(i));
		}

		GridView gridView = (GridView)pageView.findViewById(R.id.imroom_input_icon_grid);

		if(mType != 1){
			gridView.setNumColumns(5);
			gridView.setPadding(SynapseUtils.getPxFromDIP(mActivity.getResources(), 9),
											 SynapseUtils.getPxFromDIP(mActivity.getResources(), 20),
											 SynapseUtils.getPxFromDIP(mActivity.getResources(), 9), 0);
			gridView.setHorizontalSpacing(SynapseUtils.getPxFromDIP(mActivity.getResources(), 8));
			gridView.setVerticalSpacing(SynapseUtils.getPxFromDIP(mActivity.getResources(), 20));
		}

		IconGridAdapter adapter = new IconGridAdapter(mActivity.getApplicationContext(), getItemResourceLayout(), arrItem, position, this);
		gridView.setAdapter(adapter);

		((ViewPager)container).addView(pageView);

		return pageView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mOnItemClickListener.onItemClick(parent, view, position, id);
	}

}
