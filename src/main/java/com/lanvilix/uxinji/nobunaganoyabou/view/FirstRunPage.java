/*
 * Builds one page of the first-run introduction, choosing a picture and a footer image for page
 * indices 0 to 3.
 */
package com.lanvilix.uxinji.nobunaganoyabou.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.lanvilix.uxinji.nobunaganoyabou.R;

public class FirstRunPage {
    private View rootView;
    private ImageView picImg;
    private ImageView textImg;

    public FirstRunPage(Context context, int page) {
        rootView = LayoutInflater.from(context).inflate(
                R.layout.page_first_run, null);
        picImg = (ImageView) rootView
                .findViewById(R.id.page_first_run_imgPic);
        textImg = (ImageView) rootView
                .findViewById(R.id.page_first_run_imgText);
        // Each index picks its own pair of drawables; any other index leaves both images as the
        // layout defines them.
        if (page == 0) {
            picImg.setImageResource(R.drawable.first_run_a_text);
            textImg.setImageResource(R.drawable.first_run_a_text_foot);
        } else if (page == 1) {
            picImg.setImageResource(R.drawable.first_run_b_text);
            textImg.setImageResource(R.drawable.first_run_b_text_foot);
        } else if (page == 2) {
            picImg.setImageResource(R.drawable.first_run_c_text);
            textImg.setImageResource(R.drawable.first_run_c_foot);
        } else if(page==3){
            picImg.setImageResource(R.drawable.first_run_d_text);
            textImg.setImageResource(R.drawable.first_run_d_text_foot);
        }
    }

    /**
     * Returns the same inflated view on every call, so a page can be added to only one parent.
     */
    public View getView() {
        return rootView;
    }
}
