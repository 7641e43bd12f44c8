/*
 * Shows the signed-in user's avatar, nickname and signature from the "uxinji.preference" store and
 * lets the user change them, log out or open the collection screen. Name and signature edits go to
 * SettingEditorActivity: the choice travels through application.flag, and the editor sets
 * application.isAlter, which onRestart checks before reloading the fields. An avatar change runs
 * from the image tap through onActivityResult (camera, then crop) to saveToService, which uploads
 * the cropped file on a worker thread and reports back through handler to handleMessage.
 * avatarSelect holds the temp file for that whole chain, and onDestroy removes its folder.
 */
package com.lanvilix.uxinji.nobunaganoyabou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvilix.uxinji.nobunaganoyabou.util.AvatarSelectTool;
import com.lanvilix.uxinji.nobunaganoyabou.util.HttpRequestTools;
import com.lanvilix.uxinji.nobunaganoyabou.util.MyApplication;
import com.lanvilix.uxinji.nobunaganoyabou.view.UrlImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置界面
 */
public class SettingActivity extends Activity implements View.OnClickListener, Handler.Callback {
	/** 修改昵称 */
	private static final int ALTER_NAME = 1;
	/** 修改个性签名 */
	private static final int ALTER_SIGN = 2;
	/** 保存头像到服务器 */
	private static final int SAVE_AVATAR = 3;

	private Button btnExit;
	private ImageButton btnLeft;
	private UrlImageView imgHead;
	private TextView etName;
	private TextView etSign;

	private RelativeLayout rlCollect;
	/** 设置界面 的相关控件 */
	private RelativeLayout activity_setting_rlSettingHead;
	private RelativeLayout activity_setting_rlSettingName;
	private RelativeLayout activity_setting_rlSettingSign;

	/** 掌管备份头像图片的管家 */
	private AvatarSelectTool avatarSelect;
	/**
	 * Created in saveToService for each upload and dismissed in handleMessage once the worker
	 * thread reports.
	 */
	private ProgressDialog progressDialog;

	private MyApplication application;
	private SharedPreferences preferences;
	/**
	 * Bound to the main thread in onCreate; the upload thread posts SAVE_AVATAR to it so
	 * handleMessage can touch the views.
	 */
	private Handler handler;

	/**
	 * Read from preferences, or -1 when none is stored; it goes into the upload URL and decides
	 * whether getUserInfo fills the fields.
	 */
	private long uid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		application = (MyApplication) getApplication();
		preferences = getSharedPreferences("uxinji.preference", MODE_PRIVATE);
		initView();

		uid = preferences.getLong("uid", -1);
		getUserInfo();

