package com.melridex.synapse.Utilities.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.melridex.synapse.R;
import com.melridex.synapse.Utilities.SynapseUtils;

/**
 * ListView with drag and drop function. The dragged item is drawn as an image in a separate window.
 */
public class DndListView extends ListView {

	/**
	 * Called with the old and new position each time the dragged row moves over another row.
	 */
	public interface DragListener {
		void onDrag(int i, int j);
	}

	/**
	 * Called once when the drag ends, with the starting position and the last row hovered.
	 */
	public interface DropListener {
		void onDrop(int i, int j);
	}

	private Activity mActivity;
	private GestureDetector mGestureDetector;
	private int mDragPos;
	private int mFirstDragPos;
	private int mHeight;
	private ImageView mDragView;
	private Bitmap mDragBitmap;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mWindowParams;
	private int mDragPoint;
	private int mCoordOffset;
	private DragListener mDragListener;
	private DropListener mDropListener;
	private int mUpperBound;
	private int mLowerBound;
	private Rect mTempRect;
	private int mListViewLoc[];
	private int mDraggerLoc[];
	private boolean mIsDndEnabled;
	private final int mTouchSlop;

	public DndListView(Activity context, AttributeSet attrs) {
		super(context, attrs);
		mTempRect = new Rect();
		mListViewLoc = new int[2];
		mDraggerLoc = new int[2];
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mActivity = context;
		mIsDndEnabled = true;
	}

	/**
	 * Entering the middle third widens each scroll zone back to the outer third. Example: height
	 * 900, touch at 100 and slop 24 give an upper bound of 76; moving to 350 raises it to 300.
	 */
	private void adjustScrollBounds(int i) {
		int j = mHeight;
		if (i >= j / 3)
			mUpperBound = j / 3;
		if (i <= (j * 2) / 3)
			mLowerBound = (j * 2) / 3;
	}

	/**
	 * Keeps the floating image's top on the row's screen position, clamped to the list's on-screen
	 * extent.
	 */
	private void dragView(int i, int j) {
		mWindowParams.y = (j - mDragPoint) + mCoordOffset;
		getLocationOnScreen(mListViewLoc);
		Rect rect = mTempRect;
		getDrawingRect(rect);
		WindowManager.LayoutParams layoutparams = mWindowParams;
		int y2 = layoutparams.y;
		int y1 = mListViewLoc[1];
		if (y2 < y1) {
			layoutparams.y = y1;
		} else {
			int j1 = mDragView.getHeight() + y2;
			int k1 = mListViewLoc[1];
			int l1 = rect.bottom;
			int i2 = rect.top;
			if (j1 > (k1 + l1) - i2)
				mWindowParams.y = ((k1 + l1) - i2) - mDragView.getHeight();
		}
		mWindowManager.updateViewLayout(mDragView, mWindowParams);
	}

	private int getItemForPosition(int i) {
		// Probes the centre of the dragged image, assuming rows as tall as the first child. A
		// point over no row keeps the current position.
		int j = (i - mDragPoint) + (getChildAt(0).getHeight() / 2);
		int k = pointToPosition(0, j);
		if (k < 0)
			k = mDragPos;
		return k;
	}

	/**
	 * Removes any earlier floating view first. The bitmap becomes owned here and is recycled when
	 * the drag stops.
	 */
	private void startDragging(Bitmap bitmap, int i) {
		stopDragging();
		mWindowParams = new WindowManager.LayoutParams();
		mWindowParams.gravity = 48;
		mWindowParams.x = 0;
		mWindowParams.y = (i - mDragPoint) + mCoordOffset;
		mWindowParams.height = -2;
		mWindowParams.width = -2;
		mWindowParams.flags = 408;
		mWindowParams.format = -3;
		mWindowParams.windowAnimations = 0;
		ImageView imageview = new ImageView(mActivity);
		imageview.setBackgroundColor(SynapseUtils.getColorCompat(mActivity, R.color.listviewDragAndDropBg));
		imageview.setAlpha(128);
		imageview.setImageBitmap(bitmap);
		mDragBitmap = bitmap;
		mWindowManager = (WindowManager) mActivity.getSystemService("window");
		mWindowManager.addView(imageview, mWindowParams);
		mDragView = imageview;
	}

