package unnamed;

/**
 * A point of a route or a marker on the map. Types: -1 start, -2 end, 1 plain, 2 to 6 turns.
 */
public class RoutePoint {
    public int id;
    public int type;
    public int level;
    public int floor;
    public float sourceX, sourceY;
    public float screenX, screenY;
    public String label;
    public boolean newSegment;
    public boolean rightSide;
}
