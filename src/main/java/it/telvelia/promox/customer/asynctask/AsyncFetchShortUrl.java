/*
 * Asks the server's urlShortener service, in the background, for a short form of the "url"
 * parameter and hands the returned id to the promo details screen. doInBackground checks the
 * parameters, builds the address from the manifest metadata and performs a GET with the activity's
 * auth token. onPostExecute reads "data.id" from an OK response. Any failure before that cancels
 * the task, which shows only a connection-error toast.
 */
package it.telvelia.promox.customer.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import it.telvelia.promox.customer.GenericActivity;
import it.telvelia.promox.customer.PromoListDetailsActivity;
import it.telvelia.promox.customer.R;
import it.telvelia.promox.customer.custom.JSONResponse;
import it.telvelia.promox.customer.custom.PromoxUtils;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.custom.http.HttpUtils;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFetchShortUrl extends AsyncTask<String, Void, JSONObject> {
    /** The Logger tag. */
    private static final String TAG = AsyncFetchShortUrl.class.getName();

    /** The application context. */
    private Context context;

    /** Http params. */
    private HttpParams params;

    /**
     * AsyncFetchShortUrl constructor
     *
     * @param context the application context
     * @param tParams   params to send to the server
     */
    public AsyncFetchShortUrl(Context context, HttpParams tParams) {
        this.context = context;
        this.params = tParams;
    }
    /**
     * Requests a short URL for the "url" parameter.
     *
     * @param url the service address
     * @return JSONObject the server response
     */
    @Override
    protected JSONObject doInBackground(String... url) {
        JSONObject response = null;
        try {
            if(params==null) {
                throw new Exception("params==null");
            }
            // A single parameter passes without inspection; with two or more, the "url" entry must
            // be present and non-empty or the task is cancelled.
            if(params.size()==1) {
                //ok
            } else {
                if (TextUtils.isEmpty(params.toSingleValueMap().get("url"))) {
                    throw new Exception("params without url");
                }
            }
            // Only the "url" value reaches the server, UTF-8 encoded into the query string; the
            // other parameters are not sent.
            String mainUrl =
                    PromoxUtils.getManifestMetadata(context, "PROMOX_SERVER_ADDRESS") +
                            PromoxUtils.getManifestMetadata(context, "PROMOX_API_VERSION") +

                            //STATIC PATH
                            "/urlShortener?url=" + URLEncoder.encode(String.valueOf(params.toSingleValueMap().get("url")), "UTF-8");
            // The context must be a GenericActivity; any other type throws ClassCastException,
            // which the catch below turns into a cancellation.
            response = new JSONObject(HttpUtils.doGet(mainUrl, ((GenericActivity)context).getAuthToken()));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so the toast
            // is the only visible result.
            cancel(true);
        }
        return response;
    }

    /**
     * Overrides the onPostExecute.
     *
     * @param tShortenerUrl the ShortenerUrl object
     */
    @Override
    protected void onPostExecute(JSONObject tShortenerUrl) {
        if(tShortenerUrl!=null) {
            try {
                String status = tShortenerUrl.getString("status");
                if (status.equalsIgnoreCase(JSONResponse.OK.toString())) {
                    // Any other context gets no link, and the response is dropped.
                    if(context instanceof PromoListDetailsActivity) {
                        JSONObject jsonObject = tShortenerUrl.getJSONObject("data");
                        String id = jsonObject.getString("id");
                        ((PromoListDetailsActivity)context).publishLink(id);
                    }
                } else {
                    // A non-OK status only logs. If "details" is absent, getString throws and the
                    // catch below logs that instead.
                    Log.e(getClass().getName(), "Status: " + status + ", Details: " + tShortenerUrl.getString("details"));
                }
            } catch (JSONException jse) {
                Log.e(TAG, jse.getMessage(), jse);
            }
        }
    }

    /**
     * Called when the task has been cancelled, e.g. if the server can't be reached.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        Toast.makeText(context, R.string.error_generic_server_connection, Toast.LENGTH_LONG).show();
    }
}
