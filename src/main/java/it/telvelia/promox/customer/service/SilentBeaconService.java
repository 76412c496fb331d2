/*
 * Runs a sticky background service that ranges beacons of one fixed UUID and, for each beacon not
 * already remembered, asks the server about it once. Binding in onCreate leads to
 * onBeaconServiceConnect, which installs the range callback and then starts ranging; onDestroy
 * releases the binding. Seen beacons are kept as major+minor strings in a JSON array in the
 * userdetails preferences, read by getStringArrayPref, pruned by syncStringArray and written by
 * setStringArrayPref, so a beacon triggers a new fetch only after it has dropped out of that
 * stored list.
 */
package it.telvelia.promox.customer.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import it.telvelia.promox.customer.asynctask.AsyncFetchByIBeaconId;
import it.telvelia.promox.customer.custom.PromoxUtils;
import it.telvelia.promox.customer.custom.http.HttpParams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;

/**
 * This {@link Service} scan for BLE devices and notify locally new findings.
 */
public class SilentBeaconService extends Service implements BeaconConsumer {

    private static final String TAG = SilentBeaconService.class.getSimpleName();
    private BeaconManager beaconManager;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logToDisplay("Service started");
        // START_STICKY asks the system to recreate the service after it is killed, so ranging
        // resumes.
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Create the Beacon Manager
        beaconManager = BeaconManager.getInstanceForApplication(this);
        // Binding completes asynchronously; ranging can start only once onBeaconServiceConnect is
        // called.
        beaconManager.bind(this);
    }

    @Override
    public void onDestroy() {
        // Releases the binding made in onCreate.
        beaconManager.unbind(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can start this service but not bind to it.
        return null;
    }

    @Override
    public void onBeaconServiceConnect() {
        beaconManager.setRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                // An empty sample leaves the stored list untouched, so a gap in detection does not
                // forget beacons already handled.
                if (beacons.size() != 0) {
                    //Get stored beacons, sync them and store again
                    ArrayList<String> prefBeaconArray = getStringArrayPref();
                    if (!prefBeaconArray.isEmpty()) {
                        // Only a non-empty stored list needs pruning against this sample.
                        prefBeaconArray = syncStringArray(beacons, prefBeaconArray);
                    }
                    for (Beacon beacon : beacons) {
                        // The key joins major and minor only; major 12 and minor 7 give "127".
                        String uid = beacon.getId2().toString() + beacon.getId3().toString();
                        if (!prefBeaconArray.contains(uid)) {
                            logToDisplay("UUID  : " + beacon.getId1() + " " + ",Major : " + beacon.getId2() + " ,Minor : " + beacon.getId3());
                            prefBeaconArray.add(uid);
                            // The list is saved before the fetch, so the same beacon in a later
                            // sample is already known and is not fetched again.
                            setStringArrayPref(prefBeaconArray);
                            sendNotification(uid);
                        }
                    }
                }
            }
        });
        try {
            // Major and minor are null, so the region matches every beacon carrying this UUID.
            beaconManager.startRangingBeaconsInRegion(new Region(TAG, Identifier.fromUuid(UUID.fromString("106c966c-df79-418f-8898-0d45b71380d3")), null, null));
        } catch (RemoteException e) {
            // Falls back to the exception class name when there is no message, since the log call
            // needs a message string.
            Log.e(TAG, e.getLocalizedMessage() == null ? RemoteException.class.getSimpleName() : e.getLocalizedMessage());
        }

    }

    private void logToDisplay(final String line) {
        Log.d(TAG, line);
    }

    private void sendNotification(String iBeaconId) {
        SharedPreferences userSettings = getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        // -1 is sent when no user id has been stored.
        Long accountId = userSettings.getLong(".tUserId", -1);
        HttpParams params = new HttpParams();
        params.put("iBeaconId", iBeaconId);
        params.put("accountId", accountId);
        // The URL is the server address plus API version from manifest metadata, followed by the
        // lookup path.
        new AsyncFetchByIBeaconId(this, params)
                .execute(new String[]{PromoxUtils.getManifestMetadata(this, "PROMOX_SERVER_ADDRESS")
                        + PromoxUtils.getManifestMetadata(this, "PROMOX_API_VERSION")
                        + "/salepoints/ibeacon/getByIBeaconId"});
    }


    /**
     * Save an array list into Shared Pref
     * @param arrayList
     */
    private void setStringArrayPref(ArrayList<String> arrayList) {
        // A null list is treated as empty.
        if ( arrayList == null ) arrayList = new ArrayList<>();
        SharedPreferences.Editor prefs = getSharedPreferences("userdetails", Context.MODE_PRIVATE).edit();
        // The UUID string that defines the ranging region also serves as the preference key, and
        // an empty list is stored as an empty string, which getStringArrayPref reads back as an
        // empty list.
        if (arrayList.isEmpty()) {
            prefs.putString("106c966c-df79-418f-8898-0d45b71380d3", "").apply();
        } else {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < arrayList.size(); i++){
                jsonArray.put(arrayList.get(i));
            }
            prefs.putString("106c966c-df79-418f-8898-0d45b71380d3", jsonArray.toString()).apply();
        }
    }

    /**
     * Get stored IBeacon list on prefs or a void array list
     */
    private ArrayList<String> getStringArrayPref() {
        SharedPreferences prefs = getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        // The same key and file as setStringArrayPref, so both always see one list.
        String prefJson = prefs.getString("106c966c-df79-418f-8898-0d45b71380d3", "");
        if (TextUtils.isEmpty(prefJson)) {
            return new ArrayList<>();
        } else {

            ArrayList<String> stringArray;
            try {
                stringArray = new ArrayList<>();
                JSONArray jsonArray = new JSONArray(prefJson);
                for (int i = 0; i < jsonArray.length(); i++) {
                    stringArray.add(jsonArray.optString(i));
                }
            } catch (Exception e) {
                // Unparseable stored JSON yields an empty list, so every beacon in range then
                // counts as new.
                Log.e(TAG, e.getLocalizedMessage() == null ? e.getClass().getSimpleName() : e.getLocalizedMessage());
                stringArray = new ArrayList<>();
            }
            return stringArray;
        }
    }

    /**
     * Keeps only the stored beacons that are seen again in the new sampling.
     * If none of them is seen, the stored list is returned unchanged;
     * otherwise the matching beacons are stored and returned.
     *
     * @param beacons
     * @param prefStringArray beacons stored in prefs
     */
    private ArrayList<String> syncStringArray(Collection<Beacon> beacons, ArrayList<String> prefStringArray) {
        // With stored ["127","35"] and a sample of 127 and 40, the intersection is ["127"], which
        // is saved and returned; the caller's loop then adds "40". With a sample of only 40,
        // nothing matches and the stored list comes back unchanged.
        ArrayList<String> intersectionArray = new ArrayList<>();
        for (Beacon beacon: beacons) {
            String uid = beacon.getId2().toString() + beacon.getId3().toString();
            if (prefStringArray.contains(uid)) intersectionArray.add(uid);
        }
        if (intersectionArray.isEmpty()) return prefStringArray;
        else {
            // The caller replaces its list with the returned intersection, so clearing the old one
            // loses nothing.
            prefStringArray.clear();
            // Stored beacons absent from this sample are dropped here and will be fetched again
            // when next seen.
            setStringArrayPref(intersectionArray);
        }
        return intersectionArray;
    }
}
