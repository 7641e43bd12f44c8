/*
 * Displays the comments of a trip, or of one scheduled item when an itemId extra is given, and
 * lets the user post a comment or reply to one. Each download replaces one JSONArray that holds
 * every comment; handleMessage copies it into jsonObjectList fifteen entries at a time, with
 * length marking how many have been taken. The ListView's tag holds the paging state (more,
 * loading, full), and the footer row or the end of a scroll asks for the next page. Download
 * callbacks and posting threads report back through the Handler, so list changes happen in
 * handleMessage. After a send, isReplyUpdate makes the next download rebuild the list rather than
 * append to it.
 */
package com.lanvilix.uxinji.nobunaganoyabou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvilix.uxinji.nobunaganoyabou.adapter.AllCommentListAdapter;
import com.lanvilix.uxinji.nobunaganoyabou.util.CommentTool;
import com.lanvilix.uxinji.nobunaganoyabou.util.HttpRequestTools;
import com.lanvilix.uxinji.nobunaganoyabou.util.MyApplication;
import com.lanvilix.uxinji.nobunaganoyabou.util.UserNameTool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllCommentActivity extends Activity implements View.OnClickListener,Handler.Callback{

	/**
	 * These codes serve both as Handler message types and as the ListView tag values that gate
	 * paging.
	 */
	public static final int LISTVIEW_DATA_MORE = 1;
	public static final int LISTVIEW_DATA_LOADING = 2;
	public static final int LISTVIEW_DATA_FULL = 3;
	public static final int LISTVIEW_DATA_EMPTY = 4;
	/**
	 * Page size: how many comments the first load and each further load copy from jsonArray.
	 */
	public static final int LISTVIEW_DATA_ITEM_NUMBER = 15;
	private ListView activity_all_comment_lvComment;
	private TextView activity_all_comment_tvWordNum;
	private EditText activity_all_comment_etInput;
	private Button activity_all_comment_btnSend;
	private ImageButton head_read_btnBack;
	private TextView head_read_tvTitle;
	private View footer;
	/**
	 * Replaced in onCreate by the intent extras, which default to -1 when absent; itemId -1
	 * selects comments on the whole trip.
	 */
	private int tripId = 0;
	private int itemId = 0;
	private Handler handler;
	/**
	 * Backing list shared with the adapter; pages are appended here and initAdapter pushes it to
	 * the adapter again.
	 */
	private List<JSONObject> jsonObjectList = new ArrayList<JSONObject>();
	/**
	 * Set when a comment row is tapped and cleared when the input is emptied; it sends the next
	 * send into the reply branch.
	 */
	private boolean isReply = false;
	/**
	 * Set after a send so the next LISTVIEW_DATA_FULL rebuilds the list from index 0 instead of
	 * loading the first page.
	 */
	private boolean isReplyUpdate = false;
	/**
	 * Replaced by each successful parse; when parsing fails, the previous array stays in place.
	 */
	private JSONArray jsonArray = new JSONArray();
	private ProgressDialog progressDialog;
	/**
	 * Set when the first load fits in one page. The footer is then removed before initAdapter
	 * first sets the adapter, so the ListView does not wrap it.
	 */
	private boolean isFull = false;
	/**
	 * Index in jsonArray where the next page starts.
	 */
	private int length = 0;	//评论数据的计数
	private ProgressBar footer_bar;
	private TextView footer_tv;
	private AllCommentListAdapter adapter = null;
	/**
	 * The last comment row tapped; its ids become the reply target in onClick.
	 */
	private JSONObject jsonObjectItem;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_all_comment);
		tripId = getIntent().getIntExtra("tripId", -1);	//点击所属的tripId
		itemId = getIntent().getIntExtra("itemId", -1);	//点击的日程itemID
		initView();
		setHead();
		// Must be created before getAllComments, because the download callbacks post to it. It
		// uses the looper of the thread running onCreate, so handleMessage runs on the UI thread.
		handler = new Handler(this);
		// Shown before the download starts; the first LISTVIEW_DATA_FULL dismisses it.
		setProgressDialog();
		getAllComments();
		setContentListener();
		
	}

	private void setProgressDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在加载，请稍后...");
		progressDialog.show();
	}

	/*
	 * 从服务器获得所有的评论信息
	 */
	private void getAllComments() {
		if (itemId==-1) {	//当id==-1时为id为旅游id
			// Whole-trip branch. Both branches post LISTVIEW_DATA_FULL even when the JSON fails to
			// parse, so the dialog is still dismissed and the old array is shown again.
			CommentTool.downloadAllComments(tripId+"", new CommentTool.OnCommentDownloadListener() {
				
				@Override
				public void onDownload(String json) {
					try {
						jsonArray = new JSONArray(json);
						handler.sendEmptyMessage(LISTVIEW_DATA_FULL);
					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(LISTVIEW_DATA_FULL);
					}
					
				}
			});
		}else{
			CommentTool.downloadComments(tripId+"", itemId+"", new CommentTool.OnCommentDownloadListener() {
				
				@Override
				public void onDownload(String json) {
					try {
						jsonArray = new JSONArray(json);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					handler.sendEmptyMessage(LISTVIEW_DATA_FULL);
				}
			});
		}
	}

	/*
	 * 初始化界面信息
	 */
	private void initView() {
		activity_all_comment_lvComment = (ListView) findViewById(R.id.activity_all_comment_lvComment);
		activity_all_comment_tvWordNum = (TextView) findViewById(R.id.activity_all_comment_tvWordNum);
		activity_all_comment_etInput = (EditText) findViewById(R.id.activity_all_comment_etInput);
		activity_all_comment_btnSend = (Button) findViewById(R.id.activity_all_comment_btnSend);
		head_read_btnBack = (ImageButton) findViewById(R.id.head_read_btnBack);
		head_read_tvTitle = (TextView) findViewById(R.id.head_read_tvTitle);
		// Added before any adapter is set, so the ListView wraps the adapter in a
		// HeaderViewListAdapter that includes this row.
		footer = LayoutInflater.from(this).inflate(R.layout.activity_list_footer, null);
		footer_bar = (ProgressBar) footer.findViewById(R.id.foot_progress);
		footer_tv = (TextView) footer.findViewById(R.id.foot_more);
		activity_all_comment_lvComment.addFooterView(footer);
		activity_all_comment_etInput.setHint(((MyApplication)getApplication()).nickName+"说几句吧...");
		head_read_btnBack.setOnClickListener(this);
		activity_all_comment_btnSend.setOnClickListener(this);
	}

	private void setHead(){
		head_read_tvTitle.setText("所有评论");
	}
	
	/*
	 * 设置listview，edittext的监听事件
	 */
	private void setContentListener(){
		activity_all_comment_lvComment.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 点击listview的item条目，然后回复评论
				HeaderViewListAdapter headerAdapter;
				// getWrappedAdapter is needed only while the ListView still holds the
				// HeaderViewListAdapter wrapper.
				if (isFull) {
					adapter = (AllCommentListAdapter)parent.getAdapter();
				}else{
					headerAdapter = (HeaderViewListAdapter) parent.getAdapter();
	    			adapter = (AllCommentListAdapter) headerAdapter.getWrappedAdapter();
				}
				// The footer sits just after the last comment, so a tap at index
				// jsonObjectList.size() asks for the next page.
				if (position == jsonObjectList.size()) {
					handler.sendEmptyMessage(LISTVIEW_DATA_LOADING);
				}else {
					jsonObjectItem = (JSONObject) adapter.getItem(position);
					try {
						activity_all_comment_etInput.setText("回复 "+jsonObjectItem.getString("user_name")+":");
						activity_all_comment_etInput.setSelection(activity_all_comment_etInput.length());	//光标定位在文字的后面
						// Set after setText, so the watcher run that setText triggers still sees
						// the old flag.
						isReply = true;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		activity_all_comment_etInput.addTextChangedListener(new TextWatcher() {
			
			private int selectionStart;
			private int selectionEnd;

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				// The counter stops changing above 50, and afterTextChanged then trims the text
				// back to 50.
				if (activity_all_comment_etInput.length()<=50) {
					activity_all_comment_tvWordNum.setText(activity_all_comment_etInput.length()+"/"+50);
				}
				// Deleting the whole "reply to" prefix turns the next send back into a plain
				// comment.
				if (isReply) {
					if (activity_all_comment_etInput.length() == 0) {
						isReply = false;
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				selectionStart = activity_all_comment_etInput.getSelectionStart();
				selectionEnd = activity_all_comment_etInput.getSelectionEnd();
				// Input is capped at 50 characters by deleting the overflow just before the cursor,
				// or everything past the 50th character when the cursor stands nearer the start
				// (text set whole leaves it at 0). For example, typing a 51st character at the end
				// deletes range 50..51. The setText call runs this watcher again, but the length is
				// then 50, so it stops.
				if (activity_all_comment_etInput.length() > 50) {
					int overflow = s.length() - 50;
					int start = selectionEnd >= overflow ? selectionEnd - overflow : 50;
					s.delete(start, start + overflow);
					int tempSelection = selectionStart;
					activity_all_comment_etInput.setText(s);
					activity_all_comment_etInput.setSelection(tempSelection);
				}
			}
		});
		
		activity_all_comment_lvComment.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// If the lookup throws, scrollEnd stays false and nothing loads.
				boolean scrollEnd = false;
				try {
					if (view.getPositionForView(footer) == view.getLastVisiblePosition()) {
						scrollEnd = true;
					}
				} catch (Exception e) {
				}
				// Only the MORE tag starts a load. Switching it to LOADING first makes further
				// scrolls do nothing until the LISTVIEW_DATA_MORE case sets it back.
				if (scrollEnd && view.getTag().equals(LISTVIEW_DATA_MORE)) {
					activity_all_comment_lvComment.setTag(LISTVIEW_DATA_LOADING);
					footer_tv.setText("正在加载....");
					footer_bar.setVisibility(View.VISIBLE);
					handler.sendEmptyMessage(LISTVIEW_DATA_LOADING);	//加载更多
				}
			}
		});
	}

	/*
	 * 绑定适配器
	 */
	private void initAdapter() {
		// The first call creates and attaches the adapter; later calls pass the same list to
		// setRefreshData.
		if (adapter == null) {
			adapter = new AllCommentListAdapter(this, jsonObjectList);
			activity_all_comment_lvComment.setAdapter(adapter);
		}else {
			adapter.setRefreshData(jsonObjectList);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_read_btnBack:
			finish();
			break;
		case R.id.activity_all_comment_btnSend:
			String text = activity_all_comment_etInput.getText().toString();
			String nickName = ((MyApplication)getApplication()).nickName;
			// A reply goes to its own branch in either mode; an empty text is never sent.
			if (itemId == -1 && !isReply && text.length()>0) {	//如果是发送旅游的评论
				// Trip comment sent through CommentTool. The UI thread then waits 300 ms before
				// downloading again, and the comment appears after that.
				CommentTool.sendComment(text, nickName, tripId+"");	//主评论
				activity_all_comment_etInput.setText("");
				isReplyUpdate = true;
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				getAllComments();
			}else if(isReply && text.length()>0){
				try {
					// getInt and getString throw JSONException when a key is absent; the catch
					// below then swallows it and nothing is sent.
					String commId = jsonObjectItem.getInt("commentable_id")+"";
					String commType = jsonObjectItem.getString("commentable_type");
					String replyToId = jsonObjectItem.getInt("id")+"";
					// When UserNameTool returns user info, the reply is posted with that user's id
					// on a background thread. Otherwise it goes through CommentTool.replyComment.
					if (UserNameTool.getUserInfo(this) != null) {
						final String url = getString(R.string.root_url) + "/trips/"+tripId+"/comments.json";
						final Map<String, String> rawParams = new HashMap<String, String>();
						String user_id = UserNameTool.getUserInfo(this).get("id");
						
						rawParams.put("from", "app");
						rawParams.put("user_id", user_id);
						rawParams.put("text", text);
						rawParams.put("nickname", nickName);
						rawParams.put("commentable_id", commId+"");
						rawParams.put("commentable_type", commType);
						rawParams.put("trip_id", tripId+"");
						rawParams.put("reply_to_id", replyToId);
						// The POST runs off the UI thread. Message 4 carries the response, or no
						// object when an exception is thrown.
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								String response;
								try {
									response = HttpRequestTools.doPostRequest(url, rawParams);
									Message message=new Message();
									message.what=4;
									message.obj=response;
									handler.sendMessage(message);
								} catch (ClientProtocolException e) {
									e.printStackTrace();
									handler.sendEmptyMessage(4);
								} catch (IOException e) {
									e.printStackTrace();
									handler.sendEmptyMessage(4);
								}
							}
						}).start();
					}else {
						CommentTool.replyComment(text, nickName, commId, commType, tripId+"", replyToId);	//回复别人的评论
						activity_all_comment_etInput.setText("");
						isReplyUpdate = true;
						// Same pattern as a trip comment, with a 200 ms wait before reloading.
						Thread.sleep(200);
						getAllComments();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else {
				try {
					if (text.length()>0) {
						if (UserNameTool.getUserInfo(this) != null) {
							final String url = getString(R.string.root_url) + "/trips/"+tripId+"/comments.json";
							final Map<String, String> rawParams = new HashMap<String, String>();
							String user_id = UserNameTool.getUserInfo(this).get("id");
							
							rawParams.put("from", "app");
							rawParams.put("user_id", user_id);
							rawParams.put("text", text);
							rawParams.put("nickname", nickName);
							// The item is the commented object, sent as type "Item".
							rawParams.put("commentable_id", itemId+"");
							rawParams.put("commentable_type", "Item");
							rawParams.put("trip_id", tripId+"");
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									String response;
									try {
										response = HttpRequestTools.doPostRequest(url, rawParams);
										Message message=new Message();
										message.what=4;
										message.obj=response;
										handler.sendMessage(message);
									} catch (ClientProtocolException e) {
										e.printStackTrace();
										handler.sendEmptyMessage(4);
									} catch (IOException e) {
										e.printStackTrace();
										handler.sendEmptyMessage(4);
									}
								}
							}).start();
						}else {
							
							CommentTool.sendComment(text, nickName, itemId+"", "Item",tripId+"");	//给日程发评论
							activity_all_comment_etInput.setText("");
							isReplyUpdate = true;
							Thread.sleep(200);
							getAllComments();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		}
		
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case LISTVIEW_DATA_FULL:
			// Rebuild after a send: it takes entries 0..length, one more than were shown. For
			// example, with length 15 it takes 16 entries and length becomes 16. An index past the
			// end throws JSONException and is skipped.
			if (isReplyUpdate) {	//说明为回复
				jsonObjectList.clear();
				for (int i = 0; i < length+1; i++) {
					try {
						jsonObjectList.add(jsonArray.getJSONObject(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				length++;
				Toast.makeText(this, "评论成功！", Toast.LENGTH_SHORT).show();
				((MyApplication)getApplication()).isComment = true;
				isReplyUpdate = false;
				// Re-enables loading on scroll for the rebuilt list.
				activity_all_comment_lvComment.setTag(LISTVIEW_DATA_MORE);
			}else {
				// First load. With 40 entries, 15 are copied, length becomes 15 and the tag
				// becomes MORE. With 10 entries, all 10 are copied, the footer is removed and the
				// tag becomes FULL.
				if (jsonArray.length() > LISTVIEW_DATA_ITEM_NUMBER) {
					for (int i = 0; i < LISTVIEW_DATA_ITEM_NUMBER; i++) {
						try {
							jsonObjectList.add(jsonArray.getJSONObject(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					length += LISTVIEW_DATA_ITEM_NUMBER;
					activity_all_comment_lvComment.setTag(LISTVIEW_DATA_MORE);
				} else {
					for (int i = 0; i < jsonArray.length(); i++) {
						try {
							jsonObjectList.add(jsonArray.getJSONObject(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					length += jsonArray.length();
					if (footer != null) {
						activity_all_comment_lvComment.removeFooterView(footer);
					}
					isFull = true;	//评论数据已经加载完成
					activity_all_comment_lvComment.setTag(LISTVIEW_DATA_FULL);
				}
			}
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Runs after every full load, so the adapter is created here the first time.
			initAdapter();
			break;
		case LISTVIEW_DATA_MORE:
			// Page built by the LISTVIEW_DATA_LOADING case; an empty page means jsonArray is used
			// up.
			List<JSONObject> tempList = (List<JSONObject>) msg.obj;
			if (tempList.size()>0) {
				jsonObjectList.addAll(tempList);
				activity_all_comment_lvComment.setTag(LISTVIEW_DATA_MORE);
				initAdapter();	//刷新评论listview
				footer_bar.setVisibility(View.GONE);
				footer_tv.setText("松开查看更多");
			}else {
				footer_bar.setVisibility(View.GONE);
				footer_tv.setText("加载完成");
				activity_all_comment_lvComment.setTag(LISTVIEW_DATA_FULL);
				// With the footer gone, no scroll or tap can ask for another page.
				activity_all_comment_lvComment.removeFooterView(footer);
			}
			break;
		case LISTVIEW_DATA_LOADING:
			List<JSONObject> tempJsonObjectList = new ArrayList<JSONObject>();
			// Copies a full page when at least 15 entries remain, otherwise the rest. For example,
			// with 40 entries and length 30 it copies 30..39 and length becomes 45. The next load
			// then copies nothing, and the MORE case ends paging.
			if ((jsonArray.length() - length)>=LISTVIEW_DATA_ITEM_NUMBER) {
				for (int i = length; i < (length+LISTVIEW_DATA_ITEM_NUMBER); i++) {
					try {
						tempJsonObjectList.add(jsonArray.getJSONObject(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}else {
				for (int i = length; i < jsonArray.length(); i++) {
					try {
						tempJsonObjectList.add(jsonArray.getJSONObject(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			length += LISTVIEW_DATA_ITEM_NUMBER;
			// The page goes back through the handler, so the LISTVIEW_DATA_MORE case applies it
			// and updates the footer.
			Message message = new Message();
			message.obj = tempJsonObjectList;
			message.what = LISTVIEW_DATA_MORE;
			handler.sendMessage(message);
			break;
		case 4:
			// A post that failed or was refused (no response) keeps the text for another try.
			if (msg.obj == null) {
				Toast.makeText(this, "评论失败, 再试试", Toast.LENGTH_SHORT).show();
				break;
			}
			// A posted comment or reply succeeded: clear the input and rebuild the list with the
			// new entry.
			activity_all_comment_etInput.setText("");
			isReplyUpdate = true;
			String response=(String) msg.obj;
			System.out.println(response+"");
			getAllComments();
			break;
		}
		// Returning false lets the Handler's own handleMessage run after this one.
		return false;
	}
	
	
}
