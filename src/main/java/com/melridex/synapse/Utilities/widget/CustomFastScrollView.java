/*
 * Wraps the first AbsListView child added to it, takes that list's scroll listener, and passes
 * each scroll event on to the client listener. It paints a rounded fast-scroll thumb at its right
 * edge. Scrolling moves the thumb in proportion to the first visible item and shows it for 1.5
 * seconds. A touch near the thumb is intercepted from the list, and dragging maps the thumb's
 * height fraction to a section or a position and calls setSelection. While a drag is under way,
 * the current section title is drawn in a box at the centre.
 */
package com.melridex.synapse.Utilities.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;

/**
 * Holds one list (its AbsListView child) and draws a fast-scroll thumb on its right edge. Dragging
 * the thumb scrolls the list and shows the current section title over it when the list's adapter
 * implements SectionIndexer. The list's scroll events go on to the listener set here.
 */
public class CustomFastScrollView extends FrameLayout implements AbsListView.OnScrollListener {

    /** Sections of a list adapter; getSections() may give null when there are none. */
    public interface SectionIndexer {
        Object[] getSections();
        int getPositionForSection(int section);
        int getSectionForPosition(int position);
    }

    private static final int THUMB_COLOR = Color.argb(160, 128, 128, 128);
    private static final int THUMB_DRAGGING_COLOR = Color.rgb(0, 122, 204);
    private static final int OVERLAY_COLOR = Color.argb(200, 40, 40, 40);
    private static final long HIDE_DELAY_MS = 1500;

    private AbsListView mList;
    private AbsListView.OnScrollListener mClientScrollListener;
    /**
     * Defaults to true, so drags go section by section whenever the adapter gives sections.
     */
    private boolean mSectionBaseThumbDrag = true;
    private boolean mThumbVisible;
    private boolean mDragging;
    /**
     * Top edge of the thumb in this view's pixels, kept between 0 and height minus thumb height.
     */
    private float mThumbTop;
    /**
     * Title drawn during a drag; it is cleared when the drag ends or the items change.
     */
    private String mSectionTitle;

    private final float mThumbWidth;
    private final float mThumbHeight;
    private final float mTouchWidth;
    private final float mOverlaySize;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    /**
     * Posted by showThumb to hide the thumb after the delay. showThumb removes any earlier post
     * first, so each new scroll restarts the timer.
     */
    private final Runnable mHideThumb = new Runnable() {
        public void run() {
            mThumbVisible = false;
            invalidate();
        }
    };

    public CustomFastScrollView(Context context) {
        this(context, null);
    }

