/*
 * Single-button info dialog with two modes. Given a layout id, it inflates that layout and fills
 * only the message. Given a title and drawable ids, it uses the built-in info layout and colours
 * the title bar and OK button. Plain values travel in the argument Bundle and are read back in
 * onCreateView. The optional OK listener is kept only in a field, and a Bundle flag records that
 * one was set, so onCreate can close a recreated dialog that has lost it.
 */
package it.telvelia.promox.customer.dialog;

import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import it.telvelia.promox.customer.R;

public class GenericInfoDialog extends DialogFragment {
	
	private Integer layout;
	private String title;
	private String message;
	/**
	 * Drawable resource ids. Both are null in layout mode, since that mode never writes these
	 * keys.
	 */
	private Integer titleBckgrnd;
	private Integer btnBckgrnd;
	private OnClickListener onClickListener;
	
	

	public static GenericInfoDialog newInstance() {
		return new GenericInfoDialog();
	}
	
	public void setArguments(final Integer layout, final String message) {
		// Kept in the argument Bundle, so a dialog recreated by the system still has them.
		Bundle args = new Bundle();
		args.putSerializable("layout", layout);
		args.putString("message", message);
		setArguments(args);
	}
	
	/**
	 * Passes no listener, so OK just dismisses.
	 */
	public void setArguments(final String title, final String message, final int titleBckgrnd, final int btnBckgrnd) {
		setArguments(title, message, titleBckgrnd, btnBckgrnd, null);
	}
	
	public void setArguments(final String title, final String message, final int titleBckgrnd, final int btnBckgrnd, 
			final OnClickListener confirmOnClickListener) {
		// Plain values are kept in the argument Bundle, so a dialog recreated by the system still
		// has them; the listener cannot be, so only whether there was one is kept.
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		// The ints are boxed, so in this mode both background keys are present and never null.
		args.putSerializable("titleBckgrnd", titleBckgrnd);
		args.putSerializable("btnBckgrnd", btnBckgrnd);
		args.putBoolean("listener", confirmOnClickListener != null);
		setArguments(args);
		this.onClickListener = confirmOnClickListener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recreated by the system: a caller's listener cannot be kept, so that dialog closes
		// before its view is made.
		if(onClickListener == null && getArguments().getBoolean("listener"))
			dismiss();
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
		// Title mode writes no 'layout' key, so layout reads null and selects the built-in layout.
		// In layout mode, the title and both backgrounds read null.
		layout = (Integer) getArguments().getSerializable("layout");
		title = getArguments().getString("title");
		message = getArguments().getString("message");
		titleBckgrnd = (Integer) getArguments().getSerializable("titleBckgrnd");
		btnBckgrnd = (Integer) getArguments().getSerializable("btnBckgrnd");
		
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		View view;
		
		if(layout != null) {
			
			// A custom layout must contain genericDialogMsg and okBtn, since both are looked up
			// below without a check.
			view = inflater.inflate(layout, container);
			
		} else {
		
			view = inflater.inflate(R.layout.dialog_info, container);
			
			final TextView titleTxt = (TextView) view.findViewById(R.id.genericDialogTitle);
			titleTxt.setText(title);
			if(titleBckgrnd != null) {
				// setBackground needs API 16, hence the TargetApi annotation. The title text turns
				// white to stand out against the drawable.
				titleTxt.setBackground(ContextCompat.getDrawable(getActivity(), titleBckgrnd));
				titleTxt.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
			}
		
		}
		
		final TextView messageTxt = (TextView) view.findViewById(R.id.genericDialogMsg);
		messageTxt.setText(message);
		
		final Button okBtn = (Button) view.findViewById(R.id.okBtn);
		if(btnBckgrnd != null) {
			// Checked in either mode, but only title mode ever stores a button background.
			okBtn.setBackground(ContextCompat.getDrawable(getActivity(), btnBckgrnd));
		}
		
		if(onClickListener != null) {
			// The caller's listener replaces dismissal, so it must close the dialog itself if that
			// is wanted.
			okBtn.setOnClickListener(onClickListener);
		}else {
			okBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
		
		return view;
    }
}
