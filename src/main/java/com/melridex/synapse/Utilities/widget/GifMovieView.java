/*
 * Plays a Movie that comes from a raw resource (an XML attribute or setMovieResource) or is passed
 * in directly. It is scaled down evenly to fit the measure spec and centred. onMeasure sets mScale
 * and the measured size, and onLayout sets the centring offsets. onDraw advances the time and
 * draws a frame; while unpaused and visible, invalidateView schedules the next one. The time is
 * uptime minus mMovieStart, modulo the duration. When it wraps, the view pauses itself, so each
 * start plays the movie once.
 */
package com.melridex.synapse.Utilities.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import com.melridex.neutron.android.SystemInfo;
import com.melridex.synapse.R;

/**
 * View that shows and controls gif movie. <br>
 * The movie can be set from xml as a raw resource attribute, or programmatically with
 * <code>setMovie()</code> or <code>setMovieResource()</code>.
 */
public class GifMovieView extends View {

	/**
	 * Loop length in ms used when the movie reports a duration of zero.
	 */
	private static final int DEFAULT_MOVIEW_DURATION = 1000;
	private int mMovieResourceId;
	private Movie mMovie;
	/**
	 * Uptime in ms that maps to animation time 0; 0 means it has not been set yet.
	 */
	private long mMovieStart;
	private int mCurrentAnimationTime = 0;
	/**
	 * Time of the previous frame; a drop from it to the current time marks the end of a loop.
	 */
	private int mPrevAnimationTime = 0;
	private float mLeft;
	private float mTop;
	private float mScale;
	private int mMeasuredMovieWidth;
	private int mMeasuredMovieHeight;
	/**
	 * True until the first update after construction or restart, so the first frame compares
	 * against a previous time of 0.
	 */
	private boolean mPlayedFirst = true;

	private volatile boolean mPaused = false;
	private boolean mVisible = true;

	public GifMovieView(Context context) {
		this(context, null);
	}

