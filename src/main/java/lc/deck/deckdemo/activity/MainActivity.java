/*
 * Shows a zoomable map that polls the server every two seconds while the screen is visible and
 * marks the device's position on it. It also starts LocationListenerService and gives it a
 * Messenger, so recommendations found by beacon ranging come back as what-0 messages to
 * MessageHandler and open as dialogs. Those dialogs are limited to one at a time, and each
 * recommendation id waits its own delay before showing again. In onPause the polling stops and the
 * service is restarted with a null messenger, so it falls back to notifications. Bluetooth LE
 * support and runtime permissions decide locationEnabled, which gates every service start.
 */
package lc.deck.deckdemo.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseLongArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;

import lc.deck.deckdemo.R;
import lc.deck.deckdemo.service.LocationListenerService;
import lc.deck.deckdemo.widget.MapView;

import unnamed.ApiClient;
import unnamed.ApiError;
import unnamed.ImageDownloader;
import unnamed.MapPoint;
import unnamed.MessageDialog;
import unnamed.PositionAnimation;
import unnamed.RecommendationResponse;
import unnamed.RemoteRequest;

public class MainActivity extends AppCompatActivity implements RemoteRequest.ResponseListener<MapPoint>, DialogInterface.OnDismissListener {

    private MapView mapView;
    private View infoView;
    private ApiClient apiClient = ApiClient.getInstance();
    /**
     * Id of the recommendation whose dialog was opened last; while that id keeps arriving,
     * showMessage keeps pushing its next allowed time forward.
     */
    private int activeMessageId;
    /**
     * Starts empty, so the first non-null image URL always triggers a download.
     */
    private String currentImageUrl = "";
    /**
     * Created during construction on the main thread, so the polling runnable runs there.
     */
    private Handler handler = new Handler();
    private Runnable pollRunnable;
    private Messenger messenger;
    /**
     * Gates every call to startLocationService; it is cleared when BLE is unsupported, when
     * permissions are missing, or when the user exits.
     */
    private boolean locationEnabled = true;

    /**
     * Maps a recommendation id to the earliest time in milliseconds its dialog may appear again;
     * an id that is not present reads as 0, so it can show immediately.
     */
    SparseLongArray lastShownTimes = new SparseLongArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ImageDownloader.init(this);

        // Handed to the service through the intent so the service can deliver recommendations back
        // to MessageHandler on this thread.
        messenger = new Messenger(new MessageHandler());

        mapView = findViewById(R.id.map_view);
        infoView = findViewById(R.id.info);

        mapView.setOnImageEventListener(new SubsamplingScaleImageView.DefaultOnImageEventListener() {
            @Override
            public void onImageLoaded() {
                // Shrinks the info panel to a third of its size and docks it in the bottom-right
                // corner, for example a 300x150 panel becomes 100x50 at (mapWidth-100,
                // mapHeight-50).
                int x = infoView.getWidth() / 3, y = infoView.getHeight() / 3;
                infoView.startAnimation(new PositionAnimation(infoView)
                        .setFromWidth(infoView.getWidth()).setToWidth(x)
                        .setFromHeight(infoView.getHeight()).setToHeight(y));

                infoView.animate().x(mapView.getWidth() - x).y(mapView.getHeight() - y).alpha(0.5f).setDuration(600);
                int padding = infoView.getPaddingBottom() / 3;
                infoView.setPadding(padding, padding, padding, padding);
            }
        });

