package it.telvelia.promox.customer.asynctask;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import it.telvelia.promox.customer.GenericActivity;
import it.telvelia.promox.customer.R;
import it.telvelia.promox.customer.ShowFragmentActivity;
import it.telvelia.promox.customer.custom.Constants;
import it.telvelia.promox.customer.custom.JSONResponse;
import it.telvelia.promox.customer.custom.PromoxUtils;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.custom.http.HttpUtils;
import it.telvelia.promox.customer.dialog.GenericConfirmDialog;
import it.telvelia.promox.customer.entity.SalePoint;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches one sale point for a fragment. It then either offers to remove a deleted sale point or
 * opens the sale point's promotion list. The fragment's activity must be a GenericActivity, whose
 * auth token is sent with the request.
 */
public class AsyncFetchSalePoint extends AsyncTask<String, Void, JSONObject> {
    /**
     * The calling fragment
     */
    private Fragment context;

    /**
     * Http parameters
     */
    private HttpParams params;

    /**
     * Assigned when the deleted-sale-point dialog is built. The OK listener reads it only at click
     * time, and by then it has been set.
     */
    private GenericConfirmDialog confirmDialog;

    /**
     * The Logger tag
     */
    private static final String TAG = AsyncFetchSalePoint.class.getName();

    /**
     * AsyncFetchSalePoint constructor
     * @param context the context
     */
    public AsyncFetchSalePoint(Fragment context, HttpParams params) {
        this.context = context;
        this.params = params;
    }

    @Override
    protected JSONObject doInBackground(String... args) {
        JSONObject jsonObject = null;
        try {
            // args[0] is the service URL. Any failure here (network, cast, unparsable body)
            // cancels the task. onCancelled then runs instead of onPostExecute, so the null result
            // is never handled below.
            jsonObject = new JSONObject(HttpUtils.doGet(args[0], this.params, ((GenericActivity)context.getActivity()).getAuthToken()));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            cancel(true);
        }
        return jsonObject;
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        // A fragment detached while the request ran has no activity to show the sale point in.
        if (context.getActivity() == null) {
            return;
        }
        try {
            // A missing "status", "data" or "details" key throws JSONException and ends in the
            // catch below, which calls onCancelled.
            String status = jsonObject.getString("status");
            if (status.equalsIgnoreCase(JSONResponse.OK.toString())) {
                JSONObject jsonEntry = jsonObject.getJSONObject("data");
                final SalePoint salePoint = new SalePoint();
                salePoint.fromJSON(jsonEntry);
                // A status of -1 marks a deleted sale point
                if(salePoint.getStatus() == -1) {
                    View.OnClickListener okOnClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            JSONObject jsonLike = new JSONObject();
                            try {
                                // When no ".tUserId" is stored, -1 is sent as the accountId.
                                SharedPreferences settings = context.getActivity().getSharedPreferences("userdetails", Context.MODE_PRIVATE);
                                long accountId = settings.getLong(".tUserId", -1);
                                jsonLike.put("accountId", accountId);
                                jsonLike.put("salePointId", salePoint.getId());
                                new AsyncSalePointRemoveLike(context.getActivity(), jsonLike).execute(PromoxUtils.getManifestMetadata(context.getActivity(), "PROMOX_SERVER_ADDRESS")
                                    + PromoxUtils.getManifestMetadata(context.getActivity(), "PROMOX_API_VERSION") + "/salepoints/preferred/remove");
                                // The dialog closes only after the removal request has been
                                // started. If building the JSON fails, the dialog stays open.
                                confirmDialog.dismiss();
                            } catch (JSONException jse) {
                                Log.e(TAG, "Cannot create JSON object", jse);
                            }
                        }
                    };
                    confirmDialog = GenericConfirmDialog.newInstance();
                    // The title resource may hold HTML markup. fromHtml followed by toString keeps
                    // only its text.
                    confirmDialog.setArguments(R.layout.dialog_sale_point_preferred_confirm,
                            Html.fromHtml(context.getString(R.string.menu_sale_point_preferred_title)).toString(),
                            context.getString(R.string.error_sale_point_preferred_deleted_confirm_message, salePoint.getDenomination()),
                            okOnClickListener,context.getString(R.string.common_ok_btn),context.getString(R.string.common_cancel_btn)
                    );
                    confirmDialog.show(context.getFragmentManager(),"dialod_sale_point_preferred_confirm");
                } else {
                    Intent intent = new Intent(context.getActivity(), ShowFragmentActivity.class);
                    //Put the SalePoint object
                    intent.putExtra(".salePoint",salePoint);
                    // profile is fixed at 2, so the premium promo list is opened with request code
                    // SALE_POINT_PREMIUM. The request code tells the activity's onActivityResult which screen
                    // returned.
                    int profile = 2;
                    switch (profile) {
                        case 1:
                            //Put the fragment type
                            intent.putExtra("fragmentTag", ShowFragmentActivity.FragmentType.SALE_POINT_PROMO_LIST);
                            // Start the new activity waiting for a result
                            context.getActivity().startActivityForResult(intent, Constants.SALE_POINT_BASE);
                            break;
                        case 2:
                            //Put the fragment type
                            intent.putExtra("fragmentTag", ShowFragmentActivity.FragmentType.SALE_POINT_PREMIUM_PROMO_LIST);
                            // Start the new activity waiting for a result
                            context.getActivity().startActivityForResult(intent, Constants.SALE_POINT_PREMIUM);
                            break;
                    }
                }
            } else {
                Log.e(TAG, "Status: " + status + ", Details: " + jsonObject.getString("details"));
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
        // Reports the failure straight to the fragment with request and result code ERROR_SERVER_CONNECTION and no
        // Intent, so that handler must accept null data.
        context.onActivityResult(Constants.ERROR_SERVER_CONNECTION,Constants.ERROR_SERVER_CONNECTION,null);
    }
}
