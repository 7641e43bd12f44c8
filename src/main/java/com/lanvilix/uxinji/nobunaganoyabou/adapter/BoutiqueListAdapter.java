/*
 * Loads a game's trip list page by page from root_url plus /games/<id>.json on a background thread
 * and turns each page into prebuilt row views. run downloads a page into jsonArray, then posts
 * GOT_JSON or ERROR to a Handler on the creating thread. handleMessage appends one inflated row
 * per item, then an ad row if the page was not empty, and keeps one shared loading footer at the
 * end. getView binds a row through initView only while its position falls inside the latest page,
 * using an offset computed from page and capacity. isThreadIdle lets retry and nextPage start a
 * download only when none is running.
 */
package com.lanvilix.uxinji.nobunaganoyabou.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvilix.uxinji.nobunaganoyabou.R;
import com.lanvilix.uxinji.nobunaganoyabou.view.UrlImageView;
import com.brarofen.ads.sdk.Ads;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoutiqueListAdapter extends BaseAdapter implements Runnable,
		Handler.Callback {

	/**
	 * Message codes posted by run and handled in handleMessage.
	 */
	public static final int ERROR = 0x300;
	public static final int GOT_JSON = 0x301;

	private Context context;
	private Handler handler;
	private ArrayList<View> views;
	private ArrayList<Integer> ids;
	private ArrayList<Integer> authorIds;
	private OnJsonDownloadListener onJsonDownloadListener;
	/**
	 * The constructor replaces <gameId> and prefixes root_url, so afterwards this holds the full
	 * base URL.
	 */
	private String url = "/games/<gameId>.json";
	/**
	 * Holds only the most recently downloaded page and is replaced on each run.
	 */
	private JSONArray jsonArray;
	private String classCode;
	private float dp;
	private boolean isThreadIdle;
	/**
	 * capacity is set once, from the first page, as its item count plus one, which counts that
	 * page's rows and its ad row. It is the stride from a list position to an index in jsonArray.
	 */
	private int page, capacity;
	/**
	 * Becomes true once a page comes back empty, after which nextPage does nothing.
	 */
	private boolean noNext;
	private View loadingView;
	private TextView loadingTextView;
	private ProgressBar loadingPb;
	private SharedPreferences preferences;
	/**
	 * Stays -1 when no uid is stored, and run then leaves out the user_id parameter.
	 */
	private long uid;

	/**
	 * The first download starts here. isThreadIdle stays false until that result is handled, so
	 * retry and nextPage are ignored until then.
	 */
	public BoutiqueListAdapter(Context context, int gameId, String classCode) {
		initAdsSdk(context);
		this.context = context;
		this.classCode = classCode;
		handler = new Handler(BoutiqueListAdapter.this);
		ids = new ArrayList<Integer>();
		authorIds = new ArrayList<Integer>();
		loadingView = LayoutInflater.from(context).inflate(
				R.layout.view_loading, null);
		loadingTextView = (TextView) loadingView
				.findViewById(R.id.view_loading_tvLoading);
		loadingPb = (ProgressBar) loadingView
				.findViewById(R.id.view_loading_pbLoading);
		url = context.getString(R.string.root_url)
				+ url.replace("<gameId>", gameId + "");
		preferences = context.getSharedPreferences("uxinji.preference",
				Context.MODE_PRIVATE);
		uid = preferences.getLong("uid", -1);
		views = new ArrayList<View>();
		page = 1;
		capacity = -1;
		noNext = false;
		new Thread(BoutiqueListAdapter.this).start();
		// Scale relative to a 320-pixel-wide screen: at 720 pixels dp is 2.25, so 10 * dp becomes
		// 22 pixels after the int cast.
		dp = context.getResources().getDisplayMetrics().widthPixels / 320f;
	}

	private void initAdsSdk(Context context) {
		// Any exception from Ads.init is logged and ignored, and the adapter is still built.
		try {
			Ads.init(context, context.getString(R.string.ADS_APP_ID),
					context.getString(R.string.ADS_SECRET_KEY));
		} catch (Exception e) {
			e.printStackTrace();
		}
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
		// Returns the row view's own id, not the trip id; getIdAt gives the trip id.
		return views.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The last entry is the loading footer and is never bound. When it is reached, ids is
		// filled with -1 up to its position, which also covers the ad rows before it.
		if (position + 1 < views.size()) {
			initView(position);
		} else {
			while (ids.size() <= position) {
				ids.add(-1);
			}
		}
		convertView = views.get(position);
		return convertView;
	}

	private void initView(int position) {
		// Position p maps to index p - (page - 1) * capacity. With capacity 11 on page 2,
		// positions 11 to 22 pass and map to indices 0 to 11, so only rows of the latest page are
		// bound. Indices past the page's end make getJSONObject throw, which is caught below.
		if (position - (page - 1) * capacity >= 0
				&& position - (page - 1) * capacity <= capacity) {
			View view = views.get(position);
			UrlImageView imgHeadPicture = (UrlImageView) view
					.findViewById(R.id.list_item_boutique_imgHead);
			TextView tvUserName = (TextView) view
					.findViewById(R.id.list_item_boutique_tvUserName);
			TextView tvTime = (TextView) view
					.findViewById(R.id.list_item_boutique_tvTime);
			TextView tvTitle = (TextView) view
					.findViewById(R.id.list_item_boutique_tvTitle);
			TextView tvPreview = (TextView) view
					.findViewById(R.id.list_item_boutique_tvPortionContent);
			TextView tvGameName = (TextView) view
					.findViewById(R.id.list_item_boutique_tvGameName);
			TextView tvCollectNum = (TextView) view
					.findViewById(R.id.list_item_boutique_tvCollectNum);
			TextView tvPraiseNum = (TextView) view
					.findViewById(R.id.list_item_boutique_tvPraiseNum);
			TextView tvCommentNum = (TextView) view
					.findViewById(R.id.list_item_boutique_tvCommentNum);
			TextView tvPictureCount = (TextView) view
					.findViewById(R.id.list_item_boutique_tvPictureCount);
			TextView tvTag = (TextView) view
					.findViewById(R.id.list_item_boutique_tvTag);
			LinearLayout linearPictures = (LinearLayout) view
					.findViewById(R.id.list_item_boutique_linear_pictures);
			ImageView imgCollect = (ImageView) view
					.findViewById(R.id.list_item_boutique_imgCollect);
			ImageView imgPraise = (ImageView) view
					.findViewById(R.id.list_item_boutique_imgPraise);
			ImageView imgComment = (ImageView) view
					.findViewById(R.id.list_item_boutique_imgComment);
			// A view without list_item_boutique_imgHead is left as it is.
			if (imgHeadPicture != null) {
				try {
					JSONObject jsonObject = jsonArray
							.getJSONObject(position - (page - 1) * capacity);
					if (jsonObject != null) {
						// The "inited" tag marks rows whose one-time setup is done. Without it,
						// every redisplay would add the id again and append another set of
						// thumbnails to linearPictures.
						if (view.getTag() == null
								|| !view.getTag().equals("inited")) {
							// Kept by position, so rows bound out of order keep their own ids.
							while (ids.size() <= position) {
								ids.add(-1);
							}
							ids.set(position, jsonObject.getInt("id"));
							authorIds.add(jsonObject.getInt("author_id"));
							imgHeadPicture.setUrl(jsonObject
									.getString("author_image_src"));
							JSONArray picUrlsJson = jsonObject
									.getJSONArray("image_src");
							tvPictureCount.setText(jsonObject
									.getInt("photos_count") + "张图");
							// Padding is in units of the 320-based dp scale, 2 on three sides and
							// 12 on the right.
							tvPictureCount.setPadding((int) (2 * dp),
									(int) (2 * dp), (int) (12 * dp),
									(int) (2 * dp));
							// Each image_src entry adds a thumbnail 60 units wide, with a 1-unit
							// left margin, to the row's picture strip.
							for (int i = 0; i < picUrlsJson.length(); i++) {
								JSONObject picJson = picUrlsJson
										.getJSONObject(i);
								String oneUrl = picJson.getString("src");
								UrlImageView previewImg = new UrlImageView(
										context, oneUrl);
								previewImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
								LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
										(int) (60 * dp), LinearLayout.LayoutParams.MATCH_PARENT);
								params.setMargins((int) dp, 0, 0, 0);
								previewImg.setLayoutParams(params);
								linearPictures.addView(previewImg);
							}
						}
						// These fields are written on every bind, not only the first, so they
						// always follow the current jsonArray.
						tvUserName.setText(jsonObject.getString("author_name"));
						tvTime.setText(jsonObject.getString("created_at"));
						tvCommentNum.setText(""
								+ jsonObject.getInt("comments_total"));
						tvCollectNum.setText(""
								+ jsonObject.getInt("follows_toatal"));
						tvPraiseNum.setText(""
								+ jsonObject.getInt("votes_total"));
						tvGameName.setText(jsonObject.getString("game_name"));
						String title = jsonObject.getString("title");
						// An empty title falls back to trip_name.
						if (title.length() == 0) {
							title = jsonObject.getString("trip_name");
						}
						tvTitle.setText(title);
						boolean isVote = jsonObject.getBoolean("is_voted");
						boolean isCommented = jsonObject
								.getBoolean("is_commented");
						boolean isFollowed = jsonObject
								.getBoolean("is_followed");
						// Icons switch between colored and gray according to is_followed, is_voted
						// and is_commented.
						if (isFollowed) {
							imgCollect.setImageResource(R.drawable.collect_star);
							tvCollectNum.setText(""
									+ jsonObject.getInt("follows_toatal"));
						} else {
							imgCollect
									.setImageResource(R.drawable.collect_star_gray);
						}
						if (isVote) {
							imgPraise
									.setImageResource(R.drawable.love_heart_color);
							tvPraiseNum.setText(""
									+ jsonObject.getInt("votes_total"));
						} else {
							imgPraise
									.setImageResource(R.drawable.love_heart_gray);
						}
						if (isCommented) {
							imgComment.setImageResource(R.drawable.speek_color);
							tvCommentNum.setText(""
									+ jsonObject.getInt("comments_total"));
						} else {
							imgComment.setImageResource(R.drawable.speek_gray);
						}
						tvPreview.setText(jsonObject.getString("desciption"));
						tvTag.setText(jsonObject.getString("tag"));
						view.setTag("inited");
						views.set(position, view);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Gives the trip id bound at that position, or -1 for a position that getView filled without
	 * binding. It throws if getView has not yet reached that position.
	 */
	public int getIdAt(int position) {
		return ids.get(position);
	}

	public String getUrl() {
		return url;
	}

	public int getPageSize() {
		// Item count of the latest downloaded page only, or 0 before any page has loaded.
		return jsonArray == null ? 0 : jsonArray.length();
	}

	/**
	 * Runs the download again for the same page after an ERROR. It does nothing while a download
	 * runs, because isThreadIdle stays false until handleMessage sets it back to true.
	 */
	public void retry() {
		if (isThreadIdle) {
			isThreadIdle = false;
			new Thread(BoutiqueListAdapter.this).start();
		}
	}

	public void nextPage() {
		if (!noNext) {
			if (isThreadIdle) {
				isThreadIdle = false;
				// page is advanced before the thread starts so that run asks for the next page. If
				// that download fails, page stays advanced and retry asks for that same page.
				page++;
				loadingTextView.setText("好吧, 我再找找");
				loadingPb.setVisibility(View.VISIBLE);
				new Thread(BoutiqueListAdapter.this).start();
			}
		}

	}

	public OnJsonDownloadListener getOnJsonDownloadListener() {
		return onJsonDownloadListener;
	}

	public void setOnJsonDownloadListener(
			OnJsonDownloadListener onJsonDownloadListener) {
		this.onJsonDownloadListener = onJsonDownloadListener;
	}

	@Override
	public void run() {
		try {
			// For page 2, uid 7 and tag code "x" this gives base + "?page=2&user_id=7&tag_code=x".
			// The code "all" sends no tag_code.
			String strUrl = url + "?page=" + page;
			if (uid != -1) {
				strUrl += "&user_id=" + uid;
			}
			if (!classCode.equals("all")) {
				strUrl += "&tag_code=" + classCode;
			}
			URL url0 = new URL(strUrl);
			URLConnection connection = url0.openConnection();
			connection.connect();
			BufferedReader br = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));
			String jString = "";
			// Only the first line of the body is read. An empty stream makes readLine return null,
			// so jString is "null", which fails to parse as an array and takes the ERROR path.
			jString += br.readLine();
			br.close();
			jsonArray = new JSONArray(jString);
			// Only the first successful page sets capacity, so later pages of a different size do
			// not change the stride.
			if (capacity == -1) {
				capacity = jsonArray.length() + 1;
			}
			handler.sendEmptyMessage(GOT_JSON);
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(ERROR);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// A failed download makes the adapter idle again so that retry or nextPage can start a new
		// one.
		case ERROR:
			if (onJsonDownloadListener != null) {
				onJsonDownloadListener.onError();
			}
			isThreadIdle = true;
			break;
		case GOT_JSON:
			isThreadIdle = false;
			int length = jsonArray.length();
			// The footer is removed before the new rows are added so it can be added again last.
			// On the first page it is not yet in the list, and remove does nothing.
			views.remove(loadingView);
			// Rows are only inflated here; getView fills them later through initView.
			for (int i = 0; i < length; i++) {
				View view = LayoutInflater.from(context).inflate(
						R.layout.listitem_boutique, null);
				view.setPadding((int) (10 * dp), (int) (10 * dp),
						(int) (10 * dp), (int) (10 * dp));
				view.setBackgroundResource(R.drawable.bg_item);
				views.add(view);
			}
			if (onJsonDownloadListener != null) {
				onJsonDownloadListener.onDownload();
			}
			// An empty page ends paging and leaves the footer showing a final message without a
			// spinner.
			if (length == 0) {
				noNext = true;
				isThreadIdle = true;
				loadingTextView.setText("真的没有了");
				loadingPb.setVisibility(View.GONE);
			} else {
				isThreadIdle = true;
				loadingTextView.setText("再往上拉一下试试看");
				loadingPb.setVisibility(View.GONE);
				// An ad row follows each non-empty page, which is why capacity counts one more
				// than the first page's items.
				View admobView = LayoutInflater.from(context).inflate(
						R.layout.wdj_admob_item, null);
				ViewGroup view = (ViewGroup) admobView
						.findViewById(R.id.ads_widget_container);
				view.addView(Ads.showAppWidget(context, null, "",
						Ads.ShowMode.WIDGET));
				views.add(admobView);
			}
			// The footer is made visible only when more than three entries come before it.
			if (views.size() > 3) {
				loadingView.setVisibility(View.VISIBLE);
			} else {
				loadingView.setVisibility(View.INVISIBLE);
			}
			views.add(loadingView);
			notifyDataSetChanged();
			break;
		}
		// Returning false also passes the message to the Handler's own handleMessage, which for a
		// plain Handler does nothing.
		return false;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * Called on the Handler's thread. onError follows a failed download, and onDownload comes
	 * after a page's rows are appended but before the footer is added back and the list is
	 * notified.
	 */
	public interface OnJsonDownloadListener {
		public abstract void onError();

		public abstract void onDownload();
	}
}
