/*
 * Base activity for an audio player screen that binds to AudioPlayerService, mirrors its playback
 * state on a seek bar and two time labels, and forwards button taps to the service. A Handler loop
 * calls onServiceMonitorMC once a second while playback runs, and onServiceMonitorMC redraws
 * through refreshUI. The monitor is started by onStart, by the service connection callback, and by
 * play, next and prior; it is stopped by pause, stop, onStop and onDestroy. The widget fields,
 * canOp and the ...MC hooks are empty or null here, so a subclass fills them in to get any visible
 * behaviour. Any RemoteException from the service ends the app through MyApp.forceExit.
 */
package com.project.mediacenter.player_audio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.project.mediacenter.MyApp;
import com.project.mediacenter.R;
import com.project.mediacenter.common.Common;

public class APActivity extends Activity {

	/**
	 * When true, the seek bar's secondary progress shows the buffer level and touch seeking is
	 * ignored; when false, dragging the bar seeks the service.
	 */
	protected boolean mIsOnline = false;

	/**
	 * Audio Player Service object
	 */
	protected IPlayerService mPlayerService = null;
	/**
	 * Audio Control UI
	 */
	protected TextView mTxtPlayTime;
	protected TextView mTxtSongTime;

	protected SeekBar mPlayProgress;

	protected ImageView mBtnButton;
	protected ImageButton mBtnPrevious;
	protected ImageButton mBtnPlay;
	protected ImageButton mBtnNext;

	/**
	 * 刷新界面
	 */
	protected void refreshUI() {
		try {
			// The base canOp always returns false, so without an override this branch is always
			// taken and only the labels are reset.
			if (!canOp() || mPlayerService == null
					|| mPlayerService.duration() <= 0) {
				if (mTxtPlayTime != null) {
					// 刷新播放时间
					mTxtPlayTime.setText("00:00");
				}
				if (mTxtSongTime != null) {
					// 刷新歌曲时间
					mTxtSongTime.setText("00:00");
				}
				return;
			}
			if (mPlayProgress != null) {
				// 更新进度条
				mPlayProgress.setMax((int) mPlayerService.duration());
				mPlayProgress.setProgress((int) mPlayerService.position());
				if (mIsOnline) {
					Log.d("TAG", "update percentage->"+mPlayerService.getBufferPercentage());
					// Turns the buffer percentage into the bar's scale; for example, with a max of
					// 240000 and 25 percent buffered, the secondary progress becomes 240000 * 25 /
					// 100 = 60000.
					mPlayProgress
							.setSecondaryProgress((mPlayerService.getBufferPercentage()
									* mPlayProgress.getMax())
									/ 100);
				} else {
					Log.d("TAG", "dn not need to update percentage");
					mPlayProgress.setSecondaryProgress(0);
				}
				if (mTxtPlayTime != null) {
					// 刷新播放时间
					mTxtPlayTime.setText(Common.getDurationTimeString(
							mPlayProgress.getProgress(), true));
				}
				if (mTxtSongTime != null) {
					// 刷新歌曲时间
					mTxtSongTime.setText(Common.getDurationTimeString(
							mPlayProgress.getMax(), true));
				}
			} else {
				if (mTxtPlayTime != null) {
					// 刷新播放时间
					mTxtPlayTime.setText("00:00");
				}
				if (mTxtSongTime != null) {
					// 刷新歌曲时间
					mTxtSongTime.setText("00:00");
				}
			}
		} catch (RemoteException ex) {
			MyApp.forceExit();
		}
	}

	/**
	 * Monitor refresh interval in milliseconds
	 */
	private static final int IDLE_DELAY = 1000;

