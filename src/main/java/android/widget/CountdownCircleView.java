/*
 * Draws a countdown ring: a background circle plus a foreground arc that grows from the top as
 * time elapses. Callers must call setDuration with a positive value before setCurrent. setCurrent
 * turns the remaining time into a sweep angle and schedules a redraw. onLayout builds the arc
 * bounds that onDraw needs, and onMeasure sizes the view from the decoded background bitmap when
 * the parent gives an upper limit.
 */
package android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import net.simonvt.widget.R;

public class CountdownCircleView extends View {

    private static final float OFFSET = 5.5f;

    private int mWidth, mHeight, mCenterX, mCenterY;

    private Paint mPaint, mBackgroundPaint;
    private float mStrokeWidth, mPadding;
    private int mForegroundColor, mBackgroundColor;
    private Bitmap mBackground;
    private RectF mArcRect;

    private long mDuration, mCurrent;

    private float mSweep;

	public CountdownCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mForegroundColor = getResources().getColor(R.color.light_blue);
		mBackgroundColor = getResources().getColor(R.color.background_holo_dark);
		// Colours are assigned before initView because initView copies them into the two paints;
		// later changes to these fields do not reach the paints.
		initView(getResources());
	}

	public CountdownCircleView(Context context) {
		super(context);
		mForegroundColor = getResources().getColor(R.color.light_blue);
		mBackgroundColor = getResources().getColor(R.color.background_holo_dark);
		initView(getResources());
	}

	private void drawArcs(Canvas canvas, RectF rect, Paint paint, boolean background) {
	    if (background) {
    		// Draws with the background paint, starting mSweep degrees clockwise from the top; the
    		// sweep passed is 360 + mSweep.
    		canvas.drawArc(rect, -90 + mSweep, 360 + mSweep, false, paint);
	    }
	    else {
	    	// The negative sweep makes the foreground run counterclockwise from 12 o'clock (-90°);
	    	// at mSweep 90 it covers the top-left quarter.
	    	canvas.drawArc(rect, -90, -mSweep, false, paint);
	    }
	}

	private void initView(Resources r) {
	    // Both stroke and padding are 1dp converted to pixels, so on a density-2 screen each is
	    // 2px.
	    mStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, r.getDisplayMetrics());
	    mPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, r.getDisplayMetrics());
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mStrokeWidth);
		mPaint.setColor(mForegroundColor);
		mPaint.setAntiAlias(true);

		mBackgroundPaint = new Paint();
		mBackgroundPaint.setStyle(Paint.Style.STROKE);
		mBackgroundPaint.setStrokeWidth(mStrokeWidth);
		mBackgroundPaint.setColor(mBackgroundColor);
		mBackgroundPaint.setAntiAlias(true);

		try {
			mBackground = BitmapFactory.decodeResource(r, R.color.grey);
		}
		// A colour is no bitmap: depending on the system the decode returns null or fails with a
		// NullPointerException or a Resources.NotFoundException.
		catch (RuntimeException e) {
			mBackground = BitmapFactory.decodeResource(r, R.drawable.abs__ab_transparent_dark_holo);
		}
		// A decode that returns null without throwing also falls back to the transparent drawable.
		if (mBackground == null) {
			mBackground = BitmapFactory.decodeResource(r, R.drawable.abs__ab_transparent_dark_holo);
		}
	}

	private int measureHeight(int measureSpec) {
		int result = 0;

		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		switch (specMode) {
			case MeasureSpec.UNSPECIFIED: {
				result = getSuggestedMinimumHeight();
				break;
			}

			case MeasureSpec.AT_MOST: {
				// Needs mBackground to be non-null. With 2px padding and a 48px bitmap this gives
				// min(50, specSize).
				result = Math.min((int) mPadding + mBackground.getHeight(), specSize);
				break;
			}

			case MeasureSpec.EXACTLY: {
				result = specSize;
				break;
			}
		}

		return result;
	}

	private int measureWidth(int measureSpec) {
		int result = 0;

		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		switch (specMode) {
			case MeasureSpec.UNSPECIFIED: {
				result = getSuggestedMinimumWidth();
				break;
			}

			case MeasureSpec.AT_MOST: {
				// Same rule as measureHeight, using the bitmap width: min(padding + width,
				// specSize).
				result = Math.min((int) mPadding + mBackground.getWidth(), specSize);
				break;
			}

			case MeasureSpec.EXACTLY: {
				result = specSize;
				break;
			}
		}

		return result;
	}

	public long getDuration() {
	    return mDuration;
	}

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The size and centre fields are refreshed only when the view's size differs from the
        // cached values.
        if (getWidth() != mWidth || getHeight() != mHeight) {
            mWidth = getWidth();
            mHeight = getHeight();

            mCenterX = mWidth / 2;
            mCenterY = mHeight / 2;
        }

        // Background first so the foreground arc stays on top. The rect is null until the first
        // layout.
        if (mArcRect != null && mBackgroundPaint != null) {
            drawArcs(canvas, mArcRect, mBackgroundPaint, true);
        }

        if (mArcRect != null && mPaint != null) {
        	drawArcs(canvas, mArcRect, mPaint, false);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The inset is 3dp on top of mPadding. For example, at density 2 a 100x100 view gets
        // offset 6 and padding 2, giving the rect (8, 8, 92, 92).
        final float offset = 3.0f * getResources().getDisplayMetrics().density;

        // The rect is rebuilt on every layout pass, so a size change is picked up before the next
        // draw.
        mArcRect = new RectF(mPadding + offset, mPadding + offset, getWidth() - mPadding - offset, getHeight() - mPadding - offset);
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	/**
	 * foreground colors the 2dp arc and background the 1dp ring. mStrokeWidth is left at
	 * 1dp. Nothing is invalidated here; the colors show on the next draw.
	 */
	public void setCircleColors(int foreground, int background) {
		Resources r = getResources();
	    // The same field is reused for both paints: 2dp for the foreground here, then 1dp for the
	    // background below.
	    mStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, r.getDisplayMetrics());
	    mPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, r.getDisplayMetrics());
	    mPaint = new Paint();
	    mPaint.setStyle(Paint.Style.STROKE);
	    mPaint.setStrokeWidth(mStrokeWidth);
	    mPaint.setColor(foreground);
	    mPaint.setAntiAlias(true);

	    mStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, r.getDisplayMetrics());
	    mBackgroundPaint = new Paint();
	    mBackgroundPaint.setStyle(Paint.Style.STROKE);
	    mBackgroundPaint.setStrokeWidth(mStrokeWidth);
	    mBackgroundPaint.setColor(background);
	    mBackgroundPaint.setAntiAlias(true);
	}

	public void setCurrent(long milis) {
	    mCurrent = milis;

	    // An unset duration is 0. mCurrent is already stored when it throws.
	    if (mDuration <= 0) {
	        throw new IllegalStateException("Duration has not been set on this view");
	    }

	    // Elapsed time as a fraction of the full circle. With duration 60000 and milis 15000,
	    // (45000 / 60000) * 360 = 270°. milis 0 gives 360, and milis greater than the duration
	    // makes the sweep negative.
	    mSweep = 360f * ((float) (mDuration - milis) / (float) mDuration);
	    // postInvalidate rather than invalidate, so setCurrent can be called from a non-UI thread
	    // such as a timer.
	    postInvalidate();
	}

	public void setDuration(long milis) {
        // No check on the value is made here. setCurrent rejects zero or negative durations when
        // it is next called.
        mDuration = milis;
    }
}
