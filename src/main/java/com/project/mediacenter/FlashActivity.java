/*
 * Splash screen that starts app initialization once external storage is present and opens the
 * media browser list when that succeeds. onCreate picks the main layout with a spinner or a
 * no-card error layout, registers a media-mounted receiver and queues an idle handler. The idle
 * handler calls init() if storage is already available; otherwise the receiver calls it once, on
 * the first mount broadcast. init() asks MyApp to run the work on a background thread and arms a
 * 5-second timeout. MyApp posts MSG_SUCCESSED to mHandler, failure or timeout closes the activity,
 * and a back press cancels the pending work in MyApp.
 */
package com.project.mediacenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.project.mediacenter.common.Common;
import com.project.mediacenter.files.MediaBrowserList;

public class FlashActivity extends Activity {
	
	public static final int MSG_SUCCESSED = 0;
	public static final int MSG_FAILED = 1;
	public static final int MSG_INIT_TIME_OUT = 3;
	private ImageView mAnimation;
	/**
	 * Becomes true on the first mount broadcast, or in onResume when storage is already mounted,
	 * so the receiver never starts a second init on top of the idle-handler path.
	 */
	private boolean mReceived = false;
	
	private String  TAG = "MpListFileEmptyActivity";
	
	/**
	 * Created with the activity on the main thread, so messages posted from MyApp's worker thread
	 * and the delayed timeout are all handled here; MSG_FAILED and MSG_INIT_TIME_OUT both end the
	 * splash screen.
	 */
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            	switch (msg.what) {
	                case MSG_SUCCESSED:
	                	initialized();
	                    break;
	                	
	                case MSG_FAILED:
	                	failed();
	                    break;   
	                    
	                case MSG_INIT_TIME_OUT:
	                	failed();
	                    break;
	                    
            	}
        	}
    	};
    
    private void initialized() {
    	Log.d("TAG", "initialized was success");
    	// A success that arrives after the activity began finishing, for example after a back
    	// press, must not launch the browser.
    	if (isFinishing()) {
    		return;
    	}
    	// Drops the pending MSG_INIT_TIME_OUT, so failed() cannot run later for an initialization
    	// that already succeeded.
    	mHandler.removeCallbacksAndMessages(null);
    	Intent intent = new Intent();
	    intent.setClass(this, MediaBrowserList.class);
	    startActivity(intent);
	    finish();
	    // Zero enter and exit animations, so the switch from splash to list shows no transition.
	    overridePendingTransition(0, 0);
    }
    
    private void failed() {
    	Log.d("TAG", "initialize was failed");
    	finish();
    }

    private void init() {
    	MyApp app = (MyApp) getApplicationContext();
    	// The handler is passed along so the background task can post MSG_SUCCESSED back to this
    	// activity; if nothing arrives within 5000 ms, the delayed message calls failed().
    	app.initialize(mHandler);
    	// initialization timeout in milliseconds
    	mHandler.sendEmptyMessageDelayed(MSG_INIT_TIME_OUT, 5000L);
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Log.d("TAG", "---------MCenter--------------------------");
    	// The idle handler runs only once the main queue has emptied after the first layout pass,
    	// so the spinner starts when it is actually visible; returning false removes the handler
    	// after a single run.
    	Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
			
			@Override
			public boolean queueIdle() {
				Log.e("TAG", "IdleHandler->queueIdle");
				if (Common.isExternalDirectoryAvailable()) {
					Log.d("TAG", "start init");
					if (mAnimation != null) {
						Common.startAnimation_RepeatRotate(mAnimation);
					}
					init();
				}
				return false;
			}
		});
    	
    	// requestFeature has to be called before setContentView, or the platform throws.
    	getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    	
    	// mAnimation stays null when the no-card layout is used, which is why the idle handler
    	// checks it.
    	if (Common.isExternalDirectoryAvailable()) {
	        setContentView(R.layout.main);
	        mAnimation = (ImageView) findViewById(R.id.buffering);
    	} else {
    		setContentView(R.layout.no_sd_card);
    		TextView tv = (TextView) this.findViewById(R.id.ErrorMessageTextView);
    		tv.setText(getResources().getString(R.string.msg_invalid_SDcard));
    	}
    	
    	IntentFilter f = new IntentFilter();
    	f.addAction(Intent.ACTION_MEDIA_MOUNTED);
    	// Media-mounted broadcasts carry a file: data URI, and without this scheme the filter
    	// would match none of them.
    	f.addDataScheme("file");
    	registerReceiver(mReceiver, f);
    	super.onCreate(savedInstanceState);
    }
    
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
            	if (mReceived) return;
            	mReceived = true;
            	init();
            }
        }
    };
    
    @Override
    protected void onDestroy() {
    	// Pairs with the registerReceiver call in onCreate.
    	unregisterReceiver(mReceiver);
    	super.onDestroy();
    }
    
    @Override
    protected void onResume() {
    	String status  = Environment.getExternalStorageState(); 
    	Log.d(TAG, "onResume : String status = Environment.getExternalStorageState() : " + status);
    	// Storage already mounted here means the idle handler starts or has started init, so later
    	// mount broadcasts are ignored.
    	if (Common.isExternalDirectoryAvailable())
    		mReceived = true;
    	super.onResume();
    }

    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	MyApp app = (MyApp) getApplicationContext();
		// Runs after the activity starts finishing; MyApp aborts the task and shuts its executor
		// down, so normally no success message is posted.
		app.interruptedInitizlize();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	Log.e("TAG", "FlashActivity->onConfigurationChanged");
    	super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Sends the launcher's install-shortcut broadcast naming this activity by package plus "." and
     * its local class name; the duplicate extra set to false asks the launcher not to add a second
     * copy.
     */
    private void addShortcut() {
    	Intent shortcutIntent = new Intent(
    			"com.android.launcher.action.INSTALL_SHORTCUT");
    	shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
    	shortcutIntent.putExtra("duplicate", false);
		ComponentName comp = new ComponentName(this.getPackageName(),
				"." + this.getLocalClassName());
		Log.d("TAG", this.getPackageName() + "." + this.getLocalClassName());
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
				new Intent(Intent.ACTION_MAIN).setComponent(comp));
		Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource
				.fromContext(this, R.drawable.icon);

		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
		Log.d("TAG", "addShortcut->sendBroadcast");
		sendBroadcast(shortcutIntent);
    }
    
    /**
     * Shows a yes/no dialog whose two button listeners are empty, so either button just dismisses
     * it.
     */
    private void doYouWantQuit() {
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.dialog_alert_title))
		.setMessage(getResources().getString(R.string.msg_sure_want_quit_has_task))
		.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.setNeutralButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).show();
	}
}
