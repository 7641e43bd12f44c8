/*
 * Edits either the nickname or the signature, chosen by application.flag, which SettingActivity
 * sets before starting this screen. The text box is filled from application.nickName or
 * application.sign, and a watcher keeps the confirm button disabled while the box is empty and,
 * for nicknames, caps the length at 16. Confirm posts the text to a per-field endpoint on a worker
 * thread, or skips the request when offline. Either way SAVE_INFO reaches handleMessage, which
 * stores the server's value in preferences, sets application.isAlter so SettingActivity reloads,
 * and closes the screen.
 */
package com.lanvilix.uxinji.nobunaganoyabou;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvilix.uxinji.nobunaganoyabou.net.NetStatusTool;
import com.lanvilix.uxinji.nobunaganoyabou.util.HttpRequestTools;
import com.lanvilix.uxinji.nobunaganoyabou.util.MyApplication;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置界面 子编辑界面
 */
public class SettingEditorActivity extends Activity implements View.OnClickListener, Handler.Callback {
	/** 修改昵称 */
	private static final int ALTER_NAME = 1;
	/** 修改个性签名 */
	private static final int ALTER_SIGN = 2;
	/**
	 * Message code for the save reply; it shares the value 1 with ALTER_NAME but is compared only
	 * with msg.what, never with flag.
	 */
	private static final int SAVE_INFO = 1;

	/**
	 * Copied once from application.flag in onCreate: 1 edits the nickname, 2 the signature, and
	 * any other value leaves the title and text as the layout sets them.
	 */
	private int flag;
	private ImageButton activity_setting_editor_btnLeftButton;
	private ImageButton activity_setting_editor_btnRightButton;
	private ImageButton activity_setting_editor_btnClear;
	private TextView activity_setting_editor_tvHeadTitle;
	private EditText activity_setting_editor_etName;

	private SharedPreferences preferences;
	private MyApplication application;

