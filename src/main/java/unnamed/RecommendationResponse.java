package unnamed;

/**
 * The server's reply to "beacons".
 */
public class RecommendationResponse {
    public Recommendation[] recommendations;

    public static class Recommendation {
        public int id;
        public String title;
        public String message;
        public String imageUrl;
        /** How long the same recommendation is not shown again. */
        public int delaySeconds;
    }
}
