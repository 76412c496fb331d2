/*
 * Does the same short-URL request as the AsyncTask version, but through OkHttp and without an auth
 * token. execute validates the parameters and builds the urlShortener address on the calling
 * thread, then enqueues a GET on a fresh client. The callback reads "data.id" and passes it to
 * PromoListDetailsActivity.publishLink. Errors before enqueueing show a toast directly, while
 * errors in the callback go through showConnectionError, which moves the toast to the main thread.
 */
package it.telvelia.promox.customer.asynctask;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import it.telvelia.promox.customer.PromoListDetailsActivity;
import it.telvelia.promox.customer.R;
import it.telvelia.promox.customer.custom.PromoxUtils;
import it.telvelia.promox.customer.custom.http.HttpParams;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONObject;

public class AsyncFetchShortUrlOkhttp {
    /** The Logger tag. */
    private static final String TAG = AsyncFetchShortUrlOkhttp.class.getName();

    /** The application context. */
    private Context context;

    /** Http params. */
    private HttpParams params;

    /**
     * AsyncFetchShortUrlOkhttp constructor
     *
     * @param context the application context
     * @param tParams   params to send to the server
     */
    public AsyncFetchShortUrlOkhttp(Context context, HttpParams tParams) {
        this.context = context;
        this.params = tParams;
    }

    public void execute() {
        try {
            if(params==null) {
                throw new Exception("params==null");
            }
            // Read before the size check so the same value serves the check and the query string.
            // With a single parameter that is not "url", this is null, URLEncoder.encode below
            // throws NullPointerException, and the outer catch shows the toast.
            String url = params.toSingleValueMap().get("url");
            if(params.size()==1) {
                //ok
            } else {
                    if (TextUtils.isEmpty(url)) {
                        throw new Exception("params without url");
                    }
            }
            String mainUrl =
                    PromoxUtils.getManifestMetadata(context, "PROMOX_SERVER_ADDRESS") +
                            PromoxUtils.getManifestMetadata(context, "PROMOX_API_VERSION") +

                            //STATIC PATH
                            "/urlShortener?url=" + URLEncoder.encode(url,"UTF-8");

            /*
                Do Get
             */
            OkHttpClient okHttpClient = getOkHttpClient();
            // No authorization header or other parameters are added, so the server sees only the
            // encoded url.
            Request request = new Request.Builder()
                    .url(mainUrl)
                    .build();
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    // Network errors and timeouts set in getOkHttpClient arrive here on an OkHttp
                    // thread, hence the toast is posted rather than shown.
                    Log.e(TAG, e.getMessage(), e);
                    showConnectionError();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A non-2xx response is closed and thrown here without any toast.
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new IOException("Unexpected code " + response);
                    }
                    ResponseBody body = response.body();
                    try {
                        // string() reads the whole body and closes it. The "status" field is not
                        // checked, so a reply without "data" throws JSONException and shows the
                        // toast.
                        String resultValue = body.string();
                        if (TextUtils.isEmpty(resultValue)) {
                            throw new IOException("void JSON");
                        }
                        JSONObject tShortenerUrl = new JSONObject(resultValue);
                        if(context instanceof PromoListDetailsActivity) {
                            JSONObject jsonObject = tShortenerUrl.getJSONObject("data");
                            // publishLink is called on OkHttp's background thread, not on the main
                            // thread.
                            String id = jsonObject.getString("id");
                            ((PromoListDetailsActivity)context).publishLink(id);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                        showConnectionError();
                        // After the toast is posted, the failure is rethrown as IOException,
                        // carrying the original message or a fixed one when that message is empty.
                        throw new IOException(!TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : "onRespoce Error");
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // Validation and encoding failures land here on the caller's thread, where the Toast
            // is shown directly.
            Toast.makeText(context, R.string.error_generic_server_connection, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the connection error toast on the main thread,
     * since the OkHttp callbacks run on a background thread.
     */
    private void showConnectionError() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, R.string.error_generic_server_connection, Toast.LENGTH_LONG).show();
            }
        });
    }

    @NonNull
    private OkHttpClient getOkHttpClient() {
        // A new client, with its own connection pool and threads, is built for every execute call.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        // As a network interceptor, the BASIC logger records the request and response lines
        // actually sent over the wire, without headers or bodies.
        builder.networkInterceptors().add(httpLoggingInterceptor);
        // A connect or write that takes over 10 seconds, or a read gap over 20 seconds, fails the
        // call into onFailure.
        return builder
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
    }
}
