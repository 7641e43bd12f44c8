/*
 * Shows one trip on a single list screen: a header with the author and trip details, one row per
 * trip item with that item's comments, and footers holding the latest comments, an ad widget and a
 * closing view. onCreate builds the views and calls getJson, which downloads the trip JSON on a
 * worker thread. That result, the per-item and footer comment downloads and the collect response
 * all come back as Messages to handleMessage. There the trip is parsed, one comment download is
 * started per item, and the adapter is built or refreshed on INIT_ADAPTER. jsonObject and
 * tripItemsList are the shared state that the header, share, collect and author-click paths read,
 * and both are replaced on every reload. onRestart reruns the same load with isRestart set, so the
 * existing adapter is refreshed instead of replaced.
 */
package com.lanvilix.uxinji.nobunaganoyabou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.lanvilix.uxinji.nobunaganoyabou.adapter.ReadXinjiAdapter;
import com.lanvilix.uxinji.nobunaganoyabou.entity.TripItem;
import com.lanvilix.uxinji.nobunaganoyabou.net.NetStatusTool;
import com.lanvilix.uxinji.nobunaganoyabou.net.NetTool;
import com.lanvilix.uxinji.nobunaganoyabou.util.CommentTool;
import com.lanvilix.uxinji.nobunaganoyabou.util.HttpRequestTools;
import com.lanvilix.uxinji.nobunaganoyabou.util.JsonTools;
import com.lanvilix.uxinji.nobunaganoyabou.util.MyApplication;
import com.lanvilix.uxinji.nobunaganoyabou.util.UserNameTool;
import com.lanvilix.uxinji.nobunaganoyabou.view.CommentView;
import com.lanvilix.uxinji.nobunaganoyabou.view.UrlImageView;
import com.brarofen.ads.sdk.Ads;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener and its own handler callback. The header image and the four
 * toolbar views therefore share one onClick that switches on view id, and every posted result is
 * handled in one place.
 */
public class ReadXinjiActivity extends Activity implements View.OnClickListener, Handler.Callback {
    /**
     * Read from the "xID" extra and defaults to -1 when it is absent. It is used in every trip URL
     * and comment request and is passed on to the adapter and to the all-comments screen.
     */
    private int tripId;
    /**
     * Built by getJson and reused by shareThis, which strips ".json" to get the page link. It
     * stays empty until getJson runs.
     */
    private String strUrl = "";
    /**
     * Screen width divided by 320, used to scale fixed sizes such as the header height.
     */
    private float dp;

    private ProgressDialog progressDialog;
    private ImageButton view_readxinji_btnBack,
            view_readxinji_btnShare,
            view_readxinji_btnCollect;
    private ReadXinjiAdapter adapter;
    private ListView view_readxinji_list;
    private EditText view_readxinji_etComment;
    private Button view_readxinji_btnComment;

    private View header, footer;
    private TextView listitem_readxinji_tvGameName,
            listitem_readxinji_tvTitle,
            listhead_readxinji_tvAuthor,
            listhead_readxinji_tvTime;
    private TextView listfooter_readxinji_tvJincai;
    private LinearLayout listfooter_readxinji_lin;
    private UrlImageView listhead_readxinji_imgHead;

    private NetTool netTool;

    /**
     * Message codes that a worker thread or download callback posts to handler. handleMessage
     * dispatches on them.
     */
    private static final int GET_JSON_INFO = 1;
    private static final int DOWN_COMMENT_LOAD = 2;
    private static final int INIT_ADAPTER = 3;
    private static final int FOOTER_INFO = 4;
    private static final int COLLECT_RESPONSE = 5;
    /**
     * Created in onCreate with this activity as callback, so handleMessage runs on the thread that
     * created it.
     */
    private Handler handler;

    /**
     * Stays null until a trip response parses. It is replaced on each reload, and later clicks
     * read whichever object is current.
     */
    private JSONObject jsonObject;
    /**
     * Replaced wholesale by each GET_JSON_INFO parse. DOWN_COMMENT_LOAD writes into it by
     * position, so those messages fill whichever list is current when they are handled.
     */
    private List<TripItem> tripItemsList = new ArrayList<TripItem>();
    /**
     * Set by onRestart and cleared once INIT_ADAPTER has refreshed the existing adapter.
     */
    private boolean isRestart = false;

