/*
 * Reports zero items, so a list backed by it shows no rows. Its getView inflates a
 * listitem_readxinji row, caches the row's widgets in a ContentHold stored as the view tag, and
 * hides the praise and comment widgets before returning the row.
 */
package com.lanvilix.uxinji.nobunaganoyabou.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvilix.uxinji.nobunaganoyabou.R;

public class ReadNoticeAdapter extends BaseAdapter {

	private Context context;

	@Override
	public int getCount() {
		// With a count of zero, a list has no position for which to ask getView.
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContentHold contentHold;
		// A recycled row reuses the holder from its tag instead of looking up its widgets again.
		if (convertView == null) {
			contentHold = new ContentHold();
			convertView = LayoutInflater.from(context).inflate(R.layout.listitem_readxinji, null);
			contentHold.listitem_readxinji_viewContent = (LinearLayout) convertView
					.findViewById(R.id.listitem_readxinji_viewContent);
			contentHold.listitem_readxinji_imgPraise = (ImageView) convertView
					.findViewById(R.id.listitem_readxinji_imgPraise);
			contentHold.listitem_readxinji_imgComment = (ImageView) convertView
					.findViewById(R.id.listitem_readxinji_imgComment);
			contentHold.listitem_readxinji_tvPraise = (TextView) convertView.findViewById(R.id.listitem_readxinji_tvPraise);
			contentHold.listitem_readxinji_tvComment = (TextView) convertView
					.findViewById(R.id.listitem_readxinji_tvComment);
			contentHold.listitem_readxinji_linerComment = (LinearLayout) convertView
					.findViewById(R.id.listitem_readxinji_linerComment);
			convertView.setTag(contentHold);
		} else {
			contentHold = (ContentHold) convertView.getTag();
		}
		// 首先全部消失

		contentHold.listitem_readxinji_imgPraise.setVisibility(View.GONE);

		contentHold.listitem_readxinji_imgComment.setVisibility(View.GONE);

		contentHold.listitem_readxinji_tvPraise.setVisibility(View.GONE);

		contentHold.listitem_readxinji_tvComment.setVisibility(View.GONE);
		// All five are hidden on every call, so a recycled row starts with none of them shown,
		// whatever it displayed before.
		contentHold.listitem_readxinji_linerComment.setVisibility(View.GONE);

		return convertView;
	}
	/**
	 * Holds the row's looked-up widgets. viewContent is cached but left unchanged by getView.
	 */
	public class ContentHold {
		LinearLayout listitem_readxinji_viewContent;
		ImageView listitem_readxinji_imgPraise;
		ImageView listitem_readxinji_imgComment;
		TextView listitem_readxinji_tvPraise;
		TextView listitem_readxinji_tvComment;
		LinearLayout listitem_readxinji_linerComment;
	}
}
