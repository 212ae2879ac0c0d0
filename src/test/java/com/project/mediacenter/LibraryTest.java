/*
 * Exercises the local library screen through Host: browsing external storage by folder, and acting
 * on a MediaStore song from its long-press menu. Each test starts from Host.setUp's mounted
 * storage, media provider and bound player service, and Host.tearDown clears the database
 * singleton afterwards.
 */
package com.project.mediacenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Audio.Media;
import android.provider.Settings;

import com.project.mediacenter.files.MediaBrowserList;
import com.project.mediacenter.player_audio.AudioPlayerActivity;
import com.project.mediacenter.player_audio.IPlayerService;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@After
	public void tearDown() {
		Host.tearDown();
	}

	@Test
	public void folders() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		File song = new File(root, "晴天.mp3");
		new File(root, "Music").mkdirs();
		// A hidden folder and a text file are created to show they are left out of the listing.
		new File(root, ".hidden").mkdirs();
		new File(root, "Music/海风.mp3").createNewFile();
		new File(root, "readme.txt").createNewFile();
		song.createNewFile();
		MediaBrowserList m = Host.launch();
		Host.tap(m, "文件夹列表");
		// kx_Live is listed though not created here; the header counts folders and songs apart,
		// and the .txt file is not counted.
		assertEquals("文件夹列表 | 共有2个文件夹与1首歌曲 | kx_Live,Music,晴天.mp3", Host.caption(m) + " | " + Host.header(m) + " | " + Host.shown(m));
		Host.tap(m, "Music");
		assertEquals("共有0个文件夹与1首歌曲 | 海风.mp3", Host.header(m) + " | " + Host.shown(m));
		// Tapping the caption goes up one folder, back to the storage root.
		m.findViewById(R.id.caption).performClick();
		assertEquals("kx_Live,Music,晴天.mp3", Host.shown(m));
		Host.tap(m, "Music");
		// Back also goes up one folder; at the root, a second back returns to the library's top
		// caption.
		m.onBackPressed();
		assertEquals("kx_Live,Music,晴天.mp3", Host.shown(m));
		m.onBackPressed();
		assertEquals("音乐库", Host.caption(m));

		Host.tap(m, "文件夹列表");
		// Tapping a song file opens the player with a URI of its path.
		Host.tap(m, "晴天.mp3");
		Intent i = shadowOf(m).getNextStartedActivity();
		assertEquals(AudioPlayerActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(song.getPath(), i.getData().getPath());
	}

	@Test
	public void songActions() throws Exception {
		File song = Host.song("Music/晴天.mp3", "晴天", "林一凡", "初见");
		Host.song("Music/海风.mp3", "海风", "苏晓雨", "海边");
		MediaBrowserList m = Host.launch();
		Host.tap(m, "全部音乐");

		// play_single starts the player with this one song only.
		Host.longPress(m, "晴天", R.id.play_single);
		assertEquals(song.getPath(), shadowOf(m).peekNextStartedActivity().getData().getPath());
		Host.start(m);
		Host.idle();
		// The service's binder is read through its AIDL interface to check the queue.
		IPlayerService player = IPlayerService.Stub.asInterface(Host.service.onBind(new Intent()));
		assertEquals(1, player.countSong());
		assertEquals(song.getPath(), player.getSong(0).path);

		Host.longPress(m, "晴天", R.id.send_file);
		// send_file opens a chooser wrapping an ACTION_SEND of the file's URI.
		Intent chooser = shadowOf(m).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_SEND, chooser.getAction() + " " + send.getAction());
		assertEquals(song.getPath(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		// The song's MediaStore id, needed to build the content URI the ringtone setting must
		// hold.
		Cursor c = cr.query(Media.EXTERNAL_CONTENT_URI, new String[] { Media._ID }, Media.DATA + " = ?",
			new String[] { song.getPath() }, null);
		c.moveToFirst();
		Uri uri = ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, c.getLong(0));
		c.close();
		Host.longPress(m, "晴天", R.id.setring);
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.set_to_ringtone).performClick();
		// set_to_ringtone stores that URI as the system ringtone, marks the row IS_RINGTONE,
		// closes the dialog and shows mbl_msg_014.
		assertEquals(uri.toString(), Settings.System.getString(cr, Settings.System.RINGTONE));
		c = cr.query(uri, new String[] { Media.IS_RINGTONE }, null, null, null);
		c.moveToFirst();
		assertEquals(1, c.getInt(0));
		c.close();
		assertFalse(d.isShowing());
		assertEquals(m.getString(R.string.mbl_msg_014), ShadowToast.getTextOfLatestToast());

		// delete_file removes the file, refreshes the list and its header, and asks the media
		// scanner to rescan the path.
		Host.longPress(m, "晴天", R.id.delete_file);
		assertFalse(song.exists());
		assertEquals("共有1首歌曲 | 海风", Host.header(m) + " | " + Host.rows(m));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(song.getPath()));
	}
}