    /**
     * The second and third list footers, added after the comment footer.
     */
    private View uxinji_footer, wdj_admob_footer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_readxinji);

        Intent mIntent = getIntent();
        tripId = mIntent.getIntExtra("xID", -1);
        // With a 720-pixel-wide screen dp is 720 / 320 = 2.25, so the 136 header height in
        // initView becomes 306 pixels.
        dp = getResources().getDisplayMetrics().widthPixels / 320f;
        initView();
        // The handler must exist before getJson starts its thread, because the worker posts to it
        // as soon as the download returns.
        handler = new Handler(this);
        // The dialog stays up until the trip either fails to load or first builds the adapter in
        // handleMessage, or until onDestroy.
        setProgressDialog();
        getJson();
        initAdsSdk();
    }

    /**
     * Any exception from the ads initialisation is only printed, so the screen keeps working
     * without ads.
     */
    private void initAdsSdk() {
        // wdj
        try {
            Ads.init(this, getString(R.string.ADS_APP_ID), getString(R.string.ADS_SECRET_KEY));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("玩命加载中...");
        progressDialog.show();
    }

    /**
     * Builds the list with its header and three footers and wires every listener. Share and
     * collect start disabled until a trip response arrives.
     */
    private void initView() {
        // 实例化控件
        view_readxinji_list = (ListView) findViewById(R.id.view_readxinji_list);
        view_readxinji_btnBack = (ImageButton) findViewById(R.id.view_readxinji_btnBack);

        view_readxinji_btnShare = (ImageButton) findViewById(R.id.view_readxinji_btnShare);
        view_readxinji_btnCollect = (ImageButton) findViewById(R.id.view_readxinji_btnCollect);
        view_readxinji_etComment = (EditText) findViewById(R.id.view_readxinji_etComment);
        view_readxinji_btnComment = (Button) findViewById(R.id.view_readxinji_btnComment);
        // The hint uses the nickname held by the application object at the time of the call;
        // onRestart sets it again.
        view_readxinji_etComment.setHint(((MyApplication) getApplication()).nickName + "说几句吧...");
        // 加载ListHeader
        header = LayoutInflater.from(this).inflate(R.layout.listhead_readxinji, null);
        // The header row gets a fixed height of 136 scaled by dp and the full list width.
        header.setLayoutParams(new ListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (136 * dp)));

        // 实例化ListHeader控件
        listhead_readxinji_imgHead = (UrlImageView) header.findViewById(R.id.listhead_readxinji_imgHead);
        listitem_readxinji_tvGameName = (TextView) header.findViewById(R.id.listitem_readxinji_tvGameName);
        listitem_readxinji_tvTitle = (TextView) header.findViewById(R.id.listitem_readxinji_tvTitle);
        listhead_readxinji_tvAuthor = (TextView) header.findViewById(R.id.listhead_readxinji_tvAuthor);
        listhead_readxinji_tvTime = (TextView) header.findViewById(R.id.listhead_readxinji_tvTime);

        // 加ListFooter
        footer = LayoutInflater.from(this).inflate(R.layout.listfooter_readxinji, null);
        uxinji_footer = LayoutInflater.from(this).inflate(R.layout.read_xinji_footer, null);
        // wdj
        wdj_admob_footer = LayoutInflater.from(this).inflate(R.layout.wdj_admob_item, null);
        // The ads SDK returns a widget view, which is placed inside the container of the ad footer
        // layout.
        ViewGroup lay = (ViewGroup) wdj_admob_footer.findViewById(R.id.ads_widget_container);
        View adsWidgetView = Ads.showAppWidget(this, null, "", Ads.ShowMode.WIDGET);
        lay.addView(adsWidgetView);
        // 实例化ListFooter控件
        listfooter_readxinji_lin = (LinearLayout) footer.findViewById(R.id.listfooter_readxinji_lin);
        listfooter_readxinji_tvJincai = (TextView) footer.findViewById(R.id.listfooter_readxinji_tvJincai);

        // 为ListView添加Header和Footer
        view_readxinji_list.addHeaderView(header, null, false);
        view_readxinji_list.addFooterView(footer);
        view_readxinji_list.addFooterView(wdj_admob_footer);
        view_readxinji_list.addFooterView(uxinji_footer);
        view_readxinji_list.setOnScrollListener(new LvOnScrollListener());


        // 为各个按钮添加监听器
        footer.setOnClickListener(new MyFooterOnclickListener());
        view_readxinji_btnBack.setOnClickListener(this);
        view_readxinji_btnShare.setOnClickListener(this);
        view_readxinji_btnCollect.setOnClickListener(this);
        view_readxinji_btnComment.setOnClickListener(this);
        listhead_readxinji_imgHead.setOnClickListener(this);
        // 关闭分享和收藏按钮
        view_readxinji_btnCollect.setEnabled(false);
        view_readxinji_btnShare.setEnabled(false);
    }

    /**
     * Runs on the first INIT_ADAPTER. The star icon is set only when "is_followed" is true; a
     * missing key just logs and leaves the default icon. It then fills the header, starts the
     * footer comment download, and hands the current item list to a new adapter.
     */
    private void initAdapter() {
        try {
            if (jsonObject.getBoolean("is_followed")) {
                view_readxinji_btnCollect.setImageResource(R.drawable.collect_star);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setHeaderInfo();
        setFooterInfo();
        adapter = new ReadXinjiAdapter(this, tripItemsList, tripId, (MyApplication) getApplication());
        view_readxinji_list.setAdapter(adapter);
    }

    /**
     * Builds the trip URL, adding the logged-in user's id when there is one. For example, trip 42
     * gives root/trips/42.json?user_id=7 for user 7 and root/trips/42.json when no one is logged
     * in. The download then runs off the main thread.
     */
    private void getJson() {
        // 解析URL
        netTool = new NetTool(ReadXinjiActivity.this);
        String user_id = null;
        if (UserNameTool.getUserInfo(this) != null) {
            user_id = UserNameTool.getUserInfo(this).get("id");
        }
        // user_id stays null both when there is no user info and when that info has no "id" entry.
        if (user_id != null) {
            strUrl = getString(R.string.root_url) + "/trips/" + tripId + ".json?" +
                    "user_id=" + user_id;
        } else {
            strUrl = getString(R.string.root_url) + "/trips/" + tripId + ".json";
        }

        // Any exception during the download leaves strJson null, which handleMessage treats as a
        // failed load.
        new Thread(new Runnable() {

            @Override
            public void run() {
                String strJson = null;
                try {
                    strJson = netTool.download(strUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The message is sent in every case, so the handler always gets a GET_JSON_INFO
                // after each getJson call.
                Message message = new Message();
                message.what = GET_JSON_INFO;
                message.obj = strJson;
                handler.sendMessage(message);
            }
        }).start();

    }

    /**
     * The fields are filled in order. The first missing key throws and stops the rest, leaving
     * those later views with their layout defaults.
     */
    private void setHeaderInfo() {
        try {
            listhead_readxinji_imgHead.setUrl(jsonObject.getString("author_image_src"));
            listitem_readxinji_tvGameName.setText(jsonObject.getString("game_name"));
            listitem_readxinji_tvTitle.setText(jsonObject.getString("trip_name"));
            listhead_readxinji_tvAuthor.setText(jsonObject.getString("author_name"));
            listhead_readxinji_tvTime.setText(jsonObject.getString("created_at"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches every comment on the trip. The callback posts the raw JSON as FOOTER_INFO so the
     * footer views are rebuilt by handleMessage rather than inside the callback.
     */
    private void setFooterInfo() {
        CommentTool.downloadAllComments(tripId + "", new CommentTool.OnCommentDownloadListener() {

            @Override
            public void onDownload(String json) {
                Message message = new Message();
                message.obj = json;
                message.what = FOOTER_INFO;
                handler.sendMessage(message);
            }
        });
    }

    /**
     * Sends the follow request on a worker thread, with user_id and from both in the query string
     * and in the posted map. The response goes back as COLLECT_RESPONSE.
     */
    private void Collect() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // onClick calls this only after checking that user info exists.
                String user_id = UserNameTool.getUserInfo(ReadXinjiActivity.this).get("id");
                Map<String, String> map = new HashMap<String, String>();
                map.put("from", "app");
                map.put("user_id", user_id);

                try {
                    String response = HttpRequestTools.doPostRequest(getString(R.string.root_url)
                            + "/trips/"
                            + tripId
                            + "/app_follow.json?"
                            + "user_id=" + user_id + "&&" + "from=app", map);
                    Message message = new Message();
                    message.what = COLLECT_RESPONSE;
                    // A null response is replaced by the string "null". new JSONObject("null")
                    // throws, so COLLECT_RESPONSE leaves jsonResponse null and stops without a
                    // toast.
                    if (response != null) {
                        message.obj = response;
                    } else {
                        message.obj = "null";
                    }
                    handler.sendMessage(message);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }).start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 点听头像
            case R.id.listhead_readxinji_imgHead:
                try {
                    // The integer author_id is widened to long because the "uid" extra is read by
                    // the user screen as a long.
                    int otherUid = jsonObject.getInt("author_id");
                    Intent intent1 = new Intent(ReadXinjiActivity.this, UserInfoActivity.class);
                    intent1.putExtra("uid", (long) otherUid);
                    startActivity(intent1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.view_readxinji_btnBack:
                this.finish();
                break;
            case R.id.view_readxinji_btnShare:
                try {
                    shareThis();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.view_readxinji_btnCollect:

                // A logged-out tap opens the login screen. Returning from it triggers onRestart,
                // which reloads the trip with the new user id.
                if (UserNameTool.getUserInfo(this) != null) {
                    // 发收藏post请求
                    Collect();
                } else {
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                }

                break;
            // 点下评论按钮
            case R.id.view_readxinji_btnComment:
                // length() counts every character, so a comment of only spaces is sent too.
                if (view_readxinji_etComment.length() > 0) {
                    CommentTool.sendComment(view_readxinji_etComment.getText().toString(),
                            ((MyApplication) getApplication()).nickName,
                            tripId + "");
                    // This 300 ms pause runs on the main thread before the footer is refetched, so
                    // the refetch starts only after the send has had that long.
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    view_readxinji_etComment.setText("");
                    setFooterInfo();
                } else {
                    Toast.makeText(this, "别闹了, 你什么都没说", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }


    @Override
    public boolean handleMessage(Message msg) {
        // Runs on the main thread for every result the screen posts. Each case reads msg.obj as
        // the type its sender put there: a String, or a String[] for DOWN_COMMENT_LOAD.
        switch (msg.what) {
            // 下载主要json数据
            case GET_JSON_INFO:
                view_readxinji_btnShare.setEnabled(true);
                view_readxinji_btnCollect.setEnabled(true);
                // Json解析, 请求加载评论
                final String strJson = (String) msg.obj;
                // A null body means the download failed. The dialog is closed and no adapter is
                // built, so the list shows only its header and footers.
                if (strJson == null) {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    Toast.makeText(this, "访问异常，敢不敢返回再来试试", Toast.LENGTH_LONG).show();
                    break;
                }
                try {
                    jsonObject = new JSONObject(strJson);
                    // The "items" array becomes the new item list, replacing any earlier one.
                    tripItemsList = JsonTools.getListTripItem(jsonObject.getJSONArray("items").toString());
                    for (int i = 0; i < tripItemsList.size(); i++) {
                        final int index = i;
                        // One comment download per item, keyed by trip id and item id. The loop
                        // index is captured so the reply can be matched back to its row.
                        CommentTool.downloadComments(
                                tripId + "",
                                tripItemsList.get(i).id + "",
                                new CommentTool.OnCommentDownloadListener() {

                                    @Override
                                    public void onDownload(String json) {
                                        Message message = new Message();
                                        message.what = DOWN_COMMENT_LOAD;
                                        String[] str = new String[]{json, index + ""};
                                        message.obj = str;
                                        handler.sendMessage(message);
                                        // INIT_ADAPTER is sent from the callback of the last
                                        // item, after that item's own DOWN_COMMENT_LOAD has been
                                        // queued on the same handler. The 200 ms pause gives the
                                        // other items' callbacks time to post their comments
                                        // first. With an empty items list no callback runs, so
                                        // it is sent after the loop.
                                        if (index == tripItemsList.size() - 1) {
                                            try {
                                                Thread.sleep(200);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            handler.sendEmptyMessage(INIT_ADAPTER);
                                        }
                                    }
                                });
                    }
                    // A trip without items has no callback to send it.
                    if (tripItemsList.isEmpty()) {
                        handler.sendEmptyMessage(INIT_ADAPTER);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // str[0] holds the comment JSON and str[1] holds the item's position. The parsed array
            // is attached to that item; an unparsable reply leaves the item's comments unchanged.
            case DOWN_COMMENT_LOAD:
                String[] str = (String[]) msg.obj;
                try {
                    tripItemsList.get(Integer.parseInt(str[1])).jsonArray = new JSONArray(str[0]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case INIT_ADAPTER:
                // After onRestart, once an earlier load built the adapter, the new list and the follow icon
                // are pushed into it instead of building a new adapter. The isComment flag is
                // handed over once and then reset to false.
                if (isRestart && adapter != null) {
                    try {
                        if (jsonObject.getBoolean("is_followed")) {
                            view_readxinji_btnCollect.setImageResource(R.drawable.collect_star);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The refresh path does not touch the progress dialog, because onRestart does
                    // not show it again.
                    adapter.setTripItemList(tripItemsList, ((MyApplication) getApplication()).isComment);
                    setFooterInfo();
                    ((MyApplication) getApplication()).isComment = false;
                    isRestart = false;
                } else {
                    // This branch also runs when isRestart is set but no adapter was ever built,
                    // such as after a failed first load. The new adapter then gets created here.
                    initAdapter();
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                }
                break;
            case FOOTER_INFO:
                // Old comment views are removed first, because this case runs again after every
                // sent comment and every reload.
                if (listfooter_readxinji_lin.getChildCount() > 0) {
                    listfooter_readxinji_lin.removeAllViews();
                }
                JSONArray jsonAllComment = null;
                try {
                    jsonAllComment = new JSONArray((String) msg.obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Comments that failed to load leave the footer empty.
                if (jsonAllComment == null) {
                    break;
                }
                boolean isFirst = true;
                // The container is only made visible here and never hidden. An empty reply hides
                // just the title text.
                if (jsonAllComment.length() > 0) {
                    listfooter_readxinji_lin.setVisibility(View.VISIBLE);
                    listfooter_readxinji_tvJincai.setVisibility(View.VISIBLE);
                } else {
                    listfooter_readxinji_tvJincai.setVisibility(View.GONE);
                }
                // At most ten comments are shown. For example, 25 comments give the first ten
                // views followed by one "more" view after the tenth, and 4 comments give four
                // views and no "more" view.
                if (jsonAllComment.length() <= 10) {
                    for (int i = 0; i < jsonAllComment.length(); i++) {
                        CommentView commentView = null;
                        try {
                            // isFirst is true only for the first comment view built in each pass,
                            // so only that one is created in its first-item form.
                            commentView = new CommentView(this, jsonAllComment.getJSONObject(i), false, isFirst);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        View commentForMore = commentView.getView();
                        // Each comment view opens the all-comments screen, the same as tapping the
                        // footer.
                        commentForMore.setOnClickListener(new MyFooterOnclickListener());
                        listfooter_readxinji_lin.addView(commentForMore);
                        isFirst = false;
                    }
                } else {
                    for (int i = 0; i < 10; i++) {
                        CommentView commentView = null;
                        try {
                            commentView = new CommentView(this, jsonAllComment.getJSONObject(i), false, isFirst);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        View commentForMore = commentView.getView();
                        commentForMore.setOnClickListener(new MyFooterOnclickListener());
                        listfooter_readxinji_lin.addView(commentForMore);
                        isFirst = false;
                        if (i == 9) {
                            View moreView = LayoutInflater.from(this).inflate(R.layout.comment_more, null);
                            listfooter_readxinji_lin.addView(moreView);
                        }
                    }
                }
                break;

            // 收藏请求响应的内容
            case COLLECT_RESPONSE:

                String response = (String) msg.obj;
                JSONObject jsonResponse = null;
                try {
                    jsonResponse = new JSONObject(response);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                if (jsonResponse == null) {
                    break;
                }
                String result = null;
                try {
                    result = jsonResponse.getString("text");
                    // Only this exact text counts as collected. Any other text sets the white star
                    // and reports the collection as removed.
                    if (result.equals("收藏成功")) {
                        view_readxinji_btnCollect.setImageResource(R.drawable.collect_star);
                        Toast.makeText(this, "收藏成功!", Toast.LENGTH_SHORT).show();
                    } else {
                        view_readxinji_btnCollect.setImageResource(R.drawable.collect_star_white);
                        Toast.makeText(this, "取消收藏!", Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
        // Returning false lets the Handler also run its own handleMessage after this one.
        return false;
    }

    /**
     * Runs when the screen comes back from another one, such as login or the author page. The hint
     * is refreshed to pick up a changed nickname, and the trip is reloaded with isRestart set.
     */
    @Override
    protected void onRestart() {
        view_readxinji_etComment.setHint(((MyApplication) getApplication()).nickName + "说几句吧...");
        isRestart = true;
        getJson();
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        // The dialog is closed so that no window is left attached to the finished activity.
        if (progressDialog.isShowing())
            progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Shares only once a trip has parsed and the device reports a connection. The shared link is
     * strUrl with ".json" removed, for example root/trips/42?user_id=7. replace removes every
     * occurrence of ".json", not just the first.
     */
    private void shareThis() throws JSONException {
        if (jsonObject != null) {
            if (NetStatusTool.getNetStatus(this) == NetStatusTool.NO_CONNECTION) {
                Toast.makeText(this, "没有网络， 没有分享", Toast.LENGTH_LONG).show();
            } else {
                OnekeyShare oks = new OnekeyShare();
                //设置通知图标和文字
                oks.setNotification(R.drawable.notification_bar, "游心迹");
                //设置收件人账号
                oks.setAddress("");
                //设置分享内容
                oks.setTitle(jsonObject.getString("trip_name"));
                oks.setTitleUrl(strUrl.replace(".json", ""));
                oks.setText("在 @游心迹 看到有意思的东西, 来看看吧:" + strUrl.replace(".json", ""));
                oks.setImageUrl(jsonObject.getString("image_src"));
                oks.setUrl(strUrl.replace(".json", ""));
                oks.setFilePath("");
                oks.setComment("呵呵吃饭去洗澡");
                oks.setSite("游心迹");
                oks.setSiteUrl("http://www.travelnotes.example/");
                oks.setSilent(false);
                oks.show(this);
            }
        }
    }

    // Listview 滑动事件监听器
    private class LvOnScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {

        }

        /**
         * Before any load has built the adapter there is nothing to update.
         */
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // The busy flag is true only while the list is flinging. Touch scrolling and idle both
            // clear it. Before a load has built the adapter there is nothing to flag.
            if (adapter == null) {
                return;
            }
            switch (scrollState) {
                // 静止
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    adapter.setFlagBusy(false);
                    break;
                // 触摸滚动
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    adapter.setFlagBusy(false);
                    break;
                // 滑动惯性
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    adapter.setFlagBusy(true);
                    break;
            }

            // Runs after every state change, so the visible rows are rebound with the new busy
            // flag.
            adapter.notifyDataSetChanged();
        }
    }

    // Footer监听器
    private class MyFooterOnclickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Shared by the comment footer and every comment view in it. It passes the trip id
            // under "tripId" to the all-comments screen.
            Intent intent = new Intent(ReadXinjiActivity.this, AllCommentActivity.class);
            intent.putExtra("tripId", tripId);
            startActivity(intent);
        }

    }
}
