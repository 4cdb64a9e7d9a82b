/*
 * Robolectric tests of LocationListenerService, which ranges beacons through the AltBeacon
 * library, posts each non-empty ranging result as JSON to /beacons and turns the recommendations
 * in the reply into dialogs or notifications. Before each test a TestServer replies to /beacons
 * with two recommendations, Coffee then Books, and BLE and the default adapter are switched on.
 * start creates the service and delivers one start command. range hands a result straight to the
 * ranging callback with no scan. A Messenger from MainActivity's own start intent sends
 * recommendations to that activity as dialogs; a null one sends them to notifications.
 */
package lc.deck.deckdemo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Messenger;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.BeaconService;
import org.altbeacon.beacon.service.RangeState;
import org.altbeacon.beacon.service.RangedBeacon;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import lc.deck.deckdemo.AppTestSupport;
import lc.deck.deckdemo.R;
import lc.deck.deckdemo.TestServer;
import lc.deck.deckdemo.activity.MainActivity;
import lc.deck.deckdemo.activity.TransparentActivity;
import unnamed.BeaconReport;
import unnamed.CustomBeaconService;
import unnamed.MessageDialog;

public class LocationListenerServiceTest extends AppTestSupport {
    /**
     * Id1 of the test beacon; the ranged region must carry the same id.
     */
    private static final String UUID = "ebefd083-70a2-47c8-9837-e7b5634df524";
    private TestServer server;
    /**
     * The shadowed default adapter; tests toggle it to set the Bluetooth state the service sees.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Read through its shadow to see what the service posted.
     */
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        server.replies.put("/image.png", Files.readAllBytes(Paths.get("stubs/server/data/coffee.png")));
        server.reply("/beacons", "{\"recommendations\":[" + recommendation(1, "Coffee") + "," + recommendation(2, "Books") + "]}");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * One recommendation: id, title, a message of the title plus " here", an image on this server,
     * and a 30 second delay before the same one may show again.
     */
    private String recommendation(int id, String title) {
        return "{\"id\":" + id + ",\"title\":\"" + title + "\",\"message\":\"" + title + " here\",\"imageUrl\":\""
                + server.url("/image.png") + "\",\"delaySeconds\":30}";
    }

    private static ServiceController<LocationListenerService> start(Intent intent) {
        // create and then one startCommand with flags 0 and startId 1, the order the system uses.
        return Robolectric.buildService(LocationListenerService.class, intent).create().startCommand(0, 1);
    }

    private static Intent withMessenger(Messenger messenger) {
        return new Intent().putExtra("MESSENGER", messenger);
    }

    private static void range(LocationListenerService service, List<Beacon> beacons) {
        // Calls the ranging callback directly, with a region named rid and no ids.
        service.didRangeBeaconsInRegion(beacons, new Region("rid", null, null, null));
    }

    private static List<Beacon> beacon() {
        // id1 UUID, major 1, minor 2, rssi -63, txPower -59; the report test reads these back.
        return Collections.singletonList(new Beacon.Builder().setId1(UUID).setId2("1").setId3("2").setRssi(-63).setTxPower(-59).build());
    }

