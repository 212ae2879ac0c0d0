/*
 * Holds shared constants: menu and caption text, numeric codes for object, task and event states,
 * kinds of audio list, server URL templates and reply tokens, and MediaStore column sets. getUri
 * and getColumns both take the AUDIO_* kind values. getUri maps a few of them to content URIs and
 * returns null for the rest. getColumns uses the value directly as an index into a five-row table,
 * so it accepts only 0 to 4.
 */
package com.project.mediacenter.common;

import android.net.Uri;
import android.provider.MediaStore;

public class Define {

	/**
	 * Unlike the other values it is not final, so any assignment changes it for every reader.
	 */
	public static int REQUEST_CODE = 10;
	
	/**
	 * 1024 * 4 gives 4096 bytes.
	 */
	public static final int BUFFER_SIZE = 1024 * 4;
	
	public static final String PACKAGE_NAME = "mediacenter_kxMusic.apk";
	
	public static final String UPDATE_FILE = "http://www.mediacenter.example/down/update.xml";

    public static final String TEMP_FILE_SUFFIX = ".mcp";
    public static final String FILE_SAVE_PATH = "/kx_Live";

    public static final String MENU_ITEM_PLAYER = "播放器";
	
	public static final String MENU_ITEM_QUIT = "退出";
	
	public static final String MENU_ITEM_UPDATE = "检测更新";
	
	public static final String MENU_ITEM_RECOMMEND = "推荐好友";
	
	public static final String MENU_ITEM_FEEDBACK = "意见反馈";
	
	public static final String MENU_ITEM_ABOUT = "关于";
	
	public static final String MENU_ITEM_PLAY_LIST_ADD = "添加列表";
	
	public static final String MENU_ITEM_PLAY_LIST_CLEAR = "清空列表";
	
	/**
	 * The object status codes (1000–1007), event codes (2000–2005) and task status codes
	 * (3000–3003) do not overlap, so a single int can be told apart by its range.
	 */
	public static final int OBJECT_STATUS_NORMAL = 1000;
	
	public static final int OBJECT_STATUS_ADD = 1001;
	
	public static final int OBJECT_STATUS_DOWNLOAD = 1002;
	
	public static final int OBJECT_STATUS_FAILED = 1003;
	
	public static final int OBJECT_STATUS_SUCCESS = 1004;
	
	public static final int OBJECT_STATUS_INTERRUPT = 1005;
	
	public static final int OBJECT_STATUS_REMOVE = 1006;
	public static final int OBJECT_STATUS_NOT = 1007;
	
	public static final int TASK_STATUS_PENDING = 3000;
	
	public static final int TASK_STATUS_RUNNING = 3001;
	
	public static final int TASK_STATUS_FINISHED = 3002;
	
	public static final int TASK_STATUS_INTERRUPTED = 3003;
	
	public static final int TASK_SAME_TIME_MAX = 5;
	
    public static final String PROMPT_DEFINE_CLASS_LONG_CLICK_LIST = "长按自定义列表项可操作";
    
    public static final int EVENT_START   = 2000;
    public static final int EVENT_REMOVE   = 2001;
    public static final int EVENT_FINISHED = 2002;
    public static final int EVENT_STOP    = 2003;
    public static final int EVENT_RESTART = 2004;
    public static final int EVENT_ADD = 2005;
    
    /**
     * AUDIO_TL_AUDIO through AUDIO_PLAYLIST (0–4) are the only kind values that are valid row
     * indices for getColumns.
     */
    public static final int AUDIO_TL_AUDIO = 0;
	public static final int AUDIO_ALL = 1;
	public static final int AUDIO_ALBUM = 2;
	public static final int AUDIO_ARTIST = 3;
	public static final int AUDIO_PLAYLIST = 4;
	public static final int AUDIO_FOLDER = 5; //文件夹列表
	public static final int AUDIO_DOWNLOAD_DIR = 6; //下载歌曲列表
	
	public static final int AUDIO_PLAYLIST_RECENTLY = 7;
	public static final int AUDIO_PLAYLIST_FAVORITE = 8;
	
    /**
     * The detail kinds (102–104), AUDIO_ROOT and the online and player kinds are all past the end
     * of the column table, so getColumns cannot take them.
     */
    public static final int AUDIO_ALBUM_DETAIL = 102;
    public static final int AUDIO_ARTIST_DETAIL = 103;
    public static final int AUDIO_PLAYLIST_DETAIL = 104;
    
    public static final int AUDIO_ROOT = 100;
	