		handler = new Handler(this);
	}

	private void initView() {
		/** 退出登录按钮 */
		btnExit = (Button) findViewById(R.id.activity_setting_btnExit);
		btnLeft = (ImageButton) findViewById(R.id.activity_setting_btnLeftButton);

		imgHead = (UrlImageView) findViewById(R.id.activity_setting_imgHead);
		etName = (TextView) findViewById(R.id.activity_setting_etName);
		etSign = (TextView) findViewById(R.id.activity_setting_etSign);
		rlCollect = (RelativeLayout) findViewById(R.id.activity_setting_rlSettingCollect);
		
		activity_setting_rlSettingHead = (RelativeLayout) findViewById(R.id.activity_setting_rlSettingHead);
		activity_setting_rlSettingName = (RelativeLayout) findViewById(R.id.activity_setting_rlSettingName);
		activity_setting_rlSettingSign = (RelativeLayout) findViewById(R.id.activity_setting_rlSettingSign);

		btnExit.setOnClickListener(this);
		btnLeft.setOnClickListener(this);
		imgHead.setOnClickListener(this);
		rlCollect.setOnClickListener(this);
		activity_setting_rlSettingHead.setOnClickListener(this);
		activity_setting_rlSettingName.setOnClickListener(this);
		activity_setting_rlSettingSign.setOnClickListener(this);
	}

	private void getUserInfo() {
		if (uid != -1) {
			// Values come from the local preference store, not the server; the editor screen and
			// handleMessage write these keys after a successful request.
			imgHead.setUrl(preferences.getString("avatar_url", ""));
			etName.setText(preferences.getString("name", ""));
			etSign.setText(preferences.getString("description", ""));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_setting_btnLeftButton:
			onBackPressed();
			break;
		case R.id.activity_setting_btnExit:
			// The screen clears nothing itself; it only broadcasts this action and finishes.
			Intent intent = new Intent("com.lanvilix.uxinji>action.logout");
			v.getContext().sendBroadcast(intent);
			finish();
			break;
		case R.id.activity_setting_imgHead:
			// A new AvatarSelectTool is made on every tap and replaces any earlier one;
			// onActivityResult and saveToService use the latest.
			avatarSelect = new AvatarSelectTool(this);
			break;
		case R.id.activity_setting_rlSettingName:
			Intent setNameIntent = new Intent(this, SettingEditorActivity.class);
			// The editor reads application.flag in its onCreate, so the flag must be set before
			// startActivity.
			application.flag = ALTER_NAME;
			startActivity(setNameIntent);
			break;
		case R.id.activity_setting_rlSettingSign:
			Intent setSignIntent = new Intent(this, SettingEditorActivity.class);
			application.flag = ALTER_SIGN;
			startActivity(setSignIntent);
			break;
		case R.id.activity_setting_rlSettingCollect:
			Intent intent3 = new Intent(this, CollectActivity.class);
			startActivity(intent3);
		default:
			break;
		}
	}

	/** 向服务器传输头像 */
	private void saveToService() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在上传图片...");
		progressDialog.show();
		try {
			// The temp file here is the cropped image that onActivityResult has just decoded
			// successfully.
			String avatarPath = avatarSelect.getTempImgFile().getAbsolutePath();
			String avatarName = avatarSelect.getTempImgFile().getName();
			// The whole file is read into memory in 1024-byte chunks before encoding.
			InputStream is = new FileInputStream(avatarPath);
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			byte buffer[] = new byte[1024];
			int len;
			while ((len = is.read(buffer)) != -1)
				outputStream.write(buffer, 0, len);
			// The local uid is declared only further down, so this URL uses the long field from
			// preferences, while the id parameter uses the string application.uid; with uid 42 the
			// path ends in "/users/42/app_upload_for.json".
			final String url = getString(R.string.root_url) + "/users/" + uid + "/app_upload_for.json";
			// Base64.DEFAULT inserts a line break every 76 output characters.
			String strByteArray = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
			outputStream.close();
			is.close();
			String uid = application.uid;
			// The image travels as a JSON string inside the avatar form field, and its content
			// type is fixed to image/jpeg.
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("original_filename", avatarName);
			jsonObject.put("content_type", "image/jpeg");
			jsonObject.put("filename", avatarName);
			jsonObject.put("file_data", strByteArray);
			final Map<String, String> rawParams = new HashMap<String, String>();
			rawParams.put("id", uid);
			rawParams.put("avatar", jsonObject.toString());
			new Thread(new Runnable() {
				@Override
				public void run() {
					// response stays null when the post throws, and handleMessage treats null as a
					// network failure.
					String response = null;
					try {
						response = HttpRequestTools.doPostRequest(url, rawParams);
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					Message message = new Message();
					message.what = SAVE_AVATAR;
					message.obj = response;
					handler.sendMessage(message);
				}
			}).start();

		} catch (Exception e) {
			// A failure while reading the file or building the JSON is logged, and no SAVE_AVATAR
			// message is posted.
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful crop is uploaded; if the temp file does not decode to a bitmap, the
		// stored avatar is cleared and nothing is sent.
		if (resultCode == RESULT_OK && requestCode == AvatarSelectTool.CROP_RESULT) {
			if (avatarSelect == null) {
				Toast.makeText(this, "图片剪辑发生错误，请重试。", Toast.LENGTH_SHORT).show();
				return;
			}
			Bitmap bmp = BitmapFactory.decodeFile(avatarSelect.getTempImgFile().getAbsolutePath());
			if (bmp != null) {
				avatarSelect.setAvatar(bmp);
				saveToService();
			} else {
				avatarSelect.setAvatar(null);
			}
		}
		// A cancelled request of either kind, camera or crop, deletes the temp file and clears the
		// stored bitmap.
		if (resultCode == RESULT_CANCELED) {
			avatarSelect.getTempImgFile().delete();
			avatarSelect.setAvatar(null);
		}
		// A camera shot that came back is passed on to startPhotoZoom for cropping instead of
		// being uploaded directly.
		if (requestCode == AvatarSelectTool.CAMERA_RESULT && resultCode == RESULT_OK) {// 如果是直接从相机获取
			avatarSelect.startPhotoZoom(Uri.fromFile(avatarSelect.getTempImgFile()));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** 删除图片临时文件夹 */
	@Override
	protected void onDestroy() {
		// avatarSelect stays null unless the avatar was tapped, so the temp folder is removed only
		// when one may exist.
		if (avatarSelect != null) {
			AvatarSelectTool.deleteDirectory(avatarSelect.getFilePath());
		}
		super.onDestroy();
	}

	/** 如果修改了昵称或修改了个性签名，则重新更新界面 */
	@Override
	protected void onRestart() {
		if (application.isAlter) {
			getUserInfo();
			// The flag is reset so that one edit causes one reload.
			application.isAlter = false;
		}
		super.onRestart();
	}

	/** 执行接受网络传输过来的信息 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case SAVE_AVATAR:
			String response = (String) msg.obj;
			// progressDialog is the one that saveToService opened for this upload.
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			if (response != null) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					// The reply is expected to look like {"avatar": {"url": ...}}; the new URL is
					// stored so that getUserInfo shows it next time.
					jsonObject = jsonObject.getJSONObject("avatar");
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("avatar_url", jsonObject.getString("url"));
					editor.commit();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The cropped bitmap is shown locally whenever a reply arrived, even when the JSON
				// could not be parsed.
				imgHead.setImageBitmap(avatarSelect.getAvatar());
				Toast.makeText(this, "头像修改成功", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "网络异常,操作失败,请重试。", Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}
}
