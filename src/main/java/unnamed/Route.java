package unnamed;

/**
 * A route drawn by MapView: its points in order, and how it is painted.
 */
public class Route {
    public RoutePoint[] points;
    public float alpha;
    public String color;
}
