package com.lanvilix.uxinji.nobunaganoyabou.util;

import android.os.Environment;

import java.io.File;

public class CommonUtil {

	public static boolean hasSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The external storage root, else the data directory; ends with a separator.
	 */
	public static String getRootFilePath() {
		if (hasSDCard()) {
			return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
		} else {
			return Environment.getDataDirectory().getAbsolutePath() + File.separator;
		}
	}
}
