/*
 * Runs the online library against the server that Host.setUp starts, from the root list down to a
 * singer's songs and the intent that opens the player. Failures are forced by pointing the HTTP
 * proxy at a closed port, and Host.server.proxy(true) lets requests succeed again. Each failure
 * case checks the toast shown and that the screen stays where it was. A last test calls
 * DownloadWorker directly, with a main-looper handler that records message codes, to show when the
 * main XML file is kept, replaced or left alone after a failure.
 */
package com.project.mediacenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;

import com.project.mediacenter.common.Common;
import com.project.mediacenter.common.DataEntity;
import com.project.mediacenter.files.DownloadWorker;
import com.project.mediacenter.files.MediaBrowserList;
import com.project.mediacenter.player_audio.AudioPlayerActivity;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The online library from media.example. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@After
	public void tearDown() {
		Host.tearDown();
	}

	@Test
	public void onlineSongsAndSingersStreamInPlayer() throws Exception {
		MediaBrowserList library = Host.online();
		// The main XML is saved at getMainXmlPath byte for byte as served.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/media.xml")), Files.readAllBytes(Paths.get(Common.getMainXmlPath())));
		assertEquals("热门歌曲,最新金曲,歌手排行,华语歌手", Host.rows(library));
		Host.tap(library, "热门歌曲");
		assertEquals("共有3首歌曲", Host.header(library));
		assertEquals("晴天序曲,雨夜,远方", Host.shown(library));
		library.onBackPressed();
		Host.tap(library, "华语歌手");
		assertEquals("林一凡,苏晓雨", Host.shown(library));
		library.onBackPressed();
		Host.tap(library, "歌手排行");
		assertEquals("林一凡,苏晓雨", Host.shown(library));

		Host.tap(library, "林一凡");
		// A singer's songs load in the background; the header turns to the singer's name once they
		// arrive.
		Host.waitFor(() -> "林一凡".equals(Host.header(library)));
		assertEquals("晴天序曲,远方,归途", Host.shown(library));
		Host.tap(library, "归途");
		Intent i = shadowOf(library).getNextStartedActivity();
		assertEquals(AudioPlayerActivity.class.getName(), i.getComponent().getClassName());
		DataEntity song = i.getExtras().getParcelable("data_entity");
		assertEquals("http://media.example/music/lin/guitu.mp3", song.path);
		// A round trip through a Parcel keeps type, size and path.
		Parcel p = Parcel.obtain();
		song.writeToParcel(p, 0);
		p.setDataPosition(0);
		DataEntity sent = DataEntity.CREATOR.createFromParcel(p);
		assertEquals(DataEntity.TYPE_MT_URL + " " + song.size + " " + song.path, sent.type + " " + sent.size + " " + sent.path);
	}

	@Test
	public void failuresAreReported() throws Exception {
		MediaBrowserList library = Host.launch();
		// Broken before the first switch: no online root, no saved XML, and the caption stays 音乐库.
		unreachable();
		library.findViewById(R.id.r_online).performClick();
		Host.toast(R.string.mbl_msg_001);
		assertEquals("音乐库", Host.caption(library));
		assertFalse(new File(Common.getMainXmlPath()).exists());

		Host.server.proxy(true);
		library.findViewById(R.id.r_online).performClick();
		Host.waitFor(() -> "在线音乐库".equals(Host.caption(library)));
		Host.tap(library, "歌手排行");
		unreachable();
		Host.tap(library, "苏晓雨");
		// The failed singer page keeps the singer list on screen.
		Host.toast(R.string.mbl_msg_011);
		assertEquals("林一凡,苏晓雨", Host.shown(library));

		Host.server.proxy(true);
		Context app = RuntimeEnvironment.getApplication();
		// With no active network the app shows mbl_msg_012 instead of loading; switching online
		// later shows the no-network toast and stays local.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
		Host.tap(library, "苏晓雨");
		Host.toast(R.string.mbl_msg_012);
		library.findViewById(R.id.r_local).performClick();
		library.findViewById(R.id.r_online).performClick();
		assertEquals("未连接可用网络", ShadowToast.getTextOfLatestToast());
		assertEquals("音乐库", Host.caption(library));
	}

	@Test
	public void mainXmlKeptWhenServerSizeMatches() throws Exception {
		File f = new File(Common.getMainXmlPath());
		f.getParentFile().mkdirs();
		byte[] served = Files.readAllBytes(Paths.get("stubs/media.xml"));
		Files.write(f.toPath(), served);
		// A fixed time that any rewrite of the file would change.
		f.setLastModified(1000000000000L);
		List<Integer> got = new ArrayList<Integer>();
		Handler h = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				got.add(m.what);
			}
		};
		// Handler messages show the outcome: 1 after each of the first two runs, 2 after the
		// failed one.
		DownloadWorker w = new DownloadWorker(Common.getMainXmlUrl(), f.getPath(), h, 1, 2);
		w.run();
		Host.idle();
		// Same size as served: the file is kept untouched, its timestamp unchanged.
		assertEquals("[1]", got.toString());
		assertEquals(1000000000000L, f.lastModified());

		// A different size makes the worker replace the file with the served bytes.
		Files.write(f.toPath(), "<m/>".getBytes());
		w.run();
		Host.idle();
		assertEquals("[1, 1]", got.toString());
		assertArrayEquals(served, Files.readAllBytes(f.toPath()));

		unreachable();
		// The request fails: message 2, and the file keeps its content.
		w.run();
		Host.idle();
		assertEquals("[1, 1, 2]", got.toString());
		assertArrayEquals(served, Files.readAllBytes(f.toPath()));
	}

	/** Points the HTTP proxy at a closed port, so every request fails. */
	private static void unreachable() throws Exception {
		int port;
		// Port 0 takes a free port; the socket closes at the end of the try, so nothing listens
		// there.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		System.setProperty("http.proxyPort", String.valueOf(port));
	}
}
