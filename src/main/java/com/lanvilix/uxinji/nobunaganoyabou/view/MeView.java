/*
 * Shows either a login screen or the signed-in user's profile list, depending on whether a uid is
 * stored in shared preferences. Tapping the Weibo or QQ button starts that platform's
 * authorization. Its completion callbacks fill the pending identity fields and start run() on a
 * new thread, and run() sends them to the app server, saves the returned user into preferences and
 * signals the handler. handleMessage then fills the header from preferences and installs a new
 * list adapter. Tapping a list row opens that entry's reading screen when the network is up.
 */
package com.lanvilix.uxinji.nobunaganoyabou.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.lanvilix.uxinji.nobunaganoyabou.R;
import com.lanvilix.uxinji.nobunaganoyabou.ReadXinjiActivity;
import com.lanvilix.uxinji.nobunaganoyabou.adapter.MeListAdapter;
import com.lanvilix.uxinji.nobunaganoyabou.net.NetStatusTool;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MeView implements OnClickListener, Runnable, PlatformActionListener,Handler.Callback,
        OnItemClickListener {
    /**
     * Message codes for handleMessage: one shows a saved login, from the server or from
     * preferences, and the other reports a failed server call.
     */
    private final int HANDLER_GOT_JSON = 1;
    private final int U_SERVER_ERROR = 2;

    private Context context;
    private View loginView;
    private View showView;
    private View headView;
    private LinearLayout linearTencent;
    private LinearLayout linearSina;
    private ProgressDialog waitDialog;
    private QQAuth mQQAuth;
    /**
     * Identity of the pending login, filled by the Weibo or QQ callbacks and read by run() on its
     * background thread to build the server request.
     */
    private String uidToServer;
    private String name;
    private String avatar_url;
    private String token;
    private String expires_at;
    private String provider;
    private RelativeLayout rlRoot;
    private TextView tvName;
    private TextView tvSignature;
    private Handler handler;
    private UrlImageView imgHead;
    private ListView lvShow;
    private MeListAdapter adapter;
    private SharedPreferences preferences;
    /**
     * Server user id from preferences, -1 when nobody is logged in; onClick and getView read it
     * again so they see a login saved since construction.
     */
    private Long uid;

    private Platform sinaPlatform;
    private static String APP_ID = "YOUR_QQ_APP_ID";
    /**
     * Path template; run() replaces its service segment with the provider, so weibo gives
     * /auth/weibo/callback.json.
     */
    private String urlEx = "/auth/service/callback.json";

    public MeView(Context context) {
        this.context = context;
        provider = "";
        loginView = LayoutInflater.from(context).inflate(
                R.layout.activity_login, null);
        showView = LayoutInflater.from(context).inflate(R.layout.view_me, null);
        headView = LayoutInflater.from(context).inflate(R.layout.listhead_me,
                null);
        lvShow = (ListView) showView.findViewById(R.id.view_me_list);
        lvShow.setOnItemClickListener(this);
        rlRoot = (RelativeLayout) headView.findViewById(R.id.listhead_me_rlRoot);
        tvName = (TextView) headView.findViewById(R.id.listhead_me_tvName);
        imgHead = (UrlImageView) headView.findViewById(R.id.listhead_me_imgHead);
        tvSignature = (TextView) headView
                .findViewById(R.id.listhead_me_tvSignature);
        // The header is added as not selectable, so clicks on it never reach onItemClick and list
        // rows start one position later.
        lvShow.addHeaderView(headView, null, false);
        preferences=context.getSharedPreferences("uxinji.preference", Context.MODE_PRIVATE);
        uid = preferences.getLong("uid", -1);

        linearSina = (LinearLayout) loginView
                .findViewById(R.id.activity_login_linearSina);
        linearTencent = (LinearLayout) loginView
                .findViewById(R.id.activity_login_linearTencent);

        linearSina.setOnClickListener(this);
        linearTencent.setOnClickListener(this);

        // The handler is bound to the constructing thread's looper, and run() uses it to pass
        // results back to that thread.
        handler = new Handler(this);

        rlRoot.setBackgroundResource(R.drawable.bg_head_random0);

        sinaPlatform = ShareSDK.getPlatform(context, SinaWeibo.NAME);
        sinaPlatform.setPlatformActionListener(this);
        // Clears any stored Weibo authorization, so isValid() is false and onClick goes through
        // showUser() and a new authorization.
        sinaPlatform.removeAccount();
        // Already logged in: queue a refresh that fills the header from the stored profile.
        if(uid != -1){
            handler.sendEmptyMessage(HANDLER_GOT_JSON);
        }
    }

    @Override
    public void onClick(View v) {
        // The stored uid is read again, so a login completed since construction blocks a second
        // login.
        uid = preferences.getLong("uid", -1);
        if(uid==-1){
                // The dialog is created once and reused; it cannot be cancelled, so only the login
                // callbacks or handleMessage dismiss it.
                if (waitDialog == null) {
                    waitDialog = new ProgressDialog(context);
                    waitDialog.setMessage("正在等待授权");
                    waitDialog.setCancelable(false);
                }
                waitDialog.show();
                switch (v.getId()) {

                    case R.id.activity_login_linearSina:
                        provider = "weibo";
                        // showUser() authorizes and fetches the profile, then answers through this
                        // object's onComplete, onError or onCancel.
                        if (!sinaPlatform.isValid()) {
                            sinaPlatform.showUser(null);
                        }
                        break;
                    case R.id.activity_login_linearTencent:
                        provider = "qq_connect";
                        // QQ login reports back through BaseUiListener, and the cast requires the
                        // context to be an Activity.
                        mQQAuth = QQAuth.createInstance(APP_ID,
                                context.getApplicationContext());
                        mQQAuth.login((Activity) context,
                                "get_simple_userinfo,add_topic",
                                new BaseUiListener());
                        break;
                }
        }
	}

    /**
     * Handles the QQ login result: it saves openid, token and expiry from the login response and
     * requests the nickname and avatar, starting run() once the profile arrives.
     */
    private class BaseUiListener implements IUiListener {
        @Override
        public void onComplete(Object response) {
            doComplete((JSONObject) response);
        }

        protected void doComplete(JSONObject values) {
            Toast.makeText(context, "登陆成功！", Toast.LENGTH_LONG).show();
            // The profile request answers asynchronously; meanwhile the openid, token and expiry
            // below are stored for run() to send.
            UserInfo mInfo = new UserInfo(context, mQQAuth.getQQToken());
            mInfo.getUserInfo(new IUiListener() {

                @Override
                public void onError(UiError arg0) {
                }

                @Override
                public void onComplete(Object response) {
                    JSONObject jsonObject = (JSONObject) response;

                    try {
                        name = jsonObject.getString("nickname");
                        if (jsonObject.getString("figureurl_qq_2") != null) {
                            avatar_url = jsonObject
                                    .getString("figureurl_qq_2");
                        } else {
                            avatar_url = jsonObject
                                    .getString("figureurl_qq_1");
                        }

                        // run() starts only after the name and the avatar are both set.
                        new Thread(MeView.this).start();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCancel() {
                }
            });
            try {
                uidToServer = values.getString("openid");
                token = values.getString("access_token");
                expires_at = values.getString("expires_in");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(UiError e) {
            // A QQ login error or cancel only closes the waiting dialog.
            waitDialog.dismiss();
        }

        @Override
        public void onCancel() {
            waitDialog.dismiss();
        }
    }

    // Registers the third-party login with the server and stores the returned user
    @Override
    public void run() {
        // The URL is the root_url string resource plus the provider path, for example root_url
        // followed by /auth/qq_connect/callback.json for QQ.
        String postUrl = context.getString(R.string.root_url)
                + urlEx.replace("service", provider);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        HttpPost httpPost = new HttpPost(postUrl);
        HttpClient httpClient = new DefaultHttpClient();
        try {
            JSONObject j = new JSONObject();
            j.put("uid", uidToServer);
            j.put("name", name);
            j.put("provider", provider);
            j.put("avatar_url", avatar_url);
            j.put("token", token);
            j.put("expires_at", expires_at);
            // All six identity fields travel as one JSON string in a single form field named
            // omiauth, url-encoded as UTF-8.
            params.add(new BasicNameValuePair("omiauth", j.toString()));
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(httpEntity.getContent()));
            // Only the first line of the response is parsed, so the server's JSON reply must fit
            // on one line.
            String userData = bufferedReader.readLine();
            JSONObject jsonObject = new JSONObject(userData);
            bufferedReader.close();
            // The server id marks the login; once it is saved, getView and onClick treat the user
            // as logged in.
            uid = jsonObject.getLong("id");
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("uid", uid);
            editor.putString("avatar_url", jsonObject.getString("avatar_url"));
            editor.putString("description", jsonObject.getString("description"));
            editor.putString("email", jsonObject.getString("email"));
            editor.putString("id", jsonObject.getString("id"));
            editor.putString("is_admin", jsonObject.getString("is_admin"));
            editor.putString("name", jsonObject.getString("name"));
            // commit() writes synchronously, so the profile is stored before handleMessage reads
            // it.
            editor.commit();
            handler.sendEmptyMessage(HANDLER_GOT_JSON);

            // The broadcast comes after saving, so receivers of the login action find the new uid
            // already stored.
            Intent intent = new Intent("com.lanvilix.uxinji>action.login");
            context.sendBroadcast(intent);
        } catch (Exception e) {
            handler.sendEmptyMessage(U_SERVER_ERROR);
            sinaPlatform.removeAccount();
            e.printStackTrace();
        }
        // Runs after both success and failure and releases the client's connections.
        httpClient.getConnectionManager().shutdown();
    }

    /**
     * Chooses which root view to return from the stored uid and hides the other one; when logged
     * in it also queues a refresh of the header and list.
     */
    public View getView() {
        uid = preferences.getLong("uid", -1);
        if(uid == -1){
            loginView.setVisibility(View.VISIBLE);
            showView.setVisibility(View.GONE);
            return loginView;
        } else {
            loginView.setVisibility(View.GONE);
            showView.setVisibility(View.VISIBLE);
            handler.sendEmptyMessage(HANDLER_GOT_JSON);
            return showView;
        }
    }

    @Override
    public void onCancel(Platform platform, int i) {
        waitDialog.dismiss();
        Toast.makeText(context, "怎么, 不敢登录?", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onComplete(Platform platform, int i,
                           HashMap<String, Object> hashMap) {
        // Weibo authorization succeeded: copy the identity from the platform's stored account
        // data, with the expiry time turned into a string, and send it to the server on a new
        // thread.
        uidToServer = platform.getDb().getUserId();
        name = platform.getDb().getUserName();
        avatar_url = platform.getDb().getUserIcon();
        token = platform.getDb().getToken();
        expires_at = platform.getDb().getExpiresTime() + "";
        new Thread(this).start();
    }

    @Override
    public void onError(Platform platform, int i, Throwable throwable) {
        waitDialog.dismiss();
        Toast.makeText(context, "登录失败了", Toast.LENGTH_LONG)
                .show();
    }

    @Override
    public boolean handleMessage(Message message) {
        // Runs on the handler's thread, so it may touch the views; both cases close the waiting
        // dialog if one exists.
        switch (message.what) {
            case HANDLER_GOT_JSON:
                if(waitDialog != null) waitDialog.dismiss();
                tvName.setText(preferences.getString("name", ""));
                imgHead.setUrl(preferences.getString("avatar_url", ""));
                tvSignature.setText(preferences.getString("description", ""));
                // Each refresh builds a new adapter for the current uid instead of reusing the old
                // one.
                adapter = new MeListAdapter(context, uid);
                lvShow.setAdapter(adapter);
                break;
            case U_SERVER_ERROR:
                if(waitDialog != null) waitDialog.dismiss();
                Toast.makeText(context, "网络不给力呀, 再来一次", Toast.LENGTH_LONG).show();
                break;
        }
        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // A click whose position equals the adapter's count is ignored.
        if (position != adapter.getCount()) {
            // position 0 is the list header
            int xID = adapter.getIdAt(position - 1);
            // Opening an entry needs a connection; without one, only a toast is shown.
            if (NetStatusTool.getNetStatus(context) == NetStatusTool.NO_CONNECTION) {
                Toast.makeText(context, "求联网", Toast.LENGTH_LONG).show();
            } else {

                // The reading screen receives the entry id under the extra key xID.
                Intent intent = new Intent(context, ReadXinjiActivity.class);
                intent.putExtra("xID", xID);
                context.startActivity(intent);

            }

        }
    }
}
