// Replacement for DataDroid's DataException (com.foxykeep.datadroid, not served by any registry):
// the server's answer could not be read or stored.
package com.foxykeep.datadroid.exception;

public class DataException extends Exception {

    public DataException(Throwable cause) {
        super(cause);
    }
}
