/*
 * Shows the trip's photos in a swipeable pager with a position title and an optional caption.
 * Photos are taken from the trip item list held by the application object and filtered into two
 * parallel lists, so urls and desc share each index. The launching intent's index extra, default
 * 0, picks the first page. Every page change updates the n/total title and rebuilds the caption,
 * and tapping a photo toggles the header and caption.
 */
package com.lanvilix.uxinji.nobunaganoyabou;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvilix.uxinji.nobunaganoyabou.adapter.GalleryPagerAdapter;
import com.lanvilix.uxinji.nobunaganoyabou.entity.TripItem;
import com.lanvilix.uxinji.nobunaganoyabou.util.MyApplication;
import uk.co.senab.photoview.PhotoViewAttacher;
import com.lanvilix.uxinji.nobunaganoyabou.view.HackyViewPager;

import java.util.ArrayList;
import java.util.List;

public class ImageGalleryActivity extends Activity implements View.OnClickListener,
		ViewPager.OnPageChangeListener, PhotoViewAttacher.OnPhotoTapListener {
	private ImageButton activity_web_view_btnLeftButton;
	private TextView tvTitle;
	private RelativeLayout rlHead;
	private ViewPager pager;
	private GalleryPagerAdapter adapter;
	private ArrayList<String> urls;
	private ArrayList<String> desc;
	private MyApplication application;
	private List<TripItem> tripItemsList;
	private LinearLayout linear;
	private ScrollView sv;
	/**
	 * Scale factor that makes sizes relative to a screen 320 units wide.
	 */
	private float dp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		application = (MyApplication) getApplication();
		tripItemsList = application.tripItemsList;
		// A screen 720 px wide gives 2.25, so the 12-unit caption padding becomes 27 px.
		dp = getResources().getDisplayMetrics().widthPixels / 320f;
		activity_web_view_btnLeftButton = (ImageButton) findViewById(R.id.activity_web_view_btnLeftButton);
		rlHead = (RelativeLayout) findViewById(R.id.activity_web_view_rlHead);
		sv = (ScrollView) findViewById(R.id.activity_web_sv);
		tvTitle = (TextView) findViewById(R.id.activity_web_view_tvHeadTitle);
		linear = (LinearLayout) findViewById(R.id.activity_web_sv_linear);
		pager = (HackyViewPager) findViewById(R.id.activity_web_pager);

		activity_web_view_btnLeftButton.setOnClickListener(this);
		urls = new ArrayList<String>();
		desc = new ArrayList<String>();
		// Only items whose type equals Photo are kept, and each item's type must be non-null. The
		// start index must fall inside the filtered lists, or desc.get in setDescription throws.
		for (int i = 0; i < tripItemsList.size(); i++) {
			if (tripItemsList.get(i).type.equals("Photo")) {
				urls.add(tripItemsList.get(i).content);
				desc.add(tripItemsList.get(i).description);
			}
		}
		setDescription(getIntent().getIntExtra("index", 0));
		adapter = new GalleryPagerAdapter(this, urls, this);
		pager.setAdapter(adapter);
		// The title adds 1 to the zero-based index: index 2 of 5 photos reads 3/5.
		pager.setCurrentItem(getIntent().getIntExtra("index", 0));
		pager.setOnPageChangeListener(this);
		pager.setOnClickListener(this);
		tvTitle.setText((getIntent().getIntExtra("index", 0) + 1) + "/"
				+ urls.size());
	}

	/**
	 * Clears any previous caption and adds a white, padded text view only when the description at
	 * i is non-null and non-empty, so an empty linear layout means there is no caption.
	 */
	private void setDescription(int i) {
		linear.removeAllViews();
		if (desc.get(i) != null && !desc.get(i).equals("")) {
			TextView textView = new TextView(this);
			textView.setText(desc.get(i));
			textView.setTextColor(getResources().getColor(R.color.white));
			textView.setPadding((int) (dp * 12), 0, (int) (dp * 12), 0);
			linear.addView(textView);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_web_view_btnLeftButton:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		tvTitle.setText(((position + 1) + "/" + urls.size()));
		setDescription(position);
	}

	@Override
	public void onPhotoTap(View view, float x, float y) {
		// Hiding the header always hides the caption scroll view too; showing it brings the scroll
		// view back only when a caption view exists.
		if (rlHead.getVisibility() == View.VISIBLE) {
			rlHead.setVisibility(View.GONE);
			if (linear.getChildCount() != 0) {
				sv.setVisibility(View.GONE);
			} else {
				sv.setVisibility(View.GONE);
			}
		} else {
			rlHead.setVisibility(View.VISIBLE);
			if (linear.getChildCount() != 0) {
				sv.setVisibility(View.VISIBLE);
			} else {
				sv.setVisibility(View.GONE);
			}
		}
	}

}
