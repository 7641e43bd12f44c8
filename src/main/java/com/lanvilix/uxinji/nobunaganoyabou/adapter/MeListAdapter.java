/*
 * Shows a user's trips as a timeline that ends in a registration row. The constructor starts a
 * single download. run parses the trips array, the login string and the user name, then posts
 * message 0. handleMessage then inflates one row per trip, plus the registration row, and records
 * each trip id, and getView binds each row the first time it is shown. If the download or the
 * parsing fails, no message is posted and the list stays empty.
 */
package com.lanvilix.uxinji.nobunaganoyabou.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvilix.uxinji.nobunaganoyabou.R;
import com.lanvilix.uxinji.nobunaganoyabou.net.NetTool;
import com.lanvilix.uxinji.nobunaganoyabou.view.UrlImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeListAdapter extends BaseAdapter implements Handler.Callback, Runnable{

	private Context context;
	private ArrayList<View> views;
	/**
	 * Holds trip ids in trip order, and the registration row has none. An entry whose id fails to
	 * parse adds nothing, so each later id sits one place lower than its row.
	 */
	private ArrayList<Integer> ids;
	private Long uid;
	private Handler handler;
	private NetTool netTool;
	private JSONArray jsonArray;
	/**
	 * lastTimeTag is the created_at of the last trip row bound. A row bound right after another
	 * with the same value hides its time.
	 */
	private String regTimeString,lastTimeTag,userName;
	private float dp;


	public MeListAdapter(Context context,long uid) {
		this.context=context;
		this.uid=uid;		
		views=new ArrayList<View>();
		ids=new ArrayList<Integer>();
		handler = new Handler(this);
		netTool=new NetTool(context);
		lastTimeTag="";
		// Scale factor against a 320-pixel-wide baseline. A 720-pixel screen gives 2.25, so a
		// 64-unit preview is 144 pixels wide with a 2-pixel margin.
		dp=context.getResources().getDisplayMetrics().widthPixels/320f;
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
	 * Valid for trip positions only. The registration row's position is past the end of ids.
	 */
	public int getIdAt(int position){
		return ids.get(position);
	}

	/**
	 * Binds a row once and marks it "inited". A JSONException leaves the tag unset, so that row is
	 * tried again on its next getView.
	 */
	private void initViewAt(int position) {
		View view=views.get(position);
		if(view.getTag()==null||!view.getTag().equals("inited")){
			if(position==views.size()-1){
				//最后一项,注册时间不做ID加入
				TextView tvText=(TextView)view.findViewById(R.id.listitem_me_regtime_tvText);
				TextView tvTime=(TextView)view.findViewById(R.id.listitem_me_regtime_tvTime);
				// Shows the second '-'-separated field of the login string, so a value of the form
				// a-b-c shows b.
				tvTime.setText(regTimeString.split("-")[1]);  
				tvText.setText(userName+"第一次登录了游心迹");
				// With no trips, the registration row is also the first row, so it hides the same
				// top element that position 0 hides in a trip row.
				if(views.size()==1){//总数为一
					view.findViewById(R.id.listitem_me_regtime_viewFirstWhite).setVisibility(View.INVISIBLE);
				}
				view.setTag("inited");
			}else{
				if(position==0){//开始项
					view.findViewById(R.id.listitem_me_viewFirstWhite).setVisibility(View.INVISIBLE);
				}
				TextView tvTime=(TextView)view.findViewById(R.id.listitem_me_tvTime);
				TextView tvTag1=(TextView)view.findViewById(R.id.listitem_me_tvTag1);
				TextView tvTag2=(TextView)view.findViewById(R.id.listitem_me_tvTag2);
				TextView tvTitle=(TextView)view.findViewById(R.id.listitem_me_tvTitle);
				TextView tvReadCount=(TextView)view.findViewById(R.id.listitem_me_tvRead);
				TextView tvCollectCount=(TextView)view.findViewById(R.id.listitem_me_tvCollect);
				TextView tvPraiseCount=(TextView)view.findViewById(R.id.listitem_me_tvPraise);
				TextView tvCommentsCount=(TextView)view.findViewById(R.id.listitem_me_tvComments);
				LinearLayout linearImgs=(LinearLayout)view.findViewById(R.id.listitem_me_linear_imgs);
				ImageView imgCollect=(ImageView)view.findViewById(R.id.listitem_me_imgCollect);
				ImageView imgPraise=(ImageView)view.findViewById(R.id.listitem_me_imgPraise);
				ImageView imgComments=(ImageView)view.findViewById(R.id.listitem_me_imgComments);
				JSONObject jsonObject;
				try {
					jsonObject = jsonArray.getJSONObject(position);
					JSONArray imgArray=jsonObject.getJSONArray("image_src");
					//时间
					if(lastTimeTag.equals(jsonObject.getString("created_at"))){
						tvTime.setVisibility(View.INVISIBLE);
					}else{
						lastTimeTag=jsonObject.getString("created_at");
					}
					tvTime.setText(jsonObject.getString("created_at").split("-")[1]);
					//标签
					tvTag1.setVisibility(View.GONE);
					tvTag2.setVisibility(View.GONE);
					//标题
					tvTitle.setText(jsonObject.getString("trip_name"));
					//widget
					tvReadCount.setText(jsonObject.getInt("views_count")+"");
					tvCollectCount.setText(jsonObject.getInt("follows_toatal")+"");
					tvPraiseCount.setText(jsonObject.getInt("votes_total")+"");
					tvCommentsCount.setText(jsonObject.getInt("comments_total")+"");
					//imgs图片
					if (imgArray.length() == 0) {
						linearImgs.setVisibility(View.GONE);
					} else {
						JSONObject picJson;
						String oneUrl;
						UrlImageView previewImg;
						LinearLayout.LayoutParams params;
						// At most four previews are added, indexes 0 to 3.
						for (int i = 0; i < imgArray.length()&&i<=3; i++) {
							picJson = imgArray.getJSONObject(i);
							oneUrl = picJson.getString("src");
							previewImg = new UrlImageView(context, oneUrl);
							previewImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
							params=new LinearLayout.LayoutParams((int)(64*dp), LinearLayout.LayoutParams.MATCH_PARENT);
							params.setMargins(0, 0, (int)(dp), 0);
							previewImg.setLayoutParams(params);
							linearImgs.addView(previewImg);
						}
					}
					//心得三标志
					if(jsonObject.getBoolean("is_voted")){
						imgPraise.setImageResource(R.drawable.love_heart_color);
					}
					if(jsonObject.getBoolean("is_commented")){
						imgComments.setImageResource(R.drawable.speek_color);
					}
					if(jsonObject.getBoolean("is_followed")){
						imgCollect.setImageResource(R.drawable.collect_star);
					}
					view.setTag("inited");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			int length=jsonArray.length();
			View view;
			for(int i=0;i<length;i++){			
				view=LayoutInflater.from(this.context).inflate(R.layout.listitem_me, null);
				views.add(view);
				try {
					int id = jsonArray.getJSONObject(i).getInt("id");
					ids.add(id);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}	
			//添加注册时间
			view=LayoutInflater.from(this.context).inflate(R.layout.listitem_me_regtime, null);
			views.add(view);
			notifyDataSetChanged();
			break;
		}
		return false;
	}

	@Override
	public void run() {
		String strUrl=context.getString(R.string.root_url);
		strUrl+="/users/"+uid+"/trips.json";
		String jString="";
		try {
			// A failed download leaves jString empty. Parsing it below then throws JSONException,
			// so no message is sent.
			jString=netTool.download(strUrl);
		} catch (Exception e) {	
			e.printStackTrace();
		}
		try{
			JSONObject jsonObject=new JSONObject(jString);
			jsonArray=jsonObject.getJSONArray("trips");
			regTimeString=jsonObject.getString("login");
			userName=jsonObject.getString("user_name");
			handler.sendEmptyMessage(0);
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
