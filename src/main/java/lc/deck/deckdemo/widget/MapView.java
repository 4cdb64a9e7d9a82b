/*
 * Draws route overlays on top of a zoomable, pannable image: a main route, an alternative route,
 * point markers, start and end pins, and an easing "me" dot. Everything except the "me" dot is
 * filtered to the floor set by setCurrentFloor. setRoute, setRouteAlternative and setMarkers sort
 * their input into lists keyed by floor once, and each onDraw walks only the current floor's
 * lists, turning source-image coordinates into view coordinates with sourceToViewCoord. Call order
 * inside a frame matters: drawRoute clears stopMarker and sets it again, and drawMarkers reads it
 * afterwards. Most setters call invalidate, but setCurrentFloor, setStartFloor and the
 * four-argument setMarkers leave the redraw to the caller.
 */
package lc.deck.deckdemo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.util.ArrayList;

import lc.deck.deckdemo.R;
import unnamed.LongMap;
import unnamed.Route;
import unnamed.ResourceDrawables;
import unnamed.RoutePoint;

public class MapView extends SubsamplingScaleImageView {
    /**
     * Rebuilt on every frame in view coordinates, so it follows zoom and pan; kept as a field so
     * each frame reuses one Path object.
     */
    private Path routePath = new Path();
    private Path alternativeRoutePath = new Path();

    /**
     * Route points grouped by floor. One floor's list can hold several separate pieces, and each
     * piece begins with a point whose newSegment flag is set. setRoute replaces the whole map.
     */
    private LongMap<ArrayList<RoutePoint>> routeSegments = new LongMap<>();
    private LongMap<ArrayList<RoutePoint>> alternativeRouteSegments = new LongMap<>();
    /**
     * Filled by setMarkers(ArrayList), keyed by each marker's floor field; only the list for
     * currentFloor is drawn.
     */
    private LongMap<ArrayList<RoutePoint>> markersByFloor = new LongMap<>();
    /**
     * Starting values for initPaints; setRoute and setRouteAlternative overwrite them with the
     * route's own values. Alpha is a fraction from 0 to 1, scaled to 0–255 for Paint.
     */
    private float routeAlpha = 0.5f;
    private String routeColor = "#FF5555";
    private float alternativeRouteAlpha = 0.4f;
    private String alternativeRouteColor = "#555555";

    private Paint routePaint;
    private Paint alternativeRoutePaint;
    private Paint markerPaint;
    private Paint labelPaint;
    private Paint highlightLabelPaint;
    private Paint endpointLabelPaint;

    /**
     * Start and end pins in source-image coordinates; each is drawn only while its floor equals
     * currentFloor.
     */
    private PointF startMarker;
    private long startFloor;
    private PointF endMarker;
    private long endFloor;
    /**
     * Recomputed on every frame. drawRoute clears it and sets it to the route's end point on the
     * current floor, and drawMarkers may swap in the marker with the same id. It is null when the
     * current floor has no route end.
     */
    private RoutePoint stopMarker;

    /**
     * When true, the start and end pins are drawn and a selected marker uses the pin icon. When
     * false, the stop marker becomes a labelled pin and the selection becomes a dot with a label.
     */
    private boolean showEndpoints = true;
    private long currentFloor;

    // me
    private PointF mePosition;
    /**
     * The position actually drawn. On each frame it moves toward mePosition by 1/smoothingFactor
     * of the remaining gap.
     */
    private PointF meDisplayPosition;
    private Drawable meIcon;
    /**
     * Divisor for the easing step in drawMe, so it must be non-zero. With 20, a gap of 100 units
     * closes by 5 on the first frame.
     */
    int smoothingFactor = 20;

    // route icons
    private Drawable startIcon,
            endIcon,
            pinIcon,
            dimPinIcon,
            selectedPinIcon,
            selectedDotIcon,
            rightTurnIcon,
            leftTurnIcon,
            rightTurnDimIcon,
            leftTurnDimIcon;

    // POIs
    private RoutePoint clickedMarker;

    /**
     * Paints and icons must exist before the first onDraw. resetPositions gives drawMe non-null
     * points at (0, 0), which it reads as "no position yet".
     */
    public MapView(final Context context) {
        super(context);
        initPaints();
        resetPositions();
    }

