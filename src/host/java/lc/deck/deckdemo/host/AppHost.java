/*
 * Drives the app in a wall-clock loop. Each pass of about 16 ms advances the paused main looper by
 * the real time that elapsed, then hands queued service starts and stops to one
 * LocationListenerService controller. It feeds the file's beacons to the ranging notifiers at most
 * once a second, redraws the window and its dialogs into one reused bitmap, and prints the log,
 * dialog and notification entries not printed yet. The three print counters persist across passes,
 * so each entry is printed only once.
 */
package lc.deck.deckdemo.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lc.deck.deckdemo.activity.MainActivity;
import lc.deck.deckdemo.service.LocationListenerService;
import server.DeckServer;

/**
 * The app's host: starts the stub server, then runs the app as a phone would, with BLE and the
 * permissions granted, for -Dseconds (default 20), the main looper in real time and the window
 * drawn each frame. With -Dbeacons=<file> (a line a beacon: uuid major minor rssi) it hands those
 * beacons to the app's range notifiers once a second, as the radio would. It prints the app's log
 * lines, each dialog and notification that opens, and writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until the app first starts the service, and null again after the app stops it; all
     * starts while it lives share this one controller.
     */
    private ServiceController<LocationListenerService> service;
    /**
     * Indices into the log, dialog and notification lists up to which print has already written;
     * they only grow.
     */
    private int printedLogs, printedDialogs, printedNotifications;

    @Test
    public void run() throws Exception {
        DeckServer server = new DeckServer(0, new File("stubs/server/data"));
        System.out.println("server: " + server.getUrl());
        // Must be set before the activity is built: ApiClient.getBaseUrl reads this property for
        // each request, so the app talks to the stub server instead of its default host.
        System.setProperty("deck.api.url", server.getUrl());
        // Declares BLE support and grants the location and Bluetooth permissions, so the app's
        // checks for them pass as they would on a capable phone.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        // Empty when -Dbeacons is not given, and an empty list turns ranging off in the loop
        // below.
        List<Beacon> beacons = readBeacons(System.getProperty("beacons"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        // Sized once, from the window as setup laid it out; every pass redraws into this same
        // bitmap, so the last frame drawn is what gets saved.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // lastRange starts at 0, so the first pass ranges at once, because now minus 0 is far
        // above 1000.
        long start = System.currentTimeMillis(), now = start, lastRange = 0;
        // Long.getLong reads -Dseconds; with the default 20 the loop ends after 20000 ms of wall
        // time.
        while (now - start < Long.getLong("seconds", 20) * 1000) {
            Thread.sleep(16);
            long then = now;
            now = System.currentTimeMillis();
            // Advances the looper by exactly the time that really passed, so delayed posts in the
            // app fire at real-time pace; a 16 ms sleep that took 18 ms advances 18 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - then));
            runServices();
            if (!beacons.isEmpty() && now - lastRange >= 1000) {
                lastRange = now;
                range(beacons);
            }
            drawScreen(screen, bitmap);
            print();
        }
        // Written after the loop, so the file holds only the final frame.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
        server.stop();
    }

    /**
     * Parses one beacon per line that has at least four whitespace-separated fields, skipping
     * shorter lines such as blank ones and ignoring extra fields. A non-numeric rssi throws and
     * ends the run. For example, "uuid 1 2 -65" gives ids uuid, 1 and 2 with rssi -65, and TX
     * power is -59 for every beacon.
     */
    private static List<Beacon> readBeacons(String file) throws Exception {
        List<Beacon> beacons = new ArrayList<>();
        if (file == null) return beacons;
        for (String line : Files.readAllLines(new File(file).toPath())) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length < 4) continue;
            beacons.add(new Beacon.Builder().setId1(parts[0]).setId2(parts[1]).setId3(parts[2])
                    .setRssi(Integer.parseInt(parts[3])).setTxPower(-59).build());
        }
        return beacons;
    }

    /** Starts and stops the location service as the system would on the app's calls. */
    private void runServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The controller is created only on the first start; later starts reuse the live
            // service and only deliver onStartCommand, with flags 0 and start id 1 every time.
            if (service == null) {
                service = Robolectric.buildService(LocationListenerService.class, intent).create();
            }
            service.get().onStartCommand(intent, 0, 1);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            // Only a stop aimed at LocationListenerService tears it down; a stop that arrives
            // after the service is already gone is ignored.
            if (service != null && intent.getComponent().getClassName().equals(LocationListenerService.class.getName())) {
                service.destroy();
                service = null;
            }
        }
    }

    /**
     * For each region the app is ranging, hands only the beacons that region matches, possibly
     * none, to every ranging notifier. A notifier therefore gets one call per ranged region each
     * second.
     */
    private void range(List<Beacon> beacons) {
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(app);
        for (Region region : beaconManager.getRangedRegions()) {
            List<Beacon> inRegion = new ArrayList<>();
            for (Beacon beacon : beacons) {
                if (region.matchesBeacon(beacon)) inRegion.add(beacon);
            }
            for (RangeNotifier notifier : beaconManager.getRangingNotifiers()) {
                notifier.didRangeBeaconsInRegion(inRegion, region);
            }
        }
    }

    /** Draws the activity's window, then each open dialog centred on it. */
    private static void drawScreen(View screen, Bitmap bitmap) {
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            View window = dialog.getWindow().getDecorView();
            // save and restoreToCount undo the translation, so each dialog is centred from the
            // origin; a 1080x1920 bitmap with an 800x400 dialog translates by 140 and 760.
            int save = canvas.save();
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restoreToCount(save);
        }
    }

    /**
     * Prints only the entries past each counter, so calling it every pass prints each log line,
     * shown dialog and notification once, in the order the lists hold them.
     */
    private void print() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; printedLogs < logs.size(); printedLogs++) {
            ShadowLog.LogItem item = logs.get(printedLogs);
            System.out.println("log " + item.tag + ": " + item.msg);
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; printedDialogs < dialogs.size(); printedDialogs++) {
            System.out.println("dialog: " + texts(dialogs.get(printedDialogs).getWindow().getDecorView()));
        }
        List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (; printedNotifications < notifications.size(); printedNotifications++) {
            Notification notification = notifications.get(printedNotifications);
            // Title and text come from the notification extras; a missing one prints as null.
            System.out.println("notification: " + notification.extras.get(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.get(Notification.EXTRA_TEXT));
        }
    }

    /**
     * Collects the text of shown TextViews depth-first, each followed by " | "; a hidden TextView
     * or a view that is neither kind contributes nothing. A title "Hi" above a message "Go" gives
     * "Hi | Go | ".
     */
    private static String texts(View view) {
        if (view instanceof TextView && view.isShown()) return ((TextView) view).getText() + " | ";
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
