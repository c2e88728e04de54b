/*
 * Wraps a Properties object loaded once from a stream and offers three typed lookups; the stream
 * is read but not closed here.
 */
package com.zalletia.eshare;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's settings file raw/update: key=value lines.
 */
public class ConfigReader {
	private final Properties values;

	private ConfigReader(Properties values) {
		this.values = values;
	}

	public static ConfigReader load(InputStream inputStream) throws IOException {
		Properties values = new Properties();
		values.load(inputStream);
		return new ConfigReader(values);
	}

	/** Colon-separated: a connected Wi-Fi whose SSID holds one of them hides the open-AP entry. */
	public String getExcludedSsidKeywords() {
		return values.getProperty("excluded_ssid_keywords", "");
	}

	/** Where the update check reads its version file. */
	public String getUpdateUrl() {
		// Null when the key is missing.
		return values.getProperty("update_url");
	}

	public boolean isFileShareDisabled() {
		// True only for the text true in any case; a missing key or any other value gives false.
		return Boolean.parseBoolean(values.getProperty("file_share_disabled"));
	}
}
