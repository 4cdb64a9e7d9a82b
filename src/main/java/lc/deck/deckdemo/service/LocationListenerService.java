/*
 * Ranges one beacon region continuously in foreground mode and posts each non-empty result to the
 * "beacons" endpoint as a report timestamped in seconds. Each recommendation in a response goes to
 * the bound activity through its Messenger. If there is no messenger, or sending fails, it becomes
 * a notification instead, limited per recommendation id. Ranging setup happens in
 * onBeaconServiceConnect once binding succeeds; if the availability check fails, the service turns
 * on the Bluetooth adapter and binds after 3 seconds. Only the region's first identifier is fixed,
 * and onDestroy removes pending handler work before it stops ranging and unbinds.
 */
package lc.deck.deckdemo.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.SparseLongArray;

import java.lang.reflect.Type;
import java.util.Collection;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import lc.deck.deckdemo.R;
import lc.deck.deckdemo.activity.TransparentActivity;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BleNotAvailableException;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.DistanceCalculator;
import org.altbeacon.beacon.service.BeaconService;

import unnamed.ApiClient;
import unnamed.ApiError;
import unnamed.BeaconData;
import unnamed.BeaconReport;
import unnamed.CustomBeaconService;
import unnamed.RecommendationResponse;
import unnamed.RemoteRequest;

