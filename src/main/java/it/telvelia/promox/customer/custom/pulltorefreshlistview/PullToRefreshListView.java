package it.telvelia.promox.customer.custom.pulltorefreshlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Pull-to-refresh ListView. The LoadingLayout is the list's first header row, so list positions
 * of the adapter rows start at 1.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	class InternalListView extends ListView implements EmptyViewMethodAccessor {

		public InternalListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public void setEmptyViewInternal(View emptyView) {
			super.setEmptyView(emptyView);
		}
	}

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView lv = new InternalListView(context, attrs);
		// The list takes the id android.R.id.list, so the id from the layout stays on this view
		lv.setId(android.R.id.list);
		return lv;
	}

	@Override
	protected void addHeaderLayout(ListView refreshableView, View header) {
		header.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		refreshableView.addHeaderView(header, null, false);
	}

	@Override
	protected boolean isReadyForPullDown() {
		ListView lv = getRefreshableView();
		if (lv.getFirstVisiblePosition() != 0) {
			return false;
		}
		View firstVisibleChild = lv.getChildAt(0);
		return firstVisibleChild == null || firstVisibleChild.getTop() >= lv.getPaddingTop();
	}
}
