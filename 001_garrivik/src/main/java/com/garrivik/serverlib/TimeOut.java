/*
 * Tracks uptime in milliseconds between calls to run and sets a flag whenever at least beatMark
 * milliseconds have passed since the last beat, restarting the count from that moment; isTimeOut
 * reports only the outcome of the latest run.
 */
package com.garrivik.serverlib;

import android.os.SystemClock;

public class TimeOut implements Runnable {

	private float timeDelta;
	private float timeDeltaSeconds = 0;
	private long time;
	long frames_cont;
	private boolean beatSecond = false;
	private long mLastTime;
	private float beatMark;

	public TimeOut(float beat_mark) {
		time = SystemClock.uptimeMillis();
		mLastTime = time;
		timeDeltaSeconds = 0;
		beatMark = beat_mark;
	}

	public float getTime() {
		return timeDeltaSeconds;
	}

	public void reset() {
		timeDeltaSeconds = 0;
		timeDelta = 0;
		time = SystemClock.uptimeMillis();
		mLastTime = time;
	}

	public boolean isTimeOut() {
		return beatSecond;
	}

	@Override
	public void run() {

		time = SystemClock.uptimeMillis();
		timeDelta = time - mLastTime;

		if (timeDelta >= beatMark) {
			timeDeltaSeconds += 1000f;
			mLastTime = time;
			beatSecond = true;
		} else {
			beatSecond = false;
		}

	}

}
