package co.jalrizo.corelib;

import android.os.Handler;

/**
 * Timer class that wraps a handler and a runnable to run processing 
 * in the background at a set interval
 */
public class ResipTimer
{
	// Wrapped handler
	private Handler handler;

	// Re-posting wrapper around the user supplied code
	private Runnable delegate;

	// User supplied code
	private Runnable mTickHandler;

	// Interval between each call
	private int mInterval;

	// Whether the timer is currently running
	private boolean ticking;

	/**
	 * get mInterval
	 */
	public int getInterval()
	{
		return mInterval;
	}

	/**
	 * set mInterval
	 */
	public void setInterval(int interval)
	{
		mInterval = interval;
	}

	/**
	 * get ticking status
	 */
	public boolean getIsTicking()
	{
		return ticking;
	}

	/**
	 * constructor
	 * 
	 * @param interval in [ms]
	 */
	public ResipTimer(int interval) 
	{
		mInterval = interval;
		// The no-argument Handler binds to the looper of the constructing thread, so ticks run on
		// that thread; construct it on a thread that has a looper.
		handler = new Handler();	
	}
	
	public ResipTimer(int interval,Runnable onTickHandler) 
	{
		mInterval = interval;
		setOnTickHandler(onTickHandler);
		handler = new Handler();
	}
	
	/**
	 * Start timer
	 * @param interval in [ms]
	 * @param onTickHandler
	 */
	public void start(int interval,Runnable onTickHandler) 
	{
		if (ticking) return;
		
		mInterval = interval;
		setOnTickHandler(onTickHandler);
		
		// The first tick fires after one full interval, not immediately; nothing is posted if no
		// tick handler was ever set.
		handler.postDelayed(delegate, mInterval);
		
		ticking = true;
	}

	/**
	 * Start timer
	 */
	public void start() 
	{
		if (ticking) return;
		
		handler.postDelayed(delegate, mInterval);
		
		ticking = true;
	}

	/**
	 * Stop timer
	 */
	public void stop() 
	{
		// Removes any pending tick so the delegate stops re-posting itself; safe to call when not
		// ticking.
		handler.removeCallbacks(delegate);
		
		ticking = false;
	}


	public void setOnTickHandler(Runnable onTickHandler)
	{
		// A null handler is ignored, leaving the previous handler and delegate in place.
		if (onTickHandler == null) return;

		mTickHandler = onTickHandler;
		
		// This is always persisted for future re-runs
		delegate = new Runnable()
		{
			@Override
			public void run() {
				if (mTickHandler == null) return;

				// Run user supplied code
				mTickHandler.run();
				
				// Re-register timer, with same params as last set
				handler.postDelayed(delegate, mInterval);
			}
		};
	
	}
}
