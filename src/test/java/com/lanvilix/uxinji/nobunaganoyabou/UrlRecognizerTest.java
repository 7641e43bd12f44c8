/*
 * UrlRecognizer.recognize returns start and end index pairs for each URL in a text; covered wraps
 * each range in brackets, so one string compare checks every boundary, and an empty result means
 * no URL was found.
 */
package com.lanvilix.uxinji.nobunaganoyabou;

import static org.junit.Assert.assertEquals;

import com.lanvilix.uxinji.nobunaganoyabou.util.UrlRecognizer;

import org.junit.Test;

public class UrlRecognizerTest {
	private static String covered(String text) {
		StringBuilder s = new StringBuilder();
		for (int[] r : UrlRecognizer.recognize(text)) {
			// r[0] is inclusive and r[1] exclusive, as StringBuilder.append(CharSequence, start,
			// end) takes them.
			s.append('[').append(text, r[0], r[1]).append(']');
		}
		return s.toString();
	}

	@Test
	public void rangesCoverEachUrlUpToASpaceTabNewlineChineseOrTheEnd() {
		assertEquals("[http://a.example/x][www.b.example/y][https://c.example/w][ftp://d.example/v][www.e.example]",
				covered("看 http://a.example/x 和www.b.example/y\thttps://c.example/w谢\nftp://d.example/v\nwww.e.example"));
	}

	@Test
	public void textWithoutUrlsHasNoRanges() {
		assertEquals("", covered("没有链接 www 或 http:"));
	}
}
