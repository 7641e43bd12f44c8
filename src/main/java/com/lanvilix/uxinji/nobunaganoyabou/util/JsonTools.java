/*
 * Parses a JSON array string into a typed list with Gson, with one method per record type. Each
 * anonymous TypeToken keeps the element type that erasure would drop, so Gson builds Notice,
 * TripItem or Comment objects instead of maps. Gson returns null for null or empty input and
 * throws JsonSyntaxException on malformed text.
 */
package com.lanvilix.uxinji.nobunaganoyabou.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvilix.uxinji.nobunaganoyabou.entity.Comment;
import com.lanvilix.uxinji.nobunaganoyabou.entity.Notice;
import com.lanvilix.uxinji.nobunaganoyabou.entity.TripItem;

import java.util.List;

public class JsonTools {
	
	public static List<Notice> getListNotice(String jsonString) {
		Gson gson = new Gson();
		List<Notice> listNotice = gson.fromJson(jsonString, new TypeToken<List<Notice>>(){}.getType());
		return listNotice;
	}
	
	public static List<TripItem> getListTripItem(String jsonString) {
		Gson gson = new Gson();
		List<TripItem> listItem = gson.fromJson(jsonString, new TypeToken<List<TripItem>>(){}.getType());
		return listItem;
	}
	
	public static List<Comment> getListCommentItem(String jsonString) {
		Gson gson = new Gson();
		List<Comment> listCommentItem = gson.fromJson(jsonString, new TypeToken<List<Comment>>(){}.getType());
		return listCommentItem;
	}
	
}
