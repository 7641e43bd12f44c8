/*
 * A state machine over IDLE, PULLING, RELEASE and REFRESHING, driven by onTouchEvent: a drag at
 * the list top grows the header to half the finger's travel, lifting past the threshold enters
 * REFRESHING and calls the listener, and the caller ends it with completeRefreshing. The header's
 * text and height are the only visible state.
 */
package com.lanvilix.uxinji.nobunaganoyabou.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Pull-to-refresh ListView. The pull indicator is its own header row, and item clicks report
 * positions in the adapter given to setAdapter.
 */
public class RefreshableListView extends ListView {
	private static final int IDLE = 0;
	private static final int PULLING = 1;
	private static final int RELEASE = 2;
	private static final int REFRESHING = 3;

	private TextView header;
	private int state = IDLE;
	private float startY = -1;
	private int threshold;
	private OnRefreshListener onRefreshListener;

	public RefreshableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 60 dp in pixels; at density 2 this is 120 px, reached by a 240 px drag since travel is
		// halved.
		threshold = (int) (60 * getResources().getDisplayMetrics().density);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		// 空闲时也留一像素高：ListView 不会把零高度的头部算作可见，列表就永远不在顶部
		LinearLayout headerRoot = new LinearLayout(context);
		headerRoot.addView(header, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 1));
		// Not selectable, so taps on the pull header reach no item listener.
		addHeaderView(headerRoot, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void completeRefreshing() {
		state = IDLE;
		setHeaderHeight(1);
	}

	@Override
	public void setOnItemClickListener(final OnItemClickListener listener) {
		super.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// With the single pull header, list position 1 becomes 0, the adapter's first
				// item.
				listener.onItemClick(parent, view, position - getHeaderViewsCount(), id);
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (state == REFRESHING) {
				break;
			}
			// 列表不在顶部时只记下手指位置，到顶后从这里开始算下拉距离
			if (startY == -1 || getFirstVisiblePosition() != 0) {
				startY = ev.getY();
				break;
			}
			int height = (int) (ev.getY() - startY) / 2;
			if (state == IDLE) {
				if (height <= 0) {
					break;
				}
				// 开始下拉，取消列表自己的按下和滚动
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
			}
			// With threshold 120, height 119 stays PULLING and 120 turns RELEASE; dragging back
			// above the start keeps PULLING with a 1 px header, since only IDLE checks height <=
			// 0.
			state = height < threshold ? PULLING : RELEASE;
			header.setText(state == PULLING ? "下拉刷新" : "松开刷新");
			setHeaderHeight(Math.max(height, 1));
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			startY = -1;
			if (state == RELEASE) {
				state = REFRESHING;
				header.setText("正在刷新...");
				setHeaderHeight(threshold);
				// Requires a listener set beforehand; the header stays at threshold height until
				// completeRefreshing.
				onRefreshListener.onRefresh(this);
				return true;
			} else if (state == PULLING) {
				// Released short of the threshold: collapse without refreshing.
				completeRefreshing();
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void setHeaderHeight(int height) {
		// Sizes the TextView inside the wrapper, and the header row follows its child.
		header.getLayoutParams().height = height;
		header.requestLayout();
	}

	public interface OnRefreshListener {
		void onRefresh(RefreshableListView refreshableListView);
	}
}
