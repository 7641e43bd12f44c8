/*
 * Shows a user's followed trips as a paged list. The constructor and nextPage each start a
 * background thread that downloads one page into jsonArray and posts a message. handleMessage runs
 * on the looper of the thread that built the adapter; it appends one blank row per entry and keeps
 * the loading footer as the last row. getView fills rows lazily, from the latest page only. page,
 * capacity and jsonArray are shared between the download thread and the handler, and isThreadIdle
 * stops a new download from starting until the previous one has been handled.
 */
package com.lanvilix.uxinji.nobunaganoyabou.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvilix.uxinji.nobunaganoyabou.R;
import com.lanvilix.uxinji.nobunaganoyabou.net.NetTool;
import com.lanvilix.uxinji.nobunaganoyabou.view.UrlImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectAdapter extends BaseAdapter implements Runnable,Handler.Callback{

	private static final int GOT_JSON = 1;
	private static final int GOT_JSON_ERROR = 0x0b;
	private Context context;
	private ArrayList<View> views;
	private ArrayList<Integer> ids;
	private Handler handler;
	private NetTool netTool;
	private JSONArray jsonArray;
	private Long uid;
	/**
	 * page is 1-based and is the page being fetched or last fetched. capacity is the size of the
	 * first page, -1 until that page arrives, and serves as the page size for every later page.
	 */
	private int page,capacity;
	private View loadingView;
	private TextView loadingTextView;
	private ProgressBar loadingPb;
	private ProgressDialog progressDialog;
	/**
	 * isThreadIdle starts false, so nextPage does nothing until the first download has been
	 * handled. noCollect turns true once a page comes back empty, which stops further paging.
	 */
	private boolean noCollect,isThreadIdle;


	public CollectAdapter(Context context,Long uid,ProgressDialog progressDialog) {
		this.context=context;
		this.uid=uid;
		this.progressDialog=progressDialog;
		page=1;
		capacity=-1;
		noCollect=false;		
		views=new ArrayList<View>();
		ids=new ArrayList<Integer>();
		handler = new Handler(this);
		netTool = new NetTool(context);
		loadingView=LayoutInflater.from(context).inflate(R.layout.view_loading, null);
		loadingTextView=(TextView)loadingView.findViewById(R.id.view_loading_tvLoading);
		loadingPb=(ProgressBar)loadingView.findViewById(R.id.view_loading_pbLoading);
		new Thread(this).start();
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
		initViewAt(position);
		View view=views.get(position);
		return view;
	}
	/**
	 * Binds a row once and marks it with the "inited" tag. A row whose position falls outside the
	 * latest page is left blank and untagged.
	 */
	private void initViewAt(int position) {
		View view=views.get(position);
		if(view.getTag()==null||!view.getTag().equals("inited")){
			UrlImageView imgBg=(UrlImageView)view.findViewById(R.id.listitem_collect_imgGame);
			UrlImageView imgHead=(UrlImageView)view.findViewById(R.id.listitem_collect_imgUserHead);
			TextView tvTitle=(TextView)view.findViewById(R.id.listitem_collect_tvTitle);
			TextView tvPhotoCount=(TextView)view.findViewById(R.id.listitem_collect_tvPhotoNum);
			TextView tvAuthor=(TextView)view.findViewById(R.id.listitem_collect_tvUserName);
			JSONObject jsonObject;
			try {
				// Maps the list position to an index in the latest page. With capacity 10 and page
				// 3, position 25 gives index 25 - 20 = 5, while position 5 gives -15 and is
				// skipped.
				if((position-(page-1)*capacity)<jsonArray.length()&&position-(page-1)*capacity>=0){
					jsonObject = jsonArray.getJSONObject(position-(page-1)*capacity);
					// Kept by position, so rows bound out of order or again keep their own ids.
					while (ids.size() <= position) {
						ids.add(-1);
					}
					ids.set(position, jsonObject.getInt("id"));
					imgBg.setUrl(jsonObject.getString("trip_cover"));
					imgHead.setUrl(jsonObject.getString("author_image_src"));
					tvTitle.setText(jsonObject.getString("trip_name"));
					tvPhotoCount.setText(jsonObject.getString("photos_count")+"张图");
					tvAuthor.setText(jsonObject.getString("author_name"));
					view.setTag("inited");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the id stored when the row was bound, or -1 for a padded slot. Past the highest
	 * bound position, ArrayList throws IndexOutOfBoundsException.
	 */
	public int getIdAt(int position) {
		return ids.get(position);
	}

	public void nextPage() {
		if(!noCollect&&isThreadIdle){
			isThreadIdle = false;
			// page is advanced before the thread starts, so run requests the new page number.
			page++;
			loadingTextView.setText("好吧, 我再找找");
			loadingPb.setVisibility(View.VISIBLE);
			new Thread(this).start();
		}
	}
	@Override
	public void run() {
		String jString;
		try {
			// Any failure here, whether a network error or a body that is not a JSON array, posts
			// GOT_JSON_ERROR and leaves jsonArray unchanged.
			jString = netTool.download(context.getString(R.string.root_url)
					+ "/users/" + uid + "/app_followed_trips.json?page=" + page);
			jsonArray = new JSONArray(jString);
			if(capacity==-1){
				capacity=jsonArray.length();
			}
			handler.sendEmptyMessage(GOT_JSON);
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(GOT_JSON_ERROR);
		}
	
	}
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case GOT_JSON:
			this.views.remove(loadingView);
			int length=jsonArray.length();
			View view;
			for(int i=0;i<length;i++){			
				view=LayoutInflater.from(this.context).inflate(R.layout.listitem_collect, null);
				views.add(view);
			}
			notifyDataSetChanged();
			isThreadIdle = true;
			//加载更多
			if (length != 0) {
				isThreadIdle = true;
				loadingTextView.setText("再往上拉一下试试看");
				loadingPb.setVisibility(View.GONE);
			} else {
				noCollect = true;
				loadingTextView.setText("真的没有了");
				loadingPb.setVisibility(View.GONE);
			}
			// The footer has not been added back yet, so this counts trip rows only. It is shown
			// with four or more rows; otherwise it is INVISIBLE but still takes up its row.
			if(views.size()>3){
				loadingView.setVisibility(View.VISIBLE);
			}else{
				loadingView.setVisibility(View.INVISIBLE);
			}
			views.add(loadingView);
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			break;
		case GOT_JSON_ERROR:
			// The failed page is asked for again by the next nextPage.
			page--;
			// If the first load fails, page drops to 0 and the next nextPage brings it back to 1.
			// No rows or footer are added on failure.
			isThreadIdle = true;
			loadingTextView.setText("再往上拉一下试试看");
			loadingPb.setVisibility(View.GONE);
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			Toast.makeText(context, "网络不给力呀, 再来一次", Toast.LENGTH_SHORT).show();
			break;
		}
		return false;
	}

}
