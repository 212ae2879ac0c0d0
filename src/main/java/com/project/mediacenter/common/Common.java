/*
 * Static helpers for a media app: device and network checks, external-storage paths, string
 * formatting for sizes, durations and percentages, MediaStore and settings access, and HTTP
 * requests that feed an XML result parser. Most methods reach the application context through
 * MyApp.getContent(), so that context must exist before they are called. Storage paths all derive
 * from getStoragePath(), which later helpers extend with file names. A first-run report goes
 * checkFirst → readFirst → TJ (background thread) → getContentStream → parseHttpResult →
 * writeFirst, and the marker file written at the end stops later reports.
 */
package com.project.mediacenter.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.project.mediacenter.MyApp;
import com.project.mediacenter.R;
import com.project.mediacenter.player_audio.AudioPlayerActivity;
import com.project.mediacenter.player_video.VideoPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class Common
{
    private Common()
    {
        
    }
    
    /**
     * Codes returned by getSchemeType; isStreamBuffer treats the two browser codes as streamed
     * sources.
     */
    public static final int SCHEME_TYPE_UNKNOWN = 0 ;
    public static final int SCHEME_TYPE_FILE = 1 ;
    public static final int SCHEME_TYPE_BROWSER = 2 ;
    public static final int SCHEME_TYPE_BROWSER_RTSP = 3 ;

    static public boolean mIsInitialized = false;
    
    /**
     * Log tag for the methods that pass TAG; several other methods log under the literal "TAG" or
     * UpdatePackage.TAG instead.
     */
    static public String TAG = "Common";
    
    /**
     * Resolves a string resource id through the application context, so it works without an
     * Activity at hand.
     */
    public static String getString ( int id)
    {
        return MyApp.getContent().getResources().getString( id ) ;
    }
    
    /**
     * Returns true when any network reported by ConnectivityManager is CONNECTED. Every network is
     * checked and logged, not just the first match. A null manager or a null network array gives
     * false.
     */
    public static boolean isNetworkAvailable()
    {
        ConnectivityManager cm = (ConnectivityManager)MyApp.getContent().getSystemService( MyApp.getContent().CONNECTIVITY_SERVICE );
        if( null == cm )
        {
            Log.v( TAG, "couldn't get connectivity manager" );
        }
        else
        {
            NetworkInfo[] info = cm.getAllNetworkInfo();

            if ( null != info )
            {
                boolean result = false ;
                // The loop does not stop at the first connected network, so each connected type
                // gets logged before the method returns true.
                for (int i = 0; i < info.length; i++)
                {
                    if( NetworkInfo.State.CONNECTED == info[i].getState() )
                    {
                        Log.v( TAG, "network is available and name is ->" + info[i].getTypeName() );
                        result = true ;
                    }
                }
                return result ;
            }
        }

        Log.v( TAG, "network is not available" );
        return false ;
    }
    
    /**
     * Only MEDIA_MOUNTED counts as available; a read-only mount or a removed card gives false, so
     * callers can assume the storage is writable.
     */
    public static boolean isExternalAvailable()
    {
        //判断当前是否可读写
        String state = Environment.getExternalStorageState();
        
        return Environment.MEDIA_MOUNTED.equals( state ) ;
    }
    
    /**
     * Returns true when storage is mounted and the app directory from getStoragePath() exists or
     * can be created. Callers can then write files straight under that path.
     */
    public static boolean isExternalDirectoryAvailable()
    {
        boolean result = false;
        if( true == isExternalAvailable() )
        {
            File file = new File( getStoragePath() );
            result = file.exists();
            
            //if the file is not exist,then create it.
            if( false == result )
            {
                result = file.mkdirs() ;
                result = result || file.mkdirs() ;
            }
        }
        
        return result ;
    }
    
    /**
     * Returns free bytes as block size times available blocks, e.g. 4096-byte blocks × 1000 free =
     * 4096000. The result is 0 when storage is not mounted. It also shows a toast with total, used
     * and free sizes, so call it where a Toast can be shown.
     */
    public static long externalStorageAvailableSize()
    {
        long availSize = 0;
        if ( isExternalAvailable() )
        {
            //得到存储卡目录
            File sdcardFile = Environment.getExternalStorageDirectory();
            
            //获得存储卡统计信息
            StatFs statFs = new StatFs( sdcardFile.getPath() );
            
            //每个block 占字节数  
            long blockSize = statFs.getBlockSize();
            
            //block总数
            long totleBlockCount = statFs.getBlockCount();
            
            //剩余的block数量
            long availBlockCount = statFs.getAvailableBlocks();
            
            //计算总大小
            long mTotalSize = blockSize * totleBlockCount;
            //计算已使用的大小
            long mUsedSize = ( totleBlockCount - availBlockCount ) * blockSize;
           
            // The product is computed in long, so a large card does not overflow as an int would.
            availSize = blockSize * availBlockCount;
            
            //显示可用空间
            String showInf = "mTotalSize:" + formatSizeShow( mTotalSize ) + "mUsedSize:" + formatSizeShow( mUsedSize ) +
                            "mAvailableSize:" + formatSizeShow( blockSize * availBlockCount );
            showMsg( showInf );
        }
        
        return availSize ;
    }
    
    /**
     * Returns the absolute path of the package file on the storage root, or null when storage is
     * not mounted. Callers must check for null before opening it.
     */
    public static String packageFilePath()
    {
        //判断当前是否可读写
        String state = Environment.getExternalStorageState();
        if( Environment.MEDIA_MOUNTED.equals( state ) )
        {
            return Environment.getExternalStorageDirectory() + "/169x_kxMusic.apk" ;
        }
        
        return null ;
    }
    
    public static String getFileName( String url )
    {
        String fileName = null ;
        if( null == url )
        {
            fileName = url;
        }
        else
        {
            int index = url.lastIndexOf( "/" );
            if( index > 0 )
            {
                fileName = url.substring( index + 1 );
            }
        }
        
        return fileName ;
    }
    
    /**
     * Returns the suffix from the last '.' onward, dot included, e.g. "x/song.mp3" gives ".mp3".
     * The result is null when there is no dot, when the dot is the first character, or when the
     * input is null.
     */
    public static String getExpandedName( String url )
    {
        String expName = null ;
        if( null == url )
        {
            expName = url;
        }
        else
        {
            int index = url.lastIndexOf( "." );
            if( index > 0 )
            {
                expName = url.substring( index );
            }
        }
        
        return expName ;
    }
    
    /**
     * Formats the current local time with Android's DateFormat; formatFileName uses it as a
     * timestamp file name when random is set.
     */
    public static String formatDateTime()
    {
        return DateFormat.format("yyyy-MM-dd kk:mm:ss", Calendar.getInstance()  )  .toString();
    }
    
    /**
     * Builds a full path under getStoragePath(). With random set and a '.' after position 0, the
     * name is a timestamp plus the original extension, e.g. ".../kx_Live/<timestamp>.mp3".
     * Otherwise the name is whatever getFileName extracts from the URL. A null or empty URL gives
     * null.
     */
    public static String formatFileName( String downloadUrl, boolean random ) 
    {
        String fileName = null ;
        if( ( null == downloadUrl ) || ( 0 == downloadUrl.length() ) )
        {
            fileName = null;
        }
        else
        {
            //获得扩展名的位置
            int index = downloadUrl.lastIndexOf( "." );
            if( ( 0 < index ) && ( true == random ) )
            {
                String name = formatDateTime() + downloadUrl.substring( index );
                fileName = getStoragePath() + name ;
            }
            else
            {
                String name = getFileName( downloadUrl );
                fileName = getStoragePath() + name ;
            }
        }
        
        return fileName ;
    }

    public static void clearTempFile()
    {
    }
    
    /**
     * Returns true only for a non-null name whose file exists; a null name gives false instead of
     * throwing.
     */
    static public boolean fileExist( String fileName )
    {
        boolean result = false;
        
        if( null != fileName )
        {
            Log.v( UpdatePackage.TAG, "file name is:" + fileName );
            File f = new File(fileName);
            result = f.exists();
        }
        
        return result ;
    }
    
    /**
     * Tests for the ".mcp" temporary suffix. A name of length 4 or less, including ".mcp" itself,
     * gives false because there must be something before the suffix. fileName must not be null,
     * since length() is called without a check.
     */
    static public boolean hasTempSuffix( String fileName )
    {
        boolean result = false;
        if ( fileName.length() <=  ".mcp".length() )
        {
            result = false ;
        }
        else
        {
            String temp = fileName.substring(  fileName.length() - ".mcp".length() );
            result = temp.equals(  ".mcp" );
        }
        
        return result;
    }
    
    /**
     * Strips one ".mcp" suffix when hasTempSuffix accepts it, e.g. "a.mp3.mcp" gives "a.mp3"; any
     * other name is returned unchanged.
     */
    static public String removeFileSuffix( String fileName )
    {
        String result = fileName ;
        if ( true == hasTempSuffix( fileName ) )
        {
            result = fileName.substring( 0, fileName.length() - ".mcp".length() );
        }
        
        return result ;
    }
    
    /**
     * Appends ".mcp" only when it is not already there, so calling it twice still gives
     * "a.mp3.mcp", not a doubled suffix.
     */
    static public String addFileSuffix( String fileName )
    {
        String result = fileName ;
        
        if( false == hasTempSuffix( fileName ) )
        {
            result += ".mcp" ;
        }
        
        return result ;
    }
    
    static public boolean urlIsAvailable( String strUrl) 
    {
        try 
        {
            URL url = new URL(strUrl);
            String filepath = url.getFile();
            if ( ( null != filepath )  && ( 0 < filepath.length() ) )
            {
                return true ;
            } 
        } 
        catch (MalformedURLException e) 
        {
        }
        return false ;
    }
    
    /**
     * Formats milliseconds as mm:ss, or h:mm:ss once the duration reaches an hour. A leading '-'
     * is added when elapsed is false, for a remaining-time display. Example: 3725000 ms gives 3725
     * s, then 62 minutes and 5 seconds, then 1 hour and 2 minutes, so "1:02:05" or "-1:02:05".
     * 65000 ms gives "01:05", and 0 gives "00:00".
     */
    static public String getDurationTimeString( int durationMs, boolean elapsed )
    {
        int totalSeconds = 0;
        int seconds = 0;
        int minutes = 0;
        int hours = 0;
        
        if( durationMs == 0 )
        {
            
        }
        else
        {
            totalSeconds = durationMs / 1000;
            if( totalSeconds == 0 )
            {
                
            }
            else
            {
                minutes = totalSeconds / 60;
            }
            
            // Hours are derived from total minutes before minutes is reduced modulo 60; doing it
            // in the other order would always give zero hours.
            seconds = totalSeconds % 60;
            hours = minutes / 60;
            minutes = minutes % 60;
        }

        
        if( hours == 0 )
        {
            if( elapsed )
            {
                return String.format("%02d:%02d"
                        , minutes, seconds
                        );
            }
            else
            {
                return String.format("-%02d:%02d"
                        , minutes, seconds
                        );
            }
        }
        else
        {
            if( elapsed )
            {
                return String.format("%d:%02d:%02d"
                        , hours, minutes, seconds
                        );
            }
            else
            {
                return String.format("-%d:%02d:%02d"
                        , hours, minutes, seconds
                        );
            }
        }
    }

    /**
     * Picks the largest unit that keeps the value at 1 or more, with at most two decimals. For
     * example, 500 gives "500 B", 1536 gives "1.5 K" and 3145728 gives "3 M". Megabytes is the top
     * unit, so 2 GB shows as "2048 M".
     */
    static public String formatSizeShow( long size )
    {
        double sizeInK = size / 1024D ;
        
        String sizeShow = null ;
        if( sizeInK < 1 )
        {
            sizeShow = String.valueOf( size );
            sizeShow += " B" ;
            
            return sizeShow ;
        }
        
        DecimalFormat formatter = new DecimalFormat( "#.##" );
        double sizeInM = sizeInK / 1024D ;
        if( sizeInM < 1 )
        {
           sizeShow = formatter.format( sizeInK );
           sizeShow += " K" ;
           
           return sizeShow ;
        }
        
        sizeShow = formatter.format( sizeInM );
        sizeShow += " M" ;
        
        return sizeShow ;
    }
    
    /**
     * Always formats as hh:mm:ss with two-digit hours for inputs under 100 hours. Example: 3725
     * gives hour 1, 125 s left, minute 2, second 5, so "01:02:05".
     */
    static public String formatTimeShow( int timeInSecond )
    {
        String timeShow = null ;
        
        //计算小时
        int hour = timeInSecond / 3600 ;
        int secondsInHour = timeInSecond - hour * 3600 ;
        
        int minute = secondsInHour / 60 ;
        int second = timeInSecond % 60 ;
        
        timeShow = String.format( "%02d:%02d:%02d", hour, minute, second );
        
        return timeShow ;
    }
    
    /**
     * Gives a whole percentage truncated toward zero, capped at 100, e.g. 50 of 200 gives "25 %"
     * and 250 of 200 gives "100 %". A totalSize of 0 or less gives "0 %", which avoids dividing by
     * zero.
     */
    static public String formatPercent( long curSize, long totalSize )
    {
        String percent = null ;
        if( totalSize > 0 )
        {
           double current = 1.0*curSize ;
           double total = 1.0*totalSize ;
           double p = current / total ;
           long percentValue = (long)(100*p ) ;
           if( percentValue > 100 )
           {
               percentValue = 100 ;
           }
           percent = String.valueOf( percentValue ) + " %" ;
        }
        else
        {
            percent = "0 %" ;
        }
        
        return percent ;
    }
    
    /**
     * Turns a storage path into the shorter form shown to users, keeping only the file name after
     * the fixed display prefix. It returns null for null or empty input, or when getFileName finds
     * no name.
     */
    static public String formatDisplayFilePath( String systemFilePath )
    {
		String userFilePath = null;
		if( null == systemFilePath || 0 == systemFilePath.length() )
		{
			userFilePath = null ;
		}
		else
		{
			String fileName = getFileName( systemFilePath );
			userFilePath = "SDCard/kx_Live/" + fileName ;
		}
		
		return userFilePath ;
    }
    
    /**
     * Shows a short toast through the application context, so it needs a thread that can post a
     * Toast.
     */
    static public void showMsg( String msg )
    {
        Toast.makeText( MyApp.getContent(), msg, Toast.LENGTH_SHORT ).show();
    }
    
    static public boolean isOnline( String url ) 
    {
        if( url.toLowerCase().startsWith( "http" ) )
        {
            return true ;
        }
        if( url.toLowerCase().startsWith( "rtsp" ) )
        {
            return true ;
        }
        
        return false ;
    }
    
    /**
     * Returns true for the two browser scheme codes; the result depends entirely on what
     * getSchemeType returns for the given string.
     */
    static public boolean isStreamBuffer( String url )
    {
        int type = getSchemeType( url ) ;
        
        if( ( Common.SCHEME_TYPE_BROWSER == type ) ||
            ( Common.SCHEME_TYPE_BROWSER_RTSP == type ) )
        {
            return true ;
        }
        
        return false ;
    }
    
    /**
     * Compares the whole lowercased string with the scheme names, so only a bare scheme such as
     * "HTTP" or "rtsp" is matched. Null and anything else give SCHEME_TYPE_UNKNOWN.
     */
    static public int getSchemeType( String url ) 
    {
        if (url == null) 
        {
            return SCHEME_TYPE_UNKNOWN;
        }

        if ("file".equals(url.toLowerCase())) 
        {
            return SCHEME_TYPE_FILE;
        } 
        else if ("http".equals(url.toLowerCase())) 
        {
            return SCHEME_TYPE_BROWSER;
        } 
        else if ("rtsp".equals(url.toLowerCase())) 
        {
            return SCHEME_TYPE_BROWSER_RTSP;
        } 
        else 
        {
            return SCHEME_TYPE_UNKNOWN;
        }
    }
    
    /**
     * The path ends with '/', so callers append file names directly, e.g. getMainXmlPath gives
     * ".../kx_Live/M.xml".
     */
    static public String getStoragePath()
    {
        return Environment.getExternalStorageDirectory() + "/kx_Live/" ;
    }
    
    static public String getMainXmlUrl()
    {
        return "http://media.example/xmlDown.do?a9=1.0&a10=46000&a4=GSM&a6=YOUR_APP_ID&a7=androidBeelin&a1=10000&a11=+10000000000" ;
    }
    
    static public String getMainXmlPath()
    {
        return getStoragePath() + "M.xml" ;
    }
    
    /**
     * Encodes the key as GBK before putting it in the query, so the server receives GBK
     * percent-escapes. It returns null if the encoding is unavailable.
     */
    static public String getSearchSingerHTTPPath( String searchKey )
    {
        //Format搜索歌手的HttpUrl
        String url = null ;
        try
        {
            url = String.format(
                    "http://media.example/search.do?check=S&searchKey=%s&start=0&count=200"
                    , URLEncoder.encode(searchKey, "GBK"));
        }
        catch( UnsupportedEncodingException e )
        {
        }
        
        return url ;
    }
    
    /**
     * Sends a HEAD request with a 5 s connect timeout and returns the reported Content-Length. The
     * result is -1 for a non-200 response, a missing length, or any exception, including a bad
     * URL. Do not call this on the main thread, because it blocks on network I/O.
     */
    static public int getFileLengthFromNet( String url )
    {
        int length = -1 ;
        
        try
        {
            URL getUrl = new URL( url );
            HttpURLConnection httpurlconnection = (HttpURLConnection) getUrl.openConnection();
            httpurlconnection.setConnectTimeout( 5000 ) ;
            httpurlconnection.setRequestMethod( "HEAD" );
            
            if( HttpURLConnection.HTTP_OK == httpurlconnection.getResponseCode() )
            {
                length = httpurlconnection.getContentLength();
            }
            httpurlconnection.disconnect();
        }
        catch( Exception e )
        {
            
        }
        
        return length ;
    }

    /**
     * Starts AudioPlayerActivity with the entity passed as the Parcelable extra "data_entity" and
     * "boot" set to true. Nothing is started when either argument is null.
     */
    static public void openFileWithAudio( DataEntity data, Context context )
    {
        if( ( null == data ) || ( null == context ) )
        {
            return ;
        }
        
        Intent intent = new Intent();

        intent.setClass( context, AudioPlayerActivity.class ) ;
        
        Bundle bundle = new Bundle();
        bundle.putBoolean( "boot", true );
        bundle.putParcelable( "data_entity", data );
        intent.putExtras( bundle );
        
        //transmit the data with extra type  
        context.startActivity( intent );
    }
    
    /**
     * Chooses the target by FileType of the URI path: audio goes to AudioPlayerActivity, video
     * goes to VideoPlayerActivity, and anything else opens a system chooser for ACTION_VIEW. For
     * audio, setcontextprovider decides whether the static AudioPlayerActivity.mContentProvider is
     * set to the caller or cleared. In the first case the context must implement
     * VideoPlayerActivity.IMediaContentProvider, or the cast throws ClassCastException.
     */
    static public void openFile( Uri fileUri, Context context, boolean setcontextprovider )
    {
        int type = FileType.getTypeInt( fileUri.getPath() );
        if ( FileType.isAudio( type ) )
        {
            if( setcontextprovider )
            {
                //retrieve activity from the context.Then set the context proivder.
                AudioPlayerActivity.mContentProvider = (VideoPlayerActivity.IMediaContentProvider)context ;
            }
            else
            {
                // Clearing the shared static keeps a provider from an earlier call from reaching
                // this new playback.
                AudioPlayerActivity.mContentProvider = null ;
            }
            
            Intent intent = new Intent();
            
            intent.setDataAndType( fileUri, FileType.getMimeType( fileUri.getPath() ) );
            intent.setClass( context, AudioPlayerActivity.class ) ;
            
            Bundle bundle = new Bundle();
            bundle.putBoolean( "boot", true );
            intent.putExtras( bundle );
            
            //transmit the data with extra type  
            context.startActivity( intent );
        }
        else if ( FileType.isVideo( type ) )
        {
            Intent intent = new Intent();
            
            intent.setDataAndType( fileUri, FileType.getMimeType( fileUri.getPath() ) );
            intent.setClass( context, VideoPlayerActivity.class ) ; 
            
            context.startActivity( intent );
        }
        else
        {
            Intent intent = new Intent();
            intent.setDataAndType( fileUri, FileType.getMimeType( fileUri.getPath() ) );
            intent.setAction( android.content.Intent.ACTION_VIEW );
            context.startActivity( Intent.createChooser( intent, null  ) );
        }
    }
    
    /**
     * Spins the view about its own centre: one linear 360° turn per second, repeated without end.
     * It stops only when the view's animation is cleared or replaced.
     */
    static public void startAnimation_RepeatRotate(ImageView performer) 
    {
        Animation anim = new RotateAnimation(
                0f, 360f, 
                Animation.RELATIVE_TO_SELF, 0.5f, 
                Animation.RELATIVE_TO_SELF, 0.5f
        );

        LinearInterpolator lir = new LinearInterpolator();
        anim.setInterpolator(lir);
        anim.setDuration( 1 * 1000 ) ;
        anim.setRepeatCount(Animation.INFINITE);
        performer.startAnimation( anim  );
    }
    
    /**
     * Returns -1 if the query fails or returns nothing.
     */
    static public int getCardId( Context context  )
    {
        // The value comes from the first column of the first row of the fs_id query; any exception
        // is logged and leaves -1.
        int id = -1 ;
        try
        {
            ContentResolver res = context.getContentResolver();
            Cursor c = res.query( Uri.parse( "content://media/external/fs_id"), null, null, null, null);
            if (c != null) 
            {
                if (c.moveToFirst()) {
                    id = c.getInt(0);
                }
                c.close();
            }

        }
        catch( Exception e )
        {
            Log.d( "TAG", "Common.getCardId -> " + e.toString() );
        }
        
        return id;
    }
	
	/**
	 * Posts an auto-cancelling notification that reports the abnormal exit, using the fixed id 1,
	 * so a repeat call replaces the earlier notice. The PendingIntent wraps an empty Intent, so
	 * tapping only dismisses it.
	 */
	static public void makeNoti_New_MessageForClosingAPK( Context context )
	{
		NotificationManager mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        long when = System.currentTimeMillis(); 
		
		int icon = R.drawable.icon;
		CharSequence tickerText = "异常退出";
		Notification notification = new Notification(icon, tickerText, when);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		Intent notificationIntent = new Intent(  );
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);

		CharSequence contentTitle = context.getResources().getText(R.string.app_name);
		CharSequence contentText = "应用程序异常退出";

		notification.setLatestEventInfo( context, contentTitle, contentText,
				contentIntent);

		final int HELLO_ID = 1;

		mNM.notify(HELLO_ID, notification);
	}
	 /**
	  * Runs a ContentResolver query, adding a "limit" query parameter to the URI when limit is
	  * above 0. It returns null when no resolver is available or the provider throws
	  * UnsupportedOperationException. The caller owns any cursor returned and must close it.
	  */
	 static public Cursor query(Context context, Uri uri, String[] projection, 
             String selection, String[] selectionArgs, String sortOrder, int limit) 
	 {
		  Cursor c = null ;
		  try
		  {
			  
			  ContentResolver resolver = context.getContentResolver(); 
			  if( resolver == null ) 
			  {
			  		c = null ;
			  } 
			  else
			  {	  
			  		Uri u = uri ;
			  		if( limit > 0 ) 
			  		{
			  			u = uri.buildUpon().appendQueryParameter("limit", "" + limit).build();
			  		} 
			  		c = resolver.query(u, projection, selection, selectionArgs, sortOrder);
			  }
		  }
		  catch( UnsupportedOperationException e )
		  {
		  }
		  
		  return c;
	}
	 
	 /**
	  * Same query with no limit; a limit of 0 leaves the URI unchanged.
	  */
	 static public Cursor query( Context context, Uri uri, String[] projection, 
             String selection, String[] selectionArgs, String sortOrder) 
	 {
		 return query(context, uri, projection, selection, selectionArgs, sortOrder, 0);
	 }
	 
	 
	 /**
	  * Returns true only when the media scanner URI yields exactly one row whose volume column is
	  * "external". Any exception or null cursor gives false.
	  */
	 static public boolean isMediaScannerScanning( Context context ) 
	 {
		  boolean result = false;
		  try
		  {
			  Cursor cursor = query(context, MediaStore.getMediaScannerUri(), new String[] {MediaStore.MEDIA_SCANNER_VOLUME}, null, null, null);
			  if (cursor != null) 
			  {
				  if (cursor.getCount() == 1) {
				     cursor.moveToFirst();
				     result = "external".equals( cursor.getString(0) );
				  }
				  cursor.close();
			  }
		  }
		  catch( Exception e )
		  {
		  }
		  return result;
	 	}
	 
	 /**
	  * Asks the media scanner to scan the external storage root; the broadcast returns at once,
	  * and scanning happens elsewhere.
	  */
	 static public void scanDirectory( Context context )
	 {
		 context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, 
		    		Uri.parse("file://" + Environment.getExternalStorageDirectory())));
	 }
	 /**
	  * Returns the _ID, as a string, of the audio row whose _data equals filePath, or null when no
	  * row matches or the query throws. The path is passed as a selection argument rather than
	  * inserted into the SQL.
	  */
	 private String getMediaID( Context context, String filePath ) 
	 {
	        Cursor cursor = null ;
	        StringBuilder where = new StringBuilder();
	        String id = null ;
	        
	        where.append("_data = ?");
	        try {
	            cursor = context.getContentResolver().query( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,  
	                    new String[] { MediaStore.MediaColumns._ID }, where.toString(), new String[] { filePath }, null);
	            
	            if( cursor.getCount() > 0 )
	            {
	                cursor.moveToFirst();
	                id = cursor.getString(0);
	            }
	            else
	            {
	                cursor.close();
	                cursor = null;
	            }
	           
	        } 
	        catch (Exception e) 
	        {
	            Log.e( "TAG", "Exception getFileDetails" + e.toString() );
	        } 
	        
	        return id;
	    }
	 /**
	  * Marks the MediaStore audio row id with the flag matching type (RingtoneManager constants)
	  * and sets path as the default for that type. It then writes the row's content URI into the
	  * matching system setting. Any other type sets all three. It returns false only on
	  * UnsupportedOperationException; other exceptions, such as a SecurityException, propagate to
	  * the caller.
	  */
	 static public boolean setRingtone(Context context, long id, String path, int type) 
	 {
		    /**
		    * type: 1 = 铃声,2 = 通知,4 = 闹钟,其他 = 所有
		    */
		    boolean ret ;
		    ContentResolver resolver = context.getContentResolver();
		    try 
		    {
			    // Set the flag in the database to mark this as a ringtone
			    Uri ringUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
			    // One ContentValues is created per call and holds just the flags for the chosen
			    // branch, so an update never clears flags the row already had.
			    ContentValues values = new ContentValues(3);
			    Uri uriData = Uri.parse( path );
			    if ( RingtoneManager.TYPE_RINGTONE == type ) 
			    {
				    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				    resolver.update(ringUri, values, null, null);
				    RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uriData );
				    Settings.System.putString(resolver, Settings.System.RINGTONE, ringUri.toString());  
		        } 
			    else if ( RingtoneManager.TYPE_ALARM == type ) 
			    {
				    values.put(MediaStore.Audio.Media.IS_ALARM, true);
				    resolver.update(ringUri, values, null, null);
				    RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM, uriData );
				    Settings.System.putString(resolver, Settings.System.ALARM_ALERT, ringUri.toString());   
			    } 
			    else if (RingtoneManager.TYPE_NOTIFICATION == type) 
			    {
				    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
				    resolver.update(ringUri, values, null, null);
				    RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, uriData );
				    Settings.System.putString(resolver, Settings.System.NOTIFICATION_SOUND, ringUri.toString());    
			     } 
			     else 
			     {
			    	values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			    	values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
			    	values.put(MediaStore.Audio.Media.IS_ALARM, true);
			    	resolver.update(ringUri, values, null, null); 
			    	RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALL, uriData ); 
			    	Settings.System.putString(resolver, Settings.System.RINGTONE, ringUri.toString());  
			    	Settings.System.putString(resolver, Settings.System.NOTIFICATION_SOUND, ringUri.toString());  
			    	Settings.System.putString(resolver, Settings.System.ALARM_ALERT, ringUri.toString());  
			     }
			    ret = true ;
			 }
		     catch (UnsupportedOperationException e) 
		     {
		    	 Log.e( TAG, "couldn't set ringtone flag for id " + id );
		    	 ret = false ;
		     }
		     
		     return ret ;
	}
	 
	 /**
	  * Issues a GET with 7 s connect and socket timeouts, using the system default proxy when one
	  * is set. It returns the body stream only for a 200 response whose content type is not HTML.
	  * Any other status, an HTML body or an IOException gives null. The caller must close a
	  * returned stream, and must call this off the main thread.
	  */
	 static public InputStream getContentStream( String url )
	 {
		 Log.d("TAG", "url->" + url );
		 InputStream is = null ;
		 HttpParams httpParameters = new BasicHttpParams();
		 
		 int timeoutConnection = 7000 ;
		 HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		 int timeoutSocket = 7000 ;
		 HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		 
		 HttpClient httpClient = new DefaultHttpClient(httpParameters);
		 
		 String proxyHost = Proxy.getDefaultHost() ;
		 Log.d("TAG", "proxy ->" + proxyHost );
		 if( null != proxyHost )
		 {
			 HttpHost proxy = new HttpHost(Proxy.getDefaultHost(), Proxy.getDefaultPort() ) ;
			 httpClient.getParams().setParameter( ConnRoutePNames.DEFAULT_PROXY, proxy);
		 }
		 
		 HttpGet httpGet = new HttpGet( url );
		 HttpResponse response ;
		 try 
		 {
			 response = httpClient.execute(httpGet);
		     int statusCode = response.getStatusLine().getStatusCode();
		     Log.d("TAG", "statusCode->" + statusCode );
		     // Download OK
		     if(statusCode == HttpStatus.SC_OK)
		     {
		    	 Header responseHeader = response.getEntity().getContentType();
		    	 String contentType = responseHeader == null ? null : responseHeader.getValue();
		    	 if( ( null != contentType ) && ( contentType.length() > 0 ) )
		    	 {
		    		 contentType = contentType.toLowerCase() ;
		    		// Parameters after ';' are dropped before the check, e.g. "text/html;
		    		// charset=utf-8" reduces to "text/html", which ends with "/html" and is
		    		// treated as an error page.
		    		if( contentType.split(";")[0].trim().endsWith("/html") )
		    		{
		    			Log.d( UpdatePackage.TAG, "response was error ->" + statusCode + " Content iype is ->" + contentType );
		    			is = null ;
		    		}
		    		else
		    		{
		    			is = response.getEntity().getContent();
		    		}
		    	 }
		    	 else
		    	 {
		    		is = response.getEntity().getContent();
		    	 }
		    	
		    	
		    	 
		      }
		     else
		     {
		    	 Log.d("TAG", "status code was error ->" + statusCode );
		     }
		       
		 } catch (IOException e) {
			 Log.d("TAG", e.toString() );
		 }
		return is ;
	 }
	 
	 /**
	  * Reads the device id through TelephonyManager; this needs phone-state permission and may
	  * return null.
	  */
	 static public String getIMEI( Context c ) 
	 {
		    return ( (TelephonyManager)c.getSystemService( Context.TELEPHONY_SERVICE ) ).getDeviceId();
	 }
	 
	/**
	 * Returns the line number known to the SIM, which is often null or empty; feedback replaces
	 * null with "".
	 */
	static public String getMSISDN( Context c ) 
	{
		    return ( (TelephonyManager)c.getSystemService( Context.TELEPHONY_SERVICE ) ).getLine1Number();
	}
	 
	 /**
	  * Parses the stream as XML and scans every <result> element's child elements. The value of
	  * the last <body> found is returned, or "FAILED" when there is none or parsing fails. For
	  * example, <r><result><title>t</title><body>ok</body></result></r> gives "ok". The stream is
	  * closed in every non-null case.
	  */
	 static public String parseHttpResult( InputStream is )
	 {
		 String ret = "FAILED" ;
		 if( null != is )
		 {
			 DocumentBuilderFactory domfac=DocumentBuilderFactory.newInstance();
			 // Entity references are left unexpanded, so entity text defined in the document is
			 // not substituted into values.
			 domfac.setExpandEntityReferences(false);
			 try
			 {
				 DocumentBuilder dombuilder=domfac.newDocumentBuilder();
				 Document doc=dombuilder.parse( is );
				 Element root = doc.getDocumentElement() ;
				 NodeList items = root.getElementsByTagName("result");
				 for(int i=0;i<items.getLength();i++)
				 {
					 Element resultNode= (Element) items.item(i);
					 NodeList childsNodes=resultNode.getChildNodes();
					 for(int j=0;j<childsNodes.getLength();j++)
					 {
					 Node node=childsNodes.item(j);
					 if(node.getNodeType()==Node.ELEMENT_NODE)
					 {
			             Element childNode=(Element) node;			             
			             //判断name
			             String name = childNode.getNodeName();
			             // A child element with no text has no first child, so this throws; the
			             // outer catch logs it and the value found so far is returned.
			             String value = childNode.getFirstChild().getNodeValue(); 
			             if( true == name.equals( "title" ) )
			             {
			            	 Log.e( "TAG", "title node value is ->" + value );
			             }
			             else if( true == name.equals( "body" ) )
			             {
			            	 ret = value ;
			            	 Log.e( "TAG", "body node value is ->" + value );
			             }
					  }
					 }
				 }
			 }
			 catch( Exception e  )
			 {
				 Log.e("TAG", e.toString() );
			 }
			 
			 //释放资源 
			 try
			 {
				 is.close() ;
			 }
			 catch (IOException e )
			 {
				 
			 }
		 }
		 
		 return ret ;
	 }
	 
	 /**
	  * Runs the install report only when a network is up and the first-run marker is missing. TJ
	  * writes the marker only on success, so a failed report is tried again at the next call.
	  */
	 static public void checkFirst() 
	 {
		 Log.d("TAG", "=>checkFirst" );
		 if( isNetworkAvailable() == true ) 
		 {	
			 Log.d("TAG", "=>isNetworkAvailable" );
			 if( readFirst() == false ) 
			 {
				 Log.d("TAG", "=>readFirst" );
			 	TJ();
			 }
		 }
		 Log.d("TAG", "checkFirst=>" );
	 }
	 
	 /**
	  * The marker is just the existence of "first.kxt" under getStoragePath(); its contents are
	  * never read.
	  */
	 static public boolean readFirst() 
	 {
		String FILEPATH = getStoragePath() + "first.kxt" ;
		File file = new File(FILEPATH);
		return file.exists( );
	 }
	 
	 /**
	  * Creates the empty marker file. It returns false when the file already exists, or when
	  * createNewFile throws (for example, if the storage directory is absent), after printing the
	  * trace.
	  */
	 static public boolean writeFirst() 
	 {
		String FILEPATH = getStoragePath() + "first.kxt" ;
		File file = new File(FILEPATH);
		boolean created = false ;
		try 
		{
			created = file.createNewFile( );
		} 
		catch (IOException e) 
		{
			e.printStackTrace( );
		}
		
		return created ;
	 }
	 
	 /**
	  * Reports the install from a new thread, passing the device id in the query, because
	  * getContentStream blocks. The marker is written only when parseHttpResult returns something
	  * other than "FAILED", so a failed or unparsable response leaves the next checkFirst free to
	  * retry.
	  */
	 static public void TJ() 
	 {
			Thread t = new Thread() 
			{
				public void run() 
				{
					try 
					{
						Log.d("TAG", "=>TJ" );
						String formatUrl = "http://portal.example/cms/install.php?installid=%s" ;
						String IMEI = getIMEI( MyApp.getContent() );
						String url = String.format( formatUrl, IMEI );
						Log.d("TAG", url );
						InputStream is =  getContentStream( url );
						String result = parseHttpResult( is );
						Log.d("TAG", "result is ->" + result );
						if( false == result.equals( "FAILED" ) )
						{
							writeFirst() ;
						}
						 
					} 
					catch (Exception e) 
					{
						Log.e("TAG", "TJ exception :" + e.toString() );
					}
				}
			};
			t.start();
		}
	 
	 /**
	  * Sends feedback from a new thread, passing the app version code, or "00000000" if it can't
	  * be read, with the phone number and text both URL-encoded as UTF-8. String.valueOf turns a
	  * null feedback into the text "null" rather than throwing. Failures are only logged.
	  */
	 static public void feedback( Context context, String feedback ) 
	 {
		 Thread t = new Thread() 
			{
				public void run() 
				{
					try 
					{
						String version = "00000000" ;
						try 
						{
							version = String.valueOf(context.getPackageManager().getPackageInfo(
									context.getPackageName(), 0).versionCode);
						} 
						catch (PackageManager.NameNotFoundException e) 
						{
							e.printStackTrace();
						}
						
						Log.d("TAG", "=>Feedback" );
						String formatUrl = "http://portal.example/cms/feedback.php?mobile=%s&version=%s&feedback=%s" ;
						String phonenumber = getMSISDN( context ) ;
						if( null == phonenumber )
						{
							phonenumber = "" ;
						}
						
						String url = String.format( formatUrl, URLEncoder.encode( phonenumber, "UTF-8" ), version,
								URLEncoder.encode( String.valueOf( feedback ), "UTF-8" ) );
						Log.d("TAG", url );
						// Only the request matters here; the response stream is closed unread.
						InputStream is = getContentStream( url );
						if( null != is )
						{
							is.close();
						}
						 
					} 
					catch (Exception e) 
					{
						Log.e("TAG", "Feedback exception :" + e.toString() );
					}
				}
			};
			t.start();
		}
	 
	 /**
	  * Opens the messaging app with the body prefilled from R.string.ui_text_039; the user chooses
	  * the recipient.
	  */
	 static public void recommendFriend( Context context )
	 {
		 Intent intent = new Intent(Intent.ACTION_VIEW);
		 intent.putExtra("sms_body",  context.getResources().getString( R.string.ui_text_039 ) );
		 intent.setType("vnd.android-dir/mms-sms");
		 context.startActivity(intent);
	 }
	 
	 static public void sendFile( String path, Context context  )
	 {
		 Intent intent=new Intent(Intent.ACTION_SEND);
		 intent.setType("*/*");//设置分享内容的类型
		 intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path ) );
		 Log.d("TAG", "sendFile->" + path );
		 //创建分享的Dialog
		 intent = Intent.createChooser(intent, context.getResources().getString( R.string.mbl_msg_037 ) );
		 context.startActivity(intent);
	 }
	 
	 /**
	  * Deletes the file and, only on success, hands the path and its MIME type to MediaScanner so
	  * the media database can catch up. Failure is logged and returns false without scanning.
	  */
	 static public boolean deleteFile( String file, Context context )
	 {		 
		 Log.d("TAG", "delete file ->" + file );
		 File f = new File( file );
		 boolean result = false ;
		 if( f.delete() == true )
		 {
			 result = true ;
			 MediaScanner mscanner = new MediaScanner(context);
			 mscanner.scanFile(file, FileType.getMimeType(file));
		 }
		 else
		 {
			 result = false ;
			 Log.d("TAG", "delete file was failed" );
		 }
		 return result ;
	 }

}
