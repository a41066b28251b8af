/*
 * Unchecked error for inputs that cannot be built into a command; generateVideoFromImgs sends its
 * message back to the page.
 */
package com.prilalia.app.compress;

public class CompressException extends RuntimeException {

    public CompressException() {
        super();
    }

    public CompressException(String message) {
        super(message);
    }

    public CompressException(String message, Throwable cause) {
        super(message, cause);
    }

}
