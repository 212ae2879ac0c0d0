/*
 * Keeps the list of download threads, finds tasks by URL or list index, and keeps the database and
 * listeners in step with them. Tasks are started through start or reset. When a thread ends, it
 * posts its URL to the Handler made here, which finds the task, marks it finished and routes it by
 * its final status to finished, interrupt or failed. finished removes the task, saves it, renames
 * its temp file and sends EVENT_FINISHED; add and remove send EVENT_ADD and EVENT_REMOVE. The list
 * and listener collections have no locking of their own.
 */
package com.project.mediacenter.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.project.mediacenter.common.Common;
import com.project.mediacenter.common.Define;
import com.project.mediacenter.common.ObjectInfo;
import com.project.mediacenter.common.UpdatePackage;
import com.project.mediacenter.database.Database;

import java.io.File;
import java.util.ArrayList;

// 任务管理器 单例模式
public final class TaskManager
{
	/**
	 * Receives one of the EVENT_ constants from Define together with the task's ObjectInfo.
	 */
	public static interface ITaskEventListener
	{
		void OnEventOccured( int nEventID, Object obj );
	}
	
	/**
	 * Kept in insertion order. Later tasks shift down one index when an earlier one is removed,
	 * and lookups by URL return the first match.
	 */
	private ArrayList<DownloadThread> mTaskList;
	private ArrayList<ITaskEventListener> mEventListeners;
	
	private Handler mHandler;
	
	private static TaskManager mInstance = null;
	
	private TaskManager()
	{
		mTaskList = new ArrayList<DownloadThread>(5);
		mEventListeners = new ArrayList<ITaskEventListener>(3);

		// Created on the thread that first calls getInstance, so finish messages from download
		// threads run on that thread's Looper.
		mHandler = new Handler()
		{
				@Override
				public void handleMessage(Message msg)
				{
					Bundle bundle = msg.getData();
					if (bundle != null)
					{
						String url = bundle.getString("URL");
						// A message for a task already deleted or cleared finds no index and is
						// only logged.
						int index = indexOf(url);
						
						if (index > -1)
						{
							// The snapshot holds the final status and progress the thread
							// published in its finally block before posting.
							ObjectInfo oObjInfo = getObjectInfo(index);
							Log.e(UpdatePackage.TAG, "set status befor:"+oObjInfo.mFileSize + "  progress: "+oObjInfo.mProgress + " status" + mTaskList.get(index).getThreadStatus() );
							// deleted
							mTaskList.get(index).setThreadStatus(Define.TASK_STATUS_FINISHED);
							Log.e(UpdatePackage.TAG, "set status after:"+oObjInfo.mFileSize + "  progress: "+oObjInfo.mProgress + " status" + mTaskList.get(index).getThreadStatus() + " is delete=> " +mTaskList.get(index).isRemove() );
							Log.e(UpdatePackage.TAG, "object status is :"+oObjInfo.mStatus );
							
							// interrupted
							if( Define.OBJECT_STATUS_INTERRUPT == oObjInfo.mStatus )
							{
								TaskManager.this.interrupt(oObjInfo);
							}
							// error
							else if( Define.OBJECT_STATUS_FAILED == oObjInfo.mStatus )
							{	
								TaskManager.this.failed(oObjInfo);
							}
							// success
							else if( Define.OBJECT_STATUS_SUCCESS == oObjInfo.mStatus )
							{	
								TaskManager.this.finished(oObjInfo);
							}
							// Any other final status falls through with no database write, and the
							// task stays listed.
							Log.d(UpdatePackage.TAG,"task was finished ->>" + url);
						}
						else
						{
							Log.e(UpdatePackage.TAG,"handle message failed ->>" + url + " time is " + System.currentTimeMillis());
						}
					}	
				}
		 };
	}

	// 单例模式 获取对象
	synchronized public static TaskManager getInstance()
	{
		// Created lazily under the class lock, so concurrent first calls share one instance.
		if( mInstance == null)
		{
			mInstance = new TaskManager();
		}
		
		return mInstance;
	}

	// 清理单例对象
	public void clearInstance()
	{
		// clear stops every thread without the remove flag, so their later finish messages find no
		// task and are only logged.
		mEventListeners.clear();
		clear();
		mInstance = null;
	}
	
	public void addEventListener( ITaskEventListener pListener )
	{
		mEventListeners.add(pListener);
	}

	public void removeEventListener( ITaskEventListener pListener )
	{
		mEventListeners.remove(pListener);
	}
	
