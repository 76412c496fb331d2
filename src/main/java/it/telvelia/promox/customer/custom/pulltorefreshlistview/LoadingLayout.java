/*
 * Provides the text header of a pull-to-refresh list. It shows one line that switches among three
 * stored labels: pull, release and refreshing. The constructor inflates the header layout into
 * this frame and keeps its TextView. It then stores the labels and applies a text colour from the
 * styled attributes. The state methods write the matching label into the TextView. The label
 * setters only change the stored string, so a new label shows up on the next state call.
 */
package it.telvelia.promox.customer.custom.pulltorefreshlistview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import it.telvelia.promox.customer.R;

public class LoadingLayout extends FrameLayout {

	static final int DEFAULT_ROTATION_ANIMATION_DURATION = 150;

    private String mPullLabel;
    private String mRefreshingLabel;
    private String mReleaseLabel;

    private final TextView mHeaderText;

    public LoadingLayout(Context context, int mode, String releaseLabel, String pullLabel, String refreshingLabel, TypedArray attrs) {
        super(context);
        // With a non-null root, inflate attaches the layout to this frame and returns that root,
        // so headerContainer is this view.
        ViewGroup headerContainer = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this);
        mHeaderText = (TextView) headerContainer.findViewById(R.id.pull_to_refresh_text);


        mReleaseLabel = releaseLabel;
        mPullLabel = pullLabel;
        mRefreshingLabel = refreshingLabel;


        // The colour is overridden only when the attribute is set, so the layout's own colour
        // stays otherwise and the black fallback is not reached.
        if (attrs.hasValue(R.styleable.PullToRefresh_ptrHeaderTextColor)) {
            int color = attrs.getColor(R.styleable.PullToRefresh_ptrHeaderTextColor, Color.BLACK);
            setTextColor(color);
        }
    }

    /**
     * This shows the same pull label as pullToRefresh.
     */
    public void reset() {
        mHeaderText.setText(mPullLabel);
    }

    public void releaseToRefresh() {
            mHeaderText.setText(mReleaseLabel);
    }

    /**
     * This does not touch the visible text; call reset or pullToRefresh to show the new label.
     */
    public void setPullLabel(String pullLabel) {
        mPullLabel = pullLabel;
    }


    public void refreshing() {
        mHeaderText.setText(mRefreshingLabel);
    }

    public void setRefreshingLabel(String refreshingLabel) {
        mRefreshingLabel = refreshingLabel;
    }

    public void setReleaseLabel(String releaseLabel) {
        mReleaseLabel = releaseLabel;
    }

    public void pullToRefresh() {
            mHeaderText.setText(mPullLabel);
   }

    public void setTextColor(int color) {
        mHeaderText.setTextColor(color);
    }

}
