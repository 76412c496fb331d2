/*
 * A ViewPager subclass that reports which way each horizontal drag goes to an OnSwipeOutListener,
 * telling apart drags past the first or last page. It can also stop paging and replace the pager's
 * scroller with one whose duration can be scaled. onInterceptTouchEvent stores the x of
 * ACTION_DOWN and compares every ACTION_MOVE against it. The listener and the adapter are used
 * with no null check, so both must be set before touches arrive. The constructor swaps in the
 * scroller, which setScrollDurationFactor depends on.
 */
package it.telvelia.promox.customer.custom.view.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.Interpolator;

import java.lang.reflect.Field;

/**
 *
 * Custom view pager that handle swipe to left or right at start or end
 *
 */
public class CustomPremiumViewPager extends ViewPager {
    private static final String TAG = CustomPremiumViewPager.class.getName();

    /**
     * The listener gets one of these calls on every ACTION_MOVE whose x differs from the down
     * point, not once per gesture.
     */
    public interface OnSwipeOutListener {
        void onSwipeOutAtStart();
        void onSwipeOutAtEnd();
        void onSwipeToLeft();
        void onSwipeToRight();
    }

    private ScrollerCustomDuration mScroller = null;

    /**
     * Holds the x of the last ACTION_DOWN; each later move is compared to it.
     */
    private float mStartDragX;
    private OnSwipeOutListener mListener;

    private boolean isPagingEnabled = true;

    public CustomPremiumViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        postInitViewPager();
    }

    public void setOnSwipeOutListener(OnSwipeOutListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When paging is off, returning false consumes no touches, so the current page stays put.
        if (isPagingEnabled) {
            performClick();
            return super.onTouchEvent(event);
        }

        return false;
    }

    @Override
    public boolean performClick()
    {
        super.performClick();
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (isPagingEnabled) {
            float x = event.getX();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mStartDragX = x;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A larger x means the finger moved right, toward the previous page. For
                    // example, a down at x=100 then a move to x=140 on item 0 calls
                    // onSwipeOutAtStart.
                    if (mStartDragX < x) {
                        if (getCurrentItem() == 0)
                            mListener.onSwipeOutAtStart();
                        else
                            mListener.onSwipeToLeft();
                    } else if (mStartDragX > x) {
                        // With 5 pages the last index is 4, so a leftward drag on item 4 calls
                        // onSwipeOutAtEnd and on items 0 to 3 calls onSwipeToRight.
                        if (getCurrentItem() == getAdapter().getCount() - 1) {
                            mListener.onSwipeOutAtEnd();
                        } else
                            mListener.onSwipeToRight();
                    }
                    break;
            }

            // The superclass still handles the event, so normal page dragging carries on after the
            // listener is notified.
            return super.onInterceptTouchEvent(event);
        }

        return false;
    }

    public void setPagingEnabled(boolean isPagingEnabled) {
        this.isPagingEnabled = isPagingEnabled;
    }

    private void postInitViewPager() {
        try {
            Class<?> viewpager = ViewPager.class;
            // Reads ViewPager's private scroller field and its static interpolator by reflection,
            // so the new scroller keeps the same animation curve. get(null) works because that
            // field is static.
            Field scroller = viewpager.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            Field interpolator = viewpager.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);

            mScroller = new ScrollerCustomDuration(getContext(),
                    (Interpolator) interpolator.get(null));
            scroller.set(this, mScroller);
        } catch (Exception e) {
            // Any reflection failure is only logged, and the pager keeps its own scroller, leaving
            // mScroller null.
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Set the factor by which the duration will change
     */
    public void setScrollDurationFactor(double scrollFactor) {
        // Works only if the constructor managed to create mScroller.
        mScroller.setScrollDurationFactor(scrollFactor);
    }
}
