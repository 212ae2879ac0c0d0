/*
 * Runs the audio player screen on top of a bound AudioPlayerService, reached through the inherited
 * mPlayerService. Once the service connects, startPlayback builds the playlist in both the list
 * adapter and the service. It draws on the intent's URI, a parcelled DataEntity with the static
 * mContentProvider, the service's existing songs, or the saved database playlist. It then either
 * syncs to a song already playing or sets mPendingPlayback, which idleMessage consumes to start
 * playback. Service broadcasts keep the play icon, highlighted row and blinking play time in step.
 * A three-view cover carousel rotates on flings and changes song when its show animation ends,
 * while a volume panel, a favourite toggle and saved preferences fill out the screen.
 */
package com.project.mediacenter.player_audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.project.mediacenter.MyApp;
import com.project.mediacenter.R;
import com.project.mediacenter.common.Common;
import com.project.mediacenter.common.DataEntity;
import com.project.mediacenter.common.Define;
import com.project.mediacenter.database.DBHelper;
import com.project.mediacenter.database.Database;
import com.project.mediacenter.files.MediaListAdapter;
import com.project.mediacenter.files.Rotate3d;
import com.project.mediacenter.files.Rotate3dAnimation;
import com.project.mediacenter.player_video.VideoPlayerActivity;

public class AudioPlayerActivity extends APActivity {
	
	/**
	 * Message codes for mHandler: 1 hides the volume panel and 2 flips play-time visibility for
	 * the paused blink.
	 */
	private final static int MSG_HIDE_VOLUME_BAR = 1;
	private final static int MSG_STATUS_PAUSE = 2;
	/**
	 * Delays in milliseconds: the volume panel hides 3000 ms after the last volume action, and the
	 * play time blinks every 700 ms.
	 */
	private final static int DELAYED_HIDE_VOLUME_BAR = 3000;
	private final static int DELAYED_STATUS_PAUSE = 700;
	/**
	 * Minimum horizontal travel in pixels for a fling to change song; a 60 px swipe is ignored and
	 * a 61 px one counts, provided horizontal speed also dominates.
	 */
	private final static int MAJOR_MOVE = 60;
	
	private ListView mListView; 
    private View playVolumeContainer;  
	private TextView mTxtDisplay;
	private TextView mTxtTitle;
	private ImageView mVolumeButton; 
	private ImageView mLeftButton; 
	private SeekBar mVolumeSeekBar;//音量进度条控制   
	private ImageView mImgPlayMode;
	private DBHelper mDatabase;
	
	//拖动效果
	private ImageView[] mImageView;
	//动画效果
	Rotate3dAnimation mRotation;
	/**
	 * Left animations serve moveLeft: show turns the incoming slot from 90 to 0 degrees and, on
	 * end, advances to the next song, while hide turns the outgoing slot from 0 to -90. The Right
	 * pair mirrors this and steps back one song.
	 */
	Rotate3d mLeftShowAnimation;
	Rotate3d mLeftHideAnimation;
	Rotate3d mRightShowAnimation;
	Rotate3d mRightHideAnimation;
	private View mContainer;
	/**
	 * Filled in before this screen starts; startPlayback reads its items with GetContent(i, 2) to
	 * build the playlist and then clears it, and onDestroy clears it too so a later launch cannot
	 * pick up an old list.
	 */
	public static VideoPlayerActivity.IMediaContentProvider mContentProvider=null;
	
	private boolean mStartBySelf = false;
	
	//音量控制
	private AudioManager mAudioManager = null;  
	/**
	 * Volume steps of the music stream; the key handler keeps mCurrentVolume within 0..mMaxVolume
	 * and the seek bar mirrors it.
	 */
	private int mMaxVolume = 0;
	private int mCurrentVolume = 0;
	private boolean mIsSilent = false;
	
	/**
	 * Which of the three mImageView slots is on screen; its neighbours are computed with
	 * wrap-around by getLeftImageIndex and getRightImageIndex.
	 */
	private int mCurrentShowImageIndex = 0;
	/**
	 * Element 0 is true while a show animation runs and element 1 while a hide animation runs;
	 * canSildeImage refuses swipes and view toggles until both are false again.
	 */
	private boolean[] mPlayingAnimation = new boolean[2];
	private GestureDetector mGestureDetector;
	private int mCurrentIndex = -1;//当前播放歌曲索引
	/**
	 * Index loaded from preferences; used only when the list is rebuilt from the database, and
	 * only if it lies inside the list.
	 */
	private int mLastPlayIndex = -1;
	private int mPlayMode = AudioPlayerService.MODE_ORDER;//播放模式
	/**
	 * One reused Toast, so showMsg replaces the current message instead of queueing a new one
	 * behind it.
	 */
	private Toast mToast;
	
	/**
	 * Keys in this activity's private preferences, written by saveActivityPreferences and read by
	 * getActivityPreferences.
	 */
	private String mPreference_key_last_play_index = "mc_audio_last_play_index";
	private String mPreference_key_mode = "mc_audio_play_mode";
	
	public static final float[] BT_SELECTED ={2,0,0,0,2, 0,2,0,0,2, 0,0,2,0,2, 0,0,0,1,0};
	/**
	 * Color matrices for button backgrounds; changeButtonBackground applies BT_NOT_SELECTED when a
	 * song is marked favourite, replacing the gray filter.
	 */
	public static final float[] BT_NOT_SELECTED ={1,0,0,0,0, 0,1,0,0,0, 0,0,1,0,0, 0,0,0,1,0};
	private boolean mPendingPlayback = false;//挂起的播放
	/**
	 * Reset to zero by every service_play broadcast, so only missing files met back to back count.
	 */
	private int mMissingInRow = 0;//连续缺失的文件数
	
