package com.valmelia.mcs_android.layer;

/**
 * This type of exception class is thrown any time a problem occurs in a layer.
 */
public final class LayerException extends Exception {

    /**
     * Constructs a new LayerException.
     */
    public LayerException() {
    }


    /**
     * Constructs a new LayerException with the supplied
     * informative message.
     * @param msg Message to include with the exception.
     */
    public LayerException(String msg) {
        // Used for checks that fail inside a layer itself.
        super(msg);
    }


    /**
     * Constructs a new LayerException with the supplied informative
     * message and root cause exception.
     * 
     * @param msg The message for this exception.
     * @param cause The root cause exception that precipitated this exception's
     * being thrown.
     */
    public LayerException(String msg, Throwable cause) {
        // Wraps an underlying failure, as attach does when transfer setup throws.
        super(msg, cause);
    }


    /**
     * Constructs a new LayerException using the specified cause.
     * @param cause The root cause exception that precipitated this exception's
     * being thrown.
     */
    public LayerException(Throwable cause) {
        super(cause);
    }
}
