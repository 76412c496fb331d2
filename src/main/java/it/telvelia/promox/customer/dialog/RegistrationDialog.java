package it.telvelia.promox.customer.dialog;

import android.app.DialogFragment;
import android.content.Context;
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

import it.telvelia.promox.customer.GenericActivity;
import it.telvelia.promox.customer.R;
import it.telvelia.promox.customer.asynctask.AsyncResendValidationLink;
import it.telvelia.promox.customer.custom.PromoxUtils;
import it.telvelia.promox.customer.custom.http.HttpParams;

public class RegistrationDialog extends DialogFragment {

	private Context context;
	private String msg;
	
	public static final RegistrationDialog newInstance(){
		return new RegistrationDialog();
	}
	
	public void setArguments(Context context, String msg) {
		// Kept in the argument Bundle, so a dialog recreated by the system still has it.
		Bundle args = new Bundle();
		args.putString("msg", msg);
		setArguments(args);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		context = getActivity();
		msg = getArguments().getString("msg");
		
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		View view = inflater.inflate(R.layout.dialog_registration, container);
		TextView msgView = (TextView) view.findViewById(R.id.msg);
		msgView.setText(msg);
		
		Button resendMailBtn = (Button) view.findViewById(R.id.sendMailBtn);
		resendMailBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE).getString(".email", "");
				HttpParams params = new HttpParams();
				params.put("email", email);
				new AsyncResendValidationLink(context, params)
					.execute(PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_SERVER_ADDRESS")
							+ PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_API_VERSION") + "/accounts/resendValidationLink");
				dismiss();
			}
		});
		
		Button okBtn = (Button) view.findViewById(R.id.registrationDlgOkBtn);
		okBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				((GenericActivity) context).finish();
			}
		});
		
		return view;
	}
}
