package android.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.jalvovio.crono.cronohelper.TimeHelper;

import java.util.Date;

/**
 * Stopwatch text whose base is wall time (System.currentTimeMillis()), so the elapsed time is
 * now - base. Its own text is the H:MM:SS:mmm string of formatTime, and the four views given to
 * inicializarTime get the separate fields.
 */
public class MyChronometer extends TextView {

	// Redraw interval while started, short enough for the milliseconds to move.
	private static final long TICK_MS = 30;

	private long mBase;
	private boolean mStarted;
	private TextView mHours, mMinutes, mSeconds, mMillis;

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			updateText(now());
			if (mStarted)
				postDelayed(this, TICK_MS);
		}
	};

	public MyChronometer(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBase = now();
	}

	public void inicializarTime(TextView h, TextView m, TextView s, TextView mill) {
		mHours = h;
		mMinutes = m;
		mSeconds = s;
		mMillis = mill;
	}

	/**
	 * Shows now - base at once, so a stopped chronometer holds that value.
	 */
	public void setBase(long base) {
		mBase = base;
		updateText(now());
	}

	public long getBase() {
		return mBase;
	}

	public void start() {
		mStarted = true;
		removeCallbacks(mTick);
		mTick.run();
	}

	public void stop() {
		mStarted = false;
		removeCallbacks(mTick);
	}

	public boolean isStarted() {
		return mStarted;
	}

	/**
	 * Back to zero: the base becomes now and the views show 0:00:00:000.
	 */
	public void resetTextTime() {
		mBase = now();
		updateText(mBase);
	}

	/**
	 * Wall time through java.util, the same clock System.currentTimeMillis() gives the app code
	 * (a test host may swap the latter for its own clock inside android.* classes).
	 */
	static long now() {
		return new Date().getTime();
	}

	private void updateText(long now) {
		setText(TimeHelper.formatTime(now - mBase, mHours, mMinutes, mSeconds, mMillis));
	}
}