	private void stopDragging() {
		if (mDragView != null) {
			((WindowManager) mActivity.getSystemService("window")).removeView(mDragView);
			mDragView.setImageDrawable(null);
			mDragView = null;
		}
		if (mDragBitmap != null) {
			mDragBitmap.recycle();
			mDragBitmap = null;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent motionevent) {
		if ((mDragListener != null || mDropListener != null) && mIsDndEnabled) {
			switch (motionevent.getAction()) {
			case 0:
				int i = (int) motionevent.getX();
				int j = (int) motionevent.getY();
				int k = pointToPosition(i, j);
				if (k != -1) {
					ViewGroup viewgroup = (ViewGroup) getChildAt(k - getFirstVisiblePosition());
					mDragPoint = j - viewgroup.getTop();
					mCoordOffset = ((int) motionevent.getRawY()) - j;
					// Every row must be a ViewGroup containing this grip view, and only touches
					// inside it start a drag.
					View view = viewgroup.findViewById(R.id.favorite_item_ivDragger);
					Rect rect = mTempRect;
					view.getDrawingRect(rect);
					getLocationOnScreen(mListViewLoc);
					view.getLocationOnScreen(mDraggerLoc);
					int i1 = mDraggerLoc[0];
					int j1 = mListViewLoc[0];
					int k1 = mDraggerLoc[1];
					int l1 = mListViewLoc[1];
					rect.left = i1 - j1;
					rect.top = k1 - l1;
					rect.right += i1 - j1;
					rect.bottom += k1 - l1;
					if (rect.contains(i, j)) {
						viewgroup.setDrawingCacheEnabled(true);
						// Copy the cache before disabling it, since the floating image must
						// outlive it.
						Bitmap bitmap = Bitmap.createBitmap(viewgroup.getDrawingCache());
						viewgroup.setDrawingCacheEnabled(false);
						startDragging(bitmap, j);
						mDragPos = k;
						mFirstDragPos = k;
						int i2 = getHeight();
						mHeight = i2;
						int j2 = mTouchSlop;
						// The zones never cover the touch point plus the slop, so a drag started
						// near an edge does not scroll at once.
						mUpperBound = Math.min(j - j2, i2 / 3);
						mLowerBound = Math.max(j + j2, (i2 * 2) / 3);
						return false;
					} else {
						mDragView = null;
					}
				}
				break;
			}
		}
		return super.onInterceptTouchEvent(motionevent);
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionevent) {
		if (mGestureDetector != null)
			mGestureDetector.onTouchEvent(motionevent);
		if ((mDragListener != null || mDropListener != null) && mDragView != null) {
			int i2 = motionevent.getAction();
			switch (i2) {
			default:
				break;

			case 0:
			case 2:
				int l2 = (int) motionevent.getX();
				int i3 = (int) motionevent.getY();
				dragView(l2, i3);
				int j3 = getItemForPosition(i3);
				if (j3 >= 0) {
					if (j3 != mDragPos) {
						if (mDragListener != null)
							mDragListener.onDrag(mDragPos, j3);
						mDragPos = j3;
					}
					adjustScrollBounds(i3);
					int k3 = 0;
					if (i3 > mLowerBound)
						k3 = i3 <= (mHeight + mLowerBound) / 2 ? 4 : 16;
					else if (i3 < mUpperBound)
						k3 = i3 >= mUpperBound / 2 ? -4 : -16;
					if (k3 != 0) {
						int l3 = pointToPosition(0, mHeight / 2);
						if (l3 == -1)
							l3 = pointToPosition(0, 64 + getDividerHeight() + mHeight / 2);
						View view1 = getChildAt(l3 - getFirstVisiblePosition());
						if (view1 != null) {
							int i4 = view1.getTop();
							setSelectionFromTop(l3, i4 - k3);
						}
					}
				}
				break;

			case 3: // '\003'
				Rect rect = mTempRect;
				mDragView.getDrawingRect(rect);
				stopDragging();
				if (mDropListener != null && mDragPos >= 0 && mDragPos < getCount())
					mDropListener.onDrop(mFirstDragPos, mDragPos);
				break;

			case 1: // '\001'
				Rect rect1 = mTempRect;
				mDragView.getDrawingRect(rect1);
				stopDragging();
				if (mDropListener != null && mDragPos >= 0 && mDragPos < getCount())
					mDropListener.onDrop(mFirstDragPos, mDragPos);
				break;
			}
			return true;
		}
		return super.onTouchEvent(motionevent);
	}

	public void setDragListener(DragListener draglistener) {
		mDragListener = draglistener;
	}

	public void setDropListener(DropListener droplistener) {
		mDropListener = droplistener;
	}

	public void setEnableDragAndDrop(boolean enabled) {
		mIsDndEnabled = enabled;
	}
}
