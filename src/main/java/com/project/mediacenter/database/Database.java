package com.project.mediacenter.database;

import android.content.Context;
import android.util.Log;

// 数据库 单例模式
public final class Database {

	private static Database mInstance = null;
	// Kept across clearInstance, so a player still running after quit can reopen the database.
	private static Context mContext = null;
	private DBHelper mDBHelper;

	private Database() {
	}

	synchronized public static Database getInstance() {
		if (mInstance == null) {
			mInstance = new Database();
		}
		return mInstance;
	}

	public void setContent(Context context) {
		mContext = context;
	}

	// Runs on a worker thread at start: creates the tables on first use, else opens the file.
	public void createDatabase() {
		Log.d("TAG", "Database--->createDatabase");
		db().getWritableDatabase();
	}

	public synchronized DBHelper db() {
		if (mDBHelper == null) {
			mDBHelper = new DBHelper(mContext);
		}
		return mDBHelper;
	}

	public synchronized void clearInstance() {
		if (mDBHelper != null) {
			mDBHelper.close();
			mDBHelper = null;
		}
		mInstance = null;
	}
}
