/*
 * Two-button confirmation dialog whose layout, texts and button actions are chosen by the caller.
 * The shorter setArguments overloads all pass to the seven-argument one, filling omitted values
 * with null. These values live only in fields, not in the argument Bundle. onCreateView inflates
 * the given layout, which must contain the title, message, OK and cancel views, and falls back to
 * plain dismissal for any button without a listener.
 */
package it.telvelia.promox.customer.dialog;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import it.telvelia.promox.customer.R;

public class GenericConfirmDialog extends DialogFragment {

	/**
	 * Layout resource id. A value of 0 means setArguments has not run on this instance, which
	 * onCreate treats as a recreated dialog.
	 */
	private int layout;
	private String title;
	private String message;
	private OnClickListener okOnClickListener;
	private OnClickListener cancelOnClickListener;
	
	private String okBtnText;
	private String cancelBtnText;

	public static final GenericConfirmDialog newInstance() {
		return new GenericConfirmDialog();
	}
	
	public void setArguments(final int layout, final String title, final String message) {
		// Neither button gets a listener or text, so both keep the layout's label and only
		// dismiss.
		setArguments(layout, title, message, null, null, null, null);
	}
	
	public void setArguments(final int layout, final String title, final String message, OnClickListener okOnClickListener) {
		setArguments(layout, title, message, okOnClickListener, null, null, null);
	}
	
	public void setArguments(final int layout, final String title, final String message, OnClickListener okOnClickListener, final String okBtnText, final String cancelBtnText) {
		// Cancel gets no listener here, so it only dismisses.
		setArguments(layout, title, message, okOnClickListener, null, okBtnText, cancelBtnText);
	}
	
	public void setArguments(final int layout, final String title, final String message, OnClickListener okOnClickListener, OnClickListener cancelOnClickListener, 
			final String okBtnText, final String cancelBtnText) {
		this.layout = layout;
		this.title = title;
		this.message = message;
		this.okOnClickListener = okOnClickListener;
		this.cancelOnClickListener = cancelOnClickListener;
		this.okBtnText = okBtnText;
		this.cancelBtnText = cancelBtnText;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recreated by the system: the caller's listeners cannot be kept, so the dialog closes
		// before its view is made.
		if(layout == 0)
			dismiss();
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		final View view = inflater.inflate(layout, container);
				
		final TextView titleTxt = (TextView) view.findViewById(R.id.genericDialogTitle);
		titleTxt.setText(title);
		
		final TextView messageTxt = (TextView) view.findViewById(R.id.genericDialogMsg);
		messageTxt.setText(message);
				
		final Button cancelBtn =  (Button) view.findViewById(R.id.cancelBtn);
		// A null text keeps the label defined in the layout.
		if(cancelBtnText != null)
			cancelBtn.setText(cancelBtnText);
		
		if(cancelOnClickListener != null) {
			cancelBtn.setOnClickListener(cancelOnClickListener);
		} else {
			cancelBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
		
		final Button okBtn = (Button) view.findViewById(R.id.okBtn);
		if(okBtnText != null)
			okBtn.setText(okBtnText);
		
		if(okOnClickListener != null) {
			// A caller's listener replaces the dismiss action entirely, so it must close the
			// dialog itself if that is wanted.
			okBtn.setOnClickListener(okOnClickListener);
		} else {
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