    /**
     * Constructor used when the view is inflated from layout; it does the same setup as the
     * one-argument form.
     */
    public MapView(final Context context, final AttributeSet attr) {
        super(context, attr);
        initPaints();
        resetPositions();
    }

    /**
     * Builds every Paint and loads every icon once; later drawing only changes alpha, colour or
     * text size on these shared objects. The main route is a solid round-capped stroke 10 px wide.
     * The alternative route gets 15 px corner rounding and is then dashed 30 px on, 15 px off.
     */
    private void initPaints() {
        routePaint = new Paint();
        routePaint.setColor(Color.parseColor(routeColor));
        routePaint.setStyle(Paint.Style.STROKE);
        // For example, 0.5 × 255 = 127.5, which rounds to 128.
        routePaint.setAlpha(Math.round(routeAlpha * 255));
        routePaint.setAntiAlias(true);
        routePaint.setStrokeJoin(Paint.Join.ROUND);
        routePaint.setStrokeCap(Paint.Cap.ROUND);
        routePaint.setStrokeWidth(10);
        routePaint.setPathEffect(new CornerPathEffect(5));
        routePath.setFillType(Path.FillType.EVEN_ODD);

        alternativeRoutePaint = new Paint();
        alternativeRoutePaint.setColor(Color.parseColor(alternativeRouteColor));
        alternativeRoutePaint.setStyle(Paint.Style.STROKE);
        alternativeRoutePaint.setAlpha(Math.round(alternativeRouteAlpha * 255));
        alternativeRoutePaint.setAntiAlias(true);
        alternativeRoutePaint.setStrokeJoin(Paint.Join.ROUND);
        alternativeRoutePaint.setStrokeWidth(10);
        alternativeRoutePaint.setPathEffect(
                new ComposePathEffect(
                        new DashPathEffect(new float[] { 30, 15 }, 0),
                        new CornerPathEffect(15)));
        alternativeRoutePath.setFillType(Path.FillType.EVEN_ODD);

        markerPaint = new Paint();
        markerPaint.setColor(Color.parseColor("#7A94C4"));

        labelPaint = new Paint();
        labelPaint.setColor(Color.parseColor("#CDFFFFFF"));
        labelPaint.setTypeface(Typeface.MONOSPACE);

        highlightLabelPaint = new Paint();
        highlightLabelPaint.setColor(Color.parseColor("#9d2530"));
        highlightLabelPaint.setTypeface(Typeface.MONOSPACE);

        endpointLabelPaint = new Paint();
        endpointLabelPaint.setColor(Color.parseColor("#7A94C4"));
        endpointLabelPaint.setTypeface(Typeface.MONOSPACE);

        // Icons are drawn at their intrinsic size whatever the zoom, except the selected dot,
        // which drawHighlightMarker scales.
        meIcon = ResourceDrawables.getDrawable(getContext(), R.drawable.dot2);
        startIcon = ResourceDrawables.getDrawable(getContext(), R.drawable.start_loc_pin);
        endIcon = ResourceDrawables.getDrawable(getContext(), R.drawable.end_loc_pin);
        pinIcon = ResourceDrawables.getDrawable(getContext(), R.drawable.map_pin);
        dimPinIcon = ResourceDrawables.getDrawable(getContext(), R.drawable.dim_map_pin);
        selectedPinIcon = ResourceDrawables.getDrawable(getContext(), R.drawable.map_pin_selected);
        selectedDotIcon = ResourceDrawables.getDrawable(getContext(), R.drawable.dot);
        rightTurnIcon = ResourceDrawables.getDrawable(getContext(), R.drawable.map_route_right_turn);
        leftTurnIcon = ResourceDrawables.getDrawable(getContext(), R.drawable.map_route_left_turn);
        rightTurnDimIcon = ResourceDrawables.getDrawable(getContext(), R.drawable.dim_map_route_right_turn);
        leftTurnDimIcon = ResourceDrawables.getDrawable(getContext(), R.drawable.dim_map_route_left_turn);
    }

    /**
     * Puts both points back at (0, 0). drawMe then draws nothing, and the next setMe jumps
     * straight to its point instead of easing in from the origin.
     */
    public void resetPositions() {
        mePosition = new PointF();
        meDisplayPosition = new PointF();
    }

