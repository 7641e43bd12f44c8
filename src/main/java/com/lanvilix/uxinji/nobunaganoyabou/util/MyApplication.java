/*
 * App-wide shared state kept on the Application object. setNickName fills the user fields from the
 * stored profile when a uid is stored, and otherwise uses the name UserNameTool derives from the
 * device id.
 */
package com.lanvilix.uxinji.nobunaganoyabou.util;

import android.app.Application;
import android.content.Context;

import com.lanvilix.uxinji.nobunaganoyabou.entity.TripItem;

import java.util.List;

public class MyApplication extends Application {
	public String nickName = "";
	public boolean isComment = false;
	public boolean isAlter = false;
	public List<TripItem> tripItemsList;
	public String uid;
	public String avatarUrl;
	public String sign;
	public int flag;
	
	public void setNickName(Context context) {
		if(UserNameTool.getUserInfo(context) != null && !UserNameTool.getUserInfo(context).equals("")) {
			// Each call to getUserInfo reads the preferences into a new map; any missing profile
			// string comes back as "".
			this.nickName = UserNameTool.getUserInfo(context).get("name");
			this.uid = UserNameTool.getUserInfo(context).get("id");
			this.avatarUrl = UserNameTool.getUserInfo(context).get("avatar_url");
			this.sign = UserNameTool.getUserInfo(context).get("description");
		} else {
			this.nickName = UserNameTool.getUserName(context);
		}
	}
}