    public CustomFastScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomFastScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mThumbWidth = dp(8);
        mThumbHeight = dp(48);
        mTouchWidth = dp(32);
        mOverlaySize = dp(88);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40, getResources().getDisplayMetrics()));
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Only the first list child is taken; later lists are ignored. Making this class the
        // list's listener replaces any listener set on the list itself, which is why clients set
        // theirs through this class.
        if (mList == null && child instanceof AbsListView) {
            mList = (AbsListView) child;
            mList.setOnScrollListener(this);
        }
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        mClientScrollListener = listener;
    }

    /** true: dragging the thumb jumps from section to section; false: it follows list positions. */
    public void setSectionBaseThumbDrag(boolean sectionBase) {
        mSectionBaseThumbDrag = sectionBase;
    }

    /** Called after the list's items changed; the thumb and sections are taken anew. */
    public void listItemsChanged() {
        mSectionTitle = null;
        // Skipped while dragging, so the thumb stays under the finger.
        if (mList != null && !mDragging) {
            int count = mList.getCount();
            int visible = mList.getChildCount();
            updateThumbTop(mList.getFirstVisiblePosition(), visible, count);
        }
        invalidate();
    }

    /**
     * A list with header or footer views wraps its adapter in HeaderViewListAdapter, so the
     * wrapped adapter is the one checked for sections.
     */
    private SectionIndexer getSectionIndexer() {
        Adapter adapter = mList == null ? null : mList.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof SectionIndexer ? (SectionIndexer) adapter : null;
    }

    private void updateThumbTop(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: 100 items with 10 visible give a range of 90. With a height of 1000 px and a 48
        // px thumb, first item 45 puts the top at 952*45/90 = 476. When everything fits, the range
        // is 0 or less and the thumb sits at 0.
        int range = totalItemCount - visibleItemCount;
        mThumbTop = range <= 0 ? 0 : (getHeight() - mThumbHeight) * firstVisibleItem / range;
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Lists that fit on screen, or have no visible rows, leave the thumb as it is. The thumb
        // is shown only when its whole-pixel top moved, so callbacks that don't move it keep it
        // hidden.
        if (!mDragging && totalItemCount > visibleItemCount && visibleItemCount > 0) {
            int oldTop = (int) mThumbTop;
            updateThumbTop(firstVisibleItem, visibleItemCount, totalItemCount);
            if (oldTop != (int) mThumbTop) {
                showThumb();
            }
        }
        if (mClientScrollListener != null) {
            mClientScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mClientScrollListener != null) {
            mClientScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    private void showThumb() {
        mThumbVisible = true;
        removeCallbacks(mHideThumb);
        // While dragging, no hide is scheduled, so the thumb stays until the finger lifts and the
        // UP branch schedules it.
        if (!mDragging) {
            postDelayed(mHideThumb, HIDE_DELAY_MS);
        }
        invalidate();
    }

    private boolean isOnThumb(MotionEvent ev) {
        // The touch strip is 32dp wide at the right edge and reaches half a thumb height above and
        // below the thumb, a larger target than the drawn 8dp bar.
        return mThumbVisible && ev.getX() >= getWidth() - mTouchWidth
                && ev.getY() >= mThumbTop - mThumbHeight / 2 && ev.getY() <= mThumbTop + mThumbHeight * 3 / 2;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Taking the DOWN here sends it, and the rest of the gesture, to onTouchEvent instead of
        // the list.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && isOnThumb(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!isOnThumb(ev)) {
                    return super.onTouchEvent(ev);
                }
                mDragging = true;
                // Keeps enclosing views from taking the gesture while the thumb is dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
                if (mDragging) {
                    // The finger holds the thumb's middle. The top is clamped inside the view, and
                    // the fraction is top over the travel height: height 1000, thumb 48 and the
                    // finger at 500 give top 476 and fraction 0.5.
                    float top = ev.getY() - mThumbHeight / 2;
                    mThumbTop = Math.max(0, Math.min(top, getHeight() - mThumbHeight));
                    scrollListTo(getHeight() <= mThumbHeight ? 0 : mThumbTop / (getHeight() - mThumbHeight));
                    showThumb();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    mSectionTitle = null;
                    showThumb();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /** Scrolls the list to a fraction (0..1) of its length, by section or by position. */
    private void scrollListTo(float fraction) {
        int count = mList == null ? 0 : mList.getCount();
        if (count == 0) {
            return;
        }
        SectionIndexer indexer = getSectionIndexer();
        Object[] sections = indexer == null ? null : indexer.getSections();
        int position;
        mSectionTitle = null;
        // Example with 26 sections: fraction 0.5 picks section 13. Fraction 1.0 would give 26, so
        // the min keeps it at 25.
        if (sections != null && sections.length > 0 && mSectionBaseThumbDrag) {
            int section = Math.min((int) (fraction * sections.length), sections.length - 1);
            position = indexer.getPositionForSection(section);
            mSectionTitle = String.valueOf(sections[section]);
        } else {
            // Position mode: fraction 0.5 of 200 items gives position 100. The title then comes
            // from the section holding that position, if that section index is in range.
            position = Math.min((int) (fraction * count), count - 1);
            if (sections != null) {
                int section = indexer.getSectionForPosition(position);
                if (section >= 0 && section < sections.length) {
                    mSectionTitle = String.valueOf(sections[section]);
                }
            }
        }
        // Clamped because the position returned by getPositionForSection is not bounded here.
        mList.setSelection(Math.max(0, Math.min(position, count - 1)));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children, so the thumb and the title box sit over the list.
        super.dispatchDraw(canvas);
        if (!mThumbVisible) {
            return;
        }
        mPaint.setColor(mDragging ? THUMB_DRAGGING_COLOR : THUMB_COLOR);
        // The bar sits 2dp in from the right edge, and a corner radius of half its width makes the
        // ends fully round.
        mRect.set(getWidth() - mThumbWidth - dp(2), mThumbTop, getWidth() - dp(2), mThumbTop + mThumbHeight);
        canvas.drawRoundRect(mRect, mThumbWidth / 2, mThumbWidth / 2, mPaint);
        if (mDragging && mSectionTitle != null && mSectionTitle.length() > 0) {
            float left = (getWidth() - mOverlaySize) / 2;
            float top = (getHeight() - mOverlaySize) / 2;
            mRect.set(left, top, left + mOverlaySize, top + mOverlaySize);
            mPaint.setColor(OVERLAY_COLOR);
            canvas.drawRoundRect(mRect, dp(8), dp(8), mPaint);
            // Centres the text vertically: ascent is negative, so subtracting half of descent plus
            // ascent moves the baseline below the box centre.
            float baseline = mRect.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
            canvas.drawText(mSectionTitle, mRect.centerX(), baseline, mTextPaint);
        }
    }
}
