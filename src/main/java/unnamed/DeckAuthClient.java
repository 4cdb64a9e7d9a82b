package unnamed;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DeckAuthClient {
    private static final String HTTP_CONNECTOR_TAG = "HttpConnector";
    private static final abw jsonMediaType = abw.a("application/json; charset=utf-8");
    private static DeckAuthClient instance;
    private String serialNumber;

    private String macAddress;
    private final abx httpClient;
    private final WifiManager wifiManager;

    private DeckAuthClient(final Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        httpClient = new abx.a()
                .a(30, TimeUnit.SECONDS)
                .c(30, TimeUnit.SECONDS)
                .b(30, TimeUnit.SECONDS)
                .a();
        // Resolve the device id in the background, falling back to the build serial.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread; getSerialNumber returns null until this assignment
                // happens.
                try {
                    qj.a info = qj.b(context);
                    serialNumber = info.a();
                    if (TextUtils.isEmpty(serialNumber)) {
                        serialNumber = Build.SERIAL;
                    }
                } catch (IOException | tr | ts e) {
                    e.printStackTrace();
                    serialNumber = Build.SERIAL;
                }
                Log.d(HTTP_CONNECTOR_TAG, serialNumber);
            }
        }).start();
    }

    /**
     * Only the first call creates the client; later contexts are ignored, and getInstance returns
     * null before init.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new DeckAuthClient(context);
        }
    }

    public static DeckAuthClient getInstance() {
        return instance;
    }

    public static String getBaseUrl() {
        return String.format("%s://%s:%s", "https", "auth.service.example", 443);
    }

    private String getWlanMacAddress() {
        String macAddress = "";

        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                // An interface without a hardware address yields an empty string rather than a
                // partial value.
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // Masking with 0xFF keeps negative bytes from sign-extending; without it 0xAB
                    // would print as ffffffab.
                    String hex = Integer.toHexString(b & 0xFF);
                    // A single hex digit is left-padded so every octet is two characters, e.g.
                    // 0x0a gives "0a".
                    if (hex.length() == 1)
                        res1.append(0);
                    res1.append(hex).append(":");
                }

                // Drops the trailing colon added after the last octet, turning "aa:bb:" into
                // "aa:bb".
                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                macAddress = res1.toString();
                break;
            }

        } catch (Exception e) {
        }
        return macAddress;
    }

    public String getMacAddress2() {
        // The address is cached once non-empty; an empty result is looked up again on the next
        // call.
        if (TextUtils.isEmpty(macAddress)) {
            // From API 23 onward the address is read from the wlan0 interface instead of
            // WifiManager.
            if (Build.VERSION.SDK_INT >= 23) {
                macAddress = getWlanMacAddress();
            } else {
                macAddress = wifiManager.getConnectionInfo().getMacAddress();
            }
        }

        return macAddress;
    }

    public String getIpAddress2() {
        return Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    static void logResponse(acc response) {
        aca request = response.a();
        // Duration is the difference between the two response timestamps, e.g. 1500 minus 1200
        // gives 300ms.
        long duration = response.j() - response.i();
        Log.d(HTTP_CONNECTOR_TAG, String.format("%s %s %d %dms",
                request.b(), request.a(), response.b(), duration));
    }

    static void onEvent(HttpEvent event) {
    }

    /**
     * The request is sent asynchronously; the trailing args are not read here.
     */
    public void postJson(String path, String stringBody, ResponseCallback.Listener callback, String... args) {
        abw mediaType = jsonMediaType;
        acb body = acb.a(mediaType, stringBody);
        aca request = newRequestBuilder(urlBuilder(path).c())
                .a(body)
                .a();

        httpClient.a(request).a(new ResponseCallback(callback));
    }

    private abu.a urlBuilder(String path) {
        return urlBuilder(path, null);
    }

    private abu.a urlBuilder(String path, HashMap<String, String> arg) {
        abu.a urlBuilder = new abu.a()
                .a("https")
                .d("auth.service.example")
                .a(443)
                .e(path);
        // Query parameters are added only when the map is non-null and non-empty.
        if (arg != null && arg.size() > 0) {
            for (Map.Entry<String, String> entry : arg.entrySet()) {
                urlBuilder.a(entry.getKey(), entry.getValue());
            }
        }
        return urlBuilder;
    }

    private aca.a newRequestBuilder(abu url) {
        Locale locale = Locale.getDefault();
        return new aca.a()
                .a("Accept-Language", String.format("%s-%s,ru;q=0.8,en-US;q=0.6,en;q=0.4", locale.getLanguage(), locale.getCountry()))
                .a(url);
    }

    public String getDeviceInfoJson() {
        xl json = new xl();
        json.a("ip", getIpAddress2());
        return json.toString();
    }
}