    /**
     * The floor of the route's last point from setRoute, or the floor passed through setEndMarker
     * or setMarkers, whichever ran last.
     */
    public long getEndFloor() {
        return endFloor;
    }

    public long getStartFloor() {
        return startFloor;
    }

    /**
     * super.onDraw paints the image first, so the overlays land on top of it. Nothing is overlaid
     * until the image reports ready. Routes are drawn under markers, and pins and "me" go on top.
     * drawRoute must run before drawMarkers because it sets stopMarker.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isReady()) return;

        drawRoute(canvas);
        drawRouteAlternative(canvas);
        drawMarkers(canvas);
        if (showEndpoints) {
            drawStartIcon(canvas);
            drawEndIcon(canvas);
        }
        drawMe(canvas);
    }

    /**
     * strokeSize is used both as the circle radius and as the label text size, and it scales with
     * zoom: at scale 0.5 it becomes 22.5 px.
     */
    private void drawMarkers(Canvas canvas) {
        float strokeSize = 45;

        // draw the markers of the current floor, if there are any
        ArrayList<RoutePoint> markers = markersByFloor.get(currentFloor);
        if (markers == null || markers.isEmpty()) return;

        // fade markers and labels out when zoomed out; markers keep at least half opacity
        float alpha = getScale() >= 0.9f ? 1 : getScale();

        markerPaint.setAlpha(Math.round((alpha < 0.5f ? 0.5f : alpha) * 255));
        labelPaint.setAlpha(Math.round(alpha * 255));

        strokeSize *= getScale();
        int selected = -1; // index of the marker to draw as selected
        for (int index = 0; index < markers.size(); index++) {
            RoutePoint mark = markers.get(index);

            // if the stopMarker is one of the markers, use the marker's instance
            if (stopMarker != null && mark.id == stopMarker.id) {
                stopMarker = mark;
            }

            // If several markers equal the clicked one, only the last index is kept. The selected
            // marker is skipped here and painted after the loop so it sits on top. A clicked stop
            // marker is not treated as selected; the pin below shows it instead.
            if (mark.equals(clickedMarker) && !mark.equals(stopMarker)) {
                selected = index;
                continue;
            }
            // the stop marker is drawn separately below
            if (mark.equals(stopMarker)) continue;

            PointF markerPosition = sourceToViewCoord(mark.sourceX, mark.sourceY);
            drawCircleMarker(canvas, mark.label, markerPosition, alpha, strokeSize);
        }

        // draw the stopMarker as a pin when the endpoints aren't shown
        if (stopMarker != null && !showEndpoints) {
            // When highlighted, it gets the bright pin and the highlight label colour; otherwise
            // the dim pin and the endpoint label colour.
            boolean highlighted = stopMarker.equals(clickedMarker);
            drawPin(canvas, stopMarker.label, sourceToViewCoord(stopMarker.sourceX, stopMarker.sourceY), highlighted);
        }

        // draw the selected marker above the other markers
        if (selected != -1) {
            // The selected marker uses a base size of 55 instead of 45, then scales with zoom the
            // same way.
            strokeSize = 55;
            strokeSize *= getScale();
            RoutePoint mark = markers.get(selected);
            drawHighlightMarker(
                    canvas, mark.label, sourceToViewCoord(mark.sourceX, mark.sourceY), alpha, strokeSize, true);
        }
    }

    /**
     * Places the pin's bottom centre on pinNeedle so its tip marks the spot. Example: a 60×90 icon
     * at needle (200, 300) gets bounds 170, 210, 230, 300.
     */
    private void drawPin(Canvas canvas, String label, PointF pinNeedle, boolean highlighted) {
        Drawable pin = highlighted ? pinIcon : dimPinIcon;
        Paint labelPaint = highlighted ? highlightLabelPaint : endpointLabelPaint;
        pin.setBounds((int) pinNeedle.x - pin.getIntrinsicWidth() / 2,
                (int) pinNeedle.y - pin.getIntrinsicHeight(),
                (int) pinNeedle.x + pin.getIntrinsicWidth() / 2,
                (int) pinNeedle.y);
        pin.draw(canvas);

        if (!TextUtils.isEmpty(label)) {
            // The label goes above the needle by two-thirds of pinIcon's height (60 px for a 90 px
            // icon), for both pin variants, at a fixed text size of 30 whatever the zoom.
            drawLabel(canvas, label,
                    pinNeedle.x, pinNeedle.y - pinIcon.getIntrinsicHeight() / 1.5f, labelPaint, 30);
        }
    }

