package com.project.mediacenter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.project.mediacenter.common.DataEntity;
import com.project.mediacenter.database.Database;
import com.project.mediacenter.files.MediaBrowserList;
import com.project.mediacenter.player_audio.AudioPlayerActivity;
import com.project.mediacenter.player_audio.AudioPlayerService;

import java.io.File;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stubs.MediaStoreProvider;
import stubs.StubServer;

/** The device as the tests see it, and the taps a user makes. */
public class Host {
	public static StubServer server;
	public static AudioPlayerService service;

	public static Application setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		server = StubServer.start();
		service = Robolectric.buildService(AudioPlayerService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
			new ComponentName(app, AudioPlayerService.class), service.onBind(new Intent()));
		return app;
	}

	public static void tearDown() {
		if (server != null) server.stop();
		server = null;
		Database.getInstance().clearInstance();
		AudioPlayerActivity.mContentProvider = null;
	}

	/** An audio file in external storage, known to the MediaStore. */
	public static File song(String name, String title, String artist, String album) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		f.getParentFile().mkdirs();
		f.createNewFile();
		MediaStoreProvider.addSong(RuntimeEnvironment.getApplication(), f.getPath(), title, artist, album, 3000);
		return f;
	}

	/** FlashActivity as the launcher starts it, through to the library screen it opens. */
	public static MediaBrowserList launch() {
		Activity flash = Robolectric.buildActivity(FlashActivity.class).setup().get();
		waitFor(() -> shadowOf(flash).peekNextStartedActivity() != null);
		return (MediaBrowserList) start(flash);
	}

	/** The library switched to the online root (button 在线), served by the stand-in. */
	public static MediaBrowserList online() {
		MediaBrowserList library = launch();
		library.findViewById(R.id.r_online).performClick();
		waitFor(() -> "在线音乐库".equals(caption(library)));
		return library;
	}

	/** Waits for the toast with this text, then forgets it. */
	public static void toast(int id) {
		String s = RuntimeEnvironment.getApplication().getString(id);
		waitFor(() -> s.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	/** Builds the activity that {@code from} started last. */
	public static Activity start(Activity from) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started", i != null);
		try {
			Class<? extends Activity> c = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(c, i).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until the condition holds, giving background threads time. */
	public static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.list);
	}

	/** What each row below the list's header gives, joined with commas. */
	public static String each(ListView l, IntFunction<Object> row) {
		StringBuilder b = new StringBuilder();
		for (int i = l.getHeaderViewsCount(); i < l.getCount(); i++)
			b.append(i > l.getHeaderViewsCount() ? "," : "").append(row.apply(i));
		return b.toString();
	}

	/** Title of each row below the list's header. */
	public static String rows(Activity a) {
		ListView l = list(a);
		return each(l, i -> ((DataEntity) l.getItemAtPosition(i)).title);
	}

	public static String caption(Activity a) {
		return ((TextView) a.findViewById(R.id.title)).getText().toString();
	}

	public static String header(Activity a) {
		View h = list(a).getAdapter().getView(0, null, list(a));
		return ((TextView) h.findViewById(R.id.title)).getText().toString();
	}

	/** Text of each row below the header as the list draws it (rows without a title show a file name). */
	public static String shown(Activity a) {
		ListView l = list(a);
		return each(l, i -> shown(l, i));
	}

	private static String shown(ListView l, int i) {
		return ((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.title)).getText().toString();
	}

	public static int row(Activity a, String title) {
		ListView l = list(a);
		for (int i = l.getHeaderViewsCount(); i < l.getCount(); i++)
			if (title.equals(((DataEntity) l.getItemAtPosition(i)).title) || title.equals(shown(l, i))) return i;
		throw new AssertionError("no row " + title + " in " + shown(a));
	}

	public static void tap(Activity a, String title) {
		int i = row(a, title);
		list(a).performItemClick(null, i, i);
		idle();
	}

	/** Long-presses a row and taps the button of the pop-up menu that it opens. */
	public static void longPress(Activity a, String title, int button) {
		int i = row(a, title);
		ListView l = list(a);
		View v = l.getAdapter().getView(i, null, l);
		assertTrue(l.getOnItemLongClickListener().onItemLongClick(l, v, i, l.getItemIdAtPosition(i)));
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		p.getContentView().findViewById(button).performClick();
		idle();
	}

	/** Opens the app's own menu and taps the entry with this text. */
	public static void menu(Activity a, String text) {
		PopupWindow p = menu(a);
		GridView g = (GridView) p.getContentView().findViewById(R.id.gridview);
		for (int i = 0; i < g.getAdapter().getCount(); i++)
			if (text.equals(((Map<?, ?>) g.getAdapter().getItem(i)).get("itemText"))) {
				g.performItemClick(null, i, i);
				idle();
				return;
			}
		throw new AssertionError("no menu entry " + text);
	}

	public static PopupWindow menu(Activity a) {
		a.onMenuOpened(0, null);
		idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}
}
