/*
 * Holds the song list, the current index and a status that moves between STOP, PREPARE, PLAY and
 * PAUSE, all changed through the binder stub and the MediaPlayer callbacks. playCurrent is the one
 * place a song is opened: it resets the player and starts an asynchronous prepare. onPrepared then
 * starts playback and records the song in a list through DBHelper, and onCompletion picks the next
 * index from the play mode and opens it. Clients fill the list with addSong and set an index
 * before play() can open anything.
 */
package com.project.mediacenter.player_audio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import com.project.mediacenter.R;
import com.project.mediacenter.common.Common;
import com.project.mediacenter.common.DataEntity;
import com.project.mediacenter.common.Define;
import com.project.mediacenter.database.DBHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

/**
 * Plays the song list with one MediaPlayer and reports each change of state by broadcast.
 */
public class AudioPlayerService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnBufferingUpdateListener {

	public static final int STATUS_STOP = 0;
	public static final int STATUS_PREPARE = 1;
	public static final int STATUS_PLAY = 2;
	public static final int STATUS_PAUSE = 3;

	/**
	 * Read only by onCompletion; next and previous wrap around in every mode.
	 */
	public static final int MODE_ORDER = 0;
	public static final int MODE_REPEAT_ONE = 1;
	public static final int MODE_REPEAT_ALL = 2;
	public static final int MODE_RANDOM = 3;

	/** A song ended. */
	public static final String ACTION_PLAY_COMPLETE = "com.project.mediacenter.playcomplete";
	/** prepareAsync finished, playback starts. */
	public static final String ACTION_OPEN_COMPLETE = "com.project.mediacenter.asyncopencomplete";
	/** stop() was called. */
	public static final String ACTION_STOP = "com.project.mediacenter.service_stop";
	public static final String ACTION_PLAY = "com.project.mediacenter.service_play";
	public static final String ACTION_PAUSE = "com.project.mediacenter.service_pause";
	public static final String ACTION_ERROR = "com.project.mediacenter.service_error";
	/** The last song ended in MODE_ORDER, nothing more plays. */
	public static final String ACTION_SONG_STOP = "com.project.mediacenter.service_song_stop";
	public static final String ACTION_FILE_NOT_EXIST = "com.project.mediacenter.file_not_exist";

	private static final int NOTIFICATION_ID = 1;

	private MediaPlayer mPlayer;
	private DBHelper mDB;
	private NotificationManager mNM;
	private ArrayList<DataEntity> mSongs = new ArrayList<DataEntity>();
	private DataEntity mPlaying = null;
	/**
	 * -1 means no song is chosen; playCurrent does nothing for any index outside the list.
	 */
	private int mIndex = -1;
	private int mStatus = STATUS_STOP;
	private int mPlayMode = MODE_ORDER;
	private int mBufferPercent = 0;
	private Random mRandom = new Random();

