/*
 * Decodes the file at the intent data's path through ImageUtils, with 1280 as both target sizes,
 * and cancels at once if that gives no bitmap. A CropView sits above a Cancel/OK row. OK maps the
 * on-screen frame back to picture pixels, cuts that region out, and scales it for the result. The
 * view gets a ratio of zero, meaning a free frame, unless fixedAspectRatio is set and both output
 * sizes are positive.
 */
package com.melridex.synapse.Utilities.widget.ImageCroper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.melridex.synapse.BaseActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.Utilities.ImageUtils;

/**
 * Lets the user frame a part of the picture given as intent data. The chosen part, scaled to the
 * "outputX" x "outputY" extras, comes back in the "data" extra; the part itself, at the decoded
 * resolution, is left in LargeBitmap. With "fixedAspectRatio" the frame keeps the output's ratio.
 */
public class ImageCroperActivity extends BaseActivity {
	private static final int MAX_PICTURE_SIZE = 1280;

	/**
	 * Static, so the caller can read the cut after the result arrives; each OK replaces it.
	 */
	public static Bitmap LargeBitmap;

	private Bitmap mBitmap;
	private CropView mCropView;
	private int mOutputX;
	private int mOutputY;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Uri uri = intent.getData();
		// Zero, the default when an extra is absent, means that side keeps the frame's own size in
		// crop.
		mOutputX = intent.getIntExtra("outputX", 0);
		mOutputY = intent.getIntExtra("outputY", 0);
		// Only the URI's path part is used, and it is read as a file path.
		if (uri != null && uri.getPath() != null) {
			mBitmap = ImageUtils.createResizedBitmapFromImageFile(uri.getPath(), MAX_PICTURE_SIZE, MAX_PICTURE_SIZE);
		}
		if (mBitmap == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// Example: outputX 300 and outputY 200 give a ratio of 1.5. Without the flag, or with
		// either size at 0, the ratio is 0.
		float ratio = intent.getBooleanExtra("fixedAspectRatio", false) && mOutputX > 0 && mOutputY > 0
				? (float) mOutputX / mOutputY : 0f;
		mCropView = new CropView(this, mBitmap, ratio);

		Button btnCancel = new Button(this);
		btnCancel.setText(R.string.button_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		Button btnOk = new Button(this);
		btnOk.setText(R.string.button_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				crop();
			}
		});
		LinearLayout buttons = new LinearLayout(this);
		buttons.addView(btnCancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(btnOk, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.BLACK);
		root.addView(mCropView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(root);
	}

	private void crop() {
		// The frame comes back through the inverse of the view matrix, so the cut is in decoded
		// bitmap pixels, not screen pixels.
		Rect frame = mCropView.getFrameInPicture();
		LargeBitmap = Bitmap.createBitmap(mBitmap, frame.left, frame.top, frame.width(), frame.height());
		int width = mOutputX > 0 ? mOutputX : frame.width();
		int height = mOutputY > 0 ? mOutputY : frame.height();
		// Example: a 600x400 cut with outputX 300 and outputY 0 yields a 300x400 bitmap, since
		// only the side that was given is forced.
		Bitmap thumbnail = Bitmap.createScaledBitmap(LargeBitmap, width, height, true);
		setResult(RESULT_OK, new Intent().putExtra("data", thumbnail));
		finish();
	}

	/**
	 * Shows the picture fitted to the view with the frame over it. A touch inside the frame moves
	 * it; a touch near its lower right corner resizes it.
	 */
	static class CropView extends View {
		/**
		 * Smallest frame side in view pixels. It is also the touch radius around the lower right
		 * corner that starts a resize.
		 */
		private static final float MIN_FRAME = 48f;

		private final Bitmap mPicture;
		private final float mRatio;
		private final Paint mShadePaint = new Paint();
		private final Paint mFramePaint = new Paint();
		private final Matrix mMatrix = new Matrix();
		private final RectF mPictureRect = new RectF();
		private final RectF mFrame = new RectF();
		private boolean mResizing;
		private float mLastX;
		/**
		 * Last touch point, updated on every event so that moves are applied as deltas.
		 */
		private float mLastY;

		CropView(Context context, Bitmap picture, float ratio) {
			super(context);
			mPicture = picture;
			mRatio = ratio;
			mShadePaint.setColor(0x99000000);
			mFramePaint.setColor(Color.WHITE);
			mFramePaint.setStyle(Paint.Style.STROKE);
			mFramePaint.setStrokeWidth(3f);
		}

		/**
		 * Runs on every size change, so any relayout that changes the size resets the frame.
		 */
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// CENTER keeps the picture's aspect ratio and centres it: a 1000x500 picture in a
			// 500x800 view scales by 0.5 to 500x250, with its top at 275. mPictureRect holds those
			// on-screen bounds and limits every frame move.
			mMatrix.setRectToRect(new RectF(0, 0, mPicture.getWidth(), mPicture.getHeight()),
					new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
			mPictureRect.set(0, 0, mPicture.getWidth(), mPicture.getHeight());
			mMatrix.mapRect(mPictureRect);
			// The frame starts at four fifths of the picture, centred.
			float fw = mPictureRect.width() * 0.8f;
			float fh = mPictureRect.height() * 0.8f;
			if (mRatio > 0) {
				// Shrinks whichever side is too long for the ratio; for example, 400x200 at ratio
				// 1 becomes 200x200.
				if (fw / fh > mRatio) {
					fw = fh * mRatio;
				} else {
					fh = fw / mRatio;
				}
			}
			mFrame.set(mPictureRect.centerX() - fw / 2, mPictureRect.centerY() - fh / 2,
					mPictureRect.centerX() + fw / 2, mPictureRect.centerY() + fh / 2);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// The four shade rects cover the picture outside the frame: full-width bands above and
			// below it, and side pieces at the frame's height.
			canvas.drawBitmap(mPicture, mMatrix, null);
			canvas.drawRect(mPictureRect.left, mPictureRect.top, mPictureRect.right, mFrame.top, mShadePaint);
			canvas.drawRect(mPictureRect.left, mFrame.bottom, mPictureRect.right, mPictureRect.bottom, mShadePaint);
			canvas.drawRect(mPictureRect.left, mFrame.top, mFrame.left, mFrame.bottom, mShadePaint);
			canvas.drawRect(mFrame.right, mFrame.top, mPictureRect.right, mFrame.bottom, mShadePaint);
			canvas.drawRect(mFrame, mFramePaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					// A DOWN within 48 px of the lower right corner picks resizing for the whole
					// gesture. A DOWN anywhere else, even outside the frame, moves the frame.
					mResizing = Math.hypot(x - mFrame.right, y - mFrame.bottom) < MIN_FRAME;
					break;
				case MotionEvent.ACTION_MOVE:
					if (mResizing) {
						resizeTo(x, y);
					} else {
						// Each delta is clamped between the room on the frame's left or top side
						// (zero or negative) and the room on its right or bottom side, so no edge
						// leaves the picture.
						float dx = Math.max(mPictureRect.left - mFrame.left, Math.min(mPictureRect.right - mFrame.right, x - mLastX));
						float dy = Math.max(mPictureRect.top - mFrame.top, Math.min(mPictureRect.bottom - mFrame.bottom, y - mLastY));
						mFrame.offset(dx, dy);
					}
					invalidate();
					break;
			}
			mLastX = x;
			mLastY = y;
			return true;
		}

		private void resizeTo(float x, float y) {
			// The corner is held inside the picture and each side kept at least 48 px. With a
			// ratio, the smaller of the two widths wins and the height follows: ratio 2 with w 300
			// and h 100 gives w 200 and h 100.
			float w = Math.max(MIN_FRAME, Math.min(mPictureRect.right, x) - mFrame.left);
			float h = Math.max(MIN_FRAME, Math.min(mPictureRect.bottom, y) - mFrame.top);
			if (mRatio > 0) {
				// The side that would leave the picture decides the size.
				w = Math.min(w, h * mRatio);
				h = w / mRatio;
			}
			mFrame.right = mFrame.left + w;
			mFrame.bottom = mFrame.top + h;
		}

		/**
		 * The frame in the picture's own pixels.
		 */
		Rect getFrameInPicture() {
			Matrix inverse = new Matrix();
			mMatrix.invert(inverse);
			RectF frame = new RectF(mFrame);
			// An empty frame falls back to the whole picture. The mapped rect is rounded to whole
			// pixels and cut to the bitmap bounds where they overlap, and an empty result is
			// replaced by the whole bitmap.
			if (frame.isEmpty()) {
				frame.set(mPictureRect);
			}
			inverse.mapRect(frame);
			Rect rect = new Rect();
			frame.round(rect);
			rect.intersect(0, 0, mPicture.getWidth(), mPicture.getHeight());
			if (rect.isEmpty()) {
				rect.set(0, 0, mPicture.getWidth(), mPicture.getHeight());
			}
			return rect;
		}
	}
}
