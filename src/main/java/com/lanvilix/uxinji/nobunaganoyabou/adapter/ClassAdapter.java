/*
 * Builds a list of trip tag categories shown as plain TextView rows. The constructor shows a
 * single ProgressBar row and starts a thread that downloads root_url + /trips/tags.json through
 * NetTool. handleMessage then replaces the spinner with one row per tag, except "其他", and adds a
 * final "全部" row with code "all". classNames and classCodes are filled in the same order as the
 * rows, so getClassNameAt and getClassCodeAt map a clicked position to its tag.
 */
package com.lanvilix.uxinji.nobunaganoyabou.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvilix.uxinji.nobunaganoyabou.R;
import com.lanvilix.uxinji.nobunaganoyabou.net.NetTool;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClassAdapter extends BaseAdapter implements Runnable, Handler.Callback {

	private NetTool netTool;
	private JSONArray jsonArray;
	private Handler handler;
	private Context context;
	private ArrayList<View> views;
	/**
	 * After loading, index i of classNames and classCodes holds the name and code shown in row i.
	 */
	private ArrayList<String> classNames;
	private ArrayList<String> classCodes;
	private float dp;
	private String rootUrl;

	public ClassAdapter(Context context) {
		this.context = context;
		dp = context.getResources().getDisplayMetrics().widthPixels / 320f;
		netTool = new NetTool(context);
		handler = new Handler(this);
		views = new ArrayList<View>();
		classNames = new ArrayList<String>();
		classCodes = new ArrayList<String>();
		rootUrl = context.getResources().getString(R.string.root_url);
		ProgressBar progressBar = new ProgressBar(context);
		views.add(progressBar);
		new Thread(ClassAdapter.this).start();
	}

	/**
	 * Runs on the thread that created the adapter; run posts message 0 once, whether or not the
	 * download worked.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			// Clearing removes the spinner. classNames and classCodes are only appended to and
			// match the rows because message 0 arrives once.
			views.clear();
			try {
				// A null jsonArray or a missing key stops the loop with the rows added so far
				// kept, and the "全部" row is still appended below.
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					String tagName = jsonObject.getString("tag_name");
					if (!tagName.equals("其他")) {
						classNames.add(tagName);
						classCodes.add(jsonObject.getString("tag_code"));
						TextView textView = new TextView(context);
						textView.setText(tagName);
						textView.setPadding((int) (8 * dp), (int) (12 * dp),
								(int) (8 * dp), (int) (12 * dp));
						textView.setBackgroundResource(R.drawable.item_bg_white);
						// Width is 96 units of the 320-based scale, for example 216 pixels on a
						// 720-pixel-wide screen.
						textView.setWidth((int) (96 * dp));
						views.add(textView);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// "全部" is always the last row and is paired with "all", which BoutiqueListAdapter
			// treats as no tag filter.
			classNames.add("全部");
			classCodes.add("all");
			TextView textView = new TextView(context);
			textView.setText("全部");
			textView.setBackgroundResource(R.drawable.item_bg_white);
			textView.setPadding((int) (8 * dp), (int) (12 * dp), (int) (8 * dp),
					(int) (12 * dp));
			textView.setWidth((int) (96 * dp));
			views.add(textView);
			notifyDataSetChanged();
			break;

		}
		return false;
	}

	@Override
	public void run() {
		try {
			String jString = netTool.download(rootUrl + "/trips/tags.json");
			jsonArray = new JSONArray(jString);
			handler.sendEmptyMessage(0);
		} catch (Exception e) {
			e.printStackTrace();
			// Without the tags the list still gets its "全部" row.
			handler.sendEmptyMessage(0);
		}
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public Object getItem(int position) {
		return views.get(position);
	}

	@Override
	public long getItemId(int position) {
		return views.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = views.get(position);
		return convertView;
	}

	public String getClassNameAt(int position) {
		// Throws for the spinner row before tags load, because classNames is still empty then.
		return classNames.get(position);
	}

	public String getClassCodeAt(int position) {
		return classCodes.get(position);
	}
}
