package unnamed;

import android.content.Context;

/**
 * Stand-in for the start-up call of an outside library that DemoApplication makes and nothing
 * else in the app uses. It does nothing.
 */
public class zx {
    public static void a(Context context) {
    }
}
