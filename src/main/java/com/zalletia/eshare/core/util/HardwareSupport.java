/*
 * Looks for a non-software H.264 decoder in the platform codec list, skipping encoders. On Android
 * 11 and later it answers false without scanning.
 */
package com.zalletia.eshare.core.util;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

/** Whether the decoder may be configured with the hardware flag (2). */
public class HardwareSupport {

	/**
	 * True when a hardware H.264 decoder is present. From Android 11 flag 2 selects the block
	 * buffer model, which the decoder's getInputBuffers() cannot use, so it is false there.
	 */
	public static boolean isSupported() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			return false;
		}
		for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
			// Names with these prefixes are the platform's software codecs, so they do not count.
			if (info.isEncoder() || info.getName().startsWith("OMX.google.")
					|| info.getName().startsWith("c2.android.")) {
				continue;
			}
			for (String type : info.getSupportedTypes()) {
				if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
					return true;
				}
			}
		}
		return false;
	}
}
