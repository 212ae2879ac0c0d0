/*
 * Checks the local library's MediaStore views (all songs, albums, artists) and that tapping a song
 * hands the whole list to the player, not just that song.
 */
package com.project.mediacenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.project.mediacenter.files.MediaBrowserList;
import com.project.mediacenter.player_audio.AudioPlayerActivity;
import com.project.mediacenter.player_audio.IPlayerService;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local library read from the MediaStore. */
@RunWith(RobolectricTestRunner.class)
public class LocalLibraryTest {
	private File hai, yu;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		// 林一凡 sings two songs and 海边 holds two, so both grouped views have a two-song entry.
		Host.song("Music/qing.mp3", "晴天", "林一凡", "初见");
		hai = Host.song("Music/hai.mp3", "海风", "苏晓雨", "海边");
		yu = Host.song("Music/yu.mp3", "雨巷", "林一凡", "海边");
	}

	@After
	public void tearDown() {
		Host.tearDown();
	}

	@Test
	public void allMusicPlaysTappedSongWithWholeList() throws Exception {
		MediaBrowserList library = Host.launch();
		Host.tap(library, "全部音乐");
		assertEquals("全部音乐", Host.caption(library));
		assertEquals("共有3首歌曲", Host.header(library));
		assertEquals("晴天,海风,雨巷", Host.rows(library));

		Host.tap(library, "海风");
		Intent i = shadowOf(library).peekNextStartedActivity();
		assertEquals(AudioPlayerActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(Uri.parse("file://" + hai.getPath()), i.getData());
		assertSame(library, AudioPlayerActivity.mContentProvider);

		Host.start(library);
		Host.idle();
		IPlayerService player = IPlayerService.Stub.asInterface(Host.service.onBind(new Intent()));
		// The service holds all three songs, with 海风 at index 1 as the current one.
		assertEquals(3, player.countSong());
		assertEquals(1, player.getCurrentPlayIndex());
		assertEquals(yu.getPath(), player.getSong(2).path);
	}

	@Test
	public void albumAndArtistOpenTheirSongs() {
		MediaBrowserList library = Host.launch();
		Host.tap(library, "唱片集");
		assertEquals("共有2张专辑", Host.header(library));
		assertEquals("初见,海边", Host.rows(library));
		Host.tap(library, "海边");
		assertEquals("海边", Host.caption(library));
		assertEquals("共有2首歌曲", Host.header(library));
		assertEquals("海风,雨巷", Host.rows(library));

		// Two backs leave the album's songs and then the album list, back to the library root.
		library.onBackPressed();
		library.onBackPressed();
		Host.tap(library, "艺术家");
		assertEquals("共有2位艺术家", Host.header(library));
		assertEquals("林一凡,苏晓雨", Host.rows(library));
		Host.tap(library, "林一凡");
		assertEquals("林一凡", Host.caption(library));
		assertEquals("晴天,雨巷", Host.rows(library));
	}
}
