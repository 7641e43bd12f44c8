// Stand-in for the ad SDK: a placeholder view and a note instead of ads, nothing paid, no network.
package com.brarofen.ads.sdk;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class Ads {
	public enum ShowMode {
		WIDGET
	}

	public static void init(Context context, String appId, String secretKey) throws Exception {
	}

	public static View showAppWidget(final Context context, String tag, String key, ShowMode mode) {
		TextView view = new TextView(context);
		view.setGravity(Gravity.CENTER);
		view.setText("广告");
		// A real ad widget takes its own taps.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(context, "广告暂无内容", Toast.LENGTH_SHORT).show();
			}
		});
		return view;
	}

	public static void showAppWall(Context context, String key) {
		Toast.makeText(context, "广告墙暂无内容", Toast.LENGTH_SHORT).show();
	}
}