	private void sendEventMessage( int nEventID, Object obj )
	{
		// Listeners are called in registration order, on the calling thread.
		for (ITaskEventListener pListener : mEventListeners )
		{
			pListener.OnEventOccured(nEventID, obj);
		}
	}
	
	// add task to the list
	public DownloadThread add( ObjectInfo info )
	{
		Log.d(UpdatePackage.TAG, "just add Task to list: " + info.mUrl);
		
		// Only registers the task; the thread is not started here.
		DownloadThread dTask = new DownloadThread(info, mHandler);
		mTaskList.add(dTask);
		
		sendEventMessage( Define.EVENT_ADD,  info);
		return dTask;
	}
	
	// 开始一个任务的下载
	public void start( ObjectInfo pItem )
	{
		Log.d(UpdatePackage.TAG, "start task : " + pItem.mUrl +"    save file name is:" + pItem.mSaveFileName );
		
		// Every call starts from byte 0, overwriting the caller's progress and status before the
		// database insert.
		pItem.mProgress = 0;
		pItem.mStatus = Define.OBJECT_STATUS_ADD;
		Database.getInstance().db().addObject(pItem);
		DownloadThread pTask = add(pItem);
		
		// EVENT_ADD from add fires before the thread starts, and EVENT_START after.
		pTask.start();
		sendEventMessage( Define.EVENT_START, pItem );
	}

	private void restart( int index )
	{
		// Replaces the thread at the same index with a new one built from its last snapshot, so
		// the download resumes from the saved progress.
		if( mTaskList.size() > 0 && index >= 0 && index < mTaskList.size() )
		{
			Log.d(UpdatePackage.TAG, "restartTask .index of: " + index );
			ObjectInfo oObjInfo = mTaskList.get(index).getObject();
			DownloadThread pTask = new DownloadThread(oObjInfo, mHandler);
			mTaskList.set(index,  pTask);
			pTask.start();
		}
	}
	
	/**
	 * Toggles a task. A running one is asked to stop and false is returned; an idle, interrupted
	 * or finished one is restarted and true is returned. An out-of-range index returns false.
	 */
	public boolean reset( int pTaskIndex )
	{
		boolean bResult = false;
		
		// 检索
		if (mTaskList.size() > 0 && pTaskIndex >= 0
				&& pTaskIndex < mTaskList.size())
		{
			ObjectInfo item = TaskManager.getInstance().getObjectInfo(pTaskIndex);
			if (item != null)
			{
				if (TaskManager.getInstance().isRunning(pTaskIndex))
				{
					Log.d(UpdatePackage.TAG, "resetTask :" + pTaskIndex + " to stop");

					DownloadThread runner = mTaskList.get(pTaskIndex);
					// Without the remove flag, the thread still posts its finish message, and the
					// handler saves the interrupted progress.
					runner.weakInterrupt(false);
				}
				else
				{
					Log.d(UpdatePackage.TAG, "resetTask :" + pTaskIndex + " to restart");
					bResult = true;
	 				restart(pTaskIndex);
				}
			}
		}
		else
		{
			Log.d(UpdatePackage.TAG, "resetTask is failed , index of:" + pTaskIndex);
		}
		return bResult;
	}
	
	// 删除一个下载任务
	private void remove( int pTaskIndex )
	{
		if( pTaskIndex >= 0 && pTaskIndex < mTaskList.size())
		{
			Log.e(UpdatePackage.TAG, "remvoe task ->>");
			
			// Snapshot taken before removal so the EVENT_REMOVE event still carries the task's data.
			ObjectInfo oObjInfo = getObjectInfo(pTaskIndex);
			mTaskList.remove(pTaskIndex);
			sendEventMessage( Define.EVENT_REMOVE, oObjInfo );
		}
	}
	
	// 通过中断的方式 删除一个文件
	public void delete( int pTaskIndex)
	{
		if( pTaskIndex >= 0 && pTaskIndex < mTaskList.size())
		{
			// interrupt task . and remove task
			DownloadThread pTask = mTaskList.get(pTaskIndex);
			// The remove flag keeps the thread from posting, because the task leaves the list
			// right after.
			pTask.weakInterrupt(true);
		
			// 删除数据库中任务
			ObjectInfo oObjInfo = mTaskList.get(pTaskIndex).getObject();
			remove(pTaskIndex);
		
			Database.getInstance().db().deleteObject(oObjInfo);

		// 删除文件
			File oFile = new File( Common.addFileSuffix(oObjInfo.mSaveFileName));
			// Deletes the partial temp file; a file already renamed by finished is not at this
			// path.
			oFile.delete();
		}
	}

