/*
 * Lets the user reorder list rows by dragging. A touch-down on a row's dragger child starts a
 * drag: onInterceptTouchEvent copies the row into a bitmap, and startDragging shows that bitmap in
 * its own window-manager window. While mDragView is non-null, onTouchEvent takes every event.
 * dragView keeps the floating image under the finger, clamped to the list's on-screen area, and
 * getItemForPosition maps the finger to a row. Each change of row goes to DragListener, and the
 * list auto-scrolls near its top and bottom. On release or cancel, stopDragging removes the window
 * and recycles the bitmap, and DropListener gets the start and end rows.
 */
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
	 * Called each time the dragged image moves over a different row; from is the row it was last
	 * over and to is the new row.
	 */
	public interface DragListener {
		void onDrag(int from, int to);
	}

	/**
	 * Called once when the drag ends, with the row where the drag began and the row it ended on.
	 */
	public interface DropListener {
		void onDrop(int from, int to);
	}

	private Activity mActivity;
	private GestureDetector mGestureDetector;
	/**
	 * Row currently under the dragged image; it becomes the to of the next onDrag and the end row
	 * of onDrop.
	 */
	private int mDragPos;
	private int mFirstDragPos;
	private int mHeight;
	private ImageView mDragView;
	private Bitmap mDragBitmap;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mWindowParams;
	/**
	 * Distance from the touched row's top to the touch y, kept so the image holds the same offset
	 * from the finger.
	 */
	private int mDragPoint;
	/**
	 * Raw screen y minus list-relative y at touch-down; adding it turns list coordinates into the
	 * screen coordinates the window uses.
	 */
	private int mCoordOffset;
	private DragListener mDragListener;
	private DropListener mDropListener;
	/**
	 * Auto-scroll starts when the finger is above mUpperBound or below mLowerBound (list-relative
	 * y).
	 */
	private int mUpperBound;
	private int mLowerBound;
	private Rect mTempRect;
	private int mListViewLoc[];
	private int mDraggerLoc[];
	/**
	 * Only checked at touch-down, so clearing it prevents new drags but does not end one in
	 * progress.
	 */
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
	 * A drag that starts inside the top or bottom third begins with a bound near the finger, so
	 * the list does not scroll at once. Once the finger moves past a third, that bound widens to
	 * the third. Example: height 900 and start y 200 with slop 16 give upper 184. Moving to y 350
	 * (at least 300) sets upper to 300.
	 */
	private void adjustScrollBounds(int y) {
		int height = mHeight;
		if (y >= height / 3)
			mUpperBound = height / 3;
		if (y <= (height * 2) / 3)
			mLowerBound = (height * 2) / 3;
	}

	private void dragView(int x, int y) {
		// Top of the image in screen coordinates: finger y minus its offset within the row, plus
		// the list-to-screen shift.
		mWindowParams.y = (y - mDragPoint) + mCoordOffset;
		getLocationOnScreen(mListViewLoc);
		Rect rect = mTempRect;
		getDrawingRect(rect);
		WindowManager.LayoutParams layoutparams = mWindowParams;
		int y2 = layoutparams.y;
		int y1 = mListViewLoc[1];
		// Keeps the image from rising above the list's top edge on screen.
		if (y2 < y1) {
			layoutparams.y = y1;
		} else {
			int viewBottom = mDragView.getHeight() + y2;
			int listTop = mListViewLoc[1];
			int bottom = rect.bottom;
			int top = rect.top;
			// Keeps the image's bottom within the list's top plus its visible height (drawing rect
			// bottom minus top).
			if (viewBottom > (listTop + bottom) - top)
				mWindowParams.y = ((listTop + bottom) - top) - mDragView.getHeight();
		}
		mWindowManager.updateViewLayout(mDragView, mWindowParams);
	}

	private int getItemForPosition(int y) {
		// Probes at the image top plus half a row height, roughly the image's centre. Example: y
		// 500, mDragPoint 20 and row height 100 probe y 530.
		int probeY = (y - mDragPoint) + (getChildAt(0).getHeight() / 2);
		int position = pointToPosition(0, probeY);
		// When the probe hits no row, such as a divider or empty space, the previous row is kept,
		// so the result is never negative.
		if (position < 0)
			position = mDragPos;
		return position;
	}

	private void startDragging(Bitmap bitmap, int y) {
		// Removes any image window left from an earlier drag before adding a new one.
		stopDragging();
		mWindowParams = new WindowManager.LayoutParams();
		mWindowParams.gravity = 48;
		mWindowParams.x = 0;
		mWindowParams.y = (y - mDragPoint) + mCoordOffset;
		mWindowParams.height = -2;
		mWindowParams.width = -2;
		mWindowParams.flags = 408;
		mWindowParams.format = -3;
		mWindowParams.windowAnimations = 0;
		ImageView imageview = new ImageView(mActivity);
		imageview.setBackgroundColor(SynapseUtils.getColorCompat(mActivity, R.color.listviewDragAndDropBg));
		// Half of ImageView's 0–255 alpha range, so rows beneath stay visible through the image.
		imageview.setAlpha(128);
		imageview.setImageBitmap(bitmap);
		// Kept so stopDragging can recycle the bitmap once the window is gone.
		mDragBitmap = bitmap;
		mWindowManager = (WindowManager) mActivity.getSystemService("window");
		mWindowManager.addView(imageview, mWindowParams);
		mDragView = imageview;
	}

	private void stopDragging() {
		if (mDragView != null) {
			((WindowManager) mActivity.getSystemService("window")).removeView(mDragView);
			// The drawable is cleared before the bitmap is recycled below, so the removed view no
			// longer holds it.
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
		// Drags are considered only when at least one listener is set and drag-and-drop is
		// enabled; otherwise default list handling applies.
		if ((mDragListener != null || mDropListener != null) && mIsDndEnabled) {
			switch (motionevent.getAction()) {
			case 0:
				int x = (int) motionevent.getX();
				int y = (int) motionevent.getY();
				int position = pointToPosition(x, y);
				if (position != -1) {
					// Child views are indexed from the first visible row, so the adapter position
					// is shifted by getFirstVisiblePosition.
					ViewGroup viewgroup = (ViewGroup) getChildAt(position - getFirstVisiblePosition());
					mDragPoint = y - viewgroup.getTop();
					mCoordOffset = ((int) motionevent.getRawY()) - y;
					// Each row layout must contain this dragger view; only touches inside it start
					// a drag.
					View view = viewgroup.findViewById(R.id.favorite_item_ivDragger);
					Rect rect = mTempRect;
					view.getDrawingRect(rect);
					getLocationOnScreen(mListViewLoc);
					view.getLocationOnScreen(mDraggerLoc);
					int draggerX = mDraggerLoc[0];
					int listX = mListViewLoc[0];
					int draggerY = mDraggerLoc[1];
					int listY = mListViewLoc[1];
					// Moves the dragger's rect into list-relative coordinates so it can be tested
					// against the touch point. Example: dragger at screen x 400 in a list at x 0,
					// width 60, gives left 400 and right 460.
					rect.left = draggerX - listX;
					rect.top = draggerY - listY;
					rect.right += draggerX - listX;
					rect.bottom += draggerY - listY;
					if (rect.contains(x, y)) {
						viewgroup.setDrawingCacheEnabled(true);
						// The drawing cache is copied so the bitmap stays valid after the cache is
						// turned off on the next line.
						Bitmap bitmap = Bitmap.createBitmap(viewgroup.getDrawingCache());
						viewgroup.setDrawingCacheEnabled(false);
						startDragging(bitmap, y);
						mDragPos = position;
						mFirstDragPos = position;
						int height = getHeight();
						mHeight = height;
						int touchSlop = mTouchSlop;
						// Initial scroll bounds lie at least one touch slop from the finger and no
						// nearer the centre than the thirds.
						mUpperBound = Math.min(y - touchSlop, height / 3);
						mLowerBound = Math.max(y + touchSlop, (height * 2) / 3);
						// The down event is not intercepted; later events reach onTouchEvent,
						// which drives the drag while mDragView is set.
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
		// While a drag is active, every event is consumed (returns true) and the list does not
		// scroll by itself.
		if ((mDragListener != null || mDropListener != null) && mDragView != null) {
			int action = motionevent.getAction();
			switch (action) {
			default:
				break;

			case 0:
			case 2:
				int x = (int) motionevent.getX();
				int y = (int) motionevent.getY();
				// The image follows the finger on every event in this branch, even when no new row
				// is found.
				dragView(x, y);
				int position = getItemForPosition(y);
				if (position >= 0) {
					if (position != mDragPos) {
						if (mDragListener != null)
							mDragListener.onDrag(mDragPos, position);
						mDragPos = position;
					}
					adjustScrollBounds(y);
					int scrollStep = 0;
					// Scroll speed depends on how deep the finger is in the zone. Example: height
					// 900 and lower bound 600 give step 4 at y 650 (up to 750) and 16 at y 800.
					// Upper bound 300 gives -4 at y 200 and -16 at y 100.
					if (y > mLowerBound)
						scrollStep = y <= (mHeight + mLowerBound) / 2 ? 4 : 16;
					else if (y < mUpperBound)
						scrollStep = y >= mUpperBound / 2 ? -4 : -16;
					if (scrollStep != 0) {
						// Scrolls by reselecting the middle row with its top moved by scrollStep.
						// If the middle is a gap, it probes 64 px plus a divider lower.
						int middlePosition = pointToPosition(0, mHeight / 2);
						if (middlePosition == -1)
							middlePosition = pointToPosition(0, 64 + getDividerHeight() + mHeight / 2);
						View view1 = getChildAt(middlePosition - getFirstVisiblePosition());
						if (view1 != null) {
							int top = view1.getTop();
							// A positive step raises the middle row, moving content up so later
							// rows come into view; a negative step does the reverse.
							setSelectionFromTop(middlePosition, top - scrollStep);
						}
					}
				}
				break;

			case 3: // '\003'
				Rect rect = mTempRect;
				mDragView.getDrawingRect(rect);
				// Both ending branches remove the image first and report a drop only when the last
				// row is within the adapter's range.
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

	/**
	 * Affects only whether a touch-down can start a new drag.
	 */
	public void setEnableDragAndDrop(boolean enabled) {
		mIsDndEnabled = enabled;
	}
}
