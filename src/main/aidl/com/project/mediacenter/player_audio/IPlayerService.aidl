package com.project.mediacenter.player_audio;

import com.project.mediacenter.common.DataEntity;

interface IPlayerService {
	void addSong(in DataEntity data);
	void clearSong();
	int countSong();
	DataEntity getSong(int index);
	int getCurrentPlayIndex();
	void setCurrentPlayIndex(int index);
	String getCurrentPlayFileName();
	int getStatus();
	void setPlayMode(int mode);
	void play();
	void pause();
	void stop();
	void next();
	void previous();
	void playIndexOf(int index);
	void seek(int msec);
	long duration();
	long position();
	int getBufferPercentage();
	void recordToDB();
	void showNotification();
	void hideNotification();
}