    /** Draws the label roughly centered on (x, y), estimating the text width by assuming
     * each character is textSize / 2.1 wide. */
    private void drawLabel(
            Canvas canvas,
            String label,
            float x, float y, Paint paint, float textSize) {
        paint.setTextSize(textSize);

        // Example: "B12" at textSize 30 gives an estimated width of 30 × 3 / 2.1 ≈ 42.9. The text
        // therefore starts 21.4 px left of x, with its baseline 10 px below y.
        float adjustedLabelLength = textSize * label.length() / 2.1f;
        canvas.drawText(label, x - adjustedLabelLength / 2, y + (textSize / 3), paint);
    }

    private void drawCircleMarker(
            Canvas canvas,
            String label,
            PointF scaledPoint,
            float alpha, float strokeSize) {
        // Plain markers use the non-highlighted branch: a filled circle and a label.
        drawHighlightMarker(canvas, label, scaledPoint, alpha, strokeSize, false);
    }

    private void drawHighlightMarker(Canvas canvas, String label, PointF scaled,
                                     float alpha, float strokeSize, boolean highlight) {

        // There are three looks. Highlight with endpoints shown draws the selected pin with no
        // label. Highlight without endpoints draws a dot with a label. No highlight draws a circle
        // of radius strokeSize with a label of the same size.
        if (highlight) {
                if (showEndpoints) {
                    selectedPinIcon.setBounds((int)scaled.x - selectedPinIcon.getIntrinsicWidth() / 2,
                            (int)scaled.y - selectedPinIcon.getIntrinsicHeight(),
                            (int)scaled.x + selectedPinIcon.getIntrinsicWidth() / 2,
                            (int)scaled.y);
                    selectedPinIcon.draw(canvas);
                } else {
                    // factor is 1.0 at scale 1, 0.8 at scale 0.5 and 0.6 at scale 0, so the dot
                    // never drops below 60 %. Example: an intrinsic width of 40 at scale 0.5 gives
                    // size 16, a 32 px square, and a label size of 36.
                    float factor = (float) (getScale() * 0.4 + 0.6);
                    int size = (int) (selectedDotIcon.getIntrinsicWidth() * factor / 2);
                    selectedDotIcon.setBounds((int)scaled.x - size, (int)scaled.y - size,
                            (int)scaled.x + size, (int)scaled.y + size);
                    selectedDotIcon.draw(canvas);

                    if (!TextUtils.isEmpty(label)) {
                        drawLabel(canvas, label, scaled.x, scaled.y,
                                highlightLabelPaint, 45.0f * factor);
                    }
                }
        } else {
            canvas.drawCircle(scaled.x, scaled.y, strokeSize, markerPaint);
            // alpha equals the scale below 0.9, so circle labels disappear once zoomed out below
            // 0.3.
            if (alpha > 0.3f && !TextUtils.isEmpty(label)) {
                drawLabel(canvas, label, scaled.x, scaled.y, labelPaint, strokeSize);
            }
        }
    }

    private void drawStartIcon(Canvas canvas) {
        // Draws the pin from setStartMarker or setMarkers. This is separate from the start icon
        // drawRoute places at a route's first point, and both can appear.
        if (startMarker == null || startFloor != currentFloor) return;

        PointF scaled = sourceToViewCoord(startMarker);
        startIcon.setBounds((int)scaled.x - startIcon.getIntrinsicWidth() / 2,
                (int)scaled.y - startIcon.getIntrinsicHeight(),
                (int)scaled.x + startIcon.getIntrinsicWidth() / 2,
                (int)scaled.y);
        startIcon.draw(canvas);
    }

    private void drawEndIcon(Canvas canvas) {
        // Same bottom-centred placement as drawStartIcon, for the end pin on its own floor.
        if (endMarker == null || endFloor != currentFloor) return;

        PointF scaled = sourceToViewCoord(endMarker);
        endIcon.setBounds((int)scaled.x - endIcon.getIntrinsicWidth() / 2,
                (int)scaled.y - endIcon.getIntrinsicHeight(),
                (int)scaled.x + endIcon.getIntrinsicWidth() / 2,
                (int)scaled.y);
        endIcon.draw(canvas);
    }

