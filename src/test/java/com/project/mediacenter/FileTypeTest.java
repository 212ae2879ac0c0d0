/*
 * Checks that FileType sorts paths into audio, video or UNKNOWN by extension, ignoring case, and
 * maps known extensions to MIME types.
 */
package com.project.mediacenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.project.mediacenter.common.FileType;

import org.junit.Test;

public class FileTypeTest {
	@Test
	public void typesByExtension() {
		for (String p : new String[] {"/a/b.mp3", "/a/B.MP3", "x.mka"}) {
			int t = FileType.getTypeInt(p);
			assertTrue(p, FileType.isAudio(t) && !FileType.isVideo(t));
		}
		for (String p : new String[] {"/a/b.mp4", "C.Mp4", "x.ts"}) {
			int t = FileType.getTypeInt(p);
			assertTrue(p, FileType.isVideo(t) && !FileType.isAudio(t));
		}
		// Only a dot in the file name counts: a dotted folder with an extensionless file, or a
		// file named mp3, is UNKNOWN.
		for (String p : new String[] {"/a/b.txt", "/a.mp3/noext", "/a/mp3"}) {
			int t = FileType.getTypeInt(p);
			assertEquals(p, FileType.UNKNOWN, t);
			assertFalse(p, FileType.isAudio(t) || FileType.isVideo(t));
		}
	}

	@Test
	public void mimeTypes() {
		assertEquals("audio/mpeg", FileType.getMimeType("/a/Song.MP3"));
		assertEquals("video/mp4", FileType.getMimeType("/a/clip.mp4"));
		// An unknown extension gives null, not a default type.
		assertNull(FileType.getMimeType("/a/notes.txt"));
	}
}