	/**
	 * Filled on each confirm click and read by the worker thread; rawParams is never cleared, so
	 * keys from earlier clicks stay in it.
	 */
	String url = "";
	Map<String, String> rawParams = new HashMap<String, String>();

	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_editor);

		application = (MyApplication) getApplication();
		flag = application.flag;
		// initView must run after flag is read, because it picks the title and the initial text
		// from it.
		initView();
		preferences = getSharedPreferences(
				"uxinji.preference", MODE_PRIVATE);

		handler = new Handler(this);
	}

	private void initView() {
		activity_setting_editor_btnLeftButton = (ImageButton) findViewById(R.id.activity_setting_editor_btnLeftButton);
		activity_setting_editor_btnRightButton = (ImageButton) findViewById(R.id.activity_setting_editor_btnRightButton);
		activity_setting_editor_btnClear = (ImageButton) findViewById(R.id.activity_setting_editor_btnClear);
		activity_setting_editor_tvHeadTitle = (TextView) findViewById(R.id.activity_setting_editor_tvHeadTitle);
		activity_setting_editor_etName = (EditText) findViewById(R.id.activity_setting_editor_etName);

		if (flag == ALTER_NAME) {
			activity_setting_editor_etName.setText(application.nickName);
			activity_setting_editor_tvHeadTitle.setText("修改昵称");
		} else if (flag == ALTER_SIGN) {
			activity_setting_editor_etName.setHint("说点什么吧");
			activity_setting_editor_etName.setText(application.sign);
			activity_setting_editor_tvHeadTitle.setText("修改签名");
		}
		/** 光标移到末尾 */
		activity_setting_editor_etName.setSelection(activity_setting_editor_etName.length());

		/**
		 * 当EditText没内容的时候Toolbar的“确定”按钮不许点击，同时显示突显效果,否则可以点击
		 */
		activity_setting_editor_btnRightButton.setEnabled(false);

		activity_setting_editor_btnLeftButton.setOnClickListener(this);
		activity_setting_editor_btnRightButton.setOnClickListener(this);
		activity_setting_editor_btnClear.setOnClickListener(this);
		// The watcher is added after the prefill, so the confirm button, disabled above, is
		// enabled only by a later change to the text.
		activity_setting_editor_etName.addTextChangedListener(new MyTextWatcher());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_setting_editor_btnLeftButton:
			finish();
			break;
		case R.id.activity_setting_editor_btnRightButton:
			String uid = application.uid;
			String name = activity_setting_editor_etName.getText().toString();
			if (flag == ALTER_NAME) {
				// uid is the string from application, not the preference value; a name change with
				// uid "42" posts to root_url + "/users/42/app_rename.json?".
				url = getString(R.string.root_url) + "/users/" + uid + "/app_rename.json?";
				rawParams.put("id", uid + "");
				rawParams.put("nickname", name);
			} else if (flag == ALTER_SIGN) {
				url = getString(R.string.root_url) + "/users/" + uid + "/app_description.json?";
				rawParams.put("id", uid + "");
				rawParams.put("description", name);
			}
			// Without a network, SAVE_INFO is sent with a
			// null obj, so handleMessage shows the network error and closes the screen.
			if(NetStatusTool.getNetStatus(SettingEditorActivity.this) == NetStatusTool.NO_CONNECTION){
				handler.sendEmptyMessage(SAVE_INFO);
				break ;
			}
			// If the request throws, SAVE_INFO comes with a null obj too, and the network error is
			// shown.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String response = HttpRequestTools
								.doPostRequest(url, rawParams);
						Message message = new Message();
						message.what = SAVE_INFO;
						message.obj = response;
						handler.sendMessage(message);
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(SAVE_INFO);
					} catch (IOException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(SAVE_INFO);
					}
				}
			}).start();
			break;
		case R.id.activity_setting_editor_btnClear:
			activity_setting_editor_etName.setText("");
			break;
		default:
			break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case SAVE_INFO: {
			String response = (String) msg.obj;
			// Success is reported as soon as any response arrives, before the body is parsed.
			if (response != null) {
				Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();
				try {
					// The server is expected to return the user with name and description fields;
					// the value stored is the server's, not the typed text.
					JSONObject userInfo = new JSONObject(response);
					SharedPreferences.Editor editor = preferences.edit();
					if (flag == ALTER_NAME)
						editor.putString("name", userInfo.getString("name"));
					else if (flag == ALTER_SIGN)
						editor.putString("description",
								userInfo.getString("description"));
					editor.commit();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// isAlter makes SettingActivity reload its fields in onRestart; setNickName is
				// called only after the commit above.
				application.isAlter = true;
				application.setNickName(this);
				finish();
			} else {
				Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		}
		default:
			break;
		}
		return false;
	}
	
	/**
	 * Keeps the confirm button in step with whether the box is empty and, while the nickname is
	 * being edited, holds the text to 16 characters.
	 */
	private class MyTextWatcher implements TextWatcher {

		private int selectionStart;
		private int selectionEnd;

		@Override
		public void afterTextChanged(Editable s) {
			if (flag == ALTER_NAME) {
				selectionStart = activity_setting_editor_etName.getSelectionStart();
				selectionEnd = activity_setting_editor_etName.getSelectionEnd();
				// Over 16 characters, the character just before the cursor is deleted: with a 17th
				// character typed at the end, selectionStart is 17 and delete(16, 17) removes it.
				if (activity_setting_editor_etName.length() > 16) {
					s.delete(selectionStart - 1, selectionEnd);
					int tempSelection = selectionStart;
					// setText runs this watcher again, but the text is now 16 long, so no further
					// trimming happens.
					activity_setting_editor_etName.setText(s);
					activity_setting_editor_etName.setSelection(tempSelection);
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@SuppressLint("NewApi")
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Alpha 0.3 dims the button while the box is empty; this check applies to both fields,
			// unlike the 16-character limit.
			if (activity_setting_editor_etName.length() == 0) {
				activity_setting_editor_btnRightButton.setAlpha(0.3f);
				activity_setting_editor_btnRightButton.setEnabled(false);
			} else {
				activity_setting_editor_btnRightButton.setAlpha(0.99f);
				activity_setting_editor_btnRightButton.setEnabled(true);
			}
		}
	}
}
