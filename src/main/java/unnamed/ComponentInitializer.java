package unnamed;

import android.content.Context;

/**
 * Sets up what the activities and the service share, before any of them starts.
 */
public class ComponentInitializer {
    public static void init(Context context) {
        ImageDownloader.init(context);
    }
}
