/*
 * Drives online-song downloads through the library screen and the download center, then checks the
 * files, database records and TaskManager's list that result. Tests either download through the
 * library's long-press menu, where download waits until the task has come and gone, or plant tasks
 * with stopped, which writes a partial .mcp temp file, a record and a list entry. The center is
 * reached through the app menu's 下载中心 entry. Its downloading list is read from the rows it has
 * drawn, and its downloaded list through its adapter. TaskManager is a singleton that lives across
 * tests, so it is cleared both before and after each one.
 */
package com.project.mediacenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.project.mediacenter.common.Common;
import com.project.mediacenter.common.DataEntity;
import com.project.mediacenter.common.ObjectInfo;
import com.project.mediacenter.database.Database;
import com.project.mediacenter.downloadcenter.DownloadCenter;
import com.project.mediacenter.files.MediaBrowserList;
import com.project.mediacenter.player_audio.AudioPlayerActivity;
import com.project.mediacenter.task.DownloadThread;
import com.project.mediacenter.task.TaskManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Downloads of online songs, their refusals, resume, and the download center's lists. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Base URL of the online songs; stopped prefixes relative paths with it, and records are
	 * looked up by the full URL.
	 */
	private static final String SONGS = "http://media.example/music/";

	@Before
	public void setUp() throws Exception {
		// Cleared before Host.setUp, so no task left by an earlier test counts toward getCount or
		// the download limit.
		TaskManager.getInstance().clearInstance();
		Host.setUp();
	}

	@After
	public void tearDown() {
		// Cleared again so tasks planted in this test do not outlive it.
		TaskManager.getInstance().clearInstance();
		Host.tearDown();
	}

	@Test
	public void downloadedSongShowsInDownloadCenter() throws Exception {
		MediaBrowserList library = hotSongs();
		File f = download(library, "晴天序曲");
		// 40960 bytes is the length of the served song; once the download completes, the .mcp temp
		// file is gone.
		assertEquals(40960, f.length());
		assertFalse(new File(f + ".mcp").exists());
		// Records are keyed by the full song URL; a finished one holds status 1004 and the final
		// file path.
		ObjectInfo rec = Database.getInstance().db().getObject(SONGS + "lin/qingtian.mp3");
		assertEquals(1004, rec.mStatus);
		assertEquals(f.getPath(), rec.mSaveFileName);
		Host.menu(library, "下载中心");
		// The finished song is the only row of the center's downloaded list.
		assertEquals("晴天序曲", downloaded(Host.start(library)));
	}

	@Test
	public void addTaskRefusals() throws Exception {
		MediaBrowserList library = hotSongs();
		// A stopped task for the same URL is already in the list, so the request is refused.
		stopped("lin/qingtian.mp3", "晴天序曲", new byte[100]);
		Host.longPress(library, "晴天序曲", R.id.online_download);
		assertToast(R.string.msg_already_downloading);
		song(library, "雨夜").path = "media.example/music/su/yuye.mp3";
		Host.longPress(library, "雨夜", R.id.online_download);
		assertToast(R.string.msg_invalid_download_information);
		// With these four added, five tasks are listed counting 晴天序曲, so the sixth request below
		// is refused.
		for (String s : new String[] {"su/yuye.mp3", "su/chuxue.mp3", "lin/guitu.mp3", "x.mp3"})
			stopped(s, s, new byte[100]);
		Host.longPress(library, "远方", R.id.online_download);
		assertToast(R.string.msg_attain_max_download_count);
		// The count stays at five and 远方's URL was never added.
		assertEquals(5, TaskManager.getInstance().getCount());
		assertEquals(-1, TaskManager.getInstance().indexOf(SONGS + "lin/yuanfang.mp3"));

		// Emptying the list lifts the limit so 远方 can run a real download.
		TaskManager.getInstance().clearInstance();
		File f = download(library, "远方");
		Host.longPress(library, "远方", R.id.online_download);
		// With both the record and its file present, the request is refused without adding a task.
		assertToast(R.string.msg_already_downlaoded);
		assertEquals(0, TaskManager.getInstance().getCount());
		// the record alone does not refuse: with its file gone the song downloads again
		f.delete();
		download(library, "远方");
	}

	@Test
	public void downloadingRowsDeleteAndRestartWithRange() throws Exception {
		MediaBrowserList library = hotSongs();
		// The finished file appears here, at the save path stopped derives from the same URL.
		File f = new File(Common.getStoragePath(), "qingtian.mp3");
		byte[] part = new byte[10000];
		stopped("lin/qingtian.mp3", "晴天序曲", part);
		ObjectInfo other = stopped("su/yuye.mp3", "雨夜", new byte[5000]);
		Activity center = downloadingTab(library);
		ListView l = (ListView) center.findViewById(R.id.listDownloading);
		// Both stopped tasks are drawn as rows below the header.
		assertEquals("晴天序曲,雨夜", downloading(l));

		// With one header view, child 2 is 雨夜's row; deleting it drops its task, its temp file and
		// its record.
		l.getChildAt(2).findViewById(R.id.cmdDel).performClick();
		// Runs the main looper so the list redraws before it is read.
		Host.idle();
		assertEquals("晴天序曲", downloading(l));
		assertEquals(1, TaskManager.getInstance().getCount());
		assertFalse(new File(other.mSaveFileName + ".mcp").exists());
		assertNull(Database.getInstance().db().getObject(other.mUrl));

		// cmdStop on a stopped row starts the task again; waitFor ends once the finished file
		// exists.
		l.getChildAt(1).findViewById(R.id.cmdStop).performClick();
		Host.waitFor(f::exists);
		assertEquals("", downloading(l));
		assertEquals("晴天序曲", downloaded(center));
		// resumed at byte 10000 with Range: the stopped part stays, the rest follows it
		byte[] got = Files.readAllBytes(f.toPath());
		assertEquals(40960, got.length);
		assertArrayEquals(part, Arrays.copyOf(got, 10000));
		// The tail is not all zeros, so it came from the server rather than from the temp file.
		assertFalse(Arrays.equals(new byte[30960], Arrays.copyOfRange(got, 10000, 40960)));
		assertEquals(1004, Database.getInstance().db().getObject(SONGS + "lin/qingtian.mp3").mStatus);
	}

	@Test
	public void downloadedListDialog() throws Exception {
		MediaBrowserList library = hotSongs();
		File a = download(library, "晴天序曲"), b = download(library, "雨夜"), c = download(library, "远方");
		Host.menu(library, "下载中心");
		// Built through a controller kept as first, so this center can be paused, stopped and
		// destroyed before the library downloads again.
		ActivityController<DownloadCenter> first = Robolectric.buildActivity(DownloadCenter.class,
			shadowOf(library).getNextStartedActivity()).setup();
		Activity center = first.get();
		// Newest download first.
		assertEquals("远方,雨夜,晴天序曲", downloaded(center));

		// Row 1 is 雨夜, so the player gets b's path in its data_entity extra.
		dialog(center, 1, R.id.open_file);
		Intent i = shadowOf(center).getNextStartedActivity();
		assertEquals(AudioPlayerActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(b.getPath(), ((DataEntity) i.getParcelableExtra("data_entity")).path);

		// delete on row 0 (远方) drops its row and record but keeps file c.
		dialog(center, 0, R.id.delete);
		assertEquals("雨夜,晴天序曲", downloaded(center));
		ListView done = (ListView) center.findViewById(R.id.listDownloaded);
		// Adapter position 0 is the header, whose count follows the deletion.
		assertEquals("共有2个任务下载成功", ((TextView) done.getAdapter().getView(0, null, done).findViewById(R.id.title)).getText().toString());
		assertTrue(c.exists());
		// delete_file on row 1 (晴天序曲) also removes a, leaving one record with status 1004.
		dialog(center, 1, R.id.delete_file);
		assertEquals("雨夜", downloaded(center));
		assertFalse(a.exists());
		assertEquals(1, Database.getInstance().db().getObjects(1004).size());
		// delete_all clears every record and keeps the files on disk.
		dialog(center, 0, R.id.delete_all);
		assertEquals("", downloaded(center));
		assertTrue(b.exists());
		assertEquals(0, Database.getInstance().db().getObjects(1004).size());

		// records gone, files kept: back in the library both download again
		center.findViewById(R.id.btnReturn).performClick();
		assertTrue(center.isFinishing());
		// Tears the first center down before the library is used again.
		first.pause().stop().destroy();
		// Allowed because the records are gone; b and c already exist and are fetched again.
		download(library, "雨夜");
		download(library, "远方");
		Host.menu(library, "下载中心");
		center = Host.start(library);
		assertEquals("远方,雨夜", downloaded(center));
		// delete_all_file removes both records and both files.
		dialog(center, 1, R.id.delete_all_file);
		assertEquals("", downloaded(center));
		assertFalse(b.exists() || c.exists());
		assertEquals(0, Database.getInstance().db().getObjects(1004).size());
	}

	@Test
	public void scrolledRowStartsAndRecycledRowCanStart() throws Exception {
		MediaBrowserList library = hotSongs();
		// Five stopped tasks: the list is full, at the limit the earlier test reaches.
		for (String s : new String[] {"lin/qingtian.mp3", "su/yuye.mp3", "su/chuxue.mp3", "lin/guitu.mp3", "lin/yuanfang.mp3"})
			stopped(s, s, new byte[100]);
		DownloadCenter center = downloadingTab(library);
		ListView l = (ListView) center.findViewById(R.id.listDownloading);
		// five rows do not fit: scrolled down and back, the top rows are drawn after the ones below
		l.scrollListBy(400);
		Host.idle();
		l.scrollListBy(-400);
		Host.idle();
		// After the scroll back, child 3 is the third task, su/chuxue.mp3; tapping cmdStop starts
		// it.
		l.getChildAt(3).findViewById(R.id.cmdStop).performClick();
		// The thread finishes, but its result waits on the main looper.
		threadsEnd();
		// the progress refresh comes before the finished download is handled
		center.updateProgress();
		// Running the looper lets the finished task leave the list, five to four.
		Host.waitFor(() -> TaskManager.getInstance().getCount() == 4);
		assertTrue(new File(Common.getStoragePath(), "chuxue.mp3").exists());
		// Row 3 now shows the next task, lin/guitu.mp3, and its cmdStop must be enabled so that
		// task can be started.
		View row = l.getChildAt(3);
		assertEquals("lin/guitu.mp3", ((TextView) row.findViewById(R.id.name)).getText());
		assertTrue(row.findViewById(R.id.cmdStop).isEnabled());
	}

	@Test
	public void restartWithoutTempFileOrRangeStartsOver() throws Exception {
		MediaBrowserList library = hotSongs();
		ObjectInfo gone = stopped("lin/qingtian.mp3", "晴天序曲", new byte[10000]);
		// With the temp file deleted, there is no part to resume.
		new File(gone.mSaveFileName + ".mcp").delete();
		// the main XML's server ignores Range and answers 200 with the whole file
		ObjectInfo whole = stopped("http://media.example/xmlDown.do", "xml", new byte[100]);
		Activity center = downloadingTab(library);
		ListView l = (ListView) center.findViewById(R.id.listDownloading);
		// Child 1 is 晴天序曲 and child 2 the XML task; both start.
		l.getChildAt(1).findViewById(R.id.cmdStop).performClick();
		l.getChildAt(2).findViewById(R.id.cmdStop).performClick();
		Host.waitFor(() -> TaskManager.getInstance().getCount() == 0);
		byte[] got = Files.readAllBytes(Paths.get(gone.mSaveFileName));
		assertEquals(40960, got.length);
		// Started at byte 0: the whole file arrived and its head is server data, not the planted
		// zeros.
		assertFalse(Arrays.equals(new byte[10000], Arrays.copyOf(got, 10000)));
		// The 100 planted bytes are not kept: the saved file equals the served XML.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/media.xml")), Files.readAllBytes(Paths.get(whole.mSaveFileName)));
	}

	@Test
	public void downloadFinishingDuringDeleteKeepsItsRow() throws Exception {
		MediaBrowserList library = hotSongs();
		// Two finished downloads are in the downloaded list before 远方 starts.
		download(library, "晴天序曲");
		download(library, "雨夜");
		stopped("lin/yuanfang.mp3", "远方", new byte[100]);
		Activity center = downloadingTab(library);
		((ListView) center.findViewById(R.id.listDownloading)).getChildAt(1).findViewById(R.id.cmdStop).performClick();
		// 远方 finishes, and it goes to the top of the list while the delete of 晴天序曲 runs
		threadsEnd();
		// Row 1 is still 晴天序曲 when the long-press runs; 远方's completion is handled while dialog
		// waits.
		dialog(center, 1, R.id.delete);
		// Only 晴天序曲 is gone; 远方 is added at the top and 雨夜 stays.
		assertEquals("远方,雨夜", downloaded(center));
		assertNull(Database.getInstance().db().getObject(SONGS + "lin/qingtian.mp3"));
		assertEquals(2, Database.getInstance().db().getObjects(1004).size());
	}

	/** The download center opened from the library's menu, on its downloading tab. */
	private static DownloadCenter downloadingTab(MediaBrowserList library) {
		Host.menu(library, "下载中心");
		DownloadCenter center = (DownloadCenter) Host.start(library);
		// This button switches the center to its downloading tab.
		center.findViewById(R.id.btnDownloading).performClick();
		Host.idle();
		return center;
	}

	/** Waits for the download threads to end without running the main looper, so their results wait there. */
	private static void threadsEnd() throws InterruptedException {
		// Joins every live DownloadThread for at most 15 seconds each; other threads are skipped.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof DownloadThread) t.join(15000);
	}

	private static MediaBrowserList hotSongs() {
		// The online root, then its hot songs page, whose rows are 晴天序曲, 雨夜 and 远方.
		MediaBrowserList library = Host.online();
		Host.tap(library, "热门歌曲");
		return library;
	}

	/** A task as TaskManager keeps one that was stopped: temp file, record and list entry. */
	private static ObjectInfo stopped(String path, String name, byte[] temp) throws Exception {
		ObjectInfo o = new ObjectInfo();
		// Full URLs are kept as given; relative paths are joined to SONGS.
		o.mUrl = path.startsWith("http:") ? path : SONGS + path;
		o.mName = name;
		// Save path derived from the URL; the temp file is that path plus .mcp.
		o.mSaveFileName = Common.formatFileName(o.mUrl, false);
		// 1005 is the status this test gives a stopped task; mProgress is the temp file's length,
		// the bytes already held.
		o.mStatus = 1005;
		o.mProgress = temp.length;
		// The storage folder may not exist yet in a fresh test.
		new File(Common.getStoragePath()).mkdirs();
		Files.write(new File(o.mSaveFileName + ".mcp").toPath(), temp);
		Database.getInstance().db().addObject(o);
		TaskManager.getInstance().add(o);
		return o;
	}

	private static DataEntity song(Activity a, String name) {
		// The DataEntity behind the row titled, or shown as, name.
		return (DataEntity) Host.list(a).getItemAtPosition(Host.row(a, name));
	}

	/** Downloads an online song: waits until its task has been added, has run and has left the list. */
	private static File download(Activity a, String name) {
		// Expected final path: the file name of the song's URL inside the storage folder.
		File f = new File(Common.getStoragePath(), Common.getFileName(song(a, name).path));
		Host.longPress(a, name, R.id.online_download);
		// The dialog shown while the task is being added; a count of 0 alone would also hold
		// before the add, so it must have closed too.
		Dialog adding = ShadowDialog.getLatestDialog();
		Host.waitFor(() -> !adding.isShowing() && TaskManager.getInstance().getCount() == 0 && f.exists());
		return f;
	}

	private static void assertToast(int id) {
		// Reads only the latest toast, so it must follow the action at once.
		assertEquals(RuntimeEnvironment.getApplication().getString(id), ShadowToast.getTextOfLatestToast());
	}

	/** Long-presses a downloaded row, taps a button of its dialog, waits for the deletion. */
	private static void dialog(Activity center, int row, int button) {
		ListView l = (ListView) center.findViewById(R.id.listDownloaded);
		// Positions count the header, so row 0 is the first downloaded item.
		int p = row + l.getHeaderViewsCount();
		// The listener is called directly, with a null view.
		l.getOnItemLongClickListener().onItemLongClick(l, null, p, l.getItemIdAtPosition(p));
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		// waitFor runs the looper, so deletion results and pending messages are handled before
		// this returns.
		Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	private static String downloaded(Activity center) {
		ListView l = (ListView) center.findViewById(R.id.listDownloaded);
		// Each row comes from the adapter, so rows not drawn are included, unlike in downloading.
		return Host.each(l, i -> ((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.txtTitle)).getText());
	}

	/** The names that the downloading list's rows show (its adapter keeps the holders of drawn rows). */
	private static String downloading(ListView l) {
		// Idles first so the list has laid out its current rows.
		Host.idle();
		StringBuilder b = new StringBuilder();
		// Only drawn children are read, so rows scrolled out of view are left out.
		for (int i = l.getHeaderViewsCount(); i < l.getChildCount(); i++)
			b.append(b.length() > 0 ? "," : "").append(((TextView) l.getChildAt(i).findViewById(R.id.name)).getText());
		return b.toString();
	}
}
