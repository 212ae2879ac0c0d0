/*
 * Drives the audio player screen and its service under Robolectric. It checks what the service
 * reports through IPlayerService (status, current index, path) against the screen's title and
 * list, toasts, the favourites table and notifications. setUp leaves three songs listed in the
 * order 晴天, 海风, 夜曲 (positions 0 to 2), with 全部音乐 open. The helpers act on a view or row and then
 * call Host.idle, and end moves the main looper on by one song's length, so each assertion comes
 * after the queued work of the step before it.
 */
package com.project.mediacenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.project.mediacenter.common.DataEntity;
import com.project.mediacenter.database.Database;
import com.project.mediacenter.files.MediaBrowserList;
import com.project.mediacenter.player_audio.AudioPlayerActivity;
import com.project.mediacenter.player_audio.AudioPlayerService;
import com.project.mediacenter.player_audio.IPlayerService;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The audio player, opened from 全部音乐, with the service that Host binds to it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	private Application app;
	private File b, c;
	private MediaBrowserList library;

	@Before
	public void setUp() throws Exception {
		app = Host.setUp();
		Host.song("Music/a.mp3", "晴天", "林一凡", "初见");
		b = Host.song("Music/b.mp3", "海风", "苏晓雨", "海边");
		c = Host.song("Music/c.mp3", "夜曲", "苏晓雨", "海边");
		library = Host.launch();
		Host.tap(library, "全部音乐");
	}

	@After
	public void tearDown() {
		Host.tearDown();
	}

	/**
	 * asInterface on the service's own in-process binder returns the local object, so calls go
	 * straight to whichever instance Host.service holds at that moment.
	 */
	private static IPlayerService svc() {
		return IPlayerService.Stub.asInterface(Host.service.onBind(null));
	}

	private static String title(Activity p) {
		return ((TextView) p.findViewById(R.id.txt_title)).getText().toString();
	}

	private static void click(Activity p, int id) {
		p.findViewById(id).performClick();
		Host.idle();
	}

	/** Lets the playing song (3000 ms) run to its end. */
	private static void end() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
	}

	private static String paths(Activity p) {
		ListView l = Host.list(p);
		return Host.each(l, i -> new File(((DataEntity) l.getItemAtPosition(i)).path).getName());
	}

	private ActivityController<AudioPlayerActivity> open(String song) {
		Host.tap(library, song);
		// Builds the player from the intent the library just started, just as tapping the row
		// would, and runs it through create, start and resume.
		ActivityController<AudioPlayerActivity> ctl = Robolectric.buildActivity(AudioPlayerActivity.class,
			shadowOf(library).getNextStartedActivity()).setup();
		Host.idle();
		return ctl;
	}

	@Test
	public void player() throws Exception {
		Host.tap(library, "海风");
		Activity p = Host.start(library);
		Host.idle();
		IPlayerService s = svc();
		// Status is 2 right after opening; one tap of play gives 3, and a second tap gives 2
		// again.
		assertEquals(2, s.getStatus());
		assertEquals(b.getPath(), s.getCurrentPlayFileName());
		assertEquals("晴天,海风,夜曲", Host.rows(p));
		assertEquals("海风", title(p));
		click(p, R.id.play);
		assertEquals(3, s.getStatus());
		click(p, R.id.play);
		assertEquals(2, s.getStatus());
		click(p, R.id.next);
		assertEquals(2, s.getCurrentPlayIndex());
		assertEquals("夜曲", title(p));
		click(p, R.id.previous);
		assertEquals(1, s.getCurrentPlayIndex());
		assertEquals("海风", title(p));
		// Each tap steps the mode and wraps: after tap i the toast names modes[i] and the drawable
		// level is (i + 1) % 4, so the fourth tap is back at 顺序播放, level 0.
		String[] modes = {"单曲重复", "全部重复", "随机播放", "顺序播放"};
		for (int i = 0; i < 4; i++) {
			click(p, R.id.play_mode);
			assertEquals(modes[i], ShadowToast.getTextOfLatestToast());
			assertEquals((i + 1) % 4, p.findViewById(R.id.play_mode).getBackground().getLevel());
		}
		click(p, R.id.button);
		assertEquals("已添加到“我的最爱”", ShadowToast.getTextOfLatestToast());
		// The favourite button toggles this path's row in the audio list 我的最爱: the first tap
		// inserts it and the second removes it.
		assertTrue(Database.getInstance().db().dbMD_isExist("audio", "我的最爱", b.getPath()));
		click(p, R.id.button);
		assertEquals("已从“我的最爱”中移除", ShadowToast.getTextOfLatestToast());
		assertFalse(Database.getInstance().db().dbMD_isExist("audio", "我的最爱", b.getPath()));
		Host.menu(library, "播放器");
		Activity again = Host.start(library);
		Host.idle();
		assertEquals("晴天,海风,夜曲", Host.rows(again));
		assertEquals("海风", title(again));
	}

	/** Play modes when a song ends; a listed file that is gone. */
	@Test
	public void songEnd() throws Exception {
		Activity p = open("夜曲").get();
		IPlayerService s = svc();
		// In the starting mode, the end of the last song stops playback: status 0, with the index
		// still 2.
		end();
		assertEquals(0, s.getStatus());
		assertEquals(2, s.getCurrentPlayIndex());
		click(p, R.id.play_mode);
		// One tap selects 单曲重复; play restarts the stopped song, and its end replays index 2.
		click(p, R.id.play);
		end();
		Host.idle();
		assertEquals(2, s.getStatus());
		assertEquals(2, s.getCurrentPlayIndex());
		click(p, R.id.play_mode);
		// 全部重复 wraps: the end of index 2 moves to index 0.
		end();
		Host.idle();
		assertEquals(0, s.getCurrentPlayIndex());
		assertEquals("晴天", title(p));
		// 随机播放: over five endings the player keeps playing, and the index stays within the three
		// songs.
		click(p, R.id.play_mode);
		for (int i = 0; i < 5; i++) {
			end();
			Host.idle();
			assertEquals(2, s.getStatus());
			assertTrue(s.getCurrentPlayIndex() >= 0 && s.getCurrentPlayIndex() < 3);
		}
		assertTrue(b.delete());
		ListView l = Host.list(p);
		// Tapping the deleted 海风 only shows the missing-file toast; the current song keeps index 2
		// and keeps playing.
		l.performItemClick(null, 1, 1);
		Host.idle();
		assertEquals("文件" + b.getPath() + "不存在", ShadowToast.getTextOfLatestToast());
		assertEquals(2, s.getCurrentPlayIndex());
		assertEquals(2, s.getStatus());
	}

	/** Notification in the background, 最近播放, and the saved list after a restart. */
	@Test
	public void backgroundAndRestore() throws Exception {
		ActivityController<AudioPlayerActivity> ctl = open("海风");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ctl.pause().stop();
		// Stopping the screen during playback posts one notification, and resuming removes it.
		assertEquals(1, shadowOf(nm).size());
		ctl.restart().start().resume();
		assertEquals(0, shadowOf(nm).size());
		click(ctl.get(), R.id.next);
		ctl.pause().stop().destroy();
		library.onBackPressed();
		Host.tap(library, "播放列表");
		Host.tap(library, "最近播放");
		// 最近播放 lists the later song first: 夜曲 was reached with next after 海风.
		assertEquals("c.mp3,b.mp3", paths(library));

		// a new service process: the list comes from the database, the index from the preferences
		Host.service = Robolectric.buildService(AudioPlayerService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
			new ComponentName(app, AudioPlayerService.class), Host.service.onBind(new Intent()));
		// With no intent, no song is requested, so the full list and 夜曲 as the current song come
		// from restored state.
		Activity p = Robolectric.buildActivity(AudioPlayerActivity.class).setup().get();
		Host.idle();
		assertEquals("a.mp3,b.mp3,c.mp3", paths(p));
		assertEquals(3, svc().countSong());
		assertEquals(2, svc().getCurrentPlayIndex());
		assertEquals("夜曲", title(p));
	}

	/** The service connects after the screen's first idle moment; later its process dies while playing. */
	@Test
	public void lateBindThenDisconnect() throws Exception {
		Host.tap(library, "海风");
		ActivityController<AudioPlayerActivity> ctl = Robolectric.buildActivity(AudioPlayerActivity.class,
			shadowOf(library).getNextStartedActivity()).create();
		new Handler(Looper.getMainLooper()).post(() -> {});
		Host.idle();
		ctl.start().resume();
		Host.idle();
		assertEquals(b.getPath(), svc().getCurrentPlayFileName());
		assertEquals(2, svc().getStatus());
		List<ServiceConnection> cs = shadowOf(app).getBoundServiceConnections();
		// Reports the newest bound connection as disconnected; the test passes if the next second
		// of main-looper work throws nothing.
		cs.get(cs.size() - 1).onServiceDisconnected(null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	/** Paused, then the screen is left for good: its play time stops blinking. */
	@Test
	public void pausedThenDestroyed() throws Exception {
		ActivityController<AudioPlayerActivity> ctl = open("海风");
		click(ctl.get(), R.id.play);
		View t = ctl.get().findViewById(R.id.play_time);
		ctl.pause().stop().destroy();
		// The single play tap paused the song; the visibility captured at destroy must still hold
		// 700 ms later.
		int v = t.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		assertEquals(v, t.getVisibility());
	}

	/** Every listed file is gone: each is reported once, then the player stops skipping. */
	@Test
	public void allFilesMissing() throws Exception {
		ActivityController<AudioPlayerActivity> ctl = open("海风");
		for (File f : b.getParentFile().listFiles()) f.delete();
		ctl.get().findViewById(R.id.next).performClick();
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// The loop runs at most 100 tasks, so a player that keeps skipping forever fails the
		// assertion instead of hanging the run.
		for (int i = 0; i < 100 && !main.isIdle(); i++) main.runOneTask();
		assertTrue(main.isIdle());
	}
}
