/*
 * Declares two setters that each take the view to use as the empty view.
 */
package it.telvelia.promox.customer.custom.pulltorefreshlistview;

import android.view.View;

public interface EmptyViewMethodAccessor {

	void setEmptyView(View emptyView);

	void setEmptyViewInternal(View emptyView);
}
