package com.belmenia.sdk;

/**
 * An SDK failure handed to the handlers, which take it as a java.lang.Error.
 */
public class Error extends java.lang.Error {

    public Error(String message) {
        super(message);
    }

    public Error(Throwable cause) {
        super(cause);
    }
}
