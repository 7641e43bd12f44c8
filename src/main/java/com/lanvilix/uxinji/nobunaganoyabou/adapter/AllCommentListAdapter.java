/*
 * Shows comment JSON objects as list rows inflated from view_comment_view, each with a colored
 * "user_name:" prefix before the comment body and a created_at time line. The list given to the
 * constructor or to setRefreshData is held by reference and read on every getCount and getView
 * call. Each recycled row keeps its two TextViews in a Viewhold tag, so findViewById runs only
 * when a row is first inflated.
 */
package com.lanvilix.uxinji.nobunaganoyabou.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvilix.uxinji.nobunaganoyabou.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论列表适配器
 */
public class AllCommentListAdapter extends BaseAdapter {

	private Context context;
	private List<JSONObject> jsonObjectList;

	public AllCommentListAdapter(Context context,
			List<JSONObject> jsonObjectList) {
		this.context = context;
		this.jsonObjectList = jsonObjectList;
	}

	/**
	 * Replaces the held list and makes the attached list view query the count and rows again.
	 */
	public void setRefreshData(List<JSONObject> jsonObjectList) {
		this.jsonObjectList = jsonObjectList;
		AllCommentListAdapter.this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return jsonObjectList.size();
	}

	@Override
	public Object getItem(int position) {
		return jsonObjectList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Viewhold holder;
		// A null convertView means no row is available for reuse, so a new one is inflated and its
		// views are cached in the tag.
		if (convertView == null) {
			holder = new Viewhold();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.view_comment_view, null);
			holder.view_comment_view_tvContent = (TextView) convertView
					.findViewById(R.id.view_comment_view_tvContent);
			holder.view_comment_view_tvTime = (TextView) convertView
					.findViewById(R.id.view_comment_view_tvTime);
			convertView.setTag(holder);
		} else {
			holder = (Viewhold) convertView.getTag();
		}
		try {
			JSONObject jsonObject = jsonObjectList.get(position);
			String tempName = jsonObject.getString("user_name") + ":";
			String tempStr = tempName + jsonObject.getString("body");
			SpannableString sp = new SpannableString(tempStr);
			// The span covers only the name and colon: for user_name "Li" the prefix "Li:" has
			// length 3, so characters 0 to 2 are colored and the body keeps the default color.
			sp.setSpan(new ForegroundColorSpan(0xFF5C9EE1), 0,
					tempName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.view_comment_view_tvContent.setText(sp);
			holder.view_comment_view_tvTime.setText(jsonObject
					.getString("created_at"));
		} catch (JSONException e) {
			// A missing key is only logged, and any TextView not yet set keeps the text of the
			// recycled row.
			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * Attached to each inflated row through setTag so that a reused row skips the lookups.
	 */
	public class Viewhold {
		TextView view_comment_view_tvContent;
		TextView view_comment_view_tvTime;
	}
}
