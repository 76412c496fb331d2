package it.telvelia.promox.customer.asynctask;

import android.app.Fragment;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import it.telvelia.promox.customer.GenericActivity;
import it.telvelia.promox.customer.R;
import it.telvelia.promox.customer.SalePointPremiumPromoListFragment;
import it.telvelia.promox.customer.SalePointPromoListFragment;
import it.telvelia.promox.customer.custom.Constants;
import it.telvelia.promox.customer.custom.JSONResponse;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.custom.http.HttpUtils;
import it.telvelia.promox.customer.entity.Promotion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class fetches the list of all {@link Promotion}
 * of a specific sale point.
 */
public class AsyncFetchSalePointPromotionList extends AsyncTask<String, Void, List<Promotion>> {

    /** The Logger tag. */
    private final String TAG = AsyncFetchSalePointPromotionList.class.getName();

    /** The calling fragment. */
    private Fragment context;

    /** Http parameters. */
    private HttpParams params;
    /** Details. */
    private String details;

    /**
     * AsyncFetchSalePointPromotionList constructor.
     * <p>
     *
     * @param context the context
     * @param tParams the parameters to send to the service
     */
    public AsyncFetchSalePointPromotionList(Fragment context, HttpParams tParams) {
        this.context = context;
        this.params = tParams;
    }

    /**
     * Overrides the business logic.
     * <p>
     *
     * @param url the service address
     * @return the list of promotions
     */
    @Override
    protected List<Promotion> doInBackground(String... url) {
        // Stays null unless the status is OK. Any other status cancels the task, so onPostExecute
        // delivers nothing.
        List<Promotion> tPromotionList = null;
        // details is written on the worker thread and read in onPostExecute. AsyncTask makes
        // fields set in doInBackground visible to its callbacks. valueOf needs the exact constant
        // name, unlike the equalsIgnoreCase checks elsewhere. So a status such as "ok", or an
        // unknown one, throws and cancels the task.
        try {
            /* Make the request and create JSON object from the string returned. */
            JSONObject jsonResponseObject = new JSONObject(HttpUtils.doGet(url[0], this.params, ((GenericActivity)context.getActivity()).getAuthToken()));
            /* Fetch the status from the response. */
            String status = jsonResponseObject.getString("status");
            /* Fetch the details from the response, if any. */
            details = !jsonResponseObject.isNull("details") ? jsonResponseObject.getString("details") : null;
            /* Convert the status to common constant. */
            JSONResponse jsonResponse = JSONResponse.valueOf(status);

            /* If status is OK set the promotion list. */
            if (jsonResponse == JSONResponse.OK) {
                // An OK status with an empty "data" array gives an empty, non-null list, which is
                // still delivered.
                tPromotionList = new ArrayList<>();
                /* Fetch data as JSON array. */
                JSONArray jsonArray = jsonResponseObject.getJSONArray("data");
                Log.i(getClass().getName(), "Number of entries " + jsonArray.length());
                /* Iterate the entire array. */
                for (int i = 0; i < jsonArray.length(); i++) {
                    /* Get the object. */
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    /* Create the Promotion object. */
                    Promotion tPromotion = new Promotion();
                    /* Set Promotion attributes from the JSON object. */
                    tPromotion.fromJSON(jsonObject);
                    /* Add the promotion to list. */
                    tPromotionList.add(tPromotion);
                }
            } else {
                // If the "details" key is missing, getString throws here and the task is
                // cancelled. Either way it is cancelled, so onCancelled tells the fragment of the
                // failure.
                Log.e(TAG, "Status: " + status + ", Details: " + jsonResponseObject.getString("details"));
                cancel(true);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // Once cancelled, onCancelled runs instead of onPostExecute, whatever is returned.
            cancel(true);
        }
        return tPromotionList;
    }

    /**
     * Overrides the onPostExecute.
     *
     * @param result the promotion list
     */
    @Override
    protected void onPostExecute(List<Promotion> result) {
        // Only the free and premium promo list fragments receive the result.
        if (result != null) {
            if(context instanceof SalePointPromoListFragment) {
                //FREE
                ((SalePointPromoListFragment) context).setPromotionList(result, details);
            } else {
                //PREMIUM
                if(context instanceof SalePointPremiumPromoListFragment) {
                    ((SalePointPremiumPromoListFragment) context).setPromotionList(result, details);
                }
            }
        }
    }

    /**
     * Called when the task has been cancelled, e.g. if the server can't be reached.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        // A fragment detached meanwhile has no activity to show the toast in.
        if (context.getActivity() != null) {
            Toast.makeText(context.getActivity(), R.string.error_generic_server_connection, Toast.LENGTH_LONG).show();
        }
        // The failure is reported with request and result code ERROR_SERVER_CONNECTION and null data, so the handler
        // must accept null.
        context.onActivityResult(Constants.ERROR_SERVER_CONNECTION,Constants.ERROR_SERVER_CONNECTION,null);
    }
}
