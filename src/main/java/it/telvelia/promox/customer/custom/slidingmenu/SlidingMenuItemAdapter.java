/*
 * Binds a list of SlidingMenu entries to drawer rows, each with a background, an icon, a slide
 * marker and a title. A boolean array, indexed by position, marks the pressed rows. Those rows get
 * the pressed icon and a visible marker. The adapter keeps the caller's list and array references
 * rather than copies. A change the caller makes to either therefore shows the next time the rows
 * are rebound. Rows are recycled through a holder stored in the view tag, so every row field is
 * set again on each bind.
 */
package it.telvelia.promox.customer.custom.slidingmenu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.telvelia.promox.customer.R;

import java.util.ArrayList;

public class SlidingMenuItemAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<SlidingMenu> navDrawerItems;
	/**
	 * This array must be at least as long as navDrawerItems, or getView throws
	 * ArrayIndexOutOfBoundsException for the later positions.
	 */
	private boolean[] pressedArray;

	public SlidingMenuItemAdapter(Context context, boolean[] pressedArray, ArrayList<SlidingMenu> navDrawerItems) {
		this.context = context;
		this.navDrawerItems = navDrawerItems;
		this.pressedArray = pressedArray;
	}

	@Override
	public int getCount() {
		return navDrawerItems.size();
	}

	@Override
	public Object getItem(int position) {
		return navDrawerItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes whenever the items are reordered.
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		DrawerItemHolder drawerHolder;

		// A row is inflated and its children looked up only when no recycled view is supplied;
		// otherwise the cached holder is reused.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passing parent with attachToRoot false gives the row the parent's layout params
			// while letting the list add it itself.
			view = inflater.inflate(R.layout.adapter_sliding_menu_item, parent, false);

			drawerHolder = new DrawerItemHolder();
			drawerHolder.itemLayout = (RelativeLayout) view.findViewById(R.id.item_background);
			drawerHolder.imgIcon = (ImageView) view.findViewById(R.id.icon);
			drawerHolder.imgSlide = (ImageView) view.findViewById(R.id.slide);
			drawerHolder.txtTitle = (TextView) view.findViewById(R.id.title);

			view.setTag(drawerHolder);
		} else {
			drawerHolder = (DrawerItemHolder) view.getTag();
		}

		// The background, icon, marker and text are all reset here because a recycled row still
		// shows the previous item's state. setBackground needs API 16, hence the NewApi
		// suppression.
		drawerHolder.itemLayout.setBackground(ContextCompat.getDrawable(context, navDrawerItems.get(position).getDrawableId()));
		if (pressedArray[position]) {
			drawerHolder.imgSlide.setVisibility(View.VISIBLE);
			drawerHolder.imgIcon.setImageResource(navDrawerItems.get(position).getIconPress());
			drawerHolder.txtTitle.setTextColor(ContextCompat.getColor(context, R.color.white));
		} else {
			// INVISIBLE rather than GONE keeps the marker's space, so the row layout does not
			// shift between states.
			drawerHolder.imgSlide.setVisibility(View.INVISIBLE);
			drawerHolder.imgIcon.setImageResource(navDrawerItems.get(position).getIcon());
			drawerHolder.txtTitle.setTextColor(ContextCompat.getColor(context, R.color.white));

		}

		drawerHolder.txtTitle.setText(navDrawerItems.get(position).getTitle());

		return view;
	}

	/**
	 * Caches the child views of one row so binding avoids repeated findViewById calls.
	 */
	private static class DrawerItemHolder {
		RelativeLayout itemLayout;
		ImageView imgIcon;
		ImageView imgSlide;
		TextView txtTitle;
	}
}
