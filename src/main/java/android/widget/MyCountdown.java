package android.widget;

import android.os.Handler;
import android.os.Looper;

/**
 * Countdown to a wall-time end (the base). While started it reports base - now to its listener
 * on the main looper every update interval.
 */
public class MyCountdown {

	public interface OnCountdownTickListener {
		void onCountdownTick(long milliseconds);
	}

	private long mBase;
	// Short by default so the milliseconds move; the service asks for 1000.
	private long mUpdateTime = 30;
	private boolean mStarted;
	private OnCountdownTickListener mListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			long remaining = mBase - MyChronometer.now();
			// The next tick is queued before reporting, so a listener may stop or restart the
			// countdown. The last wait is cut short so the zero tick comes on time.
			mHandler.postDelayed(this, remaining > 0 ? Math.min(mUpdateTime, remaining) : mUpdateTime);
			dispatchTick(remaining);
		}
	};

	/**
	 * Also reports base - now once at once, so a stopped countdown shows its new value.
	 */
	public void setBase(long base) {
		mBase = base;
		dispatchTick(mBase - MyChronometer.now());
	}

	public long getBase() {
		return mBase;
	}

	public void setUpdateTime(long ms) {
		mUpdateTime = ms;
	}

	public void setOnCountdownTickListener(OnCountdownTickListener listener) {
		mListener = listener;
	}

	public void start() {
		mStarted = true;
		mHandler.removeCallbacks(mTick);
		mHandler.post(mTick);
	}

	public void stop() {
		mStarted = false;
		mHandler.removeCallbacks(mTick);
	}

	public boolean isStarted() {
		return mStarted;
	}

	private void dispatchTick(long milliseconds) {
		if (mListener != null)
			mListener.onCountdownTick(milliseconds);
	}
}
