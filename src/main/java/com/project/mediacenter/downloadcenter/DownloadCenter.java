/*
 * Lists finished downloads from the database and running downloads from the TaskManager singleton,
 * and lets the user open or delete finished ones. TaskManager calls OnEventOccured to move entries
 * between the two adapters, and each change redraws the header captions. A Handler message reposts
 * itself every 1000 ms to refresh running progress while tasks exist. Deletes copy the finished
 * list on the UI thread, change files and database rows on a worker thread, then remove those same
 * records from the adapter back on the UI thread. init must run before the listener is registered.
 */
package com.project.mediacenter.downloadcenter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.project.mediacenter.R;
import com.project.mediacenter.common.Common;
import com.project.mediacenter.common.DataEntity;
import com.project.mediacenter.common.Define;
import com.project.mediacenter.common.FileType;
import com.project.mediacenter.common.ObjectInfo;
import com.project.mediacenter.database.Database;
import com.project.mediacenter.player_audio.AudioPlayerActivity;
import com.project.mediacenter.player_video.VideoPlayerActivity;
import com.project.mediacenter.task.TaskManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Acts both as TaskManager's event listener and as a content source for the media players,
 * answering from the finished list.
 */
public class DownloadCenter extends Activity implements TaskManager.ITaskEventListener, VideoPlayerActivity.IMediaContentProvider
{

	/**
	 * An event without an object is ignored, even EVENT_START and EVENT_RESTART, which only
	 * restart the progress refresh. The running list is keyed by URL, so EVENT_REMOVE and EVENT_ADD
	 * remove or add by mUrl. EVENT_FINISHED moves the entry to the top of the downloaded list and
	 * then calls Common.scanDirectory.
	 */
	@Override
	public void OnEventOccured( int eventId, Object o )
	{
		if (null == o)
			return;
		
		if (Define.EVENT_START == eventId)
		{
			startRefresh();
		}
		else if (Define.EVENT_REMOVE == eventId)
		{
			mAdapterDownloading.remove(((ObjectInfo) o).mUrl);
			updateListHeaderCaption();
		}
		else if (Define.EVENT_FINISHED == eventId)
		{
			mAdapterDownloading.remove(((ObjectInfo) o).mUrl);
			// Index 0 puts the newest finished download first. The adapter creates its list if it
			// has none yet.
			mAdapterDownloaded.insert(0, (ObjectInfo) o);
			
			updateListHeaderCaption();
			
			Common.scanDirectory( this );
		}
		else if (Define.EVENT_RESTART == eventId)
		{
			startRefresh();
		}
		else if (Define.EVENT_ADD == eventId)
		{
			mAdapterDownloading.add(((ObjectInfo) o).mUrl);
			updateListHeaderCaption();
		}
	}

	private LayoutInflater mInflator;
	/**
	 * Holds only URLs, which the running-list events use as keys.
	 */
	private DownloadingListAdapter mAdapterDownloading;
	/**
	 * Holds full ObjectInfo records, so rows can be opened by file name or deleted.
	 */
	private DownloadedListAdapter mAdapterDownloaded;
	private Button mButtonDownloading;
	private Button mButtonDownloaded;
	private ViewFlipper mViewFlipper;
	private Toast mToast;
	
