/*
 * Fetches the MediaStore mini thumbnail for one media id and puts it on an image view. A shared
 * map ties each view to the id it currently wants. execute checks that map before doing any work,
 * and the step posted to the UI thread checks it again, so a view given another id in between is
 * left alone. Results go through the shared LruCache keyed by the id string, so a repeated id
 * skips the content resolver.
 */
package com.melridex.synapse.Utilities.mediapicker.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.LruCache;
import android.widget.ImageView;

import com.melridex.synapse.Utilities.mediapicker.MediaPickerDefinition;

import java.util.Map;

/**
 * Loads the MediaStore thumbnail of one photo or video on the calling (worker) thread, keeps it in
 * the cache and shows it, unless the view has been handed another item meanwhile.
 */
public class ThumbnailLoadTask {
	private final Context mContext;
	private final int mPickerMode;
	private final String mMediaId;
	private final LruCache<String, Bitmap> mCache;
	private final ImageView mImageView;
	private final Map<ImageView, String> mImageViews;

	public ThumbnailLoadTask(Context context, int pickerMode, String mediaId, LruCache<String, Bitmap> cache,
			ImageView imageView, Map<ImageView, String> imageViews) {
		mContext = context;
		mPickerMode = pickerMode;
		mMediaId = mediaId;
		mCache = cache;
		mImageView = imageView;
		mImageViews = imageViews;
	}

	public void execute() {
		if (!isWanted()) {
			return;
		}
		// A cache hit skips the query. A miss queries by numeric id, so mMediaId must be a decimal
		// number or parseLong throws NumberFormatException.
		Bitmap bitmap = mCache.get(mMediaId);
		if (bitmap == null) {
			ContentResolver cr = mContext.getContentResolver();
			long id = Long.parseLong(mMediaId);
			// Video mode asks the video thumbnail table; any other mode value uses the image
			// table.
			if (mPickerMode == MediaPickerDefinition.PICK_VIDEO_MODE) {
				bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, id, MediaStore.Video.Thumbnails.MINI_KIND, null);
			} else {
				bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
			}
			// With no thumbnail, nothing is cached or posted, so the view keeps what it already
			// shows.
			if (bitmap == null) {
				return;
			}
			mCache.put(mMediaId, bitmap);
		}
		final Bitmap thumbnail = bitmap;
		// The view is set on its UI thread through post, and the tag records which id is now
		// shown.
		mImageView.post(new Runnable() {
			@Override
			public void run() {
				if (isWanted()) {
					mImageView.setImageBitmap(thumbnail);
					mImageView.setTag(mMediaId);
				}
			}
		});
	}

	/**
	 * True while the map still assigns this id to this view; a missing entry gives null and so
	 * false.
	 */
	private boolean isWanted() {
		return mMediaId.equals(mImageViews.get(mImageView));
	}
}