	public GifMovieView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GifMovieView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setViewAttributes(context, attrs, defStyle);
	}

	private void drawMovieFrame(Canvas canvas) {
		// The canvas is scaled, so the offsets are divided by mScale to land at mLeft/mTop on
		// screen. Example: scale 0.5 and mLeft 40 draw at 80 in scaled space, which is 40 on
		// screen.
		mMovie.setTime(mCurrentAnimationTime);

		canvas.save();
		canvas.scale(mScale, mScale);
		mMovie.draw(canvas, mLeft / mScale, mTop / mScale);
		canvas.restore();
	}

	@SuppressLint("NewApi")
	private void invalidateView() {
		// onDraw calls this to schedule the next frame, so the frame loop stops while the view or
		// screen is hidden.
		if (mVisible) {
			if (SystemInfo.Version.sdkAboveOrEqual(16)) {
				postInvalidateOnAnimation();
			} else {
				invalidate();
			}
		}
	}

	@SuppressLint("NewApi")
	private void setViewAttributes(Context context, AttributeSet attrs, int defStyle) {
		// Render this view in software
		if (SystemInfo.Version.sdkAboveOrEqual(11)) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GifMoviewView, defStyle, R.style.Widget_GifMoviewView);

		// -1 marks that no movie resource was given; the paused flag defaults to playing.
		mMovieResourceId = a.getResourceId(0, -1);
		mPaused = a.getBoolean(1, false);

		a.recycle();

		if (mMovieResourceId != -1) {
			mMovie = decodeMovieResource(mMovieResourceId);
		}
	}

	private Movie decodeMovieResource(int resId) {
		InputStream is = getResources().openRawResource(resId);
		// The stream is closed even if decoding throws; a failure to close is ignored.
		try {
			return Movie.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch (IOException ignored) {
			}
		}
	}

	private void updateAnimationTime() {
		long now = SystemClock.uptimeMillis();

		// If the movie starting time hasn't been set yet...
		if (mMovieStart == 0) {
			mMovieStart = now;
		}

		// Get current animation time
		int dur = mMovie.duration();

		if (dur == 0) {
			dur = DEFAULT_MOVIEW_DURATION;
		}

		if (mPlayedFirst) {
			mPlayedFirst = false;
		} else {
			mPrevAnimationTime = mCurrentAnimationTime;
		}
		// Example: start 1000 and duration 1000 give 500 at now 2500; at now 3100 the time is 100,
		// which is less than 500, so the loop has ended.
		mCurrentAnimationTime = (int) ((now - mMovieStart) % dur);

		// Any backward step of the time pauses playback, so the movie stops after one loop.
		if (mCurrentAnimationTime - mPrevAnimationTime < 0) {
			// Loop finished
			setPaused(true);
		}
	}

	@SuppressWarnings("unused")
	public Movie getMovie() {
		return mMovie;
	}

	@SuppressWarnings("unused")
	public boolean isPaused() {
		return mPaused;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (mMovie != null) {
			if (!mPaused) {
				updateAnimationTime();
				drawMovieFrame(canvas);
				invalidateView();
			} else {
				// While paused, the frame at mCurrentAnimationTime is redrawn and no further frame
				// is scheduled.
				drawMovieFrame(canvas);
			}
		}
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// Calculate mLeft and mTop for drawing in the middle

		mLeft = ((getWidth() - mMeasuredMovieWidth) / 2.0f);
		// Centres the movie using half the free space in each direction; it relies on onMeasure
		// having set the measured movie size. Example: width 300 and movie width 200 give 50.
		mTop = ((getHeight() - mMeasuredMovieHeight) / 2.0f);

		// Records whether the view is visible for invalidateView.
		mVisible = (getVisibility() == View.VISIBLE);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The movie can only shrink, never grow: each axis ratio is above 1 only when the movie
		// exceeds the limit. Example: a 400x300 movie in a 200-wide and 600-tall spec gives ratios
		// 2 and 1, so scale 0.5 and size 200x150.
		if (mMovie != null) {
			int movieWidth = mMovie.width();
			int movieHeight = mMovie.height();

			/*
			 * Calculate horizontal scaling
			 */
			float scaleH = 1f;
			int measureModeWidth = MeasureSpec.getMode(widthMeasureSpec);

			if (measureModeWidth != MeasureSpec.UNSPECIFIED) {
				int maximumWidth = MeasureSpec.getSize(widthMeasureSpec);

				if (movieWidth > maximumWidth) {
					scaleH = (float) movieWidth / (float) maximumWidth;
				}
			}

			/*
			 * calculate vertical scaling
			 */
			float scaleW = 1f;
			int measureModeHeight = MeasureSpec.getMode(heightMeasureSpec);

			if (measureModeHeight != MeasureSpec.UNSPECIFIED) {
				int maximumHeight = MeasureSpec.getSize(heightMeasureSpec);

				if (movieHeight > maximumHeight) {
					scaleW = (float) movieHeight / (float) maximumHeight;
				}
			}

			/*
			 * calculate overall scale
			 */
			mScale = 1f / Math.max(scaleH, scaleW);

			mMeasuredMovieWidth = (int) (movieWidth * mScale);
			mMeasuredMovieHeight = (int) (movieHeight * mScale);

			setMeasuredDimension(mMeasuredMovieWidth, mMeasuredMovieHeight);
		} else {
			/*
			 * No movie set, just set minimum available size.
			 */
			setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onScreenStateChanged(int screenState) {
		super.onScreenStateChanged(screenState);

		// A screen turned off stops frame scheduling; turning it on schedules a frame again.
		mVisible = screenState == SCREEN_STATE_ON;
		invalidateView();
	}

	@Override
	@SuppressLint("NewApi")
	public void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		mVisible = visibility == VISIBLE;
		invalidateView();
	}

	@Override
	public void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);

		mVisible = visibility == VISIBLE;
		invalidateView();
	}

	@SuppressWarnings("unused")
	public void restart() {
		// Clears the times so the next frame starts from 0; setPaused(false) then sets mMovieStart
		// to now.
		mPrevAnimationTime = 0;
		mCurrentAnimationTime = 0;
		mPlayedFirst = true;

		setPaused(false);
	}

	@SuppressWarnings("unused")
	public void setMovie(Movie movie) {
		mMovie = movie;
		// Asks for a new layout so onMeasure recomputes the scale and size for the new movie.
		requestLayout();
	}

	/**
	 * Sets the content of this GifMovieView to the specified media resource.
	 * 
	 * @param movieResId
	 *            resource to set movie from.
	 */
	@SuppressWarnings("unused")
	public void setMovieResource(int movieResId) {
		mMovieResourceId = movieResId;
		mMovie = decodeMovieResource(mMovieResourceId);
		requestLayout();
	}

	/**
	 * Set animation time
	 * 
	 * @param time
	 *            set time of animation
	 */
	@SuppressWarnings("unused")
	public void setMovieTime(int time) {
		// While playing, the next update replaces this value from the clock, so the set time lasts
		// only while paused.
		mCurrentAnimationTime = time;
		invalidate();
	}

	/**
	 * Sets the paused state for this GifMovieView.
	 * 
	 * @param paused
	 *            true to pause the animation, false to resume it from the current animation time
	 */
	public void setPaused(boolean paused) {
		mPaused = paused;

		if (!paused) {
			// Shifts the start back by the current time so playback resumes from the same frame.
			// Example: time 300 at uptime 10000 gives start 9700.
			mMovieStart = SystemClock.uptimeMillis() - mCurrentAnimationTime;
		}
		invalidate();
	}
}
