/*
 * Record for one trip item built by Gson in JsonTools.getListTripItem; fields with initial values
 * keep them when the JSON lacks that key.
 */
package com.lanvilix.uxinji.nobunaganoyabou.entity;

import org.json.JSONArray;

public class TripItem {
	
	public int id;
	public String content;
	public String type;
	public int item_likes;
	public int item_comments;
	public String description;
	public int index = -1;
	public boolean commented_by = false;
	public boolean is_voted = false;
	public boolean isLoading = false;
	
	public JSONArray jsonArray;

}