    /** Draws 'me', easing the displayed position towards the latest one. Nothing is drawn
     * while the position is (0, 0). */
    private void drawMe(Canvas canvas) {
        // PointF.equals(0, 0) compares both coordinates, so an unset position draws nothing and
        // schedules no frames.
        if (mePosition.equals(0, 0)) return;

        // Example: target (100, 0) and display (0, 0) give a step of 5, so the display moves to 5;
        // the next step is 4.75. Each frame covers 1/20 of what remains.
        float diffX = (mePosition.x - meDisplayPosition.x) / smoothingFactor;
        float diffY = (mePosition.y - meDisplayPosition.y) / smoothingFactor;
        meDisplayPosition.offset(diffX, diffY);

        PointF scaled = sourceToViewCoord(meDisplayPosition);

        // draw at the viewsized position
        int viewIconSize = meIcon.getIntrinsicWidth() / 2;
        meIcon.setBounds((int)scaled.x - viewIconSize, (int)scaled.y - viewIconSize,
                (int)scaled.x + viewIconSize, (int)scaled.y + viewIconSize);

        meIcon.draw(canvas);

        // keep animating until the steps become small
        if (Math.abs(diffX) <= 1 && Math.abs(diffY) <= 1) return;

        // invalidate schedules the next onDraw, which is what drives the easing.
        invalidate();
    }

    /** Draws the route of the current floor as one path, then the icons at its start, end
     * and turn points. */
    private void drawRoute(Canvas canvas) {
        // rewind empties the path but keeps its storage. Clearing stopMarker means a floor without
        // a route end leaves it null.
        routePath.rewind();
        stopMarker = null;

        ArrayList<RoutePoint> points = routeSegments.get(currentFloor);
        // An empty or missing list simply skips drawing.
        if (points == null || points.size() == 0) return;

        // points that get an icon drawn on top of the path
        ArrayList<RoutePoint> anchorPoints = new ArrayList<>();

        RoutePoint dot;
        for (int index = 0; index < points.size(); index++) {
            dot = points.get(index);
            PointF scaledPoint = sourceToViewCoord(dot.sourceX, dot.sourceY);
            // setRoute sets newSegment on the first point of every piece, so each piece opens with
            // moveTo. This keeps separate pieces on one floor from being joined, and keeps the
            // path from starting with a line out of (0, 0).
            if (dot.newSegment) {
                routePath.moveTo(scaledPoint.x, scaledPoint.y);
            } else {
                routePath.lineTo(scaledPoint.x, scaledPoint.y);
            }

            // Only start, end and turn types 2 and 3 get icons; types 1, 4, 5 and 6 are only path
            // vertices. Screen coordinates are cached on the point so the icon pass does not
            // convert them again.
            switch (dot.type) {
                case -1: // start
                case -2: // end
                case 2:
                case 3:
                    dot.screenX = scaledPoint.x;
                    dot.screenY = scaledPoint.y;
                    anchorPoints.add(dot);
            }
        }

        // The path is drawn first and the icons after it, so the icons sit on top of the line.
        canvas.drawPath(routePath, routePaint);
        for (RoutePoint anchor : anchorPoints) {
            Drawable icon = null;
            switch (anchor.type) {
                case -1: // start
                    // With endpoints hidden, the start icon is dropped, while the end icon is
                    // still drawn.
                    if (!showEndpoints) break;

                    icon = startIcon;
                    startIcon.setBounds((int) anchor.screenX - startIcon.getIntrinsicWidth() / 2,
                            (int) anchor.screenY - startIcon.getIntrinsicHeight(),
                            (int) anchor.screenX + startIcon.getIntrinsicWidth() / 2,
                            (int) anchor.screenY);

                    break;
                case -2: // end
                    // Publishes this floor's route end for drawMarkers, which runs next, and for
                    // getStopMarker.
                    stopMarker = anchor;
                    icon = endIcon;
                    endIcon.setBounds((int) anchor.screenX - endIcon.getIntrinsicWidth() / 2,
                            (int) anchor.screenY - endIcon.getIntrinsicHeight(),
                            (int) anchor.screenX + endIcon.getIntrinsicWidth() / 2,
                            (int) anchor.screenY);

                    break;
                // Type 2 uses dim arrows and type 3 bright ones. rightSide comes from setRoute.
                // Turn icons are centred on the point, unlike the bottom-centred pins.
                case 2:
                    icon = anchor.rightSide ? rightTurnDimIcon : leftTurnDimIcon;

                    int turnIconSize = icon.getIntrinsicWidth() / 2;
                    icon.setBounds((int) anchor.screenX - turnIconSize, (int) anchor.screenY - turnIconSize,
                            (int) anchor.screenX + turnIconSize, (int) anchor.screenY + turnIconSize);

                    break;
                case 3:
                    icon = anchor.rightSide ? rightTurnIcon : leftTurnIcon;

                    turnIconSize = icon.getIntrinsicWidth() / 2;
                    icon.setBounds((int) anchor.screenX - turnIconSize, (int) anchor.screenY - turnIconSize,
                            (int) anchor.screenX + turnIconSize, (int) anchor.screenY + turnIconSize);

                    break;
            }

            if (icon != null) {
                icon.draw(canvas);
            }
        }
    }

