package android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;
import java.util.TimeZone;

import net.simonvt.widget.R;

/**
 * Dial with hour and minute hands for one zone of TimeZone.getAvailableIDs() (the device zone
 * until setTimeZone), redrawn every minute while attached.
 */
public class MyAnalogClock extends View {

	private TimeZone mTimeZone = TimeZone.getDefault();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mDensity;

	private final Runnable mTicker = new Runnable() {
		@Override
		public void run() {
			invalidate();
			// Next run on the next whole minute.
			postDelayed(this, 60000 - System.currentTimeMillis() % 60000);
		}
	};

	public MyAnalogClock(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = getResources().getDisplayMetrics().density;
		mPaint.setColor(getResources().getColor(R.color.light_blue));
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	/**
	 * index is a position in TimeZone.getAvailableIDs().
	 */
	public void setTimeZone(int index) {
		mTimeZone = TimeZone.getTimeZone(TimeZone.getAvailableIDs()[index]);
		invalidate();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		removeCallbacks(mTicker);
		mTicker.run();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		removeCallbacks(mTicker);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 48dp unless the layout says otherwise.
		int size = (int) (48 * mDensity);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(cx, cy) - 2 * mDensity;

		mPaint.setStrokeWidth(1.5f * mDensity);
		canvas.drawCircle(cx, cy, radius, mPaint);
		// Hour marks.
		for (int i = 0; i < 12; i++) {
			drawLine(canvas, cx, cy, i * 30, radius * 0.85f, radius);
		}

		Calendar now = Calendar.getInstance(mTimeZone);
		float minutes = now.get(Calendar.MINUTE) + now.get(Calendar.SECOND) / 60f;
		float hours = now.get(Calendar.HOUR) + minutes / 60f;

		mPaint.setStrokeWidth(3 * mDensity);
		drawLine(canvas, cx, cy, hours * 30, 0, radius * 0.5f);
		mPaint.setStrokeWidth(2 * mDensity);
		drawLine(canvas, cx, cy, minutes * 6, 0, radius * 0.8f);
	}

	/**
	 * Draws along the ray at degrees clockwise from twelve o'clock, from distance from to to.
	 */
	private void drawLine(Canvas canvas, float cx, float cy, float degrees, float from, float to) {
		double rad = Math.toRadians(degrees);
		float sin = (float) Math.sin(rad);
		float cos = (float) Math.cos(rad);
		canvas.drawLine(cx + from * sin, cy - from * cos, cx + to * sin, cy - to * cos, mPaint);
	}
}
