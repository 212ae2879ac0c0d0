/*
 * Maps a file's extension to a small integer type, taken from its place in a fixed table, and
 * answers audio, video or MIME questions from that number. getMimeType and both range checks
 * depend on the numbering getTypeInt produces.
 */
package com.project.mediacenter.common;

import java.util.Locale;

public class FileType {

	public static final int UNKNOWN = 0;

	// index + 1 is the type; the entries before FIRST_VIDEO are audio
	private static final String[][] TYPES = {
		{"mp3", "audio/mpeg"}, {"m4a", "audio/mp4"}, {"aac", "audio/aac"}, {"wav", "audio/x-wav"},
		{"ogg", "audio/ogg"}, {"oga", "audio/ogg"}, {"opus", "audio/ogg"}, {"amr", "audio/amr"},
		{"awb", "audio/amr-wb"}, {"mid", "audio/midi"}, {"midi", "audio/midi"}, {"xmf", "audio/midi"},
		{"mxmf", "audio/midi"}, {"rtttl", "audio/midi"}, {"rtx", "audio/midi"}, {"ota", "audio/midi"},
		{"imy", "audio/imelody"}, {"flac", "audio/flac"}, {"mka", "audio/x-matroska"},
		{"mp4", "video/mp4"}, {"m4v", "video/mp4"}, {"3gp", "video/3gpp"}, {"3gpp", "video/3gpp"},
		{"3g2", "video/3gpp2"}, {"3gpp2", "video/3gpp2"}, {"webm", "video/webm"},
		{"mkv", "video/x-matroska"}, {"ts", "video/mp2ts"}
	};
	/**
	 * The table holds 19 audio rows, so mp4 at index 19 is type 20, and video runs from there to
	 * TYPES.length, which is 28.
	 */
	private static final int FIRST_VIDEO = 20;

	public static int getTypeInt(String path)
	{
		// Without a dot, lastIndexOf gives -1 and the whole path becomes the extension. "Song.MP3"
		// yields "mp3", which is type 1.
		String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		for (int i = 0; i < TYPES.length; i++) {
			if (TYPES[i][0].equals(ext)) {
				return i + 1;
			}
		}
		return UNKNOWN;
	}

	public static boolean isAudio(int type)
	{
		return type > UNKNOWN && type < FIRST_VIDEO;
	}

	public static boolean isVideo(int type)
	{
		return type >= FIRST_VIDEO && type <= TYPES.length;
	}

	// null for an unknown type: the intent then carries the data alone
	public static String getMimeType(String path)
	{
		int type = getTypeInt(path);
		return type == UNKNOWN ? null : TYPES[type - 1][1];
	}
}
