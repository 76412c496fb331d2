package it.telvelia.promox.customer.asynctask;

import android.app.Fragment;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import it.telvelia.promox.customer.GenericActivity;
import it.telvelia.promox.customer.R;
import it.telvelia.promox.customer.SalePointPreferredListFragment;
import it.telvelia.promox.customer.SalePointPremiumListFragment;
import it.telvelia.promox.customer.custom.Constants;
import it.telvelia.promox.customer.custom.JSONResponse;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.custom.http.HttpUtils;
import it.telvelia.promox.customer.entity.SalePoint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a list of sale points and hands it to a preferred or premium list fragment. Any other
 * fragment type receives nothing.
 */
public class AsyncFetchSalePointList extends AsyncTask<String, Void, JSONObject> {
    /**
     * The calling fragment
     */
    private Fragment context;

    /**
     * Http parameters
     */
    private HttpParams params;

    /**
     * The Logger tag
     */
    private static final String TAG = AsyncFetchSalePointList.class.getName();

    /**
     * AsyncFetchSalePointList constructor
     * @param context the context
     */
    public AsyncFetchSalePointList(Fragment context, HttpParams params) {
        this.context = context;
        this.params = params;
    }

    @Override
    protected JSONObject doInBackground(String... args) {
        JSONObject jsonObject = null;
        try {
            // args[0] is the service URL. Any failure cancels the task, so onPostExecute only ever
            // sees a parsed response.
            jsonObject = new JSONObject(HttpUtils.doGet(args[0], this.params, ((GenericActivity)context.getActivity()).getAuthToken()));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            cancel(true);
        }
        return jsonObject;
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        try {
            String status = jsonObject.getString("status");
            if (status.equalsIgnoreCase(JSONResponse.OK.toString())) {
                List<SalePoint> salePointList = new ArrayList<>();
                /* Fetch data as JSON array. */
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                int dataDimension = jsonArray.length();
                // details stays null unless the list is empty and the response has a non-null
                // "details" value. For example, 3 entries are delivered with null details.
                String details = null;
                Log.i(getClass().getName(), "Number of entries " + dataDimension);
                if(dataDimension>0) {
                    for (int jsonIndex = 0; jsonIndex < dataDimension; jsonIndex++) {
                        JSONObject jsonEntry = jsonArray.getJSONObject(jsonIndex);
                        SalePoint salePoint = new SalePoint();
                        salePoint.fromJSON(jsonEntry);
                        salePointList.add(salePoint);
                    }
                } else {
                    if (!jsonObject.isNull("details")) {
                        details = jsonObject.getString("details");
                    }
                }
                // Both fragment types get the same arguments, including an empty list when there
                // are zero entries. A preferred list detached while the request ran gets nothing,
                // as it needs its activity.
                if(context instanceof SalePointPreferredListFragment && context.getActivity() != null) {
                    ((SalePointPreferredListFragment) context).setSalePointList(salePointList,details);
                } else {
                    if(context instanceof SalePointPremiumListFragment) {
                        ((SalePointPremiumListFragment) context).setSalePointList(salePointList, details);
                    }
                }
            } else {
                // If "details" is absent, getString throws and the catch runs instead of this log.
                // Either way onCancelled tells the fragment of the failure.
                Log.e(TAG, "Status: " + status + ", Details: " + jsonObject.getString("details"));
                onCancelled();
            }
        } catch (JSONException jsone) {
            Log.e(TAG, jsone.getMessage(), jsone);
            onCancelled();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // A fragment detached meanwhile has no activity to show the toast in.
        if (context.getActivity() != null) {
            Toast.makeText(context.getActivity(), R.string.error_generic_server_connection, Toast.LENGTH_LONG).show();
        }
        context.onActivityResult(Constants.ERROR_SERVER_CONNECTION,Constants.ERROR_SERVER_CONNECTION,null);
    }
}
