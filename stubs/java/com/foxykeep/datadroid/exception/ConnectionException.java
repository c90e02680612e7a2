// Replacement for DataDroid's ConnectionException (com.foxykeep.datadroid, not served by any
// registry): a failed server call with its HTTP status code (0 when no response arrived).
package com.foxykeep.datadroid.exception;

public class ConnectionException extends Exception {

    private final int statusCode;

    public ConnectionException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
