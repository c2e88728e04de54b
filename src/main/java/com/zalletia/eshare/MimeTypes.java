/*
 * A static lookup table from lowercase extension to MIME type, filled once when the class loads,
 * plus one query that takes the text after the last dot.
 */
package com.zalletia.eshare;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** MIME type of a file from its extension; an unknown one gives the wildcard type, never null. */
public class MimeTypes {
	private static final Map<String, String> TYPES = new HashMap<String, String>();

	static {
		String[][] table = {
				{"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"},
				{"bmp", "image/bmp"}, {"webp", "image/webp"},
				{"mp3", "audio/mpeg"}, {"wav", "audio/x-wav"}, {"ogg", "audio/ogg"}, {"aac", "audio/aac"},
				{"m4a", "audio/mp4"}, {"flac", "audio/flac"}, {"wma", "audio/x-ms-wma"}, {"amr", "audio/amr"},
				{"mid", "audio/midi"}, {"ape", "audio/ape"},
				{"mp4", "video/mp4"}, {"m4v", "video/mp4"}, {"3gp", "video/3gpp"}, {"avi", "video/x-msvideo"},
				{"mkv", "video/x-matroska"}, {"mov", "video/quicktime"}, {"wmv", "video/x-ms-wmv"},
				{"flv", "video/x-flv"}, {"rmvb", "video/vnd.rn-realvideo"}, {"rm", "video/vnd.rn-realvideo"},
				{"mpg", "video/mpeg"}, {"mpeg", "video/mpeg"}, {"ts", "video/mp2t"}, {"webm", "video/webm"},
				{"txt", "text/plain"}, {"htm", "text/html"}, {"html", "text/html"}, {"pdf", "application/pdf"},
				{"doc", "application/msword"},
				{"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
				{"xls", "application/vnd.ms-excel"},
				{"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
				{"ppt", "application/vnd.ms-powerpoint"},
				{"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
				{"epub", "application/epub+zip"}, {"zip", "application/zip"}, {"rar", "application/x-rar-compressed"},
				{"apk", "application/vnd.android.package-archive"},
		};
		for (String[] entry : table) {
			TYPES.put(entry[0], entry[1]);
		}
	}

	public static String getMimeType(String path) {
		int dot = path.lastIndexOf('.');
		String type = dot < 0 ? null : TYPES.get(path.substring(dot + 1).toLowerCase(Locale.US));
		// No dot and an unknown extension both end here.
		return type == null ? "*/*" : type;
	}
}
