package unnamed;

/**
 * Why a request failed: the HTTP status of a reply that is not 2xx, or 0 when no usable reply
 * came, with a message.
 */
public class ApiError {
    public final int code;
    public final String message;

    public ApiError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
