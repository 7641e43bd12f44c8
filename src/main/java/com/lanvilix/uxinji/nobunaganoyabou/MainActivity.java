/*
 * Runs the app's main screen: a four-page ViewPager holding the announcement list, a paged list
 * loaded through BoutiqueListAdapter, the MeView page and the ADView page, with a tab bar and
 * header that follow the selected page. Worker threads fetch JSON through NetTool and post it to a
 * Handler built on this activity, so handleMessage applies every result on the main thread, routed
 * by the message codes 1, 2, 3, 4, 11 and HANDLER_NEW_VERSION. onCreate must inflate the two list
 * roots before initPage adds them to the pager, and must call getAnnoJson, which creates netTool,
 * before checkUpdate and the heartbeat thread use it. The activity is also the Runnable for a
 * 10-second polling loop that runs until onDestroy clears isMainActivityRunning, and it hands
 * polling back to MainService when it is destroyed.
 */
package com.lanvilix.uxinji.nobunaganoyabou;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.lanvilix.uxinji.nobunaganoyabou.adapter.BoutiqueListAdapter;
import com.lanvilix.uxinji.nobunaganoyabou.adapter.MyViewPageAdapter;
import com.lanvilix.uxinji.nobunaganoyabou.adapter.NoticeListAdapter;
import com.lanvilix.uxinji.nobunaganoyabou.entity.Notice;
import com.lanvilix.uxinji.nobunaganoyabou.net.NetStatusTool;
import com.lanvilix.uxinji.nobunaganoyabou.net.NetTool;
import com.lanvilix.uxinji.nobunaganoyabou.service.MainService;
import com.lanvilix.uxinji.nobunaganoyabou.util.JsonTools;
import com.lanvilix.uxinji.nobunaganoyabou.util.MyApplication;
import com.lanvilix.uxinji.nobunaganoyabou.view.ADView;
import com.lanvilix.uxinji.nobunaganoyabou.view.ClassMenu;
import com.lanvilix.uxinji.nobunaganoyabou.view.MeView;
import com.lanvilix.uxinji.nobunaganoyabou.view.RefreshableListView;
import com.brarofen.ads.sdk.Ads;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements Handler.Callback, Runnable {

	/**
	 * Replaced as a whole by handleMessage case 1 with the list parsed by JsonTools; initAdapter
	 * then wraps the new list in a new adapter rather than refreshing the old one.
	 */
	private List<Notice> noticeList = new ArrayList<Notice>();
	private NoticeListAdapter noticeListAdapter;
	/**
	 * Created in getAnnoJson, and replaced on each call to it. checkUpdate, the count requests and
	 * the logout branch of the receiver all use it, so getAnnoJson has to run first, as onCreate
	 * does.
	 */
	private NetTool netTool;
	private String strUrl;
	/**
	 * Built in onCreate on the main thread with this activity as callback, so messages posted from
	 * worker threads run in handleMessage on the UI thread. It is created before any download
	 * thread starts.
	 */
	private Handler handler;
	private View noticeRootView, boutiqueRootView;
	private MainActivityReceiver receiver;
	private RefreshableListView lv_Notice, lv_Boutique;
	private ViewPager viewPager;
	private List<View> viewPageList;
	private MyViewPageAdapter pagerAdapter;
	private View noticeLinearNoInternet, boutiqueLinearNoInternet;
	private View noticeLinearConnecting, boutiqueLinearConnecting;
	private View noticeLinearRetry, boutiqueLinearRetry;
	private View noticeLinearNothing, boutiqueLinearNothing;
	/**
	 * Index of the last page handled by onPageSelected; it stays -1 until that first runs.
	 * MySettingButtonClickListener only acts when it is 1 or 2.
	 */
	private int page = -1;
	private TextView activity_main_tvHeadTitle, activity_main_tvAnnouncement,
			activity_main_tvUxinji, activity_main_tvMe,
			activity_main_tvRecommend, activity_main_tvAnnouncementCount,
			activity_main_tvUxinjiCount;
	private ImageButton activity_main_btnRightButton;
	private ImageView activity_main_imgAnnouncement, activity_main_imgUxinji,
			activity_main_imgMe, activity_main_imgRecommend;
	private RelativeLayout activity_main_rlAnnouncement,
			activity_main_rlUxinji, activity_main_rlMe,
			activity_main_rlRecommend;
	private ADView adView;
	private BoutiqueListAdapter boutiqueListAdapter;
	private MeView meView;
	/**
	 * Message code for the update-check response, kept apart from the small codes 1, 2, 3, 4 and
	 * 11 used by the other downloads.
	 */
	private final static int HANDLER_NEW_VERSION = 1011;
	private ClassMenu classMenu;
	private SharedPreferences preferences;
	/**
	 * Set to true when run() starts and to false in onDestroy. The loop tests it only at the top
	 * of each pass, so the thread exits after its current 10-second sleep at the latest.
	 */
	private boolean isMainActivityRunning;
	/**
	 * Running totals that grow with each count response from the heartbeat and go back to zero
	 * when the matching tab is shown.
	 */
	private int newAnnoCount, newTripsCount;
	private int currentVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// 初始化ShareSDK
		ShareSDK.initSDK(this);
		// Ad SDK start-up failures are only printed, so the rest of onCreate still runs.
		initAdsSdk();
		
		//关闭后台心跳Service
		Intent stopIntent = new Intent(this, MainService.class);
		stopService(stopIntent);

		// Shared store for uid, classCode, ignoreCode and last_login_time, all read and written
		// elsewhere in this activity.
		preferences = getSharedPreferences("uxinji.preference", MODE_PRIVATE);
		meView = new MeView(this);
		adView = new ADView(this);
		receiver = new MainActivityReceiver();
		newAnnoCount = 0;
		newTripsCount = 0;

		// 创建一个注册的IntentFilter
		IntentFilter ift1 = new IntentFilter("com.lanvilix.uxinji>action.class_changed");
		registerReceiver(receiver, ift1);
		IntentFilter ift2 = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(receiver, ift2);
		IntentFilter ift3 = new IntentFilter("com.lanvilix.uxinji>action.logout");
		registerReceiver(receiver, ift3);
		IntentFilter ift4 = new IntentFilter("com.lanvilix.uxinji>action.login");
		registerReceiver(receiver, ift4);

		handler = new Handler(this);

		// 网络状态提示
		if (NetStatusTool.getNetStatus(this) != NetStatusTool.WIFI) {
			Toast toast = new Toast(this);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.setView(getLayoutInflater().inflate(R.layout.toast_view, null));
			toast.show();
		}

		MyApplication ma = (MyApplication) getApplication();
		ma.setNickName(MainActivity.this);

		// 初始化各控件
		initBoutiqueView();
		initNoticeView();
		initView();
		initPage();

		// 下载通知JSON
		getAnnoJson();
		// 初始化全局刷新
		setFullRefresh();
		// 检查更新
		checkUpdate();
		// 开启前台心跳线程，它先下载新通知和新游记的条数
		new Thread(this).start();
		//若从Notification进入，则直接到通知界面
		if(getIntent().getBooleanExtra("from_notification", false)){
			activity_main_tvAnnouncementCount.setVisibility(View.GONE);
			newAnnoCount = 0;
			activity_main_tvAnnouncement.setTextColor(
					getResources().getColor(R.color.white));
			activity_main_tvUxinji.setTextColor(
					getResources().getColor(R.color.gray));
			activity_main_imgAnnouncement.setImageResource(
					R.drawable.main_announcement_white);
			activity_main_imgUxinji.setImageResource(R.drawable.main_course_gray);
			viewPager.setCurrentItem(0);
		}else{// 其他情况进入首页
			viewPager.setCurrentItem(1);
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the heartbeat loop at its next check. The save and the service start below happen
		// after unregistering, so no broadcast reaches this activity while it is being torn down.
		isMainActivityRunning = false;
		unregisterReceiver(receiver);
		// 停止ShareSDK
		ShareSDK.stopSDK(this);
		
		// 记录最后登录时间，再开启后台心跳Service
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("last_login_time", System.currentTimeMillis());
		editor.commit();
		Intent intent = new Intent(this, MainService.class);
		startService(intent);
		
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back from any page other than 1 returns to page 1, and only back on page 1 closes the
		// activity.
		if (viewPager.getCurrentItem() != 1) {
			viewPager.setCurrentItem(1);
		} else {
			finish();
		}
	}

	/**
	 * Reads the app id and key from string resources; any exception from the SDK is printed and
	 * then ignored.
	 */
	private void initAdsSdk() {
		// 初始化豌豆荚广告
		try {
			Ads.init(this,
					getString(R.string.ADS_APP_ID),
					getString(R.string.ADS_SECRET_KEY));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a new NetTool and reads its last time on the calling thread, then downloads the
	 * announcement list on a worker thread. Success posts code 1 with the body and any exception
	 * posts code 11, so the two views that end the pull-to-refresh live in handleMessage.
	 */
	private void getAnnoJson() {
		netTool = new NetTool(this);
		final long lastTime = netTool.getLastTime();
		new Thread(new Runnable() {// 该线程请求公告列表Json

					@Override
					public void run() {
						// Unlike the count requests, this URL passes lastTime without dividing it
						// by 1000. strUrl is written from the worker thread on each call.
						strUrl = getString(R.string.root_url)
								+ "/announcements.json"
								+ "?last_login_time="
								+ lastTime
								+ "&game_id="
								+ getResources().getInteger(R.integer.gameId);
						try {
							// 下载该Url的内容
							String strJson = netTool.download(strUrl);
							Message msg = new Message();
							msg.what = 1;
							msg.obj = strJson;
							// 在Handler里处理下载解析到的Json至ListView
							handler.sendMessage(msg);
						} catch (Exception e) {
							e.printStackTrace();
							handler.sendEmptyMessage(11);
						}

					}
				}).start();
	}

	/**
	 * Posts code 2 with the response body. Failures are only printed, so the announcement badge
	 * keeps its last value.
	 */
	private void getAnnoCountJson() {
		// 请求新通知消息条数
		final long lastTime = netTool.getLastTime();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Division binds tighter than string concatenation, so lastTime / 1000 is
					// computed first; for example 1500000000123 becomes 1500000000 before it is
					// appended.
					String newAnnoUrl = getString(R.string.root_url)
							+ "/announcements/new_announcements_count.json"
							+ "?last_login_time="
							+ lastTime
							/ 1000
							+ "&game_id="
							+ getResources().getInteger(R.integer.gameId);
					String jString = netTool.download(newAnnoUrl);
					Message msg = new Message();
					msg.what = 2;
					msg.obj = jString;
					handler.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();
	}

	/**
	 * Posts code 3 with the body, but only when a uid is stored; with uid -1 no request is made
	 * and no message is sent. lastTime is divided by 1000 as in the announcement count request.
	 */
	private void getNewTripsCountJson() {
		// 请求最近登陆时间后新浏览奇迹的条数
		final long lastTime = netTool.getLastTime();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					long uid = preferences.getLong("uid", -1);
					int gameId = getResources().getInteger(R.integer.gameId);
					if (uid != -1) {
						String newTripsUrl = getString(R.string.root_url)
								+ "/users/" + uid + "/new_trips_count.json"
								+ "?game_id=" + gameId + "&last_login_time="
								+ lastTime / 1000;
						String jString = netTool.download(newTripsUrl);
						Message msg = new Message();
						msg.what = 3;
						msg.obj = jString;
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Sets the pull-to-refresh behaviour of both lists. Each waits one second in an AsyncTask and
	 * then works on the main thread in onPostExecute.
	 */
	private void setFullRefresh() {
		lv_Notice.setOnRefreshListener(new RefreshableListView.OnRefreshListener() {
			@Override
			public void onRefresh(final RefreshableListView refreshableListView) {
				// 当处于下拉刷新状态时，该方法会被调用
				new AsyncTask<Void, Void, String>() {

					@Override
					protected String doInBackground(Void... arg0) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
						return null;
					}

					@Override
					protected void onPostExecute(String s) {
						// Resets the announcement counter, hides its badge through code 4 and
						// reloads. completeRefreshing for this list is then called from
						// handleMessage case 1 or 11.
						newAnnoCount = 0;
						handler.sendEmptyMessage(4);
						getAnnoJson();
						super.onPostExecute(s);
					}

				}.execute();
			}
		});
		lv_Boutique.setOnRefreshListener(new RefreshableListView.OnRefreshListener() {
			@Override
			public void onRefresh(final RefreshableListView refreshableListView) {
				// 当处于下拉刷新状态时，该方法会被调用
				new AsyncTask<Void, Void, String>() {

					@Override
					protected String doInBackground(Void... arg0) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
						return null;
					}

					@Override
					protected void onPostExecute(String s) {
						// A fresh adapter is built with the classCode currently stored (default
						// "all"), so a refresh also picks up a class change. Both listener
						// callbacks below end the refresh state.
						String classCode = preferences.getString("classCode",
								"all");
						boutiqueListAdapter = new BoutiqueListAdapter(
								MainActivity.this, getResources().getInteger(
										R.integer.gameId), classCode);
						lv_Boutique.setAdapter(boutiqueListAdapter);
						boutiqueListAdapter
								.setOnJsonDownloadListener(new BoutiqueListAdapter.OnJsonDownloadListener() {

									@Override
									public void onError() {
										lv_Boutique.completeRefreshing();
										// When offline, the no-internet view is shown; the lines
										// after it still hide the progress and empty views and
										// show the retry view in every case.
										if(NetStatusTool.getNetStatus(getApplicationContext()) == NetStatusTool.NO_CONNECTION){
											boutiqueLinearConnecting.setVisibility(View.GONE);
											boutiqueLinearNoInternet.setVisibility(View.VISIBLE);
										}
										boutiqueLinearConnecting
												.setVisibility(View.GONE);
										boutiqueLinearNothing
												.setVisibility(View.GONE);
										boutiqueLinearRetry
												.setVisibility(View.VISIBLE);
									}

									@Override
									public void onDownload() {
										// With zero items the empty view is shown in place of the
										// list. Otherwise the list becomes visible. Both cases
										// hide the progress view.
										if (boutiqueListAdapter.getCount() == 0) {
											boutiqueLinearNothing
													.setVisibility(View.VISIBLE);
											boutiqueLinearConnecting
													.setVisibility(View.GONE);
										} else {
											boutiqueLinearNothing
													.setVisibility(View.GONE);
											lv_Boutique
													.setVisibility(View.VISIBLE);
											boutiqueLinearConnecting
													.setVisibility(View.GONE);
										}
										lv_Boutique.completeRefreshing();
									}
								});
						super.onPostExecute(s);
					}

				}.execute();
			}
		});
	}

	/**
	 * Makes a new NoticeListAdapter over the current noticeList each time; it is called only after
	 * a successful download.
	 */
	private void initAdapter() {
		noticeListAdapter = new NoticeListAdapter(this, noticeList);
		lv_Notice.setAdapter(noticeListAdapter);
	}

	private void initView() {
		activity_main_tvHeadTitle = (TextView) findViewById(R.id.activity_main_tvHeadTitle);
		activity_main_tvAnnouncementCount = (TextView) findViewById(R.id.activity_main_tvAnnouncementCount);
		activity_main_tvUxinjiCount = (TextView) findViewById(R.id.activity_main_tvUxinjiCount);
		activity_main_rlAnnouncement = (RelativeLayout) findViewById(R.id.activity_main_rlAnnouncement);
		activity_main_rlUxinji = (RelativeLayout) findViewById(R.id.activity_main_rlUxinji);
		activity_main_rlMe = (RelativeLayout) findViewById(R.id.activity_main_rlMe);
		activity_main_rlRecommend = (RelativeLayout) findViewById(R.id.activity_main_rlRecommend);
		activity_main_tvAnnouncement = (TextView) findViewById(R.id.activity_main_tvAnnouncement);
		activity_main_tvUxinji = (TextView) findViewById(R.id.activity_main_tvUxinji);
		activity_main_tvMe = (TextView) findViewById(R.id.activity_main_tvMe);
		activity_main_tvRecommend = (TextView) findViewById(R.id.activity_main_tvRecommend);
		activity_main_btnRightButton = (ImageButton) findViewById(R.id.activity_main_btnRightButton);
		activity_main_imgAnnouncement = (ImageView) findViewById(R.id.activity_main_imgAnnouncement);
		activity_main_imgUxinji = (ImageView) findViewById(R.id.activity_main_imgUxinji);
		activity_main_imgMe = (ImageView) findViewById(R.id.activity_main_imgMe);
		activity_main_imgRecommend = (ImageView) findViewById(R.id.activity_main_imgRecommend);

		// Hidden at start; onPageSelected makes it visible for pages 1 and 2 and puts the matching
		// icon on it.
		activity_main_btnRightButton.setVisibility(View.INVISIBLE);

		// Each tab index given here is a page index in viewPageList, so a tab's number and its
		// page position must change together.
		activity_main_rlAnnouncement
				.setOnClickListener(new MyOnClickListener(0));
		activity_main_rlUxinji.setOnClickListener(new MyOnClickListener(1));
		activity_main_rlMe.setOnClickListener(new MyOnClickListener(2));
		activity_main_rlRecommend.setOnClickListener(new MyOnClickListener(3));
		activity_main_btnRightButton
				.setOnClickListener(new MySettingButtonClickListener());
	}

	/**
	 * The order of this list fixes the page indices used everywhere: 0 announcements, 1 the
	 * boutique list, 2 MeView, 3 ADView. noticeRootView and boutiqueRootView must already be
	 * inflated.
	 */
	private void initPage() {
		viewPager = (ViewPager) findViewById(R.id.activity_main_pager);
		viewPageList = new ArrayList<View>();
		viewPageList.add(noticeRootView);
		viewPageList.add(boutiqueRootView);
		viewPageList.add(meView.getView());
		viewPageList.add(adView.getView());

		pagerAdapter = new MyViewPageAdapter(viewPageList);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	/**
	 * Inflates the announcement page once, using the same view_boutique layout as the boutique
	 * page; the null check makes later calls do nothing.
	 */
	private void initNoticeView() {
		if (noticeRootView == null) {
			noticeRootView = getLayoutInflater().inflate(
					R.layout.view_boutique, null);
			lv_Notice = (RefreshableListView) noticeRootView
					.findViewById(R.id.list_view_boutique_lv);
			noticeLinearNoInternet = noticeRootView
					.findViewById(R.id.list_view_boutique_linearNoInternet);
			noticeLinearConnecting = noticeRootView
					.findViewById(R.id.list_view_boutique_linearConnecting);
			noticeLinearRetry = noticeRootView
					.findViewById(R.id.list_view_boutique_linearRetry);
			noticeLinearNothing = noticeRootView
					.findViewById(R.id.list_view_boutique_linearNothing);

			lv_Notice.setDivider(null);
			lv_Notice.setBackgroundColor(getResources().getColor(R.color.white));
			lv_Notice.setOnItemClickListener(new MyLvOnItemClickListener());
			noticeLinearNoInternet.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The no-internet view opens the system Settings screen so the user can turn
					// on a connection.
					startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
				}
			});
			noticeLinearRetry.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Retry switches to the progress view and downloads again; handleMessage case
					// 1 or 11 then picks the view that remains visible.
					noticeLinearRetry.setVisibility(View.GONE);
					noticeLinearConnecting.setVisibility(View.VISIBLE);
					noticeLinearNoInternet.setVisibility(View.GONE);
					noticeLinearNothing.setVisibility(View.GONE);
					lv_Notice.setVisibility(View.GONE);
					getAnnoJson();
				}
			});
		}
	}

	/**
	 * Only the inflation and listener wiring are guarded by the null check. The visibility and
	 * adapter part runs on every call, so calls from the receiver rebuild the list with the
	 * current classCode.
	 */
	private void initBoutiqueView() {
		if (boutiqueRootView == null) {
			boutiqueRootView = getLayoutInflater().inflate(
					R.layout.view_boutique, null);
			lv_Boutique = (RefreshableListView) boutiqueRootView
					.findViewById(R.id.list_view_boutique_lv);
			boutiqueLinearNoInternet = boutiqueRootView
					.findViewById(R.id.list_view_boutique_linearNoInternet);
			boutiqueLinearConnecting = boutiqueRootView
					.findViewById(R.id.list_view_boutique_linearConnecting);
			boutiqueLinearRetry = boutiqueRootView
					.findViewById(R.id.list_view_boutique_linearRetry);
			boutiqueLinearNothing = boutiqueRootView
					.findViewById(R.id.list_view_boutique_linearNothing);

			lv_Boutique.setDivider(null);
			lv_Boutique.setOnScrollListener(new MyBoutiqueOnScrollListener());
			lv_Boutique.setOnItemClickListener(new MyBoutiqueOnItemClickListener());
			boutiqueLinearNoInternet.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
				}
			});
			boutiqueLinearRetry.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The retry view only becomes visible through onError, which needs an adapter
					// to exist, so boutiqueListAdapter is set whenever this runs.
					boutiqueListAdapter.retry();
					boutiqueLinearConnecting.setVisibility(View.VISIBLE);
					boutiqueLinearRetry.setVisibility(View.GONE);
				}
			});
		}
		// When offline, only the no-internet view is shown and no adapter is built, so
		// boutiqueListAdapter can remain null until the connectivity broadcast calls this method
		// again.
		if (NetStatusTool.getNetStatus(this) == NetStatusTool.NO_CONNECTION) {
			lv_Boutique.setVisibility(View.GONE);
			boutiqueLinearNoInternet.setVisibility(View.VISIBLE);
			boutiqueLinearConnecting.setVisibility(View.GONE);
			boutiqueLinearNothing.setVisibility(View.GONE);
			boutiqueLinearRetry.setVisibility(View.GONE);
		} else {
			lv_Boutique.setVisibility(View.GONE);
			boutiqueLinearNoInternet.setVisibility(View.GONE);
			boutiqueLinearNothing.setVisibility(View.GONE);
			// Online start: the list stays hidden behind the progress view until the adapter
			// reports onDownload or onError.
			boutiqueLinearConnecting.setVisibility(View.VISIBLE);
			boutiqueLinearRetry.setVisibility(View.GONE);
			String classCode = preferences.getString("classCode",
					"all");
			boutiqueListAdapter = new BoutiqueListAdapter(
					MainActivity.this, getResources().getInteger(
							R.integer.gameId), classCode);
			lv_Boutique.setAdapter(boutiqueListAdapter);
			boutiqueListAdapter
					.setOnJsonDownloadListener(new BoutiqueListAdapter.OnJsonDownloadListener() {

						@Override
						public void onError() {
							if(NetStatusTool.getNetStatus(getApplicationContext()) == NetStatusTool.NO_CONNECTION){
								boutiqueLinearConnecting.setVisibility(View.GONE);
								boutiqueLinearNoInternet.setVisibility(View.VISIBLE);
							}
							boutiqueLinearConnecting
									.setVisibility(View.GONE);
							boutiqueLinearNothing
									.setVisibility(View.GONE);
							boutiqueLinearRetry
									.setVisibility(View.VISIBLE);
						}

						@Override
						public void onDownload() {
							if (boutiqueListAdapter.getCount() == 0) {
								boutiqueLinearNothing
										.setVisibility(View.VISIBLE);
								boutiqueLinearConnecting
										.setVisibility(View.GONE);
							} else {
								lv_Boutique
										.setVisibility(View.VISIBLE);
								boutiqueLinearConnecting
										.setVisibility(View.GONE);
							}
						}
					});
		}
	}

	/**
	 * Asks the server about the package named by getPackageName and posts the body under
	 * HANDLER_NEW_VERSION. Errors are only printed and no dialog appears.
	 */
	private void checkUpdate() {
		// 检查APP更新
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String jString = netTool.download(getString(R.string.root_url)
							+ "/apks.json" + "?name=" + getPackageName());
					Message msg = new Message();
					msg.what = HANDLER_NEW_VERSION;
					msg.obj = jString;
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Runs on the main thread for every code posted by the download threads and the refresh
	 * listener. It always returns false, so the Handler's own handleMessage also runs afterwards.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			String strJson = (String) msg.obj;
			// 判断下载的Json是否存在异常
			if (strJson == null || strJson.equals("")) {
				Toast.makeText(this, "访问异常...", Toast.LENGTH_SHORT).show();
				break;
			}
			// 取出strJson中的公告列表
			noticeList = JsonTools.getListNotice(strJson);
			// 为ListView提供Notice列表
			initAdapter();
			lv_Notice.completeRefreshing();
			
			// 隐藏所有无用布局
			noticeLinearRetry.setVisibility(View.GONE);
			noticeLinearConnecting.setVisibility(View.GONE);
			noticeLinearNoInternet.setVisibility(View.GONE);
			noticeLinearNothing.setVisibility(View.GONE);
			lv_Notice.setVisibility(View.VISIBLE);
			break;
		// Adds the server count to the running total and shows it on the badge, capped for
		// display: with a total of 57 and a count of 50 the total is 107 and the badge shows
		// "99+"; a total of 0 hides it. Malformed JSON is printed and the badge is left unchanged.
		case 2:
			// 设置新消息数目
			try {
				String jString = (String) msg.obj;
				JSONObject js = new JSONObject(jString);
				int count = js.getInt("count");
				newAnnoCount = newAnnoCount + count;
				if (newAnnoCount == 0) {
					activity_main_tvAnnouncementCount.setVisibility(View.GONE);
				} else {
					if (newAnnoCount < 100) {
						activity_main_tvAnnouncementCount.setText(newAnnoCount
								+ "");
						activity_main_tvAnnouncementCount
								.setVisibility(View.VISIBLE);
					} else {
						activity_main_tvAnnouncementCount.setText("99+");
						activity_main_tvAnnouncementCount
								.setVisibility(View.VISIBLE);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		// Same rule as code 2, applied to newTripsCount and its badge.
		case 3:
			// 设置最近登陆时间后新浏览奇迹的条数
			try {
				String str = (String) msg.obj;
				JSONObject js1 = new JSONObject(str);
				int count = js1.getInt("count");
				newTripsCount = newTripsCount + count;
				if (newTripsCount == 0) {
					activity_main_tvUxinjiCount.setVisibility(View.GONE);
				} else {
					if (newTripsCount < 100) {
						activity_main_tvUxinjiCount.setText(newTripsCount + "");
						activity_main_tvUxinjiCount.setVisibility(View.VISIBLE);
					} else {
						activity_main_tvUxinjiCount.setText("99+");
						activity_main_tvUxinjiCount.setVisibility(View.VISIBLE);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		// Sent by the announcement pull-to-refresh to hide the badge from the main thread.
		case 4:
			activity_main_tvAnnouncementCount.setVisibility(View.GONE);
			break;
		// Failed announcement download: when offline the no-internet view is shown, otherwise the
		// retry view; the list itself stays hidden in both cases.
		case 11:
			lv_Notice.completeRefreshing();
			boolean offline = NetStatusTool.getNetStatus(this) == NetStatusTool.NO_CONNECTION;
			noticeLinearRetry.setVisibility(offline ? View.GONE : View.VISIBLE);
			noticeLinearConnecting.setVisibility(View.GONE);
			noticeLinearNoInternet.setVisibility(offline ? View.VISIBLE : View.GONE);
			noticeLinearNothing.setVisibility(View.GONE);
			lv_Notice.setVisibility(View.GONE);
			break;

		// 比较服务器版本号与当前版本号，有新版本时提示更新
		case HANDLER_NEW_VERSION:
			PackageManager pm = getPackageManager();
			try {
				PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
				if (info != null) {
					currentVersion = info.versionCode;
					JSONObject jsonObject = new JSONObject((String) msg.obj);
					final int versionCode = jsonObject.getInt("code");
					int ignoreCode = preferences.getInt("ignoreCode", -1);
					if (versionCode != ignoreCode
							&& versionCode > currentVersion) {
						final String downloadUrl = jsonObject.getString("url");
						final String downloadCountUrl = getString(R.string.root_url)
								+ "/apks/download.json?id="
								+ jsonObject.getInt("id");
						// 构造一个带有选择的更新对话框
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle("有更新");
						builder.setMessage(getString(R.string.app_name)
								+ jsonObject.getString("apk_name") + "版来了!!\n"
								+ jsonObject.getString("description"));
						builder.setPositiveButton("去更新",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Sends the download-count request on its own thread and
										// discards the reply, then opens the given URL with
										// ACTION_VIEW.
										dialog.dismiss();
										new Thread(new Runnable() {

											@Override
											public void run() {
												try {
													netTool.download(downloadCountUrl);
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										}).start();
										Intent intent = new Intent(
												Intent.ACTION_VIEW);
										Uri content_url = Uri
												.parse(downloadUrl);
										intent.setData(content_url);
										startActivity(intent);
									}
								});
						builder.setNeutralButton("暂时不去",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						// Stores this version code as ignoreCode, so only a different, higher code
						// prompts again.
						builder.setNegativeButton("忽略此版",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										SharedPreferences.Editor editor = preferences
												.edit();
										editor.putInt("ignoreCode", versionCode);
										editor.commit();
									}
								});
						builder.show();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		return false;
	}

	/**
	 * Moves the pager to its fixed page index; the index matches the order of viewPageList.
	 */
	private class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			viewPager.setCurrentItem(index);
		}
	};

	private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		/**
		 * Reads viewPager.getCurrentItem rather than the argument. Each branch records page,
		 * restyles all four tabs so only the selected one is white, and sets the header title;
		 * pages 0 and 1 also clear their badge and reset their counter.
		 */
		@Override
		public void onPageSelected(int arg0) {
			// 适配不同page下的控件
			if (viewPager.getCurrentItem() == 0) {
				page = 0;
				activity_main_tvAnnouncementCount.setVisibility(View.GONE);
				newAnnoCount = 0;
				activity_main_btnRightButton.setVisibility(View.INVISIBLE);

				activity_main_imgAnnouncement
						.setImageResource(R.drawable.main_announcement_white);
				activity_main_imgUxinji
						.setImageResource(R.drawable.main_course_gray);
				activity_main_imgMe.setImageResource(R.drawable.main_myself_gray);
				activity_main_tvAnnouncement.setTextColor(getResources()
						.getColor(R.color.white));
				activity_main_tvUxinji.setTextColor(getResources().getColor(
						R.color.gray));
				activity_main_tvMe.setTextColor(getResources().getColor(
						R.color.gray));
				activity_main_imgRecommend.setImageResource(R.drawable.main_recommend_gray);
				activity_main_tvRecommend.setTextColor(getResources().getColor(
						R.color.gray));
				activity_main_tvHeadTitle.setText(R.string.str_announcement);
			} else if (viewPager.getCurrentItem() == 1) {
				page = 1;
				activity_main_tvUxinjiCount.setVisibility(View.GONE);
				newTripsCount = 0;
				activity_main_btnRightButton.setVisibility(View.VISIBLE);
				activity_main_btnRightButton.setImageResource(R.drawable.classes);

				activity_main_imgAnnouncement
						.setImageResource(R.drawable.main_announcement_gray);
				activity_main_imgUxinji
						.setImageResource(R.drawable.main_course_white);
				activity_main_imgMe.setImageResource(R.drawable.main_myself_gray);
				activity_main_tvAnnouncement.setTextColor(getResources()
						.getColor(R.color.gray));
				activity_main_tvUxinji.setTextColor(getResources().getColor(
						R.color.white));
				activity_main_tvMe.setTextColor(getResources().getColor(
						R.color.gray));
				activity_main_imgRecommend.setImageResource(R.drawable.main_recommend_gray);
				activity_main_tvRecommend.setTextColor(getResources().getColor(
						R.color.gray));
				activity_main_tvHeadTitle.setText(R.string.str_uxinji);
			} else if (viewPager.getCurrentItem() == 2) {
				page = 2;
				// 判断用户是否登陆可以设置标题上的logo
				if(preferences.getLong("uid", -1) == -1){
					activity_main_btnRightButton.setVisibility(View.INVISIBLE);
				}else{
					activity_main_btnRightButton.setVisibility(View.VISIBLE);
				}
				activity_main_btnRightButton
						.setImageResource(R.drawable.infomation_set);

				activity_main_imgAnnouncement
						.setImageResource(R.drawable.main_announcement_gray);
				activity_main_imgUxinji
						.setImageResource(R.drawable.main_course_gray);
				activity_main_imgMe.setImageResource(R.drawable.main_myself_white);
				activity_main_tvAnnouncement.setTextColor(getResources()
						.getColor(R.color.gray));
				activity_main_tvUxinji.setTextColor(getResources().getColor(
						R.color.gray));
				activity_main_tvMe.setTextColor(getResources().getColor(
						R.color.white));
				activity_main_imgRecommend.setImageResource(R.drawable.main_recommend_gray);
				activity_main_tvRecommend.setTextColor(getResources().getColor(
						R.color.gray));
				activity_main_tvHeadTitle.setText(R.string.str_me);
			} else if (viewPager.getCurrentItem() == 3) {
				page = 3;
				
				activity_main_tvUxinjiCount.setVisibility(View.GONE);
				activity_main_btnRightButton.setVisibility(View.INVISIBLE);
				activity_main_btnRightButton.setImageResource(R.drawable.classes);

				activity_main_imgAnnouncement
						.setImageResource(R.drawable.main_announcement_gray);
				activity_main_imgUxinji
						.setImageResource(R.drawable.main_course_gray);
				activity_main_imgMe.setImageResource(R.drawable.main_myself_gray);
				activity_main_imgRecommend.setImageResource(R.drawable.main_recommend_white);
				activity_main_tvAnnouncement.setTextColor(getResources()
						.getColor(R.color.gray));
				activity_main_tvUxinji.setTextColor(getResources().getColor(
						R.color.gray));
				activity_main_tvMe.setTextColor(getResources().getColor(
						R.color.gray));
				activity_main_tvRecommend.setTextColor(getResources().getColor(
						R.color.white));
				activity_main_tvHeadTitle.setText("推荐");
			}
		}
	};

	/**
	 * page 2 opens SettingActivity. page 1 shows the class menu under the button, or a toast when
	 * offline. On other pages the click does nothing.
	 */
	private class MySettingButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			if (page == 2) {
				Intent intent = new Intent(MainActivity.this,
						SettingActivity.class);
				startActivity(intent);
			} else if (page == 1) {
				// 如果页面在Boutique，点击显示PopupWindow
				if (NetStatusTool.getNetStatus(MainActivity.this) == NetStatusTool.NO_CONNECTION) {
					Toast.makeText(MainActivity.this, "求联网", Toast.LENGTH_SHORT)
							.show();
				} else {
					// The ClassMenu is created on first use and kept in classMenu for later
					// clicks.
					if(classMenu == null){
						classMenu = new ClassMenu(MainActivity.this);
						classMenu.setFocusable(false);
					}
					classMenu.setFocusable(true);
					classMenu.showAsDropDown(activity_main_btnRightButton);
				}
			}
		}
	}

	// 奇迹页面点击监听
	private class MyBoutiqueOnItemClickListener implements
			android.widget.AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// A click at position getCount() - 2 is ignored. Any other position opens
			// ReadXinjiActivity with the adapter's id for that position, or only shows a toast
			// when offline.
			if (position != parent.getCount() - 2) {
				if(NetStatusTool.getNetStatus(MainActivity.this) == NetStatusTool.NO_CONNECTION){
					Toast toast = Toast.makeText(
							getApplicationContext(), "求联网", Toast.LENGTH_LONG);
					toast.show();
				}else{
					Intent intent = new Intent(MainActivity.this,
							ReadXinjiActivity.class);
					intent.putExtra("xID", boutiqueListAdapter.getIdAt(position));
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * Loads the next page only after two idle scroll stops in a row that both show the last row at
	 * the same y position on screen.
	 */
	private class MyBoutiqueOnScrollListener implements AbsListView.OnScrollListener {

		/**
		 * Screen y of the last row at the previous idle stop, or -1 or 0 when there is none to
		 * compare.
		 */
		private int lastY = -1;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(NetStatusTool.getNetStatus(getApplicationContext()) != NetStatusTool.NO_CONNECTION
					&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
				// Example: the first stop at the bottom stores y=900 and returns. A second stop
				// with y still 900 calls nextPage and then falls through, so lastY ends at 0. A
				// stop that is not at the bottom also sets lastY to 0.
				if(view.getLastVisiblePosition() == view.getCount()-1){
					View v = view.getChildAt(view.getChildCount()-1);
					int[] location = new int[2];
					v.getLocationOnScreen(location);
					int y = location[1];
					if(y != lastY){
						lastY = y;
						return;
					}else{
						lastY = -1;
						boutiqueListAdapter.nextPage();
					}
				}
				lastY = 0;
			}
		}

		@Override
		public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
		}
		
	}

	/**
	 * Registered in onCreate for four actions and unregistered in onDestroy, so it only runs while
	 * the activity exists.
	 */
	private class MainActivityReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// 网络连接状态改变
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// 网络可用时重新加载列表
				if (NetStatusTool.getNetStatus(MainActivity.this) != NetStatusTool.NO_CONNECTION) {
					if(boutiqueListAdapter == null){
						initBoutiqueView();
					}
					if(noticeLinearNoInternet.getVisibility() == View.VISIBLE){
						getAnnoJson();
					}
				}
			} else if (action.equals("com.lanvilix.uxinji>action.logout")) {
				// 接受注销动作
				netTool.doLogout();
				activity_main_btnRightButton.setVisibility(View.INVISIBLE);
				MyApplication ma = (MyApplication) getApplication();
				ma.setNickName(MainActivity.this);
				
				Platform decorPlatform = ShareSDK.getPlatform(
						getApplicationContext(), SinaWeibo.NAME);
				decorPlatform.removeAccount();
				
				pagerAdapter.set(2, meView.getView());
			} else if (action.equals("com.lanvilix.uxinji>action.login")) {
				// 接受登陆动作
				// 提示当前用户的呢称
				MyApplication ma = (MyApplication) getApplication();
				ma.setNickName(MainActivity.this);
				// After login the header button appears at once only if the Me page is showing;
				// otherwise onPageSelected sets it later.
				if(viewPager.getCurrentItem() == 2){
					activity_main_btnRightButton.setVisibility(View.VISIBLE);
				}
				
				pagerAdapter.set(2, meView.getView());
			} else if (action.equals("com.lanvilix.uxinji>action.class_changed")) {
				// 班级改变动作
				if (NetStatusTool.getNetStatus(MainActivity.this) == NetStatusTool.NO_CONNECTION) {
					Toast.makeText(MainActivity.this, "求联网", Toast.LENGTH_SHORT)
							.show();
				} else {
					initBoutiqueView();
				}
			}
		}
	}

	// 公告页面点击监听
	private class MyLvOnItemClickListener implements
			AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The list hands back its adapter wrapped in a HeaderViewListAdapter, so it is
			// unwrapped to reach the NoticeListAdapter. The same position is then passed to
			// getItem and dismissNewAt.
			HeaderViewListAdapter adapter1 = (HeaderViewListAdapter) parent.getAdapter();
			NoticeListAdapter adapter2 = (NoticeListAdapter) adapter1.getWrappedAdapter();
			Notice notice = (Notice) adapter2.getItem(position);
			Intent intent = new Intent(MainActivity.this,
					ReadNoticeActivity.class);
			intent.putExtra("notice", notice);
			startActivity(intent);
			adapter2.dismissNewAt(position);
		}
	}

	/**
	 * Heartbeat loop run on the thread started in onCreate. Each pass starts the two count
	 * requests, reloads announcements unless page 0 is showing, writes the current time to
	 * last_login_time and sleeps ten seconds.
	 */
	@Override
	public void run() {//后台心跳线程
		isMainActivityRunning = true;
		while (isMainActivityRunning) {
			// 下载新通知消息条数
			getAnnoCountJson();
			// 下载最近登陆时间后新浏览奇迹的条数
			getNewTripsCountJson();
			// The announcement list is reloaded on every pass except while page 0 is on screen.
			if(viewPager.getCurrentItem() != 0){
				getAnnoJson();
			}
			SharedPreferences.Editor editor = preferences.edit();
			editor.putLong("last_login_time", System.currentTimeMillis());
			editor.commit();
			try {
				Thread.sleep(10*1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onRestart() {
		// Puts a freshly built MeView view into page 2 each time the activity restarts after being
		// stopped.
		pagerAdapter.set(2, meView.getView());
		super.onRestart();
	}
}