	/**
	 * Created on the thread that builds the activity, so both delayed jobs run where they may
	 * touch views.
	 */
	Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
			// Blinks the play time while paused. Each message flips visibility and reposts itself
			// every 700 ms until stopHidePlayTime or onDestroy removes it.
			case MSG_STATUS_PAUSE:
			{
				if (mTxtPlayTime != null)
				{
					if (mTxtPlayTime.getVisibility() == View.VISIBLE)
					{
						mTxtPlayTime.setVisibility(View.INVISIBLE);
					}
					else
					{
						mTxtPlayTime.setVisibility(View.VISIBLE);
					}
				
					mHandler.sendEmptyMessageDelayed(MSG_STATUS_PAUSE, DELAYED_STATUS_PAUSE);
				}
			}
				break;
			// Only hides the panel; the stream volume and seek bar keep their values.
			case MSG_HIDE_VOLUME_BAR:
				playVolumeContainer.setVisibility(View.INVISIBLE);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Restarts the hide countdown; removing the pending message first lets repeated key presses or
	 * drags keep the panel open.
	 */
	private void hideVolumeBar()
	{
		mHandler.removeMessages(MSG_HIDE_VOLUME_BAR);
		mHandler.sendEmptyMessageDelayed(MSG_HIDE_VOLUME_BAR, DELAYED_HIDE_VOLUME_BAR);
	}
    /**
     * Ends the pause blink and leaves the play time visible; called when a service_play broadcast
     * arrives.
     */
    private void stopHidePlayTime()
    {
    	mHandler.removeMessages(MSG_STATUS_PAUSE);
    	if (mTxtPlayTime != null)
    	{
    		mTxtPlayTime.setVisibility(View.VISIBLE);
    	}
    }
   /**
    * Starts the blink after 700 ms; removing any pending message first keeps a single
    * self-reposting chain when pause and song-stop broadcasts arrive close together, which would
    * otherwise blink twice as fast.
    */
   private void hidePlayTime()
   {
	   mHandler.removeMessages(MSG_STATUS_PAUSE);
	   mHandler.sendEmptyMessageDelayed(MSG_STATUS_PAUSE, DELAYED_STATUS_PAUSE);
   }
	/**
	 * The layout is set before init because init looks up every view with findViewById; the "boot"
	 * extra is read into mStartBySelf, and init runs before the base class onCreate.
	 */
	@Override
	public void onCreate(Bundle icicle) { 
		
		setContentView(R.layout.a_ui_play_view);	
		// Returning false removes the handler after one call. A service that connects after this idle
		// moment has its pending playback started by onServiceConnectedMC.
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
			@Override
			public boolean queueIdle() {
				AudioPlayerActivity.this.idleMessage();
				return false;
			}
		});
			
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			mStartBySelf = bundle.getBoolean("boot");
		}
		
		init();
		super.onCreate(icicle);
	}
	/**
	 * Records the favourite state in the tag as well as the look: gray (saturation 0) with a null
	 * tag means not a favourite, and the plain filter with a non-null tag means favourite. The
	 * favourite click handler reads the tag to choose between delete and insert.
	 */
	private void changeButtonBackground(View v,boolean wantGray)
	{
		if (wantGray)
		{
			ColorMatrix cm=new ColorMatrix();
			cm.setSaturation(0);
			ColorMatrixColorFilter f=new ColorMatrixColorFilter(cm);
			v.getBackground().setColorFilter(f);
			v.setBackgroundDrawable(v.getBackground());
			v.setTag(null);
		}
		else
		{
				
			v.getBackground().setColorFilter(new ColorMatrixColorFilter(AudioPlayerActivity.BT_NOT_SELECTED));
			v.setBackgroundDrawable(v.getBackground());
			v.setTag(v);
		}
	
		
	
	}
	
	/**
	 * Must run after setContentView. Preferences are read first so mPlayMode is known when the
	 * mode icon level is set below. The gesture detector is created after the touch listener that
	 * uses it; that listener only runs on later touches.
	 */
	private void init()
	{
		mDatabase = new DBHelper(this);
		
		getActivityPreferences();
		mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE); 
		mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		//控制按钮
		mBtnPlay = (ImageButton)findViewById(R.id.play);
		mBtnButton = (ImageView)findViewById(R.id.button); 
		mBtnPrevious = (ImageButton)findViewById(R.id.previous);
		mBtnNext = (ImageButton)findViewById(R.id.next);
		mPlayProgress = (SeekBar)findViewById(R.id.play_progress);
		mTxtPlayTime = (TextView)findViewById(R.id.play_time);
		mTxtSongTime = (TextView)findViewById(R.id.song_time);
		// Toggles the current song in the favourites list stored under LIST_PLAYLIST_SUB_ITEM[2].
		// On removal, a -1 from dbMD_delete counts as failure. On adding, a path that
		// dbMD_isExistNotInRecently reports is first deleted, and the insert goes ahead only if
		// that delete removed at least one row. n starts at 1 so a new path goes straight to the
		// insert.
		mBtnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canOp())
				{
					DataEntity file = (DataEntity) mListView.getItemAtPosition(mCurrentIndex);
					if(mBtnButton.getTag()!=null)//it is like
					{
						//cancel it
						if(-1!=mDatabase.dbMD_delete("audio", Define.LIST_PLAYLIST_SUB_ITEM[2], file.path))
						{
							changeButtonBackground(mBtnButton,true);
							showMsg(getResources().getString(R.string.apa_msg_001));
						}
						else
						{
							showMsg(getResources().getString(R.string.apa_msg_002));
						}
					}
					else
					{
						boolean ret=Database.getInstance().db().dbMD_isExistNotInRecently("audio", file.path);
						long n=1;
						if(ret)
						{
							n=mDatabase.dbMD_delete_by_uri("audio", file.path);
						}
						if(n>0)
						{
							if(mDatabase.dbMD_insert("audio", Define.LIST_PLAYLIST_SUB_ITEM[2], file.path,null,null)>0)
							{
								changeButtonBackground(mBtnButton,false);
								showMsg(getResources().getString(R.string.apa_msg_003));
							}
							else
							{
								showMsg(getResources().getString(R.string.apa_msg_004));
							}
						}
						else
						{
							showMsg(getResources().getString(R.string.apa_msg_004));
						}
						
					}
				}
			}
		});
		// Three views recycled as a carousel: the visible one shows the current cover, the other
		// two hold the previous and next covers.
		mImageView = new ImageView[3];
		mImageView[0] = (ImageView) findViewById(R.id.img1);  
		mImageView[1] = (ImageView) findViewById(R.id.img2);
		mImageView[2] = (ImageView) findViewById(R.id.img3);  
		mContainer = findViewById(R.id.container);
		// Returning true consumes every touch on the container, so the detector receives the whole
		// gesture from down to fling.
		mContainer.setOnTouchListener(new View.OnTouchListener() { 
			public boolean onTouch(View v, MotionEvent event) { 
				mGestureDetector.onTouchEvent(event); 
				return true; 
			} 
		});
		// The container may not be laid out yet, so the animations can be built around a zero
		// center here; moveLeft, moveRight and showModeChange call createAnimation again before
		// each use.
		createAnimation();
		mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() { 

			public boolean onFling(MotionEvent e1, MotionEvent e2,float velocityX, float velocityY) { 

				int dx = (int)(e2.getX() - e1.getX()); 
				// Needs at least two songs, no running animation, more than 60 px of travel and a
				// mostly horizontal fling. A positive velocityX (finger moving right) runs
				// moveRight, which steps back a song.
				if(mListView.getCount() > 1 && canSildeImage() && Math.abs(dx) > MAJOR_MOVE && Math.abs(velocityX) > Math.abs(velocityY)) {
					if (velocityX > 0) {
						moveRight();
					} 
					else {
						moveLeft(); 
					} 
				}
				return true; 
			} 

		}); 


        mListView = (ListView) findViewById(R.id.list);
        // Tapping a row plays that position directly; list positions match the service's play
        // indexes because songs are added to both in the same order.
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				mCurrentIndex = position;
				playByCurrent();
			}
        	
        };
        mListView.setOnItemClickListener(itemClickListener);
        mListView.setDivider(null);//去掉内容间横线
        
        playVolumeContainer = findViewById(R.id.play_volume_container); 
		mTxtTitle = (TextView)findViewById(R.id.txt_title);
		mTxtDisplay = (TextView)findViewById(R.id.txt_display);
        mVolumeButton = (ImageView)findViewById(R.id.btn_volume); //音量按钮设置   
        mImgPlayMode = (ImageView)findViewById(R.id.play_mode);
        // The icon's drawable level is set to the mode number so the drawable can show the current
        // mode.
        mImgPlayMode.getBackground().setLevel(mPlayMode);
        mLeftButton = (ImageView)findViewById(R.id.btn_leftbutton);
        mVolumeSeekBar = (SeekBar)findViewById(R.id.play_volume_bar); //进度条控制   
        		
        mVolumeSeekBar.setMax(mMaxVolume); //动态设置音量进度条大小   
        mVolumeSeekBar.setProgress(mCurrentVolume);//设置当前音量
        // Both a progress change and the start of a drag write the bar's value to the music stream
        // and restart the hide timer; flag 0 asks AudioManager to show no system volume UI.
        mVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { 
     			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { 
     				mCurrentVolume = mVolumeSeekBar.getProgress();
     				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentVolume, 0);	
     				hideVolumeBar();
     			} 
     			public void onStartTrackingTouch(SeekBar seekBar) { 
     				mCurrentVolume = mVolumeSeekBar.getProgress();
     				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentVolume, 0);	
     				hideVolumeBar();
     			} 
     			public void onStopTrackingTouch(SeekBar seekBar) { 
     				hideVolumeBar();
     			} 
     		}); 
		//播放模式
		mImgPlayMode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// Steps the mode up and wraps from MODE_RANDOM back to MODE_ORDER; the same number
				// indexes PLAY_MODE_PROMPT and the icon level. When unbound, only the local value
				// changes; startPlayback passes it on later and onStop saves it.
				mPlayMode++;
				mPlayMode = mPlayMode > AudioPlayerService.MODE_RANDOM ? AudioPlayerService.MODE_ORDER : mPlayMode;
				mImgPlayMode.getBackground().setLevel(mPlayMode);
				showMsg(Define.PLAY_MODE_PROMPT[mPlayMode]);
				
				if (mPlayerService != null)
				{
					try {
						mPlayerService.setPlayMode(mPlayMode);
					} catch (RemoteException e) {
						// A broken service link is treated as fatal here and in the other remote
						// calls: MyApp.forceExit ends the app.
						MyApp.forceExit();
					}
				}
			}
		});
		mVolumeButton.setOnClickListener(new View.OnClickListener() 
		{ 
			public void onClick(View v) {
				// Opening the panel starts the auto-hide countdown; closing it by the button
				// leaves any pending hide message, which then hides an already hidden panel.
				if (playVolumeContainer.getVisibility() == View.VISIBLE)
				{
					playVolumeContainer.setVisibility(View.INVISIBLE);
				}
				else
				{
					playVolumeContainer.setVisibility(View.VISIBLE);
					hideVolumeBar();
				}
			}
		});
		//切换列表界面与封面图片
		this.mLeftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				if (canSildeImage())
				{
					showModeChange();
					if (mListView.getVisibility() == View.VISIBLE)
					{
						mListView.setVisibility(View.INVISIBLE);
						getCanShowObject().setVisibility(View.VISIBLE);
					}
					else
					{
						mListView.setVisibility(View.VISIBLE);
						getCanShowObject().setVisibility(View.GONE);
					}
				}
			}
		});
		
		
	}
	/**
	 * Allows song operations only when the list holds at least one song.
	 */
	@Override
	protected boolean canOp()
	{
		return mListView.getCount() > 0;
	}
	/**
	 * True only with songs present and neither carousel animation running.
	 */
	private boolean canSildeImage()
	{
		return canOp() && !mPlayingAnimation[0] && !mPlayingAnimation[1];
	}
	private ImageView getCanShowObject()
	{
		return mImageView[mCurrentShowImageIndex];
	}
	/**
	 * Wraps below zero to the last slot: with three slots, 0 gives 2.
	 */
	private int getLeftImageIndex()
	{
		int ret = mCurrentShowImageIndex - 1;
		if (ret == -1) ret = mImageView.length-1;
		return ret;
	}
	/**
	 * Wraps past the end to slot 0: with three slots, 2 gives 0.
	 */
	private int getRightImageIndex() 
	{
		int ret = mCurrentShowImageIndex + 1;
		if (ret == mImageView.length) ret = 0;
		return ret;
	}
	/**
	 * Returns the song after mCurrentIndex with wrap-around, or null when there are fewer than two
	 * songs. For example, with 5 songs, index 4 gives the song at 0.
	 */
	private DataEntity getNextObject()
	{
		DataEntity obj = null;
		int index;
		int n = mListView.getCount();
		if (n > 1)
		{
			index = mCurrentIndex + 1;
			if (index == n) 
				index = 0;
			obj = (DataEntity)mListView.getItemAtPosition(index);
		}
		return obj;
	}
	/**
	 * Returns the song before mCurrentIndex with wrap-around, or null with fewer than two songs;
	 * with 5 songs, index 0 gives the song at 4.
	 */
	private DataEntity getPriorObject()
	{
		DataEntity obj = null;
		int index;
		int n = mListView.getCount();
		if (n > 1)
		{
			index = mCurrentIndex - 1;
			if (index < 0) 
				index = n - 1;
			obj = (DataEntity)mListView.getItemAtPosition(index);
		}
		return obj;
	}
	/**
	 * Puts the previous and next songs' album art into the left and right slots, so a swipe
	 * reveals the matching cover. The default picture is used when there is no neighbour, the song
	 * is online or no art is found. The visible slot is set by fillFileInfo, not here.
	 */
	private void preloadImage()
	{
		Log.d("TAG","preloadImage=>");
		int tc = mCurrentShowImageIndex;
		
		Uri uri = null;
		String imgUrl;
		
		int tl = getLeftImageIndex();
		DataEntity objP = getPriorObject();
		if(objP != null)
		{
			imgUrl = getAlbum_art(objP.path);
			if (imgUrl != null)
				uri = Uri.parse(imgUrl);
		}
		if (uri != null)
			mImageView[tl].setImageURI(uri);
		else
			mImageView[tl].setImageResource(R.drawable.play_pic_default_2);
			
		int tr = getRightImageIndex();
		DataEntity objN = getNextObject();
		// Cleared so the previous song's cover cannot carry over into the right slot.
		uri = null;	
		if(objN != null)
		{
			imgUrl = getAlbum_art(objN.path);
			if (imgUrl != null)
				uri = Uri.parse(imgUrl);
		}

		if (uri != null)
			mImageView[tr].setImageURI(uri);
		else
			mImageView[tr].setImageResource(R.drawable.play_pic_default_2);
		
		Log.d("TAG","prload image : tl=" + tl + "   tc =" + tc + "    tr=" + tr);
	}
	/**
	 * Builds the carousel and toggle rotations around the container's center. If the container has
	 * no size yet and animations already exist, the existing ones are kept; otherwise all are
	 * rebuilt on every call, so the latest size is used for each swipe.
	 */
	private void createAnimation()
	{
		float centerX = mContainer.getWidth()/2.0f;
        float centerY = mContainer.getHeight()/2.0f;
           
        // 容器尺寸未确定时保留已有的动画
        if ((centerX < 1 || centerY < 1) && mLeftShowAnimation != null) return;

        Log.d("TAG", " X = " + centerX + " Y = " + centerY);
        
		mLeftShowAnimation = new Rotate3d(90, 0, centerX, centerY);
		mLeftHideAnimation = new Rotate3d(0,-90, centerX, centerY); 
		mLeftHideAnimation.setDuration(1000);
        mLeftShowAnimation.setDuration(1000);
		mRightShowAnimation = new Rotate3d(-90, 0, centerX, centerY);
		mRightHideAnimation = new Rotate3d(0,90, centerX, centerY);  
		mRightShowAnimation.setDuration(1000);
		mRightHideAnimation.setDuration(1000);
		// After a left swipe the show animation alone changes the song: it advances one with wrap,
		// plays it, preloads new neighbours, then clears flag 0. With 4 songs at index 3 it moves
		// to 0.
		mLeftShowAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationEnd(Animation animation) 
			{
				mCurrentIndex++;
				mCurrentIndex = mCurrentIndex == mListView.getCount() ? 0 : mCurrentIndex;
				playByCurrent();
				preloadImage();
				mPlayingAnimation[0] = false;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
		});
		// Clears only flag 1; the hide animation does not touch the song, so each swipe plays
		// exactly once.
		mLeftHideAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationEnd(Animation animation) 
			{
				mPlayingAnimation[1] = false;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
		});
		mRightShowAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationEnd(Animation animation) 
			{
				
				// Steps back with wrap; with 3 songs at index 0, -1 becomes 2.
				mCurrentIndex--;
				mCurrentIndex = mCurrentIndex == -1 ? mListView.getCount()-1 : mCurrentIndex;
				playByCurrent();
				preloadImage();
				mPlayingAnimation[0] = false;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
		});
		mRightHideAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationEnd(Animation animation) 
			{
				mPlayingAnimation[1] = false;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
		});
		
		// The list/cover toggle rotation: 600 ms, accelerating; its listener does nothing.
		mRotation  = new Rotate3dAnimation(90, 0, centerX, centerY, 0f, false);
		mRotation.setDuration(600); 
		mRotation.setInterpolator(new AccelerateInterpolator());
		mRotation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationEnd(Animation animation) 
			{
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
		});
	}
	/**
	 * The right-hand slot, preloaded with the next cover, rotates in while the current slot
	 * rotates out. Both flags are set before the animations start so swipes stay blocked until
	 * both end. The visible slot index moves at once, but mCurrentIndex changes only when the show
	 * animation ends.
	 */
	private void moveLeft() 
	{ 
		createAnimation();
        int right = getRightImageIndex();
        Log.d("TAG","rigth = " + right + "    showing = " + mCurrentShowImageIndex);
        mPlayingAnimation[0] = true;
        mPlayingAnimation[1] = true;
        mImageView[right].startAnimation(mLeftShowAnimation); 
        mImageView[mCurrentShowImageIndex].startAnimation(mLeftHideAnimation);
        
        mImageView[0].setVisibility(View.INVISIBLE);
        mImageView[1].setVisibility(View.INVISIBLE);
        mImageView[2].setVisibility(View.INVISIBLE);
        mImageView[right].setVisibility(View.VISIBLE);
        
        mCurrentShowImageIndex = right;
	} 

	/**
	 * Mirror of moveLeft: the left-hand slot holding the previous cover rotates in, and the song
	 * steps back when mRightShowAnimation ends.
	 */
	private void moveRight() 
	{
		createAnimation();
        int left = getLeftImageIndex();
        Log.d("TAG","left = " + left + "    showing = " + mCurrentShowImageIndex);
        mPlayingAnimation[0] = true;
        mPlayingAnimation[1] = true;
        mImageView[left].startAnimation(mRightShowAnimation); 
		mImageView[mCurrentShowImageIndex].startAnimation(mRightHideAnimation);
		
		mImageView[0].setVisibility(View.INVISIBLE);
        mImageView[1].setVisibility(View.INVISIBLE);
        mImageView[2].setVisibility(View.INVISIBLE);
        mImageView[left].setVisibility(View.VISIBLE);
        
        mCurrentShowImageIndex = left;
	}
	/**
	 * Rebuilds the animations first so the rotation uses the container's current center.
	 */
	private void showModeChange() 
	{
		createAnimation();
		mContainer.startAnimation(mRotation);
	}
	@Override 
	public void onStart() 
	{  
		// Hides the notification while this screen is visible; onStop shows it again when the
		// status is STATUS_PLAY.
		if (mPlayerService != null)
		{
			try {
				mPlayerService.hideNotification();
			} catch (RemoteException e) {
				MyApp.forceExit();
			}
		}
		super.onStart();
	}
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
	/**
	 * Saves the index and mode every time the screen stops, then shows the notification only if
	 * the service reports STATUS_PLAY, so a paused or stopped player gets none from here.
	 */
	@Override
	public void onStop() 
	{ 
		saveActivityPreferences();
		//如果正在播放需要显示桌面通知
		if (mPlayerService != null)
		{
			try {
				if (mPlayerService.getStatus() == AudioPlayerService.STATUS_PLAY)
				{
					mPlayerService.showNotification();
				}
			} catch (RemoteException e) {
				MyApp.forceExit();
			}
				
		}
		super.onStop();
	}

	/**
	 * Closes the database, cancels the toast, stops the blink chain and clears the static provider
	 * before the base class tears down.
	 */
	@Override
	public void onDestroy() 
	{ 
		Log.e("TAG", "AudioPlayerActivity->onDestroy->"); 
		mDatabase.close();
		mDatabase = null;
		mToast.cancel();
		mHandler.removeMessages(MSG_STATUS_PAUSE);
		mContentProvider = null;
		super.onDestroy();
	}
	/**
	 * Cancelling before setText lets a new message show at once in place of the old one.
	 */
	private void showMsg(String msg)
	{
		mToast.cancel();
		mToast.setText(msg);
		mToast.show();
	}
	/**
	 * Keeps the adapter and service lists in step: each song goes to both in the same order, so a
	 * list position equals the service's play index. It does nothing when the service is unbound
	 * or an argument is null.
	 */
	private void addSongToAdapterAndService(DataEntity data,MediaListAdapter adap) throws RemoteException
	{
		if (mPlayerService == null || data == null || adap == null)
			return;
		mPlayerService.addSong(data);
		adap.add(data);
	}
	/**
	 * Rebuilds the list from the playlist table via dbPIL_query, adding each row's uri and name as
	 * a TYPE_DB entity to both adapter and service. The cursor is closed in finally, even when a
	 * remote call throws.
	 */
	private void loadSongsFromDB(MediaListAdapter adap) throws RemoteException
	{
		if (mPlayerService == null || adap == null)
			return;
		Cursor c = null;
		try
		{
			c = mDatabase.dbPIL_query();
			if (c != null)
			{
				// On an empty cursor moveToFirst leaves isAfterLast true, so the loop adds
				// nothing.
				c.moveToFirst();
	 			while (!c.isAfterLast()) 
	 			{
	 				String song = c.getString(c.getColumnIndex("uri"));
	 				String name = c.getString(c.getColumnIndex("name"));
	 				DataEntity data = new DataEntity(song,name,DataEntity.TYPE_DB);
	 				adap.add(data);
	 				mPlayerService.addSong(data);
	 				c.moveToNext();
	 			}
			}
		}
		finally
		{
			if (c != null) c.close();
		}
	}
	/**
	 * Copies the service's current songs into the adapter without adding them to the service
	 * again.
	 */
	private void loadSongsFromService(MediaListAdapter adap) throws RemoteException
	{
		if (mPlayerService == null || adap == null)
			return;
		int n = mPlayerService.countSong();
		for (int i = 0;i < n;i++)
		{
			adap.add(mPlayerService.getSong(i));
		}
	}
	/**
	 * Reached from the first idle moment and from onServiceConnectedMC right after startPlayback.
	 * Whichever call finds the flag set plays mCurrentIndex and clears the flag, so a deferred
	 * play starts once.
	 */
	private void idleMessage()
	{
		if (this.mPendingPlayback == true)
		{
			if (mPlayerService != null)
			{
				startMonitorMessage();
				try {
					mPlayerService.playIndexOf(mCurrentIndex);
				} catch (RemoteException e) {
					MyApp.forceExit();
				}
			}
			mPendingPlayback = false;
		}
	}
	/**
	 * Picks the playlist source in this order: the intent's data URI, a "data_entity" parcel, the
	 * service's songs, then the saved database playlist. For the first two, a set mContentProvider
	 * fills the list and the requested file's position is found; otherwise only that file is
	 * listed. It then syncs to a song already playing or defers playback.
	 */
	private void startPlayback() throws RemoteException 
	{
		if (mPlayerService == null) 
		{
			Log.d("TAG","mPlayerService is null");
			return;
		}
		
		mPlayerService.setPlayMode(mPlayMode);//设置播放模式
		String willPlayFile = null;
		Uri uri = getIntent().getData();
		MediaListAdapter adap = new MediaListAdapter(this,Define.AUDIO_PLAYER_ACTIVITY_LIST);
		
		if (uri != null)
		{
			Log.d("TAG", "-----------------------------");
			Log.d("TAG", "scheam ->" + uri.getScheme());  
			Log.d("TAG", "toString ->" + uri.toString());
			Log.d("TAG", "getPath ->" + uri.getPath());
			if (  uri.getHost() != null)
				Log.d("TAG", "getHost ->" + uri.getHost());    
			Log.d("TAG", "-----------------------------");  
		}
		else
		{
			Log.d("TAG", "just to start");
		}
		
		// Starts gray (not a favourite); fillFileInfo sets the real state once a song is selected.
		changeButtonBackground(mBtnButton,true);
		// If there is no persistant URI, use the DataEntity 
		if (uri == null) 
		{
			Bundle bundle = getIntent().getExtras();
			DataEntity data = null;
			if (bundle != null) {
				data = bundle.getParcelable("data_entity");
			}
			
			if (data != null) 
			{
				Log.d("TAG", "DataEntity ->name-->" + data.path + "   url-->" + data.displayname);
				mPlayerService.clearSong();
				willPlayFile = data.path;
				mCurrentIndex = -1;
				if (mContentProvider != null)
				{
					int n = mContentProvider.GetContentSize();
					Log.d("TAG","content size is ->" + n);
					// j counts only non-null entries, so it equals the adapter position. For
					// entries [A, null, B] with B requested, mCurrentIndex becomes 1, not 2.
					int j = 0;
					for (int i = 0;i < n;i++)
					{
						DataEntity objData = (DataEntity)mContentProvider.GetContent(i, 2);
						if(objData != null)
						{
							addSongToAdapterAndService(objData, adap);
							if (mCurrentIndex < 0 && willPlayFile.equals(objData.path))
							{
								mCurrentIndex = j;
							}
							j++;
						}
					}
				}
				else
				{
					addSongToAdapterAndService(data, adap);
				}
				// Falls back to the first song when the requested path is not among the provider's
				// items.
				mCurrentIndex = mCurrentIndex < 0 ? 0 : mCurrentIndex;
				mPlayerService.recordToDB();
			}
			else
			{
				Log.d("TAG", "uri is null and DataEntity is null-->current play index is :" + mPlayerService.getCurrentPlayIndex());
				mCurrentIndex = -1;
				// Songs already in the service take priority over the database, so reopening the
				// screen keeps the running queue. willPlayFile stays null here, so nothing is
				// restarted.
				if (mPlayerService.countSong() > 0) 
				{
					Log.d("TAG", "add song from service");
					loadSongsFromService(adap);
					if (adap.getCount() > 0)
					{
						//修改图标
						if (mPlayerService.getStatus() == AudioPlayerService.STATUS_PLAY)
						{
							mBtnPlay.setImageResource(R.drawable.x_video_play_control_pause);
							refreshUI();
						}
						mCurrentIndex = mPlayerService.getCurrentPlayIndex();
					}
				}
				else
				{
					Log.d("TAG", "add song from database");
					loadSongsFromDB(adap);
					if (adap.getCount() > 0)
					{
						// The saved index is used only if in range; a saved 7 with 5 songs falls
						// back to 0.
						if (mLastPlayIndex >= 0 && mLastPlayIndex < adap.getCount())
						{
							mCurrentIndex = mLastPlayIndex;
						}
						else 
						{
							mCurrentIndex = 0;
						}
					}
				}
			}
		} 
		else
		{
			
			Log.d("TAG", "play from Uri ->getpath() :" + uri.getPath() + "      toString() :" + uri.toString());
			mPlayerService.clearSong();
		
			String scheme = uri.getScheme();
		
			mIsOnline = Common.isStreamBuffer(scheme);
			if(mIsOnline)
			{
				Log.e("TAG", "play online file is :" +  uri.toString() + "  scheme is:" + scheme); 
				willPlayFile = uri.toString();
			}
			else
			{
				Log.e("TAG", "play local file is :" +  uri.getPath() + "  scheme is:" + scheme); 
				willPlayFile = uri.getPath();
			}
			mCurrentIndex = -1;
			if (mContentProvider != null)
			{
				int n = mContentProvider.GetContentSize();
				Log.d("TAG","content size is ->" + n);
				int j = 0;
				for (int i = 0;i < n;i++)
				{
					DataEntity objData = (DataEntity)mContentProvider.GetContent(i, 2);
					if(objData != null)
					{
						addSongToAdapterAndService(objData, adap);
						if (mCurrentIndex < 0 && willPlayFile.equals(objData.path))
						{
							mCurrentIndex = j;
						}
						j++;
					}
				}
			}
			else
			{
				DataEntity data = new DataEntity(willPlayFile,null,DataEntity.TYPE_FILE);
				addSongToAdapterAndService(data, adap);
			}
			mCurrentIndex = mCurrentIndex < 0 ? 0 : mCurrentIndex;
			mPlayerService.recordToDB();
		}
		
		//清除内容提供者和清除Intent
		this.setIntent(new Intent());
		mContentProvider = null;
			
		//以上的是适配器和播放列表中的播放路径的填充
		if (adap.getCount()>0)
		{	
			//显示播放列表中的播放状态
			if (mCurrentIndex >= 0)
			{	 
				mListView.setAdapter(adap);   
				mPlayerService.setCurrentPlayIndex(mCurrentIndex);//切换当前播放索引
				mListView.setSelection(mCurrentIndex);
				adap.setSelectedIndex(mCurrentIndex);//切换当前播放索引
				fillFileInfo();
			}
			//播放
			if (willPlayFile != null)
			{
				// If the service is already playing the same file, only the UI is synced. If it
				// plays a different file, it is stopped and the new play deferred, and when not
				// playing the play is deferred too. idleMessage then starts it after this method
				// returns.
				if (mPlayerService.getStatus() == AudioPlayerService.STATUS_PLAY)
				{
					String curFile = mPlayerService.getCurrentPlayFileName();
					if (curFile != null && ! curFile.equals(willPlayFile))
					{
						mPlayerService.stop();
						mPendingPlayback = true;
					}
					else
					{
						refreshUI();
						adap.setSelectedIndex(mCurrentIndex);//切换当前播放索引
						mBtnPlay.setImageResource(R.drawable.x_video_play_control_pause);
					}
				}
				else
				{
					mPendingPlayback = true;
				}
			}
		}
	}
	@Override
	protected void startServiceMC()
	{
		ContextWrapper cw = new ContextWrapper(this);
	    cw.startService(new Intent(cw, AudioPlayerService.class));
	}
	@Override
	protected void stopServiceMC()
	{
		ContextWrapper cw = new ContextWrapper(this);
	    cw.stopService(new Intent(cw, AudioPlayerService.class));
	}
	/**
	 * Any RemoteException while building the list ends the app through MyApp.forceExit.
	 */
	@Override
	protected void onServiceConnectedMC(ComponentName className,IBinder service) 
	{
		try
		{
			startPlayback();
			idleMessage();
		} catch (RemoteException e) 
		{
			MyApp.forceExit();
		}
	}
	@Override
	protected void onServiceMonitorMC()
	{
		super.onServiceMonitorMC();
	}
	/**
	 * Follows service events by action string, keeping the play icon, highlighted row, song info
	 * and play-time blink consistent with the service.
	 */
	@Override
	protected void onBroadcastReceivedMC(Context context,Intent intent)
	{
		String action = intent.getAction();
		if (action.equals("com.project.mediacenter.playcomplete"))
		{
			// 播放完成时无需处理
		}
		else if(action.equals("com.project.mediacenter.file_not_exist"))
		{
			if (mPlayerService != null)
			{
				try {
					// With 3 songs, the first two missing files call next as the counter reaches 1
					// and 2. The third brings it to 3, which is not below 3, so playback stays on
					// it.
					String s = mPlayerService.getCurrentPlayFileName();//当前播放文件
					showMsg(String.format(getResources().getString(R.string.ui_text_044), s));
					// With a single song, skipping would land on the same missing file, so it
					// skips only when there are others, and stops once every song was missing in a row.
					if (mPlayerService.countSong() > 1 && ++mMissingInRow < mPlayerService.countSong())
					{
						mPlayerService.next();
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				
			}
		}
		else if(action.equals("com.project.mediacenter.service_error"))
		{
			// Re-reads the service's index and refreshes the highlight and song info; the cast
			// relies on startPlayback having attached a MediaListAdapter.
			showMsg(getResources().getString(R.string.apa_msg_005));
			try {
				mCurrentIndex = mPlayerService.getCurrentPlayIndex();
			} catch (RemoteException e) {
				MyApp.forceExit();
			}
			MediaListAdapter adap = (MediaListAdapter) mListView.getAdapter();
			adap.setSelectedIndex(mCurrentIndex);
			adap.notifyDataSetChanged();
			mListView.setSelection(mCurrentIndex);
			fillFileInfo();
			refreshUI();
		}
		else if(action.equals("com.project.mediacenter.service_stop"))
		{
			Log.e("TAG", "AudioPlayerActivity->BroadcastReceiver() the service was stoped");
			// Stops the base class's service monitoring once the service reports it stopped.
			stopMonitorMessage();
		}
		else if (action.equals("com.project.mediacenter.service_play"))
		{
			try {
				// The service can move to another song on its own, for example after a song
				// completes. When its index differs, the highlight and info follow it. The
				// missing-file counter resets and the blink stops.
				Log.e("TAG", "AudioPlayerActivity->BroadcastReceiver() service play ->" + mPlayerService.getCurrentPlayIndex() + "       current ->" + mCurrentIndex);
				mBtnPlay.setImageResource(R.drawable.x_video_play_control_pause);
				mMissingInRow = 0;
				stopHidePlayTime();
				startMonitorMessage();
				if (mPlayerService.getCurrentPlayIndex() != mCurrentIndex)
				{
					mCurrentIndex = mPlayerService.getCurrentPlayIndex();
					MediaListAdapter adap = (MediaListAdapter) mListView.getAdapter();
					adap.setSelectedIndex(mCurrentIndex);
					adap.notifyDataSetChanged();
					mListView.setSelection(mCurrentIndex);
					fillFileInfo();
				}
			} catch (RemoteException e) {
				MyApp.forceExit();
			}
				
		}
		else if(action.equals("com.project.mediacenter.service_pause"))
		{
			// Shows the play icon and starts blinking the play time.
			mBtnPlay.setImageResource(R.drawable.x_video_play_control_play);
			hidePlayTime();
		}
		else if(action.equals("com.project.mediacenter.service_song_stop"))
		{
			hidePlayTime();
		}
	}
	/**
	 * Looks up the local file's album id in MediaStore, then that album's album_art column. It
	 * returns null for online paths, files not in MediaStore, empty album ids and query errors.
	 */
	private String getAlbum_art(String sUri)
	{
		if(Common.isOnline(sUri))
		{
			return null;
		}
		
		Cursor c= this.getFileDetails(sUri, new String[]{"album_id"});
		String sAlbumId = null;
		if (c != null)
		{
			sAlbumId = c.getString(c.getColumnIndex("album_id"));
			c.close();
		}
		else
		{
			return null;
		}
		if(sAlbumId != null && sAlbumId.length() > 0)
		{
			StringBuilder where = new StringBuilder();
			where.append("_id = " + sAlbumId);
			try{
				c= this.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[]{"album_art"}, where.toString(), null, null);
				if(c != null)
				{
					// An empty album result makes getString throw, and the catch below then
					// returns null.
					c.moveToFirst();
					String s= c.getString(c.getColumnIndex("album_art"));
					c.close();
					return s;
				}
			}
			catch(Exception e)
			{
				if (c != null) c.close();
				Log.e("TAG","Exception getFileDetails" + e.toString());
				return null;
			}
		}
		return null; 
	}
	/**
	 * Shows the current song's title and artist, sets its cover in the visible slot, updates the
	 * favourite look and preloads the neighbours. An out-of-range index only clears the text.
	 * Local songs use MediaStore and show the file name when no row matches; online songs use
	 * displayname, then the file name.
	 */
	private void fillFileInfo()
	{
		if (mCurrentIndex < 0 || mCurrentIndex >= mListView.getCount())
		{
			mTxtTitle.setText("");
			mTxtDisplay.setText("");
		}
		else
		{
			
			//填充信息
			DataEntity data = (DataEntity)mListView.getItemAtPosition(mCurrentIndex);
			// Also updates the inherited mIsOnline to match the song being shown.
			mIsOnline = Common.isOnline(data.path);
			String name = null;
			if  (!mIsOnline)
			{
				Cursor c = this.getFileDetails(data.path, Define.getColumns(0));
				if (c  != null)
				{
					mTxtTitle.setText(c.getString(c.getColumnIndex("title")));//名称
					mTxtDisplay.setText(c.getString(c.getColumnIndex("artist")));//艺术家
					String albumid = c.getString(c.getColumnIndex("album_id"));
					c.close();
					Uri imgUri = null;
					if(albumid != null && albumid.length() > 0)
					{
						StringBuilder where = new StringBuilder();
						where.append("_id = " + albumid);
						try{
							c= this.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[]{"album_art"}, where.toString(), null, null);
							String sImageUrl = null;
							if(c != null)
							{
								c.moveToFirst();
								sImageUrl= c.getString(c.getColumnIndex("album_art"));
								c.close();
							}
							if(sImageUrl != null)
							{
								imgUri = Uri.parse(sImageUrl);
								Log.w("TAG","fill->" + sImageUrl);
							}
						}
						catch(Exception e)
						{
							if (c != null) c.close();
							Log.e("TAG","Exception getFileDetails" + e.toString());
						}
					}
					if (imgUri != null)
					{
						mImageView[mCurrentShowImageIndex].setImageURI(imgUri);
					}
					else
					{
						mImageView[mCurrentShowImageIndex].setImageResource(R.drawable.play_pic_default_2);
					}
				}
				else
				{
					mTxtTitle.setText(Common.getFileName(data.path));//名称
					mTxtDisplay.setText(Common.getFileName(data.path));
				}
			}
			else
			{
				name = data.displayname;
				if (name != null && name.length() > 0)
				{
					mTxtTitle.setText(name);//名称
					mTxtDisplay.setText(name);
				}
				else
				{
					mTxtTitle.setText(Common.getFileName(data.path));//名称
					mTxtDisplay.setText(Common.getFileName(data.path));
				}
			}
			
		
		
			// The favourite button turns gray when the path is not in the favourites list.
			boolean bRet = mDatabase.dbMD_isExist("audio", Define.LIST_PLAYLIST_SUB_ITEM[2], data.path);
			changeButtonBackground(mBtnButton,!bRet);
			preloadImage();
		}
	}
	 
	/**
	 * Returns a cursor on the first MediaStore audio row whose _data equals the path, passed as a
	 * selection argument, or null when nothing matches. The caller must close a returned cursor.
	 * Query errors are only logged.
	 */
	private Cursor getFileDetails(String filePath,String[] cols)
	{
		Cursor c = null;
		StringBuilder where = new StringBuilder();
		where.append("_data = ?");
	    try{
		    c= this.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,cols,where.toString(), new String[]{filePath}, null);
		    if(c.getCount() > 0)                                                              
		    {
		    	c.moveToFirst();
		    }
		    else
		    {
		    	c.close();
		    	c = null;
		    }
	    }
	    catch(SQLiteFullException e)
  		{
  			Log.e("TAG","SQLiteFullException getFileDetails" + e.toString());
  		}
  		catch(SQLiteDiskIOException e)
  		{
  			Log.e("TAG","SQLiteDiskIOException getFileDetails" +e.toString());
  		}
  		catch(Exception e)
  		{
  			Log.e("TAG","Exception getFileDetails" + e.toString());
  		}
	    return c;
	}

	/**
	 * Volume keys move the music stream one step, clamped to 0..mMaxVolume, show the panel and
	 * restart its hide timer. For example, at maximum 15, a further up press stays at 15.
	 * Returning true stops default key handling; other keys go to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP: 
			if (playVolumeContainer.getVisibility() != View.VISIBLE)
			{
				playVolumeContainer.setVisibility(View.VISIBLE);
			}
			
			mCurrentVolume++;
			mCurrentVolume = mCurrentVolume > mMaxVolume?mMaxVolume:mCurrentVolume; 
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentVolume, 0);	
			mVolumeSeekBar.setProgress(mCurrentVolume); 
			hideVolumeBar();
			handled = true;
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN: 
			if (playVolumeContainer.getVisibility() != View.VISIBLE)
			{
				playVolumeContainer.setVisibility(View.VISIBLE);
			}
			
			mCurrentVolume--;
			mCurrentVolume = mCurrentVolume <0?0:mCurrentVolume; 
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentVolume, 0);	
			mVolumeSeekBar.setProgress(mCurrentVolume); 
			hideVolumeBar();
			handled = true;
			
			break;
		 default:
			 handled= super.onKeyDown(keyCode, event);
		}  
		return handled; 
	}
	

	/**
	 * Defaults are index 0 and MODE_ORDER when nothing was saved.
	 */
	private void getActivityPreferences()
	{
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		mLastPlayIndex =settings.getInt(mPreference_key_last_play_index, 0);
		mPlayMode = settings.getInt(mPreference_key_mode, AudioPlayerService.MODE_ORDER);
	}
	/**
	 * commit writes synchronously, so the values are stored before onStop continues.
	 */
	protected void saveActivityPreferences()
	{
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(mPreference_key_last_play_index, mCurrentIndex);
		editor.putInt(mPreference_key_mode, mPlayMode);
		editor.commit(); 
	}
	/**
	 * Plays mCurrentIndex through the service and moves the highlight and info to it. When unbound
	 * nothing happens, not even the UI update. Callers set mCurrentIndex first.
	 */
	private void playByCurrent()
	{
		if(mPlayerService != null)
		{
			startMonitorMessage();
			try {
				mPlayerService.playIndexOf(mCurrentIndex);
			} catch (RemoteException e) {
				MyApp.forceExit();
			}
			mListView.setSelection(mCurrentIndex);
			MediaListAdapter adap = (MediaListAdapter) mListView.getAdapter();
			adap.setSelectedIndex(mCurrentIndex);
			fillFileInfo();
		}
	}
    @Override
    public void onBackPressed() {
        super.onBackPressed();              
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	Log.e("TAG", "AudioPlayerActivity->onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}
}
