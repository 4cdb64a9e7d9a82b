/*
 * Keeps one process-wide downloader, created by init from the application context. download queues
 * a GET on OkHttp's threads, streams a successful body into a cache file, and passes every outcome
 * through deliver, which posts it to the main looper. getInstance returns null until init has run.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Fetches images into the cache dir and hands the file, or null on failure, to the main thread.
 */
public class ImageDownloader {
    private static ImageDownloader instance;
    private final OkHttpClient httpClient = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final File cacheDir;

    public interface DownloadCallback {
        void onDownloaded(File file);
    }

    private ImageDownloader(Context context) {
        cacheDir = context.getApplicationContext().getCacheDir();
    }

    /** Only the first call creates the downloader. */
    public static void init(Context context) {
        if (instance == null) {
            instance = new ImageDownloader(context);
        }
    }

    public static ImageDownloader getInstance() {
        return instance;
    }

    public void download(final String url, final DownloadCallback callback) {
        httpClient.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(callback, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The name depends only on the URL's hashCode, so one URL always reuses and
                // overwrites the same file, and URLs with equal hash codes share a file; a hash of
                // 255 gives image-ff.
                File file = new File(cacheDir, "image-" + Integer.toHexString(url.hashCode()));
                try {
                    // A non-2xx status gives null without writing the file.
                    if (!response.isSuccessful()) {
                        file = null;
                    } else {
                        BufferedSink sink = Okio.buffer(Okio.sink(file));
                        sink.writeAll(response.body().source());
                        sink.close();
                    }
                } catch (IOException e) {
                    file = null;
                } finally {
                    // The response is closed on every path, including a failed write.
                    response.close();
                }
                // Runs after the finally block, so the callback is posted once whichever branch
                // ran above.
                deliver(callback, file);
            }
        });
    }

    private void deliver(final DownloadCallback callback, final File file) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onDownloaded(file);
            }
        });
    }
}
