/*
 * Issues one blocking GET that reads the whole response body into memory and always disconnects
 * afterwards.
 */
package com.eshare.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/** Plain HTTP requests. */
public class HttpUtils {

	/** GETs url, with params (may be null) as its query, and returns the body decoded with charset. */
	public static String doGet(Map<String, String> params, String charset, String url) throws Exception {
		if (params != null) {
			StringBuilder query = new StringBuilder();
			for (Map.Entry<String, String> e : params.entrySet()) {
				// The first pair opens the query with "?" and later ones join with "&", in the
				// map's iteration order. For example, {a=1, b=x y} with UTF-8 gives "?a=1&b=x+y".
				query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(e.getKey(), charset))
						.append('=').append(URLEncoder.encode(e.getValue(), charset));
			}
			url += query;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Only the connect wait is bounded, at 6 s; no read timeout is set.
		conn.setConnectTimeout(6000);
		try {
			// An error status makes getInputStream throw, and the exception reaches the caller
			// after the finally block disconnects.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString(charset);
		} finally {
			conn.disconnect();
		}
	}
}
