package it.telvelia.promox.customer.dialog;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import it.telvelia.promox.customer.R;
import it.telvelia.promox.customer.asynctask.AsyncPasswordReset;
import it.telvelia.promox.customer.custom.Constants;
import it.telvelia.promox.customer.custom.PromoxUtils;
import it.telvelia.promox.customer.custom.http.HttpParams;

import java.util.regex.Matcher;

public class PasswordResetDialog extends DialogFragment {

	private EditText email;
	private EditText oldPassword;
	private EditText password;
	private EditText confirmPassword;
	private PasswordResetType type;
	private String emailVal;
	private View focusView = null;
	
	public static final PasswordResetDialog newInstance(){
		return new PasswordResetDialog();
	}

	public enum PasswordResetType {
		RESET_DIALOG,
		FORGOT_DIALOG
	}
	
	public void setArguments(PasswordResetType type, String emailVal) {
		// Kept in the argument Bundle, so a dialog recreated by the system still has them.
		Bundle args = new Bundle();
		args.putSerializable("type", type);
		args.putString("emailVal", emailVal);
		setArguments(args);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		type = (PasswordResetType) getArguments().getSerializable("type");
		emailVal = getArguments().getString("emailVal");
		
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		View view = inflater.inflate(R.layout.fragment_password_reset_dialog, container);
		email = (EditText) view.findViewById(R.id.email);
		email.setText(emailVal != null ? emailVal : "");
		
		//password fields are shown only when resetting a known password
		if (type == PasswordResetType.RESET_DIALOG) {
			view.findViewById(R.id.oldPasswordTitle).setVisibility(View.VISIBLE);
			oldPassword = (EditText) view.findViewById(R.id.oldPassword);
			oldPassword.setVisibility(View.VISIBLE);
			
			view.findViewById(R.id.passwordTitle).setVisibility(View.VISIBLE);
			password = (EditText) view.findViewById(R.id.password);
			password.setVisibility(View.VISIBLE);	
		
			view.findViewById(R.id.confirmPasswordTitle).setVisibility(View.VISIBLE);
			confirmPassword = (EditText) view.findViewById(R.id.confirmPassword);
			confirmPassword.setVisibility(View.VISIBLE);	
		}
		
		Button resetPasswordBtn = (Button) view.findViewById(R.id.resetPasswordBtn);
		resetPasswordBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				HttpParams params = new HttpParams();
				params.put("email", email.getText().toString().trim());
				
				if (type == PasswordResetType.RESET_DIALOG) {
					params.put("oldPassword", PromoxUtils.md5(oldPassword.getText().toString().trim()));
					params.put("newPassword", PromoxUtils.md5(password.getText().toString().trim()));
				}
				
				if (validateForm()) {
					new AsyncPasswordReset(getActivity(), params)
						.execute(PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_SERVER_ADDRESS")
								+ PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_API_VERSION") + "/accounts/password/reset");
					dismiss();
				} else {
					focusView.requestFocus();
				}
			}
		});
		
		return view;
	}
	
	private boolean validateForm() {
		boolean success = true;
		focusView = null;
		
		//reset errors
		email.setError(null);
		if (type == PasswordResetType.RESET_DIALOG) {
			oldPassword.setError(null);
			password.setError(null);
			confirmPassword.setError(null);
		}
		
		//check required field
		if (TextUtils.isEmpty(email.getText().toString())) {
			email.setError(getString(R.string.error_field_required));
			focusView = focusView == null ? email : focusView;
			success =  false;
		}
		
		if (type == PasswordResetType.RESET_DIALOG) {
			if (TextUtils.isEmpty(oldPassword.getText().toString())) {
				oldPassword.setError(getString(R.string.error_field_required));
				focusView = focusView == null ? oldPassword : focusView;
				success =  false;
			}
			if (TextUtils.isEmpty(password.getText().toString())) {
				password.setError(getString(R.string.error_field_required));
				focusView = focusView == null ? password : focusView;
				success =  false;
			}
			if (TextUtils.isEmpty(confirmPassword.getText().toString())) {
				confirmPassword.setError(getString(R.string.error_field_required));
				focusView = focusView == null ? confirmPassword : focusView;
				success =  false;
			}
		}
		
		//check syntax fields
		if (success) {
			Matcher matcher = Constants.EMAIL_REGEX.matcher(email.getText().toString());
			if (!matcher.find()) {
				email.setError(getString(R.string.error_invalid_email_syntax));
				focusView = focusView == null ? email : focusView;
				success =  false;
			}
			
			if (type == PasswordResetType.RESET_DIALOG) {
				if (password.getText().toString().length() < 4) {
					password.setError(getString(R.string.error_password_constraints));
					focusView = focusView == null ? password : focusView;
					success =  false;
				}
				if (password.getText().toString().compareTo(confirmPassword.getText().toString()) != 0) {
					confirmPassword.setError(getString(R.string.error_password_confirm));
					focusView = focusView == null ? confirmPassword : focusView;
					success =  false;
				}
			}
		}
		
		return success;
	}
}
