package it.telvelia.promox.customer.custom.pulltorefreshlistview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import it.telvelia.promox.customer.R;

/**
 * Holds a refreshable view and a LoadingLayout header. Pulling down while the view is at its top
 * reveals the header; releasing it past the header height starts a refresh and calls onRefresh.
 * The header sits in a container hidden through a negative top padding (a FrameLayout such as
 * LoadingLayout ignores negative padding), so the subclass can place it anywhere; the list
 * version makes it the first header row.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public static interface OnRefreshListener {

		public void onRefresh();
	}

	public static final int MODE_PULL_DOWN_TO_REFRESH = 0x1;
	public static final int MODE_PULL_UP_TO_REFRESH = 0x2;
	public static final int MODE_BOTH = 0x3;

	static final float FRICTION = 2.0f;

	static final int PULL_TO_REFRESH = 0x0;
	static final int RELEASE_TO_REFRESH = 0x1;
	static final int REFRESHING = 0x2;

	private int mTouchSlop;
	private float mLastMotionY;
	private boolean mIsBeingDragged = false;
	private int mState = PULL_TO_REFRESH;
	private int mMode = MODE_PULL_DOWN_TO_REFRESH;
	private boolean mDisableScrollingWhileRefreshing = true;

	private T mRefreshableView;
	private LoadingLayout mHeaderLayout;
	private LinearLayout mHeaderContainer;
	private View mHeaderProgress;
	private int mHeaderHeight;

	private OnRefreshListener mOnRefreshListener;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		setOrientation(LinearLayout.VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
		mMode = a.getInteger(R.styleable.PullToRefresh_ptrMode, MODE_PULL_DOWN_TO_REFRESH);

		mRefreshableView = createRefreshableView(context, attrs);
		if (a.hasValue(R.styleable.PullToRefresh_ptrAdapterViewBackground)) {
			mRefreshableView.setBackgroundDrawable(a.getDrawable(R.styleable.PullToRefresh_ptrAdapterViewBackground));
		}
		addView(mRefreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));

		mHeaderLayout = new LoadingLayout(context, MODE_PULL_DOWN_TO_REFRESH, "Rilascia per aggiornare...",
				"Trascina per aggiornare...", "Aggiornamento...", a);
		if (a.hasValue(R.styleable.PullToRefresh_ptrHeaderBackground)) {
			mHeaderLayout.setBackgroundDrawable(a.getDrawable(R.styleable.PullToRefresh_ptrHeaderBackground));
		}
		a.recycle();

		mHeaderProgress = mHeaderLayout.findViewById(R.id.pull_to_refresh_progress);
		mHeaderLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderHeight = mHeaderLayout.getMeasuredHeight();
		mHeaderContainer = new LinearLayout(context);
		mHeaderContainer.addView(mHeaderLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		addHeaderLayout(mRefreshableView, mHeaderContainer);
		resetHeader();
	}

	/**
	 * The refreshable view, e.g. the ListView of PullToRefreshListView.
	 */
	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	/**
	 * When true, the refreshable view takes no touch while a refresh is running.
	 */
	public void setDisableScrollingWhileRefreshing(boolean disableScrollingWhileRefreshing) {
		mDisableScrollingWhileRefreshing = disableScrollingWhileRefreshing;
	}

	/**
	 * Hides the header again and puts back the pull label.
	 */
	public void onRefreshComplete() {
		if (mState != PULL_TO_REFRESH) {
			resetHeader();
		}
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/**
	 * Places the header (the LoadingLayout in its container) in the refreshable view; called once,
	 * right after createRefreshableView.
	 */
	protected abstract void addHeaderLayout(T refreshableView, View header);

	protected abstract boolean isReadyForPullDown();

	private boolean isPullDownReady() {
		return (mMode & MODE_PULL_DOWN_TO_REFRESH) != 0 && isReadyForPullDown();
	}

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent event) {
		if (mState == REFRESHING && mDisableScrollingWhileRefreshing) {
			return true;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastMotionY = event.getY();
				mIsBeingDragged = false;
				break;
			case MotionEvent.ACTION_MOVE:
				checkForDrag(event.getY());
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mIsBeingDragged = false;
				break;
		}
		return mIsBeingDragged;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		if (mState == REFRESHING && mDisableScrollingWhileRefreshing) {
			return true;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastMotionY = event.getY();
				return isPullDownReady();
			case MotionEvent.ACTION_MOVE:
				if (!mIsBeingDragged) {
					checkForDrag(event.getY());
				}
				if (mIsBeingDragged) {
					pullEvent(event.getY());
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mIsBeingDragged) {
					mIsBeingDragged = false;
					if (mState == RELEASE_TO_REFRESH) {
						setRefreshingInternal();
						if (mOnRefreshListener != null) {
							mOnRefreshListener.onRefresh();
						}
					} else {
						resetHeader();
					}
					return true;
				}
				break;
		}
		return false;
	}

	/**
	 * A drag starts once the finger has moved down by more than the touch slop while the view is
	 * at its top; until then the start point follows the finger.
	 */
	private void checkForDrag(float y) {
		if (!isPullDownReady() || y < mLastMotionY) {
			mLastMotionY = y;
		} else if (y - mLastMotionY > mTouchSlop) {
			mIsBeingDragged = true;
		}
	}

	private void pullEvent(float y) {
		int distance = Math.max(0, Math.round((y - mLastMotionY) / FRICTION));
		setHeaderTop(distance - mHeaderHeight);

		if (mState == PULL_TO_REFRESH && distance >= mHeaderHeight) {
			mState = RELEASE_TO_REFRESH;
			mHeaderLayout.releaseToRefresh();
		} else if (mState == RELEASE_TO_REFRESH && distance < mHeaderHeight) {
			mState = PULL_TO_REFRESH;
			mHeaderLayout.pullToRefresh();
		}
	}

	protected void setRefreshingInternal() {
		mState = REFRESHING;
		mHeaderLayout.refreshing();
		if (mHeaderProgress != null) {
			mHeaderProgress.setVisibility(View.VISIBLE);
		}
		setHeaderTop(0);
	}

	private void resetHeader() {
		mState = PULL_TO_REFRESH;
		mIsBeingDragged = false;
		mHeaderLayout.reset();
		if (mHeaderProgress != null) {
			mHeaderProgress.setVisibility(View.GONE);
		}
		setHeaderTop(-mHeaderHeight);
	}

	private void setHeaderTop(int top) {
		mHeaderContainer.setPadding(0, top, 0, 0);
	}
}