public class LocationListenerService extends Service implements RemoteRequest.ResponseListener<RecommendationResponse>,
        BeaconConsumer, RangeNotifier {

    private BeaconManager beaconManager;
    /**
     * The two null identifiers act as wildcards, so any beacon with this first identifier is
     * ranged.
     */
    private Region beaconRegion = new Region("rid", Identifier.parse("ebefd083-70a2-47c8-9837-e7b5634df524"), null, null);
    private ApiClient apiClient = ApiClient.getInstance();
    private Handler handler = new Handler();
    /**
     * Null until an activity passes one, and reset to null when a send fails or the activity
     * pauses.
     */
    private Messenger clientMessenger;
    private Gson jsonEncoder;

    /**
     * Maps a recommendation id to the earliest time in milliseconds its next notification is
     * allowed; ids that are not present read as 0.
     */
    SparseLongArray lastNotifiedTimes = new SparseLongArray();
    int missedRangeCount = 3;

    public LocationListenerService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        jsonEncoder = new Gson();
        beaconManager = BeaconManager.getInstanceForApplication(this);

        BeaconManager.setRssiFilterImplClass(CustomBeaconService.class);
        BeaconManager.setUseTrackingCache(true);

        // Keeps tracked beacons in results for up to 5000 ms after they are last seen.
        beaconManager.setMaxTrackingAge(5000);

        // Declares three identifiers, one of 16 bytes and two of 2 bytes, to match the region's
        // three-part identifier.
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));

        try {
            // Bind to the beacon service if Bluetooth LE is available
            if (beaconManager.checkAvailability())
                beaconManager.bind(this);
            else {
                // Try to enable Bluetooth manually, then bind after a delay
                BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                // Tries to turn on Bluetooth; the delayed bind gives the adapter time to start.
                bluetoothManager.getAdapter().enable();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        beaconManager.bind(LocationListenerService.this);
                    }
                }, 3000);
            }
        } catch (BleNotAvailableException e) {
            stopSelf();
        }

        Log.d("LocationListenerService", "service is create");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent keeps the previous messenger, while an intent carrying the key replaces
        // it, even with null.
        if (intent != null && intent.hasExtra("MESSENGER"))
            clientMessenger = (Messenger) intent.getExtras().get("MESSENGER");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("LocationListenerService", "service is destroy");
        // Removes both the pending delayed bind and any queued report posts, so no request goes
        // out after destroy.
        handler.removeCallbacksAndMessages(null);

        try {
            beaconManager.stopRangingBeaconsInRegion(beaconRegion);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        if (beaconManager.isBound(this))
            beaconManager.unbind(this);

        // Also stops the library's scanning service so scanning does not continue after this
        // service ends.
        stopService(new Intent(this, BeaconService.class));
    }

    @Override
    public void onFailure(ApiError apiError) {
        Log.d("LocationListenerService", "onFailure");
    }

    @Override
    public void onSuccess(RecommendationResponse recommendationResponse) {
        if (recommendationResponse == null)
            return;

        if (recommendationResponse.recommendations != null) {
            // Each recommendation is delivered separately; a null list sends nothing.
            for (RecommendationResponse.Recommendation recommendation : recommendationResponse.recommendations) {
                sendEvent(recommendation);
            }
        }

        Log.d("LocationListenerService", "onSuccess");
    }

    private void sendEvent(RecommendationResponse.Recommendation recommendation) {
        if (clientMessenger != null) {
            Message msg = Message.obtain();
            msg.what = 0;
            msg.obj = recommendation;
            try {
                clientMessenger.send(msg);
            } catch (RemoteException e) {
                // Dropping the messenger sends later recommendations straight to notifications
                // instead of failing each time.
                clientMessenger = null;
                showNotification(recommendation);
            }
        } else {
            showNotification(recommendation);
        }

        Log.d("LocationListenerService", "sendEvent");
    }

    private void showNotification(RecommendationResponse.Recommendation recommendation) {
        long now = System.currentTimeMillis();
        long wait = lastNotifiedTimes.get(recommendation.id);

        // For example, with delaySeconds 60 shown at T, the same id is skipped until T+60000.
        if (wait > now)
            return;

        lastNotifiedTimes.put(recommendation.id, now + recommendation.delaySeconds * 1000L);

        Intent intent = new Intent(this, TransparentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("id", recommendation.id);
        intent.putExtra("image_url", recommendation.imageUrl);
        intent.putExtra("message", recommendation.message);
        intent.putExtra("title", recommendation.title);
        // Using the id as the request code gives each recommendation its own PendingIntent with
        // its own extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, recommendation.id, intent,
                PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentTitle(recommendation.title).setShowWhen(true)
                .setContentText(recommendation.message)
                .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(recommendation.title).bigText(recommendation.message))
                .setSmallIcon(R.drawable.deck_logo).setColor(Color.parseColor("#000000"))
                .setTicker(recommendation.title)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(pendingIntent)
                .setCategory("recommendation");

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Using the id as the notification id means a repeat of the same recommendation replaces
        // its earlier notification.
        manager.notify(recommendation.id, builder.build());
    }


    @Override
    public Type getResponseType() {
        return new TypeToken<RecommendationResponse>() {
        }.getType();
    }

    private double passThroughDistance(int txPower, double rssi) {
        // Returns the RSSI unchanged and ignores txPower, so each beacon's reported distance is
        // its raw signal value.
        return rssi;
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {
        // Empty scans send no report.
        if (collection.isEmpty())
            return;
        missedRangeCount = 3;

        // Timestamp is in whole seconds, for example 1500000000123 ms becomes 1500000000.
        final BeaconReport report = new BeaconReport(System.currentTimeMillis() / 1000L);
        BeaconData[] beaconData = new BeaconData[collection.size()];
        int i = 0;
        for (Beacon beacon : collection) {
            beaconData[i++] = BeaconData.fromBeacon(beacon);
        }

        report.beacons = beaconData;

        // Runs the upload through the service's handler, on the thread that created the service.
        handler.post(new Runnable() {
            @Override
            public void run() {
                apiClient.postJson("beacons", jsonEncoder.toJson(report), LocationListenerService.this);
            }
        });
    }

    @Override
    public void onBeaconServiceConnect() {
        Beacon.setDistanceCalculator(new DistanceCalculator() {
            @Override
            public double calculateDistance(int txPower, double rssi) {
                return passThroughDistance(txPower, rssi);
            }
        });

        // Registered before ranging starts so that no result is missed.
        beaconManager.addRangeNotifier(this);

        try {
            // A 1100 ms scan followed by a 100 ms pause yields a result about every 1.2 seconds.
            beaconManager.setForegroundScanPeriod(1100L);
            beaconManager.setForegroundBetweenScanPeriod(100L);
            beaconManager.setBackgroundMode(false);

            beaconManager.startRangingBeaconsInRegion(beaconRegion);
        } catch (RemoteException e) {
        }
    }
}
