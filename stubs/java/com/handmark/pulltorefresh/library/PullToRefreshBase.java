// Stand-in for the pull-to-refresh library, which no registry serves as a jar: a list whose first
// row is the refresh header; pulling that header down past its height and letting go refreshes.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normevia.togo.R;

public abstract class PullToRefreshBase<T extends AbsListView> extends LinearLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private final T refreshableView;
	protected final View header;
	private OnRefreshListener onRefreshListener;
	private float startY;
	private boolean pulling;
	private boolean refreshing;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, null);
		refreshableView = createRefreshableView(context);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context);

	public final T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	/**
	 * Only the header's label and icons are reset and the header stays as the list's first row,
	 * unlike the handmark library, which scrolls its header back out of sight when refreshing
	 * ends.
	 */
	public void onRefreshComplete() {
		refreshing = false;
		showState(R.string.pull_to_refresh_pull_label, false);
	}

	private boolean isAtTop() {
		return refreshableView.getFirstVisiblePosition() == 0
				&& (refreshableView.getChildCount() == 0 || refreshableView.getChildAt(0).getTop() >= 0);
	}

	private boolean isPulledFarEnough(MotionEvent event) {
		return event.getY() - startY > Math.max(header.getHeight(), 40 * getResources().getDisplayMetrics().density);
	}

	private void showState(int label, boolean busy) {
		((TextView) header.findViewById(R.id.pull_to_refresh_text)).setText(label);
		header.findViewById(R.id.pull_to_refresh_image).setVisibility(busy ? GONE : VISIBLE);
		header.findViewById(R.id.pull_to_refresh_progress).setVisibility(busy ? VISIBLE : GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			startY = event.getY();
			pulling = false;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE && !refreshing && isAtTop()
				&& event.getY() > startY) {
			pulling = true;
		}
		return pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!pulling) {
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			showState(isPulledFarEnough(event) ? R.string.pull_to_refresh_release_label
					: R.string.pull_to_refresh_pull_label, false);
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			pulling = false;
			if (event.getAction() == MotionEvent.ACTION_UP && isPulledFarEnough(event)) {
				refreshing = true;
				showState(R.string.pull_to_refresh_refreshing_label, true);
				if (onRefreshListener != null) {
					onRefreshListener.onRefresh();
				}
			} else {
				showState(R.string.pull_to_refresh_pull_label, false);
			}
		}
		return true;
	}
}
