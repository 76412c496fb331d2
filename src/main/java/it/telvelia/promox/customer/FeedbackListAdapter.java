/*
 * Feeds a list view with one row per Feedback. A row is inflated from adapter_feedback_list only
 * when no recycled view is offered, and its three child views are cached in a ViewHolder kept as
 * the row's tag. getView writes a header from the promotion title and insertion date, the star
 * rating from the score, and either the note or a no-content string. setFeedbackList swaps the
 * backing list, and getCount treats a null list as empty.
 */
package it.telvelia.promox.customer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import it.telvelia.promox.customer.entity.Feedback;

import java.text.DateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Rows of a shop's feedback list: promotion title and date, score stars and note.
 */
public class FeedbackListAdapter extends BaseAdapter {
	private List<Feedback> feedbackList;
	private Context context;

	/**
	 * The list may be null until setFeedbackList is called.
	 */
	public FeedbackListAdapter(Context context, List<Feedback> feedbackList) {
		this.context = context;
		this.feedbackList = feedbackList;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows, so the list view asks for no items until a list is
		// supplied.
		return feedbackList == null ? 0 : feedbackList.size();
	}

	@Override
	public Feedback getItem(int position) {
		return feedbackList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so it names a slot rather than a particular Feedback.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a fresh row pays for inflation and findViewById; a recycled row hands back its
		// cached holder from the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_feedback_list, parent, false);
			holder = new ViewHolder();
			holder.feedbackMsg = (TextView) convertView.findViewById(R.id.feedbackMsg);
			holder.ratingBar = (RatingBar) convertView.findViewById(R.id.ratingBar);
			holder.feedbackNote = (TextView) convertView.findViewById(R.id.feedbackNote);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Feedback feedback = getItem(position);
		// Title and date are each shown only when the server sent them.
		String msg = feedback.getPromotionTitle() != null ? feedback.getPromotionTitle() : "";
		if (feedback.getInsTimestamp() != null) {
			DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
			// With the title "Sale" the text becomes "Sale - " followed by the long date. Without
			// a title it is only the date, and with neither it stays empty.
			msg = msg.isEmpty() ? dateFormatter.format(feedback.getInsTimestamp()) : msg + " - " + dateFormatter.format(feedback.getInsTimestamp());
		}
		holder.feedbackMsg.setText(msg);
		// intValue drops any fractional part of the score before it reaches the bar.
		holder.ratingBar.setRating(feedback.getScore().intValue());
		if (feedback.getNote().isEmpty()) {
			holder.feedbackNote.setText(context.getString(R.string.feedback_no_content));
		} else {
			holder.feedbackNote.setText(context.getString(R.string.feedback_content, feedback.getNote()));
		}
		return convertView;
	}

	public void setFeedbackList(List<Feedback> feedbackList) {
		this.feedbackList = feedbackList;
	}

	private static class ViewHolder {
		TextView feedbackMsg;
		RatingBar ratingBar;
		TextView feedbackNote;
	}
}
