/*
 * Pages a list of ready-made views: instantiateItem adds the list entry to the pager and returns
 * it as the key, destroyItem removes it, and set replaces an entry and notifies, so
 * getItemPosition marks the old view gone.
 */
package com.lanvilix.uxinji.nobunaganoyabou.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * One page per view of the list. set(i, view) swaps page i for another view.
 */
public class MyViewPageAdapter extends PagerAdapter {
	private List<View> views;

	public MyViewPageAdapter(List<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The same instance is attached each time its page is created, which works because
		// destroyItem detached it first.
		container.addView(views.get(position));
		return views.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	// 被换掉的页面返回POSITION_NONE，ViewPager会销毁它并重新生成该页
	@Override
	public int getItemPosition(Object object) {
		return views.contains(object) ? POSITION_UNCHANGED : POSITION_NONE;
	}

	public void set(int i, View view) {
		views.set(i, view);
		notifyDataSetChanged();
	}
}
