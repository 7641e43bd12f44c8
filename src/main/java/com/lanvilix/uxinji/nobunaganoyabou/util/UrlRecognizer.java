/*
 * Finds URL-like spans in text and returns them as {start, stop} pairs, with stop exclusive. A
 * span begins at any prefix in startRegs and ends at a space, tab, newline or multi-byte
 * character, or at the end of the text.
 */
package com.lanvilix.uxinji.nobunaganoyabou.util;

import java.util.ArrayList;

public class UrlRecognizer {
	
	private static final String[] startRegs = {"www.", "http://", "ftp://", "https://"};

	public static ArrayList<int[]> recognize(String text) {
		ArrayList<int[]> startAndStops = new ArrayList<int[]>();
		boolean isInUrl = false;
		int start = -1;
		for (int index = 0; index < text.length(); index++) {
			String subString = text.substring(index);
			if (isInUrl) {
				//如果发现为中文  终止当前url
				String firstString = subString.substring(0, 1);
				boolean isChinese = false;
				// The test uses the platform's default charset, so any character that encodes to
				// more than one byte ends the span.
				if (firstString.getBytes().length != 1) {
					isChinese = true;
				}
				//遇到换行符、制表符或空格也终止当前url
				boolean isSeparator = false;
				if (firstString.equals("\n") || firstString.equals("\t")) {
					isSeparator = true;
				}
				boolean isSpace = firstString.equals(" ");
				if (isChinese || isSeparator || isSpace) {
					int stop = index;
					int startAndStop[] = { start, stop };
					startAndStops.add(startAndStop);
					start = -1;
					isInUrl = false;
				}
			} else {
				for (String reg : startRegs) {
					if (subString.startsWith(reg)) {
						start = index;
						isInUrl = true;
						index += reg.length();
					}
				}
			}
		}
		if (isInUrl) {
			int startAndStop[] = { start, text.length() };
			startAndStops.add(startAndStop);
		}
		return startAndStops;
	}

}
