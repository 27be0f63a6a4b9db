package com.mirabex.tunekast3.utils;

import android.os.Environment;
import android.os.StatFs;

import com.google.inject.Singleton;

/**
 * The external storage ("SD card") where the alarm's pre-alarm clip is kept.
 */
@Singleton
public class CardUtils {

	public boolean isSDCardAvailable() {
		// Only MEDIA_MOUNTED counts, so read-only storage is reported as unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Free bytes on the external storage, 0 when it is not mounted. */
	public long getAvailableBytesOnSDCard() {
		if (!isSDCardAvailable()) {
			return 0;
		}
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// StatFs.getAvailableBytes needs API level 18 or newer.
		return stat.getAvailableBytes();
	}
}