	/**
	 * Refreshes the UI periodically while the monitor is running
	 */
	private Handler mMonitorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			onServiceMonitorMC();
			// Each tick schedules the next one, so the loop runs until stopMonitorMessage removes
			// the pending message.
			startMonitorMessage();
		}
	};

	protected void startMonitorMessage() {
		// Clears any pending tick first, so repeated starts leave one message queued and do not
		// speed up the refresh rate.
		stopMonitorMessage();
		mMonitorHandler.sendMessageDelayed(mMonitorHandler.obtainMessage(),
				IDLE_DELAY);
	}

	protected void stopMonitorMessage() {
		// A null token removes every message and callback queued on this handler.
		mMonitorHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		Log.e("TAG", "APActivitiy->onCreate");
		// volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The hooks run before the widget checks below; a subclass must assign the widget fields
		// before calling super.onCreate, or no listeners get attached.
		startServiceMC();
		registerReceiverMC();

		View.OnClickListener onBtnClick = new View.OnClickListener() {
			public void onClick(View view) {
				onControlButtonClick(view);
			}
		};
		// play button control
		if (mBtnPlay != null) {
			mBtnPlay.setOnClickListener(onBtnClick);
		}
		// previous button control
		if (mBtnPrevious != null) {
			mBtnPrevious.setOnClickListener(onBtnClick);
		}
		// next button control
		if (mBtnNext != null) {
			mBtnNext.setOnClickListener(onBtnClick);
		}
		// set progress bar listener
		if (mPlayProgress != null) {
			// The bar starts empty, so the max > 0 seek guards stay false until refreshUI sets a
			// real duration.
			mPlayProgress.setMax(0);
			mPlayProgress.setProgress(0);
			mPlayProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStartTrackingTouch(SeekBar seekBar) {
					Log.v("TAG",
							"mPlayProgress -> onStartTrackingTouch()"
									+ String.valueOf(seekBar.getProgress()));
					try {
						if (!mIsOnline && mPlayerService != null
								&& mPlayProgress != null
								&& mPlayProgress.getMax() > 0) {
							// Seeks on both touch start and touch stop, so the service moves to
							// the tapped spot at once and again to the final spot after dragging.
							mPlayerService.seek(mPlayProgress.getProgress());
						}
					} catch (RemoteException ex) {
						MyApp.forceExit();
					}
				}

				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromtouch) {
					// Programmatic updates from refreshUI arrive with fromtouch false and are
					// ignored here; only a user drag rewrites the time label.
					if (!fromtouch) {
						return;
					}
					Log.v("TAG",
							"mPlayProgress -> onProgressChanged()"
									+ String.valueOf(progress));
					if (!mIsOnline && mTxtPlayTime != null) {
						// 刷新播放时间
						mTxtPlayTime.setText(Common
								.getDurationTimeString(progress, true));
					}
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
					Log.v("TAG",
							"mPlayProgress -> onStopTrackingTouch()"
									+ String.valueOf(seekBar.getProgress()));
					try {
						if (!mIsOnline && mPlayerService != null
								&& mPlayProgress != null
								&& mPlayProgress.getMax() > 0) {
							mPlayerService.seek(mPlayProgress.getProgress());
						}
					} catch (RemoteException ex) {
						MyApp.forceExit();
					}
				}
			});
		}
		super.onCreate(icicle);
	}

	@Override
	public void onStart() {
		Log.e("TAG", "APActivitiy->onStart");
		if (mPlayerService == null) {
			// Binding is asynchronous, so mPlayerService is normally still null right after this
			// call; the connection callback starts the monitor in that case.
			if (bindServiceMC()) {
				Log.d("TAG", "service bind was successed");
			} else {
				Log.d("TAG", "service bind was failed");
			}
		}
		try {
			// status 2: playing
			if (mPlayerService != null
					&& mPlayerService
							.getStatus() == AudioPlayerService.STATUS_PLAY) {
				Log.e("TAG", "start moniter was success");
				// Stopping before starting is redundant with startMonitorMessage but leaves the
				// same single pending tick.
				stopMonitorMessage();
				startMonitorMessage();
			} else {
				Log.e("TAG", "start moniter was failed");
				stopMonitorMessage();
			}
		} catch (RemoteException ex) {
			MyApp.forceExit();
		}
		super.onStart();
	}

	@Override
	public void onStop() {
		Log.e("TAG", "APActivitiy->onStop");
		stopMonitorMessage();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.e("TAG", "APActivitiy->onDestroy");

		// The receiver is unregistered first so no broadcast hook runs while the service binding
		// is being released.
		unregisterReceiverMC();
		stopMonitorMessage();
		unbindServiceMC();

		super.onDestroy();
	}

	/**
	 * Broadcast receiver
	 */
	private BroadcastReceiver br = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("TAG", "APActivity->BroadcastReceiver");

			onBroadcastReceivedMC(context, intent);
		}
	};

	private void registerReceiverMC() {
		Log.e("TAG", "APActivitiy->registerReceiver");

		// The filter lists the service's completion, state change, error and missing-file actions;
		// each one reaches onBroadcastReceivedMC unchanged.
		IntentFilter i = new IntentFilter();
		i.addAction("com.project.mediacenter.playcomplete");
		i.addAction("com.project.mediacenter.asyncopencomplete");
		i.addAction("com.project.mediacenter.service_stop");
		i.addAction("com.project.mediacenter.service_play");
		i.addAction("com.project.mediacenter.service_pause");
		i.addAction("com.project.mediacenter.service_error");
		i.addAction("com.project.mediacenter.service_song_stop");
		i.addAction("com.project.mediacenter.file_not_exist");
		// The filter is copied into a new IntentFilter before registering, so later changes to i
		// would not affect the registration.
		registerReceiver(br, new IntentFilter(i));
	}

	private void unregisterReceiverMC() {
		Log.e("TAG", "APActivitiy->unregisterReceiver");
		unregisterReceiver(br);
	}

	/**
	 * Called when the activity connect to the service
	 */
	private ServiceConnection sc = new ServiceConnection() {
		public void onServiceConnected(ComponentName classname, IBinder obj) {
			Log.e("TAG", "APActivitiy->onServiceConnected");
			// Converts the binder into the AIDL proxy; every later call through it can throw
			// RemoteException.
			mPlayerService = IPlayerService.Stub.asInterface(obj);
			try {
				Log.e("TAG", "hide the notificaiotn icon");
				// The notification is hidden while this screen is bound.
				mPlayerService.hideNotification();
				if (mPlayerService
						.getStatus() == AudioPlayerService.STATUS_PLAY) {
					Log.e("TAG", "ServiceConnection start moniter was success");
					stopMonitorMessage();
					startMonitorMessage();
				} else {
					Log.e("TAG", "ServiceConnection start moniter was failed");
				}

			} catch (RemoteException ex) {
				MyApp.forceExit();
			}
			// The subclass hook runs after the monitor decision, so it sees the field already set.
			onServiceConnectedMC(classname, obj);
		}

		public void onServiceDisconnected(ComponentName classname) {
			Log.e("TAG", "APActivitiy->onServiceDisconnected");
			// Called when the service process dies; dropping the field makes the null checks in
			// the controls skip further calls until a new connection arrives.
			mPlayerService = null;
			stopMonitorMessage();
		}
	};

	/**
	 * Binds the activity to the service without creating it
	 */
	private boolean bindServiceMC() {
		Log.e("TAG", "APActivitiy->bindService");

		ContextWrapper cw = new ContextWrapper(this);
		// Flag 0 omits BIND_AUTO_CREATE, so the bind only connects if the service is already
		// running, for example after startServiceMC has started it.
		return cw.bindService(new Intent().setClass(cw,
				AudioPlayerService.class), sc, 0);
	}

	private void unbindServiceMC() {
		Log.e("TAG", "APActivitiy->unbindService");
		// The binding stays held after onServiceDisconnected() has cleared the field, so it is
		// released either way.
		if (mPlayerService != null) {
			Log.d("TAG", "call unbindService");
			mPlayerService = null;
		} else {
			Log.d("TAG", "mPlayerService is null");
		}
		unbindService(sc);
	}

	/**
	 * 是否可以操作
	 */
	protected boolean canOp() {
		return false;
	}

	/**
	 * startServiceMC
	 */
	protected void startServiceMC() {

	}

	/**
	 * stopServiceMC
	 */
	protected void stopServiceMC() {

	}

	/**
	 * Broadcast receiver received
	 */
	protected void onBroadcastReceivedMC(Context context, Intent intent) {

	}

	/**
	 * Called when the activity connect to the service
	 */
	protected void onServiceConnectedMC(ComponentName classname, IBinder obj) {

	}

	/**
	 * Called on each tick of the monitor
	 */
	protected void onServiceMonitorMC() {
		try {
			Log.d("TAG", "duration : " + mPlayerService.duration()
					+ "    position : " + mPlayerService.position());
			// The values are logged and then the screen is redrawn from the service on each tick.
			refreshUI();
		} catch (RemoteException ex) {
			MyApp.forceExit();
		}
	}

	/**
	 * Starts playback and the monitor
	 */
	protected void play() {
		try {
			if (canOp() && mPlayerService != null) {
				mPlayerService.play();
				// Playback changes start the monitor, and pause or stop end it, so the seek bar
				// only advances while audio is moving.
				startMonitorMessage();
			}
		} catch (RemoteException ex) {
			MyApp.forceExit();
		}
	}

	/**
	 * Stops playback and the monitor
	 */
	protected void stop() {
		try {
			if (canOp() && mPlayerService != null) {
				mPlayerService.stop();
				stopMonitorMessage();
			}
		} catch (RemoteException ex) {
			MyApp.forceExit();
		}
	}

	/**
	 * Called when the pause
	 */
	protected void pause() {
		try {
			if (canOp() && mPlayerService != null) {
				mPlayerService.pause();
				stopMonitorMessage();
			}
		} catch (RemoteException ex) {
			MyApp.forceExit();
		}
	}

	/**
	 * Called when the next
	 */
	protected void next() {
		try {
			if (canOp() && mPlayerService != null) {
				mPlayerService.next();
				startMonitorMessage();
			}
		} catch (RemoteException ex) {
			MyApp.forceExit();
		}
	}

	/**
	 * Called when the previous
	 */
	protected void prior() {
		try {
			if (canOp() && mPlayerService != null) {
				mPlayerService.previous();
				startMonitorMessage();
			}
		} catch (RemoteException ex) {
			MyApp.forceExit();
		}
	}

	/**
	 * 控制按钮
	 */
	protected void onControlButtonClick(View view) {
		// Dispatches on view id; only the play, previous and next buttons get this listener in
		// onCreate.
		if (view.getId() == R.id.play) {
			if (!canOp() || mPlayerService == null) {
				return;
			}
			try {
				// Toggles play and pause based on whether the status is STATUS_PLAY.
				if (mPlayerService.getStatus() == AudioPlayerService.STATUS_PLAY) {
					pause();
				} else {
					play();
				}
			} catch (RemoteException ex) {
				MyApp.forceExit();
			}
		} else if (view.getId() == R.id.button) {

		} else if (view.getId() == R.id.previous) {
			// prior and next do their own canOp and null checks and restart the monitor after
			// switching tracks.
			prior();

		} else if (view.getId() == R.id.next) {
			next();
		}
	}
}
