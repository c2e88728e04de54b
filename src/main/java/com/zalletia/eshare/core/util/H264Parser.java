/*
 * Reads the picture size from an H.264 SPS NAL unit. parseResolution strips the start code and the
 * NAL header, then removes emulation-prevention bytes. It then reads the SPS fields in order with
 * a bit cursor, up to the macroblock counts and the cropping window. Exp-Golomb fields vary in
 * length, so every earlier field must be consumed; one missed read shifts all later values. Reads
 * past the end give zero bits instead of throwing.
 */
package com.zalletia.eshare.core.util;

/** Reads the picture size from an H.264 sequence parameter set. */
public class H264Parser {

	private final byte[] rbsp;

	private int bitPos;

	private H264Parser(byte[] rbsp) {
		this.rbsp = rbsp;
	}

	/**
	 * sps may start with a 3- or 4-byte start code; the NAL header byte follows. The cropped width
	 * and height go to width[0] and height[0].
	 */
	public static void parseResolution(byte[] sps, int[] width, int[] height) {
		int start = 0;
		if (sps.length > 4 && sps[0] == 0 && sps[1] == 0 && sps[2] == 0 && sps[3] == 1) {
			start = 4;
		} else if (sps.length > 3 && sps[0] == 0 && sps[1] == 0 && sps[2] == 1) {
			start = 3;
		}
		// start + 1 skips the one-byte NAL header; without a start code the data must begin with
		// that header.
		H264Parser p = new H264Parser(unescape(sps, start + 1));
		int profileIdc = p.bits(8);
		p.bits(16); // constraint flags, level_idc
		p.ue(); // seq_parameter_set_id
		int chromaFormatIdc = 1;
		boolean separateColourPlane = false;
		// Only these profile_idc values carry chroma format, bit depth and scaling lists. Other
		// profiles keep chroma_format_idc 1 (4:2:0).
		if (profileIdc == 100 || profileIdc == 110 || profileIdc == 122 || profileIdc == 244
				|| profileIdc == 44 || profileIdc == 83 || profileIdc == 86 || profileIdc == 118
				|| profileIdc == 128 || profileIdc == 138 || profileIdc == 139 || profileIdc == 134
				|| profileIdc == 135) {
			chromaFormatIdc = p.ue();
			if (chromaFormatIdc == 3) {
				separateColourPlane = p.bits(1) == 1;
			}
			p.ue(); // bit_depth_luma_minus8
			p.ue(); // bit_depth_chroma_minus8
			p.bits(1); // qpprime_y_zero_transform_bypass_flag
			if (p.bits(1) == 1) { // seq_scaling_matrix_present_flag
				// There are 12 lists when chroma_format_idc is 3, otherwise 8. The first 6 have 16
				// entries and the rest have 64.
				for (int i = 0; i < (chromaFormatIdc != 3 ? 8 : 12); i++) {
					if (p.bits(1) == 1) {
						p.skipScalingList(i < 6 ? 16 : 64);
					}
				}
			}
		}
		p.ue(); // log2_max_frame_num_minus4
		int pocType = p.ue();
		if (pocType == 0) {
			p.ue(); // log2_max_pic_order_cnt_lsb_minus4
		} else if (pocType == 1) {
			p.bits(1); // delta_pic_order_always_zero_flag
			p.se(); // offset_for_non_ref_pic
			p.se(); // offset_for_top_to_bottom_field
			int cycle = p.ue();
			for (int i = 0; i < cycle; i++) {
				p.se();
			}
		}
		p.ue(); // max_num_ref_frames
		p.bits(1); // gaps_in_frame_num_value_allowed_flag
		// Both counts are coded minus one. For example, 119 and 67 give 120 by 68 macroblocks,
		// which is 1920 by 1088 before cropping for frame coding.
		int widthInMbs = p.ue() + 1;
		int heightInMapUnits = p.ue() + 1;
		int frameMbsOnly = p.bits(1);
		if (frameMbsOnly == 0) {
			p.bits(1); // mb_adaptive_frame_field_flag
		}
		p.bits(1); // direct_8x8_inference_flag
		int cropLeft = 0, cropRight = 0, cropTop = 0, cropBottom = 0;
		if (p.bits(1) == 1) {
			cropLeft = p.ue();
			cropRight = p.ue();
			cropTop = p.ue();
			cropBottom = p.ue();
		}
		// Crop offsets count in chroma samples: 2 luma columns and rows for 4:2:0.
		int cropUnitX = 1;
		// When frameMbsOnly is 0 the map units cover field pairs, so the vertical crop unit and
		// the height both double.
		int cropUnitY = 2 - frameMbsOnly;
		if (chromaFormatIdc != 0 && !separateColourPlane) {
			cropUnitX = chromaFormatIdc == 3 ? 1 : 2;
			cropUnitY *= chromaFormatIdc == 1 ? 2 : 1;
		}
		width[0] = widthInMbs * 16 - cropUnitX * (cropLeft + cropRight);
		// Example: 68 map units in 4:2:0 frames with cropBottom 4 give cropUnitY 2, so the height
		// is 1*68*16 - 2*4 = 1080.
		height[0] = (2 - frameMbsOnly) * heightInMapUnits * 16 - cropUnitY * (cropTop + cropBottom);
	}

	/** Drops the emulation-prevention byte of each 00 00 03 sequence. */
	private static byte[] unescape(byte[] data, int from) {
		// The output is never longer than the input, so this buffer is large enough; it is trimmed
		// to n below.
		byte[] out = new byte[data.length];
		int n = 0;
		int zeros = 0;
		for (int i = from; i < data.length; i++) {
			// After two zeros a 03 is dropped and the zero count restarts, so 00 00 03 00 00 03
			// loses both 03 bytes.
			if (zeros >= 2 && data[i] == 3) {
				zeros = 0;
				continue;
			}
			zeros = data[i] == 0 ? zeros + 1 : 0;
			out[n++] = data[i];
		}
		byte[] result = new byte[n];
		System.arraycopy(out, 0, result, 0, n);
		return result;
	}

	private int bits(int count) {
		int value = 0;
		for (int i = 0; i < count; i++) {
			// Bits are read most significant first within each byte; any position past the end
			// reads as 0.
			int b = bitPos >> 3 < rbsp.length ? (rbsp[bitPos >> 3] >> (7 - (bitPos & 7))) & 1 : 0;
			value = (value << 1) | b;
			bitPos++;
		}
		return value;
	}

	/** Unsigned exp-Golomb code. */
	private int ue() {
		int leadingZeros = 0;
		// The cap of 32 ends the loop on a run of zeros, including the zero bits read past the
		// end.
		while (bits(1) == 0 && leadingZeros < 32) {
			leadingZeros++;
		}
		// The value is 2^zeros - 1 plus the next zeros bits. For example, 00101 gives 3 + 1 = 4.
		// The long shift keeps a shift of 31 from going negative before the cast.
		return (int) ((1L << leadingZeros) - 1 + bits(leadingZeros));
	}

	/** Signed exp-Golomb code. */
	private int se() {
		int k = ue();
		// Maps 1, 2, 3, 4 to 1, -1, 2, -2; 0 stays 0.
		return (k & 1) == 1 ? (k + 1) / 2 : -(k / 2);
	}

	/**
	 * Only consumes delta codes. Once a delta makes next 0, no further se reads happen for that
	 * list.
	 */
	private void skipScalingList(int size) {
		int last = 8, next = 8;
		for (int j = 0; j < size; j++) {
			if (next != 0) {
				next = (last + se() + 256) % 256;
			}
			last = next == 0 ? last : next;
		}
	}
}
