/*
 * Runs the app under Robolectric and checks the start screen, the about, recommend, feedback and
 * exit menu items, and opening a video file. Network effects are checked through the requests
 * recorded in Host.server.received, using Host.waitFor where a worker thread sends them.
 */
package com.project.mediacenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.project.mediacenter.common.Common;
import com.project.mediacenter.database.Database;
import com.project.mediacenter.files.MediaBrowserList;
import com.project.mediacenter.player_video.VideoPlayerActivity;

import java.io.File;
import java.net.URLEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = Host.setUp();
		// A fixed device id, which the install report at start carries as installid.
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("860000000000001");
	}

	@After
	public void tearDown() {
		Host.tearDown();
	}

	/**
	 * Matches by prefix, so query parameters after the checked part don't matter; the list is
	 * scanned while holding its lock.
	 */
	private boolean sent(String prefix) {
		synchronized (Host.server.received) {
			for (String r : Host.server.received) if (r.startsWith(prefix)) return true;
		}
		return false;
	}

	@Test
	public void startShowsLibraryAndReportsInstall() {
		MediaBrowserList a = Host.launch();
		assertEquals("音乐库", Host.caption(a));
		assertEquals("共有5个列表", Host.header(a));
		assertEquals("全部音乐,唱片集,艺术家,播放列表,文件夹列表", Host.rows(a));
		// The database file already exists once launch returns.
		assertTrue(app.getDatabasePath("mediacenter.db").exists());
		File marker = new File(Common.getStoragePath(), "first.kxt");
		// The marker is written off the test thread, so the test polls for it; after that the
		// install request must be recorded.
		Host.waitFor(() -> marker.exists());
		assertTrue(sent("/cms/install.php?installid=860000000000001"));
	}

	@Test
	public void startWithoutStorageShowsMessage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Activity flash = Robolectric.buildActivity(FlashActivity.class).setup().get();
		Host.idle();
		assertEquals(app.getString(R.string.msg_invalid_SDcard),
			((TextView) flash.findViewById(R.id.ErrorMessageTextView)).getText().toString());
		// With no storage, the flash screen shows the message and starts nothing.
		assertNull(shadowOf(flash).getNextStartedActivity());
	}

	@Test
	public void aboutShowsVersion() {
		Host.menu(Host.launch(), "关于");
		// The about dialog's title is the version string.
		assertEquals("1.0.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void recommendSendsSms() {
		MediaBrowserList a = Host.launch();
		Host.menu(a, "推荐好友");
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("vnd.android-dir/mms-sms", i.getType());
		assertEquals(app.getString(R.string.ui_text_039), i.getStringExtra("sms_body"));
	}

	@Test
	public void feedbackReachesPortalOnlyWithNetwork() throws Exception {
		MediaBrowserList a = Host.launch();
		NetworkInfo[] nets = app.getSystemService(ConnectivityManager.class).getAllNetworkInfo();
		// With every network down, the menu item only shows a toast and no dialog opens.
		for (NetworkInfo n : nets) shadowOf(n).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		Host.menu(a, "意见反馈");
		assertEquals(app.getString(R.string.ui_text_040), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		shadowOf(nets[0]).setConnectionStatus(NetworkInfo.State.CONNECTED);
		Host.menu(a, "意见反馈");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String text = "播放很流畅 & good";
		((EditText) d.findViewById(R.id.txt_content)).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The text holds non-ASCII characters and an ampersand, so it must be sent URL-encoded as
		// UTF-8. endsWith also requires the feedback field to come last in the request.
		String enc = "feedback=" + URLEncoder.encode(text, "UTF-8");
		Host.waitFor(() -> Host.server.received.stream().anyMatch(r -> r.startsWith("/cms/feedback.php") && r.endsWith(enc)));
	}

	@Test
	public void exitFinishesAndQuits() {
		MediaBrowserList a = Host.launch();
		// the install report reads MyApp's context on its thread: let it go first
		Host.waitFor(() -> sent("/cms/install.php"));
		// Held so the instance seen after quitting can be compared with it.
		Database db = Database.getInstance();
		Host.menu(a, "退出");
		assertTrue(a.isFinishing());
		// finish() only marks the activity; destroying it by hand runs the teardown that clears
		// the Database singleton and MyApp's context.
		new Instrumentation().callActivityOnDestroy(a);
		assertNotSame(db, Database.getInstance());
		assertNull(ReflectionHelpers.getStaticField(MyApp.class, "mContext"));
	}

	@Test
	public void openFilePlaysVideo() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "Movies/clip.mp4"));
		// The player screen is the next activity started from a; it must hold the same uri and be
		// in the started state.
		Common.openFile(uri, a, false);
		Activity player = Host.start(a);
		assertTrue(player instanceof VideoPlayerActivity);
		ShadowVideoView v = shadowOf((VideoView) player.findViewById(R.id.video_player_videosurfaceview));
		assertEquals(uri.toString(), v.getVideoURIString());
		assertEquals(ShadowVideoView.START, v.getCurrentVideoState());
	}
}
