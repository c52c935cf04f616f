package com.melridex.synapse.Utilities.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView whose picture is fitted to the view, zoomed with two fingers up to the maximum zoom
 * and panned with one finger while zoomed. The listener hears when a drag or pinch starts and when
 * the touch ends, so a pager around the view can stop paging while the picture is moved.
 */
public class TouchImageView extends ImageView {

	public interface Listener {
		void onTocuhImageViewStateNone();
		void onTocuhImageViewStateDrag();
	}

	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	private int mMode = NONE;
	private float mMaxZoom = 3f;
	/**
	 * Zoom on top of the fitted picture; 1 shows the whole picture.
	 */
	private float mZoom = 1f;
	private float mLastX;
	private float mLastY;
	private Matrix mFitMatrix;
	private Matrix mUserMatrix;
	private Listener mListener;
	private ScaleGestureDetector mScaleDetector;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mFitMatrix = new Matrix();
		mUserMatrix = new Matrix();
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float zoom = Math.max(1f, Math.min(mMaxZoom, mZoom * detector.getScaleFactor()));
				float factor = zoom / mZoom;
				mZoom = zoom;
				mUserMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
		fitPicture();
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	public void setMaxZoom(float maxZoom) {
		mMaxZoom = maxZoom;
	}

	/**
	 * Goes back to the whole, fitted picture.
	 */
	public void minimize() {
		if (mUserMatrix == null) {
			return;
		}
		mZoom = 1f;
		mUserMatrix.reset();
		applyMatrix();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// ImageView's constructor can set a drawable before init has run.
		if (mUserMatrix != null) {
			fitPicture();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitPicture();
	}

	private void fitPicture() {
		mZoom = 1f;
		mUserMatrix.reset();
		mFitMatrix.reset();
		Drawable drawable = getDrawable();
		if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
				&& getWidth() > 0 && getHeight() > 0) {
			mFitMatrix.setRectToRect(
					new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
					new RectF(0, 0, getWidth(), getHeight()),
					Matrix.ScaleToFit.CENTER);
		}
		applyMatrix();
	}

	/**
	 * Keeps the picture centred along a side that is smaller than the view, and keeps the view
	 * covered along a side that is larger.
	 */
	private void applyMatrix() {
		Matrix matrix = new Matrix(mFitMatrix);
		matrix.postConcat(mUserMatrix);
		Drawable drawable = getDrawable();
		if (drawable != null) {
			RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			matrix.mapRect(rect);
			float dx = shift(rect.left, rect.right, getWidth());
			float dy = shift(rect.top, rect.bottom, getHeight());
			mUserMatrix.postTranslate(dx, dy);
			matrix.postTranslate(dx, dy);
		}
		setImageMatrix(matrix);
	}

	private static float shift(float start, float end, int size) {
		if (end - start <= size) {
			return (size - (end - start)) / 2 - start;
		}
		if (start > 0) {
			return -start;
		}
		if (end < size) {
			return size - end;
		}
		return 0;
	}

	private void setMode(int mode) {
		if (mode == mMode) {
			return;
		}
		mMode = mode;
		if (mListener != null) {
			if (mode == NONE) {
				mListener.onTocuhImageViewStateNone();
			} else {
				mListener.onTocuhImageViewStateDrag();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mLastX = event.getX();
				mLastY = event.getY();
				// An unzoomed picture leaves the swipe to the pager.
				if (mZoom > 1f) {
					setMode(DRAG);
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				setMode(ZOOM);
				break;
			case MotionEvent.ACTION_POINTER_UP: {
				// The finger that stays on the screen goes on dragging from where it is.
				int remaining = event.getActionIndex() == 0 ? 1 : 0;
				mLastX = event.getX(remaining);
				mLastY = event.getY(remaining);
				setMode(DRAG);
				break;
			}
			case MotionEvent.ACTION_MOVE:
				if (mMode == DRAG && event.getPointerCount() == 1) {
					mUserMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
					applyMatrix();
					mLastX = event.getX();
					mLastY = event.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				setMode(NONE);
				break;
		}
		return true;
	}
}