	@Override
	public void onCreate() {
		Log.d("TAG", "AudioPlayerService->onCreate");
		super.onCreate();
		mPlayer = new MediaPlayer();
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);
		mPlayer.setOnBufferingUpdateListener(this);
		mDB = new DBHelper(this);
		mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void onDestroy() {
		Log.d("TAG", "AudioPlayerService->onDestroy");
		// The notification is removed too, since it is marked ongoing.
		mNM.cancel(NOTIFICATION_ID);
		mPlayer.release();
		mDB.close();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private void send(String action) {
		sendBroadcast(new Intent(action));
	}

	private boolean isOpened() {
		return mStatus == STATUS_PLAY || mStatus == STATUS_PAUSE;
	}

	/**
	 * Opens the song at mIndex. A missing local file is reported, not opened.
	 */
	private void playCurrent() {
		// Returns before touching the player, so an invalid index leaves the status and the
		// playing song as they were.
		if (mIndex < 0 || mIndex >= mSongs.size()) {
			return;
		}
		mPlaying = mSongs.get(mIndex);
		// reset returns the MediaPlayer to its idle state, the only state in which setDataSource
		// is allowed.
		mPlayer.reset();
		mStatus = STATUS_STOP;
		mBufferPercent = 0;
		// Online paths skip the file check.
		if (!Common.isOnline(mPlaying.path) && !new File(mPlaying.path).exists()) {
			Log.d("TAG", "file not exist->" + mPlaying.path);
			send(ACTION_FILE_NOT_EXIST);
			return;
		}
		try {
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.setDataSource(mPlaying.path);
			mPlayer.prepareAsync();
			// Set only once prepareAsync has been issued; on failure the status stays STOP.
			mStatus = STATUS_PREPARE;
		} catch (Exception e) {
			Log.d("TAG", "open failed->" + e.toString());
			mPlayer.reset();
			send(ACTION_ERROR);
		}
	}

	public void onPrepared(MediaPlayer mp) {
		mp.start();
		mStatus = STATUS_PLAY;
		// Deleting first means the re-insert gets a new _id, so the song heads the newest-first
		// listing of that list.
		mDB.dbMD_delete("audio", Define.LIST_PLAYLIST_SUB_ITEM[1], mPlaying.path);
		mDB.dbMD_insert("audio", Define.LIST_PLAYLIST_SUB_ITEM[1], mPlaying.path, mPlaying.displayname, null);
		send(ACTION_OPEN_COMPLETE);
		send(ACTION_PLAY);
	}

	public void onCompletion(MediaPlayer mp) {
		mStatus = STATUS_STOP;
		send(ACTION_PLAY_COMPLETE);
		int n = mSongs.size();
		if (n == 0) {
			return;
		}
		// With 3 songs at index 2, REPEAT_ONE replays 2 and REPEAT_ALL wraps to 0. RANDOM may pick
		// any of 0 to 2, including 2, and ORDER stops with ACTION_SONG_STOP.
		switch (mPlayMode) {
		case MODE_REPEAT_ONE:
			break;
		case MODE_REPEAT_ALL:
			mIndex = (mIndex + 1) % n;
			break;
		case MODE_RANDOM:
			mIndex = mRandom.nextInt(n);
			break;
		default:
			if (mIndex + 1 >= n) {
				send(ACTION_SONG_STOP);
				return;
			}
			mIndex++;
		}
		playCurrent();
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d("TAG", "AudioPlayerService->onError " + what + "," + extra);
		mp.reset();
		mStatus = STATUS_STOP;
		send(ACTION_ERROR);
		// Returning true marks the error handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		mBufferPercent = percent;
	}

	private final IPlayerService.Stub mBinder = new IPlayerService.Stub() {
		public void addSong(DataEntity data) {
			mSongs.add(data);
		}

		public void clearSong() {
			mSongs.clear();
			// The player is not stopped and mPlaying is kept, so a song already playing goes on.
			mIndex = -1;
		}

		public int countSong() {
			return mSongs.size();
		}

		public DataEntity getSong(int index) {
			return mSongs.get(index);
		}

		public int getCurrentPlayIndex() {
			return mIndex;
		}

		public void setCurrentPlayIndex(int index) {
			mIndex = index;
		}

		public String getCurrentPlayFileName() {
			return mPlaying == null ? null : mPlaying.path;
		}

		public int getStatus() {
			return mStatus;
		}

		public void setPlayMode(int mode) {
			mPlayMode = mode;
		}

		public void play() {
			// In PREPARE or PLAY this does nothing; from STOP it opens the song at mIndex.
			if (mStatus == STATUS_PAUSE) {
				mPlayer.start();
				mStatus = STATUS_PLAY;
				send(ACTION_PLAY);
			} else if (mStatus == STATUS_STOP) {
				playCurrent();
			}
		}

		public void pause() {
			if (mStatus == STATUS_PLAY) {
				mPlayer.pause();
				mStatus = STATUS_PAUSE;
				send(ACTION_PAUSE);
			}
		}

		public void stop() {
			// mPlaying and mIndex are kept, so a later play() reopens the same song from the
			// start.
			mPlayer.reset();
			mStatus = STATUS_STOP;
			send(ACTION_STOP);
		}

		public void next() {
			if (mSongs.size() > 0) {
				// With 3 songs, index 2 goes to 0 and index -1 goes to 0.
				mIndex = (mIndex + 1) % mSongs.size();
				playCurrent();
			}
		}

		public void previous() {
			if (mSongs.size() > 0) {
				// Index 0 or -1 goes to the last song.
				mIndex = mIndex <= 0 ? mSongs.size() - 1 : mIndex - 1;
				playCurrent();
			}
		}

		public void playIndexOf(int index) {
			mIndex = index;
			playCurrent();
		}

		public void seek(int msec) {
			if (isOpened()) {
				mPlayer.seekTo(msec);
			}
		}

		public long duration() {
			// Outside PLAY and PAUSE, 0 is returned without asking the player, which then has no
			// song loaded or is still preparing.
			return isOpened() ? mPlayer.getDuration() : 0;
		}

		public long position() {
			return isOpened() ? mPlayer.getCurrentPosition() : 0;
		}

		public int getBufferPercentage() {
			return mBufferPercent;
		}

		public void recordToDB() {
			// Replaces the whole saved list, writing the songs in their current order.
			mDB.dbPIL_delete();
			for (DataEntity d : mSongs) {
				mDB.dbPIL_insert(d.path, d.displayname);
			}
		}

		public void showNotification() {
			if (mPlaying == null) {
				return;
			}
			String name = mPlaying.displayname != null ? mPlaying.displayname : Common.getFileName(mPlaying.path);
			Notification n = new Notification(R.drawable.icon, name, System.currentTimeMillis());
			// Ongoing, so the user cannot swipe it away; hideNotification or onDestroy removes it.
			n.flags |= Notification.FLAG_ONGOING_EVENT;
			PendingIntent pi = PendingIntent.getActivity(AudioPlayerService.this, 0,
					new Intent(AudioPlayerService.this, AudioPlayerActivity.class), 0);
			n.setLatestEventInfo(AudioPlayerService.this, getString(R.string.app_name), name, pi);
			mNM.notify(NOTIFICATION_ID, n);
		}

		public void hideNotification() {
			mNM.cancel(NOTIFICATION_ID);
		}
	};
}
