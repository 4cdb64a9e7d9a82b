package unnamed;

/**
 * The server's reply to "mse": where the phone is on the map. A negative id carries no position.
 */
public class MapPoint {
    public int id;
    public float x;
    public float y;
    public String imageUrl;
}
