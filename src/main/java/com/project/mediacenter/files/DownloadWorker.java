/*
 * Makes sure the file at mFileName matches the resource at mUrl, downloading it when the file is
 * missing or its size differs from the server's. It then posts mMsgSuccessful or mMsgFailed to the
 * handler. stop() sets a flag that is checked between steps and after each chunk, and a stopped
 * run posts nothing. The reset overloads clear that flag or swap the target, handler or message
 * codes so that the worker can run again.
 */
package com.project.mediacenter.files;

import android.os.Handler;
import android.util.Log;

import com.project.mediacenter.common.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadWorker implements Runnable {
	private String mUrl = null;

	private String mFileName = null;

	/**
	 * Volatile because stop() is called from another thread while run() is reading.
	 */
	private volatile boolean mBreak = false;

	private Handler mHandler = null;

	private int mMsgSuccessful = 0;

	private int mMsgFailed = 0;

	public DownloadWorker(String sUrl, String sFilename, Handler handler, int successful, int failed) {
		mUrl = sUrl;
		mFileName = sFilename;
		mBreak = false;
		mHandler = handler;
		mMsgSuccessful = successful;
		mMsgFailed = failed;
	}

	public void stop() {
		mBreak = true;
	}

	public void reset() {
		mBreak = false;
	}

	/**
	 * Changes only the message codes and leaves the stop flag as it is.
	 */
	public void reset(int successful, int failed) {
		mMsgSuccessful = successful;
		mMsgFailed = failed;
	}

	public void reset(Handler handler) {
		mHandler = handler;
		mBreak = false;
	}

	public void reset(String sUrl, String sFilename) {
		mUrl = sUrl;
		mFileName = sFilename;
		mBreak = false;
	}

	/**
	 * 检查本地文件是否存在且与服务器上的大小一致，否则从服务器下载到本地
	 * 
	 * @return (boolean)检查更新是否成功
	 */
	private boolean checkMainXMLFile() {
		// An existing file with an equal, positive server size succeeds without any download. A
		// different size downloads again, while a server size of zero or less fails. A missing
		// file is downloaded without a size check.
		int nMainXMLFileSize = 0;
		boolean bReturn = true;
		File mainXMLFile = new File(mFileName);

		Log.d("TAG", "->>>111111");

		if (mainXMLFile.exists()) {
			Log.d("TAG", "->>>222222->" + mUrl);

			nMainXMLFileSize = Common.getFileLengthFromNet(mUrl);

			if (nMainXMLFileSize > 0) {
				if (mainXMLFile.length() == nMainXMLFileSize) {
					Log.d("TAG", "->>>33333" + "   size=> " + nMainXMLFileSize);

					bReturn = true;
				} else {
					Log.d("TAG", "->>>44444");

					bReturn = downloadFile();
				}
			} else {
				Log.d("TAG", "->>>555555" + " size->" + nMainXMLFileSize);

				bReturn = false;
			}
		} else {
			Log.d("TAG", "->>>66666");

			bReturn = downloadFile();
		}

		return bReturn;
	}

	@Override
	public void run() {
		boolean bReturn = true;

		try {
			bReturn = checkMainXMLFile();

			// A run that was stopped, or one that threw, posts no message.
			if (!mBreak && null != mHandler) {
				if (bReturn) {
					mHandler.sendEmptyMessage(mMsgSuccessful);
				} else {
					mHandler.sendEmptyMessage(mMsgFailed);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 根据url将文件下载到本地mFileName所指的位置
	 */
	private boolean downloadFile() {
		byte[] buf = null;
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fos = null;
		File file = null;
		long count = 0;
		int BUFFER_SIZE = 1024;

		Log.d("TAG", "->>>77777->" + mUrl);

		try {
			Log.d("TAG", "->>>88888");

			conn = (HttpURLConnection) new URL(mUrl).openConnection();
			// Only the connect timeout is set, at 5000 ms; reads have no timeout here.
			conn.setConnectTimeout(5000);
			Log.d("TAG", "->>>99999");

			is = conn.getInputStream();

			if (mBreak || Thread.interrupted()) {
				return false;
			}

			int statusCode = conn.getResponseCode();

			// Both 200 and 206 count as a usable body.
			if (HttpURLConnection.HTTP_OK == statusCode || HttpURLConnection.HTTP_PARTIAL == statusCode) {
				String strResponseContentType = conn.getContentType();

				Log.d("TAG", "->>>99999--->" + strResponseContentType);

				if (null != strResponseContentType && strResponseContentType.length() > 0) {
					// A response whose media type, before any ';' parameter, ends in "/html" counts as
					// a failure.
					if (strResponseContentType.toLowerCase().split(";")[0].trim().endsWith("/html")) {
						return false;
					}
				}

				Log.d("TAG", "->>>-->>111111");
				if (null != is) {
					Log.d("TAG", "->>>-->>22222");

					file = new File(mFileName);

					// The old file is deleted and recreated so the write starts from an empty
					// file; if either step fails, the download fails.
					if (file.exists()) {
						if (!file.delete()) {
							conn.disconnect();
							return false;
						}
					}

					if (!file.createNewFile()) {
						conn.disconnect();
						return false;
					}

					if (mBreak || Thread.interrupted()) {
						file.delete();
						return false;
					}

					Log.d("TAG", "->>>-->>33333");

					fos = new FileOutputStream(file);
					buf = new byte[BUFFER_SIZE];

					Log.d("TAG", "->>>-->>44444");

					// Copies in 1024-byte chunks. A stop or thread interrupt between chunks closes
					// the stream and deletes the partial file; Thread.interrupted also clears the
					// interrupt flag.
					while ((count = is.read(buf)) != -1) {
						fos.write(buf, 0, (int) count);

						if (mBreak || Thread.interrupted()) {
							fos.close();
							fos = null;

							file.delete();
							return false;
						}
					}
				}
			} else {
				// Any other status wrote nothing, so it is no success.
				return false;
			}

			Log.d("TAG", "->>>-->>55555");

			// Clearing file first means that, if the flush or close throws, the catch keeps the
			// completed file instead of deleting it.
			file = null;
			if (fos != null) {
				fos.flush();
				fos.close();
			}
		} catch (Exception e) {

			Log.d("TAG", "->>>-->>66666" + e.toString());

			if (null != fos) {
				try {
					fos.close();
				} catch (IOException e1) {
				}
			}

			// Removes the partial file when an error happens after it was created.
			if (null != file) {
				file.delete();
			}

			Log.d("TAG", "->>>-->>77777");

			return false;
		} finally {
			// Closes the response stream and its socket, whatever the outcome.
			if (null != conn) {
				conn.disconnect();
			}
		}

		return true;
	}
}
