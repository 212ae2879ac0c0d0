/*
 * Downloads one URL on its own thread into a suffixed temp file, resuming from the saved progress
 * with an HTTP Range request when that temp file still exists. The task's ObjectInfo is kept as a
 * private object guarded by its own lock. run works on a local snapshot and publishes file size,
 * status and progress back through setObject, while other threads read snapshots through
 * getObject. Callers stop it cooperatively with weakInterrupt, whose flag run checks between
 * steps. When run ends it publishes the final status and, unless the task was marked for removal,
 * posts the URL to the given Handler.
 */
package com.project.mediacenter.task;

import android.net.Proxy;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.project.mediacenter.MyApp;
import com.project.mediacenter.common.Common;
import com.project.mediacenter.common.Define;
import com.project.mediacenter.common.ObjectInfo;
import com.project.mediacenter.common.UpdatePackage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DownloadThread extends Thread
{
	/**
	 * Set by weakInterrupt from another thread and polled by run between steps; volatile so run
	 * sees the change.
	 */
	private volatile boolean mInterrupt;
	/**
	 * True means the caller has already dropped the task, so run ends without posting to mHandler.
	 */
	private volatile boolean mRemove;
	private Handler mHandler;
	/**
	 * Guarded by synchronizing on itself; after construction it is read and written only through
	 * getObject and setObject.
	 */
	private ObjectInfo mInfo; 
	public static final String TAG = "MCDownloadThread";
	/**
	 * Lifecycle flag, separate from mInfo.mStatus: run sets RUNNING, and TaskManager sets FINISHED
	 * when it handles the finish message.
	 */
	private int mStatus;
	private RandomAccessFile randOutputFile;

	public DownloadThread(ObjectInfo pInfo, Handler pHandler)
	{
		mHandler = pHandler;
		mInfo = new ObjectInfo(pInfo);
		mInterrupt = false;
		// A pending task is idle; TaskManager.isRunning treats it as not running.
		mStatus = Define.TASK_STATUS_PENDING;
		mInterrupt = false;
		mRemove = false;
	}
	
	public void setThreadStatus( int nStatus )
	{
		mStatus = nStatus;
	}
	
 
	public int getThreadStatus()
	{
		return mStatus;
	}

	
	// 通过中断方式 结束当前任务
	public void weakInterrupt(boolean bRemove )
	{
		// Only raises flags. A blocked connect or read is not woken, so the stop takes effect at
		// run's next check or when that call fails. bRemove true also keeps run from posting its
		// finish message.
		mInterrupt = true;
		mRemove = bRemove;
		Log.d(UpdatePackage.TAG, "interrupt");
	}
 
	public boolean isWeakInterrupted()
	{
		return mInterrupt;
	}
	
	public boolean isRemove()
	{
		return mRemove;
	}
	
	/**
	 * Copies only file size, status and progress; the URL and save name set at construction stay
	 * as they are.
	 */
	public void setObject(ObjectInfo info)
	{
		synchronized (mInfo) 
		{
			mInfo.mFileSize = info.mFileSize;
			mInfo.mStatus = info.mStatus;
			mInfo.mProgress = info.mProgress;
		}
	}
	
	// 获取任务的值
	public ObjectInfo getObject()
	{
		// Returns a new ObjectInfo built under the lock, so a caller never holds the live mInfo.
		synchronized (mInfo) 
		{
			return new ObjectInfo(mInfo);
		}
	}
	
	/**
	 * Looks for the partial download at the save name plus the suffix from Common.addFileSuffix;
	 * TaskManager.finished renames it away from that suffix on success.
	 */
	private boolean checkTempFile(ObjectInfo info )
	{
		File oFile = new File(Common.addFileSuffix(info.mSaveFileName));
		return oFile.exists();
	}
	
	/**
	 * Sends only the URL. TaskManager's handler finds the task by it and reads the final status
	 * through getObject, which is why run calls setObject before this.
	 */
	private void onFinished()
	{
		Message msg = new Message();
		Bundle bundle = new Bundle();
		String url = getObject().mUrl;
		bundle.putString("URL", url);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * Runs once per thread object; a Thread cannot be started twice, which is why
	 * TaskManager.restart builds a new DownloadThread for a retry.
	 */
	@Override
	public void run() 
	{		
		// 1 set cpu wake lock ,make sure cpu is always running
		PowerManager.WakeLock wakeLock = null;
		// A partial wake lock keeps the CPU on while the screen may be off; it is released at the
		// end of the finally block, whichever way run exits.
		PowerManager pm = (PowerManager)MyApp.getContent().getSystemService(MyApp.getContent().POWER_SERVICE);
		if( pm != null )
		{
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			if( wakeLock != null )
			{
				wakeLock.acquire();
			}
		}
		// requesting
		setThreadStatus( Define.TASK_STATUS_RUNNING );
			
		HttpClient client = null;
		HttpGet getReq = null;
		// Local working snapshot; its changes reach other threads only through setObject, and the
		// finally block publishes its last state.
		ObjectInfo info = getObject();			
		try
		{
			long startPosition = info.mProgress ;
			Log.d(UpdatePackage.TAG,"startPosition->>" + startPosition );

			// Resumes only when saved progress is positive and the temp file still exists. For
			// example, progress 4096 with the file present seeks to byte 4096.
			if( startPosition > 0 && checkTempFile( info ))
			{
				Log.d(UpdatePackage.TAG,"breakpoint start with:"+startPosition);
			}
			else
			{
				File oFile = new File(Common.addFileSuffix(info.mSaveFileName));
				// delete error file
				oFile.delete();
				// Saved progress without its temp file starts over from byte 0.
				startPosition = info.mProgress = 0;
				Log.d(UpdatePackage.TAG,"new task");
			}
			
			// starting
			info.mStatus = Define.OBJECT_STATUS_DOWNLOAD;
			// Published before any early return, so a reader sees OBJECT_STATUS_DOWNLOAD while the
			// file is being opened.
			setObject( info );
			
			try
			{
				String szTempFileName = Common.addFileSuffix(info.mSaveFileName);
				//create save file 
				randOutputFile = new RandomAccessFile(szTempFileName, "rw");
				// Positions writes at the resume point; for a new task this is byte 0 of a freshly
				// created file.
				randOutputFile.seek(startPosition);
			}
			catch(IOException ex)
			{
				// error
				info.mStatus = Define.OBJECT_STATUS_FAILED;
				// The finally block still runs, publishing FAILED and posting the finish message
				// unless the task was removed.
				return;
			}
			
			// First of several stop checks, placed before opening the connection, after the
			// response arrives and after every buffer written.
			if( isWeakInterrupted())
			{
				// interrupted
				info.mStatus = Define.OBJECT_STATUS_INTERRUPT;
				return;
			}

	    	HttpParams oHttpParam = new BasicHttpParams();
			// 10000 ms to connect and 10000 ms of silence while reading. A timeout surfaces as an
			// IOException below and ends as FAILED unless a stop was requested.
			HttpConnectionParams.setConnectionTimeout(oHttpParam,10000);
			HttpConnectionParams.setSoTimeout(oHttpParam, 10000);
		    client = new DefaultHttpClient(oHttpParam );
		    
		    // Routes through the system's default proxy when one is set.
		    if( Proxy.getDefaultHost() != null )
		    {
				HttpHost proxy = new HttpHost(Proxy.getDefaultHost(), Proxy.getDefaultPort());
				client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		    }
		    
		    getReq = new HttpGet(info.mUrl);
			// Open-ended range from the resume point: startPosition 4096 gives "bytes=4096-". A
			// server that honours it answers 206 with only the remainder.
			getReq.addHeader("Range","bytes=" + String.valueOf(startPosition) + "-");
	
			if( isWeakInterrupted())
			{
				info.mStatus = Define.OBJECT_STATUS_INTERRUPT;
			}
			else
			{
				HttpResponse response = null;
				try
				{
					response = client.execute(getReq);
					Log.d(UpdatePackage.TAG,"execute success");

					if( isWeakInterrupted())
					{
						info.mStatus = Define.OBJECT_STATUS_INTERRUPT;
						return;
					}
					else
					{
						int nCode = response.getStatusLine().getStatusCode();
						Header contentTypeHeader = response.getEntity().getContentType();

						Header[] hh = response.getAllHeaders();
						for (int i = 0; i < hh.length; i++)
						{
							Header hd = hh[i] ;
							Log.d(UpdatePackage.TAG, "-->>>  name->" + hd.getName() + "   value->" + hd.getValue() );
						}
						
						Log.d(UpdatePackage.TAG, "response status code is :" + nCode 
											+ "   content type->" + contentTypeHeader );
						
						// Any other status, such as 404 or 416, ends as FAILED without writing to
						// the file.
						if( HttpStatus.SC_OK == nCode || HttpStatus.SC_PARTIAL_CONTENT == nCode )
						{
							// check response content type ,make sure download task right
							boolean bContentTypeOK = true;
							// A missing or empty Content-Type is accepted.
							String strResponseContentType = null == contentTypeHeader ? null : contentTypeHeader.getValue();
							if (strResponseContentType != null && strResponseContentType.length() > 0)
							{
								strResponseContentType = strResponseContentType.toLowerCase();
								// Lowercased so "TEXT/HTML" is rejected the same as "text/html", and cut at
								// ';' so "text/html; charset=UTF-8" is too.
								if( strResponseContentType.split(";")[0].trim().endsWith( "/html" ) )
								{
									bContentTypeOK = false;
								}
							}
							
							if( !bContentTypeOK )
							{
								info.mStatus = Define.OBJECT_STATUS_FAILED;
								Log.d(UpdatePackage.TAG, "response was error ->" + nCode + " Content iype is ->" + strResponseContentType );
							}
							else
							{
								// A 200 answer to the Range request carries the whole body, so the
								// file is written again from byte 0.
								if( HttpStatus.SC_OK == nCode && startPosition > 0 )
								{
									startPosition = 0;
									randOutputFile.setLength(0);
								}
								// Length is recorded only for a whole-file body, since on a 206 it
								// counts just the remaining bytes. It can be -1 when the server
								// sends no length.
								if( 0 == startPosition )
								{
									info.mFileSize = String.valueOf(response.getEntity().getContentLength());
									setObject( info );
									Log.d(UpdatePackage.TAG, "set file size is:"+response.getEntity().getContentLength());
								}
								else
								{
									Log.d(UpdatePackage.TAG, "response content length:"+response.getEntity().getContentLength());
								}
								
		
								InputStream input = response.getEntity().getContent();
								byte buf[] = new byte[Define.BUFFER_SIZE];
								long writeLength = 0 ;
								// Each buffer written is published as start plus bytes written.
								// Resuming at 4096 with reads of 1024 and 512 gives 5120, then
								// 5632.
								do
								{
									int numread = input.read(buf);
									
									// End of stream is the only path to SUCCESS.
									if (numread == -1 )
									{
										// success
										info.mStatus = Define.OBJECT_STATUS_SUCCESS;
										setObject( info );
										
										Log.d(UpdatePackage.TAG, "download is success");
										break;
									}
										
									randOutputFile.write(buf, 0, numread);
									writeLength += numread;
		
									info.mProgress = startPosition + writeLength;
									
									Log.e(UpdatePackage.TAG, "write to file ->>"+info.mProgress );
									setObject( info );
									
									// Checked after the write, so the published progress matches
									// what is on disk when the task stops.
									if( isWeakInterrupted() )
									{
										info.mStatus = Define.OBJECT_STATUS_INTERRUPT;
	
										Log.d(UpdatePackage.TAG, "task interrupt ->:"+info.mProgress);
										return;
									}
								}while(true);
							}
						}
						else
						{
							info.mStatus = Define.OBJECT_STATUS_FAILED;
						}
					}
				}
				catch(IOException ex)
				{
					// A stop request during a blocked call can surface as this exception, so the
					// flag decides between INTERRUPT and FAILED.
					if( isWeakInterrupted() )
					{
						info.mStatus = Define.OBJECT_STATUS_INTERRUPT;
					}
					else
					{
						info.mStatus = Define.OBJECT_STATUS_FAILED;
					}
					Log.d(UpdatePackage.TAG, ex.toString() );
				}
				Log.d(UpdatePackage.TAG, "shutdown the http client" );
			}
		}
		finally
		{
			// Shutting down the connection manager and aborting the request release the connection
			// on every exit path, including the early returns.
			if( client != null )
			{
				client.getConnectionManager().shutdown();
			}
			
			if( getReq != null )
			{
				getReq.abort();
			}
			
			if( randOutputFile != null )
			{
				try
				{
					randOutputFile.close();
				}
				catch(IOException ex ) 
				{
					Log.e(UpdatePackage.TAG,ex.toString());
				}
				
				randOutputFile = null;
			}

			// Final status and progress are published before the message is posted, so the handler
			// reads them.
			setObject( info );
			// release task
			if( !mRemove )
			{
				Log.i( UpdatePackage.TAG , "interrupt the task" );
				// Skipped for a deleted task, since TaskManager.delete has already taken it out of
				// the list.
				onFinished();
			}
			else
			{
				Log.i( UpdatePackage.TAG , "remove the task" );		
			}
			
			//release lock
	        if (wakeLock != null)
	        {
	        	wakeLock.release();
	        }
		}
	}
}
