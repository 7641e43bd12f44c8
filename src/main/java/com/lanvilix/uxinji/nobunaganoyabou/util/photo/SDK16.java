/*
 * Calls View.postOnAnimation, an API 16 method, so the task runs on the next animation frame.
 */
package com.lanvilix.uxinji.nobunaganoyabou.util.photo;

import android.annotation.TargetApi;
import android.view.View;

@TargetApi(16)
public class SDK16 {
    public static void postOnAnimation(View view, Runnable task) {
        view.postOnAnimation(task);
    }
}
