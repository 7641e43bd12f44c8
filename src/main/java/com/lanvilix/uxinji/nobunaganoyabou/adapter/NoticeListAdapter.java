/*
 * Lists notices, with a header above the first notice of each is_new group. The constructor passes
 * the caller's list to addAdapterItem. That method marks the first notice for each is_new value,
 * clears the list and re-adds the notices, so the caller's own list is modified and stays shared
 * with the adapter. getView reuses rows through a HoldView kept in each row's tag. For a non-null
 * notice it sets every header, badge, text and image on each bind, so a recycled row shows nothing
 * left over from its previous notice.
 */
package com.lanvilix.uxinji.nobunaganoyabou.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvilix.uxinji.nobunaganoyabou.R;
import com.lanvilix.uxinji.nobunaganoyabou.entity.Notice;
import com.lanvilix.uxinji.nobunaganoyabou.view.UrlImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 公告适配器
 *
 */
public class NoticeListAdapter extends BaseAdapter {

    private Context context;
    private List<Notice> noticeList;
    /**
     * Gains one holder for each row inflated in getView.
     */
    private ArrayList<HoldView> holdViews;
    /**
     * Pixels per unit against a 320-wide baseline. It is set after addAdapterItem, which does not
     * use it.
     */
    private float dp;

    /**
     * 公用构造器
     *
     * @param mContext
     * @param list
     */

    public NoticeListAdapter(Context mContext, List<Notice> list) {
        context = mContext;
        // noticeList is the caller's list itself. The clear and re-add in addAdapterItem therefore
        // happen on that list.
        noticeList = list;
        holdViews=new ArrayList<NoticeListAdapter.HoldView>();
        addAdapterItem(list);
        dp=mContext.getResources().getDisplayMetrics().widthPixels/320f;
    }

    /**
     * Appends without touching is_show_classify, so a notice added here shows a header only if its
     * own flag is already true.
     */
    public void addItem(Notice item) {
        noticeList.add(item);
        notifyDataSetChanged();
    }

    /**
     * 将列表复制出来
     *
     * @param list
     */
    public List<Notice> copynoticeList(List<Notice> list) {
        // Appends references to the given list, or to a new one when it is null, after any items
        // it already holds. The Notice objects themselves are shared.
        if (list == null) {
            list = new ArrayList<Notice>();
        }
        if (noticeList != null && noticeList.size() > 0) {
            for (int i = 0; i < noticeList.size(); i++) {
                list.add(noticeList.get(i));
            }
        }
        return list;
    }

    public void removeAll() {
        noticeList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return noticeList.size();
    }

    @Override
    public Object getItem(int position) {
        return noticeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions; getAtItemId gives the notice's own id.
        return position;
    }

    public int getAtItemId (int position){
        return noticeList.get(position).id;
    }

