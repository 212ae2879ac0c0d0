package com.project.mediacenter.common;

import android.app.Activity;
import android.util.Log;

// A reusable worker: stop() makes a running work() drop its result, reset() arms it for a new url.
public abstract class SoftThread implements Runnable
{
	protected String mUrl;
	protected volatile boolean mBreak = false;
	protected Activity mRunInActivity;

	public SoftThread(String url, Activity activity)
	{
		mUrl = url;
		mRunInActivity = activity;
	}

	public void stop()
	{
		mBreak = true;
	}

	public void reset(String url)
	{
		mBreak = false;
		mUrl = url;
	}

	public void run()
	{
		try {
			work();
		} catch (Exception e) {
			Log.e("TAG", "SoftThread exception :" + e.toString());
		}
	}

	public abstract void work();
}
