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
import android.widget.NumberPicker;

import it.telvelia.promox.customer.PromoListDetailsActivity;
import it.telvelia.promox.customer.R;
import it.telvelia.promox.customer.asynctask.AsyncSetLock;
import it.telvelia.promox.customer.custom.PromoxUtils;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.custom.view.TextViewEx;
import it.telvelia.promox.customer.entity.Promotion;

public class LockConfirmDialog extends DialogFragment {

	private PromoListDetailsActivity promotionDetailActivity = null;
	private Promotion tPromotion;
	private NumberPicker quantityLock;
	private int availableQty;
	private long userId;
	
	public static final LockConfirmDialog newInstance(){
		return new LockConfirmDialog();
	}
	
	public void setArguments (PromoListDetailsActivity promotionDetailActivity, Promotion tPromotion, long userId) {
		// Kept in the argument Bundle, so a dialog recreated by the system still has them.
		Bundle args = new Bundle();
		args.putSerializable("tPromotion", tPromotion);
		args.putLong("userId", userId);
		setArguments(args);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		promotionDetailActivity = (PromoListDetailsActivity) getActivity();
		tPromotion = (Promotion) getArguments().getSerializable("tPromotion");
		userId = getArguments().getLong("userId");
		availableQty = tPromotion.getStockAvailable();
		
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		View view = inflater.inflate(R.layout.fragment_lock_confirm_dialog, container);
		
		TextViewEx msgTxtView = (TextViewEx) view.findViewById(R.id.confirmlockDlgDisclaimer);
		msgTxtView.setText(getString(R.string.promo_lock_confirm_disclaimer), true);
		
		quantityLock = (NumberPicker) view.findViewById(R.id.confirmlockDlgNumberPicker);
		quantityLock.setMaxValue(availableQty);
		quantityLock.setMinValue(1);
		quantityLock.setValue(1);
		
		Button cancelBtn = (Button) view.findViewById(R.id.confirmLockDlgCancelBtn);
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		Button okBtn = (Button) view.findViewById(R.id.confirmLockDlgOkBtn);
		okBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = PromoxUtils.getManifestMetadata(promotionDetailActivity, "PROMOX_SERVER_ADDRESS")
						+ PromoxUtils.getManifestMetadata(promotionDetailActivity, "PROMOX_API_VERSION") + "/locks/setLock"; 
				
				HttpParams params = new HttpParams();
				params.put("accountId", Long.valueOf(userId));
				params.put("promotionId", tPromotion.getId());
				params.put("stockQty", Integer.valueOf(quantityLock.getValue()));
				new AsyncSetLock(promotionDetailActivity, params).execute(url);
				
				dismiss();
			}
		});
		return view;
	}
}
