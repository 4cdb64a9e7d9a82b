/*
 * Pixel tests of MapView, which takes its map image through ImageSource and draws routes, markers,
 * floor-bound start and end pins and a moving me dot over it. map lays the view out at 600x400,
 * loads a plain white image and draws once so the view is ready. draw renders the view onto a new
 * bitmap, and pixel or pin reads one pixel of it, so each read reflects the view's state at that
 * moment. Route points carry a type, a level and a floor, and setCurrentFloor picks which floor's
 * routes, markers and pins are drawn.
 */
package lc.deck.deckdemo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.View;

import com.davemorrissey.labs.subscaleview.ImageSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import unnamed.Route;
import unnamed.RoutePoint;

/**
 * Draws a 600x400 MapView of a white map and reads its pixels. The drawables are solid: start
 * pin green, end pin red, selected pin purple, me blue, right turn pink, dim left turn pale cyan.
 */
@RunWith(RobolectricTestRunner.class)
public class MapViewTest {
    /**
     * ARGB colours of the solid test drawables. MARKER is the colour read 30 pixels right of a
     * marker's point at scale 1.
     */
    static final int WHITE = Color.WHITE, START = 0xFF2E7D32, END = 0xFFC62828, SELECTED = 0xFF6A1B9A,
            ME = 0xFF1E88E5, RIGHT_TURN = 0xFFAD1457, DIM_LEFT_TURN = 0xFF80DEEA, MARKER = 0xFF7A94C4;

