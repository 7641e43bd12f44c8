/*
 * Inflates one comment row from a JSON object. The row shows the sender name and the body as one
 * text with the name tinted, plus the creation time unless the row is a preview. The JSON object
 * is kept so callers can read it back, and a click listener can be stored on the view.
 */
package com.lanvilix.uxinji.nobunaganoyabou.view;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lanvilix.uxinji.nobunaganoyabou.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentView{
    private TextView tvTime;
    private TextView tvContent;
    private JSONObject jsonObject;

    public OnCommentClickListener getOnCommentClickListener() {
        return onCommentClickListener;
    }

    public void setOnCommentClickListener(
            OnCommentClickListener onCommentClickListener) {
        this.onCommentClickListener = onCommentClickListener;
    }

    private OnCommentClickListener onCommentClickListener;

    private View view;

    public CommentView(Context context, JSONObject jsonObject, boolean isInPreview, boolean isFirst) {
        this.jsonObject = jsonObject;
        view = LayoutInflater.from(context).inflate(
                R.layout.view_comment_view, null);
        tvContent = (TextView) view.findViewById(R.id.view_comment_view_tvContent);
        tvTime = (TextView) view.findViewById(R.id.view_comment_view_tvTime);
        // Preview rows hide the time; it is still set below but stays invisible.
        if(isInPreview) tvTime.setVisibility(View.GONE);

        try {
            // For user_name amy and body hi the text is amy:hi, and the colour span runs from 0 to
            // 4, covering amy: with its colon.
            String nameDetail = jsonObject.getString("user_name")+":";
            String comment = nameDetail + jsonObject.getString("body");
            SpannableString sp = new SpannableString(comment);
            // highlight the sender name
            sp.setSpan(new ForegroundColorSpan(0xff5c9ee1), 0, nameDetail.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvContent.setText(sp);
            tvTime.setText(jsonObject.getString("created_at"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public View getView() {
        return view;
    }

    public JSONObject getJsonObject(){return jsonObject;}

    public interface OnCommentClickListener{
        void onClick(int commentId, String name);
    }

}
