/*
 * Wraps an indeterminate, non-cancelable ProgressDialog made by the static show overloads. It can
 * add a 12-second timeout posted on a Handler; dismiss() closes the dialog and cancels any pending
 * timeout.
 */
package com.melridex.synapse.Utilities.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

/**
 * GUI displayed when processing.
 */
public class NSProgressDialog {
	private Context mContext;
	/**
	 * Non-null only while a timeout is scheduled; dismiss() clears it after removing the callback.
	 */
	private Handler mHandler = null;
	private Runnable mRunnable;
	private ProgressDialog mPD;

	public NSProgressDialog(Context context) {
		mContext = context;
	}

	private void setProgressDialog(final ProgressDialog aPD) {
		mPD = aPD;
	}

	public static NSProgressDialog show(Context aContext, String aTitle, String aMessage) {
		return show(aContext, aTitle, aMessage, false, null);
	}

	public void dismiss() {
		mPD.dismiss();

		// cancel the pending timeout.
		if (mHandler != null) {
			mHandler.removeCallbacks(mRunnable);
			mHandler = null;
		}
	}

	/**
	 * A given runnable replaces the default, which dismisses the dialog and shows a toast. Without
	 * aTimeOut the runnable is stored but never posted.
	 */
	public void setRunnable(boolean aTimeOut, Runnable aRunnable) {
		if (aRunnable != null) {
			mRunnable = aRunnable;
		} else {
			mRunnable = new Runnable() {
				@Override
				public void run() {
					// dismiss dialog when the timeout is reached.
					dismiss();
					Toast.makeText(mContext, "네트워크의 일시적인 장애입니다. 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
				};
			};
		}

		// time out after 12 sec
		if (aTimeOut) {
			// The Handler is tied to the calling thread's Looper, so the timeout runs on the
			// thread that called show.
			mHandler = new Handler();
			mHandler.postDelayed(mRunnable, 12000);
		}
	}

	public static NSProgressDialog show(Context aContext, String aTitle, String aMessage, boolean aTimeOut) {
		return show(aContext, aTitle, aMessage, aTimeOut, null);
	}

	public static NSProgressDialog show(Context aContext, String aTitle, String aMessage, boolean aTimeOut, Runnable aRunnable) {
		NSProgressDialog progressDialog = new NSProgressDialog(aContext);
		// Indeterminate and non-cancelable, so the dialog closes only through dismiss() or the
		// timeout.
		ProgressDialog pd = ProgressDialog.show(aContext, aTitle, aMessage, true, false);
		progressDialog.setRunnable(aTimeOut, aRunnable);
		progressDialog.setProgressDialog(pd);
		return progressDialog;
	}
}