    /** A map at scale 600 / imageWidth, so 1 for a 600 wide image. */
    static MapView map(int imageWidth) {
        // An exact 600x400 measure and layout, so the view has its size before the image is set.
        MapView map = new MapView(RuntimeEnvironment.getApplication());
        map.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 600, 400);
        // The height is two thirds of the width, the view's 3:2 shape, so the image fills the
        // view: scale 1 for 600 wide, 0.25 for 2400.
        Bitmap image = Bitmap.createBitmap(imageWidth, imageWidth * 2 / 3, Bitmap.Config.ARGB_8888);
        image.eraseColor(WHITE);
        map.setImage(ImageSource.bitmap(image));
        // Drawing once readies the image, which the assert confirms.
        draw(map);
        assertTrue(map.isReady());
        return map;
    }

    static Bitmap draw(MapView map) {
        Bitmap screen = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(screen));
        return screen;
    }

    /** The view pixel at the map point (x, y). */
    public static int pixel(MapView map, float x, float y) {
        // Converts the map point to view coordinates and rounds to the nearest pixel; at scale 1
        // they are equal.
        PointF point = map.sourceToViewCoord(x, y);
        return draw(map).getPixel(Math.round(point.x), Math.round(point.y));
    }

    /** A pin's head lies 32 pixels above its needle. */
    static int pin(MapView map, float x, float y) {
        // Takes view coordinates unconverted, so it is used only with the scale 1 maps.
        return draw(map).getPixel(Math.round(x), Math.round(y) - 32);
    }

    /**
     * The tests use type 1 for plain points and 2 and 3 for turns.
     */
    static RoutePoint point(int type, int level, int floor, float x, float y) {
        RoutePoint point = new RoutePoint();
        point.type = type;
        point.level = level;
        point.floor = floor;
        point.sourceX = x;
        point.sourceY = y;
        return point;
    }

    static Route route(RoutePoint... points) {
        Route route = new Route();
        route.points = points;
        // The same half alpha and red colour string for every route.
        route.alpha = 0.5f;
        route.color = "#FF5555";
        return route;
    }

    @Test
    public void setRouteDrawsEachFloorsRunWithItsIcons() {
        MapView map = map(600);
        // A floor 0 run of start, type 2 turn and type 3 turn, then a floor 1 run ending at (500,
        // 300).
        RoutePoint plainTurn = point(2, 0, 0, 50, 200), upTurn = point(3, 0, 0, 300, 200), end = point(1, 1, 1, 500, 300);
        map.setRoute(route(point(1, 0, 0, 50, 50), plainTurn, upTurn, point(1, 1, 1, 300, 300), end));

        assertEquals(0, map.getStartFloor());
        assertEquals(1, map.getEndFloor());
        // setRoute rewrites the type 2 turn to type 1 and marks the type 3 turn as right side.
        assertEquals(1, plainTurn.type);
        assertTrue(upTurn.rightSide);
        map.setCurrentFloor(0);
        assertEquals(START, pin(map, 50, 50));
        // (50, 125) lies on the segment from (50, 50) to (50, 200).
        assertNotEquals(WHITE, pixel(map, 50, 125));
        assertEquals(RIGHT_TURN, pixel(map, 300, 200));
        // (400, 300) is on the floor 1 segment from (300, 300) to (500, 300), so it stays white on
        // floor 0.
        assertEquals(WHITE, pixel(map, 400, 300));
        // No stop marker on the start floor; on the end floor it is the route's last point, the
        // very same object.
        assertNull(map.getStopMarker());

        map.setCurrentFloor(1);
        assertEquals(END, pin(map, 500, 300));
        assertNotEquals(WHITE, pixel(map, 400, 300));
        assertEquals(WHITE, pixel(map, 50, 125));
        assertSame(end, map.getStopMarker());

        // Clearing the route removes its end pin too.
        map.setRoute(null);
        assertEquals(WHITE, pin(map, 500, 300));
        assertNull(map.getStopMarker());
    }

    @Test
    public void setRouteAlternativeDrawsTheDashedRouteAndLeavesTheEndpointFloors() {
        MapView map = map(600);
        // The main route runs from floor 0 to floor 1; the alternative's floor 2 points leave
        // those floors as they are.
        map.setRoute(route(point(1, 0, 0, 50, 50), point(1, 1, 1, 500, 300)));
        RoutePoint downTurn = point(2, 2, 2, 100, 300);
        map.setRouteAlternative(route(point(1, 2, 2, 100, 100), downTurn, point(1, 1, 2, 400, 300), point(1, 1, 2, 400, 100)));

        assertEquals(0, map.getStartFloor());
        assertEquals(1, map.getEndFloor());
        // The alternative's type 2 turn is not right side, and on floor 2 it draws as the dim left
        // turn.
        assertFalse(downTurn.rightSide);
        map.setCurrentFloor(2);
        assertEquals(START, pin(map, 100, 100));
        // Both points lie on the segment from (100, 100) to (100, 300); (100, 110) falls on a dash
        // and (100, 137) in a gap.
        assertNotEquals(WHITE, pixel(map, 100, 110));
        assertEquals(WHITE, pixel(map, 100, 137));
        assertEquals(DIM_LEFT_TURN, pixel(map, 100, 300));
        // The alternative's last point gets the end pin on floor 2.
        assertEquals(END, pin(map, 400, 100));

        map.setRouteAlternative(null);
        assertEquals(WHITE, pixel(map, 100, 110));
    }

    @Test
    public void markersOfTheCurrentFloorFadeWhenZoomedOutAndTheClickedOneIsOnTop() {
        MapView map = map(600);
        // labelled and below are on floor 0, where the view starts here; other is on floor 1, so
        // nothing is drawn for it.
        RoutePoint labelled = point(1, 0, 0, 100, 100), other = point(1, 0, 1, 300, 100), below = point(1, 0, 0, 100, 60);
        labelled.label = "A";
        map.setMarkers(new ArrayList<>(Arrays.asList(below, labelled, other)));

        // (130, 100) is 30 pixels right of labelled, inside its drawing.
        assertEquals(MARKER, pixel(map, 130, 100));
        assertEquals(WHITE, pixel(map, 300, 100));
        Bitmap withLabel = draw(map);
        // At scale 1 the label shows: clearing it changes the drawing with no new setMarkers call.
        labelled.label = null;
        assertFalse(withLabel.sameAs(draw(map)));

        // The clicked marker draws with the selected pin.
        map.setClickedMarker(below);
        assertEquals(SELECTED, pin(map, 100, 60));
        map.setMarkers(null);
        assertEquals(WHITE, pixel(map, 130, 100));

        // A 2400 wide image gives scale 0.25.
        MapView zoomedOut = map(2400);
        labelled.label = "A";
        zoomedOut.setMarkers(new ArrayList<>(Arrays.asList(labelled)));
        // At scale 0.25 markers keep half their opacity.
        assertEquals((Color.red(MARKER) + 255) / 2, Color.red(pixel(zoomedOut, 100, 100)), 2);
        // At this scale the label is not drawn, so clearing it leaves the bitmap unchanged.
        withLabel = draw(zoomedOut);
        labelled.label = null;
        assertTrue(withLabel.sameAs(draw(zoomedOut)));
    }

    @Test
    public void startAndEndIconsShowOnTheirOwnFloorsOnly() {
        MapView map = map(600);
        // Each pin takes the current floor at the time it is set: start on 1, end on 2.
        map.setCurrentFloor(1);
        map.setStartMarker(new PointF(100, 100));
        map.setCurrentFloor(2);
        map.setEndMarker(new PointF(300, 100));
        assertEquals(WHITE, pin(map, 100, 100));
        assertEquals(END, pin(map, 300, 100));
        map.setCurrentFloor(1);
        assertEquals(START, pin(map, 100, 100));
        assertEquals(WHITE, pin(map, 300, 100));
        // setStartFloor moves the existing start pin to floor 2.
        map.setStartFloor(2);
        map.setCurrentFloor(2);
        assertEquals(START, pin(map, 100, 100));

        // This setMarkers form sets both pins with their floors in one call.
        map.setMarkers(new PointF(200, 200), 3, new PointF(400, 200), 4);
        map.setCurrentFloor(3);
        assertEquals(START, pin(map, 200, 200));
        assertEquals(WHITE, pin(map, 400, 200));
        map.setCurrentFloor(4);
        assertEquals(END, pin(map, 400, 200));
    }

    @Test
    public void meShowsAtOnceThenEasesAndResetClearsIt() {
        MapView map = map(600);
        assertEquals(WHITE, pixel(map, 0, 0));
        map.setMe(100, 100);
        // The first setMe places the dot at once; (89, 100) is 11 pixels left of its centre and
        // still inside it.
        assertEquals(ME, pixel(map, 89, 100));

        map.setMe(300, 100);
        // One frame moves it 200 / 20 = 10 pixels.
        assertEquals(WHITE, pixel(map, 89, 100));
        assertEquals(ME, pixel(map, 121, 100));
        // Draws until a draw no longer invalidates the view, which means the easing has ended.
        for (shadowOf(map).clearWasInvalidated(); ; shadowOf(map).clearWasInvalidated()) {
            draw(map);
            if (!shadowOf(map).wasInvalidated()) break;
        }
        assertEquals(ME, pixel(map, 290, 100));
        // 13 pixels below the final centre falls outside the dot.
        assertEquals(WHITE, pixel(map, 300, 113));

        // resetPositions removes the dot.
        map.resetPositions();
        assertEquals(WHITE, pixel(map, 290, 100));
    }
}