        PackageManager packageManager = getPackageManager();
        // Without BLE the service is never started, and only an explanatory dialog is shown.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            checkPermissions();
        } else {
            locationEnabled = false;
            MessageDialog.newInstance(
                    getString(R.string.not_supported),
                    getString(R.string.ble_not_avaible),
                    null
            ).show(getSupportFragmentManager(), "dlg");
        }

        // Reschedules itself after each request, so polling continues every 2000 ms until onPause
        // removes the pending callback.
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                apiClient.postJson("mse", apiClient.getDeviceInfoJson(), MainActivity.this);
                handler.postDelayed(this, 2000);
            }
        };
    }

    /**
     * Periodically request the api to get coordinates for our position and drawing on map
     */
    private void startPolling() {
        // The first request goes out at once, and later ones are chained by the runnable itself.
        handler.post(pollRunnable);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_exit) {
            // Clearing the flag first means the onPause that follows finish() does not restart the
            // service that was just stopped.
            locationEnabled = false;
            stopService(new Intent(this, LocationListenerService.class));
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips the restart when the activity is already closing, for example after the exit
        // action.
        if (!isFinishing()) {
            startPolling();
            startLocationService(messenger);
        }
    }

    private void startLocationService(Messenger messenger) {
        if (locationEnabled) {
            // The same call both starts the service and replaces its messenger, because each start
            // delivers a new intent.
            Intent intent = new Intent(this, LocationListenerService.class);
            intent.putExtra("MESSENGER", messenger);

            startService(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(pollRunnable);
        // Sends a null messenger so the service stops sending messages to a paused activity and
        // shows notifications instead.
        startLocationService(null);
    }

    private void updateMap(MapPoint mapPoint) {
        // The image is downloaded only when the URL changes; the same URL on later polls leaves
        // the current map in place.
        if (mapPoint.imageUrl != null && !currentImageUrl.equals(mapPoint.imageUrl)) {
            // Load image from server
            currentImageUrl = mapPoint.imageUrl;
            ImageDownloader.getInstance().download(currentImageUrl, new ImageDownloader.DownloadCallback() {
                @Override
                public void onDownloaded(File file) {
                    // A null file leaves the previous map image showing.
                    if (file != null)
                        mapView.setImage(ImageSource.uri(file.getPath()).tilingEnabled());
                }
            });
        }

        // A negative id means the response has no position, so the marker is not moved.
        if (mapPoint.id >= 0) {
            mapView.setMe(mapPoint.x, mapPoint.y);
        }
    }

    private void showMessage(RecommendationResponse.Recommendation recommendation) {
        long now = System.currentTimeMillis();
        long wait = lastShownTimes.get(recommendation.id);

        // Opens a dialog only if none is open and this id's wait has passed, for example
        // delaySeconds 30 at time T blocks this id until T+30000.
        if (!dialogShowing && wait < now) {
            dialogShowing = true;
            activeMessageId = recommendation.id;

            MessageDialog dialog = MessageDialog.newInstance(recommendation.title, recommendation.message, recommendation.imageUrl);
            dialog.setOnDismissListener(this);
            dialog.show(getSupportFragmentManager(), "msg");
        }

        // Update waiting time if necessary
        if (activeMessageId == recommendation.id) {
            // Wait for specified duration
            lastShownTimes.put(recommendation.id, now + recommendation.delaySeconds * 1000L);
        }

    }

    /**
     * Failed polls are ignored; the runnable has already scheduled the next attempt.
     */
    @Override
    public void onFailure(ApiError apiError) {
        // Don't handle yet
    }

    @Override
    public void onSuccess(MapPoint mapPoint) {
        updateMap(mapPoint);
    }

    @Override
    public Type getResponseType() {
        // The anonymous TypeToken subclass keeps the generic type MapPoint available at runtime as
        // a reflective Type.
        return new TypeToken<MapPoint>() {
        }.getType();
    }

    /**
     * True from the moment a recommendation dialog is shown until it is dismissed; the
     * unsupported-device dialog never sets it.
     */
    private boolean dialogShowing;
    @Override
    public void onDismiss(DialogInterface dialog) {
        dialogShowing = false;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermissions() {
        // Below API 23 permissions are granted at install, so locationEnabled stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean missingLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;

            boolean missingBluetooth = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED;

            if (missingLocation || missingBluetooth) {
                // The service stays off until onRequestPermissionsResult confirms that every
                // permission was granted.
                locationEnabled = false;

                AlertDialog.Builder dlg = new AlertDialog.Builder(this)
                        .setPositiveButton(android.R.string.ok, null);

                String message = "";
                if (missingLocation)
                    message = getString(R.string.location_permission_message);

                // The two messages are joined with no separator when both permissions are missing.
                message += missingBluetooth ? getString(R.string.bluetooth_permission_message) : "";

                dlg.setTitle(R.string.permission_required).setMessage(message).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The system request appears only after the explanation dialog is
                        // dismissed, and it asks for all four permissions whichever ones are
                        // missing.
                        requestPermissions(new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.BLUETOOTH,
                                Manifest.permission.BLUETOOTH_ADMIN
                        }, 1);
                    }
                }).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // After permission callback
        switch (requestCode) {
            case 1: {
                // Indexes follow the order of the request array, and all four permissions must be
                // granted before the service is started.
                if (grantResults.length >= 4 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[2] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[3] == PackageManager.PERMISSION_GRANTED) {
                    // All permissions granted, start the location service
                    locationEnabled = true;
                    startLocationService(messenger);
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.permission_denied).setMessage(R.string.location_permission_explanation)
                            .setPositiveButton(android.R.string.ok, null).show();
                }

                break;
            }
        }
    }

    class MessageHandler extends Handler {
        private MessageHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            // Drops recommendations that arrive after the activity has started closing, so no
            // dialog is shown on a dead activity.
            if (isDestroyed() || isFinishing())
                return;

            // The service sends what 0 with a Recommendation in obj; other codes are ignored.
            switch (msg.what) {
                case 0:
                    RecommendationResponse.Recommendation recommendation = (RecommendationResponse.Recommendation) msg.obj;
                    showMessage(recommendation);
                    break;
            }
        }
    }
}
