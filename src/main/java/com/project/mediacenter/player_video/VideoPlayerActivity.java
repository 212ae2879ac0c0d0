package com.project.mediacenter.player_video;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.VideoView;

import com.project.mediacenter.R;

public class VideoPlayerActivity extends Activity
{
	// A list screen hands the audio player its entries through this (AudioPlayerActivity.mContentProvider).
	public interface IMediaContentProvider
	{
		public Object GetNextContent();
		public Object GetPriorContent();
		public int GetContentSize();
		// what: 2 asks for an audio entry, 1 for a video entry; null if the entry is not one
		public Object GetContent(int index, int what);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v_ui_player_activity);
		Log.d("TAG", "play video ->" + getIntent().getData());
		VideoView videoView = (VideoView)findViewById(R.id.video_player_videosurfaceview);
		videoView.setVideoURI(getIntent().getData());
		videoView.start();
	}
}
