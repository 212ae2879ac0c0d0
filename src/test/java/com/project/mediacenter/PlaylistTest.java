/*
 * Exercises the library's playlist screens under Robolectric: the system lists, user lists
 * created, renamed and deleted through the name dialog, songs added through the long-press dialog,
 * entries removed and lists cleared. It also covers DBHelper's download records. Some tests seed
 * lists straight through DBHelper and then read them back from the screen. Most changes are
 * checked again after reopening the list, which shows they were stored and not only redrawn.
 */
package com.project.mediacenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore.Audio.Media;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.project.mediacenter.common.DataEntity;
import com.project.mediacenter.common.ObjectInfo;
import com.project.mediacenter.database.DBHelper;
import com.project.mediacenter.database.Database;
import com.project.mediacenter.files.MediaBrowserList;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private File qingtian, haifeng, yequ;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		qingtian = song("晴天", 100);
		haifeng = song("海风", 300);
		yequ = song("夜曲", 200);
	}

	@After
	public void tearDown() {
		Host.tearDown();
	}

	private static File song(String title, long added) throws Exception {
		File f = Host.song("Music/" + title + ".mp3", title, "林一凡", "初见");
		ContentValues v = new ContentValues();
		// A fixed DATE_ADDED per song, written through the media provider, makes the newest-first
		// order predictable instead of depending on when the run added each file.
		v.put(Media.DATE_ADDED, added);
		RuntimeEnvironment.getApplication().getContentResolver().update(Media.EXTERNAL_CONTENT_URI, v,
			Media.DATA + " = ?", new String[] { f.getPath() });
		return f;
	}

	/** Types a name into the open list-name dialog and taps OK. */
	private static void enter(String name) {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edit)).setText(name);
		d.findViewById(R.id.ok).performClick();
		Host.idle();
	}

	/** Long-presses a song, taps 添加到列表 and picks a list in the dialog; returns the dialog's rows. */
	private static String addTo(MediaBrowserList m, String song, String list) {
		Host.longPress(m, song, R.id.addtolist);
		ListView l = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
		StringBuilder rows = new StringBuilder();
		int pick = -1;
		for (int i = 0; i < l.getCount(); i++) {
			String t = ((DataEntity) l.getItemAtPosition(i)).title;
			rows.append(i > 0 ? "," : "").append(t);
			// Remembers the row titled with the wanted list; the joined titles tell a test which
			// lists the dialog offers.
			if (t.equals(list)) pick = i;
		}
		l.performItemClick(null, pick, pick);
		Host.idle();
		assertEquals("已添加到列表“" + list + "”", ShadowToast.getTextOfLatestToast());
		return rows.toString();
	}

	/**
	 * Goes back one screen and then taps a row there, which is how these tests leave one list and
	 * open another.
	 */
	private static void open(MediaBrowserList m, String list) {
		m.onBackPressed();
		Host.tap(m, list);
	}

	@Test
	public void playlists() throws Exception {
		MediaBrowserList m = Host.launch();
		Host.tap(m, "播放列表");
		assertEquals("最近添加,最近播放,我的最爱", Host.rows(m));
		Host.tap(m, "最近添加");
		// Newest added comes first: 海风 (300), 夜曲 (200), 晴天 (100).
		assertEquals("海风,夜曲,晴天", Host.rows(m));
		m.onBackPressed();

		Host.menu(m, "添加列表");
		enter("旅行");
		assertEquals("最近添加,最近播放,我的最爱,旅行", Host.rows(m));
		Host.menu(m, "添加列表");
		// A duplicate user list name and a system list's name are both refused, each with its own
		// toast.
		enter("旅行");
		assertEquals("列表“旅行”已经存在", ShadowToast.getTextOfLatestToast());
		Host.menu(m, "添加列表");
		enter("我的最爱");
		assertEquals("不能与系统列表同名", ShadowToast.getTextOfLatestToast());

		m.onBackPressed();
		Host.tap(m, "全部音乐");
		addTo(m, "夜曲", "旅行");
		m.onBackPressed();
		Host.tap(m, "播放列表");
		Host.tap(m, "旅行");
		assertEquals("旅行 | 共有1首歌曲 | 夜曲.mp3", Host.caption(m) + " | " + Host.header(m) + " | " + Host.shown(m));

		m.onBackPressed();
		Host.longPress(m, "旅行", R.id.edit);
		enter("远行");
		// The renamed list keeps its song.
		open(m, "播放列表");
		assertEquals("最近添加,最近播放,我的最爱,远行", Host.rows(m));
		Host.tap(m, "远行");
		assertEquals("夜曲.mp3", Host.shown(m));
		m.onBackPressed();
		Host.longPress(m, "远行", R.id.delete);
		open(m, "播放列表");
		assertEquals("最近添加,最近播放,我的最爱", Host.rows(m));
	}

	@Test
	public void addingMovesSongButKeepsRecentlyPlayed() throws Exception {
		MediaBrowserList m = Host.launch();
		DBHelper db = Database.getInstance().db();
		db.dbCN_insert("audio", "A");
		db.dbCN_insert("audio", "B");
		db.dbMD_insert("audio", "最近播放", qingtian.getPath(), "晴天", null);
		Host.tap(m, "全部音乐");
		// The dialog offers 我的最爱 and the user lists, but not 最近添加 or 最近播放.
		assertEquals("我的最爱,A,B", addTo(m, "晴天", "A"));
		addTo(m, "晴天", "B");
		addTo(m, "海风", "我的最爱");

		open(m, "播放列表");
		Host.tap(m, "A");
		// Adding 晴天 to B took it out of A, so a song sits in one user list at a time; its 最近播放 row
		// stays.
		assertEquals("共有0首歌曲", Host.header(m));
		open(m, "B");
		assertEquals("晴天.mp3", Host.shown(m));
		open(m, "我的最爱");
		assertEquals("海风.mp3", Host.shown(m));
		// The number column reads 添加时间 in 我的最爱 and 播放时间 in 最近播放. There the row seeded with the
		// title 晴天 shows that title rather than a file name.
		assertEquals("添加时间:", number(m).substring(0, 5));
		open(m, "最近播放");
		assertEquals("晴天", Host.shown(m));
		assertEquals("播放时间:", number(m).substring(0, 5));
	}

	private static String number(MediaBrowserList m) {
		ListView l = Host.list(m);
		return ((TextView) l.getAdapter().getView(1, null, l).findViewById(R.id.number)).getText().toString();
	}

	@Test
	public void removeAndEmptyListSongs() throws Exception {
		MediaBrowserList m = Host.launch();
		DBHelper db = Database.getInstance().db();
		db.dbCN_insert("audio", "A");
		for (File f : new File[] { qingtian, haifeng, yequ }) db.dbMD_insert("audio", "A", f.getPath(), null, null);
		db.dbMD_insert("audio", "我的最爱", haifeng.getPath(), null, null);
		Host.tap(m, "播放列表");
		Host.tap(m, "A");
		// Seeded as 晴天, 海风, 夜曲, the list shows the last one inserted first.
		assertEquals("夜曲.mp3,海风.mp3,晴天.mp3", Host.shown(m));

		Host.longPress(m, "海风.mp3", R.id.playlist_detail_play);
		Intent i = shadowOf(m).getNextStartedActivity();
		// Play opens an activity whose intent data is the song's file path.
		assertEquals(haifeng.getPath(), i.getData().getPath());
		Host.longPress(m, "海风.mp3", R.id.playlist_detail_delete);
		assertEquals("共有2首歌曲 | 夜曲.mp3,晴天.mp3", Host.header(m) + " | " + Host.shown(m));
		open(m, "A");
		assertEquals("夜曲.mp3,晴天.mp3", Host.shown(m));
		// Delete-all from any row empties the whole list; reopening shows the rows are gone from
		// the database too.
		Host.longPress(m, "晴天.mp3", R.id.playlist_detail_delete_all);
		assertEquals("共有0首歌曲", Host.header(m));
		open(m, "A");
		assertEquals("共有0首歌曲", Host.header(m));

		open(m, "我的最爱");
		Host.menu(m, "清空列表");
		assertEquals("共有0首歌曲", Host.header(m));
		open(m, "我的最爱");
		assertEquals("共有0首歌曲", Host.header(m));
	}

	@Test
	public void downloadRecordsByStatus() throws Exception {
		Host.launch();
		DBHelper db = Database.getInstance().db();
		ObjectInfo done = new ObjectInfo(), going = new ObjectInfo();
		done.mUrl = "http://media.example/a.mp3";
		done.mStatus = 1004;
		going.mUrl = "http://media.example/b.mp3";
		going.mStatus = 1001;
		db.addObject(done);
		db.addObject(going);
		// The second add of the same URL leaves one record at status 1004.
		db.addObject(done);
		assertEquals(1, db.getObjects(1004).size());
		assertEquals(done.mUrl, db.getObjects(1004).get(0).mUrl);
		going.mStatus = 1004;
		going.mProgress = 77;
		// setObject rewrites the record with the same URL, changing both status and progress, so
		// it moves from 1001 to 1004.
		db.setObject(going);
		assertEquals(77, db.getObject(going.mUrl).mProgress);
		assertEquals(2, db.getObjects(1004).size());
		db.deleteObject(done);
		assertNull(db.getObject(done.mUrl));
		assertEquals(0, db.getObjects(1001).size());
	}
}
