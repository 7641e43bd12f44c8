/*
 * Plain record for one comment, filled field by field from JSON by Gson in
 * JsonTools.getListCommentItem.
 */
package com.lanvilix.uxinji.nobunaganoyabou.entity;

public class Comment {

	public int id;
	public int commentable_id;
	public String commentable_type;
	public int user_id;
	public String user_name;
	public int parent_id;
	public String body;
	public String created_at;
}
