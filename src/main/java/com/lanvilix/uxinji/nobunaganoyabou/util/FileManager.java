/*
 * Returns the files directory under CommonUtil's root path; only the SD-card branch ends with a
 * slash.
 */
package com.lanvilix.uxinji.nobunaganoyabou.util;

public class FileManager {

	public static String getSaveFilePath() {
		if (CommonUtil.hasSDCard()) {
			return CommonUtil.getRootFilePath() + "NobunagaNoYabou/files/";
		} else {
			return CommonUtil.getRootFilePath() + "NobunagaNoYabou/files";
		}
	}

}
