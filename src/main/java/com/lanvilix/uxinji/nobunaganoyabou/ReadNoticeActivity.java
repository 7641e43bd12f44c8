/*
 * Displays a single notice passed in the launching intent under the key "notice". It fills the
 * tag, title, body, author and time views, makes address ranges found by UrlRecognizer in the body
 * clickable, and shows the notice's optional photo. onCreate inflates the layout, then initView
 * binds the view fields, and only then does setInfo fill them, so that order must be kept.
 */
package com.lanvilix.uxinji.nobunaganoyabou;

import android.app.Activity;
import android.os.Bundle;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvilix.uxinji.nobunaganoyabou.entity.Notice;
import com.lanvilix.uxinji.nobunaganoyabou.util.UrlRecognizer;
import com.lanvilix.uxinji.nobunaganoyabou.view.UrlImageView;

import java.util.ArrayList;

public class ReadNoticeActivity extends Activity implements OnClickListener{
	private ImageButton view_read_announce_btnBack;
	private TextView listitem_announcement_tvTag;
	private TextView listitem_announcement_tvTitle;
	private TextView listitem_anouncement_tvPreview;
	private TextView listitem_anouncement_tvAuthor;
	private TextView listitem_anouncement_tvTime;
	private LinearLayout listitem_anouncement_linearImgs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_read_announcement);
		initView();
		setInfo();
	}
	
	private void setInfo(){
		Notice notice = (Notice) getIntent().getSerializableExtra("notice"); 
		// Each int[] holds a start index at [0] and an exclusive end at [1] into note, matching
		// how substring and setSpan use them below.
		ArrayList<int[]> startAndStops=UrlRecognizer.recognize(notice.note);
		SpannableString sp =new SpannableString(notice.note);

		for(int[] startAndStop : startAndStops){
			String strUrl=notice.note.substring(startAndStop[0], startAndStop[1]);
			Log.i("NoticeReader","strUrl:"+strUrl);
			// The span's target is the matched text itself, so a range of 6 to 20 links characters
			// 6 through 19 to exactly that substring.
			sp.setSpan(new URLSpan(strUrl),startAndStop[0], startAndStop[1],Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		listitem_announcement_tvTag.setText("["+notice.tag+"]");
		listitem_announcement_tvTitle.setText(notice.title);
		listitem_anouncement_tvPreview.setText(sp);
		// Without LinkMovementMethod the URLSpans are drawn but taps on them do nothing.
		listitem_anouncement_tvPreview.setMovementMethod(LinkMovementMethod.getInstance());
		listitem_anouncement_tvAuthor.setText(notice.author_name);
		listitem_anouncement_tvTime.setText(notice.created_time);
		
		if(notice.photo!=null){
			// replace changes every occurrence of "preview" in the photo address to "download",
			// not only the first.
			UrlImageView urlImageView=new UrlImageView(this,notice.photo.replace("preview", "download"));
			
			// Clears any earlier children so the strip holds only this one image.
			if(listitem_anouncement_linearImgs.getChildCount()>0){
				listitem_anouncement_linearImgs.removeAllViews();
			}
		
			urlImageView.setFitH(true);
			listitem_anouncement_linearImgs.addView(urlImageView);
		}else{
			// GONE removes the empty strip from layout so it takes no space.
			listitem_anouncement_linearImgs.setVisibility(View.GONE);
		}
	}
	
	private void initView() {
		view_read_announce_btnBack=(ImageButton) findViewById(R.id.view_read_announce_btnBack);
		listitem_announcement_tvTag=(TextView) findViewById(R.id.listitem_announcement_tvTag);
		listitem_announcement_tvTitle=(TextView) findViewById(R.id.listitem_announcement_tvTitle);
		listitem_anouncement_tvPreview=(TextView) findViewById(R.id.listitem_anouncement_tvPreview);
		listitem_anouncement_tvAuthor=(TextView) findViewById(R.id.listitem_anouncement_tvAuthor);
		listitem_anouncement_tvTime=(TextView) findViewById(R.id.listitem_anouncement_tvTime);
		listitem_anouncement_linearImgs=(LinearLayout) findViewById(R.id.listitem_anouncement_linearImgs);
		
		view_read_announce_btnBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// initView registers this listener only on the back button.
		case R.id.view_read_announce_btnBack:
			finish();
			break;
		default:
			break;
		}
	}
}
