/*
 * Bridges OkHttp's background callbacks to a RemoteRequest listener. A network failure, a non-2xx
 * status, an unreadable or unparsable body, and a success each end in a post to the main looper.
 * Logging and Gson parsing run on OkHttp's thread before that post.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Hands the reply of an ApiClient request to its listener on the main thread: a 2xx body parsed
 * into the listener's response type, else an ApiError.
 */
public class ResponseCallback implements Callback {
    private static final Gson gson = new Gson();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final RemoteRequest.ResponseListener listener;

    public ResponseCallback(RemoteRequest.ResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        fail(new ApiError(0, e.toString()));
    }

    @Override
    public void onResponse(Call call, Response response) {
        ApiClient.logResponse(response);
        try {
            // The body is read in full before the status is checked, so an error reply's text
            // becomes the ApiError message.
            String body = response.body().string();
            if (!response.isSuccessful()) {
                fail(new ApiError(response.code(), body));
                return;
            }
            final Object result = gson.fromJson(body, listener.getResponseType());
            mainHandler.post(new Runnable() {
                @Override
                @SuppressWarnings("unchecked")
                public void run() {
                    listener.onSuccess(result);
                }
            });
        } catch (IOException | JsonParseException e) {
            // A parse error keeps the reply's real status, for example 200, rather than 0, which
            // only onFailure uses.
            fail(new ApiError(response.code(), e.toString()));
        } finally {
            // Closed on every path, after the body has been read or the failure has been queued.
            response.close();
        }
    }

    private void fail(final ApiError error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(error);
            }
        });
    }
}