	// 清理任务队列
	public void clear()
	{
		// Walks from the end and flags every thread first, then empties the list in one step.
		for( int i = getCount() - 1 ; i >= 0 ; --i )
		{
			DownloadThread pTask = mTaskList.get(i);
			pTask.weakInterrupt(false);
		}
		mTaskList.clear();
	}
	
	/**
	 * Matches by URL only, the same key indexOf uses.
	 */
	public boolean isExist( ObjectInfo pObject )
	{
		boolean bIsExist = false;
		for( DownloadThread dTask : mTaskList )
		{
			ObjectInfo i = dTask.getObject();
			if( i.mUrl.equals(pObject.mUrl) )
			{
				bIsExist = true;
				break;
			}
		}
		
		return bIsExist;
	}
	
	// checkout task is running ?
	private boolean isRunning( int index)
	{
		// Only RUNNING counts as running, unless the Thread's own interrupt flag is set; a status
		// not listed here also counts as running.
		Log.d(UpdatePackage.TAG, "task current status is :" + mTaskList.get(index).getThreadStatus() +"  address is:" + String.valueOf(mTaskList.get(index)) );
		// idle
		if (mTaskList.get(index).getThreadStatus() == Define.TASK_STATUS_PENDING)
		{
			return false;
		}
		// requesting
		else if (mTaskList.get(index).getThreadStatus() == Define.TASK_STATUS_RUNNING && !mTaskList.get(index).isInterrupted())
		{
			return true;
		}
		// interrupting
		else if (mTaskList.get(index).getThreadStatus() == Define.TASK_STATUS_INTERRUPTED )
		{
			return false;
		}
		// deleted
		else if (mTaskList.get(index).getThreadStatus() == Define.TASK_STATUS_FINISHED )
		{
			return false;
		}
		return true;
	}
	
	public int getCount()
	{
		return mTaskList.size();
	}
	 
	// 通过Url获取索引
	public int indexOf( ObjectInfo item)
	{
		return indexOf(item.mUrl);
	}
	
	public int indexOf( String url )
	{
		int nRet = -1;
		// Linear scan; each getObject call builds a copy under that task's lock.
		for( int i =  0 ; i < mTaskList.size() ; ++i )
		{
			ObjectInfo item = mTaskList.get(i).getObject();
			if( item.mUrl.equals(url) )
			{
				nRet = i;
				break;
			}
		}
		return nRet;
	}
	
	// 通过索引获取任务信息
	public ObjectInfo getObjectInfo( int pTaskIndex )
	{
		// Returns null for an index outside the list.
		ObjectInfo pContent = null;
		if( mTaskList.size() > 0  && pTaskIndex >= 0 && pTaskIndex < mTaskList.size() )
		{
			pContent = mTaskList.get(pTaskIndex).getObject();
		}
		
		return pContent;
	}
	
	// 通过Url获取任务信息
	public ObjectInfo getObjectInfo( String url)
	{
		ObjectInfo pContent = null;
		if (url != null)
		{
			int index = indexOf(url);
			if( mTaskList.size() > 0  && index >= 0 && index < mTaskList.size() )
			{
				pContent = mTaskList.get(index).getObject();
			}
		}
		
		return pContent;
	}
	
	// 任务完成处理

	private void finished( ObjectInfo oObjInfo )
	{
		Log.e(UpdatePackage.TAG, "taskFinished =>" + oObjInfo.mSaveFileName );
		int index = indexOf( oObjInfo );
		// Leaves the list before the temp file is renamed to its final name from removeFileSuffix;
		// EVENT_FINISHED follows.
		remove(index);
		// The completion time is stored with the final record.
		oObjInfo.mDateTime = Common.formatDateTime();
		Database.getInstance().db().setObject(oObjInfo);
		// save file to saved	
		File oFile = new File(Common.addFileSuffix(oObjInfo.mSaveFileName));
		// The finished file takes the save name without the temp suffix.
		oFile.renameTo(new File(Common.removeFileSuffix(oObjInfo.mSaveFileName)));
		
		sendEventMessage( Define.EVENT_FINISHED, oObjInfo );
	}

	private void interrupt( ObjectInfo oObjInfo )
	{
		// Interrupted and failed tasks keep their progress in the database and stay in the list
		// for a later reset.
		Database.getInstance().db().setObject(oObjInfo);
	}
	
	private void failed( ObjectInfo oObjInfo )
	{
		Database.getInstance().db().setObject(oObjInfo);
	}
}
