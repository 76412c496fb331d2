package it.telvelia.promox.customer.custom.slidingmenu;

/**
 * One row of the navigation drawer: title, icon, pressed icon and row background drawable.
 */
public class SlidingMenu {

	private String title;
	private int icon;
	private int iconPress;
	private int drawableId;

	public SlidingMenu(String title, int icon, int iconPress, int drawableId) {
		this.title = title;
		this.icon = icon;
		this.iconPress = iconPress;
		this.drawableId = drawableId;
	}

	public String getTitle() {
		return title;
	}

	public int getIcon() {
		return icon;
	}

	public int getIconPress() {
		return iconPress;
	}

	public int getDrawableId() {
		return drawableId;
	}
}
