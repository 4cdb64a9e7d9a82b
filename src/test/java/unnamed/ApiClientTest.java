/*
 * Tests of ApiClient, a singleton that posts JSON to the API and builds the device info, against a
 * local TestServer. Listener keeps the parsed MapPoint or the ApiError, and answered turns true
 * once either is set. The first test points the client at the server through the deck.api.url
 * system property, then checks the reply parsing, the body and the headers; the others check the
 * failure codes and the device info.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Type;
import java.net.InetAddress;
import java.util.Locale;
import java.util.concurrent.Callable;

import lc.deck.deckdemo.AppTestSupport;
import lc.deck.deckdemo.TestServer;

public class ApiClientTest extends AppTestSupport {
    private TestServer server;
    private final Listener listener = new Listener();

    /**
     * getResponseType gives MapPoint as the type the reply body is parsed into.
     */
    static class Listener implements RemoteRequest.ResponseListener<MapPoint> {
        MapPoint point;
        ApiError error;

        @Override
        public void onSuccess(MapPoint response) {
            point = response;
        }

        @Override
        public void onFailure(ApiError apiError) {
            error = apiError;
        }

        @Override
        public Type getResponseType() {
            return MapPoint.class;
        }
    }

    /**
     * Either callback ends the wait.
     */
    private final Callable<Boolean> answered = new Callable<Boolean>() {
        @Override
        public Boolean call() {
            return listener.point != null || listener.error != null;
        }
    };

    @Before
    public void startServer() throws Exception {
        server = new TestServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void postJsonSendsJsonAndHandsOnTheParsedReply() throws Exception {
        server.reply("/api/mse", "{\"id\":3,\"x\":1.5,\"y\":2.5,\"imageUrl\":\"map.png\"}");
        System.setProperty("deck.api.url", server.url("/api"));

        // The path mse is joined to the base URL, giving /api/mse.
        ApiClient.getInstance().postJson("mse", "{\"ip\":\"1.2.3.4\"}", listener);
        waitUntil(answered);

        assertEquals(3, listener.point.id);
        assertEquals(2.5f, listener.point.y, 0);
        assertEquals("map.png", listener.point.imageUrl);
        assertEquals("{\"ip\":\"1.2.3.4\"}", server.bodies.get(0));
        // Accept-Language starts with the default locale as language-country, then fixed weighted
        // entries: en_US gives "en-US,ru;q=0.8,en-US;q=0.6,en;q=0.4".
        assertEquals("application/json; charset=utf-8", server.requests.get(0).getRequestHeaders().getFirst("Content-Type"));
        Locale locale = Locale.getDefault();
        assertEquals(locale.getLanguage() + "-" + locale.getCountry() + ",ru;q=0.8,en-US;q=0.6,en;q=0.4",
                server.requests.get(0).getRequestHeaders().getFirst("Accept-Language"));
    }

    @Test
    public void aReplyThatIsNot2xxOrNoServerIsAFailure() throws Exception {
        // A 500 reply reaches onFailure with the status as its code.
        server.status = 500;
        ApiClient.getInstance().postJson("mse", "{}", listener);
        waitUntil(answered);
        assertNull(listener.point);
        assertEquals(500, listener.error.code);

        // With the server stopped no connection is made, and the code is 0.
        server.stop();
        // Clearing error makes answered wait for the new call.
        listener.error = null;
        ApiClient.getInstance().postJson("mse", "{}", listener);
        waitUntil(answered);
        assertNull(listener.point);
        assertEquals(0, listener.error.code);
    }

    @Test
    public void deviceInfoHoldsTheIpAndTheSerialFallsBackToTheBuildSerial() throws Exception {
        // Wi-Fi connection info with a fixed address, which the device info reports as ip.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        assertEquals("192.168.1.20", JsonParser.parseString(ApiClient.getInstance().getDeviceInfoJson())
                .getAsJsonObject().get("ip").getAsString());
        // The serial may still be null at first, so the test waits for it before comparing with
        // Build.SERIAL.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ApiClient.getInstance().getSerialNumber() != null;
            }
        });
        assertEquals(Build.SERIAL, ApiClient.getInstance().getSerialNumber());
    }
}
