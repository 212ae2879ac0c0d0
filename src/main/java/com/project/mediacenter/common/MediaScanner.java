package com.project.mediacenter.common;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.util.Log;

public class MediaScanner {

	private Context mContext;

	public MediaScanner(Context context)
	{
		mContext = context;
	}

	// Tells the media store about the path: a new file is added, a deleted one removed.
	public void scanFile(String path, String mimeType)
	{
		Log.d("TAG", "scan file ->" + path);
		MediaScannerConnection.scanFile(mContext, new String[] {path}, new String[] {mimeType}, null);
	}
}
