package com.melridex.synapse.Utilities.mediapicker.bucket;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.melridex.synapse.R;
import com.melridex.synapse.Utilities.mediapicker.utils.WaitingDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups the rows of query() by folder. The list starts with an entry for all folders (bucket
 * id -1), followed by the folders in the order their first row came. query() sets the column
 * indexes before it returns the cursor.
 */
public abstract class BucketInfoLoadTask extends AsyncTask<Void, Void, List<BucketInfo>> {
	public int mediaIdColum = -1;
	public int bucketIdColum = -1;
	public int bucketNameColum = -1;
	public int isPrivateColumn = -1;
	public int dataColum = -1;

	private final Context mContext;
	private boolean mEnableProgress;
	private WaitingDialog mProgressDialog;

	public BucketInfoLoadTask(Context context) {
		mContext = context;
	}

	public abstract Cursor query();

	public BucketInfoLoadTask showProgress(boolean enable) {
		mEnableProgress = enable;
		return this;
	}

	@Override
	public void onPreExecute() {
		if (mEnableProgress) {
			mProgressDialog = WaitingDialog.createDefaultDialog(mContext);
			mProgressDialog.show();
		}
	}

	@Override
	public List<BucketInfo> doInBackground(Void... params) {
		List<BucketInfo> list = new ArrayList<BucketInfo>();
		Cursor cursor = query();
		if (cursor == null) {
			return list;
		}
		try {
			BucketInfo all = null;
			Map<Integer, BucketInfo> buckets = new LinkedHashMap<Integer, BucketInfo>();
			while (cursor.moveToNext()) {
				// Private items are left out of the picker.
				if (isPrivateColumn >= 0 && cursor.getInt(isPrivateColumn) != 0) {
					continue;
				}
				String path = cursor.getString(dataColum);
				if (all == null) {
					all = new BucketInfo(-1, mContext.getString(R.string.subtab_title_recents_all), path);
				}
				all.itemCount++;
				int bucketId = cursor.getInt(bucketIdColum);
				BucketInfo bucket = buckets.get(bucketId);
				if (bucket == null) {
					bucket = new BucketInfo(bucketId, cursor.getString(bucketNameColum), path);
					buckets.put(bucketId, bucket);
				}
				bucket.itemCount++;
			}
			if (all != null) {
				list.add(all);
				list.addAll(buckets.values());
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	@Override
	public void onPostExecute(List<BucketInfo> result) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}
}
