package unnamed;

/**
 * An event of the HTTP layer, handed to ApiClient.onEvent.
 */
public class HttpEvent {
}
