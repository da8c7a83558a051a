package com.mitetia.util;

public class PerformanceTimer {
	private long mStartTime = 0;
	private long mStopTime = 0;
	private boolean mRunning = false;

	public PerformanceTimer(boolean startTimer) {
		if(startTimer) {
			this.start();
		}
	}
	
	public void start() {
		// nanoTime is only meaningful as a difference between two readings.
		mStartTime = System.nanoTime();
		mRunning = true;
	}
	
	public void stop() {
		mStopTime = System.nanoTime();
		mRunning = false;
	}
	
	/**
	 * Stops the timer
	 * @return elapsed timer value at stop
	 */
	public long stopMilliseconds() {
		stop();
		return elapsedMilliseconds();
	}
	
	/**
	 * Returns the amount of time that has elapsed since the timer was started.
	 * If the timer has not been stopped then the current time is used as the
	 * end time. Timer will not be stopped after call.
	 * @return elapsed time in milliseconds
	 */
	public long elapsedMilliseconds() {
		if(mRunning) {
			// Integer division truncates: 1,999,999 ns reads as 1 ms. Before any start or stop
			// both times are 0, giving 0.
			return (System.nanoTime() - mStartTime) / 1000000;
		} else {
			return (mStopTime - mStartTime) / 1000000;
		}
	}
}
