/*
 * Splits on slashes, encodes each piece as UTF-8 and joins the pieces again.
 */
package com.zalletia.eshare;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** URL-encodes a path for the receiver's messages, each name on its own, keeping the slashes. */
public class PathEncoder {

	public static String encode(String path) {
		StringBuilder encoded = new StringBuilder();
		// A limit of -1 keeps empty names, so leading, trailing and doubled slashes survive.
		String[] names = path.split("/", -1);
		try {
			for (int i = 0; i < names.length; i++) {
				if (i > 0) {
					encoded.append('/');
				}
				// URLEncoder writes a space as + and a real + as %2B, so this replace touches only
				// spaces: My Files/a+b gives My%20Files/a%2Bb.
				encoded.append(URLEncoder.encode(names[i], "UTF-8").replace("+", "%20"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return encoded.toString();
	}
}