    private void drawRouteAlternative(Canvas canvas) {
        // Works like drawRoute with the dashed paint, with two differences: the start icon is
        // drawn whatever showEndpoints says, and the end point does not set stopMarker. It runs
        // after drawRoute, so it appears above the main route.
        alternativeRoutePath.rewind();

        ArrayList<RoutePoint> points = alternativeRouteSegments.get(currentFloor);
        if (points == null || points.size() == 0) return;

        // points that get an icon drawn on top of the path
        ArrayList<RoutePoint> anchorPoints = new ArrayList<>();

        RoutePoint dot;
        for (int index = 0; index < points.size(); index++) {
            dot = points.get(index);
            PointF scaledPoint = sourceToViewCoord(dot.sourceX, dot.sourceY);
            if (dot.newSegment) {
                alternativeRoutePath.moveTo(scaledPoint.x, scaledPoint.y);
            } else {
                alternativeRoutePath.lineTo(scaledPoint.x, scaledPoint.y);
            }

            switch (dot.type) {
                case -1: // start
                case -2: // end
                case 2:
                case 3:
                    dot.screenX = scaledPoint.x;
                    dot.screenY = scaledPoint.y;
                    anchorPoints.add(dot);
            }
        }

        canvas.drawPath(alternativeRoutePath, alternativeRoutePaint);

        for (RoutePoint anchor : anchorPoints) {
            Drawable icon = null;
            switch (anchor.type) {
                case -1: // start
                    icon = startIcon;
                    startIcon.setBounds((int) anchor.screenX - startIcon.getIntrinsicWidth() / 2,
                            (int) anchor.screenY - startIcon.getIntrinsicHeight(),
                            (int) anchor.screenX + startIcon.getIntrinsicWidth() / 2,
                            (int) anchor.screenY);

                    break;
                case -2: // end
                    icon = endIcon;
                    endIcon.setBounds((int) anchor.screenX - endIcon.getIntrinsicWidth() / 2,
                            (int) anchor.screenY - endIcon.getIntrinsicHeight(),
                            (int) anchor.screenX + endIcon.getIntrinsicWidth() / 2,
                            (int) anchor.screenY);

                    break;
                case 2:
                    icon = anchor.rightSide ? rightTurnDimIcon : leftTurnDimIcon;

                    int turnIconSize = icon.getIntrinsicWidth() / 2;
                    icon.setBounds((int) anchor.screenX - turnIconSize, (int) anchor.screenY - turnIconSize,
                            (int) anchor.screenX + turnIconSize, (int) anchor.screenY + turnIconSize);

                    break;
                case 3:
                    icon = anchor.rightSide ? rightTurnIcon : leftTurnIcon;

                    turnIconSize = icon.getIntrinsicWidth() / 2;
                    icon.setBounds((int) anchor.screenX - turnIconSize, (int) anchor.screenY - turnIconSize,
                            (int) anchor.screenX + turnIconSize, (int) anchor.screenY + turnIconSize);

                    break;
            }

            if (icon != null) {
                icon.draw(canvas);
            }
        }
    }

/////////////////////////////////// Drawing preparations ///////////////////////////////////////////

    //////////////// 'me' ///////////////

