/*
 * Shows another user's profile: the uid comes from the launching intent's "uid" extra, the list of
 * entries from MeListAdapter, and the header's name, avatar and signature from the server's
 * about.json. onCreate starts run on a worker thread, which posts message 0 with the JSON text, or
 * 1 on failure, to handleMessage on the main thread. Tapping an entry opens ReadXinjiActivity with
 * that entry's id when a network is present.
 */
package com.lanvilix.uxinji.nobunaganoyabou;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvilix.uxinji.nobunaganoyabou.adapter.MeListAdapter;
import com.lanvilix.uxinji.nobunaganoyabou.net.NetStatusTool;
import com.lanvilix.uxinji.nobunaganoyabou.net.NetTool;
import com.lanvilix.uxinji.nobunaganoyabou.view.UrlImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends Activity implements Runnable, Handler.Callback, AdapterView.OnItemClickListener, View.OnClickListener {
	private ListView lvShow;
	private MeListAdapter adapter;
	private View headView;
	private TextView tvName;
	private UrlImageView imgHead;
	private TextView tvSignature;
	private ImageButton btnBack;
	private RelativeLayout rlHead;
	private View shadowView;

	private Handler handler;
	private NetTool netTool;
	/**
	 * -1 when the intent carries no uid extra; it is still passed to the adapter and used in the
	 * request URL.
	 */
	private long uid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_me);
		lvShow = (ListView) findViewById(R.id.view_me_list);
		headView = getLayoutInflater().inflate(R.layout.listhead_me, null);
		tvName = (TextView) headView.findViewById(R.id.listhead_me_tvName);
		imgHead = (UrlImageView) headView.findViewById(R.id.listhead_me_imgHead);
		tvSignature = (TextView) headView.findViewById(R.id.listhead_me_tvSignature);
		rlHead = (RelativeLayout) findViewById(R.id.view_me_rlHead);
		shadowView = findViewById(R.id.view_me_shadowView);
		btnBack = (ImageButton) findViewById(R.id.view_me_btnBack);

		// The header is not selectable and shifts every entry's list position up by one.
		lvShow.addHeaderView(headView, null, false);
		btnBack.setOnClickListener(this);
		rlHead.setVisibility(View.VISIBLE);
		shadowView.setVisibility(View.VISIBLE);

		this.uid = this.getIntent().getLongExtra("uid", -1);

		adapter = new MeListAdapter(this, uid);
		lvShow.setAdapter(adapter);
		lvShow.setOnItemClickListener(this);

		netTool = new NetTool(this);

		handler = new Handler(this);
		// The profile is downloaded on a worker thread. On failure message 1 says so, and the
		// header stays empty.
		new Thread(this).start();
	}

	@Override
	public void run() {
		try {
			// The downloaded text is posted unchanged; a malformed body is caught only when
			// handleMessage parses it.
			String userInfo = netTool.download(getString(R.string.root_url) + "/users/" + uid + "/about.json");
			Message message = new Message();
			message.what = 0;
			message.obj = userInfo;
			handler.sendMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(1);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			JSONObject jsonObject;
			try {
				// Expects name, avatar_url and description; a missing key throws at that field, so
				// the fields set before it keep their new values.
				jsonObject = new JSONObject((String) msg.obj);
				tvName.setText(jsonObject.getString("name"));
				imgHead.setUrl(jsonObject.getString("avatar_url"));
				tvSignature.setText(jsonObject.getString("description"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			break;
		case 1:
			Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
			break;
		}

		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A row whose position equals adapter.getCount() is ignored; other rows map to adapter
		// index position - 1 because of the header, so position 3 reads getIdAt(2).
		if(position != adapter.getCount()){
			int id2 = adapter.getIdAt(position - 1);
			// Offline, no screen is opened and a long toast is shown instead.
			if(NetStatusTool.getNetStatus(this) == NetStatusTool.NO_CONNECTION){
				Toast.makeText(this, "求联网", Toast.LENGTH_LONG).show();
			} else{
				Intent intent = new Intent(this, ReadXinjiActivity.class);
				intent.putExtra("xID", id2);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.view_me_btnBack:
			this.finish();
			break;
		default:
			break;
		}
	}

}
