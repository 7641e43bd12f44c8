/*
 * Builds a fixed list of eight promotional rows, each offering one companion app by package name,
 * and serves them to a list widget as a BaseAdapter. initViews inflates each row once, then on
 * every call re-reads the installed-package list and rewires that row's button. An installed
 * target gets an open-style button that goes through launch, which finds the target's launcher
 * activity and starts it explicitly. A missing target gets a button that opens a download web
 * page. getCount, getItem and getView all read the shared views list that initViews refills, so
 * initViews must have run before the adapter is attached; the constructor does this.
 */
package com.lanvilix.uxinji.nobunaganoyabou.adapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvilix.uxinji.nobunaganoyabou.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter whose rows are prebuilt View objects rather than data records. Each of the eight row
 * slots has its own view and child-view fields, so a new row means a new set of fields and a new
 * block in initViews.
 */
public class AdAdapter extends BaseAdapter {
    /**
     * Used to inflate layouts, read the host app's package name, show toasts and start activities.
     */
    private Context context;
    /**
     * Taken from the context once in the constructor; used for both the installed-package scan and
     * the launcher-activity query.
     */
    private PackageManager packageManager;
    /**
     * Snapshot of installed packages, replaced at the start of each initViews call; the per-row
     * checks all scan this same snapshot.
     */
    private List<PackageInfo> packageInfoList;
    /**
     * Rows in display order; the index here is the adapter position. It is created lazily and
     * cleared, not replaced, on each initViews call.
     */
    private ArrayList<View> views = null;
    /**
     * Cached row roots; a non-null slot means that row was already inflated and its fixed content
     * (icon, name, size, host-app hiding) is not redone.
     */
    private View view0, view1, view2, view3, view4, view5, view6, view7;
    private ImageView imgApp0, imgApp1, imgApp2, imgApp3, imgApp4, imgApp5, imgApp6, imgApp7;
    /**
     * Per-row download-arrow icons, hidden once the target is found installed.
     */
    private ImageView imgDownload0, imgDownload1, imgDownload2, imgDownload3, imgDownload4, imgDownload5, imgDownload6, imgDownload7;
    /**
     * Per-row button containers; their background, visibility and touch listener carry the row's
     * action.
     */
    private LinearLayout linearDownload0, linearDownload1, linearDownload2, linearDownload3, linearDownload4, linearDownload5, linearDownload6, linearDownload7;
    private TextView tvName0, tvName1, tvName2, tvName3, tvName4, tvName5, tvName6, tvName7;
    private TextView tvSize0, tvSize1, tvSize2, tvSize3, tvSize4, tvSize5, tvSize6, tvSize7;
    /**
     * Per-row button captions, switched to the open label when the target is installed.
     */
    private TextView tvDownload0, tvDownload1, tvDownload2, tvDownload3, tvDownload4, tvDownload5, tvDownload6, tvDownload7;

    /**
     * packageManager must be assigned before initViews runs, because initViews uses it straight
     * away to list installed packages.
     */
    public AdAdapter(Context context) {
        this.context = context;
        // Cached here so launch and initViews share one PackageManager reference.
        this.packageManager = context.getPackageManager();
        // Fills views immediately so getCount and getView are usable as soon as the adapter
        // exists.
        initViews();
    }

