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

public class GenericLockConfirmDialog extends DialogFragment {

	private String title;
	private String message;
	private OnClickListener onClickListener;
	private String okBtnText;
	private String cancelBtnText;
	
	public static final GenericLockConfirmDialog newInstance(){
		return new GenericLockConfirmDialog();
	}
	
	public void setArguments (String title, String message) {
		setArguments(title, message, null);
	}
	
	public void setArguments (String title, String message, OnClickListener onClickListener) {
		setArguments(title, message, onClickListener, null, null);
	}
	
	public void setArguments(String title, String message, OnClickListener onClickListener, String okBtnText, String cancelBtnText) {
		this.title = title;
		this.message = message;
		this.onClickListener = onClickListener;
		this.okBtnText = okBtnText;
		this.cancelBtnText = cancelBtnText;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recreated by the system: the caller's listener cannot be kept, so the dialog closes
		// before its view is made.
		if(message == null)
			dismiss();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		View view = inflater.inflate(R.layout.fragment_generic_lock_confirm_dialog, container);
		
		TextView titleTxt = (TextView) view.findViewById(R.id.genericLockDialogTitle);
		titleTxt.setText(title);
		
		TextView messageTxt = (TextView) view.findViewById(R.id.genericLockDialogMsg);
		messageTxt.setText(message);
		
		Button cancelBtn = (Button) view.findViewById(R.id.cancelBtn);
		if (cancelBtnText != null) {
			cancelBtn.setText(cancelBtnText);
		}
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		Button okBtn = (Button) view.findViewById(R.id.okBtn);
		if (okBtnText != null) {
			okBtn.setText(okBtnText);
		}
		if (onClickListener != null) {
			okBtn.setOnClickListener(onClickListener);	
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
