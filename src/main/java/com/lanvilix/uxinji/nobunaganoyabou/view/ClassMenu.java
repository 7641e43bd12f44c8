/*
 * Shows a drop-down list of classes, saves the chosen class code to shared preferences and
 * broadcasts a class-changed action so listeners can reload. The popup builds its own ListView
 * over a ClassAdapter, sizes its width from the screen width and closes on outside touches.
 */
package com.lanvilix.uxinji.nobunaganoyabou.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.lanvilix.uxinji.nobunaganoyabou.R;
import com.lanvilix.uxinji.nobunaganoyabou.adapter.ClassAdapter;

public class ClassMenu extends PopupWindow implements OnItemClickListener {
    private Context context;
    private ClassAdapter adapter;
    private float dp;
    private ListView menuRootView;
    private SharedPreferences preferences;

    public ClassMenu(Context context) {
        super(context);
        this.context = context;
        adapter = new ClassAdapter(context);
        // Scale factor against a screen 320 units wide: a display 720 px wide gives 2.25, so the
        // 96-unit menu is 216 px wide.
        dp = context.getResources().getDisplayMetrics().widthPixels / 320f;

        this.setBackgroundDrawable(context.getResources().getDrawable(
                R.drawable.container_dropshadow));
        initViews(context);
        this.setOutsideTouchable(true);
    }

    private void initViews(Context context) {
        menuRootView = new ListView(context);
        menuRootView.setOnItemClickListener(this);
        menuRootView.setAdapter(adapter);
        menuRootView.setFocusable(true);
        this.setWidth((int) (96 * dp));
        this.setHeight(LayoutParams.WRAP_CONTENT);
        this.setContentView(menuRootView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        // Rows that are a ProgressBar are ignored, and the menu stays open.
        if (!(view instanceof ProgressBar)) {
            // Preferences are looked up on the first selection and then kept; MeView reads the
            // same preferences file.
            if(preferences==null){
                preferences = context.getSharedPreferences("uxinji.preference",
                        Context.MODE_PRIVATE);
            }

            SharedPreferences.Editor editor = preferences.edit();
            String classCode = ((ClassAdapter) parent.getAdapter())
                    .getClassCodeAt(position);
            // Choosing all removes the key, so a missing classCode stands for all classes.
            if (classCode.equals("all")) {
                editor.remove("classCode");
            } else {
                editor.putString("classCode", classCode);
            }
            // commit() writes synchronously, so the new value is stored before the broadcast
            // reaches receivers.
            editor.commit();

            Intent intent = new Intent("com.lanvilix.uxinji>action.class_changed");
            context.sendBroadcast(intent);
            dismiss();
        }
    }

}
