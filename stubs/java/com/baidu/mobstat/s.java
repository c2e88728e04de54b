// Stand-in for the usage-statistics SDK (not rebuilt here): it records nothing.
package com.baidu.mobstat;

import android.content.Context;

public class s {
	/** A screen paused. */
	public static void a(Context context) {
	}

	/** A screen resumed. */
	public static void b(Context context) {
	}
}
