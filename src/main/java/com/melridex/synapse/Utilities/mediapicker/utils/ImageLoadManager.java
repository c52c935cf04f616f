package com.melridex.synapse.Utilities.mediapicker.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads pictures into image views off the UI thread. The app decides how a path becomes a bitmap.
 */
public abstract class ImageLoadManager {
	private final ThreadPoolExecutor mExecutor =
			new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Map<ImageView, String> mWanted = new WeakHashMap<ImageView, String>();

	public ImageLoadManager() {
		// The loading thread ends when idle, so a closed folder list leaves none behind.
		mExecutor.allowCoreThreadTimeOut(true);
	}

	public abstract Bitmap loadBitmap(String path);

	/**
	 * A view that was handed another path meanwhile (a recycled list row) keeps that one.
	 */
	public void load(final String path, final ImageView view) {
		synchronized (mWanted) {
			mWanted.put(view, path);
		}
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = loadBitmap(path);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (mWanted) {
							if (bitmap != null && path.equals(mWanted.get(view))) {
								view.setImageBitmap(bitmap);
							}
						}
					}
				});
			}
		});
	}
}
