package lc.deck.deckdemo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.altbeacon.beacon.BeaconManager;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import unnamed.ApiClient;
import unnamed.ImageDownloader;

/**
 * Robolectric keeps static fields from one test to the next: each test starts with the app's
 * singletons cleared and DemoApplication's start-up run again on its own application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    protected final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void restartApplication() throws Exception {
        clear(ApiClient.class, "instance");
        clear(ImageDownloader.class, "instance");
        clear(BeaconManager.class, "sInstance");
        app.onCreate();
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
        }
        fail("timed out");
    }
}