    public void setMe(float mapX, float mapY) {
        // (0, 0) means 'me' hasn't been set yet: start drawing from the new point
        if (mePosition.equals(0, 0)) {
            // The first position is shown at once instead of easing in from the origin.
            meDisplayPosition.set(mapX, mapY);
        }

        // No floor is stored for "me", so it is drawn on every floor.
        mePosition.set(mapX, mapY);
        invalidate();
    }

    //////////////// route ///////////////

    public void setRoute(Route route) {
        // Rebuilds routeSegments from route.points. It changes the points themselves (type,
        // rightSide, newSegment), so a Route passed in again starts from those changed values. It
        // does not call invalidate. A null route empties the map and keeps the old paint.
        routeSegments = new LongMap<>();
        if (route == null) return;

        RoutePoint[] points = route.points;

        routeAlpha = route.alpha;
        routeColor = route.color;
        // Color.parseColor throws IllegalArgumentException on an unrecognised colour string,
        // before any segment is built.
        routePaint.setColor(Color.parseColor(routeColor));
        routePaint.setAlpha(Math.round(routeAlpha * 255));

        // With null points, the new colour still applies but nothing is drawn.
        if (points == null) return;

        // Both start at 0. The first kept point always opens a new segment, because the segment
        // list is empty.
        long lastFloor = 0; // the floor that the previous point was located on
        int lastLevel = 0;
        ArrayList<RoutePoint> segment = new ArrayList<>(); // joint track of route for a floor
        for (int index = 0; index < points.length; index++) {
            RoutePoint marker = points[index];

            switch (marker.type) {
                case -2: // end
                case -1: // start
                case 1:  // plain point
                    break;

                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    // This keeps index + 1 in range. The last two points skip this adjustment and
                    // keep their incoming type.
                    if (index < points.length - 2) {
                        // no level change around this point: draw it as a plain point
                        if (lastLevel == marker.level && marker.level == points[index + 1].level) {
                            marker.type = 1;
                        }

                        // pick the icon's side from the level change
                        if (index == 0 || marker.level != points[index + 1].level) {
                            marker.rightSide = marker.level < points[index + 1].level;
                        } else {
                            marker.rightSide = points[index - 1].level < marker.level;
                        }
                    }
                    break;

                default:
                    // Points of any other type are left out entirely: they join no segment and do
                    // not update lastLevel or lastFloor.
                    continue;
            }

            // on a level change, store the collected points under the previous floor and
            // start a new segment
            if (lastLevel != marker.level) {
                if (!segment.isEmpty()) {
                    ArrayList<RoutePoint> addTo = routeSegments.get(lastFloor);
                    if (addTo == null) {
                        routeSegments.put(lastFloor, segment);
                    } else {
                        addTo.addAll(segment);
                    }
                }
                segment = new ArrayList<>();
            }

            if (segment.isEmpty()) {
                // newSegment is only ever set here, never cleared.
                marker.newSegment = true;
            }
            // The start and end types override any turn handling above. A one-point route ends as
            // type -2, with startFloor and endFloor both equal to its floor.
            if (index == 0) {
                marker.type = -1; // type start
                startFloor = marker.floor;
            }
            if (index == points.length - 1) {
                marker.type = -2; // type finish
                endFloor = marker.floor;
            }

            segment.add(marker);
            lastLevel = marker.level;
            lastFloor = marker.floor;
        }

        // Flushes the last piece, which the loop only stores on a level change.
        if (!segment.isEmpty()) {
            ArrayList<RoutePoint> addTo = routeSegments.get(lastFloor);
            if (addTo == null) {
                routeSegments.put(lastFloor, segment);
            } else {
                addTo.addAll(segment);
            }
        }
    }

