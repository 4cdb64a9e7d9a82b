/*
 * Sends JSON POST requests to a base URL that can be set by system property, over one shared
 * OkHttp client, and gathers device identifiers (advertising id or build serial, WLAN MAC, IP).
 * init must run before getInstance returns anything but null. The constructor starts a background
 * thread that fills serialNumber later. postJson joins the base URL and a path, adds an
 * Accept-Language header taken from the default locale, and queues the call so ResponseCallback
 * passes the result to the listener.
 */
package unnamed;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ApiClient {
    private static final String HTTP_CONNECTOR_TAG = "HttpConnector";
    private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    private static ApiClient instance;
    /**
     * Volatile because the constructor's background thread writes it while other threads read it;
     * it is null until that thread finishes.
     */
    private volatile String serialNumber;

    /**
     * Cached after the first lookup, but looked up again on each call while it is still null or
     * empty.
     */
    private String macAddress;
    private final OkHttpClient httpClient;
    private final WifiManager wifiManager;

    private ApiClient(final Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        // Resolve the device id in the background, falling back to the build serial.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    serialNumber = info.getId();
                    // A null or empty advertising id falls back to the build serial as well.
                    if (TextUtils.isEmpty(serialNumber)) {
                        serialNumber = Build.SERIAL;
                    }
                } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                    serialNumber = Build.SERIAL;
                }
                Log.d(HTTP_CONNECTOR_TAG, serialNumber);
            }
        }).start();
    }

    public static void init(Context context) {
        // Only the first call builds the client; the contexts passed in later calls are ignored.
        if (instance == null) {
            instance = new ApiClient(context);
        }
    }

    public static ApiClient getInstance() {
        return instance;
    }

    public static String getBaseUrl() {
        return System.getProperty("deck.api.url", String.format("%s://%s:%s", "https", "auth.service.example", 443));
    }

    /**
     * Looks for an interface named wlan0, ignoring case, and returns its address as lowercase hex
     * pairs joined by colons; returns "" if there is no such interface, if it has no hardware
     * address, or if any exception is thrown.
     */
    private String getWlanMacAddress() {
        String macAddress = "";

        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder address = new StringBuilder();
                for (byte b : macBytes) {
                    // Masking with 0xFF reads the byte as unsigned, so -1 gives "ff", while 0x0a
                    // gives "a" and the next check pads it to "0a".
                    String hex = Integer.toHexString(b & 0xFF);
                    if (hex.length() == 1)
                        address.append(0);
                    address.append(hex).append(":");
                }

                if (address.length() > 0) {
                    // Drops the trailing colon, so "02:00:ab:" becomes "02:00:ab".
                    address.deleteCharAt(address.length() - 1);
                }
                macAddress = address.toString();
                break;
            }

        } catch (Exception e) {
        }
        return macAddress;
    }

    public String getMacAddress() {
        if (TextUtils.isEmpty(macAddress)) {
            // From API 23 (M) on, the MAC is read from the network interface; older releases ask
            // WifiManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                macAddress = getWlanMacAddress();
            } else {
                macAddress = wifiManager.getConnectionInfo().getMacAddress();
            }
        }

        return macAddress;
    }

    public String getIpAddress() {
        return Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    static void logResponse(Response response) {
        Request request = response.request();
        // Wall-clock time from when the request was sent to when the response arrived.
        long duration = response.receivedResponseAtMillis() - response.sentRequestAtMillis();
        Log.d(HTTP_CONNECTOR_TAG, String.format("%s %s %d %dms",
                request.method(), request.url(), response.code(), duration));
    }

    static void onEvent(HttpEvent event) {
    }

    public void postJson(String path, String stringBody, RemoteRequest.ResponseListener callback, String... args) {
        RequestBody body = RequestBody.create(jsonMediaType, stringBody);
        Request request = newRequestBuilder(urlBuilder(path).build())
                .post(body)
                .build();

        // Queues the call on OkHttp's dispatcher and returns at once; the result reaches the
        // listener through ResponseCallback.
        httpClient.newCall(request).enqueue(new ResponseCallback(callback));
    }

    private HttpUrl.Builder urlBuilder(String path) {
        return urlBuilder(path, null);
    }

    private HttpUrl.Builder urlBuilder(String path, HashMap<String, String> queryParameters) {
        // HttpUrl.get throws IllegalArgumentException if the base URL cannot be parsed;
        // addPathSegments splits on slashes, so "v1/device" adds two segments.
        HttpUrl.Builder urlBuilder = HttpUrl.get(getBaseUrl()).newBuilder()
                .addPathSegments(path);
        if (queryParameters != null && queryParameters.size() > 0) {
            for (Map.Entry<String, String> entry : queryParameters.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return urlBuilder;
    }

    private Request.Builder newRequestBuilder(HttpUrl url) {
        Locale locale = Locale.getDefault();
        // For a ru_RU locale the header starts with "ru-RU", followed by the fixed fallback list.
        return new Request.Builder()
                .header("Accept-Language", String.format("%s-%s,ru;q=0.8,en-US;q=0.6,en;q=0.4", locale.getLanguage(), locale.getCountry()))
                .url(url);
    }

    /**
     * Only the IP address is included in this JSON.
     */
    public String getDeviceInfoJson() {
        JsonObject json = new JsonObject();
        json.addProperty("ip", getIpAddress());
        return json.toString();
    }
}