	/**
	 * Each list gets its own header view, so list positions are one ahead of adapter indexes.
	 */
	private ListView mListViewDownloaded;
	private ListView mListViewDownloading;
	private View mViewListHeaderDownloading;
	private View mViewListHeaderDownloaded;
	private TextView mTxtHeaderDownloading;
	private TextView mTxtHeaderSubjoinDownloading;
	private TextView mTxtHeaderDownloaded;
	private TextView mTxtHeaderSubjoinDownloaded;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.d_ui_download_center);
		
		init();
		
		// Registered only after init, because OnEventOccured writes to adapters and header text
		// views that init creates.
		TaskManager.getInstance().addEventListener( this );
	}

	@Override
	public void onResume()
	{
		super.onResume();		
	}

	@Override
	public void onPause()
	{		
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		// The refresh loop is stopped first so no queued message redraws the progress of a
		// destroyed activity; the listener removal undoes the registration made in onCreate.
		mHandler.removeMessages(MSG_DOWNLOADING_REFRESH);
		TaskManager.getInstance().removeEventListener( this );
		
		super.onDestroy();
	}

	private void init()
	{
		mInflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Header views swallow touches so they are not clickable list items
		mViewListHeaderDownloading = mInflator.inflate(R.layout.a_ui_list_item_header, null);
		mViewListHeaderDownloading.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		mViewListHeaderDownloaded = mInflator.inflate(R.layout.a_ui_list_item_header, null);
		mViewListHeaderDownloaded.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		mViewFlipper = (ViewFlipper) findViewById(R.id.flipper);
		
		View.OnClickListener onBtnClick = new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				onTabButtonClick(v);
			}
		};
		
		mButtonDownloading = (Button) findViewById(R.id.btnDownloading);
		mButtonDownloading.setOnClickListener(onBtnClick);
		
		mButtonDownloaded = (Button) findViewById(R.id.btnDownloaded);
		mButtonDownloaded.setOnClickListener(onBtnClick);
		
		Button btn = (Button) findViewById(R.id.btnReturn);
		btn.setOnClickListener(onBtnClick);
		
		mListViewDownloading = (ListView) this.findViewById(R.id.listDownloading);
		mListViewDownloaded = (ListView) this.findViewById(R.id.listDownloaded);
		// The id passed here is the wrapped adapter's index, not the list position. A header row
		// would give id -1, getItem would return null and openFile would do nothing.
		mListViewDownloaded.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) 
			{
				openFile( (ObjectInfo) mAdapterDownloaded.getItem((int) id) );
			}
		});
		// Headers are added before setAdapter, which older Android versions require. The ListView
		// then wraps each adapter, so list position 0 is the header row.
		mListViewDownloaded.addHeaderView(mViewListHeaderDownloaded);	
		mListViewDownloading.addHeaderView(mViewListHeaderDownloading);	
		mTxtHeaderDownloading = (TextView) mViewListHeaderDownloading.findViewById(R.id.title);
		mTxtHeaderSubjoinDownloading = (TextView) mViewListHeaderDownloading.findViewById(R.id.subjoin);
		mTxtHeaderDownloaded = (TextView) mViewListHeaderDownloaded.findViewById(R.id.title);
		mTxtHeaderSubjoinDownloaded = (TextView) mViewListHeaderDownloaded.findViewById(R.id.subjoin);	
		mTxtHeaderSubjoinDownloaded.setText("长按列表项可操作");
		
		AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() 
		{
			@Override
			public boolean onItemLongClick( AdapterView parent, View view, int position, long id ) 
			{
				popMenu( view, position, id );
				return true;
			}
		};
		// A long press opens the popMenu dialog rather than a context menu.
		mListViewDownloaded.setLongClickable( true );
		mListViewDownloaded.setOnItemLongClickListener( itemLongClickListener );
		
		
		// These button states match the flipper's first child, the finished list, shown on start.
		mButtonDownloading.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.button_choice_status_no_selected));
		mButtonDownloaded.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.button_choice_status_selected));
		
		mAdapterDownloading = new DownloadingListAdapter(this);
		mListViewDownloading.setAdapter(mAdapterDownloading);
		
		mAdapterDownloaded = new DownloadedListAdapter(this);
		mListViewDownloaded.setAdapter(mAdapterDownloaded);
				
		// init download record
		ArrayList<ObjectInfo> records = Database.getInstance().db().getObjects( Define.OBJECT_STATUS_SUCCESS );
		// The adapter keeps this list itself rather than a copy.
		mAdapterDownloaded.setData( records );
		
		// Running tasks are read by index, in TaskManager order.
		for (int i=0; i<TaskManager.getInstance().getCount(); ++i )
		{
			mAdapterDownloading.add( TaskManager.getInstance().getObjectInfo(i).mUrl );
		}
		
		// Progress is filled in once, before the first refresh tick a second later.
		updateProgress();
		updateListHeaderCaption();
		
		startRefresh();
	}

	private void loadAdapter_Downloading()
	{
	}

	private void loadAdapter_Downloaded()
	{
		File sdCard = Environment.getExternalStorageDirectory();

		Vector<ObjectInfo> t = new Vector<ObjectInfo>();

		ObjectInfo objectInfo = new ObjectInfo();
		objectInfo.mName = "1.mp4";
		objectInfo.mSaveFileName = sdCard + "/1.mp4";
		objectInfo.mUrl = "url";
		t.add(objectInfo);

		ObjectInfo objectInfo2 = new ObjectInfo();
		objectInfo2.mName = "1.mp3";
		objectInfo2.mSaveFileName = sdCard + "/1.mp3";
		objectInfo2.mUrl = "url";
		t.add(objectInfo2);

		objectInfo = new ObjectInfo();
		objectInfo.mName = "http test";
		objectInfo.mSaveFileName = "http://203.0.113.10/cctv/video/A7/E8/69/27/A7E86927D2BF4D2FA63471D1C5F97D36/gphone/480_320/200/0.mp4";
		objectInfo.mUrl = "http://203.0.113.10/cctv/video/A7/E8/69/27/A7E86927D2BF4D2FA63471D1C5F97D36/gphone/480_320/200/0.mp4";
		t.add(objectInfo);
		t.add(objectInfo);
		t.add(objectInfo);
		t.add(objectInfo);
		t.add(objectInfo);
		t.add(objectInfo);

	}

	private void onTabButtonClick(View view)
	{
		int viewId = view.getId();

		if (viewId == R.id.btnDownloading)
		{
			// Show downloading list
			mViewFlipper.setDisplayedChild(1);
			mButtonDownloading.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.button_choice_status_selected));
			mButtonDownloaded.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.button_choice_status_no_selected));
		}
		else if (viewId == R.id.btnDownloaded)
		{
			// Show downloaded list
			mViewFlipper.setDisplayedChild(0);
			mButtonDownloading.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.button_choice_status_no_selected));
			mButtonDownloaded.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.button_choice_status_selected));
		}
		else if (viewId == R.id.btnReturn)
		{
			finish();
		}
	}

	// Deletes in a background thread while a progress dialog is shown; id < 0 deletes all
	private void threadDeleteObject( final int id, final boolean isDeleteFile )
	{
		// The rows are copied here on the UI thread: a download that finishes meanwhile is inserted
		// at the top of the list and would shift the indexes.
		final ArrayList<ObjectInfo> rows = new ArrayList<ObjectInfo>();
		for( int i=0; i<mAdapterDownloaded.getCount(); ++i )
		{
			rows.add( (ObjectInfo) mAdapterDownloaded.getItem(i) );
		}
		
		View view = mInflator.inflate(R.layout.dialog_rotate_progress, null);
		
		final Dialog dlg = new Dialog(this, R.style.dialog_progress);
		dlg.setContentView(view);
		// Not cancelable, so the user cannot change the list while the worker deletes its rows.
		dlg.setCancelable(false);
		
		ImageView iv = (ImageView) view.findViewById(R.id.buffering);
		TextView txt = (TextView) view.findViewById(R.id.txt_title);
		txt.setText(R.string.msg_deleting_resources);
		Common.startAnimation_RepeatRotate(iv);
		dlg.show();
		
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				// The worker sees only the copied rows, so indexes stay valid even if the adapter
				// changes meanwhile.
				deleteObject( rows, id, isDeleteFile);
				// Rows leave the adapter only after the database work, on the UI thread, by record
				// rather than index.
				DownloadCenter.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() 
					{		
						Common.scanDirectory( DownloadCenter.this );
						// Removal is by record, so rows added after the copy stay. For example,
						// with 5 rows copied and one download finishing during a delete-all, the
						// adapter goes from 6 rows to 1.
						if ( id<0 )
						{
							for( ObjectInfo row : rows )
							{
								mAdapterDownloaded.remove(row);
							}
						}
						else
						{
							// rows.get(id) is the same record deleteObject handled, wherever that
							// record now sits in the adapter.
							mAdapterDownloaded.remove(rows.get(id));
						}
						updateListHeaderCaption();
						// The dialog is dismissed only after the adapter and captions are updated.
						dlg.dismiss();
					}
				});
			}
		}).start();
	}
	
	/**
	 * Runs off the UI thread on rows, the list as it was when the delete began. With id < 0 it
	 * walks every row from the end; otherwise it handles only row id. An out-of-range id is
	 * skipped. The result of File.delete is ignored, so the record is removed even if the file is
	 * missing.
	 */
	private void deleteObject(ArrayList<ObjectInfo> rows, int id, boolean isDeleteFile)
	{
		Database db = Database.getInstance();

		if( id<0 )
		{
			ObjectInfo deleteInfo;
			// rows is not changed here, so the reverse walk only sets the order of the database
			// deletes.
			for( int i=rows.size()-1; i>=0; --i )
			{
				deleteInfo = rows.get(i);
				if ( null != deleteInfo)
				{
					if ( isDeleteFile )
					{
						File delFile = new File( deleteInfo.mSaveFileName );
						delFile.delete(); 
					}
					
					db.db().deleteObject(deleteInfo);
				}	
			}
		}
		else
		{
			// An id past the copy is skipped. With 2 rows, id 3 yields null.
			ObjectInfo deleteInfo = id < rows.size() ? rows.get(id) : null;
			if ( null != deleteInfo)
			{
				if ( isDeleteFile )
				{
					File delFile = new File( deleteInfo.mSaveFileName );
					delFile.delete(); 
				}
				
				db.db().deleteObject(deleteInfo);
			}	
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		{
			menu.setHeaderTitle("操作");
			menu.setHeaderIcon(android.R.drawable.ic_menu_help);

			// Item ids 1 to 5 are the case labels in onContextItemSelected. Group and order are
			// all 0.
			menu.add(0, 1, 0, getResources().getString(R.string.dc_delete_c));
			menu.add(0, 2, 0, getResources().getString(R.string.dc_delete_c_f));
			menu.add(0, 3, 0, getResources().getString(R.string.dc_delete_c_all));
			menu.add(0, 4, 0, getResources().getString(R.string.dc_delete_c_all_f));
			menu.add(0, 5, 0, getResources().getString(R.string.dc_play));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{		
		// True means this activity handled the item. Any other id goes to the superclass.
		boolean rc = true;
		
		AdapterView.AdapterContextMenuInfo tMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		switch (item.getItemId())
		{
		case 1:
			threadDeleteObject( tMenuInfo.position, false );
			break;

		case 2:
			threadDeleteObject( tMenuInfo.position, true );
			break;
			
		case 3:
			threadDeleteObject( -1, false );
			break;

		case 4:
			threadDeleteObject( -1, true );
			break;
			
		case 5:			
			break;

		default:
			rc = super.onContextItemSelected(item);
			break;
		}
		
		return rc;
	}

	/**
	 * Message code for the refresh loop. The delay is in milliseconds.
	 */
	private final int MSG_DOWNLOADING_REFRESH = 3;
	private final int DELAYED_DOWNLOADING_REFRESH = 1000;
	// Periodically refreshes the progress of running downloads
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MSG_DOWNLOADING_REFRESH:
				updateProgress();
				// Each tick posts the next one, so the loop runs every second until stopRefresh or
				// onDestroy removes the pending message.
				mHandler.sendEmptyMessageDelayed(MSG_DOWNLOADING_REFRESH, DELAYED_DOWNLOADING_REFRESH);
				break;

			default:
				break;
			}
		}
	};

	private void startRefresh()
	{
		// With no tasks, any pending tick is cleared instead, which ends the loop.
		if ( TaskManager.getInstance().getCount()>0 )
		{
			mHandler.sendEmptyMessageDelayed(MSG_DOWNLOADING_REFRESH, DELAYED_DOWNLOADING_REFRESH);	
		}
		else
		{
			stopRefresh();
		}		
	}
	
	public void stopRefresh()
	{
		mHandler.removeMessages(MSG_DOWNLOADING_REFRESH);		
	}


	// / IMediaContentProvider Interface Implement
	public Object GetNextContent()
	{
		Common.showMsg("GetNextContent");
		return null;
	}

	public Object GetPriorContent()
	{
		Common.showMsg("GetPriorContent");
		return null;
	}

	public int GetContentSize()
	{
		// getAdapter returns the header wrapper, so the size includes the header row. For example,
		// 4 records give 5.
		return mListViewDownloaded.getAdapter()!=null ? mListViewDownloaded.getAdapter().getCount() : 0;
	}

	public Object GetContent(int index, int what)
	{
		// Only what == 2 is answered. index is a list position, so 0 is the header, whose item is
		// null, and the result is null.
		if (2 == what && mListViewDownloaded.getCount()>0 && index>=0 && index<mListViewDownloaded.getCount() )
		{
			ObjectInfo ret = (ObjectInfo) mListViewDownloaded.getItemAtPosition(index);
			if (null != ret)
			{
				// Only audio files yield an entry. Other types fall through to null.
				if (FileType.isAudio(FileType.getTypeInt(ret.mSaveFileName)))
				{
					return new DataEntity(ret.mSaveFileName, ret.mName, DataEntity.TYPE_DOWNLOAD);
				}
			}
		}
		return null;
	}

	private void openFile(ObjectInfo info)
	{
		if( null != info )
		{
		    int nTypeVal = FileType.getTypeInt(info.mSaveFileName);   
		    
		    // The type comes from the saved file name. Audio starts AudioPlayerActivity with a
		    // "boot" flag and a DataEntity of path, name and TYPE_DOWNLOAD.
		    if( FileType.isAudio( nTypeVal ) )
		    {
		    	Log.d( "TAG", "objectInfo->name-->" + info.mSaveFileName );
				Log.d( "TAG", "objectInfo->url-->" + info.mName );
				Intent i = new Intent();		
				i.setClass( this, AudioPlayerActivity.class );
				Bundle bundle = new Bundle();
				bundle.putBoolean( "boot", true );
				bundle.putParcelable("data_entity", new DataEntity(info.mSaveFileName, info.mName, DataEntity.TYPE_DOWNLOAD));
				i.putExtras( bundle );
				startActivity( i );
		    }
		    else if( FileType.isVideo( nTypeVal ) )
		    {
		    
		    }
		}
	}
	
	
	private void showMsg( String s )
	{
		// One Toast is reused. A showing message is cancelled and its text replaced, so messages
		// never pile up.
		if (null != mToast)
		{
			mToast.cancel();
		}
		else
		{
			mToast = Toast.makeText(this, s, Toast.LENGTH_SHORT);
		}
		mToast.setText(s);
		mToast.show();
	}

	public void updateProgress()
	{
		// Each task's current ObjectInfo is handed to the running adapter by index. Null entries
		// are skipped.
		for( int i=0; i<TaskManager.getInstance().getCount(); ++i )
		{			
			ObjectInfo info = TaskManager.getInstance().getObjectInfo(i);
			if (null != info)
			{
				mAdapterDownloading.refreshObjectStatus(info);
			}
		}
	}
	
	public void updateListHeaderCaption()
	{
		// The counts come from the adapters, so each add or remove must be followed by this call
		// to keep the headers right.
		mTxtHeaderDownloading.setText(String.format("共有%s个任务未下载完成", mAdapterDownloading.getCount()));
		mTxtHeaderDownloaded.setText(String.format("共有%s个任务下载成功", mAdapterDownloaded.getCount()));
	}
	
	public void popMenu( View view, final int position,final long id )
	{
		// All five buttons share one listener. The dialog is closed before acting, so a delete's
		// progress dialog shows alone.
		View contentView = mInflator.inflate( R.layout.dialog_downloaded_delete, null);
		final Dialog dlg = new Dialog( this, R.style.dialog_progress );
		dlg.setContentView( contentView );

		View.OnClickListener onBtnClick = new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				dlg.dismiss();
				doMenuOnClick( v, position, id );
			}
		};
		
		Button btn = (Button) contentView.findViewById( R.id.delete );
		btn.setOnClickListener( onBtnClick );
		btn = (Button) contentView.findViewById( R.id.delete_all );
		btn.setOnClickListener( onBtnClick );
		btn = (Button) contentView.findViewById( R.id.delete_file );
		btn.setOnClickListener( onBtnClick );
		btn = (Button) contentView.findViewById( R.id.delete_all_file );
		btn.setOnClickListener( onBtnClick );
		btn = (Button) contentView.findViewById( R.id.open_file );
		btn.setOnClickListener( onBtnClick );
		
		dlg.show();
	}
	
	public void doMenuOnClick(View view, int position, long id )
	{
		// id is the adapter index from the long-press listener. With one header, the third row
		// shown (position 2) gives id 1.
		switch ( view.getId() )
		{
		case R.id.delete:
			threadDeleteObject( (int)id, false );
			break;

		case R.id.delete_file:
			threadDeleteObject( (int)id, true );
			break;
			
		case R.id.delete_all:
			threadDeleteObject( -1, false );
			break;

		case R.id.delete_all_file:
			threadDeleteObject( -1, true );
			break;
		
		case R.id.open_file:
			openFile((ObjectInfo) mAdapterDownloaded.getItem((int) id));
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Log.e( "TAG", "DownloadCenter->onConfigurationChanged" );
		super.onConfigurationChanged(newConfig);
	}

}
