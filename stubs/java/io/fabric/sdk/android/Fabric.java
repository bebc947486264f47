/*
 * Plain stand-in of the crash-reporting SDK's entry point used by SplashActivity: it takes the
 * kits and reports nothing, since no crash-reporting service can be had here.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

	public static void with(Context context, Object... kits) {
	}
}