    /**
     * Clears the notice's own "new" badge; the rows are bound again from is_newest.
     */
    public void dismissNewAt(int pos){
        noticeList.get(pos).is_newest = false;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HoldView holdView;
        // A new row is inflated and its views are looked up once. A recycled row gets its holder
        // back from the tag.
        if (convertView == null) {
            holdView = new HoldView();
            convertView = LayoutInflater.from(context).inflate(R.layout.listitem_announcement, null);
            holdView.listitem_announcement_tvStick = (TextView) convertView.findViewById(R.id.listitem_announcement_tvStick);
            holdView.listitem_announcement_tvTag = (TextView) convertView.findViewById(R.id.listitem_announcement_tvTag);
            holdView.listitem_announcement_tvTitle = (TextView) convertView.findViewById(R.id.listitem_announcement_tvTitle);
            holdView.listitem_announcement_tvTop=(TextView)convertView.findViewById(R.id.listitem_announcement_tvTop);
            holdView.listitem_announcement_tvNew = (TextView) convertView.findViewById(R.id.listitem_announcement_tvNew);
            holdView.listitem_anouncement_tvPreview = (TextView) convertView.findViewById(R.id.listitem_anouncement_tvPreview);
            holdView.listitem_anouncement_linearImgs = (LinearLayout) convertView.findViewById(R.id.listitem_anouncement_linearImgs);
            holdView.listitem_anouncement_tvAuthor = (TextView) convertView.findViewById(R.id.listitem_anouncement_tvAuthor);
            holdView.listitem_anouncement_tvTime = (TextView) convertView.findViewById(R.id.listitem_anouncement_tvTime);
            convertView.setTag(holdView);
            holdViews.add(holdView);
        } else {
            holdView = (HoldView) convertView.getTag();
        }
        Notice notice = noticeList.get(position);
        // For a null entry nothing is set, and the row keeps whatever it showed before.
        if (notice != null){
            if (notice.is_show_classify){
                holdView.listitem_announcement_tvStick.setVisibility(View.VISIBLE);
                if(notice.is_new){
                    holdView.listitem_announcement_tvStick.setText("最新公告");
                    holdView.listitem_announcement_tvStick.setBackgroundResource(R.color.yellow_light);
                }else{
                    holdView.listitem_announcement_tvStick.setText("历史公告");
                    holdView.listitem_announcement_tvStick.setBackgroundResource(R.color.gray_light);
                }
            }else{
                holdView.listitem_announcement_tvStick.setVisibility(View.GONE);
            }

            holdView.listitem_announcement_tvTag.setText("[" + notice.tag + "]");
            holdView.listitem_announcement_tvTitle.setText(notice.title);
            holdView.listitem_anouncement_tvPreview.setText(notice.note);

            // A notice with an empty note takes no space for the preview.
            if (holdView.listitem_anouncement_tvPreview.getText().toString().length() == 0)
                holdView.listitem_anouncement_tvPreview.setVisibility(View.GONE);
            else
                holdView.listitem_anouncement_tvPreview.setVisibility(View.VISIBLE);

            holdView.listitem_anouncement_tvAuthor.setText(notice.author_name);
            holdView.listitem_anouncement_tvTime.setText(notice.created_time);

            // All four combinations of is_newest and is_top set both badges explicitly, so no
            // badge state carries over from a recycled row.
            if (notice.is_newest && notice.is_top){
                holdView.listitem_announcement_tvNew.setVisibility(View.VISIBLE);
                holdView.listitem_announcement_tvTop.setVisibility(View.VISIBLE);
            }else if(notice.is_newest){
                holdView.listitem_announcement_tvNew.setVisibility(View.VISIBLE);
                holdView.listitem_announcement_tvTop.setVisibility(View.GONE);
            }else if(notice.is_top){
                holdView.listitem_announcement_tvNew.setVisibility(View.GONE);
                holdView.listitem_announcement_tvTop.setVisibility(View.VISIBLE);
            }else {
                holdView.listitem_announcement_tvNew.setVisibility(View.GONE);
                holdView.listitem_announcement_tvTop.setVisibility(View.GONE);
            }

            UrlImageView urlImageView;
            LinearLayout.LayoutParams param;
            // A new image view is built on every bind, and any child left from the row's last use
            // is removed first, so the row holds at most one image. The width is 62 units, e.g.
            // 139 pixels at dp 2.25.
            if (notice.photo != null){
                urlImageView = new UrlImageView(context, notice.photo);
                urlImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                param = new LinearLayout.LayoutParams((int)(62*dp), LinearLayout.LayoutParams.MATCH_PARENT);
                param.setMargins((int)dp, 0, 0, 0);
                urlImageView.setLayoutParams(param);
                if (holdView.listitem_anouncement_linearImgs.getChildCount() > 0)
                    holdView.listitem_anouncement_linearImgs.removeAllViews();
                holdView.listitem_anouncement_linearImgs.addView(urlImageView);
                holdView.listitem_anouncement_linearImgs.setVisibility(View.VISIBLE);
            }else {
                holdView.listitem_anouncement_linearImgs.setVisibility(View.GONE);
            }

        }
        return convertView;
    }

    /**
     * 定义视图Holder
     *
     */
    public class HoldView {
        LinearLayout partLayout;
        TextView listitem_announcement_tvStick;
        TextView listitem_announcement_tvTag;
        TextView listitem_announcement_tvNew;
        TextView listitem_announcement_tvTitle;
        TextView listitem_announcement_tvTop;
        TextView listitem_anouncement_tvPreview;
        LinearLayout listitem_anouncement_linearImgs;
        TextView listitem_anouncement_tvAuthor;
        TextView listitem_anouncement_tvTime;
    }

    /*
     * 制作列表
     */
    private void addAdapterItem(List<Notice> groups) {

        // A working copy is needed because groups is the same list as noticeList, which removeAll
        // clears before the items are re-added.
        List<Notice> notice = new ArrayList<Notice>();
        notice.clear();
        // 每组 is_new 的第一项显示分类标题
        Set<Boolean> s = new HashSet<Boolean>();
        // A null or empty list is left as it is. For is_new values true, true, false, true, only
        // positions 0 and 2 are marked.
        if (groups != null && groups.size() > 0) {
            for (int i = 0; i < groups.size(); i++) {
                Notice temp = groups.get(i);
                if (s.contains(temp.is_new)) {
                    notice.add(temp);
                } else {
                    temp.is_show_classify = true;
                    s.add(temp.is_new);
                    notice.add(temp);
                }
            }
            removeAll();
            for (Notice item : notice) {
                addItem(item);
            }
        }
    }
}
