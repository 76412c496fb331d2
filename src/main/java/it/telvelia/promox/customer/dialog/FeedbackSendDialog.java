/*
 * Collects a star rating and a note for one locked promotion and posts them as JSON to the
 * server's feedback endpoint. The caller stores lockId and promoTitle through setArguments before
 * showing the dialog, and onCreateView reads them back, builds the view and wires the listeners.
 * The text watcher and the rating listener share the score and note fields, and both recompute
 * whether the send button is enabled, so a change to either input re-checks the same rule: a score
 * below 5 needs a note. A spinner of preset phrases fills the note field, which in turn triggers
 * the text watcher. Sending and cancelling both dismiss the dialog.
 */
package it.telvelia.promox.customer.dialog;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import it.telvelia.promox.customer.R;
import it.telvelia.promox.customer.asynctask.AsyncSendFeedback;
import it.telvelia.promox.customer.custom.PromoxUtils;
import it.telvelia.promox.customer.custom.adapter.NothingSelectedSpinnerAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackSendDialog extends DialogFragment {
	
	private final static String TAG = FeedbackSendDialog.class.getName();
	
	private long lockId;
	private String promoTitle;
	
	private EditText noteText;
	private RatingBar ratingBar;
	private Button sendBtn;
	
	/**
	 * Rating as a whole number, because the cast truncates: 3.5 stars becomes 3. Only the text
	 * watcher and the send button update it.
	 */
	private int score;
	/**
	 * Last note text seen by either listener. This is what gets sent, not a fresh read of the
	 * field.
	 */
	private String note;
	
	
	
	public FeedbackSendDialog() {
		super();
		this.score = 0;
	}

	public static final FeedbackSendDialog newInstance() {
		return new FeedbackSendDialog();
	}
	
	/**
	 * Values live in the fragment's argument Bundle, so a dialog recreated by the system keeps
	 * them. Call this before the dialog is shown, because onCreateView reads them back.
	 */
	public void setArguments(final long lockId, final String promoTitle) {
		Bundle args = new Bundle();
		args.putLong("lockId", lockId);
		args.putString("promoTitle", promoTitle);
		setArguments(args);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	// Missing keys give 0 for lockId and null for the title, following Bundle defaults.
    	lockId = getArguments().getLong("lockId");
    	promoTitle = getArguments().getString("promoTitle");
    	
        // The title bar is removed and the window background made transparent, so only the
        // inflated layout's own shape shows.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		final View view = inflater.inflate(R.layout.dialog_feedback_send, container);
		
		final TextView promoTitleText = (TextView) view.findViewById(R.id.promoTitle);
		promoTitleText.setText(promoTitle);
		
		noteText = (EditText) view.findViewById(R.id.note);
		noteText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
				
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
				note = noteText.getText().toString();
				// ratingBar is assigned further down, but this callback only runs on later text
				// changes, by which time it is set.
				score = (int) ratingBar.getRating();
				
				// Scores 1 to 4 need a non-empty note, and a score of 0 blocks sending with a
				// 'score required' error. A score of 5 matches neither branch, so the button keeps
				// whatever state the rating listener last gave it.
				if(score > 0 && score < 5) {
					if(!TextUtils.isEmpty(note)) {
						noteText.setError(null);
						sendBtn.setEnabled(true);
						sendBtn.setBackgroundResource(R.drawable.btn_history_solid);
					} else {
						sendBtn.setEnabled(false);
						sendBtn.setBackgroundResource(R.drawable.btn_generic_disabled_solid);
						noteText.setError(getActivity().getString(R.string.feedback_note_required));
						noteText.requestFocus();
					}
				} else if(score == 0) {
					sendBtn.setEnabled(false);
					sendBtn.setBackgroundResource(R.drawable.btn_generic_disabled_solid);
					noteText.setError(getActivity().getString(R.string.feedback_score_required));
					noteText.requestFocus();
				}
			}
		});
		
		ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
		ratingBar.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar arg0, float rating, boolean arg2) {
				
				note = noteText.getText().toString();
				
				// Same rule as the text watcher, plus an else branch: 5 stars enables sending even
				// with an empty note. Example: 4 stars with an empty note disables send and shows
				// the note error; moving to 5 stars clears the error and enables send.
				if(rating > 0 && rating < 5) {
					if(!TextUtils.isEmpty(note)) {
						noteText.setError(null);
						sendBtn.setEnabled(true);
						sendBtn.setBackgroundResource(R.drawable.btn_history_solid);
					} else {
						sendBtn.setEnabled(false);
						sendBtn.setBackgroundResource(R.drawable.btn_generic_disabled_solid);
						noteText.setError(getActivity().getString(R.string.feedback_note_required));
						noteText.requestFocus();
					}
				} else if(rating == 0) {
					sendBtn.setEnabled(false);
					sendBtn.setBackgroundResource(R.drawable.btn_generic_disabled_solid);
					noteText.setError(getActivity().getString(R.string.feedback_score_required));
					noteText.requestFocus();
				} else {
					sendBtn.setEnabled(true);
					sendBtn.setBackgroundResource(R.drawable.btn_history_solid);
					noteText.setError(null);
				}
					
					
			}
		});
		
		Spinner feedbackSpinner = (Spinner) view.findViewById(R.id.feedbackSpinner);
		// Create an ArrayAdapter using the string array and a default spinner layout
		ArrayAdapter<CharSequence> spinnerArrayAdapter = ArrayAdapter.createFromResource(getDialog().getContext(), R.array.feedback_choice_list, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		// Apply the adapter to the spinner
		feedbackSpinner.setAdapter(new NothingSelectedSpinnerAdapter(spinnerArrayAdapter,  R.layout.spinner_feedback_dropdown_item, getDialog().getContext()));
		feedbackSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Position 0 is skipped. Any later pick overwrites the note with the item's text,
				// and that setText fires the text watcher, which re-checks the send button.
				if(pos > 0)
					noteText.setText((String)parent.getAdapter().getItem(pos));				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		
		final Button cancelBtn =  (Button) view.findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		sendBtn = (Button) view.findViewById(R.id.sendBtn);
		// Stays disabled until one of the listeners finds a valid score and note pair.
		sendBtn.setEnabled(false);
		sendBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				try {
					// The rating listener never writes score, so it is re-read here to match the
					// stars currently shown.
					score = (int) ratingBar.getRating();

					JSONObject toSend = new JSONObject();
					toSend.put("lockId", lockId);
					toSend.put("score", score);
					toSend.put("note", note);
					
					// URL is built from the server address and API version in the manifest
					// metadata, then the feedback path with lockId as a query parameter. The same
					// lockId also goes in the JSON body.
					new AsyncSendFeedback(getActivity(), toSend).execute(PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_SERVER_ADDRESS") + PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_API_VERSION") + "/feedbacks/setFeedbackAsCustomer?id=" + lockId);
					
				} catch (JSONException jse) {
					Log.e(TAG, "Cannot create JSON object", jse);
				} finally {
					// Runs in finally, so the dialog closes even when building the JSON fails and
					// nothing is sent.
					dismiss();
				}
			}
		});
		
		return view;
    }
}
