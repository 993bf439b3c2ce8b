// Stands in for the MEHA SDK (not in the tree): the outcome of sending a message to a MEHA app.
package meha.bridge.client;

public enum MehaResult {
    /** Delivered to the app. */
    OK,
    /** No MEHA app of that name is known or installed. */
    NO_SUCH_MEHA,
    /** The app was started but did not bind. */
    MEHA_NOT_BOUND,
    /** The app's binder failed the call (or has died). */
    CALL_ERROR,
    /** The app's service could not be bound. */
    BIND_ERROR
}
