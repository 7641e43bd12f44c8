/*
 * Runs a four-page intro: each page view comes from FirstRunPage by index, and a row of dots marks
 * the current page. Tapping any page or pressing back moves forward one page. On the last page,
 * either action starts MainActivity and finishes this screen, so back cannot return to the intro.
 */
package com.lanvilix.uxinji.nobunaganoyabou;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.lanvilix.uxinji.nobunaganoyabou.adapter.MyViewPageAdapter;
import com.lanvilix.uxinji.nobunaganoyabou.view.FirstRunPage;

import java.util.ArrayList;
import java.util.List;

public class FirstRunActvitiy extends Activity implements ViewPager.OnPageChangeListener, View.OnClickListener {
	private ViewPager pager;
	private View page0, page1, page2, page3, dot0, dot1, dot2, dot3;
	private MyViewPageAdapter adapter;
	private List<View> pages;
	private int colorGray, colorRed;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first_run);
		pager = (ViewPager) findViewById(R.id.activity_first_run_pager);
		dot0 = findViewById(R.id.activity_first_run_viewDot0);
		dot1 = findViewById(R.id.activity_first_run_viewDot1);
		dot2 = findViewById(R.id.activity_first_run_viewDot2);
		dot3 = findViewById(R.id.activity_first_run_viewDot3);
		// Pages are added to the list in index order, so pager position n shows FirstRunPage n and
		// maps to dot n.
		page0 = new FirstRunPage(this, 0).getView();
		page1 = new FirstRunPage(this, 1).getView();
		page2 = new FirstRunPage(this, 2).getView();
		page3 = new FirstRunPage(this, 3).getView();
		pages = new ArrayList<View>();
		pager.setOnPageChangeListener(this);
		page0.setOnClickListener(this);
		page1.setOnClickListener(this);
		page2.setOnClickListener(this);
		page3.setOnClickListener(this);
		pages.add(page0);
		pages.add(page1);
		pages.add(page2);
		pages.add(page3);
		adapter = new MyViewPageAdapter(pages);
		pager.setAdapter(adapter);
		colorGray = getResources().getColor(R.color.gray_light);
		colorRed = getResources().getColor(R.color.red);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// The selected position's dot turns red and the other three turn gray; positions outside 0
		// to 3 leave the dots unchanged. Until the first page change, the dots keep the colors set
		// by the layout.
		switch (position) {
		case 0:
			dot0.setBackgroundColor(colorRed);
			dot1.setBackgroundColor(colorGray);
			dot2.setBackgroundColor(colorGray);
			dot3.setBackgroundColor(colorGray);
			break;
		case 1:
			dot0.setBackgroundColor(colorGray);
			dot1.setBackgroundColor(colorRed);
			dot2.setBackgroundColor(colorGray);
			dot3.setBackgroundColor(colorGray);
			break;
		case 2:
			dot0.setBackgroundColor(colorGray);
			dot1.setBackgroundColor(colorGray);
			dot2.setBackgroundColor(colorRed);
			dot3.setBackgroundColor(colorGray);
			break;
		case 3:
			dot0.setBackgroundColor(colorGray);
			dot1.setBackgroundColor(colorGray);
			dot2.setBackgroundColor(colorGray);
			dot3.setBackgroundColor(colorRed);
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		nextPage();
	}
	
	/**
	 * Back is overridden to move forward instead of leaving the intro.
	 */
	@Override
	public void onBackPressed() {
		nextPage();
	}
	private void nextPage(){
		// pages.size()-1 is 3 here, so only a tap or back on the fourth page leaves; on page 1 the
		// pager moves to page 2.
		if(pager.getCurrentItem() == pages.size()-1){
			//最后一页了
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		}else{
			pager.setCurrentItem(pager.getCurrentItem()+1);
		}
	}
}
