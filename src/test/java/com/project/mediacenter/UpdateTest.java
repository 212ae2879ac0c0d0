/*
 * Runs the 检测更新 menu item in three cases. If the installed version equals the offered one, the run
 * ends with the newest-version toast and the checking dialog closed. With the version Robolectric
 * reports by default, confirming the new-version prompt downloads the whole package, reports
 * failure, and leaves neither a file nor a started activity. Finally, a reply with an HTML content
 * type and no body makes Common.getContentStream return null.
 */
package com.project.mediacenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.project.mediacenter.common.Common;
import com.project.mediacenter.files.MediaBrowserList;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Menu 检测更新 against update-server.example, whose update.xml names version 2. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private Context app;

	@Before
	public void setUp() throws Exception {
		app = Host.setUp();
	}

	@After
	public void tearDown() {
		Host.tearDown();
	}

	@Test
	public void sameVersionIsNewest() {
		// Sets the version Robolectric reports for the app before launch, so the check finds no
		// newer package.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		MediaBrowserList library = Host.launch();
		Host.menu(library, "检测更新");
		Host.toast(R.string.newest_version_current);
		AlertDialog checking = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(checking instanceof ProgressDialog);
		assertFalse(checking.isShowing());
	}

	@Test
	public void higherVersionDownloadsAndRefusesUnsignedPackage() {
		MediaBrowserList library = Host.launch();
		Host.menu(library, "检测更新");
		// Polls until the checking ProgressDialog is replaced by the next alert dialog, the
		// new-version prompt.
		Host.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.msg_detect_new_version), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.msg_downloading_update_package), shadowOf(progress).getTitle().toString());
		Host.toast(R.string.msg_downloaded_update_package_failed);
		assertTrue(progress.getMax() > 0);
		// Progress at its maximum shows the download finished before the failure toast, so the
		// package was refused after it arrived.
		assertEquals(progress.getMax(), progress.getProgress());
		assertFalse(progress.isShowing());
		assertFalse(new File(Common.packageFilePath()).exists());
		assertNull(shadowOf(library).getNextStartedActivity());
	}

	@Test
	public void htmlReplyIsNoData() throws Exception {
		HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 1);
		// Answers every path with 200, an HTML content type and no body; -1 tells HttpServer to
		// send no response body.
		page.createContext("/", ex -> {
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		page.start();
		// Turns the proxy off so the request reaches this loopback server directly.
		Host.server.proxy(false);
		try {
			assertNull(Common.getContentStream("http://" + page.getAddress().getHostString() + ":" + page.getAddress().getPort() + "/down/update.xml"));
		} finally {
			// Stopped in finally so the port is released even when the assertion fails.
			page.stop(0);
		}
	}
}
