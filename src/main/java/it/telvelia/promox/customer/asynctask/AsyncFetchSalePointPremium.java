package it.telvelia.promox.customer.asynctask;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import it.telvelia.promox.customer.GenericActivity;
import it.telvelia.promox.customer.PromoxMainActivity;
import it.telvelia.promox.customer.R;
import it.telvelia.promox.customer.ShowFragmentActivity;
import it.telvelia.promox.customer.custom.Constants;
import it.telvelia.promox.customer.custom.JSONResponse;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.custom.http.HttpUtils;
import it.telvelia.promox.customer.dialog.GenericInfoDialog;
import it.telvelia.promox.customer.entity.SalePoint;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a premium {@link SalePoint}.
 */
public class AsyncFetchSalePointPremium extends AsyncTask<String, Void, JSONObject> {
    /**
     * The application context
     */
    private Context context;

    /**
     * Http parameters
     */
    private HttpParams params;


    /**
     * The Logger tag
     */
    private static final String TAG = AsyncFetchSalePointPremium.class.getName();

    /**
     * AsyncFetchSalePointPremium constructor
     * @param context the context
     * @param params the params
     */
    public AsyncFetchSalePointPremium(Context context, HttpParams params) {
        this.context = context;
        this.params = params;
    }

    @Override
    protected JSONObject doInBackground(String... args) {
        JSONObject jsonObject = null;
        try {
            // context must be a GenericActivity; it is cast again in onPostExecute and
            // onCancelled. Any failure here cancels the task.
            jsonObject = new JSONObject(HttpUtils.doGet(args[0], this.params, ((GenericActivity)context).getAuthToken()));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            cancel(true);
        }
        return jsonObject;
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        // The result is null only when doInBackground failed, and in that case the task was
        // cancelled.
        if(jsonObject!=null) {
            try {
                String status = jsonObject.getString("status");
                if (status.equalsIgnoreCase(JSONResponse.OK.toString())) {
                    JSONObject jsonEntry = jsonObject.getJSONObject("data");
                    SalePoint salePoint = new SalePoint();
                    salePoint.fromJSON(jsonEntry);
                    // A status of -1 marks a deleted sale point
                    if(salePoint.getStatus() == -1) {
                        // Tells the main activity, using request code SALE_POINT_PREMIUM, as if the premium
                        // promo list had returned. This happens before the deleted message is
                        // shown.
                        if(context instanceof PromoxMainActivity) {
                            ((PromoxMainActivity)context).onActivityResult(Constants.SALE_POINT_PREMIUM,Constants.SALE_POINT_PREMIUM,null);
                        }
                        // For a deleted sale point only an info dialog is shown; no screen is
                        // opened.
                        String message = context.getString(R.string.error_sale_point_premium_deleted);
                        GenericInfoDialog infoDialog = GenericInfoDialog.newInstance();
                        infoDialog.setArguments(R.layout.dialog_info_generic,message);
                        infoDialog.show(((GenericActivity)context).getFragmentManager(),"dialod_sale_point_premium_deleted");
                    } else {
                        //PremiumPromo
                        Intent intent = new Intent(context, ShowFragmentActivity.class);
                        //Put the SalePoint object
                        intent.putExtra(".salePoint", salePoint);
                        //Put the fragment type
                        intent.putExtra("fragmentTag", ShowFragmentActivity.FragmentType.SALE_POINT_PREMIUM_PROMO_LIST);
                        // Start the new activity waiting for a result
                        ((GenericActivity)context).startActivityForResult(intent, Constants.SALE_POINT_PREMIUM);
                    }
                } else {
                    Log.e(TAG, "Status: " + status + ", Details: " + jsonObject.getString("details"));
                }
            } catch (JSONException jsone) {
                Log.e(TAG, jsone.getMessage(), jsone);
                onCancelled();
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // On failure the toast is shown, then the activity is notified with request and result
        // code ERROR_SERVER_CONNECTION and null data.
        Toast.makeText(context, R.string.error_generic_server_connection, Toast.LENGTH_LONG).show();
        ((GenericActivity)context).onActivityResult(Constants.ERROR_SERVER_CONNECTION,Constants.ERROR_SERVER_CONNECTION,null);
    }
}
