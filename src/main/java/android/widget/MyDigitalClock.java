package android.widget;

import android.content.Context;
import android.util.AttributeSet;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Digital clock for one zone of TimeZone.getAvailableIDs() (the device zone until setTimeZone),
 * checked every second while attached.
 */
public class MyDigitalClock extends TextView {

	private TimeZone mTimeZone = TimeZone.getDefault();
	private boolean m24Hour = true;

	private final Runnable mTicker = new Runnable() {
		@Override
		public void run() {
			updateTime();
			// Next run on the next whole second.
			postDelayed(this, 1000 - System.currentTimeMillis() % 1000);
		}
	};

	public MyDigitalClock(Context context, AttributeSet attrs) {
		super(context, attrs);
		updateTime();
	}

	/**
	 * index is a position in TimeZone.getAvailableIDs().
	 */
	public void setTimeZone(int index) {
		mTimeZone = TimeZone.getTimeZone(TimeZone.getAvailableIDs()[index]);
		updateTime();
	}

	public void set24HourFormat(boolean format24) {
		m24Hour = format24;
		updateTime();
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

	private void updateTime() {
		SimpleDateFormat format = new SimpleDateFormat(m24Hour ? "H:mm" : "h:mm a");
		format.setTimeZone(mTimeZone);
		String text = format.format(new Date());
		// Same text is not set again, so callers that set the zone on every layout cause no new
		// layout.
		if (!text.contentEquals(getText()))
			setText(text);
	}
}