	public static final int AUDIO_ONLINE_ROOT = 30;
	public static final int AUDIO_ONLINE_SINGER = 31;
	public static final int AUDIO_ONLINE_SONGS = 32;
	public static final int AUDIO_ONLINE_SINGER_SONGS = 60;
	
	
	public static final int AUDIO_PLAYER_ACTIVITY_LIST = 120;
	public static final int AUDIO_RECENTLY_ADD = 121;
	
	/**
	 * PUT_PAR_NAME is the first key, "TITLE".
	 */
	public static final String LIST_ITEMS_KEY[] = new String[]{"TITLE", "DESCRIPTION"};
	
    public static final String PUT_PAR_NAME = LIST_ITEMS_KEY[0];
	
	/**
	 * Row 0 is empty; rows 1 to 4 are the projections for all media, albums, artists and playlist
	 * members, in that order.
	 */
	private static final String[][] MEDIA_SHOW_IN_LIST_COLS = new String[][]{
		
			new String[]{},
            new String[]{
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.SIZE,
                    MediaStore.Audio.Media.DATE_MODIFIED,
                    
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.TRACK,
                    MediaStore.Audio.Media.YEAR,
                    MediaStore.Audio.Media.MIME_TYPE,
                    MediaStore.Audio.Media.ALBUM_ID,
            },
            
            new String[]{
            		MediaStore.Audio.Albums._ID,
            		MediaStore.Audio.Albums.ALBUM,
            		MediaStore.Audio.Albums.ALBUM_KEY,
            		MediaStore.Audio.Albums.FIRST_YEAR,
            		MediaStore.Audio.Albums.LAST_YEAR,
            		MediaStore.Audio.Albums.ARTIST,
            		
            		MediaStore.Audio.Albums.ALBUM_ART,
            		MediaStore.Audio.Albums.NUMBER_OF_SONGS,
            		
            },
            
            new String[]{
            		MediaStore.Audio.Artists._ID,
            		MediaStore.Audio.Artists.ARTIST,
            		MediaStore.Audio.Artists.ARTIST_KEY,
            		MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
            		MediaStore.Audio.Artists.NUMBER_OF_TRACKS,
            		
            },
            
            new String[] {
            	MediaStore.Audio.Playlists.Members._ID,
    	    	MediaStore.Audio.Playlists.Members.AUDIO_ID,
    	    	MediaStore.Audio.Playlists.Members.ALBUM_ID,
    		    MediaStore.Audio.Playlists.Members.TITLE,
    		    MediaStore.Audio.Playlists.Members.ARTIST,
    		    MediaStore.Audio.Playlists.Members.DATA
            },
	    
	};
	
	/**
	 * The same columns in the same order as row 1 of the table, so a cursor column index means the
	 * same thing for both projections.
	 */
	public static final String MEDIA_DETAIL_COLS[] = new String[] {
		MediaStore.Audio.Media._ID,
		MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.DISPLAY_NAME,
        MediaStore.Audio.Media.SIZE,
        MediaStore.Audio.Media.DATE_MODIFIED,
        
        MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Media.ARTIST,
        MediaStore.Audio.Media.DURATION,
        MediaStore.Audio.Media.DATA,
        MediaStore.Audio.Media.TRACK,
        MediaStore.Audio.Media.YEAR,
        MediaStore.Audio.Media.MIME_TYPE,
        MediaStore.Audio.Media.ALBUM_ID,
    };
	
	/**
	 * Four play modes in this order: sequential, repeat one, repeat all, shuffle.
	 */
	public static final String PLAY_MODE_PROMPT[] = new String[]{
		"顺序播放",
		"单曲重复",
		"全部重复",
		"随机播放",
	};
	
	public static final String PROMPT_LONG_CLICK_LIST = "长按列表项可操作";
	
	public static final String CAPTION_MAIN = "音乐库";
	
	public static final String CAPTION_ONLINE = "在线音乐库";
	
	/**
	 * Six titles at positions 0–5, the same range as AUDIO_TL_AUDIO through AUDIO_FOLDER; the
	 * description array below has a seventh entry at 6, the value of AUDIO_DOWNLOAD_DIR.
	 */
	public static final String CAPTION_TOP_HEADER_TITLE[] = new String[]{
		"本地媒体库",
		"全部音乐",
		"唱片集",
		"艺术家",
		"播放列表",
		"文件夹列表"
	};
	