    /**
     * Public so callers can refresh install state, for example after the user installs or removes
     * an app. Repeated calls reuse the inflated rows and only redo the install check and listener
     * wiring for each of them.
     */
    public void initViews() {
        //获取已安装的程序
        packageInfoList = packageManager.getInstalledPackages(0);
        // Guard keeps the same list object across calls; clear then empties it so the eight add
        // calls below don't duplicate rows on a refresh.
        if (views == null) {
            views = new ArrayList<View>();
        }
        views.clear();

        // One flag reused by all eight install checks; later blocks set it back to false before
        // scanning.
        boolean isHave = false;
        //剑灵
        if (view0 == null) {
            // Inflated without a parent, so the layout's root params are not resolved against a
            // container here; the list widget attaches the row later through getView.
            view0 = LayoutInflater.from(context).inflate(R.layout.listitem_apps, null);
            imgApp0 = (ImageView) view0.findViewById(R.id.listitem_apps_imgApp);
            tvName0 = (TextView) view0.findViewById(R.id.listitem_apps_tvAppName);
            tvSize0 = (TextView) view0.findViewById(R.id.listitem_apps_tvAppSize);
            linearDownload0 = (LinearLayout) view0.findViewById(R.id.listitem_apps_linearDownload);
            imgDownload0 = (ImageView) view0.findViewById(R.id.listitem_apps_imgDownload);
            tvDownload0 = (TextView) view0.findViewById(R.id.listitem_apps_tvDownload);

            // Everything inside this null check runs only on the first initViews call for this
            // row.
            imgApp0.setImageResource(R.drawable.jianling);
            // When the running app is itself this row's target, the button is made invisible, not
            // gone, so the row keeps its layout spacing.
            if (context.getPackageName().equals("com.lanvilix.uxinjimini.bs")) {
                linearDownload0.setVisibility(View.INVISIBLE);
            }
            tvName0.setText("剑灵玩家联盟");
            tvSize0.setText("大小:1.87M");
        }
        //剑灵检测
        for (PackageInfo info : packageInfoList) {
            if (info.packageName.equals("com.lanvilix.uxinjimini.bs")) {
                isHave = true;
                break;
            }
        }
        // Installed case: the button is restyled to the open look with black text, the download
        // arrow is hidden, and touching it launches the app.
        if (isHave) {
            linearDownload0.setBackgroundResource(R.drawable.btn_open);
            imgDownload0.setVisibility(View.GONE);
            tvDownload0.setText("打开");
            // ARGB value with full alpha, giving opaque black text.
            tvDownload0.setTextColor(0xff000000);
            linearDownload0.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Consumes the touch until the finger lifts, and acts only then: a touch that
                    // turns into a scroll ends in ACTION_CANCEL instead.
                    if (motionEvent.getAction() != MotionEvent.ACTION_UP) return true;
                    // launch declares NameNotFoundException, so the call must be wrapped; a
                    // failure is only logged and the touch still returns false.
                    try {
                        launch("com.lanvilix.uxinjimini.bs");
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });
        } else {
            // Not-installed case: the row keeps its layout defaults from inflation and the button
            // opens a download page instead.
            linearDownload0.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Same pattern as the installed listener above: every event before the finger
                    // lifts is consumed, and only ACTION_UP opens the page.
                    if (motionEvent.getAction() != MotionEvent.ACTION_UP) return true;
                    // An implicit ACTION_VIEW intent with an http URI is handled by whatever
                    // browser or store app the system resolves.
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    Uri content_url = Uri
                            .parse("http://down.mumayi.com/589300");
                    it.setData(content_url);
                    context.startActivity(it);
                    return false;
                }
            });
        }
        // Add order fixes adapter positions: this row is position 0, and the following blocks
        // append positions 1 through 7.
        views.add(view0);

        //剑网三
        if (view1 == null) {
            // Same inflate-once pattern as row 0, using the same item layout with this row's own
            // field set.
            view1 = LayoutInflater.from(context).inflate(R.layout.listitem_apps, null);
            imgApp1 = (ImageView) view1.findViewById(R.id.listitem_apps_imgApp);
            tvName1 = (TextView) view1.findViewById(R.id.listitem_apps_tvAppName);
            tvSize1 = (TextView) view1.findViewById(R.id.listitem_apps_tvAppSize);
            linearDownload1 = (LinearLayout) view1.findViewById(R.id.listitem_apps_linearDownload);
            imgDownload1 = (ImageView) view1.findViewById(R.id.listitem_apps_imgDownload);
            tvDownload1 = (TextView) view1.findViewById(R.id.listitem_apps_tvDownload);
            imgApp1.setImageResource(R.drawable.jianwang);
            // Hides this row's button when the host app's package name equals this row's target.
            if (context.getPackageName().equals("com.lanvilix.uxinjimini.tsn")) {
                linearDownload1.setVisibility(View.INVISIBLE);
            }
            tvName1.setText("剑网三玩家联盟");
            tvSize1.setText("大小:1.60M");
        }
        //剑网三检测
        isHave = false;
        for (PackageInfo info : packageInfoList) {
            if (info.packageName.equals("com.lanvilix.uxinjimini.tsn")) {
                isHave = true;
                break;
            }
        }
        // Same restyle and launch wiring as row 0, here aimed at this row's package.
        if (isHave) {
            linearDownload1.setBackgroundResource(R.drawable.btn_open);
            imgDownload1.setVisibility(View.GONE);
            tvDownload1.setText("打开");
            tvDownload1.setTextColor(0xff000000);
            linearDownload1.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() != MotionEvent.ACTION_UP) return true;
                    try {
                        // The package string here must match the one in the install check above,
                        // or an installed-looking button would toast instead of opening.
                        launch("com.lanvilix.uxinjimini.tsn");
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });
        } else {
            // Download fallback for row 1, with its own page URI.
            linearDownload1.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() != MotionEvent.ACTION_UP) return true;
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    Uri content_url = Uri
                            .parse("http://down.mumayi.com/589580");
                    it.setData(content_url);
                    context.startActivity(it);
                    return false;
                }
            });
        }
        // Position 1.
        views.add(view1);
        //激战
        if (view2 == null) {
            view2 = LayoutInflater.from(context).inflate(R.layout.listitem_apps, null);
            imgApp2 = (ImageView) view2.findViewById(R.id.listitem_apps_imgApp);
            tvName2 = (TextView) view2.findViewById(R.id.listitem_apps_tvAppName);
            tvSize2 = (TextView) view2.findViewById(R.id.listitem_apps_tvAppSize);
            linearDownload2 = (LinearLayout) view2.findViewById(R.id.listitem_apps_linearDownload);
            imgDownload2 = (ImageView) view2.findViewById(R.id.listitem_apps_imgDownload);
            tvDownload2 = (TextView) view2.findViewById(R.id.listitem_apps_tvDownload);
            imgApp2.setImageResource(R.drawable.jizhan2);
            // Host-app hiding for row 2.
            if (context.getPackageName().equals("com.lanvilix.uxinjimini.fb")) {
                linearDownload2.setVisibility(View.INVISIBLE);
            }
            tvName2.setText("激战2玩家联盟");
            tvSize2.setText("大小:1.57M");
        }
        //激战检测
        isHave = false;
        for (PackageInfo info : packageInfoList) {
            if (info.packageName.equals("com.lanvilix.uxinjimini.fb")) {
                isHave = true;
                break;
            }
        }
        // Row 2 installed: open-style button wired to launch.
        if (isHave) {
            linearDownload2.setBackgroundResource(R.drawable.btn_open);
            imgDownload2.setVisibility(View.GONE);
            tvDownload2.setText("打开");
            tvDownload2.setTextColor(0xff000000);
            linearDownload2.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() != MotionEvent.ACTION_UP) return true;
                    try {
                        launch("com.lanvilix.uxinjimini.fb");
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });
        } else {
            // Row 2 not installed: download page on finger lift.
            linearDownload2.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() != MotionEvent.ACTION_UP) return true;
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    Uri content_url = Uri
                            .parse("http://down.mumayi.com/584746");
                    it.setData(content_url);
                    context.startActivity(it);
                    return false;
                }
            });
        }
        // Position 2.
        views.add(view2);
        //LOL
        if (view3 == null) {
            view3 = LayoutInflater.from(context).inflate(R.layout.listitem_apps, null);
            imgApp3 = (ImageView) view3.findViewById(R.id.listitem_apps_imgApp);
            tvName3 = (TextView) view3.findViewById(R.id.listitem_apps_tvAppName);
            tvSize3 = (TextView) view3.findViewById(R.id.listitem_apps_tvAppSize);
            linearDownload3 = (LinearLayout) view3.findViewById(R.id.listitem_apps_linearDownload);
            imgDownload3 = (ImageView) view3.findViewById(R.id.listitem_apps_imgDownload);
            tvDownload3 = (TextView) view3.findViewById(R.id.listitem_apps_tvDownload);
            imgApp3.setImageResource(R.drawable.lol);
            // Host-app hiding for row 3.
            if (context.getPackageName().equals("com.lanvilix.uxinjimini.lol")) {
                linearDownload3.setVisibility(View.INVISIBLE);
            }
            tvName3.setText("LOL玩家联盟");
            tvSize3.setText("大小:1.59M");
        }
        //LOL检测
        isHave = false;
        for (PackageInfo info : packageInfoList) {
            if (info.packageName.equals("com.lanvilix.uxinjimini.lol")) {
                isHave = true;
                break;
            }
        }
        // Row 3 installed: open-style button wired to launch.
        if (isHave) {
            linearDownload3.setBackgroundResource(R.drawable.btn_open);
            imgDownload3.setVisibility(View.GONE);
            tvDownload3.setText("打开");
            tvDownload3.setTextColor(0xff000000);
            linearDownload3.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() != MotionEvent.ACTION_UP) return true;
                    try {
                        launch("com.lanvilix.uxinjimini.lol");
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });
        } else {
            // Row 3 not installed: download page on finger lift.
            linearDownload3.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() != MotionEvent.ACTION_UP) return true;
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    Uri content_url = Uri
                            .parse("http://down.mumayi.com/589621");
                    it.setData(content_url);
                    context.startActivity(it);
                    return false;
                }
            });
        }
        // Position 3.
        views.add(view3);
        //PaPa
        if (view4 == null) {
            view4 = LayoutInflater.from(context).inflate(R.layout.listitem_apps, null);
            imgApp4 = (ImageView) view4.findViewById(R.id.listitem_apps_imgApp);
            tvName4 = (TextView) view4.findViewById(R.id.listitem_apps_tvAppName);
            tvSize4 = (TextView) view4.findViewById(R.id.listitem_apps_tvAppSize);
            linearDownload4 = (LinearLayout) view4.findViewById(R.id.listitem_apps_linearDownload);
            imgDownload4 = (ImageView) view4.findViewById(R.id.listitem_apps_imgDownload);
            tvDownload4 = (TextView) view4.findViewById(R.id.listitem_apps_tvDownload);
            imgApp4.setImageResource(R.drawable.papa);
            // Host-app hiding for row 4.
            if (context.getPackageName().equals("com.lanvilix.uxinjimini.fttk")) {
                linearDownload4.setVisibility(View.INVISIBLE);
            }
        }
        // Unlike the other rows, row 4's name and size are written on every initViews call rather
        // than only at first inflation. Since the values are constant, the displayed result is the
        // same.
        tvName4.setText("啪啪三国玩家联盟");
        tvSize4.setText("大小:1.54M");
        //PaPa检测
        isHave = false;
        for (PackageInfo info : packageInfoList) {
            if (info.packageName.equals("com.lanvilix.uxinjimini.fttk")) {
                isHave = true;
                break;
            }
        }
        // Row 4 installed: open-style button wired to launch.
        if (isHave) {
            linearDownload4.setBackgroundResource(R.drawable.btn_open);
            imgDownload4.setVisibility(View.GONE);
            tvDownload4.setText("打开");
            tvDownload4.setTextColor(0xff000000);
            linearDownload4.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() != MotionEvent.ACTION_UP) return true;
                    try {
                        launch("com.lanvilix.uxinjimini.fttk");
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });
        } else {
            // Row 4 not installed: download page on finger lift.
            linearDownload4.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() != MotionEvent.ACTION_UP) return true;
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    Uri content_url = Uri
                            .parse("http://down.mumayi.com/589576");
                    it.setData(content_url);
                    context.startActivity(it);
                    return false;
                }
            });
        }
        // Position 4.
        views.add(view4);
        //天龙
        if (view5 == null) {
            view5 = LayoutInflater.from(context).inflate(R.layout.listitem_apps, null);
            imgApp5 = (ImageView) view5.findViewById(R.id.listitem_apps_imgApp);
            tvName5 = (TextView) view5.findViewById(R.id.listitem_apps_tvAppName);
            tvSize5 = (TextView) view5.findViewById(R.id.listitem_apps_tvAppSize);
            linearDownload5 = (LinearLayout) view5.findViewById(R.id.listitem_apps_linearDownload);
            imgDownload5 = (ImageView) view5.findViewById(R.id.listitem_apps_imgDownload);
            tvDownload5 = (TextView) view5.findViewById(R.id.listitem_apps_tvDownload);
            imgApp5.setImageResource(R.drawable.tianlong);
            // Host-app hiding for row 5.
            if (context.getPackageName().equals("com.lanvilix.uxinjimini.doa")) {
                linearDownload5.setVisibility(View.INVISIBLE);
            }
            tvName5.setText("天龙八部玩家联盟");
            tvSize5.setText("大小:1.60M");
        }
        //天龙检测
        isHave = false;
        for (PackageInfo info : packageInfoList) {
            if (info.packageName.equals("com.lanvilix.uxinjimini.doa")) {
                isHave = true;
                break;
            }
        }
        // Row 5 installed: open-style button wired to launch.
        if (isHave) {
            linearDownload5.setBackgroundResource(R.drawable.btn_open);
            imgDownload5.setVisibility(View.GONE);
            tvDownload5.setText("打开");
            tvDownload5.setTextColor(0xff000000);
            linearDownload5.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() != MotionEvent.ACTION_UP) return true;
                    try {
                        launch("com.lanvilix.uxinjimini.doa");
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });
        } else {
            // Row 5 not installed: download page on finger lift.
            linearDownload5.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() != MotionEvent.ACTION_UP) return true;
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    Uri content_url = Uri
                            .parse("http://down.mumayi.com/591863");
                    it.setData(content_url);
                    context.startActivity(it);
                    return false;
                }
            });
        }
        // Position 5.
        views.add(view5);
        //玩家联盟
        if (view6 == null) {
            view6 = LayoutInflater.from(context).inflate(R.layout.listitem_apps, null);
            imgApp6 = (ImageView) view6.findViewById(R.id.listitem_apps_imgApp);
            tvName6 = (TextView) view6.findViewById(R.id.listitem_apps_tvAppName);
            tvSize6 = (TextView) view6.findViewById(R.id.listitem_apps_tvAppSize);
            linearDownload6 = (LinearLayout) view6.findViewById(R.id.listitem_apps_linearDownload);
            imgDownload6 = (ImageView) view6.findViewById(R.id.listitem_apps_imgDownload);
            tvDownload6 = (TextView) view6.findViewById(R.id.listitem_apps_tvDownload);
            imgApp6.setImageResource(R.drawable.uxinji);
            // Host-app hiding for row 6, whose target package is a prefix of row 7's. The equals
            // comparisons here and in the scans still tell the two apart.
            if (context.getPackageName().equals("com.lanvilix.uxinji")) {
                linearDownload6.setVisibility(View.INVISIBLE);
            }
            tvName6.setText("玩家联盟");
            tvSize6.setText("大小:1.43M");
        }
        //玩家联盟检测
        isHave = false;
        for (PackageInfo info : packageInfoList) {
            if (info.packageName.equals("com.lanvilix.uxinji")) {
                isHave = true;
                break;
            }
        }
        // Row 6 installed: open-style button wired to launch.
        if (isHave) {
            linearDownload6.setBackgroundResource(R.drawable.btn_open);
            imgDownload6.setVisibility(View.GONE);
            tvDownload6.setText("打开");
            tvDownload6.setTextColor(0xff000000);
            linearDownload6.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() != MotionEvent.ACTION_UP) return true;
                    try {
                        launch("com.lanvilix.uxinji");
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });
        } else {
            // Row 6 not installed: download page on finger lift.
            linearDownload6.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() != MotionEvent.ACTION_UP) return true;
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    Uri content_url = Uri
                            .parse("http://down.mumayi.com/583442");
                    it.setData(content_url);
                    context.startActivity(it);
                    return false;
                }
            });
        }
        // Position 6.
        views.add(view6);
        //信长之野望ONLINE
        if (view7 == null) {
            view7 = LayoutInflater.from(context).inflate(R.layout.listitem_apps, null);
            imgApp7 = (ImageView) view7.findViewById(R.id.listitem_apps_imgApp);
            tvName7 = (TextView) view7.findViewById(R.id.listitem_apps_tvAppName);
            tvSize7 = (TextView) view7.findViewById(R.id.listitem_apps_tvAppSize);
            linearDownload7 = (LinearLayout) view7.findViewById(R.id.listitem_apps_linearDownload);
            imgDownload7 = (ImageView) view7.findViewById(R.id.listitem_apps_imgDownload);
            tvDownload7 = (TextView) view7.findViewById(R.id.listitem_apps_tvDownload);
            imgApp7.setImageResource(R.drawable.xinchang);
            // Host-app hiding for row 7; its target shares its name with this adapter's Java
            // package.
            if (context.getPackageName().equals("com.lanvilix.uxinji.nobunaganoyabou")) {
                linearDownload7.setVisibility(View.INVISIBLE);
            }
            tvName7.setText("信长之野望ONLINE玩家联盟");
            tvSize7.setText("大小:2.29M");
        }
        //信长之野望ONLINE检测
        isHave = false;
        for (PackageInfo info : packageInfoList) {
            if (info.packageName.equals("com.lanvilix.uxinji.nobunaganoyabou")) {
                isHave = true;
                break;
            }
        }
        // Row 7 installed: open-style button wired to launch.
        if (isHave) {
            linearDownload7.setBackgroundResource(R.drawable.btn_open);
            imgDownload7.setVisibility(View.GONE);
            tvDownload7.setText("打开");
            tvDownload7.setTextColor(0xff000000);
            linearDownload7.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() != MotionEvent.ACTION_UP) return true;
                    try {
                        launch("com.lanvilix.uxinji.nobunaganoyabou");
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });
        } else {
            // Row 7 not installed: download page on finger lift.
            linearDownload7.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() != MotionEvent.ACTION_UP) return true;
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    Uri content_url = Uri
                            .parse("http://down.mumayi.com/606312");
                    it.setData(content_url);
                    context.startActivity(it);
                    return false;
                }
            });
        }
        // Position 7, the last; after this, views always holds exactly eight rows.
        views.add(view7);
    }

    /**
     * Starts a package by finding its launcher activity rather than guessing a class name. It asks
     * the PackageManager for every activity that handles MAIN with the LAUNCHER category, keeps
     * the first whose package matches, and starts it with an explicit component. If none matches,
     * for example because the app was removed after initViews ran, it shows a short toast instead
     * of starting anything.
     */
    private void launch(String packagename) throws PackageManager.NameNotFoundException {
        String activityname = null;
        Intent resolveIntent = new Intent(Intent.ACTION_MAIN);
        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // This query lists launcher activities from all apps, so it is repeated in full on every
        // tap.
        List<ResolveInfo> apps = packageManager.queryIntentActivities(resolveIntent, 0);
        for (ResolveInfo ri : apps) {
            // First match wins; if a package exposes more than one launcher activity, whichever
            // the query returns first is started.
            if (ri.activityInfo.packageName.equals(packagename)) {
                activityname = ri.activityInfo.name;
                break;
            }
        }

        // A null name means no launcher entry matched, which covers both an uninstalled package
        // and one with no launcher activity.
        if (activityname == null) {
            Toast.makeText(context, "没有安装哦", Toast.LENGTH_SHORT).show();
        } else {
            // Package plus activity class name make an explicit intent, so no chooser is involved.
            ComponentName componentname = new ComponentName(packagename, activityname);
            Intent intent = new Intent();
            intent.setComponent(componentname);
            context.startActivity(intent);
        }
    }

    @Override
    public int getCount() {
        // Always eight once construction has finished, since the constructor runs initViews.
        return views.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the row View itself; callers that cast the item must expect a View.
        return views.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the row view's own id rather than the position.
        return views.get(position).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Ignores the recycled view argument and returns the prebuilt row for the position. Each
        // position therefore always shows the same View instance, and changes made by initViews
        // appear on the next redraw.
        return views.get(position);
    }
}
