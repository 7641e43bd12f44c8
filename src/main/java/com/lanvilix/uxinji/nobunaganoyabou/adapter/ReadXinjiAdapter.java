/*
 * Binds a list of trip items, photos or notes, to list rows, each with content, up to three
 * comment previews and like and comment counts with icons. A tap on the like area starts a vote
 * POST on a new thread, and the reply comes back through a Handler to handleMessage, which updates
 * the item and rebinds the list. Each photo gets a running index among photos only, renumbered on
 * every notifyDataSetChanged. A photo tap hands the whole list to the gallery through the
 * application object, along with that index. Comment taps open the all-comments screen with the
 * trip and item ids.
 */
package com.lanvilix.uxinji.nobunaganoyabou.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvilix.uxinji.nobunaganoyabou.AllCommentActivity;
import com.lanvilix.uxinji.nobunaganoyabou.ImageGalleryActivity;
import com.lanvilix.uxinji.nobunaganoyabou.LoginActivity;
import com.lanvilix.uxinji.nobunaganoyabou.R;
import com.lanvilix.uxinji.nobunaganoyabou.cache.ImageLoader;
import com.lanvilix.uxinji.nobunaganoyabou.entity.TripItem;
import com.lanvilix.uxinji.nobunaganoyabou.util.HttpRequestTools;
import com.lanvilix.uxinji.nobunaganoyabou.util.MyApplication;
import com.lanvilix.uxinji.nobunaganoyabou.util.UserNameTool;
import com.lanvilix.uxinji.nobunaganoyabou.view.CommentView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadXinjiAdapter extends BaseAdapter implements Handler.Callback{
	/**
	 * Shared with the gallery through application.tripItemsList, and photo indexes are written
	 * into these items in place.
	 */
	private List<TripItem> tripItemsList=new ArrayList<TripItem>();
	private Context context;
	private int tripId;
	private MyApplication application;
	/**
	 * Scale factor against a 320-pixel-wide screen: at 720 px it is 2.25, so the 18*dp note
	 * padding becomes (int)40.5 = 40 px.
	 */
	private float dp;
	private ImageLoader mImageLoader;// 图片加载器
	/**
	 * Passed as the third argument of DisplayImage for each photo row bound while it is set.
	 */
	private boolean mBusy = false;// 图片忙状态，滚动是不加载图片(新鲜事项)
	/**
	 * Tags vote replies on the handler so handleMessage can tell them apart.
	 */
	private  static final int PRAISE_RESPONSE = 1;
	private Handler handler;
	
	/**
	 * Changing the flag does not redraw rows; only rows bound afterwards see the new value.
	 */
	public void setFlagBusy(boolean busy) {
		this.mBusy = busy;
	}

	public ImageLoader getImageLoader() {
		return this.mImageLoader;
	}
	
	/**
	 * Must run on a thread with a Looper, because the Handler below binds to the calling thread
	 * and vote replies are delivered there.
	 */
	public ReadXinjiAdapter(Context context, List<TripItem> tripItemsList, int tripId,MyApplication application){
		this.context=context;
		this.tripItemsList=tripItemsList;
		this.tripId = tripId;
		this.application=application;
		// Photos are numbered before any row is bound, so the first photo click already has a
		// valid index.
		setTripListIndex();
		
		// 以320宽为基准的缩放比例
		dp = context.getResources().getDisplayMetrics().widthPixels / 320.0f;
		
		mImageLoader = new ImageLoader(context);
		handler= new Handler(this);
	}

	public int getCount() {
		return tripItemsList.size();
	}

	public Object getItem(int position) {
		return tripItemsList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	//禁止选中事件，否则“评论更多”会有触屏事件
	public boolean isEnabled(int position) {
		return false;
	}

	/**
	 * With hasNewComment false, the new list is stored but neither renumbered nor redrawn until
	 * the next notifyDataSetChanged, though getCount and getView read it at once.
	 */
	public void setTripItemList(List<TripItem> tripItemsList,boolean hasNewComment){
		this.tripItemsList=tripItemsList;
		if(hasNewComment)
			notifyDataSetChanged();
	}
	
	/**
	 * Every refresh renumbers photo indexes before rows rebind, so inserted or removed items keep
	 * gallery indexes in step.
	 */
	public void notifyDataSetChanged() {
		setTripListIndex();//重新布置index
		super.notifyDataSetChanged();
	}
	
	/**
	 * Inflates a row only when no recycled view is given and keeps its child views in a
	 * ContentHold tag, so recycled rows skip findViewById.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ContentHold contentHold;
		if(convertView==null){
			contentHold=new ContentHold();
			convertView=LayoutInflater.from(context).inflate(R.layout.listitem_readxinji, null);
			contentHold.listitem_readxinji_imgContent=(ImageView)convertView.findViewById(R.id.listitem_readxinji_imgContent);
			
			contentHold.listitem_readxinji_imgTriangle=(ImageView)convertView.findViewById(R.id.listitem_readxinji_imgTriangle);
			contentHold.listitem_readxinji_tvContent=(TextView)convertView.findViewById(R.id.listitem_readxinji_tvContent);
			contentHold.listitem_readxinji_viewContent=(LinearLayout)convertView.findViewById(R.id.listitem_readxinji_viewContent);
			contentHold.listitem_readxinji_imgPraise=(ImageView)convertView.findViewById(R.id.listitem_readxinji_imgPraise);
			contentHold.listitem_readxinji_imgComment=(ImageView)convertView.findViewById(R.id.listitem_readxinji_imgComment);
			contentHold.listitem_readxinji_tvPraise=(TextView)convertView.findViewById(R.id.listitem_readxinji_tvPraise);
			contentHold.listitem_readxinji_tvComment=(TextView)convertView.findViewById(R.id.listitem_readxinji_tvComment);
			contentHold.listitem_readxinji_linerComment=(LinearLayout)convertView.findViewById(R.id.listitem_readxinji_linerComment);
			
			contentHold.listitem_readxinji_rlOperations_linearPraise=
					(LinearLayout)convertView.findViewById(R.id.listitem_readxinji_rlOperations_linearPraise);
			contentHold.listitem_readxinji_rlOperations_linearComment=
					(LinearLayout)convertView.findViewById(R.id.listitem_readxinji_rlOperations_linearComment);
			
			convertView.setTag(contentHold);
		}
		else{
			contentHold=(ContentHold)convertView.getTag();
		}
		final TripItem tripItem=tripItemsList.get(position);
		// Listeners are replaced on each bind because a recycled row would otherwise act on the
		// item it showed before.
		contentHold.listitem_readxinji_rlOperations_linearPraise.setOnClickListener(
				new MyPraiseOnClickListener(position,contentHold.listitem_readxinji_imgPraise,contentHold.listitem_readxinji_tvPraise));
		contentHold.listitem_readxinji_rlOperations_linearComment.setOnClickListener(new MyCommentOnClickListener(tripItem.id));
		//点评论的任何区域都可进入评论页面
		contentHold.listitem_readxinji_linerComment.setOnClickListener(new MyCommentOnClickListener(tripItem.id));
		//前端适配
		if(tripItem.type.equals("Photo")){
			// An empty description hides the caption line, and a non-empty one shows as a single
			// padded line.
			if(!tripItem.description.equals("")){
				contentHold.listitem_readxinji_tvContent.setVisibility(View.VISIBLE);
				contentHold.listitem_readxinji_tvContent.setSingleLine(true);
				contentHold.listitem_readxinji_tvContent.setPadding((int)(3*dp), (int)(1*dp), (int)(3*dp), (int)(1*dp));
				contentHold.listitem_readxinji_tvContent.setLineSpacing(1*dp, 1.2f);
				contentHold.listitem_readxinji_tvContent.setText(tripItem.description);
			}
			else{
				contentHold.listitem_readxinji_tvContent.setVisibility(View.GONE);
			}
			contentHold.listitem_readxinji_imgContent.setVisibility(View.VISIBLE);
			if(!mBusy)
				mImageLoader.DisplayImage(tripItem.content, contentHold.listitem_readxinji_imgContent,false);
			else
				mImageLoader.DisplayImage(tripItem.content, contentHold.listitem_readxinji_imgContent,true);
			contentHold.listitem_readxinji_imgContent.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View arg0) {
					Intent intent=new Intent(context,ImageGalleryActivity.class);
					
					// The gallery reads the list from the application object. The index counts
					// photos only, so for Note, Photo, Note, Photo the second photo opens at index
					// 1.
					application.tripItemsList=tripItemsList;
					intent.putExtra("index", tripItem.index);
					context.startActivity(intent);
				}
			});
			
			
		}
		else if(tripItem.type.equals("Note")){
			// Notes show their text in several lines with wider padding, and the image view is
			// hidden.
			contentHold.listitem_readxinji_tvContent.setVisibility(View.VISIBLE);
			contentHold.listitem_readxinji_tvContent.setSingleLine(false);
			contentHold.listitem_readxinji_imgContent.setVisibility(View.GONE);
			contentHold.listitem_readxinji_tvContent.setText(tripItem.content);
			contentHold.listitem_readxinji_tvContent.setPadding((int)(18*dp), (int)(6*dp), (int)(18*dp), (int)(6*dp));
			contentHold.listitem_readxinji_tvContent.setLineSpacing(3*dp, 1.2f);
		}
		
		//评论
		if(contentHold.listitem_readxinji_linerComment.getChildCount()>0)
			contentHold.listitem_readxinji_linerComment.removeAllViews();
		
		JSONArray jsonArray=tripItem.jsonArray;
		// A recycled row may still show the triangle of an item with comments.
		contentHold.listitem_readxinji_imgTriangle.setVisibility(View.GONE);
		if(jsonArray==null)// 无评论
			contentHold.listitem_readxinji_linerComment.setVisibility(View.GONE);
		else if(jsonArray.length() <= 0){// 评论为空
			contentHold.listitem_readxinji_linerComment.setVisibility(View.GONE);
			contentHold.listitem_readxinji_imgTriangle.setVisibility(View.GONE);
		}else if(jsonArray.length() <= 3){// 1至3条评论
			contentHold.listitem_readxinji_linerComment.setVisibility(View.VISIBLE);
			contentHold.listitem_readxinji_imgTriangle.setVisibility(View.VISIBLE);
			boolean isFirst = true;
			for(int i = 0 ; i < jsonArray.length();i++){
				View commentView = null;
				try {
					commentView = new CommentView(context, jsonArray.getJSONObject(i),true,isFirst).getView();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				contentHold.listitem_readxinji_linerComment.addView(commentView);
				isFirst = false;
			}
		}else{
			contentHold.listitem_readxinji_linerComment.setVisibility(View.VISIBLE);
			contentHold.listitem_readxinji_imgTriangle.setVisibility(View.VISIBLE);
			boolean isFirst = true;
			for(int i = 0 ; i < 3 ;i++){
				View commentView = null;
				try {
					commentView = new CommentView(context, jsonArray.getJSONObject(i),true,isFirst).getView();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				contentHold.listitem_readxinji_linerComment.addView(commentView);
			
				if(i==2){
					View view_more = LayoutInflater.from(context).inflate(R.layout.comment_more, null);
					contentHold.listitem_readxinji_linerComment.addView(view_more);
				}
				isFirst = false;
			}
		}
		
		// Icons are set on both branches so a recycled row never keeps another item's state.
		if(tripItem.is_voted)
			contentHold.listitem_readxinji_imgPraise.setImageResource(R.drawable.love_heart_color);
		else
			contentHold.listitem_readxinji_imgPraise.setImageResource(R.drawable.love_heart_gray);
		if(tripItem.commented_by)
			contentHold.listitem_readxinji_imgComment.setImageResource(R.drawable.speek_color);
		else
			contentHold.listitem_readxinji_imgComment.setImageResource(R.drawable.speek_gray);
		// Counts are shown as plain decimal text, for example item_likes 12 shows "12".
		contentHold.listitem_readxinji_tvPraise.setText(new StringBuilder().append(tripItem.item_likes).toString());
		contentHold.listitem_readxinji_tvComment.setText(new StringBuilder().append(tripItem.item_comments).toString());
		return convertView;
	}

	//把tripItem里的照片加index
	private void setTripListIndex() {
		int index=0;//照片索引
		for(int i=0;i<tripItemsList.size();i++){
			if(tripItemsList.get(i).type.equals("Photo")){
				tripItemsList.get(i).index=index;
				index++;
			}
		}
	}

	//非UI线程中
	private void Praise(final int position, final ImageView imageView,final TextView textView){
		// The vote request runs on a new thread. Its result goes back through handler, which was
		// created in the constructor and delivers on that thread's looper. On
		// ClientProtocolException or IOException the result is null, which shows the retry toast.
		new Thread(new Runnable() {
			
			// Posts the item id, from=app and the user id to
			// root_url/trips/{tripId}/items/{itemId}/app_vote.json. Trip 7 and item 42 give
			// ".../trips/7/items/42/app_vote.json".
			public void run() {
				Map<String, String> rawParams = new HashMap<String, String>();
				rawParams.put("id", new StringBuilder().append(tripItemsList.get(position).id).toString());
				rawParams.put("from", "app");
				rawParams.put("user_id", new StringBuilder().append(
						UserNameTool.getUserInfo(context).get("id")).toString());
				try {
					String result = HttpRequestTools.doPostRequest(
							new StringBuilder().append(context.getString(R.string.root_url))
									.append("/trips/").append(tripId)
									.append("/items/").append(tripItemsList.get(position).id)
									.append("/app_vote.json").toString(),
							rawParams);
					// handleMessage reads this list by position: 0 result string, 1 icon, 2 count
					// view, 3 item position. Both catch branches keep the same order.
					Message message=new Message();
					message.what=PRAISE_RESPONSE;
					List<Object> response=new ArrayList<Object>();
					response.add(result);
					response.add(imageView);
					response.add(textView);
					response.add(position);
					message.obj=response;
					handler.sendMessage(message);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					handler.sendMessage(handler.obtainMessage(PRAISE_RESPONSE, Arrays.asList(null, imageView, textView, position)));
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendMessage(handler.obtainMessage(PRAISE_RESPONSE, Arrays.asList(null, imageView, textView, position)));
				}
			}
		}).start();
		
	}
	
	/**
	 * Runs on the handler's thread. A "text" of "赞" counts a new like, "取消" a removed one, and any
	 * other value shows a failure toast. Returning false lets the Handler's own empty
	 * handleMessage run as well.
	 */
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case PRAISE_RESPONSE:
			List<Object> response=(List<Object>)msg.obj;
			ImageView imageView=(ImageView)response.get(1);
			TextView textView=(TextView)response.get(2);
			int position=(Integer)response.get(3);
			JSONObject jsonObject=null;
			// A null result comes from the network catch branches in Praise.
			if(response.get(0)!=null){
				try {
					jsonObject=new JSONObject((String)response.get(0));
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(context, "操作失败", Toast.LENGTH_SHORT).show();
					// Unparsable replies leave the switch without touching the item.
					break;
				}
				try {
					if(jsonObject.getString("text").equals("赞")){
						// For example, 4 likes become 5 and the heart turns colored. The direct
						// view updates show the change before the rebind.
						tripItemsList.get(position).item_likes++;
						tripItemsList.get(position).is_voted=true;
						imageView.setImageResource(R.drawable.love_heart_color);
						textView.setText(new StringBuilder().append(tripItemsList.get(position).item_likes).toString());
						// The row may have been recycled for another item meanwhile: rebinding shows each item's own state.
						notifyDataSetChanged();
						Toast.makeText(context, "赞", Toast.LENGTH_SHORT).show();
					}
					else if(jsonObject.getString("text").equals("取消")){
						tripItemsList.get(position).item_likes--;
						tripItemsList.get(position).is_voted=false;
						imageView.setImageResource(R.drawable.love_heart_gray);
						textView.setText(new StringBuilder().append(tripItemsList.get(position).item_likes).toString());
						notifyDataSetChanged();
						Toast.makeText(context, "取消赞", Toast.LENGTH_SHORT).show();
					}
					else
						Toast.makeText(context, "操作失败", Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else{
				Toast.makeText(context, "操作失败,再试试！", Toast.LENGTH_SHORT).show();
			}
			
			break;

		default:
			break;
		}
		return false;
	}
	
	/**
	 * Captures the position and the row's icon and count views at bind time, and hands them to
	 * Praise on click.
	 */
	private class MyPraiseOnClickListener implements View.OnClickListener{

		int position;
		ImageView imageView;
		TextView textView;
		public MyPraiseOnClickListener(int position,ImageView imageView,TextView textView) {
			this.position=position;
			this.imageView = imageView;
			this.textView=textView;
		}

		public void onClick(View arg0) {
			final Map<String, String> userInfo = UserNameTool.getUserInfo(context);
			// With no stored user info, the login screen opens and no vote request is sent.
			if (userInfo == null) {
				Intent intent=new Intent(context,LoginActivity.class);
				context.startActivity(intent);
			} else {
				Praise(position,imageView,textView);
			}
			
		}
	}

	/**
	 * Used by both the comment button and the comment preview area, so either opens the same
	 * screen for this item.
	 */
	private class MyCommentOnClickListener implements View.OnClickListener{

		int itemId=0;
		
		public MyCommentOnClickListener(int itemId) {
			this.itemId=itemId;
		}

		public void onClick(View v) {
			Intent intent=new Intent(context,AllCommentActivity.class);
			intent.putExtra("tripId",tripId);
			intent.putExtra("itemId",itemId);
			context.startActivity(intent);
		}
	}
	
	/**
	 * Holds a row's child views after one lookup per inflation. It is stored as the row's tag and
	 * read back when the row is recycled.
	 */
	public class ContentHold{
		ImageView listitem_readxinji_imgContent;
		
		ImageView listitem_readxinji_imgTriangle;
		LinearLayout listitem_readxinji_viewContent;
		TextView listitem_readxinji_tvContent;
		ImageView listitem_readxinji_imgPraise;
		ImageView listitem_readxinji_imgComment;
		TextView listitem_readxinji_tvPraise;
		TextView listitem_readxinji_tvComment;
		LinearLayout listitem_readxinji_linerComment;

		LinearLayout listitem_readxinji_rlOperations_linearPraise;
		LinearLayout listitem_readxinji_rlOperations_linearComment;
	}
}
