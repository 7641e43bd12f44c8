/*
 * Backs a ViewPager of photos: each page is created on demand as a UrlImageView for the URL at its
 * position, given a PhotoViewAttacher for zoom and tap handling, added to the container filling
 * it, and removed again when the pager drops the page. The page view itself is the key object the
 * pager passes back.
 */
package com.lanvilix.uxinji.nobunaganoyabou.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.lanvilix.uxinji.nobunaganoyabou.view.UrlImageView;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * One zoomable page per photo URL. Taps on a photo go to the listener.
 */
public class GalleryPagerAdapter extends PagerAdapter {
	private Context context;
	private ArrayList<String> urls;
	private PhotoViewAttacher.OnPhotoTapListener listener;

	public GalleryPagerAdapter(Context context, ArrayList<String> urls,
			PhotoViewAttacher.OnPhotoTapListener listener) {
		this.context = context;
		this.urls = urls;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		// Reads the caller's list each time, as the constructor keeps the reference, not a copy.
		return urls.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final UrlImageView imageView = new UrlImageView(context, urls.get(position));
		final PhotoViewAttacher attacher = new PhotoViewAttacher(imageView);
		attacher.setOnPhotoTapListener(listener);
		// 下载结束后图片才被换上，之后再按新图片重算缩放
		imageView.setOnStatusChangeListener(new UrlImageView.OnStatusChangeListener() {

			@Override
			public void onChange(int status) {
				// Posted to the view's queue, so the attacher recomputes after the status change
				// has been handled.
				imageView.post(new Runnable() {

					@Override
					public void run() {
						attacher.update();
					}
				});
			}
		});
		container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
