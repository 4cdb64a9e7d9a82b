package unnamed;

import java.lang.reflect.Type;

public interface RemoteRequest {
    /**
     * Receives the reply of an ApiClient request on the main thread.
     */
    interface ResponseListener<T> {
        void onSuccess(T response);

        void onFailure(ApiError apiError);

        /** The type that the reply's JSON body is parsed into. */
        Type getResponseType();
    }
}