	public static final String CAPTION_TOP_HEADER_TITLE_DESC[] = new String[]{
		"",
		"显示设备存储卡中所有自动扫描的媒体文件列表",
		"按《唱片集》分类显示设备存储卡中所有扫描出来的类别列表",
		"按《艺术家》分类显示设备存储卡中所有扫描出来的类别列表",
		"显示系统维护列表《最近添加》《最近播放》《我的最爱》与自定义列表（可由用户手工创建）",
		"按文件夹方式浏览存储卡中的目录结构与媒体文件",
		"显示当前软件下载的媒体文件"
	};
	
	/**
	 * Format templates for String.format; position 1 is empty, and position 5 needs two arguments,
	 * folder count first and then song count.
	 */
	public static final String CAPTION_LIST_PAGE_HEADER[] = new String[]{
		"共有%s首歌曲",
		"",
		"共有%s张专辑",
		"共有%s位艺术家",
		"共有%s个列表",
		"共有%s个文件夹与%s首歌曲"
	};
	
	/**
	 * Each of these two headers takes a single count argument.
	 */
	public static final String CAPTION_LIST_PAGE_HEADER_DOWNLOADING = "共有%s个任务未下载完成";
	
	public static final String CAPTION_LIST_PAGE_HEADER_DOWNLOADED = "共有%s个任务下载成功";
	
	/**
	 * The three system-maintained playlists: recently added, recently played and favorites.
	 */
	public static final String LIST_PLAYLIST_SUB_ITEM[] = new String[]{
		"最近添加",
		"最近播放",
		"我的最爱",
	};
	
	public static final String ONLINE_CLASS[] = new String[] {
		"热门歌曲",
		"最新金曲",
		"歌手排行",
	};
	
	/**
	 * Each template is filled with String.format in placeholder order: login and register take
	 * username then password with an empty sessionId, logout takes only the session, and password
	 * change takes session, username and the password twice.
	 */
	public static final String NT_OP_INSTALL = "http://www.mediacenter.example/cms/install.php?installid=%s";
	
	public static final String NT_OP_FEEDBACK = "http://mediacenter.example/cms/feedback.php?mobile=%s&version=%s&feedback=%s";
	
	public static final String USER_OP_LOGIN = "http://www.mediacenter.example/account/index.php?action=login&sessionId=&username=%s&password=%s";
	
	public static final String USER_OP_REGISTER = "http://www.mediacenter.example/account/index.php?action=signup&sessionId=&username=%s&password=%s&question=&answer=";
	
	public static final String USER_OP_QUIT = "http://www.mediacenter.example/account/index.php?action=logout&sessionId=%s";
	
	public static final String USER_OP_MODIFY_PWD = "http://www.mediacenter.example/account/index.php?action=updpw&sessionId=%s&username=%s&password=%s&password2=%s";
	
	public static final String USER_OP_FORGET_PWD = "http://www.mediacenter.example/account/index.php?action=repass&sessionId=%s&username=%s";
	
	/**
	 * Reply tokens are plain strings, so they have to be compared with equals.
	 */
	public static final String USER_STATUS_SUCCESS = "SUCCESS";
	
	public static final String USER_STATUS_FAILED = "FAILED";
	
	public static final String USER_STATUS_ILLEGAL = "ILLEGAL";
	
	public static final String USER_STATUS_USERBEING = "USERBEING";
	
	public static final String USER_STATUS_WRONGNP = "WRONGNP";
	
	public static final String USER_STATUS_NOLOGIN = "NOLOGIN";
	
	public static final String USER_STATUS_INCOMPLETE = "INCOMPLETE";
	
	public static final String USER_STATUS_QUESTION = "QUESTION";
	
	public static final String USER_STATUS_NOQUESTION = "NOQUESTION";
	
	public static final String USER_STATUS_PROCESSING = "PROCESSING";
	
	public static final String USER_STATUS_NOUSER = "NOUSER";
	
	/**
	 * Only AUDIO_ALL, AUDIO_ALBUM and AUDIO_ARTIST map to an external content URI; for example
	 * getUri(2) gives the albums URI, while any other kind, AUDIO_PLAYLIST included, returns null.
	 */
	public static Uri getUri(int type) {
		Uri uri = null;
		switch(type) {
			case AUDIO_ALL:
				uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		        break;
			
			case AUDIO_ALBUM:
				uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
				break;
			
			case AUDIO_ARTIST:
				uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
				break;
		
		}
		
		return uri;
	}
	
	/**
	 * Returns the shared row itself with no bounds check: getColumns(3) gives the five artist
	 * columns, getColumns(5) throws ArrayIndexOutOfBoundsException, and a caller that writes into
	 * the returned array changes it for every other caller.
	 */
	public static String[] getColumns(int type) {
		return MEDIA_SHOW_IN_LIST_COLS[type];
	}
}
