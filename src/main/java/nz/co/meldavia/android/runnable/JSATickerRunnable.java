package nz.co.meldavia.android.runnable;

import android.os.Handler;

/**
 * A runnable that calls {@link #tick()} every tick interval on a handler until stopped.
 * 
 */
public abstract class JSATickerRunnable implements Runnable {

	/**
	 * Listener for a {@link SimpleTicker}
	 */
	public interface OnTickListener {
		public void onTick();
	}

	/**
	 * A ticker that calls its listener, optionally once at start, at most a given number of times.
	 */
	public static class SimpleTicker extends JSATickerRunnable {

		private final boolean mTickOnStart;
		private final int mMaxTicks;
		private final OnTickListener mListener;
		private int mTicks;

		/**
		 * @param handler the handler to tick on; null for one on the calling thread
		 * @param tickInterval milliseconds between ticks
		 * @param tickOnStart true to tick at once when started, false to wait one interval first
		 * @param maxTicks the number of ticks before the ticker stops itself; 0 or less for no
		 *            limit
		 * @param listener called on each tick
		 */
		public SimpleTicker(Handler handler, long tickInterval, boolean tickOnStart, int maxTicks, OnTickListener listener) {
			super(handler, tickInterval);
			mTickOnStart = tickOnStart;
			mMaxTicks = maxTicks;
			mListener = listener;
		}

		@Override
		public synchronized void start() {
			mTicks = 0;
			start(mTickOnStart ? 0 : getTickInterval());
		}

		@Override
		public void tick() {
			mTicks++;
			if (mMaxTicks > 0 && mTicks >= mMaxTicks) {
				stop();
			}
			mListener.onTick();
		}
	}

	private final Handler mHandler;
	private final long mTickInterval;
	private boolean mRunning;

	/**
	 * Ticks on a handler of the calling thread.
	 * 
	 * @param tickInterval milliseconds between ticks
	 */
	public JSATickerRunnable(long tickInterval) {
		this(null, tickInterval);
	}

	public JSATickerRunnable(Handler handler, long tickInterval) {
		mHandler = (handler != null) ? handler : new Handler();
		mTickInterval = tickInterval;
	}

	/**
	 * called on the handler's thread every tick interval
	 */
	public abstract void tick();

	public long getTickInterval() {
		return mTickInterval;
	}

	/**
	 * Starts ticking, one interval from now. A running ticker starts over.
	 */
	public synchronized void start() {
		start(mTickInterval);
	}

	/**
	 * Starts ticking, the first tick after the given delay in milliseconds.
	 */
	protected synchronized void start(long delay) {
		mHandler.removeCallbacks(this);
		mRunning = true;
		mHandler.postDelayed(this, delay);
	}

	/**
	 * Stops ticking. A tick already running completes.
	 */
	public synchronized void stop() {
		mRunning = false;
		mHandler.removeCallbacks(this);
	}

	@Override
	public void run() {
		synchronized (this) {
			if (!mRunning) {
				return;
			}
			mHandler.postDelayed(this, mTickInterval);
		}
		tick();
	}
}