    private Callable<Boolean> reported(final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Uses == count, so a request too many makes it false again.
                return server.count("/beacons") == count;
            }
        };
    }

    @Test
    public void setsUpRangesItsRegionAndStopsEverythingOnDestroy() {
        // A null MESSENGER: no activity is attached.
        ServiceController<LocationListenerService> controller = start(withMessenger(null));
        LocationListenerService service = controller.get();
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(app);

        // The last parser in the manager's list is the one checked for this layout.
        assertEquals("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25",
                beaconManager.getBeaconParsers().get(beaconManager.getBeaconParsers().size() - 1).getLayout());
        // The RSSI filter class, the tracking cache and a 5000 ms maximum tracking age are static
        // library settings, checked right after start.
        assertEquals(CustomBeaconService.class, BeaconManager.getRssiFilterImplClass());
        assertTrue(RangeState.getUseTrackingCache());
        assertEquals(5000, RangedBeacon.maxTrackingAge);
        // On Android 8 and later the manager connects at once, through scan jobs, and counts
        // itself bound to no one.
        assertEquals(-70.5, Beacon.getDistanceCalculator().calculateDistance(-59, -70.5), 0);
        // The service registers itself as a ranging notifier.
        assertTrue(beaconManager.getRangingNotifiers().contains(service));
        // Foreground scans of 1100 ms with 100 ms between them, and background mode off.
        assertEquals(1100, beaconManager.getForegroundScanPeriod());
        assertEquals(100, beaconManager.getForegroundBetweenScanPeriod());
        assertFalse(beaconManager.getBackgroundMode());
        // The first ranged region is matched by its id1.
        Region region = beaconManager.getRangedRegions().iterator().next();
        assertEquals(UUID, region.getId1().toString());

        // Destroy ends ranging and stops the library's BeaconService.
        controller.destroy();
        assertTrue(beaconManager.getRangedRegions().isEmpty());
        assertEquals(BeaconService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void withBluetoothOffItSwitchesItOnAndBindsThreeSecondsLater() {
        shadowOf(adapter).setEnabled(false);
        LocationListenerService service = start(withMessenger(null)).get();
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(app);

        // The adapter is on straight after start, but the service joins the ranging notifiers only
        // after 3000 ms of looper time.
        assertTrue(adapter.isEnabled());
        assertFalse(beaconManager.getRangingNotifiers().contains(service));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(beaconManager.getRangingNotifiers().contains(service));
    }

    @Test
    public void withoutBleItStopsItself() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // Without BLE the service stops itself, as its shadow records.
        assertTrue(shadowOf(start(withMessenger(null)).get()).isStoppedBySelf());
    }

    @Test
    public void theRssiFilterIsTheMeanOfTheMeasurementsSinceTheLastOne() {
        // Each calculateRssi gives the mean of the measurements added since the previous call and
        // then clears them: (-60 + -71) / 2 = -65.5, then -80 alone.
        CustomBeaconService filter = new CustomBeaconService();
        assertTrue(filter.noMeasurementsAvailable());
        filter.addMeasurement(-60);
        filter.addMeasurement(-71);
        assertEquals(-65.5, filter.calculateRssi(), 0);
        assertTrue(filter.noMeasurementsAvailable());
        filter.addMeasurement(-80);
        assertEquals(-80, filter.calculateRssi(), 0);
    }

    @Test
    public void aRangingResultIsReportedAndAnEmptyOneIsNot() throws Exception {
        LocationListenerService service = start(withMessenger(null)).get();
        // Epoch seconds before ranging, the lower bound for the report time.
        long before = System.currentTimeMillis() / 1000;
        range(service, beacon());
        waitUntil(reported(1));
        // An empty result sends nothing; the sleep lets a post from another thread arrive and idle
        // runs main-thread work, so the count of 1 below means nothing more was sent.
        range(service, Collections.<Beacon>emptyList());
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, server.count("/beacons"));
        // The first body parses as a BeaconReport: a time in epoch seconds and one beacon.
        BeaconReport report = new Gson().fromJson(server.bodies.get(0), BeaconReport.class);
        assertTrue(report.time >= before && report.time <= System.currentTimeMillis() / 1000);
        assertEquals(1, report.beacons.length);
        assertEquals(UUID, report.beacons[0].uuid);
        assertEquals(1, report.beacons[0].major);
        assertEquals(2, report.beacons[0].minor);
        assertEquals(-63, report.beacons[0].rssi);
        // Distance is the rssi, -63, since the distance calculator is set to return its rssi
        // argument, as checked in the first test.
        assertEquals(-63, report.beacons[0].distance, 0);
    }

    @Test
    public void inFrontEachRecommendationOpensOneDialogAtATimeOncePerDelay() throws Exception {
        // With all four granted, MainActivity starts the service itself, so that intent carries a
        // real Messenger.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Building the service from MainActivity's own intent ties it to this activity.
        LocationListenerService service = start(shadowOf(app).getNextStartedService()).get();
        Callable<Boolean> dialogShown = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Recommendation dialogs are tagged msg; dlg holds the activity's explanations.
                return activity.getSupportFragmentManager().findFragmentByTag("msg") != null;
            }
        };

        // The first ranging shows Coffee, the first recommendation.
        range(service, beacon());
        waitUntil(dialogShown);
        MessageDialog dialog = (MessageDialog) activity.getSupportFragmentManager().findFragmentByTag("msg");
        assertEquals("Coffee here", text(dialog, android.R.id.message));
        waitForImage(dialog);
        // One fragment only: Books is not shown alongside Coffee.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());

        // Coffee waits its 30 s, so Books comes next.
        dialog.dismiss();
        range(service, beacon());
        waitUntil(dialogShown);
        dialog = (MessageDialog) activity.getSupportFragmentManager().findFragmentByTag("msg");
        assertEquals("Books", text(dialog, android.support.v7.appcompat.R.id.alertTitle));
    }

    @Test
    public void inTheBackgroundEachIsNotifiedOncePerDelayAndItsTapShowsTheDialog() throws Exception {
        // A null MESSENGER, so recommendations go to notifications.
        LocationListenerService service = start(withMessenger(null)).get();
        range(service, beacon());
        waitUntil(reported(1));
        // Two notifications, one for each recommendation.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(notifications).getAllNotifications().size() == 2;
            }
        });
        // The notification posted with id 1 holds Coffee.
        Notification notification = shadowOf(notifications).getNotification(1);
        // With all cancelled, ranging again within the 30 second delay posts nothing new, though
        // the report is still sent.
        notifications.cancelAll();
        range(service, beacon());
        waitUntil(reported(2));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        assertEquals("Coffee", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Coffee here", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(R.drawable.deck_logo, notification.getSmallIcon().getResId());
        // The tap opens TransparentActivity, which shows the same recommendation as a dialog.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        TransparentActivity activity = Robolectric.buildActivity(TransparentActivity.class, tap).setup().get();
        MessageDialog dialog = (MessageDialog) activity.getSupportFragmentManager().findFragmentByTag("msg");
        assertEquals("Coffee", text(dialog, android.support.v7.appcompat.R.id.alertTitle));
        assertEquals("Coffee here", text(dialog, android.R.id.message));
        waitForImage(dialog);

        // Dismissing the dialog finishes TransparentActivity once the looper runs.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    private static String text(MessageDialog dialog, int id) {
        // Looks the view up in the fragment's Dialog.
        return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }

    /** The dialog shows the recommendation's image once it is downloaded. */
    private static void waitForImage(MessageDialog dialog) throws Exception {
        // The image is the first child of the alert's custom area.
        final ImageView image = (ImageView) ((ViewGroup) dialog.getDialog().findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return image.getDrawable() != null;
            }
        });
    }
}
