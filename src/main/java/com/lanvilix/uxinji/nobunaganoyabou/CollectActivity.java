/*
 * Shows a user's collected entries in a list that loads further pages when scrolling stops at the
 * bottom, and opens the reader screen for a tapped entry. The uid comes from the launching intent
 * or, failing that, from saved preferences. If neither has one, onCreate builds no adapter and
 * sets no listeners. A progress dialog is shown before each adapter is built and is handed to it,
 * both at creation and on every restart.
 */
package com.lanvilix.uxinji.nobunaganoyabou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.lanvilix.uxinji.nobunaganoyabou.adapter.CollectAdapter;
import com.lanvilix.uxinji.nobunaganoyabou.net.NetStatusTool;

public class CollectActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
	private ListView lvCollect;
	private ImageButton btnBack;
	private CollectAdapter adapter;
	private Long uid;
	private ProgressDialog progressDialog;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collect);
		lvCollect = (ListView) findViewById(R.id.activity_collect_lvCollect);
		btnBack = (ImageButton) findViewById(R.id.activity_collect_btnLeftButton);
		uid = getIntent().getLongExtra("uid", -1);
		// -1 is the shared value for "no uid", both for the intent extra and for the stored
		// preference.
		if(uid == -1){
			SharedPreferences preferences = getSharedPreferences("uxinji.preference", MODE_PRIVATE);
			uid = preferences.getLong("uid", -1);
		}
		if(uid != -1){
			setProgressDialog();
			adapter = new CollectAdapter(this, uid, this.progressDialog);
			lvCollect.setAdapter(adapter);
			btnBack.setOnClickListener(this);
			lvCollect.setOnItemClickListener(this);
			lvCollect.setOnScrollListener(new MycollectListOnScrollListener());
		}
	}
	private void setProgressDialog(){
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("玩命加载中...");
		progressDialog.show();
	}

	private class MycollectListOnScrollListener implements AbsListView.OnScrollListener {
		/**
		 * Holds the screen y saved at an idle stop at the bottom; otherwise it holds -1 or 0.
		 */
		private int lastY = -1;
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// -1: no network available
			if(NetStatusTool.getNetStatus(getApplicationContext()) != NetStatusTool.NO_CONNECTION){
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					View viewChild;
					if (view.getLastVisiblePosition() == view.getCount()-1 ){
						//已经到了底端, 判断ListView是否真正的滑动了, 若真正滑动了, 则加载下一页的数据
						viewChild = view.getChildAt(view.getChildCount() - 1);
						int[] locations = new int[2];
						viewChild.getLocationOnScreen(locations);
						int y = locations[1];
						// Paging needs two idle stops at the bottom with the last child in the
						// same place. A first stop at y 800 saves 800 and returns. If the next
						// stop again finds 800, nextPage runs and the code falls through to set
						// lastY to 0.
						if(y != lastY){
							lastY = y;
							return;
						}else{
							lastY = -1;
							adapter.nextPage();
						}
					}
					lastY = 0;
				}
			}
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The adapter's last position opens nothing; any other row passes the adapter's id for
		// that position as the xID extra.
		if(position != adapter.getCount()-1){
			int xid = adapter.getIdAt(position);
			Intent intent = new Intent(CollectActivity.this, ReadXinjiActivity.class);
			intent.putExtra("xID", xid);
			startActivity(intent);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_collect_btnLeftButton:
			finish();
			break;

		default:
			break;
		}
	}
	/**
	 * Coming back to this screen replaces the adapter under a new progress dialog, so the list is
	 * rebuilt from a fresh adapter.
	 */
	@Override
	protected void onRestart() {
		setProgressDialog();
		adapter = new CollectAdapter(this, uid, this.progressDialog);
		lvCollect.setAdapter(adapter);
		super.onRestart();
	}
}
