/*
 * Builds an inflated panel that lists advertised apps through an AdAdapter, with a More link that
 * opens the ads SDK's app wall. Callers add getView() to their layout and call refresh() to
 * rebuild the list.
 */
package com.lanvilix.uxinji.nobunaganoyabou.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvilix.uxinji.nobunaganoyabou.R;
import com.lanvilix.uxinji.nobunaganoyabou.adapter.AdAdapter;
import com.brarofen.ads.sdk.Ads;

public class ADView implements OnClickListener {
    private AdAdapter adapter;
    private View rootView;
    private ListView lv;
    private TextView tvMore;
    private Context context;

    public ADView(Context context) {
        this.context = context;
        rootView = LayoutInflater.from(context).inflate(
                R.layout.view_admob, null);
        lv = (ListView) rootView.findViewById(R.id.view_admob_lvApps);
        tvMore = (TextView) rootView.findViewById(R.id.view_admob_tvMore);
        adapter = new AdAdapter(context);
        tvMore.setOnClickListener(this);
        lv.setAdapter(adapter);
        // fully transparent selector
        lv.setSelector(new ColorDrawable(0x00FFFFFF));
    }

    /**
     * Rebuilds the adapter's content first, then tells the ListView to redraw its rows from that
     * content.
     */
    public void refresh() {
        adapter.initViews();
        adapter.notifyDataSetChanged();
    }

    public View getView() {
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Any click on the More text opens the app wall with the key passed here.
        Ads.showAppWall(context, "YOUR_WANDOUJIA_APP_WALL_KEY");
    }
}
