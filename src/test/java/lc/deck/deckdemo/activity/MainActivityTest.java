/*
 * Robolectric tests of MainActivity's startup checks: BLE support, the two location and two
 * Bluetooth permissions, and starting or stopping LocationListenerService. Before each test the
 * package manager reports BLE. open denies all four permissions, grants the given groups and runs
 * the activity through setup, so each test fixes exactly which permissions are held. Dialogs are
 * read through ShadowDialog or the fragment tagged dlg, and service starts through the application
 * shadow, whose queue nextStartedService pops one intent at a time.
 */
package lc.deck.deckdemo.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Messenger;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import lc.deck.deckdemo.AppTestSupport;
import lc.deck.deckdemo.DemoApplication;
import lc.deck.deckdemo.R;
import lc.deck.deckdemo.service.LocationListenerService;
import lc.deck.deckdemo.widget.MapView;
import unnamed.MessageDialog;

public class MainActivityTest extends AppTestSupport {
    /**
     * LOCATION then BLUETOOTH; ALL keeps this order, which the permission request must match.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final String[] BLUETOOTH = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN};
    private static final String[] ALL = {LOCATION[0], LOCATION[1], BLUETOOTH[0], BLUETOOTH[1]};
    /**
     * Short names for the grant results passed to onRequestPermissionsResult.
     */
    private static final int G = PackageManager.PERMISSION_GRANTED, D = PackageManager.PERMISSION_DENIED;

    @Before
    public void hasBle() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    private ActivityController<MainActivity> open(String[]... granted) {
        // Denying all first undoes grants from an earlier open in the same test, so every call
        // starts from none held.
        shadowOf(app).denyPermissions(ALL);
        // Each varargs entry is a whole group; open() with no arguments leaves all four denied.
        for (String[] permissions : granted) shadowOf(app).grantPermissions(permissions);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static String text(Dialog dialog, int id) {
        // Reads a TextView of the dialog by id; a missing view throws NullPointerException.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private Intent nextStartedService() {
        // Gives null once the queue is empty, so assertNull means no further service was started.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void opensWithMapInfoPanelAndExit() {
        // With every permission granted, no explanation dialog is opened.
        MainActivity activity = open(ALL).get();

        assertTrue(activity.getApplication() instanceof DemoApplication);
        assertTrue(activity.findViewById(R.id.map_view) instanceof MapView);
        assertNotNull(activity.findViewById(R.id.info));
        // A RoboMenu lets onCreateOptionsMenu inflate the menu without a real action bar.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_exit));
    }

    @Test
    public void withoutBleItExplainsWithNoImageAndNeverStartsTheService() {
        // Overrides the hasBle setup for this test only.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        ActivityController<MainActivity> controller = open(ALL);
        // The BLE explanation is the MessageDialog fragment tagged dlg.
        Dialog dialog = ((MessageDialog) controller.get().getSupportFragmentManager().findFragmentByTag("dlg")).getDialog();

        assertEquals(app.getString(R.string.not_supported), text(dialog, android.support.v7.appcompat.R.id.alertTitle));
        assertEquals(app.getString(R.string.ble_not_avaible), text(dialog, android.R.id.message));
        ViewGroup custom = dialog.findViewById(android.support.v7.appcompat.R.id.custom);
        // No image: the custom area is absent or empty.
        assertTrue(custom == null || custom.getChildCount() == 0);
        // Pause and resume give the activity another chance to start the service; still none may
        // start.
        controller.pause().resume();
        assertNull(nextStartedService());
    }

    @Test
    public void missingPermissionsAreExplainedAndThenAllFourRequested() {
        String location = app.getString(R.string.location_permission_message), bluetooth = app.getString(R.string.bluetooth_permission_message);
        // Holding only Bluetooth shows just the location message; holding only location shows just
        // the Bluetooth message.
        open(BLUETOOTH);
        assertEquals(location, text(ShadowDialog.getLatestDialog(), android.R.id.message));
        open(LOCATION);
        assertEquals(bluetooth, text(ShadowDialog.getLatestDialog(), android.R.id.message));
        // With none held, both messages are joined, location first, under the permission_required
        // title.
        MainActivity activity = open().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.permission_required), text(dialog, android.support.v7.appcompat.R.id.alertTitle));
        assertEquals(location + bluetooth, text(dialog, android.R.id.message));

        // The request follows the dismissal, and the looper is idled so the work posted by the
        // dismissal runs before the request is read.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(ALL, request.requestedPermissions);
        // Code 1 is the one the tests below pass to onRequestPermissionsResult.
        assertEquals(1, request.requestCode);
        assertNull(nextStartedService());
    }

    @Test
    public void aRefusedOrCancelledRequestExplainsAndKeepsTheServiceOff() {
        ActivityController<MainActivity> controller = open();
        // One denial among four, here BLUETOOTH, counts as refused.
        controller.get().onRequestPermissionsResult(1, ALL, new int[]{G, G, D, G});
        Dialog refused = ShadowDialog.getLatestDialog();
        // Empty arrays stand for a request the user cancelled.
        controller.get().onRequestPermissionsResult(1, new String[0], new int[0]);
        Dialog cancelled = ShadowDialog.getLatestDialog();
        controller.pause().resume();

        for (Dialog dialog : new Dialog[]{refused, cancelled}) {
            assertEquals(app.getString(R.string.permission_denied), text(dialog, android.support.v7.appcompat.R.id.alertTitle));
            assertEquals(app.getString(R.string.location_permission_explanation), text(dialog, android.R.id.message));
        }
        // Each result opens a dialog of its own.
        assertTrue(refused != cancelled);
        assertNull(nextStartedService());
    }

    @Test
    public void allGrantedStartsTheServiceWithTheMessenger() {
        // Four grants for request 1 start the service at once, with no pause and resume.
        open().get().onRequestPermissionsResult(1, ALL, new int[]{G, G, G, G});
        Intent intent = nextStartedService();
        assertEquals(LocationListenerService.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getParcelableExtra("MESSENGER") instanceof Messenger);
    }

    @Test
    public void grantedResumeStartsTheServiceWithTheMessengerAndPauseWithNone() {
        ActivityController<MainActivity> controller = open(ALL);
        // The resume in setup starts the service with a Messenger.
        assertTrue(nextStartedService().getParcelableExtra("MESSENGER") instanceof Messenger);
        controller.pause();
        Intent intent = nextStartedService();
        // On pause the service is started again with the MESSENGER extra present but null, the
        // same intent form the service tests use for running without an activity.
        assertTrue(intent.hasExtra("MESSENGER"));
        assertNull(intent.getParcelableExtra("MESSENGER"));
    }

    @Test
    public void exitStopsTheServiceAndFinishesAndThePauseStartsNothing() {
        ActivityController<MainActivity> controller = open(ALL);
        // Drops the start from resume, so the null check below concerns only the pause after exit.
        shadowOf(app).clearStartedServices();
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_exit));

        // Exit stops the service by class and finishes, and the pause that follows starts nothing,
        // unlike the plain pause in the previous test.
        assertEquals(LocationListenerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
        controller.pause();
        assertNull(nextStartedService());
    }
}
