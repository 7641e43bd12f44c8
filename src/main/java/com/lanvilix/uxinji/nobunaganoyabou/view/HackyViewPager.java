/*
 * ViewPager whose interception step catches IllegalArgumentException, after which the event counts
 * as not intercepted.
 */
package com.lanvilix.uxinji.nobunaganoyabou.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that survives the IllegalArgumentException a zoomed photo's multi-touch throws.
 */
public class HackyViewPager extends ViewPager {

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			// false leaves the gesture to the child, such as the zoomed photo.
			return false;
		}
	}
}
