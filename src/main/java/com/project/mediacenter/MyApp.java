/*
 * Application object that runs the background initialization for the splash screen. initialize()
 * stores the static context, points the database singleton at this app, cancels any earlier run,
 * and submits a new ATWInitialize to a fresh single-thread executor. That task creates the
 * database and, unless it was aborted or interrupted, posts MSG_SUCCESSED to the handler it was
 * given. quit() and interruptedInitizlize() cancel the work, and quit() also clears the database
 * instance and the static context.
 */
package com.project.mediacenter;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.Log;

import com.project.mediacenter.common.Common;
import com.project.mediacenter.database.Database;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class MyApp extends Application {

	/**
	 * Assigned only in initialize() and cleared in quit(); it is static so that any class can
	 * reach it through getContent().
	 */
	private static Context mContext = null;
	private ExecutorService   mExecThreadTool;
	private ATWInitialize mATWInitialize;
	
	/**
	 * Calling this before initialize() or after quit() ends the process through System.exit, so it
	 * never returns null.
	 */
	public static Context getContent() {
		if (mContext == null){
			forceExit();
		}
		return mContext;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate() {
		Log.d("TAG", "MyApp--->onCreate()");
		super.onCreate();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	
	/**
	 * Logs its message, sleeps three seconds and logs again; an interrupt cuts the sleep short and
	 * the exception is logged.
	 */
	public class Worker implements Runnable {

	    private String msg;

	    public Worker(String s) {
	      msg = s;
	    }

	    @Override
	    public void run() {
	      try {
	    	  Log.d("TAG", "--->" +msg);
	          Thread.sleep(3000);
	          Log.d("TAG", "<---" +msg);
	      } catch(InterruptedException ie) {
	    	  Log.d("TAG", "e->" + ie.toString());
	      }
	    }
	  }

	public void initialize(Handler handler) {
		Log.d("TAG", "MyApp--->initialize");
		mContext = this;
		Common.checkFirst();
		Database.getInstance().setContent(this);
		
		if (mATWInitialize != null) {
			mATWInitialize.abort();
			mATWInitialize = null;
		}
		
		if (mExecThreadTool != null) {
			mExecThreadTool.shutdownNow();
			mExecThreadTool = null;
		}
		mATWInitialize = new ATWInitialize(handler);
		mExecThreadTool = Executors.newSingleThreadExecutor();
		this.executeRunnable(mATWInitialize);
		
	}
	
	public class ATWInitialize implements Runnable {

		Handler mHandler;
		/**
		 * Volatile so that an abort() made on the main thread is seen by the executor thread.
		 */
		private volatile boolean mAbort = false;
		
		public ATWInitialize(Handler handler) {
			mHandler = handler;
		}
		
		public void abort() {
			mAbort = true;
		}
		
		@Override
		public void run() {
			Database.getInstance().createDatabase();
			
			// Tested after createDatabase, so an abort or a shutdownNow interrupt during that step
			// stops the success message from being posted.
			if (!mAbort && !Thread.interrupted()) {
				if (!mAbort && !Thread.interrupted()) {
					mHandler.sendEmptyMessage(FlashActivity.MSG_SUCCESSED);
				} else {
					quit();
				}
			}
		}
	}
	
	public static void forceExit() {
		Log.d("TAG", "MyApp--->forceExit");
		System.exit(0);
	}
	
	public void quit() {
		Log.d("TAG", "MyApp--->quit");
		
		if (mATWInitialize != null) {
			mATWInitialize.abort();
			mATWInitialize = null;
		}
		
		if (mExecThreadTool != null) {
			mExecThreadTool.shutdownNow();
			mExecThreadTool = null;
		}
		
		Database.getInstance().clearInstance();
		mContext = null;
	}
	
	public void interruptedInitizlize() {
		
		if (mATWInitialize != null) {
			mATWInitialize.abort();
			mATWInitialize = null;
		}
		
		if (mExecThreadTool != null) {
			// Unlike quit(), the shut-down executor is kept, so a later executeRunnable is
			// rejected by it and takes the retry path, which builds a new executor.
			mExecThreadTool.shutdownNow();
		}
	}
	
	public void executeRunnable(Runnable command) { 
	    if (command == null) 
	      throw new NullPointerException(); 
	    
	    if (mExecThreadTool == null) {
	    	mExecThreadTool = Executors.newSingleThreadExecutor(); 
	    }
	    	
	    try { 
	    	mExecThreadTool.execute(command); 
	    } catch (RejectedExecutionException ex) { 
	      mExecThreadTool = null; 
	      mExecThreadTool = Executors.newSingleThreadExecutor(); 
	      try { 
	    	  mExecThreadTool.execute(command); 
	      } catch (RejectedExecutionException ex1){ 
	    	  forceExit();
	      } 
	    } 
	}
}
