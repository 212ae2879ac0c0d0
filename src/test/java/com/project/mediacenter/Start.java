/*
 * Sets up two songs and prints the external storage directory the run uses. It then prints the
 * library screen's caption, header and rows before and after opening 全部音乐, and makes no
 * assertions.
 */
package com.project.mediacenter;

import android.os.Environment;

import com.project.mediacenter.files.MediaBrowserList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start: launches the app as a user would and prints the library screen. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Host.setUp();
		Host.song("Music/晴天.mp3", "晴天", "林一凡", "初见");
		Host.song("Music/海风.mp3", "海风", "苏晓雨", "海边");
		System.out.println("storage: " + Environment.getExternalStorageDirectory());
		MediaBrowserList library = Host.launch();
		print(library);
		Host.tap(library, "全部音乐");
		print(library);
	}

	private static void print(MediaBrowserList a) {
		System.out.println("== " + Host.caption(a) + " | " + Host.header(a));
		// Host.rows joins rows with commas, so splitting on them prints one row per line.
		for (String row : Host.rows(a).split(",")) System.out.println("   " + row);
	}

	@After
	public void tearDown() {
		Host.tearDown();
	}
}
