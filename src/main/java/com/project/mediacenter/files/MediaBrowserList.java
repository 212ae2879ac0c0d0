/*
 * Browses audio in one ListView: local MediaStore pages, playlists kept in the app database,
 * folders on external storage, and an online catalogue parsed from downloaded XML. mCurrentType
 * records which page is shown. Each add* method clears the adapter, sets mCurrentType, fills a new
 * MediaListAdapter and writes the header text. doListOnClick, doOnBackPressed, changeCaption, the
 * long-press popup and the grid menu all branch on that type. Network work (catalogue XML, a
 * singer's songs, login, register, password change) runs on workers passed to
 * MyApp.executeRunnable and returns to the UI thread through mHandler or runOnUiThread, closing
 * the shared busy dialog. The class also implements IMediaContentProvider, so the player reads
 * items from the adapter of the current page.
 */
package com.project.mediacenter.files;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.Media;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.project.mediacenter.AboutDialog;
import com.project.mediacenter.FeekbackDialog;
import com.project.mediacenter.MyApp;
import com.project.mediacenter.R;
import com.project.mediacenter.common.Common;
import com.project.mediacenter.common.DataEntity;
import com.project.mediacenter.common.Define;
import com.project.mediacenter.common.FileType;
import com.project.mediacenter.common.ObjectInfo;
import com.project.mediacenter.common.SoftThread;
import com.project.mediacenter.common.UpdatePackage;
import com.project.mediacenter.common.UserInfo;
import com.project.mediacenter.contentprovider.SoftRefHashMap;
import com.project.mediacenter.database.Database;
import com.project.mediacenter.downloadcenter.DownloadCenter;
import com.project.mediacenter.player_audio.AudioPlayerActivity;
import com.project.mediacenter.player_video.VideoPlayerActivity;
import com.project.mediacenter.task.TaskManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaBrowserList extends Activity implements VideoPlayerActivity.IMediaContentProvider
{
	private static String TAG = "FileBrowser";

	private MyApp mApplication;

	/**
	 * Adapter of the page now shown. It is replaced on every page change, and it stays null after
	 * clearListAdapter when a query returns no rows, so an empty page has no adapter at all.
	 */
	private MediaListAdapter mAdapter;
	/**
	 * One toast reused by showMsg, so a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast mToast;
	/**
	 * Long-press action popup, created once in init; doListOnLongClick gives it new content and
	 * height on each long press.
	 */
	private PopupWindow mPopMenu;
	/**
	 * Grid menu popup, rebuilt by showMenu each time the menu opens.
	 */
	private PopupWindow mMenuPopupWindow;

	private Button mBtnOnline;
	private Button mBtnLocal;

	private LayoutInflater mInflator;
	private View mViewListHeader;
	/**
	 * Shared busy dialog. It is null whenever no dialog is up, which is how showProgressDialog
	 * knows to build a new one.
	 */
	private Dialog mProgressDialog;
	/**
	 * Directory listings cached by path. The map is created lazily by putCacheObject and emptied
	 * in onDestroy.
	 */
	private SoftRefHashMap mSoftHashMap;

	private LinearLayout mViewCaption;
	private ImageView mIconCaption;					// icon of caption
	private ImageView mImgCaptionUp;			    // right triangle of caption
	private TextView mTxtCaption;					// title of caption
	private TextView mTxtHeader;					// list header
	private TextView mTxtHeaderSubjoin;             // subjoin of list header
	private ListView mListView;
	
	private String mCurrentDirectory;				// 正在显示的目录
	private String mRootDirectory;					// 最初显示的根目录
	/**
	 * Every navigation, click, popup and menu branch reads this value, so each add* method must
	 * set it before building its adapter.
	 */
	private int mCurrentType;                       // 列表页面类型

	public MediaBrowserList()
	{
	}
	
	/**
	 * Builds the dialog only when none exists. If one is already up, it is shown again with its
	 * old title and sMsg is ignored. Cancelling it with Back (possible only when cancelable is
	 * true) stops the catalogue and song workers and drops them, so the next request builds fresh
	 * ones.
	 */
	private void showProgressDialog(String sMsg, boolean cancelable)
	{
		if (mProgressDialog == null) {
			View view = mInflator.inflate(R.layout.dialog_rotate_progress, null);

			TextView title = (TextView)view.findViewById(R.id.txt_title);
			title.setText(sMsg);

			mProgressDialog = new Dialog(this, R.style.dialog_progress);
			mProgressDialog.setContentView(view);

			// cancelable为false时屏蔽系统返回键
			mProgressDialog.setCancelable(cancelable);
			
			ImageView iv = (ImageView)view.findViewById(R.id.buffering);
			Common.startAnimation_RepeatRotate(iv);
			
			DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mDownloadWorkerMainXml != null) {
						mDownloadWorkerMainXml.stop();
						mDownloadWorkerMainXml = null;
					}
					
					if (mWorkerGetSongs != null) {
						mWorkerGetSongs.stop();
						mWorkerGetSongs = null;
					}
					
				}
			};
			
			mProgressDialog.setOnCancelListener(listener); 
		}
		
		mProgressDialog.show();
	}
	
	/**
	 * Nulling the field after dismiss makes the next showProgressDialog build a new dialog with
	 * the new message. With no dialog up this does nothing, and the worker callbacks rely on that
	 * because they dismiss without checking.
	 */
	private void dismissProgressDialog()
	{
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		
	}

	/**
	 * init must run before addRoot, because addRoot styles the buttons and fills the list that
	 * init looks up. The layout is set before super.onCreate here.
	 */
	@Override
	public void onCreate(Bundle icicle)
	{
		mApplication = (MyApp)getApplicationContext();
		
		setContentView(R.layout.a_ui_list_browser);
		
		init();
		
		addRoot();

		super.onCreate(icicle);
	}

	private void init()
	{
		// Starts without a user name, so the menu shows the login layout until a login fills it.
		mUserInfo = new UserInfo();
	    
		// Each button acts only when it switches mode, judged by isInOnlineMode. Pressing the
		// button of the mode already shown does nothing.
		OnClickListener buttonClickListener = new OnClickListener() {
			public void onClick(View view) {
				switch (view.getId()) {
				case R.id.r_online:
					if (!isInOnlineMode()) {
						loadOnlineResources();
					}
					break;
				case R.id.r_local:
					if (isInOnlineMode()) {
						addRoot();
					}
					break;
				}
			}
		};
		
		mBtnOnline = (Button)findViewById(R.id.r_online);
		mBtnLocal = (Button)findViewById(R.id.r_local);
		mBtnOnline.setOnClickListener(buttonClickListener);
		mBtnLocal.setOnClickListener(buttonClickListener);

		mListView = (ListView)findViewById(R.id.list);

		OnItemClickListener itemClickListener = new OnItemClickListener () {
			public void onItemClick (AdapterView<?> l, View v, int position, long id) {
				// position counts the header view as 0, so the first adapter item arrives as 1.
				doListOnClick(position);
			}
		};

		mListView.setOnItemClickListener(itemClickListener);

		OnItemLongClickListener itemLongClickListener = new OnItemLongClickListener () {
			public boolean onItemLongClick (AdapterView parent, View view, int position, long id) {
				// id is passed on and later used as an index into mAdapter.
				return doListOnLongClick(view, position, id);
			}
		};

		mListView.setLongClickable(true);
		mListView.setOnItemLongClickListener(itemLongClickListener);

		mViewCaption = (LinearLayout)findViewById(R.id.caption);
		
		// 为caption容器添加click处理
		OnClickListener onHeaderClick = new OnClickListener() {
			@Override
			public void onClick(View view) {
				doOnBackPressed();
			}
		};

		// The caption works as an up button that calls doOnBackPressed. It starts unclickable on
		// the root page, and changeCaption turns clicking on for pages that have a parent.
		mViewCaption.setOnClickListener(onHeaderClick);
		mViewCaption.setClickable(false);

		mIconCaption = (ImageView)findViewById(R.id.image);
		mIconCaption.getBackground().setLevel(0);

		mImgCaptionUp = (ImageView)findViewById(R.id.imageUp);
		mImgCaptionUp.setVisibility(View.GONE);

		mTxtCaption = (TextView)findViewById(R.id.title);
		mTxtCaption.setText("音乐库");

		// Local folder browsing is bounded by this path: isRootFolder compares against it to
		// decide when going up leaves the folder view.
		mRootDirectory = android.os.Environment.getExternalStorageDirectory().getPath();
		mCurrentDirectory = mRootDirectory;

		mInflator = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// 添加列表的头
		mViewListHeader = mInflator.inflate(R.layout.a_ui_list_item_header, null);
		// Consuming every touch stops taps on the header row from producing item clicks.
		mViewListHeader.setOnTouchListener(new OnTouchListener(){
			@Override
            public boolean onTouch(View view, MotionEvent event) {
				// 消耗列表头上的触摸事件
				return true;
			}
		});
		// Adding the header shifts every list position by one; the root click mapping and the
		// playlist popup check both count on that shift.
		mListView.addHeaderView(mViewListHeader);
		mTxtHeader = (TextView)mViewListHeader.findViewById(R.id.title);
		mTxtHeaderSubjoin = (TextView)mViewListHeader.findViewById(R.id.subjoin);

		// Default popup size is 320 by 55. doListOnLongClick sets the height again for each menu
		// it shows.
		mPopMenu = new PopupWindow(this);
		mPopMenu.setWidth(320);
		mPopMenu.setHeight(55);
		mPopMenu.setFocusable(true);
	}

	// list of main xml.
	private DownloadWorker mDownloadWorkerMainXml;
	// list of songs.
	private WorkerGetSongs mWorkerGetSongs;
	
	/**
	 * Login, register and password workers are created on first use and reset with a new URL
	 * afterwards, so at most one of each exists per activity.
	 */
	private WorkerLogin mWorkerLogin;
	private WorkerRegister mWorkerRegister;
	private WorkerModifyPwd mWorkerModifyPwd;

	/**
	 * Result codes handed to DownloadWorker together with mHandler; the worker reports back with
	 * one of them.
	 */
	private final int MSG_MAIN_XML_SUCCESS = 1;
	private final int MSG_MAIN_XML_FAILED = 2;
	/**
     * Handles the result of downloading the main xml.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
			// The Handler is created with the activity on the UI thread, so this runs there and
			// may touch views. Both outcomes close the busy dialog first, then read whatever
			// catalogue file is on disk.
			switch (msg.what) {
			case MSG_MAIN_XML_SUCCESS:
				dismissProgressDialog();
				succesfulOnlineMainXML();
				break;
			case MSG_MAIN_XML_FAILED:
				dismissProgressDialog();
				failedOnlineMainXML();
				break;
			default:
				break;
			}
        }
	};

	/**
	 * Success and failure share one path: both parse the file at Common.getMainXmlPath(). A failed
	 * download can therefore still show a catalogue if a file is present.
	 */
	private void succesfulOnlineMainXML()
	{
		failedOnlineMainXML();
	}

	/**
	 * readMainXML(true) first adds the fixed Define.ONLINE_CLASS entries, then the classes from
	 * the XML. On false the user gets a message and the current page stays.
	 */
	private void failedOnlineMainXML()
	{
		if (readMainXML(true)) {
			addOnlineRoot();
		} else {
			showMsg(getResources().getString(R.string.mbl_msg_001));
		}
	}

	/**
	 * Top-level online classes. loadOnlineResources downloads only while this list is empty, so
	 * the catalogue is fetched again only when nothing is loaded, for example after readMainXML
	 * cleared it on a parse error.
	 */
	ArrayList<DataEntity> mOnlineClassList = new ArrayList<DataEntity>();
	/**
	 * Maps a class name to its entries. Names from loadClassFromXml hold singer names split from
	 * the element text; names filled by loadSongsFromXml hold songs.
	 */
	HashMap<String, ArrayList<DataEntity>> mOnlineMapObject = new HashMap<String, ArrayList<DataEntity>>();
	/**
	 * Songs of the last singer fetched. WorkerGetSongs writes it on its own thread, then posts a
	 * runnable in which addOnlineSinger_FromCache reads it on the UI thread.
	 */
	ArrayList<DataEntity> mCacheSongsList;

	/**
	 * Shows the classes already in mOnlineClassList without network access. Back from a class page
	 * and the online button both land here once the catalogue is loaded.
	 */
	private void addOnlineRoot()
	{
		mBtnOnline.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_choice_status_selected));
		mBtnLocal.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_choice_status_no_selected));
		
		clearListAdapter();
		mCurrentType = Define.AUDIO_ONLINE_ROOT;
		mAdapter = new MediaListAdapter(MediaBrowserList.this, mCurrentType);

		for (int i=0; i<mOnlineClassList.size(); ++i) {
			mAdapter.add(mOnlineClassList.get(i));
		}

		mListView.setAdapter(mAdapter);

		mTxtHeader.setText(String.format(Define.CAPTION_LIST_PAGE_HEADER[4], mAdapter.getCount()));
		mTxtHeaderSubjoin.setText("");
		changeCaption(null);
	}


	/**
	 * The first two fixed classes hold songs and open as a song list; every other class holds
	 * singer names and opens the singer page. which must be non-null, since equals is called on
	 * it.
	 */
	private void whichOnlineLoad(String which)
	{
		if (which.equals(Define.ONLINE_CLASS[0])) {
			addOnlineSongs(which, true);
		} else if (which.equals(Define.ONLINE_CLASS[1])) {
			addOnlineSongs(which, true);
		} else {
			addOnlineSinger(which);
		}
	}

	/**
	 * Class whose singer list was shown last. It is used to rebuild that list when backing out of
	 * a singer's songs, and as the caption when none is given.
	 */
	String mOnlineCurrent;

	/**
	 * Only the fromlocal path builds a page. With fromlocal false, or no list under classname, the
	 * current page and mCurrentType stay as they were.
	 */
	private void addOnlineSongs(String classname, boolean fromlocal)
	{
		if (fromlocal) {
			ArrayList<DataEntity> list = mOnlineMapObject.get(classname);
			
			if (list != null) {
				clearListAdapter();
				mCurrentType = Define.AUDIO_ONLINE_SONGS;
				mAdapter = new MediaListAdapter(MediaBrowserList.this, mCurrentType);

				for (int i=0; i<list.size(); ++i) {
					mAdapter.add(list.get(i));
				}

				mListView.setAdapter(mAdapter);
				
				mTxtHeader.setText(String.format(Define.CAPTION_LIST_PAGE_HEADER[0], mAdapter.getCount()));
				mTxtHeaderSubjoin.setText("长按列表项可操作");

				return;
			} 
		}
	}

	/**
	 * Singer whose songs were requested last; it becomes the header text of the song page.
	 */
	String mOnlineCurrentSinger;

	/**
	 * mOnlineCurrent is set even when no list exists for classname, in which case the previous
	 * page stays on screen.
	 */
	private void addOnlineSinger(String classname)
	{
		
		mOnlineCurrent = classname;
		
		ArrayList<DataEntity> list = mOnlineMapObject.get(classname);
		
		if (list != null) {
			clearListAdapter();
			mCurrentType = Define.AUDIO_ONLINE_SINGER;
			mAdapter = new MediaListAdapter(MediaBrowserList.this, mCurrentType);

			for (int i=0; i<list.size(); ++i) {
				mAdapter.add(list.get(i));
			}

			mListView.setAdapter(mAdapter);

			mTxtHeader.setText(String.format(Define.CAPTION_LIST_PAGE_HEADER[3], mAdapter.getCount()));
			mTxtHeaderSubjoin.setText("");

			return;
		}
	}
	
	/**
	 * Builds the local top page from Define.CAPTION_TOP_HEADER_TITLE and its parallel description
	 * array. It is also the page reached whenever storage is missing or Back leaves a first-level
	 * local page.
	 */
	private void addRoot()
	{
		mBtnOnline.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_choice_status_no_selected));
		mBtnLocal.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_choice_status_selected));
		
		clearListAdapter();
		mCurrentType = Define.AUDIO_ROOT;
		mAdapter = new MediaListAdapter(MediaBrowserList.this, Define.AUDIO_ROOT);

		// 跳过第一个,从第二个开始
		for (int i=1; i<Define.CAPTION_TOP_HEADER_TITLE.length; ++i) {
			// Skipping element 0 puts title i at adapter index i-1, and with the header at
			// position 0, list position i maps back to title i. onClick_ListItem_Root depends on
			// this: for example, position 2 opens title[2].
			mAdapter.add(new DataEntity(Define.CAPTION_TOP_HEADER_TITLE[i], 
				Define.CAPTION_TOP_HEADER_TITLE_DESC[i]));
		}

		mListView.setAdapter(mAdapter);
	
		mTxtHeader.setText(String.format(Define.CAPTION_LIST_PAGE_HEADER[4], mAdapter.getCount()));
		mTxtHeaderSubjoin.setText("");
		changeCaption(null);
	}

	/**
	 * One row per MediaStore album, with displayname holding the song count and albumImagePath the
	 * art path. With no rows or a null cursor, no adapter is set and the page shows only the
	 * header.
	 */
	private void addAlbum()
	{
		Log.d(TAG, "add album data to list");

		clearListAdapter();
		mCurrentType = Define.AUDIO_ALBUM;

		Cursor cursor = query(Audio.Albums.EXTERNAL_CONTENT_URI, Define.getColumns(mCurrentType), null, null, null);

		mTxtHeader.setText("");
		mTxtHeaderSubjoin.setText("");

		if (null != cursor) {
			int n = cursor.getCount();

			// The header format array is indexed by page type, so each type constant used here
			// must be a valid index into it.
			mTxtHeader.setText(String.format(Define.CAPTION_LIST_PAGE_HEADER[mCurrentType], n));

			if (n > 0) {
				cursor.moveToFirst();

				mAdapter = new MediaListAdapter(MediaBrowserList.this, mCurrentType);
				DataEntity item;

				for (int i=0; i!=n; ++i) {
					item = new DataEntity();

					item.id = cursor.getString(cursor.getColumnIndex(Audio.Albums._ID));
					item.title = cursor.getString(cursor.getColumnIndex(Audio.Albums.ALBUM));
					item.displayname = cursor.getString(cursor.getColumnIndex(Audio.Albums.NUMBER_OF_SONGS));
					item.albumImagePath = cursor.getString(cursor.getColumnIndex(Audio.Albums.ALBUM_ART));
					
					mAdapter.add(item);

					cursor.moveToNext();
				}

				mListView.setAdapter(mAdapter);
			}

			cursor.close();
		}
	}

	/**
	 * Same shape as addAlbum, for artists. The artist and number_of_tracks columns are read by
	 * their literal names, and displayname again holds the count.
	 */
	private void addArtist()
	{
		Log.d(TAG, "add album data to list");

		clearListAdapter();
		mCurrentType = Define.AUDIO_ARTIST;

		Cursor cursor = query(Audio.Artists.EXTERNAL_CONTENT_URI,  Define.getColumns(mCurrentType), null, null, null);

		mTxtHeader.setText("");
		mTxtHeaderSubjoin.setText("");

		if (null != cursor) {
			int n = cursor.getCount();

			mTxtHeader.setText(String.format(Define.CAPTION_LIST_PAGE_HEADER[mCurrentType], n));

			if (n > 0) {
				cursor.moveToFirst();

				mAdapter = new MediaListAdapter(MediaBrowserList.this, mCurrentType);
				DataEntity item;

				for (int i=0; i!=n; ++i) {
					item = new DataEntity();

					item.id = cursor.getString(cursor.getColumnIndex(Audio.Artists._ID));
					item.title = cursor.getString(cursor.getColumnIndex("artist"));
					item.displayname = cursor.getString(cursor.getColumnIndex("number_of_tracks"));

					mAdapter.add(item);

					cursor.moveToNext();
				}

				mListView.setAdapter(mAdapter);
			}

			cursor.close();
		}
	}

	/**
	 * Fills the built-in lists, then the user lists from the app database, through
	 * addPlaylist(false, ...). The adapter is attached after filling, so the list sees all entries
	 * at once.
	 */
	private void addPlaylist()
	{
		Log.d(TAG, "add playlist to list");
		
		clearListAdapter();
		mCurrentType = Define.AUDIO_PLAYLIST;
		mAdapter = new MediaListAdapter(MediaBrowserList.this, mCurrentType);

		addPlaylist(false, mAdapter);
		
		mTxtHeader.setText(String.format(Define.CAPTION_LIST_PAGE_HEADER[mCurrentType], mAdapter.getCount()));
		mTxtHeaderSubjoin.setText("长按自定义列表项可操作");
		mListView.setAdapter(mAdapter);
	}

	/**
	 * Dispatches on the playlist title. The first built-in entry is served from MediaStore, newest
	 * first, by addRecentlyAdd; any other title reads the rows stored under that class name in the
	 * app database.
	 */
	private void addPlaylistDetail(DataEntity obj)
	{
		clearListAdapter();

		if (obj.title.equals(Define.LIST_PLAYLIST_SUB_ITEM[0])) {
			addRecentlyAdd();
		} else {
			mCurrentType = Define.AUDIO_PLAYLIST_DETAIL;			
			Cursor c = Database.getInstance().db().dbMD_query_by_cn("audio", obj.title);

			mTxtHeader.setText("");
			mTxtHeaderSubjoin.setText("长按列表项可操作");

			if (c != null) {
				int n = c.getCount();
				mTxtHeader.setText(String.format(Define.CAPTION_LIST_PAGE_HEADER[0], n));

				if (n > 0) {
					c.moveToFirst();
					mAdapter = new MediaListAdapter(MediaBrowserList.this, mCurrentType);

					for (int i=0; i!=n; ++i) {
						// Each stored row becomes a file entry (type 1) built from its uri and
						// name. size is reused to hold a label plus the stored date, and the
						// second built-in list uses a different label.
						DataEntity data = new DataEntity(
							c.getString(c.getColumnIndex("uri")),
							c.getString(c.getColumnIndex("name")),
							(byte) 1);
					
						if (obj.title.equals(Define.LIST_PLAYLIST_SUB_ITEM[1])) {
							data.size = new StringBuilder(getResources().getString(R.string.mbl_msg_002)).append(":").
								append(c.getString(c.getColumnIndex("date"))).toString();
						} else {
							data.size = new StringBuilder(getResources().getString(R.string.mbl_msg_003)).append(":").
								append(c.getString(c.getColumnIndex("date"))).toString();
						}
						
						mAdapter.add(data);

						c.moveToNext();
					}

					mListView.setAdapter(mAdapter);
				}

				c.close();
			}
		}
	}

	/**
	 * The next page type follows from the current one: the root opens all songs, and an album or
	 * artist page opens the songs filtered by the tapped entry's id. So this must run while
	 * mCurrentType still names the page that was tapped, and obj may be null only from the root.
	 */
	private void addMedia(DataEntity obj)
	{
		String where = "";

		if (mCurrentType == Define.AUDIO_ROOT) {
			mCurrentType = Define.AUDIO_ALL;
		} else if (mCurrentType == Define.AUDIO_ALBUM) {
			// The selection formats the id in directly; for example, obj.id "12" gives
			// Media.ALBUM_ID followed by " = 12".
			mCurrentType = Define.AUDIO_ALBUM_DETAIL;
			where = String.format("%s = %s", Media.ALBUM_ID, obj.id);
		} else if (mCurrentType == Define.AUDIO_ARTIST) {
			mCurrentType = Define.AUDIO_ARTIST_DETAIL;
			where = String.format("%s = %s", Media.ARTIST_ID, obj.id);
		}
		
		Log.d("TAG", where);
		
		// The empty selection left by the root case means no filter, so all audio rows come back.
		// Every variant uses the all-songs projection.
		Cursor cursor = query(Media.EXTERNAL_CONTENT_URI, Define.getColumns(Define.AUDIO_ALL), where, null, null);

		mTxtHeader.setText("");
		mTxtHeaderSubjoin.setText("长按列表项可操作");

		clearListAdapter();

		if (null != cursor) {
			int n = cursor.getCount();
			
			mTxtHeader.setText(String.format(Define.CAPTION_LIST_PAGE_HEADER[0], n));

			if (n > 0) {
				cursor.moveToFirst();
				mAdapter = new MediaListAdapter(MediaBrowserList.this, mCurrentType);

				for (int i=0; i!=n; ++i) {
					DataEntity data = new DataEntity();
					data.id = cursor.getString(cursor.getColumnIndex(Media._ID));
					data.path = cursor.getString(cursor.getColumnIndex(Media.DATA));
					data.title = cursor.getString(cursor.getColumnIndex(Media.TITLE));
					data.displayname = cursor.getString(cursor.getColumnIndex(Media.DISPLAY_NAME));
					data.artist = cursor.getString(cursor.getColumnIndex(Media.ARTIST));
					data.size = cursor.getString(cursor.getColumnIndex(Media.SIZE));
					data.duration = cursor.getString(cursor.getColumnIndex(Media.DURATION));
					data.mimetype = cursor.getString(cursor.getColumnIndex(Media.MIME_TYPE));

					mAdapter.add(data);

					cursor.moveToNext();
				}

				mListView.setAdapter(mAdapter);
			}

			cursor.close();
		}
	}

	/**
	 * Lists every MediaStore audio row ordered by DATE_ADDED descending, with no limit, so this
	 * built-in list shows the whole library newest first.
	 */
	private void addRecentlyAdd()
	{
		mCurrentType = Define.AUDIO_RECENTLY_ADD;
		
		Cursor cursor = query(Media.EXTERNAL_CONTENT_URI, Define.getColumns(Define.AUDIO_ALL), 
			null, null, 
			Media.DATE_ADDED + " DESC");

		mTxtHeader.setText("");
		mTxtHeaderSubjoin.setText("长按列表项可操作");

		clearListAdapter();

		if (null != cursor) {
			int n = cursor.getCount();
			
			mTxtHeader.setText(String.format(Define.CAPTION_LIST_PAGE_HEADER[0], n));

			if (n > 0) {
				cursor.moveToFirst();
				mAdapter = new MediaListAdapter(MediaBrowserList.this, mCurrentType);

				for (int i=0; i!=n; ++i) {
					DataEntity data = new DataEntity();
					data.id = cursor.getString(cursor.getColumnIndex(Media._ID));
					data.path = cursor.getString(cursor.getColumnIndex(Media.DATA));
					data.title = cursor.getString(cursor.getColumnIndex(Media.TITLE));
					data.displayname = cursor.getString(cursor.getColumnIndex(Media.DISPLAY_NAME));
					data.artist = cursor.getString(cursor.getColumnIndex(Media.ARTIST));
					data.size = cursor.getString(cursor.getColumnIndex(Media.SIZE));
					data.duration = cursor.getString(cursor.getColumnIndex(Media.DURATION));
					data.mimetype = cursor.getString(cursor.getColumnIndex(Media.MIME_TYPE));

					mAdapter.add(data);

					cursor.moveToNext();
				}

				mListView.setAdapter(mAdapter);
			}

			cursor.close();
		}
	}

	/**
	 * Shows only audio files directly inside Common.getStoragePath(), without subfolders, and
	 * caches the listing under that path. When the folder does not exist nothing changes,
	 * mCurrentType included.
	 */
	private void addLocalDownlaodDir()
	{
		File f = new File(Common.getStoragePath());
		
		if (f.exists()) {
			mCurrentType = Define.AUDIO_DOWNLOAD_DIR;
			// Cache keys are bare paths shared with loadFiles, so whichever of the two lists this
			// folder first decides what the cache holds for it.
			Object catchObject = getCacheObject(Common.getStoragePath());
			
			List<DataEntity> entries;
		
			if (catchObject != null) {
				entries = (List<DataEntity>)catchObject;
			} else {
				File[] files = f.listFiles();
				entries = fillEntries(files, true);
				putCacheObject(Common.getStoragePath(), entries);
			}

			mListView.setAdapter(null);
			mAdapter = null;
			// The adapter is built with the folder type, while mCurrentType records the download
			// page; doOnBackPressed and GetContent read the latter.
			mAdapter = new MediaListAdapter(MediaBrowserList.this, Define.AUDIO_FOLDER);
			
			for (int i=0; i < entries.size(); i++) {
				mAdapter.add(entries.get(i));
			}

			mTxtHeader.setText(String.format(Define.CAPTION_LIST_PAGE_HEADER[0], entries.size()));
			mListView.setAdapter(mAdapter);

		}
	}

	/**
	 * Resumes at mCurrentDirectory, which keeps the last folder visited rather than the storage
	 * root.
	 */
	private void addLocalFiles()
	{
		if (Common.isExternalAvailable()) {
			clearListAdapter();
			mCurrentType = Define.AUDIO_FOLDER;

			loadFiles(mCurrentDirectory);
		} else if (mCurrentType != Define.AUDIO_ROOT){
			addRoot();
		}
	}

	// 列表项长按弹出窗口定义的一些菜单
	private void onClick_PopupWindow(int viewid, int position, long id)
	{
		// The long-press id indexes mAdapter directly, so the adapter's ids must equal positions
		// within it.
		DataEntity obj = mAdapter.getItem((int)id);
		
		if (R.id.delete == viewid) {
			deleteAudioClass(obj);
		} else if (R.id.edit == viewid) {
			createAudioClass(obj, mAdapter);
		} else if (R.id.play == viewid) {
			openFile(obj, true);
		} else if (R.id.addtolist == viewid) {
			showDialog_Playlist((int)id);
		} else if (R.id.setring == viewid) {
			showSetRingDialog(obj);
		} else if (R.id.playlist_detail_play == viewid) {
			openFile(obj, true);
		} else if (R.id.playlist_detail_delete == viewid) {
			// The caption holds the name of the open playlist, because doListOnClick set it to the
			// tapped title, so it serves as the class name for the delete.
			Database.getInstance().db().dbMD_delete("audio", 
				mTxtCaption.getText().toString(),
				obj.path);
			mAdapter.remove((int)id);
			mTxtHeader.setText(String.format(Define.CAPTION_LIST_PAGE_HEADER[0], mAdapter.getCount()));
		} else if (R.id.playlist_detail_delete_all == viewid) {
			Database.getInstance().db().dbMD_delete("audio", 
				mTxtCaption.getText().toString());
			mAdapter.clearAll();
			mTxtHeader.setText(String.format(Define.CAPTION_LIST_PAGE_HEADER[0], mAdapter.getCount()));
		} else if (R.id.online_play == viewid) {
			Common.openFileWithAudio(obj, this);
		} else if (R.id.online_download == viewid) {
			// Only the URL and display name go into the task; addTask looks up any earlier status
			// by URL.
			ObjectInfo info = new ObjectInfo();	
			info.mUrl = obj.path;
			info.mName = obj.displayname;
			
			addTask(info);
		} else if (R.id.delete_file == viewid) {
			_deleteFile(obj);
		} else if (R.id.send_file == viewid) {
			Common.sendFile(obj.path, this);
		} else if (R.id.play_single == viewid) { 
		    openFile(obj, false);
		}
		
		// Every action closes the popup, which fires the dismiss listener set in
		// doListOnLongClick.
		mPopMenu.dismiss();
	}

	/**
	 * index is the list position, so 1 to 6 match the Define.CAPTION_TOP_HEADER_TITLE entries 1 to
	 * 6 in the order addRoot added them. Any other value does nothing.
	 */
	private void onClick_ListItem_Root(int index)
	{
		if (1 == index) {
			addMedia(null);
		} else if (2 == index) {
			addAlbum();
		} else if (3 == index) {
			addArtist();
		} else if (4 == index) {
			addPlaylist();
		} else if (5 == index) {
			addLocalFiles();
		} else if (6 == index) {
			addLocalDownlaodDir();
		}
		
	}

	/**
	 * A null item means go up one level, as sent by doOnBackPressed; at the root folder it leaves
	 * for the root page. Type 0 entries are folders and are entered; any other entry is opened as
	 * a file. For example, going up from "/mnt/sdcard/Music" loads "/mnt/sdcard" through
	 * getParent.
	 */
	private void onClick_ListItem_Folder(DataEntity item)
	{
		if (item == null) {
			if (!isRootFolder(mCurrentDirectory)) {
				mCurrentDirectory = new File(mCurrentDirectory).getParent();

				loadFiles(mCurrentDirectory);
			} else {
				addRoot();
			}
		} else {
			if (item.type == 0) {
				mCurrentDirectory = item.path;

				loadFiles(mCurrentDirectory);
			} else {
				openFile(item, true);
			}
		}
	}
	
	/**
	 * Chooses the popup content by page type and wires each button to onClick_PopupWindow with the
	 * pressed item's position and id. It returns true only when a popup was shown, so long presses
	 * on other pages fall through to normal handling.
	 */
	private boolean doListOnLongClick(View view, final int position, final long id)
	{
		OnClickListener onBtnClick = new OnClickListener() {
			public void onClick(View selfview) {
				onClick_PopupWindow(selfview.getId(), position, id);
			}
		};
		
		// Popup height in pixels: 54 for the smaller menus, 94 for the six-button media menu.
		int height = 54;
		View contentView = null;
		
		// On the playlist page, positions 0 to 3 (the header and the first three entries) get no
		// popup, so only later entries can be edited or deleted.
		if (Define.AUDIO_PLAYLIST == mCurrentType && position > 3 && mAdapter != null) {
			contentView = mInflator.inflate(R.layout.pop_menu_playlist_item_op, null);
			((Button)contentView.findViewById(R.id.edit)).setOnClickListener(onBtnClick);
			((Button)contentView.findViewById(R.id.delete)).setOnClickListener(onBtnClick);
		} else if (Define.AUDIO_ALL == mCurrentType ||
			Define.AUDIO_ALBUM_DETAIL == mCurrentType ||
			Define.AUDIO_ARTIST_DETAIL == mCurrentType ||
			Define.AUDIO_RECENTLY_ADD == mCurrentType) {
			contentView = mInflator.inflate(R.layout.pop_menu_media_item, null);
			height = 94;
			((Button)contentView.findViewById(R.id.play)).setOnClickListener(onBtnClick);
			((Button)contentView.findViewById(R.id.setring)).setOnClickListener(onBtnClick);
			((Button)contentView.findViewById(R.id.addtolist)).setOnClickListener(onBtnClick);
			((Button)contentView.findViewById(R.id.play_single)).setOnClickListener(onBtnClick);
			((Button)contentView.findViewById(R.id.delete_file)).setOnClickListener(onBtnClick);
			((Button)contentView.findViewById(R.id.send_file)).setOnClickListener(onBtnClick);  
		} else if (Define.AUDIO_PLAYLIST_DETAIL == mCurrentType) {
			contentView = mInflator.inflate(R.layout.pop_menu_playlist_detail_op, null);
			
			((Button)contentView.findViewById(R.id.playlist_detail_play)).setOnClickListener(onBtnClick);
			((Button)contentView.findViewById(R.id.playlist_detail_delete)).setOnClickListener(onBtnClick);
			((Button)contentView.findViewById(R.id.playlist_detail_delete_all)).setOnClickListener(onBtnClick);
		} else if (Define.AUDIO_ONLINE_SONGS == mCurrentType || Define.AUDIO_ONLINE_SINGER_SONGS == mCurrentType) {
			contentView = mInflator.inflate(R.layout.pop_menu_online_mt_songs, null);
			((Button)contentView.findViewById(R.id.online_play)).setOnClickListener(onBtnClick);
			((Button)contentView.findViewById(R.id.online_download)).setOnClickListener(onBtnClick);
		}

		boolean ret = false;
		if (contentView != null) {
			mPopMenu.setContentView(contentView);
			mPopMenu.setHeight(height);
			mPopMenu.setAnimationStyle(R.style.Animation_Popup); 
			mPopMenu.showAsDropDown(view);
			
			OnDismissListener listener = new  OnDismissListener() {
				@Override
				public void onDismiss() {
					mAdapter.setSelectedIndex(-1);
				}
			};
			
			mPopMenu.setOnDismissListener(listener);
			// The selection is set after the popup opens and cleared by the dismiss listener, so
			// the pressed row stays marked while the menu is open.
			mAdapter.setSelectedIndex((int)id);
			ret = true;
		} 

		return ret;
	}

	// 当点击了列表中的某一项后
	private void doListOnClick(int position)
	{
		Log.d(TAG, "current type is :" + mCurrentType + "    psoition is :" + position);
		// getItemAtPosition accounts for the header, so obj is the adapter entry at position minus
		// one.
		DataEntity obj = (DataEntity)mListView.getItemAtPosition(position);

		// Pages that list playable items open them. Pages that list groups drill into the next
		// page and usually set the caption to the tapped title.
		switch(mCurrentType) {
			case Define.AUDIO_ROOT:
				onClick_ListItem_Root(position);
				changeCaption(null);
				break;
			case Define.AUDIO_ALL:
			case Define.AUDIO_ALBUM_DETAIL:
			case Define.AUDIO_ARTIST_DETAIL:
			case Define.AUDIO_RECENTLY_ADD:
				openFile(obj, true);
				break;
			case Define.AUDIO_ARTIST:
			case Define.AUDIO_ALBUM: 
				addMedia(obj);
				changeCaption(obj.title);
				break;
			case Define.AUDIO_PLAYLIST:
				addPlaylistDetail(obj);
				changeCaption(obj.title);
				break;
			case Define.AUDIO_FOLDER:
				onClick_ListItem_Folder(obj);
				changeCaption(null);
				break;
			case Define.AUDIO_DOWNLOAD_DIR:
				openFile(obj, true);
				break;
			case Define.AUDIO_PLAYLIST_DETAIL:
				openFile(obj, true);
				break;
			case Define.AUDIO_ONLINE_ROOT:
				whichOnlineLoad(obj.title);
				changeCaption(obj.title);
				break;
			case Define.AUDIO_ONLINE_SONGS:
			case Define.AUDIO_ONLINE_SINGER_SONGS:
				
				Common.openFileWithAudio(obj, this);
				
				break;
				
			case Define.AUDIO_ONLINE_SINGER:
				
				// Singer entries carry the search term in displayname. The songs page appears only
				// after the download finishes.
				getSongsFromNet(obj.displayname);
				
				break;
				
			default: break;
		}
	}

	// 以下的几个方法都是为了调整头部视图，包括标题等
	private void changeCaption(String sTextCaption)
	{
		// Top pages hide the up arrow and make the caption unclickable; every other page shows the
		// arrow and lets a caption tap act as Back. A null caption keeps the current text, except
		// on local pages whose type is below AUDIO_ROOT, which take their title from
		// Define.CAPTION_TOP_HEADER_TITLE indexed by type.
		if (Define.AUDIO_ROOT == mCurrentType) {
			mImgCaptionUp.setVisibility(View.INVISIBLE);
			mViewCaption.setClickable(false);
			mTxtCaption.setText("音乐库");
		} else if (Define.AUDIO_ONLINE_ROOT == mCurrentType) {
			mImgCaptionUp.setVisibility(View.INVISIBLE);
			mViewCaption.setClickable(false);
			mTxtCaption.setText("在线音乐库");
		} else if (Define.AUDIO_ONLINE_SINGER == mCurrentType) {
			mImgCaptionUp.setVisibility(View.VISIBLE);
			mViewCaption.setClickable(true);
			// On the singer page a null caption, as after Back, falls back to mOnlineCurrent.
			mTxtCaption.setText(sTextCaption == null ? mOnlineCurrent : sTextCaption);
		} else if (Define.AUDIO_ONLINE_SONGS  == mCurrentType) {
			mImgCaptionUp.setVisibility(View.VISIBLE);
			mViewCaption.setClickable(true);
			mTxtCaption.setText(sTextCaption);
		} else if (Define.AUDIO_ONLINE_SINGER_SONGS == mCurrentType) {
			mImgCaptionUp.setVisibility(View.VISIBLE);
			mViewCaption.setClickable(true);
			mTxtCaption.setText(sTextCaption);
		} else {
			mImgCaptionUp.setVisibility(View.VISIBLE);
			mViewCaption.setClickable(true);
			if (sTextCaption  == null) {
				if (mCurrentType < Define.AUDIO_ROOT) {
					mTxtCaption.setText(Define.CAPTION_TOP_HEADER_TITLE[mCurrentType]);
				}
			} else {
				mTxtCaption.setText(sTextCaption);
			}
		}
	}

	// 已经被缓存的数据
	private Object getCacheObject(String key)
	{
		Object value = null;
		
		// Returns null while the map has not been created, so every lookup misses until the first
		// put.
		if (key != null && mSoftHashMap != null) {
			value = mSoftHashMap.get(key);
		}

		return value;
	}

	// 放到需要被缓存的数据
	private void putCacheObject(String key, Object obj)
	{
		// The map is created on the first put. A null key or value is ignored without error.
		if (mSoftHashMap == null) {
			mSoftHashMap = new SoftRefHashMap();
		}

		if (key != null && obj != null) {
			mSoftHashMap.put(key, obj);
		}
	}

	private boolean isRootFolder(String folder)
	{
		// Exact string match: a path with a trailing slash, or another spelling of the root, does
		// not count as the root.
		return mRootDirectory.equals(folder);
	}

	private String slashify(String path, boolean isDirectory)
	{
		String p = path;

		if (!p.startsWith("/")) {
			p = "/" + p;
		}

		if (!p.endsWith("/") && isDirectory) {
			p = p + "/";
		}

		return p;
	}

	public void showMsg(String s)
	{
		// The first call creates the toast with s. Later calls cancel the toast on screen and
		// reuse it with the new text.
		if (mToast != null) {
			mToast.cancel();
		} else {
			mToast = Toast.makeText(this, s, Toast.LENGTH_SHORT);
		}

		mToast.setText(s);
		mToast.show();
	}

	// use from inner. 
	public boolean doOnBackPressed() 
	{
		// Returns true when it moved to a parent page, and false on the local and online top pages
		// (the default case), which lets onBackPressed hand Back to the system.
		boolean b = false;

		// 注:如果添加了新列表项,记得同步处理
		switch (mCurrentType) {
			// 以下为ListView初始页
			case Define.AUDIO_ALL:
			case Define.AUDIO_ALBUM:
			case Define.AUDIO_ARTIST:
			case Define.AUDIO_PLAYLIST:
			case Define.AUDIO_DOWNLOAD_DIR:
				// First-level local pages all return to the root list.
				addRoot();
				b = true;
				break;

			// 本地文件浏览
			case Define.AUDIO_FOLDER:
				// Folder pages go up one directory, or to the root page when already at the
				// storage root.
				onClick_ListItem_Folder(null);
				b = true;
				break;

			// 在线音乐库专用
			case Define.AUDIO_ONLINE_SINGER:
				addOnlineRoot();
				b = true;
				break;
			case Define.AUDIO_ONLINE_SONGS:
				addOnlineRoot();
				b = true;
				break;
			case Define.AUDIO_ONLINE_SINGER_SONGS:
				// A singer's song page returns to the singer list of the class stored in
				// mOnlineCurrent.
				whichOnlineLoad(mOnlineCurrent);
				b = true;
				break;

			case Define.AUDIO_ALBUM_DETAIL:
				addAlbum();
				b = true;
				break;
			case Define.AUDIO_ARTIST_DETAIL:
				addArtist();
				b = true;
				break;
			case Define.AUDIO_PLAYLIST_DETAIL:
			case Define.AUDIO_RECENTLY_ADD:
				// Both a playlist's contents and the recently added list go back to the playlist
				// page.
				addPlaylist();
				b = true;
				break;

			default: break;
		}

		// Runs on every call; on the top pages it just restores their fixed titles.
		changeCaption(null);

		return b;
	}
	
	@Override
	public void onBackPressed()
	{
		// The system Back, and whatever it does by default, runs only when no parent page was
		// found.
		if (!doOnBackPressed()) {
			super.onBackPressed();
		}
	}
	
	private void clearListAdapter()
	{
		// 释放之前的适配器
		mListView.setAdapter(null);
		// Detaching first leaves the list empty until the caller sets a new adapter. If the caller
		// then finds no rows, the page stays empty.
		mAdapter = null;
	}

	// 加载指定目录下的文件
	private void loadFiles(String path)
	{
		// Nothing happens when the path no longer exists, and the list keeps whatever the caller
		// left in it.
		File f = new File(path);

		if (f.exists()) {
			Object catchObject = getCacheObject(path);
			
			List<DataEntity> entries;
		
			if (catchObject != null) {
				entries = (List<DataEntity>)catchObject;
			} else {
				entries = fillEntries(f.listFiles(), false);
				putCacheObject(path, entries);
			}
			
			mAdapter = new MediaListAdapter(MediaBrowserList.this, Define.AUDIO_FOLDER);
			int dirCount = 0;
			int fileCount = 0;
			
			for (int i=0; i < entries.size(); i++) {
				// Type 0 marks a folder and type 1 a file, as fillEntries assigns them.
				if (entries.get(i).type == 0) {
					dirCount++;
				} else {
					fileCount++;
				}
				
				mAdapter.add(entries.get(i));
			}

			// This header format takes two numbers, folder count then file count; for example, 2
			// folders and 5 songs fill it with 2 and 5.
			mTxtHeader.setText(String.format(Define.CAPTION_LIST_PAGE_HEADER[mCurrentType], dirCount, fileCount));
			mListView.setAdapter(mAdapter);
		}
	}

	// 填充当前目录的音频文件和子目录
	private synchronized List<DataEntity> fillEntries(File[] files, boolean justFile)
	{
		List<DataEntity> entries = new ArrayList<DataEntity>();
		// listFiles returns null when the path cannot be listed, which yields an empty list.
		if (files == null) {
			return entries;
		}
		for (File file : files) {
			if (file != null) {
				// All files in one listing share a parent, so for that thumbnail folder the first
				// file ends the loop and the whole listing comes back empty.
				if (file.getParent() != null && file.getParent().equals("/sdcard/DCIM/.thumbnails")) {
					return entries;
				} 
				// Files are kept only when FileType classifies the path as audio. Folders are kept
				// unless justFile is set or the name starts with a dot.
				if (file.isFile()) {
					if (FileType.isAudio(FileType.getTypeInt(file.getPath()))) {
						entries.add(new DataEntity(file.getPath(), null, (byte) 1));
					}
				} else if (!justFile && !file.getName().startsWith(".")) {
					entries.add(new DataEntity(file.getPath(), null, (byte) 0));
				}
			}
		}

		if (entries.size() > 1) {
			// Folders come before files, and each group is in case-insensitive path order. For
			// example, "/s/b.mp3", "/s/A", "/s/a.mp3" sorts to "/s/A", "/s/a.mp3", "/s/b.mp3".
			Collections.sort(entries, new Comparator<DataEntity>() {
				public int compare(DataEntity obj1, DataEntity obj2) {
					// 目录排在文件之前,同类按路径排序
					if (obj1.type == 1 && obj2.type == 1) {
						return obj1.path.compareToIgnoreCase(obj2.path);
					}
					if (obj1.type == 0 && obj2.type == 0) {
						return obj1.path.compareToIgnoreCase(obj2.path);
					}
					return obj1.type == 0 ? -1 : 1;
				}
			});
		}

		return entries;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		// Clears the listing cache and stops the catalogue and song workers before the application
		// is asked to quit.
		if (mSoftHashMap != null) {
			mSoftHashMap.clear();
			mSoftHashMap = null;
		}

		if (mDownloadWorkerMainXml != null) {
			mDownloadWorkerMainXml.stop();
			mDownloadWorkerMainXml = null;
		}
		
		if (mWorkerGetSongs != null) {
			mWorkerGetSongs.stop();
			mWorkerGetSongs = null;
		}

		MyApp app = (MyApp)getApplicationContext();
		app.quit();
		Log.d("TAG", "quit");
		
		super.onDestroy();
	}

	private void test()
	{
		File sdCard = Environment.getExternalStorageDirectory();

		try {
			new File(sdCard + "/1.mp3");
			Log.d("TAG", "sdCard->" + sdCard);
			Log.d("TAG", "getAbsolutePath->" + sdCard.getAbsolutePath());
			Log.d("TAG", "getCanonicalPath->" + sdCard.getCanonicalPath());
			Log.d("TAG", "getName->" + sdCard.getName());
			Log.d("TAG", "getParent->" + sdCard.getParent());
			Log.d("TAG", "getPath->" + sdCard.getPath());
			Log.d("TAG", "getAbsoluteFile->" + sdCard.getAbsoluteFile());
			Log.d("TAG", "getCanonicalFile->" + sdCard.getCanonicalFile());
			Log.d("TAG", "isAbsolute->" + sdCard.isAbsolute());
			Log.d("TAG", "isDirectory->" + sdCard.isDirectory());
			Log.d("TAG", "isFile->" + sdCard.isFile());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void test01()
	{
		Uri uri = Media.EXTERNAL_CONTENT_URI;

		Cursor cursor = null;
		try	{
			cursor = getContentResolver().query(uri, null, null, null, null);
		} catch (SQLiteFullException e) {
			Log.e("TAG", "SQLiteFullException getFileDetails" + e.toString());
		} catch (SQLiteDiskIOException e) {
			Log.e("TAG", "SQLiteDiskIOException getFileDetails" + e.toString());
		}

		int n = cursor.getCount();
		cursor.moveToFirst();

		Log.d(TAG, "----------------column name-------------------");
		String sCol = null;
		int i;
		for (i=0; i<cursor.getColumnCount(); ++i) {
			sCol += "<-" + i + "->:" + cursor.getColumnName(i);
		}

		Log.w(TAG, "count is :" + cursor.getColumnCount());
		Log.w(TAG, sCol);

		for (i=0; i != n; ++i) {
			String sValue = "";

			sValue += "<-10->:" + cursor.getString(cursor.getColumnIndex(cursor.getColumnName(10)));

			Log.w(TAG, "index->" + i + " ->" + sValue);
			showMsg("index->" + i + " ->" + sValue);
			cursor.moveToNext();
		}
	}

	private void test001()
	{
		Uri uri = Media.EXTERNAL_CONTENT_URI;

		Uri uri1 = Audio.Albums.EXTERNAL_CONTENT_URI;
		
		Cursor cursor = null;
		try	{
			cursor = getContentResolver().query(uri1, null, null, null, null);
		} catch (SQLiteFullException e) {
			Log.e("DB_Test", "SQLiteFullException getFileDetails" + e.toString());
		} catch (SQLiteDiskIOException e) {
			Log.e("DB_Test", "SQLiteDiskIOException getFileDetails" + e.toString());
		}

		int n = cursor.getCount();
		cursor.moveToFirst();

		Log.d("DB_Test", "----------------column name-------------------");
		String sCol = null;
		int i;
		for (i=0; i<cursor.getColumnCount(); ++i) {
			sCol += "<-" + i + "->:" + cursor.getColumnName(i);
		}

		Log.w("DB_Test", "colume count is :" + cursor.getColumnCount());
		Log.w("DB_Test", sCol);
		
		if (n == 0) {
			Log.w("DB_Test", "no data in the db");
		} else{
			Log.w("DB_Test", "has data ->" + n);
			
			for (i=0; i != n; ++i) {
				String sValue = "";

				for (int j=0; j<cursor.getColumnCount(); ++j) {
					sValue += "<-" + j + "->:" + cursor.getString(cursor.getColumnIndex(cursor.getColumnName(j)));
				}

				Log.w("DB_Test", "index->" + i + " ->" + cursor.getString(cursor.getColumnIndex(Audio.Albums.ALBUM_ART)));
				cursor.moveToNext();
			}
		}
	}

	// 接口回调的实现,为MusicPlayer提供数据
	@Override
	public Object GetContent(int index, int type)
	{
		// index is an adapter index. On folder and download pages, only files of the requested
		// kind are returned: type 2 asks for audio and type 1 for video, and folders or mismatches
		// give null. Other pages return the entry whatever type is asked.
		DataEntity tmp = mAdapter.getItem(index);
		if (tmp != null) {
			if (Define.AUDIO_FOLDER == mCurrentType || Define.AUDIO_DOWNLOAD_DIR == mCurrentType) {
				if (2 == type) {
					Log.d("TAG", "t->" + tmp.type + "   p->" + tmp.path);
					if (tmp.type == 1 &&
						FileType.isAudio(FileType.getTypeInt(tmp.path))) {
						return tmp;
					}
				} else if (1 == type) {
					if (tmp.type == 1 &&
						FileType.isVideo(FileType.getTypeInt(tmp.path))) {
						return tmp;
					}
				}
			} else {
				return tmp;
			}
		}

		return null;
	}

	// 接口回调的实现,为MusicPlayer提供数据
	@Override
	public int GetContentSize()
	{
		// Counts every entry, folders included, so a caller walking indexes gets null from
		// GetContent for some of them.
		return mAdapter.getCount();
	}

	// 接口回调的实现,为MusicPlayer提供数据
	@Override
	public Object GetNextContent()
	{
		return null;
	}

	// 接口回调的实现,为MusicPlayer提供数据
	@Override
	public Object GetPriorContent()
	{
		return null;
	}

	// 播放文件
	private void openFile(DataEntity data, boolean moreLoad)
	{
		// Online paths go through Common.openFileWithAudio, and local paths are opened as file
		// URIs with moreLoad passed on. A null entry opens the player itself with the boot flag
		// set and its content provider cleared.
		if (data != null) {
			if (Common.isOnline(data.path)) {
				Common.openFileWithAudio(data, this);
			} else {
				Common.openFile(Uri.fromFile(new File(data.path)), this, moreLoad);
			}
		} else {
			AudioPlayerActivity.mContentProvider = null;
			
			Intent i = new Intent();
			i.setClass(this, AudioPlayerActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("boot", true);
			i.putExtras(bundle);
			
			this.startActivity(i);
		}
	}

	// 菜单创建 begin
	private final String[] menu_root = {"播放器","检测更新","关于","推荐好友","意见反馈","退出","下载中心"};
	/**
	 * Images are parallel to the names, index for index. onClick_Menu dispatches on the image id,
	 * so each image must be unique within a menu.
	 */
	int[] menu_image_root = new int[]{R.drawable.icon_menu_audioinfo, R.drawable.icon_menu_update, R.drawable.icon_menu_about, R.drawable.icon_menu_recommend, R.drawable.icon_menu_feedback, R.drawable.icon_menu_back, R.drawable.icon_menu_download_center};

	/**
	 * The playlist menus put their own action first, then repeat root entries 0 to 5, leaving out
	 * the download centre entry.
	 */
	private final String[] menu_playlist = {"添加列表",menu_root[0],menu_root[1],menu_root[2],menu_root[3],menu_root[4],menu_root[5]};
	int[] menu_image_playlist = new int[]{R.drawable.icon_menu_addto, menu_image_root[0], menu_image_root[1], menu_image_root[2], menu_image_root[3], menu_image_root[4], menu_image_root[5]};

	private final String[] menu_playlist_detail = {"清空列表",menu_root[0],menu_root[1],menu_root[2],menu_root[3],menu_root[4],menu_root[5]};
	int[] menu_image_playlist_detail = new int[]{R.drawable.icon_menu_delete, menu_image_root[0], menu_image_root[1], menu_image_root[2], menu_image_root[3], menu_image_root[4], menu_image_root[5]};

	/**
	 * Both arrays must be the same length. Each row maps the image to item_image and the name to
	 * item_text of menu_grid_item.
	 */
	private ListAdapter makeMenuAdapter(String[] menuNameArray, int[] menuImageArray) 
	{  
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();  
	                
		for(int i = 0; i < menuNameArray.length; i++) {  
			HashMap<String, Object> map = new HashMap<String, Object>();  
			map.put("itemImage", menuImageArray[i]);  
			map.put("itemText", menuNameArray[i]);  
			data.add(map);  
		}  
	                
		SimpleAdapter simperAdapter = new SimpleAdapter(this, 
			data, 
			R.layout.menu_grid_item, 
			new String[]{"itemImage","itemText"}, 
			new int[]{R.id.item_image,R.id.item_text});  
	                
		return simperAdapter;  
	}  

	private void onClick_Menu(int id)
	{
		// Dispatch is by drawable id rather than position, so one action works the same in any of
		// the three menus.
		if (R.drawable.icon_menu_addto == id) {
			// 添加列表
			createAudioClass(null, mAdapter);
		} else if (R.drawable.icon_menu_audioinfo == id) {
			// 正在播放
			openFile(null, false);
		} else if (R.drawable.icon_menu_feedback == id) {
			// 反馈意见
			if (!Common.isNetworkAvailable()) {
				showMsg(getResources().getString(R.string.ui_text_040));
			} else {
				new FeekbackDialog(this).show();
			}
		} else if (R.drawable.icon_menu_recommend == id) {
			// 推荐好友
			Common.recommendFriend(this);
		} else if (R.drawable.icon_menu_about == id) {
			// 关于
			new AboutDialog(this).show();
		} else if (R.drawable.icon_menu_delete == id) {
			// 清空列表
			if (mAdapter != null) {
				// Uses the caption as the playlist name, as the popup delete does.
				Database.getInstance().db().dbMD_delete("audio", mTxtCaption.getText().toString());
				mAdapter.clearAll();
				mTxtHeader.setText(String.format(Define.CAPTION_LIST_PAGE_HEADER[0], mAdapter.getCount()));
			}
		} else if (R.drawable.icon_menu_back == id) {
			// 退出程序
			finish();
		} else if (R.drawable.icon_menu_update == id) {
			// 检测更新
			UpdatePackage updateLoader = new UpdatePackage(this);
			updateLoader.startUpdate();
		} else if (R.drawable.icon_menu_download_center == id){
			Intent intent = new Intent();
			intent.setClass(this, DownloadCenter.class);
            startActivity(intent);
		}
	}
	
	
	private UserInfo mUserInfo;
	
	
	/**
	 * A null or empty user name shows the login and register buttons; otherwise the logged-in
	 * layout with quit and password buttons appears. Login fills the name before the server
	 * answers, so a pending login already shows the logged-in layout.
	 */
	private void adjustLoginLayout(View view)
	{
		View login_layout = (View)view.findViewById(R.id.login_layout);
		View logined_layout = (View)view.findViewById(R.id.logined_layout);
		
		OnClickListener onBtnClick = new OnClickListener() {
			public void onClick(View view) {

				if (mMenuPopupWindow != null && mMenuPopupWindow.isShowing()) {
					mMenuPopupWindow.dismiss();
				}
				
				if (view.getId() == R.id.login_btn_login) {
					login(false);
				} else if (view.getId() == R.id.login_btn_register) {
					register();
				} else if (view.getId() == R.id.login_btn_quit) {
					// Logging out only clears the local name and password; no request is sent.
					mUserInfo.mUserName = null;
					mUserInfo.mPassword = null;
					
					showMsg(getResources().getString(R.string.ui_text_036));
				} else if (view.getId() == R.id.login_btn_modify_pwd) {
					modifyPwd();
				} 
			}
		};
		
		if (mUserInfo.mUserName == null || mUserInfo.mUserName.equals("")) {
			login_layout.setVisibility(View.VISIBLE);
			logined_layout.setVisibility(View.GONE);
			((Button)view.findViewById(R.id.login_btn_login)).setOnClickListener(onBtnClick);
			((Button)view.findViewById(R.id.login_btn_register)).setOnClickListener(onBtnClick);
			
		} else {
			login_layout.setVisibility(View.GONE);
			logined_layout.setVisibility(View.VISIBLE);
			TextView title = (TextView)view.findViewById(R.id.logined_txt_title);
			Button btnQuit = (Button)view.findViewById(R.id.login_btn_quit);
			Button btnModifyPwd = (Button)view.findViewById(R.id.login_btn_modify_pwd);
			btnQuit.setOnClickListener(onBtnClick);
			btnModifyPwd.setOnClickListener(onBtnClick);
			
			title.setText(new StringBuilder(getResources().getString(R.string.mbl_msg_004)).append(":").append(mUserInfo.mUserName).toString());
		}
	}
	
	// 菜单显示
	private void showMenu()
	{
		// Built anew on each opening. The adapter choice here and the image array picked in the
		// click listener below follow the same three-way branch, so both must change together or a
		// position maps to the wrong action.
		ViewGroup menuView = (ViewGroup) ((LayoutInflater)
			getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.menu_gridview, null, true);
		
		adjustLoginLayout(menuView);
		
		GridView menuGrid = (GridView)menuView.findViewById(R.id.gridview);
		
		if (Define.AUDIO_PLAYLIST == mCurrentType) {
			menuGrid.setAdapter(makeMenuAdapter(menu_playlist, menu_image_playlist));
		} else if (Define.AUDIO_PLAYLIST_DETAIL == mCurrentType  ||
			Define.AUDIO_RECENTLY_ADD == mCurrentType) {
			// The recently added list (its built-in title in the caption) gets the root menu,
			// without the clear-list action.
			if (!mTxtCaption.getText().toString().equals(Define.LIST_PLAYLIST_SUB_ITEM[0])) {
				menuGrid.setAdapter(makeMenuAdapter(menu_playlist_detail, menu_image_playlist_detail));
			} else {
				menuGrid.setAdapter(makeMenuAdapter(menu_root, menu_image_root));
			}
		} else {
			menuGrid.setAdapter(makeMenuAdapter(menu_root, menu_image_root));
		}
		
		menuGrid.requestFocus();
		OnKeyListener keyListener = new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                	if (mMenuPopupWindow != null && mMenuPopupWindow.isShowing()) {
    					mMenuPopupWindow.dismiss();
    				}
                    break;
                default:
                }
                // Returning true for every key means the grid gets no default key handling while
                // it has focus.
                return true;
            }
		};
		
		menuGrid.setOnKeyListener(keyListener);			
		
		// 为grid_view提供点击响应
		OnItemClickListener menuClickListener = new OnItemClickListener() {
			public void onItemClick (AdapterView<?> parent, View view, int position, long rowId) {
				
				// position indexes the image array that matches the adapter chosen above, and the
				// image id then selects the action.
				mMenuPopupWindow.dismiss();
				
				int id = 0;
				if (Define.AUDIO_PLAYLIST == mCurrentType) {
					id = menu_image_playlist[position];
				} else if (Define.AUDIO_PLAYLIST_DETAIL == mCurrentType  ||
						Define.AUDIO_RECENTLY_ADD == mCurrentType) {
						if (!mTxtCaption.getText().toString().equals(Define.LIST_PLAYLIST_SUB_ITEM[0])) {
							id = menu_image_playlist_detail[position];
						} else {
							id = menu_image_root[position];
						}
				} else {
					id = menu_image_root[position];
				}
				
				onClick_Menu(id);
			}
		};
		
		menuGrid.setOnItemClickListener(menuClickListener);
		
		mMenuPopupWindow = new PopupWindow(menuView,
			LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);
		mMenuPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mMenuPopupWindow.setAnimationStyle(android.R.style.Animation_Toast);
		mMenuPopupWindow.showAtLocation((View) findViewById(R.id.parent), Gravity.BOTTOM, 0, 0);
	}
	// 菜单创建 end

	// 页面中加上此方法，会自动创建onMenuOpened方法需要用到的菜单
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) { 
		// A placeholder item makes the system open the menu, which onMenuOpened then replaces.
		menu.add("menu");

		return super.onCreateOptionsMenu(menu); 
	} 

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// The popup field is reset and rebuilt; returning false keeps the system menu from
		// showing, so only the custom popup appears.
		mMenuPopupWindow = null;
		showMenu();

		// 返回 false,使用自己的菜单
		return false;
	}

	//当有名称相同的情况存在,优先提示内置列表
	private long checkClassNameIsExist(String newClass, MediaListAdapter adapter)
	{
		// 先和内置做比较
		for (int i=0; i < Define.LIST_PLAYLIST_SUB_ITEM.length; ++i) {
			// Built-in names are checked first, so a name matching both gives -102. A match among
			// the adapter titles gives -100; otherwise the result is 0, the value that lets the
			// caller write.
			if (newClass.equals(Define.LIST_PLAYLIST_SUB_ITEM[i])) {
				return -102;
			}
		}

		// 再和自定义列表做比较
		for (int i=0; i <adapter.getCount(); ++i) {
			DataEntity t = adapter.getItem(i);
			if (newClass.equals(t.title)) {
				return -100;
			}
		}

		return 0;
	}

	private void requestInputMethod(Dialog dialog)
	{
		Window window = dialog.getWindow(); // 得到当前窗体  
		// Asks for the soft keyboard to show together with the dialog, so typing can start without
		// tapping the field.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);		
	} 

	private void createAudioClass(final DataEntity original, final MediaListAdapter adapter)
	{
		// With original null it creates a class; otherwise it renames original. The result n
		// follows one code scheme: -1 is a database failure, -102 a built-in name, -100 an
		// existing name, and any other value success, after which the given adapter is updated. An
		// empty name or an unchanged rename closes the dialog with no message.
		View textEntryView = mInflator.inflate(R.layout.dialog_create_class, null);
		final EditText edit = (EditText)textEntryView.findViewById(R.id.edit);

		if (original != null) {
			edit.setText(original.title);
		}

		final Dialog dlg = new Dialog(this, R.style.dialog_progress);

		dlg.setContentView(textEntryView);
		
		Button ibAdd = (Button)textEntryView.findViewById(R.id.ok);
		ibAdd.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				dlg.dismiss();
				
				long n = -1;
				String newClass = edit.getText().toString();
				if (newClass.length() > 0) {
					if (original != null) {
						if (newClass.equals(original.title)) {
							return;
						}

						n = checkClassNameIsExist(newClass, adapter);
						if (n == 0) {
							// The rename updates the class table first and moves the stored songs
							// only if that succeeded.
							n = Database.getInstance().db().dbCN_update("audio", original.title, newClass);
							if (-1 != n) {
								n = Database.getInstance().db().dbMD_update_cn("audio", original.title, newClass);
							}
						}
					
					} else {
						// check if the name is exist first.
						n = checkClassNameIsExist(newClass, adapter);
						if (n == 0) {
							n = Database.getInstance().db().dbCN_insert("audio", newClass);
						}
					}

					if (-1 == n) {
						showMsg(getResources().getString(R.string.mbl_msg_005));
					}else if (-102 == n) {
						showMsg(getResources().getString(R.string.mbl_msg_006));
					} else if (-100 == n) {
						showMsg(String.format(getResources().getString(R.string.mbl_msg_007), newClass));
					} else {
						if (adapter != null) {
							if (original != null) {
								DataEntity item = new DataEntity();
								item.title = newClass;
								// The renamed entry keeps the old count, while a new class starts
								// at "0".
								item.displayname = original.displayname;
								adapter.update(original, item);
							} else {
								DataEntity item = new DataEntity();
								item.title = newClass;
								item.displayname = "0";
								adapter.add(item);
							}
						}
					}
				}
			}
		});

		Button ibBack = (Button)textEntryView.findViewById(R.id.cancel);
		ibBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		
		requestInputMethod(dlg);

		dlg.show();
	}

	private void deleteAudioClass(DataEntity original)
	{
		if (original != null) {
			// The class row is deleted first. Its stored songs are removed, and the row leaves the
			// adapter, only when that delete did not return -1.
			int n = Database.getInstance().db().dbCN_delete("audio", original.title);				
			if (-1 == n) {
				showMsg(getResources().getString(R.string.mbl_msg_008));
			} else {
				Database.getInstance().db().dbMD_delete("audio", original.title);

				if (mAdapter != null) {
					mAdapter.remove(original);
				}
			}
		}
	}

	private void addMetadataToPlayListDB(int which, DataEntity to)
	{
		// Looks the song up through GetContent(which, 2), so on folder pages a folder or non-audio
		// entry is skipped silently. If the path is already stored outside the recently added
		// list, those rows are removed first, and the insert runs only when the removal reports
		// rows. n starting at 1 lets a path not yet stored go straight to the insert.
		DataEntity data = (DataEntity)GetContent(which, 2);
		
		if (data != null) {
			boolean ret = Database.getInstance().db().dbMD_isExistNotInRecently("audio", data.path);
			long n = 1;
			if (ret) {
				n = Database.getInstance().db().dbMD_delete_by_uri("audio", data.path);
			}

			if (n > 0) {
				// class, uri, name, orderid
				n = Database.getInstance().db().dbMD_insert("audio", to.title, data.path, null, null);
				if (n >= 0) {
					showMsg(String.format(getResources().getString(R.string.mbl_msg_009), to.title));
				} else {
					showMsg(getResources().getString(R.string.mbl_msg_010));
				}
			} else {
				showMsg(getResources().getString(R.string.mbl_msg_010));
			}
		}
	}

	private void showDialog_Playlist(final int which)
	{
		// which is the long-press id of the song. The dialog lists playlists without the first two
		// built-ins; a tap stores the song in that list, and the create button adds the new list
		// straight into this dialog's adapter.
		View contentView = mInflator.inflate(R.layout.dialog_show_playlist, null);
		
		final ListView li = (ListView)contentView.findViewById(R.id.list);
		final MediaListAdapter adapter = new MediaListAdapter(this, Define.AUDIO_PLAYLIST);

		addPlaylist(true, adapter);

		final Dialog dlg = new Dialog(this, R.style.dialog_progress);
		
		dlg.setContentView(contentView);
		
		li.setAdapter(adapter);

		OnItemClickListener itemClickListener = new OnItemClickListener () {
			public void onItemClick (AdapterView<?> l, View v, int position, long id) {
				addMetadataToPlayListDB(which, (DataEntity)li.getItemAtPosition(position));
				dlg.dismiss();
			}
		};
		li.setOnItemClickListener(itemClickListener);

		Button ibAdd = (Button)contentView.findViewById(R.id.create);
		ibAdd.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				createAudioClass(null, (MediaListAdapter)li.getAdapter());
			}
		});

		Button ibBack = (Button)contentView.findViewById(R.id.back);
		ibBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		
		dlg.show();
	}

	// 此函数有两种用法
	// 如果 isDialogListUI 为 true,则是供 Dialog
	// 如果 isDialogListUI 为 false,则是供正常列表
	private void addPlaylist(boolean isDialogListUI, MediaListAdapter adapter)
	{
		int i = 0;
		// The dialog skips built-ins 0 and 1, so songs can be added only to the later built-ins
		// and to user lists.
		if (isDialogListUI) {
			i = 2;
		}

		// 内置
		for (; i<Define.LIST_PLAYLIST_SUB_ITEM.length; ++i) {
			DataEntity item = new DataEntity();
			item.title = Define.LIST_PLAYLIST_SUB_ITEM[i];
			// Built-in 0 counts every MediaStore audio row; the others count their stored rows.
			// The count is kept in displayname as text.
			if (i != 0) {
				item.displayname = String.valueOf(Database.getInstance().db().dbCN_get_media_count("audio", item.title));
			} else {
				// 最近添加直接获取到所有item的个数
				Cursor c = query(Media.EXTERNAL_CONTENT_URI, 
					new String[] { Media._ID },
					null, null, null);

				if (c != null) {
					item.displayname = String.valueOf(c.getCount());
					c.close();
				} else {
					item.displayname = "0";
				}
			}
			
			adapter.add(item);
		}

		// 自定义
		Cursor c = null;
		try	{
			c = Database.getInstance().db().queryClass();
			if (c != null) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					DataEntity item = new DataEntity();
					item.title = c.getString(c.getColumnIndex("class"));
					item.displayname = String.valueOf(Database.getInstance().db().dbCN_get_media_count("audio", item.title));
					adapter.add(item);
					c.moveToNext();
				}

				// The return inside try still runs the finally block, so the class cursor is
				// closed on every path.
				return;
			}
		} finally {
			if(c != null) {
				c.close();
			}
		}
	}

	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,	String sortOrder) 
	{
		Cursor c = null;
		try {
			// Any exception from the resolver is logged and MyApp.forceExit is called; the method
			// then returns null, which is why every caller checks the cursor.
			c = getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
		} catch (Exception e) {
			Log.e(TAG, "query exception :" + e.toString());

			MyApp.forceExit();
		}

		return c;
	}
	
	private void addOnlineSinger_FromCache()
	{
		// Runs on the UI thread after WorkerGetSongs has filled mCacheSongsList. The header shows
		// the singer name instead of a count.
		if (mCacheSongsList != null) {
			clearListAdapter();
			
			mCurrentType = Define.AUDIO_ONLINE_SINGER_SONGS;
			
			mAdapter = new MediaListAdapter(MediaBrowserList.this, mCurrentType);

			for (int i=0; i<mCacheSongsList.size(); ++i) {
				mAdapter.add(mCacheSongsList.get(i));
			}

			mListView.setAdapter(mAdapter);

			mTxtHeader.setText(mOnlineCurrentSinger);
			mTxtHeaderSubjoin.setText("");
		}
	}
	
	// 从网络获取歌手的歌曲列表
	private void getSongsFromNet(String singer)
	{
		if (!Common.isNetworkAvailable()) {
			showMsg(getResources().getString(R.string.mbl_msg_012));
		} else { 	
			mOnlineCurrentSinger = singer;
		
			String s = Common.getSearchSingerHTTPPath(singer);
			
			// A null search URL does nothing, not even a message.
			if (s != null) {
				showProgressDialog(getResources().getString(R.string.mbl_msg_013), true);
				
				// One worker per activity. Later searches reset it with the new URL, which also
				// clears a stop set by cancelling the dialog.
				if (mWorkerGetSongs == null) {
					mWorkerGetSongs = new WorkerGetSongs(s, this);
				} else {
					mWorkerGetSongs.reset(s);
				}
				
				mApplication.executeRunnable(mWorkerGetSongs);
			}
		}		
	}

	// 进入到在线音乐模式
	public void loadOnlineResources()
	{
		if (!Common.isNetworkAvailable()) {
			showMsg("未连接可用网络");
		} else {
			showProgressDialog(getResources().getString(R.string.mbl_msg_013), true);
			
			// Downloads only while no classes are loaded. Later visits reuse them and close the
			// dialog straight away.
			if (mOnlineClassList.size() == 0) {
				if(mDownloadWorkerMainXml == null) {
					mDownloadWorkerMainXml = new DownloadWorker(Common.getMainXmlUrl(), 
						Common.getMainXmlPath(),
						mHandler,
						MSG_MAIN_XML_SUCCESS, 
						MSG_MAIN_XML_FAILED);
				} else {
					mDownloadWorkerMainXml.reset();
				}
				
				mApplication.executeRunnable(mDownloadWorkerMainXml);
			} else {
				dismissProgressDialog();
				addOnlineRoot();
			}
		}
	}

	public void loadClassFromXml(Element root)
	{
		// Each element child of a k element with a non-empty n attribute becomes a class. Its text
		// is split on '#' into entries stored under that name; for example, text "A#B#C" gives
		// three entries, and a trailing '#' adds no empty one. A child with no text throws, and
		// readMainXML catches it.
		NodeList items = root.getElementsByTagName("k");

		for (int i = 0; i < items.getLength(); i++) {

			Element personNode = (Element)items.item(i);
			NodeList childsNodes = personNode.getChildNodes();

			for (int j = 0; j < childsNodes.getLength(); j++) {
				Node node = childsNodes.item(j);

				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element childNode = (Element)node;

					String name = childNode.getAttribute("n");
					if (name.length() > 0) {
						Log.d("TAG", new StringBuilder("add to class list:").append(name).toString());
						mOnlineClassList.add(new DataEntity(name));

						String value = childNode.getFirstChild().getNodeValue();
						String[] result = Pattern.compile("[#]").split(value);

						ArrayList<DataEntity> list = new ArrayList<DataEntity>();
						if (result != null) {
							for (int z=0; z<result.length; z++) {
								Log.d("TAG", "add to list --001 :" + result[z]);
								list.add(new DataEntity(result[z], null, (String)null));
							}
						}

						Log.e("TAG", new StringBuilder("put to:").append(name).toString());
						mOnlineMapObject.put(name, list);
					}
				}
			}
		}
	}

	// return hostPrefix
	public String loadHostFromXml(Element root)
	{
		String hostPrefix = null;
		NodeList items = root.getElementsByTagName("s");

		for (int i = 0; i < items.getLength(); i++) {
			Element personNode = (Element)items.item(i);
			hostPrefix = personNode.getFirstChild().getNodeValue().toLowerCase();
			
			if (!hostPrefix.startsWith("http://")) {
				hostPrefix = "http://" + hostPrefix.toLowerCase();
			}
		}

		return hostPrefix;
	}

	public void loadSongsFromXml(String hostPrefix, Element root, ArrayList<DataEntity> list, HashMap<String, ArrayList<DataEntity>> cacheMap)
	{
		// Each p element is a group named by its n attribute. Each element child with a non-empty
		// n becomes a song whose path is hostPrefix plus its i attribute, with the l attribute as
		// the third value. With list null, each group gets its own list and is put into cacheMap
		// under its name; with a list given, the songs of all groups go into that one list.
		NodeList items = root.getElementsByTagName("p");
		
		for (int i = 0; i < items.getLength(); i++) {

			Element personNode = (Element)items.item(i);
			String name = personNode.getAttribute("n");
			Log.d("TAG", "002--->get name is:" + name);
			NodeList childsNodes = personNode.getChildNodes();
			ArrayList<DataEntity> tmpList;
			
			if (list == null) {
				tmpList = new ArrayList<DataEntity>();
			} else {
				tmpList = list;
			}
			
			for (int j = 0; j < childsNodes.getLength(); j++) {
				Node node = childsNodes.item(j);

				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element childNode = (Element)node;

					String value = childNode.getAttribute("n");
					if (value.length()>0) {
						Log.d("TAG", "add to list --002 :  class n->" + name + "     n->" + value + "     i->" + childNode.getAttribute("i") + 
							"     l->" + childNode.getAttribute("l"));
						tmpList.add(new DataEntity(value, 
							new StringBuilder(String.valueOf(hostPrefix)).append(childNode.getAttribute("i")).toString(), 
								childNode.getAttribute("l")));
					}
					
					Log.e("TAG", "002--->put to:" + name);
				}
			}
			
			if (cacheMap != null) {
				cacheMap.put(name, tmpList);
			}
		}
	}

	public boolean readMainXML(boolean flag_add_class)
	{
		// flag_add_class adds the fixed classes before parsing, so they come first. Any parse
		// error clears the whole class list and deletes the file, so the next visit downloads
		// again; a missing file just returns false.
		boolean ret = false;

		File file = new File(Common.getMainXmlPath());

		if (!file.exists()) {
			return ret;
		}

		FileInputStream is;

		try	{
			is = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			return ret;
		}

		if (flag_add_class) {
			for (int i=0; i<Define.ONLINE_CLASS.length; ++i) {
				mOnlineClassList.add(new DataEntity(Define.ONLINE_CLASS[i]));
			}
		}

		// 创建一个解析xml的工厂对象
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try	{
			// 解析xml
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document dom = builder.parse(is);
			//从xml中得到root元素
			Element root = dom.getDocumentElement();

			// 01-类别信息
			loadClassFromXml(root);

			// 02-歌曲信息
			String suffixUrl = loadHostFromXml(root);
			if (suffixUrl != null && suffixUrl.length() > 0) {
				loadSongsFromXml(suffixUrl, root, null, mOnlineMapObject);
			}

			ret = true;

		} catch (Exception e) {
			e.printStackTrace();
			Log.d("TAG", e.toString());
			mOnlineClassList.clear();
		}

		try	{
			is.close();
		} catch (IOException e) {
		}

		if (!ret) {
			file.delete();
		}

		return ret;
	}

	private boolean isInOnlineMode()
	{
		// Relies on the online page types being numbered contiguously from AUDIO_ONLINE_ROOT to
		// AUDIO_ONLINE_SINGER_SONGS.
		return (mCurrentType >= Define.AUDIO_ONLINE_ROOT) && (mCurrentType <= Define.AUDIO_ONLINE_SINGER_SONGS);
	}

	// 获取歌手的歌曲列表
	public class WorkerGetSongs implements Runnable
	{
		private String mUrl;
		/**
		 * Set by stop from the UI thread and polled on the worker thread, hence volatile. Once it
		 * is set, no result reaches the UI.
		 */
		private volatile boolean mBreak = false;
        private Activity mRunInActivity;

        public WorkerGetSongs(String url, Activity activity)
        {
			mUrl = url;
			mRunInActivity = activity;
        }
		
		public void stop()
		{
			mBreak = true;
		}

		public void reset(String url)
		{
			mBreak = false;
			mUrl = url;
		}

		public void run()
		{
			// Any exception escaping getSongs is dropped here, and the UI then gets neither a page
			// nor a message.
			try {
				getSongs();
			} catch (Exception e) {
			
			}
		}

		public void getSongs()
		{
			// Download, parse and filling of mCacheSongsList happen here, and the stop flag is
			// checked after opening, after parsing and before posting. Success posts the song
			// page; any failure before that falls through to the error message at the end.
			Log.e("TAG", ">>>-----11111111");
			InputStream is = null;
			try {
				Log.e("TAG", ">>>-----22222222");
				URL url = new URL(mUrl);
				Log.e("TAG", ">>>-----333333333");
				is = url.openStream();
				if (is != null) {
					if (mBreak || Thread.interrupted()) return;
					Log.e("TAG", ">>>-----44444444");
					// 创建一个解析xml的工厂对象
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					Document dom;
					Element root;
					
					try	{
						// 解析xml
						DocumentBuilder builder = factory.newDocumentBuilder();
						dom = builder.parse(is);
						if (mBreak || Thread.interrupted()) return;
						//从xml中得到root元素
						root = dom.getDocumentElement();
					} catch (Exception e) {
						Log.e("TAG", ">>>-----6666666666" + e.toString());
						dom = null;
						root = null;
					}
					
					// mCacheSongsList is cleared in place when it exists, then refilled. Songs
					// load only when the reply names a host, so a reply without one shows an empty
					// song page.
					if (dom != null) {
						String suffixUrl = loadHostFromXml(root);
						
						if (mCacheSongsList != null) {
							mCacheSongsList.clear();
						} else {
							mCacheSongsList = new ArrayList<DataEntity>();
						}
						
						if (suffixUrl != null && suffixUrl.length() > 0) {
							loadSongsFromXml(suffixUrl, root, mCacheSongsList, null);
						}
						
						Log.e("TAG", ">>>-----55555555555");
						if (!mBreak && !Thread.interrupted() && mRunInActivity != null) {
							mRunInActivity.runOnUiThread(new Runnable() {
								public void run() {
									dismissProgressDialog();
									addOnlineSinger_FromCache();
								}
							});
						}
						
						return;
					}
				} else {
					Log.e("TAG", ">>>-----777777777");
				}
			} catch (Exception e) {
				Log.e("TAG", ">>>-----88888888888");
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}

			Log.e("TAG", ">>>-----999999999");
			if (!mBreak && !Thread.interrupted() && mRunInActivity != null) {
				mRunInActivity.runOnUiThread(new Runnable() {
                public void run() {
                	dismissProgressDialog();
					showMsg(
						getResources().getString(R.string.mbl_msg_011));
                }
            });
			}
		}
	}
	
	private void addTask(ObjectInfo info)
	{
		// The checks run in a fixed order and the first failing one picks the message: storage,
		// the running task limit, the same task already running, an unreachable URL, then an
		// earlier successful download whose file still exists.
		ObjectInfo tInfo = Database.getInstance().db().getObject(info.mUrl);
		int nStatus = Define.OBJECT_STATUS_NOT;
		String strFileName = null;
		
		if (tInfo != null) {
			nStatus = tInfo.mStatus;
			strFileName = tInfo.mSaveFileName;
		}

		if(!Common.isExternalDirectoryAvailable()){ 
			showMsg(getResources().getString(R.string.msg_invalid_SDcard));
		}else if (TaskManager.getInstance().getCount() >= Define.TASK_SAME_TIME_MAX) {
			showMsg(getResources().getString(R.string.msg_attain_max_download_count));
		} else if (TaskManager.getInstance().isExist(info)) { 
			showMsg(getResources().getString(R.string.msg_already_downloading));
		} else if (!Common.urlIsAvailable(info.mUrl)) { 
			showMsg(getResources().getString(R.string.msg_invalid_download_information));
		} else if (nStatus == Define.OBJECT_STATUS_SUCCESS && Common.fileExist(strFileName)) { 
			showMsg(getResources().getString(R.string.msg_already_downlaoded));
		} else {
			// 尚未下载，加入任务，然后启动
			showProgressDialog(Common.getString(R.string.msg_adding_to_task), false);
			
			// Links ending in .tep are saved under the display name plus ".mp3", appended directly
			// to the storage path; for example, name "Song" gives the storage path followed by
			// "Song.mp3". Other links get a name from Common.formatFileName.
			if (info.mUrl.endsWith(".tep")) {
				info.mSaveFileName = new StringBuilder(Common.getStoragePath()).append(info.mName).append(".mp3").toString();
			} else {
				info.mSaveFileName = Common.formatFileName(info.mUrl, false);
			}
			
			boolean test = false;
			
			if (test) {
				String testUrl = "http://www.download-host.example/d/file/201101/3f7939b5c078ad3a232362f01fcd1be9.zip";
				info.mUrl = testUrl;
				info.mSaveFileName = new StringBuilder(Common.getStoragePath()).append("9_863798.zip").toString();
			}
			info.mProgress = 0;
			info.mStatus = Define.OBJECT_STATUS_ADD;
			// TaskManager.start runs off the UI thread, and the non-cancelable dialog closes on
			// the UI thread once it returns.
			final ObjectInfo i = info;
			new Thread() { 
				public void run() 
				{ 
					TaskManager.getInstance().start(i);
					MediaBrowserList.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dismissProgressDialog();
						}
					});
				}
			}.start();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		Log.e("TAG", "MediaBrowserList->onKeyDown");
		
		return super.onKeyDown(keyCode, event);
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		Log.e("TAG", "MediaBrowserList->onConfigurationChanged");
		
		super.onConfigurationChanged(newConfig);
	}
	
	public void showSetRingDialog(final DataEntity data)
	{
		// data.id must parse as an integer, as MediaStore ids do. The all option ORs the three
		// RingtoneManager types into one value. Each button closes the dialog and shows the same
		// message.
		View contentView = mInflator.inflate(R.layout.dialog_set_ringtone, null);

		final Dialog dlg = new Dialog(this, R.style.dialog_progress);

		dlg.setContentView(contentView);

		OnClickListener onBtnClick = new OnClickListener() {
			public void onClick(View view) {
				if (view.getId() == R.id.set_to_ringtone) {
					Common.setRingtone(MediaBrowserList.this, Integer.valueOf(data.id), data.path, RingtoneManager.TYPE_RINGTONE);
				} else if (view.getId() == R.id.set_to_alarm) {
					Common.setRingtone(MediaBrowserList.this, Integer.valueOf(data.id), data.path, RingtoneManager.TYPE_ALARM);
				} else if (view.getId() == R.id.set_to_notification) {
					Common.setRingtone(MediaBrowserList.this, Integer.valueOf(data.id), data.path, RingtoneManager.TYPE_NOTIFICATION);
				} else if (view.getId() == R.id.set_to_all) {
					Common.setRingtone(MediaBrowserList.this, Integer.valueOf(data.id), data.path, 
						RingtoneManager.TYPE_RINGTONE | RingtoneManager.TYPE_ALARM | RingtoneManager.TYPE_NOTIFICATION);
				} 
				
				dlg.dismiss();
				showMsg(getResources().getString(R.string.mbl_msg_014));
			}
		};
		
		((Button)contentView.findViewById(R.id.set_to_ringtone)).setOnClickListener(onBtnClick);
		((Button)contentView.findViewById(R.id.set_to_alarm)).setOnClickListener(onBtnClick);
		((Button)contentView.findViewById(R.id.set_to_notification)).setOnClickListener(onBtnClick);
		((Button)contentView.findViewById(R.id.set_to_all)).setOnClickListener(onBtnClick);
		dlg.show();
	}	
	
	public void login(final boolean isBackground)
	{
		// isBackground suppresses the offline message and the busy dialog. An empty field keeps
		// the dialog open with a message. On OK the typed name and password are URL-encoded into
		// the request and stored in mUserInfo with status PROCESSING; WorkerLogin keeps or resets
		// them when the answer arrives.
		if (!Common.isNetworkAvailable()) {
			if (!isBackground) {
				showMsg(getResources().getString(R.string.ui_text_040));
			}
			
		} else {
			View view = mInflator.inflate(R.layout.dialog_user_login, null);

			final EditText etUserName = (EditText)view.findViewById(R.id.edt_username);
			final EditText etPwd = (EditText)view.findViewById(R.id.edt_pwd);
			final Dialog dlg = new Dialog(this, R.style.dialog_progress);
			dlg.setContentView(view);
			
			OnClickListener onBtnClick = new OnClickListener() {
				public void onClick(View view) {
					if (view.getId() == R.id.ok) {
						String eu = etUserName.getText().toString();
						String ew = etPwd.getText().toString();
						
						if (eu.length() == 0) {
							showMsg(getResources().getString(R.string.mbl_msg_016));
							return;
						}
						
						if (ew.length() == 0) {
							showMsg(getResources().getString(R.string.mbl_msg_017));
							return;
						}
						
						if (!isBackground) {
							showProgressDialog(getResources().getString(R.string.mbl_msg_018), false);
						}
						
						final String login_url = String.format("http://www.account-host.example/account/index.php?action=login&sessionId=&username=%s&password=%s", Uri.encode(eu), Uri.encode(ew));							
						
						if (mWorkerLogin == null) {
							mWorkerLogin = new WorkerLogin(login_url, MediaBrowserList.this);
						} else {
							mWorkerLogin.reset(login_url);
						}
						
						// fill data
						mUserInfo.mUserName = eu;
						mUserInfo.mPassword = ew;
						mUserInfo.mStatus = "PROCESSING";
						
						mApplication.executeRunnable(mWorkerLogin);
					} else if (view.getId() == R.id.cancel) {
						// do nothing
					}

					dlg.dismiss();
				}
			};

			((Button)view.findViewById(R.id.ok)).setOnClickListener(onBtnClick);
			((Button)view.findViewById(R.id.cancel)).setOnClickListener(onBtnClick);
			requestInputMethod(dlg);
			dlg.show();
		}
	}
	
	
	public void register()
	{
		// Checks run in order and stop at the first failure: name present, name exactly 11
		// characters, password present, confirmation present, password at least 6 characters, both
		// passwords equal. For example, a 10-character name is rejected before the password is
		// looked at.
		if (!Common.isNetworkAvailable()) {
			showMsg(getResources().getString(R.string.ui_text_040));
		} else {
			View view = mInflator.inflate(R.layout.dialog_user_register, null);

			final EditText etUserName = (EditText)view.findViewById(R.id.edt_username);
			final EditText etPwd = (EditText)view.findViewById(R.id.edt_pwd);
			final EditText etPwdAgain = (EditText)view.findViewById(R.id.edt_pwd_again);
			final Dialog dlg = new Dialog(this, R.style.dialog_progress);
			dlg.setContentView(view);
			
			OnClickListener onBtnClick = new OnClickListener() {
				public void onClick(View view) {
					if (view.getId() == R.id.ok) {
						String eu = etUserName.getText().toString();
						String ew = etPwd.getText().toString();
						String ewa = etPwdAgain.getText().toString();
						
						if (eu.length() == 0) {
							showMsg(getResources().getString(R.string.mbl_msg_016));
							return;
						}
						
						if (eu.length() != 11) {
							showMsg(getResources().getString(R.string.ui_text_037));
							return;
						}
						
						if (ew.length() == 0) {
							showMsg(getResources().getString(R.string.mbl_msg_017));
							return;
						}
						
						if (ewa.length() == 0) {
							showMsg(getResources().getString(R.string.mbl_msg_024));
							return;
						}
						
						if (ew.length() < 6) {
							showMsg(getResources().getString(R.string.mbl_msg_025));
							return;
						}
						
						if (!ew.equals(ewa)) {
							showMsg(getResources().getString(R.string.mbl_msg_026));
							return;
						}
						
						showProgressDialog(getResources().getString(R.string.mbl_msg_027), false);
						
						final String register_url = String.format("http://www.account-host.example/account/index.php?action=signup&sessionId=&username=%s&password=%s&question=&answer=",Uri.encode(eu), Uri.encode(ew));							
						
						if (mWorkerRegister == null) {
							mWorkerRegister = new WorkerRegister(register_url, MediaBrowserList.this);
						} else {
							mWorkerRegister.reset(register_url);
						}
						
						// fill data
						mUserInfo.mUserName = eu;
						mUserInfo.mPassword = ew;
						mUserInfo.mStatus = "PROCESSING";
						
						mApplication.executeRunnable(mWorkerRegister);
					} else if (view.getId() == R.id.cancel) {
					}

					dlg.dismiss();
				}
			};

			((Button)view.findViewById(R.id.ok)).setOnClickListener(onBtnClick);
			((Button)view.findViewById(R.id.cancel)).setOnClickListener(onBtnClick);
			requestInputMethod(dlg);
			dlg.show();
		}
	}
	
	/**
	 * work runs on the executor, and mUrl, mBreak and mRunInActivity come from SoftThread. The
	 * body text returned by parseResultForUser picks the message, and anything but SUCCESS resets
	 * mUserInfo. Only an exception reaches the code after the try, because the try returns after
	 * posting.
	 */
	public class WorkerLogin extends SoftThread
	{
		public WorkerLogin(String url, Activity activity)
		{
			super(url, activity);
		}

		public void work() 
		{
			try {
				InputStream is = Common.getContentStream(mUrl);
				final String result = parseResultForUser(is);
				
				if (!mBreak && !Thread.interrupted() && mRunInActivity != null) {
					mRunInActivity.runOnUiThread(new Runnable() {
						public void run() {
							dismissProgressDialog();
							mUserInfo.mStatus = result;
							
							if (result.equals("SUCCESS")) {
								showMsg(getResources().getString(R.string.mbl_msg_028));
							} else if (result.equals("FAILED")) {
								mUserInfo.reset();
								showMsg(getResources().getString(R.string.mbl_msg_029));
							} else if (result.equals("NOUSER")) {
								mUserInfo.reset();
								showMsg(getResources().getString(R.string.mbl_msg_021));
							} else if (result.equals("WRONGNP")) {
								mUserInfo.reset();
								showMsg(getResources().getString(R.string.mbl_msg_030));
							} else  {
								mUserInfo.reset();
								showMsg(getResources().getString(R.string.mbl_msg_031));
							}
						}
					});
				}

				return;
			} catch (Exception e) {
				Log.e("TAG", "Login worker exception :" + e.toString());
			}
			
			if (!mBreak && !Thread.interrupted() && mRunInActivity != null) {
				mRunInActivity.runOnUiThread(new Runnable() {
					public void run() {
						mUserInfo.reset();
						mUserInfo.mStatus = "FAILED";
						dismissProgressDialog();
						showMsg(getResources().getString(R.string.mbl_msg_015));
					}
				});
			}
		}
	}
	
	/**
	 * Same shape as WorkerLogin, with USERBEING as the extra answer. A successful register keeps
	 * the name and password in mUserInfo, and any other answer resets them.
	 */
	public class WorkerRegister extends SoftThread
	{
		public WorkerRegister(String url, Activity activity)
		{
			super(url, activity);
		}

		public void work() 
		{
			try {
				InputStream is = Common.getContentStream(mUrl);
				final String result = parseResultForUser(is);
				
				if (!mBreak && !Thread.interrupted() && mRunInActivity != null) {
					mRunInActivity.runOnUiThread(new Runnable() {
						public void run() {
							dismissProgressDialog();
							mUserInfo.mStatus = result;
							
							if (result.equals("SUCCESS")) {
								showMsg(getResources().getString(R.string.mbl_msg_019));
							} else if (result.equals("FAILED")) {
								mUserInfo.reset();
								showMsg(getResources().getString(R.string.mbl_msg_020));
							} else if (result.equals("USERBEING")) {
								mUserInfo.reset();
								showMsg(getResources().getString(R.string.mbl_msg_021));
							} else  {
								mUserInfo.reset();
								showMsg(getResources().getString(R.string.mbl_msg_022));
							}
						}
					});
				}
			} catch (Exception e) {
				Log.d("TAG", "register ->" + e.toString());
				
				if (!mBreak && !Thread.interrupted() && mRunInActivity != null) {
					mRunInActivity.runOnUiThread(new Runnable() {
						public void run() {
							mUserInfo.reset();
							mUserInfo.mStatus = "FAILED";
							dismissProgressDialog();
							showMsg(getResources().getString(R.string.mbl_msg_023));
						}
					});
				}
			}
		}
	}
	
	/**
	 * The new password waits in mPasswordT and replaces mPassword only on SUCCESS; mPasswordT is
	 * cleared on every outcome. Unlike login, a failed change leaves the stored name and password
	 * in place.
	 */
	public class WorkerModifyPwd extends SoftThread
	{
		public WorkerModifyPwd(String url, Activity activity)
		{
			super(url, activity);
		}

		public void work() 
		{
			try {
				InputStream is = Common.getContentStream(mUrl);
				final String result = parseResultForUser(is);
				
				if (!mBreak && !Thread.interrupted() && mRunInActivity != null) {
					mRunInActivity.runOnUiThread(new Runnable() {
						public void run() {
							dismissProgressDialog();
							mUserInfo.mStatus = result;
							
							if (result.equals("SUCCESS")) {
								mUserInfo.mPassword = mUserInfo.mPasswordT;
								showMsg(getResources().getString(R.string.mbl_msg_035));
							} else if (result.equals("FAILED")) {
								showMsg(getResources().getString(R.string.mbl_msg_036));
							} else  {
								showMsg(getResources().getString(R.string.mbl_msg_022));
							}
							
							mUserInfo.mPasswordT = null;
						}
					});
				}
			} catch (Exception e) {
				if (!mBreak && !Thread.interrupted() && mRunInActivity != null) {
					mRunInActivity.runOnUiThread(new Runnable() {
						public void run() {
							mUserInfo.mPasswordT = null;
							mUserInfo.mStatus = "FAILED";
							dismissProgressDialog();
							showMsg(getResources().getString(R.string.mbl_msg_023));
						}
					});
				}
			}
		}
	}
	
	public String parseResultForUser(InputStream is)
	{
		// Reads the element children of each result element: sessionId is stored in mUserInfo from
		// the calling worker thread, and body becomes the return value, the last one winning. It
		// returns FAILED for a null stream, a parse error or a reply without body, and it closes
		// the stream itself.
		String ret = "FAILED";
		if (is != null) {
			// 创建一个解析xml的工厂对象
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			
			try	{
				// 解析xml
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document dom = builder.parse(is);
					//从xml中得到root元素
					Element root = dom.getDocumentElement();

					NodeList items = root.getElementsByTagName("result");

					for (int i = 0; i < items.getLength(); i++) {

						Element personNode = (Element)items.item(i);
						NodeList childsNodes = personNode.getChildNodes();

						for (int j = 0; j < childsNodes.getLength(); j++) {
							Node node = childsNodes.item(j);

							if (node.getNodeType() == Node.ELEMENT_NODE) {
								String nodeName = node.getNodeName();
								String value = ((Element)node).getFirstChild().getNodeValue();

								if (nodeName.equals("title")) {
									Log.e("TAG", new StringBuilder("title node value is ->").append(value).toString());
								} else if (nodeName.equals("sessionId")) {
									Log.e("TAG", "sessionID received");
									
									mUserInfo.mSessionId = value;
								} else if (nodeName.equals("body")) {
									ret = value;
									
									Log.e("TAG", new StringBuilder("body node value is ->").append(value).toString());
								}
							}
						}
					}
			} catch (Exception e) {
				Log.e("TAG", e.toString());
			}
			
			try	{
				is.close();
			} catch (IOException e) {
			}
		}
		
		return ret;
	}

	public void modifyPwd()
	{
		// Compares the old password with mUserInfo.mPassword, so it needs a logged-in user; the
		// menu offers it only when a user name is set. The session id from the last login goes
		// into the request.
		if (!Common.isNetworkAvailable()) {
			showMsg(getResources().getString(R.string.ui_text_040));
		} else {
			View view = mInflator.inflate(R.layout.dialog_user_modify_pwd, null);

			final EditText etPwdOld = (EditText)view.findViewById(R.id.edt_pwd_old);
			final EditText etPwd = (EditText)view.findViewById(R.id.edt_pwd);
			final EditText etPwdAgain = (EditText)view.findViewById(R.id.edt_pwd_again);
			final Dialog dlg = new Dialog(this, R.style.dialog_progress);
			dlg.setContentView(view);
			
			OnClickListener onBtnClick = new OnClickListener() {
				public void onClick(View view) {
					if (view.getId() == R.id.ok) {
						String ewo = etPwdOld.getText().toString();
						String ew = etPwd.getText().toString();
						String ewa = etPwdAgain.getText().toString();
						
						if (ewo.length() == 0) {
							showMsg(getResources().getString(R.string.mbl_msg_032));
							return;
						}
						
						if (ew.length() == 0) {
							showMsg(getResources().getString(R.string.mbl_msg_033));
							return;
						}
						
						if (ewa.length() == 0) {
							showMsg(getResources().getString(R.string.mbl_msg_024));
							return;
						}
						
						// mUserInfo.mPassword is non-null here only because the logged-in layout
						// is the one that offers this dialog.
						if (!mUserInfo.mPassword.equals(ewo)) {
							showMsg(getResources().getString(R.string.mbl_msg_034));
							return;
						}
						
						if (ew.length() < 6) {
							showMsg(getResources().getString(R.string.mbl_msg_025));
							return;
						}
						
						if (!ew.equals(ewa)) {
							showMsg(getResources().getString(R.string.mbl_msg_026));
							return;
						}
						
						showProgressDialog(getResources().getString(R.string.mbl_msg_013), false);
						
						final String modify_pwd_url = String.format("http://www.account-host.example/account/index.php?action=updpw&sessionId=%s&username=%s&password=%s&password2=%s", 
							mUserInfo.mSessionId, Uri.encode(mUserInfo.mUserName), Uri.encode(ewo), Uri.encode(ew));							
						
						if (mWorkerModifyPwd == null) {
							mWorkerModifyPwd = new WorkerModifyPwd(modify_pwd_url, MediaBrowserList.this);
						} else {
							mWorkerModifyPwd.reset(modify_pwd_url);
						}
						
						// fill data
						mUserInfo.mPasswordT = ew;
						mUserInfo.mStatus = "PROCESSING";
						
						mApplication.executeRunnable(mWorkerModifyPwd);
					} else if (view.getId() == R.id.cancel) {
					}

					dlg.dismiss();
				}
			};

			((Button)view.findViewById(R.id.ok)).setOnClickListener(onBtnClick);
			((Button)view.findViewById(R.id.cancel)).setOnClickListener(onBtnClick);
			requestInputMethod(dlg);
			dlg.show();
		}
	}
	
	private void _deleteFile(DataEntity obj)
	{
		// 删除文件，以及更新UI
		if (Common.deleteFile(obj.path, this)) {
			mAdapter.remove(obj);
			int n = mAdapter.getCount();
			mTxtHeader.setText(String.format(Define.CAPTION_LIST_PAGE_HEADER[0], n));
		}
	}
	
}
