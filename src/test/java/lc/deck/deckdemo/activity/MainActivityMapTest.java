/*
 * Robolectric tests of MainActivity's map screen against a local TestServer, which answers the
 * activity's posts to /mse with a point and a map image URL. Before each test a server starts with
 * map.png from the stubs directory, and it is stopped after. replyPoint sets the /mse reply, posts
 * and ready build conditions for waitUntil, and idle advances the main looper's clock so the
 * two-second poll timer fires without real waiting. The tests check the poll schedule across a
 * failure and a pause, that the image is fetched once and me moves only for a real position, and
 * that the info panel shrinks into the map's corner.
 */
package lc.deck.deckdemo.activity;

import static lc.deck.deckdemo.widget.MapViewTest.pixel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import lc.deck.deckdemo.AppTestSupport;
import lc.deck.deckdemo.R;
import lc.deck.deckdemo.TestServer;
import lc.deck.deckdemo.widget.MapView;

public class MainActivityMapTest extends AppTestSupport {
    /**
     * Exact ARGB value the pixel checks expect for the me marker, the same as MapViewTest.ME.
     */
    static final int ME_BLUE = 0xFF1E88E5;
    private TestServer server;

    @Before
    public void startServer() throws Exception {
        server = new TestServer();
        server.replies.put("/map.png", Files.readAllBytes(Paths.get("stubs/server/data/map.png")));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The floats are concatenated, so 100 goes into the body as 100.0. The tests reply with id -1
     * where the position must not be applied, and imageUrl always points at this server's map.png.
     */
    private void replyPoint(int id, float x, float y) {
        server.reply("/mse", "{\"id\":" + id + ",\"x\":" + x + ",\"y\":" + y + ",\"imageUrl\":\"" + server.url("/map.png") + "\"}");
    }

    /**
     * Uses == count, so one poll too many makes it false again.
     */
    private Callable<Boolean> posts(final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.count("/mse") == count;
            }
        };
    }

    /**
     * Moves the main looper's clock forward by millis and runs every task that falls due in that
     * span.
     */
    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A second of frames, each one drawn. */
    static void drawFrames(View view) {
        // 60 steps of 16 ms, just under a second of looper time, with a draw after each step so
        // anything that advances on draw gets its frames.
        for (int frame = 0; frame < 60; frame++) {
            idle(16);
            view.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        }
    }

    /** The view readies its image when it draws. */
    static Callable<Boolean> ready(final MapView map) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The draw comes first because the view readies its image only when drawn; a 1x1
                // bitmap is enough since no pixel is read here.
                map.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
                return map.isReady();
            }
        };
    }


    @Test
    public void pollsEveryTwoSecondsWhileResumedAndGoesOnAfterAFailure() throws Exception {
        // id -1 with no point, so only the number and bodies of the posts matter here.
        server.reply("/mse", "{\"id\":-1}");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(posts(1));
        // The first post is JSON with an ip field.
        assertTrue(JsonParser.parseString(server.bodies.get(0)).getAsJsonObject().has("ip"));

        // The second poll gets a 500; a third poll two seconds later shows the failure did not
        // stop polling.
        server.status = 500;
        idle(2000);
        waitUntil(posts(2));
        server.status = 200;
        idle(2000);
        waitUntil(posts(3));

        // Ten seconds after pause would hold five more polls; the short real sleep lets a request
        // already sent from another thread arrive, so a count still at 3 means polling stopped.
        controller.pause();
        idle(10000);
        Thread.sleep(200);
        assertEquals(3, server.count("/mse"));
    }

    @Test
    public void showsTheMapOnceAndMovesMeOnlyForAPosition() throws Exception {
        // id 0 at (100, 50): the first reply loads the image and places me there.
        replyPoint(0, 100, 50);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final MapView map = activity.findViewById(R.id.map_view);
        waitUntil(ready(map));
        assertEquals(ME_BLUE, pixel(map, 100, 50));

        // An id -1 reply at (400, 300), then a poll that fails with 500; neither may move me.
        replyPoint(-1, 400, 300);
        idle(2000);
        waitUntil(posts(2));
        server.status = 500;
        idle(2000);
        waitUntil(posts(3));
        drawFrames(map);

        assertEquals(ME_BLUE, pixel(map, 100, 50));
        assertNotEquals(ME_BLUE, pixel(map, 400, 300));
        // Three polls, but map.png was downloaded only once.
        assertEquals(1, server.count("/map.png"));
    }

    @Test
    public void theInfoPanelShrinksToTheMapsCornerOnceTheMapLoads() throws Exception {
        replyPoint(-1, 0, 0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final MapView map = activity.findViewById(R.id.map_view);
        View info = activity.findViewById(R.id.info);
        // Taken right after setup, before the map is ready, as the full-size reference.
        int width = info.getWidth(), height = info.getHeight();
        waitUntil(ready(map));
        // The whole window is drawn for a second so the shrink can run to its end.
        drawFrames(activity.getWindow().getDecorView());

        assertEquals(width / 3, info.getWidth());
        assertEquals(height / 3, info.getHeight());
        // The panel is a third of its size in each direction and its bottom-right corner meets the
        // map's: a 300x90 panel becomes 100x30 at (mapWidth - 100, mapHeight - 30).
        assertEquals(map.getWidth() - width / 3, info.getX(), 0);
        assertEquals(map.getHeight() - height / 3, info.getY(), 0);
    }
}
