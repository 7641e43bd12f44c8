/*
 * Serializable record for one announcement, built by Gson from a JSON array in
 * JsonTools.getListNotice, with each public field matched to the JSON key of the same name.
 */
package com.lanvilix.uxinji.nobunaganoyabou.entity;

import java.io.Serializable;

public class Notice implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public int id;
	public String note;
	public int game_id;
	public String game_name;
	public boolean is_new;
	public boolean is_newest;
	public boolean is_top;
	/**
	 * Gson sets only keys present in the JSON, so this keeps false when the key is absent.
	 */
	public boolean is_show_classify = false;
	public String photo;
	public String tag;
	public String title;
	public String created_at;
	public String created_time;
	public int author_id;
	public String author_name;

	@Override
	public String toString() {
		// Prints created_at under the label updated_at, and leaves out tag, title, created_time,
		// is_show_classify and the author fields.
		return "game_id=" + game_id + ",game_name=" + game_name
				+ ",id=" + id + ",is_new=" + is_new
				+ ",is_newest=" + is_newest
				+ ",is_top=" + is_top
				+ ",note=" + note
				+ ",photo=" + photo
				+ ",updated_at=" + created_at + "\n";
	}

}
