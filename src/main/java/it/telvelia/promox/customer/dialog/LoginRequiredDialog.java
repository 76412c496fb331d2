/*
 * A DialogFragment that builds its own untitled window with a transparent background from
 * dialog_login_required and wires three buttons to it. The message lives in a plain field set by
 * setArguments(String) before the view is created. It is not in the arguments Bundle, so a
 * fragment re-created by the framework shows the default text. Login and sign-up are started for
 * result on the hosting activity, so their results reach that activity rather than this fragment;
 * each button then dismisses the dialog.
 */
package it.telvelia.promox.customer.dialog;

import android.app.DialogFragment;
import android.content.Intent;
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

import it.telvelia.promox.customer.LoginActivity;
import it.telvelia.promox.customer.R;
import it.telvelia.promox.customer.SignupActivity;
import it.telvelia.promox.customer.custom.Constants;

/**
 * Shown to guests on a feature that needs an account. Login starts LoginActivity with request
 * ACCESS_NEW and sign-up starts SignupActivity with request ACCESS_OK, both from the hosting activity.
 */
public class LoginRequiredDialog extends DialogFragment {

	private String msg;

	public static final LoginRequiredDialog newInstance(){
		return new LoginRequiredDialog();
	}

	/**
	 * Without a message the dialog shows account_login_required_msg.
	 */
	public void setArguments(String msg) {
		this.msg = msg;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// requestFeature must run before the dialog's content is set, which happens after this
		// method returns the view.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		View view = inflater.inflate(R.layout.dialog_login_required, container);
		TextView msgView = (TextView) view.findViewById(R.id.loginRequiredDialogTitle);
		msgView.setText(msg != null ? msg : getString(R.string.account_login_required_msg));

		Button loginBtn = (Button) view.findViewById(R.id.signInButton);
		loginBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The activity is started before dismiss; the request code lets the host tell a
				// login result from a sign-up result.
				getActivity().startActivityForResult(new Intent(getActivity(), LoginActivity.class), Constants.ACCESS_NEW);
				dismiss();
			}
		});

		Button signupBtn = (Button) view.findViewById(R.id.registration_button);
		signupBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().startActivityForResult(new Intent(getActivity(), SignupActivity.class), Constants.ACCESS_OK);
				dismiss();
			}
		});

		Button closeBtn = (Button) view.findViewById(R.id.cancelBtn);
		closeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		return view;
	}
}