    public void setRouteAlternative(Route route) {
        // Same segmenting as setRoute, for the dashed route. It leaves startFloor and endFloor
        // untouched and also mutates the points it receives.
        alternativeRouteSegments = new LongMap<>();
        if (route == null) return;

        RoutePoint[] points = route.points;

        alternativeRouteAlpha = route.alpha;
        alternativeRouteColor = route.color;
        alternativeRoutePaint.setColor(Color.parseColor(alternativeRouteColor));
        alternativeRoutePaint.setAlpha(Math.round(alternativeRouteAlpha * 255));

        if (points == null) return;

        long lastFloor = 0; // the floor that the previous point was located on
        int lastLevel = 0;
        ArrayList<RoutePoint> segment = new ArrayList<>(); // joint track of route for a floor
        for (int index = 0; index < points.length; index++) {
            RoutePoint marker = points[index];

            switch (marker.type) {
                case -2: // end
                case -1: // start
                case 1:  // plain point
                    break;

                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    if (index < points.length - 2) {
                        // no level change around this point: draw it as a plain point
                        if (lastLevel == marker.level && marker.level == points[index + 1].level) {
                            marker.type = 1;
                        }

                        // pick the icon's side from the level change
                        if (index == 0 || marker.level != points[index + 1].level) {
                            marker.rightSide = marker.level < points[index + 1].level;
                        } else {
                            marker.rightSide = points[index - 1].level < marker.level;
                        }
                    }
                    break;

                default:
                    continue;
            }

            // on a level change, store the collected points under the previous floor and
            // start a new segment
            if (lastLevel != marker.level) {
                if (!segment.isEmpty()) {
                    ArrayList<RoutePoint> addTo = alternativeRouteSegments.get(lastFloor);
                    if (addTo == null) {
                        alternativeRouteSegments.put(lastFloor, segment);
                    } else {
                        addTo.addAll(segment);
                    }
                }
                segment = new ArrayList<>();
            }

            if (segment.isEmpty()) {
                marker.newSegment = true;
            }

            if (index == 0) {
                marker.type = -1; // type start
            }
            if (index == points.length - 1) {
                marker.type = -2; // type finish
            }

            segment.add(marker);
            lastLevel = marker.level;
            lastFloor = marker.floor;
        }

        if (!segment.isEmpty()) {
            ArrayList<RoutePoint> addTo = alternativeRouteSegments.get(lastFloor);
            if (addTo == null) {
                alternativeRouteSegments.put(lastFloor, segment);
            } else {
                addTo.addAll(segment);
            }
        }
    }

    //////////////// markers ///////////////

    public void setMarkers(ArrayList<RoutePoint> newMarkers) {
        // Replaces all markers at once; a null list clears them. Each floor keeps its markers in
        // input order.
        markersByFloor = new LongMap<>();
        if (newMarkers == null) return;

        for (RoutePoint m : newMarkers) {
            // group the markers by floor
            ArrayList<RoutePoint> floorMarkers = markersByFloor.get(m.floor);
            if (floorMarkers == null) {
                markersByFloor.put(m.floor, floorMarkers = new ArrayList<>());
            }
            floorMarkers.add(m);
        }

        invalidate();
    }

    public void setCurrentFloor(long currentFloor){
        // No redraw is requested, and the new floor shows on the next draw. setStartMarker and
        // setEndMarker read this value, so set the floor before calling them.
        this.currentFloor = currentFloor;
    }

    //////////////// start and end markers ///////////////

    public void setStartMarker(PointF newStartMarker) {
        // startFloor is taken from currentFloor at call time.
        startMarker = newStartMarker;
        startFloor = currentFloor;
        invalidate();
    }

    public void setEndMarker(PointF newEndMarker) {
        // endFloor is taken from currentFloor at call time, just like setStartMarker.
        endMarker = newEndMarker;
        endFloor = currentFloor;
        invalidate();
    }

    public PointF getEndMarker() {
        return endMarker;
    }

    public PointF getStartMarker() {
        return startMarker;
    }

    public void setStartFloor(long startFloor) {
        // No redraw is requested.
        this.startFloor = startFloor;
    }

    /** Sets the start and end markers together with the floors they are on. */
    public void setMarkers(
            PointF newStartMarker, long startLevel,
            PointF newEndMarker, long endLevel) {
        // startLevel and endLevel are stored as floors. No redraw is requested.
        startMarker = newStartMarker;
        endMarker = newEndMarker;
        startFloor = startLevel;
        endFloor = endLevel;
    }

    public void setClickedMarker(RoutePoint marker) {
        // drawMarkers compares each marker to this with equals, and null clears the selection.
        clickedMarker = marker;
        invalidate();
    }

    public RoutePoint getStopMarker() {
        // Reflects the latest draw: this floor's route end, or the marker with its id, or null.
        return stopMarker;
    }
}
