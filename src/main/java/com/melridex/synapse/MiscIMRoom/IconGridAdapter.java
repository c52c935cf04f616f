/*
 * Binds one page of icon drawable ids to grid cells, each inflated from the layout id passed in
 * and showing one decoded bitmap. Views are recycled through a holder kept under a keyed tag. A
 * click on a cell's image goes to the caller's listener, and the position it reports counts only
 * within this page, so getPageIndex is needed to place it in the full set.
 */
package com.melridex.synapse.MiscIMRoom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.melridex.synapse.R;
import com.melridex.synapse.Utilities.ImageUtils;

import java.util.ArrayList;

public class IconGridAdapter extends ArrayAdapter<Integer> {
	private int mResourceID = -1;
	private int mPageindex = -1;
	private LayoutInflater mLayoutInflater;
	private AdapterView.OnItemClickListener mOnItemClickListener = null;

	public class ViewHolder {
		public ImageView ivImage;

		private ViewHolder() {}
	}

	public IconGridAdapter(Context context, int resourceId, ArrayList<Integer> items, int pageIndex,  AdapterView.OnItemClickListener listener) {
		super(context, resourceId, items);
		mResourceID = resourceId;
		mPageindex = pageIndex;
		mOnItemClickListener = listener;

		mLayoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getPageIndex(){
		return mPageindex;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		final int iconDrawableId = this.getItem(position);

		if (null == convertView) {
			convertView = mLayoutInflater.inflate(mResourceID, parent, false);
			holder = new ViewHolder();
			holder.ivImage = (ImageView) convertView.findViewById(R.id.imroom_input_icon_item_img_view);

			convertView.setTag(R.id.ICON_GRIP_ADAPTER_TAG_VIEW_HOLDER, holder);
			// This tag is written only when a cell is first inflated, so a recycled cell keeps the
			// drawable id from its first binding.
			convertView.setTag(R.id.ICON_GRIP_ADAPTER_TAG_ICON_DRAWABLE_ID, new Integer(iconDrawableId));
		}
		else{
			holder = (ViewHolder) convertView.getTag(R.id.ICON_GRIP_ADAPTER_TAG_VIEW_HOLDER);
		}

		holder.ivImage.setImageBitmap(ImageUtils.decodeResource(this.getContext().getResources(), iconDrawableId));
		// The cell's own view id, not the drawable id, is passed as the id argument of
		// onItemClick.
		final int viewResourceId = convertView.getId();
		final View sendView = convertView;
		holder.ivImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mOnItemClickListener.onItemClick((AdapterView<?>)parent, sendView, position, viewResourceId);
			}
		});
		
		return convertView;
	}
}
