/*
 * Signs the user in through Sina Weibo or QQ, then registers the result with the app's own server
 * and stores the returned profile in preferences. A click starts the chosen provider's
 * authorization. Its callback fills the shared token, name, avatar, uid and expiry fields and
 * starts run on a new thread. run posts those fields, saves the reply and reports back through a
 * Handler created on the UI thread. The Handler's handleMessage dismisses the wait dialog and, on
 * success, updates the application and closes the screen.
 */
package com.lanvilix.uxinji.nobunaganoyabou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.lanvilix.uxinji.nobunaganoyabou.util.MyApplication;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.tencent.utils.HttpUtils;

import java.io.BufferedReader;
import java.io.IOException;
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

public class LoginActivity extends Activity implements View.OnClickListener,
		Runnable, PlatformActionListener, Handler.Callback {
	private LinearLayout linearSina;
	private LinearLayout linearTencent;
	/**
	 * These are the message codes run sends to handleMessage, one for success and one for server
	 * failure.
	 */
	private final int HANDLER_GOT_JSON = 1;
	private final int U_SERVER_ERROR = 2;
	private SharedPreferences preferences;
	private String provider;
	private String uidToServer;
	private Platform sinaPlatform;
	private Handler handler;
	/**
	 * urlEx is a path template whose service segment run replaces with the provider name.
	 */
	private String token, urlEx = "/auth/service/callback.json", name, avatar_url, expires_at;
	private ProgressDialog waitDialog;
	private Tencent mTencent;
	private long uid;
	private QQAuth mQQAuth;
	private static String APP_ID = "YOUR_QQ_APP_ID";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		linearSina = (LinearLayout) findViewById(R.id.activity_login_linearSina);
		linearTencent = (LinearLayout) findViewById(R.id.activity_login_linearTencent);
		// The Handler is created in onCreate, so its messages are handled on the main thread even
		// when run sends them from its background thread.
		handler = new Handler(this);
		linearSina.setOnClickListener(this);
		linearTencent.setOnClickListener(this);
		preferences = getSharedPreferences("uxinji.preference", MODE_PRIVATE);
		
		provider = "";
		
		sinaPlatform = ShareSDK.getPlatform(this, SinaWeibo.NAME);
		sinaPlatform.setPlatformActionListener(this);
		sinaPlatform.removeAccount();//清除授权
		
	}
	@Override
	public void onClick(View v) {
		// The uid is re-read on every click; once one is stored, clicks do nothing.
		uid = preferences.getLong("uid", -1);
		if(uid == -1){
			// The dialog is built once and reused; it cannot be cancelled, so it stays until code
			// dismisses it.
			if(waitDialog == null){
				waitDialog = new ProgressDialog(this);
				waitDialog.setMessage("正在等待授权");
				waitDialog.setCancelable(false);
			}
			waitDialog.show();
			switch (v.getId()) {
			case R.id.activity_login_linearSina:
				provider = "weibo";
				// showUser is called only when the platform holds no valid authorization; the
				// removeAccount in onCreate clears any earlier one.
				if (!sinaPlatform.isValid()) {
					sinaPlatform.showUser(null);
				}
				break;
			case R.id.activity_login_linearTencent:
				provider = "qq_connect";
				mQQAuth = QQAuth.createInstance(APP_ID, getApplicationContext());
			    mTencent = Tencent.createInstance(APP_ID, LoginActivity.this.getApplicationContext());
			    mTencent.login(this,"get_simple_userinfo,add_topic" , new BaseUiListener());
				
				break;
	
			default:
				break;
			}
		}
	}

	@Override
	public void run() {
		//转到自己的服务器上, 对授权进行验证
		String postUrl = getString(R.string.root_url)+urlEx.replace("service", provider);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		HttpPost post = new HttpPost(postUrl);
		HttpClient client = new DefaultHttpClient();
		
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("uid", uidToServer);
			jsonObject.put("name", name);
			jsonObject.put("provider", provider);
			jsonObject.put("avatar_url", avatar_url);
			jsonObject.put("token", token);
			jsonObject.put("expires_at", expires_at);
			
			// All six fields are sent as one JSON string in the form field omiauth, URL-encoded as
			// UTF-8.
			params.add(new BasicNameValuePair("omiauth", jsonObject.toString()));
			
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			
			HttpResponse response = client.execute(post);
			HttpEntity entity = response.getEntity();
			BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
			// Only the first line of the response body is parsed as the user JSON; a missing line
			// or a missing key throws and lands in the catch.
			String userInfoString = reader.readLine();
			JSONObject userInfoJson = new JSONObject(userInfoString);
			reader.close();
			// The numeric id becomes the long uid that onClick here and CollectActivity check
			// against -1.
			uid = userInfoJson.getLong("id");//返回uid, 方便下次免登录
			SharedPreferences.Editor editor = preferences.edit();
			editor.putLong("uid", uid);//返回uid, 方便下次免登录
			editor.putString("avatar_url", userInfoJson.getString("avatar_url"));//用户头像url
			editor.putString("description", userInfoJson.getString("description"));//用户个性签名
			editor.putString("email", userInfoJson.getString("email"));// 用户邮箱
			editor.putString("id", userInfoJson.getString("id"));//用户id, 不同provider可能不是uid
			editor.putString("is_admin", userInfoJson.getString("is_admin"));//是否为管理员
			editor.putString("name", userInfoJson.getString("name"));//用户nickname
			editor.commit();
			// The broadcast is sent after commit, so receivers can already read the saved uid.
			Intent intent = new Intent("com.lanvilix.uxinji>action.login");
			sendBroadcast(intent);
			handler.sendEmptyMessage(HANDLER_GOT_JSON);
		} catch (Exception e) {
			handler.sendEmptyMessage(U_SERVER_ERROR);
			sinaPlatform.removeAccount();//login失败, 清除已授权的账户
			e.printStackTrace();
		} 
		client.getConnectionManager().shutdown();
	}

	@Override
	public void onCancel(Platform platform, int arg1) {
		waitDialog.dismiss();
		Toast.makeText(this, "怎么, 不敢登录?", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onComplete(Platform platform, int arg1,
			HashMap<String, Object> res) {
		// Copies the authorized account's details from the platform database into the fields run
		// reads, converting the expiry to a string, then starts run on a background thread.
		uidToServer = platform.getDb().getUserId();
		name = platform.getDb().getUserName();
		avatar_url = platform.getDb().getUserIcon();
		token = platform.getDb().getToken();
		expires_at = platform.getDb().getExpiresTime() + "";
		new Thread(this).start();
	}

	@Override
	public void onError(Platform platform, int arg1, Throwable arg2) {
		waitDialog.dismiss();
		Toast.makeText(this, "登录失败了", Toast.LENGTH_LONG).show();
	}
	@Override
	public boolean handleMessage(Message msg) {
		
		switch (msg.what) {
		// On success, the application sets the nickname and flags isComment before the screen
		// closes.
		case HANDLER_GOT_JSON:
			if(waitDialog != null)
				waitDialog.dismiss();
			((MyApplication)getApplication()).setNickName(this);
			((MyApplication)getApplication()).isComment = true;
			finish();
			break;
		case U_SERVER_ERROR:
			if(waitDialog != null)
				waitDialog.dismiss();
			Toast.makeText(this, "网络不给力呀, 再来一次", Toast.LENGTH_LONG).show();
			break;
		default:
			break;
		}
		return false;
	}
	
	/**
	 * Receives the QQ login result. It saves openid, access_token and expires_in into the shared
	 * fields and requests the user's profile; the profile callback sets name and avatar and starts
	 * run.
	 */
	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(Object response) {
			doComplete((JSONObject)response);
		}

		protected void doComplete(JSONObject values) {
			Toast.makeText(LoginActivity.this, "登陆成功！", Toast.LENGTH_LONG).show();
			UserInfo info = new UserInfo(LoginActivity.this, mQQAuth.getQQToken());
		    info.getUserInfo(new IUiListener() {

		        @Override
		        public void onComplete(Object response) {
		           JSONObject jsonObject = (JSONObject) response;
		           try {
		        	   name = jsonObject.getString("nickname");
		        	   // The larger avatar, figureurl_qq_2, is preferred; figureurl_qq_1 is used
		        	   // only when that lookup gives null.
		        	   if(jsonObject.getString("figureurl_qq_2")!=null){
		        		   avatar_url = jsonObject.getString("figureurl_qq_2");
		        	   }else{
		        		   avatar_url = jsonObject.getString("figureurl_qq_1");
		        	   }
		        	   new Thread(LoginActivity.this).start();
		           } catch (JSONException e) {
		        	   e.printStackTrace();
		           }
		        }

		        @Override
		        public void onError(UiError e) {
		        	
		        }

		        @Override
		        public void onCancel() {
		        	
		        }
		    });
		    new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						mTencent.request("https://openmobile.qq.com/", null, "GET");
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (HttpUtils.NetworkUnavailableException e) {
						e.printStackTrace();
					} catch (HttpUtils.HttpStatusException e) {
						e.printStackTrace();
					}
				}
			}).start();
		    
		    // These three values come from the login response itself, not from the profile request
		    // above.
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
			// A QQ error or cancel only closes the dialog and shows no toast, unlike the Weibo
			// callbacks.
			waitDialog.dismiss();
		}

		@Override
		public void onCancel() {
			waitDialog.dismiss();
		}
	}
}
