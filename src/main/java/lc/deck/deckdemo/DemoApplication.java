/*
 * Runs once per process before any activity or service starts, initializing the API client and the
 * other shared helpers with the application context.
 */
package lc.deck.deckdemo;

import android.app.Application;

import unnamed.ApiClient;
import unnamed.ComponentInitializer;
import unnamed.zx;

public class DemoApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ApiClient.init(this);
        ComponentInitializer.init(this);
        zx.a(this);
    }
}
