package com.garbero.android.device;

import android.content.Context;
import android.os.Build;

public final class DeviceUtils {

	private DeviceUtils() { }

	/**
	 * @return whether the build properties are those of an emulator image
	 */
	public static boolean isEmulator(Context context) {
		return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
				|| Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
				|| "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE);
	}
}
