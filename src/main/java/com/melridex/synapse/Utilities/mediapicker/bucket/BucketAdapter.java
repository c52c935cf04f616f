/*
 * Shows each folder as a row of the folder list: its picture, its name and its item count. getView
 * fills a recycled or newly inflated media_folder_item row from the BucketInfo at that position,
 * and hands the cover to the shared ImageLoadManager.
 */
package com.melridex.synapse.Utilities.mediapicker.bucket;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melridex.synapse.R;
import com.melridex.synapse.Utilities.mediapicker.utils.ImageLoadManager;

import java.util.List;

/**
 * Rows of the folder list: the first item's picture, the folder name and its item count.
 */
public class BucketAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private final List<BucketInfo> mBuckets;
	private final ImageLoadManager mImageLoader;

	public BucketAdapter(Context context, List<BucketInfo> buckets, ImageLoadManager imageLoader) {
		mInflater = LayoutInflater.from(context);
		mBuckets = buckets;
		mImageLoader = imageLoader;
	}

	@Override
	public int getCount() {
		// A null list counts as an empty list.
		return mBuckets == null ? 0 : mBuckets.size();
	}

	@Override
	public Object getItem(int position) {
		return mBuckets.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever the list order does.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated only when there is no recycled one to reuse.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.media_folder_item, parent, false);
		}
		BucketInfo bucket = mBuckets.get(position);
		ImageView ivCover = convertView.findViewById(R.id.media_folder_item_ivCover);
		((TextView) convertView.findViewById(R.id.media_folder_item_tvName)).setText(bucket.bucketName);
		((TextView) convertView.findViewById(R.id.media_folder_item_tvCount)).setText(String.valueOf(bucket.itemCount));
		// Clears the picture a recycled row kept from its last folder, so a folder with no cover
		// path shows no picture.
		ivCover.setImageDrawable(null);
		if (mImageLoader != null && bucket.coverPath != null) {
			mImageLoader.load(bucket.coverPath, ivCover);
		}
		return convertView;
	}
}
