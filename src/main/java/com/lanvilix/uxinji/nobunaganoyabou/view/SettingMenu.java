/*
 * Popup menu with two buttons: one broadcasts a logout action and the other opens the collection
 * screen. It inflates its own layout, wraps its size to the content and closes when touched
 * outside.
 */
package com.lanvilix.uxinji.nobunaganoyabou.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.lanvilix.uxinji.nobunaganoyabou.CollectActivity;
import com.lanvilix.uxinji.nobunaganoyabou.R;

/**
 * <p>
 * Setting的下拉菜单
 * </p>
 */

public class SettingMenu extends PopupWindow implements OnClickListener{

    private Button btnExit;
    private Button btnCollect;
    private Context context;
    private View menuRootView;


    public SettingMenu(Context context) {
        super(context);
        this.context = context;
        initViews(context);
        // initViews must run first, because it creates the view that is set as content here.
        this.setContentView(menuRootView);
        this.setWidth(LayoutParams.WRAP_CONTENT);
        this.setHeight(LayoutParams.WRAP_CONTENT);
        this.setOutsideTouchable(true);
    }

    private void initViews(Context context) {
        menuRootView = LayoutInflater.from(context).inflate(R.layout.menu_setting, null);
        btnExit = (Button) menuRootView.findViewById(R.id.menu_setting_btnExit);
        btnCollect = (Button) menuRootView.findViewById(R.id.menu_setting_btnCollect);
        btnExit.setOnClickListener(this);
        btnCollect.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each button dismisses the menu after it acts.
        switch (v.getId()) {
            case R.id.menu_setting_btnExit:
                Intent intent = new Intent("com.lanvilix.uxinji>action.logout");
                // Logout is only broadcast here; whichever receiver is registered for the action
                // does the sign-out work.
                v.getContext().sendBroadcast(intent);
                dismiss();
                break;
            case R.id.menu_setting_btnCollect:
                // Opens CollectActivity from the menu's own context.
                Intent intent1 = new Intent(context, CollectActivity.class);
                context.startActivity(intent1);
                dismiss();
                break;
        }
    }
}
