package it.telvelia.promox.customer.asynctask;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import it.telvelia.promox.customer.GenericActivity;
import it.telvelia.promox.customer.R;
import it.telvelia.promox.customer.custom.JSONResponse;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.custom.http.HttpUtils;
import it.telvelia.promox.customer.dialog.FeedbackShopListDialog;
import it.telvelia.promox.customer.entity.Feedback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class fetches the list of all Shop {@link Feedback}.
 */
public class AsyncFetchShopFeedbackList extends AsyncTask<String, Void, List<Feedback> > {

    /** The Logger tag. */
    private static final String TAG = AsyncFetchShopFeedbackList.class.getName();

    /** The dialog. */
    private FeedbackShopListDialog context;

    /** Http parameters. */
    private HttpParams params;

    /**
     * AsyncFetchShopFeedbackList constructor
     *
     * @param context the dialog
     * @param tParams   params to send to the server
     */
    public AsyncFetchShopFeedbackList(FeedbackShopListDialog context, HttpParams tParams) {
        this.context = context;
        this.params = tParams;
    }

    @Override
    protected List<Feedback> doInBackground(String... url) {
        // Starts empty, so a non-OK status delivers an empty list rather than null.
        List<Feedback> feedbackList = new ArrayList<>();
        try {
            // context is a dialog fragment, and its activity must be a GenericActivity to supply
            // the token.
            JSONObject jsonObject = new JSONObject(HttpUtils.doGet(url[0], this.params, ((GenericActivity)context.getActivity()).getAuthToken()));
            String status = jsonObject.getString("status");
            if(status.equalsIgnoreCase(JSONResponse.OK.toString())) {
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                Log.i(getClass().getName(), "Number of entries " + jsonArray.length());
                //Iterate the entire array.
                for (int i = 0; i < jsonArray.length(); i++) {
                    //Get the object.
                    JSONObject jsonEntry = jsonArray.getJSONObject(i);
                    //Create the Feedback object.
                    Feedback feedback = new Feedback();
                    feedback.fromJSON(jsonEntry);
                    feedbackList.add(feedback);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(),e );
            // Once cancelled, onPostExecute is skipped, so a partly filled list never reaches the
            // dialog.
            cancel(true);
        }
        return feedbackList;
    }

    /**
     * Update feedback list
     * @param result list of feedback
     */
    @Override
    protected void onPostExecute(List<Feedback> result){
        context.setFeedbackList(result);
    }

    /**
     * Called when the task has been cancelled, e.g. if the server can't be reached.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        // On failure the dialog is closed after the toast instead of being left empty. A dialog
        // detached meanwhile has no activity to show the toast in, nor a manager to dismiss it.
        if (context.getActivity() != null) {
            Toast.makeText(context.getActivity(), R.string.error_generic_server_connection, Toast.LENGTH_LONG).show();
            context.dismiss();
        }
    }
}
