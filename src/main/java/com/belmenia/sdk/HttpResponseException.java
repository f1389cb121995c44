package com.belmenia.sdk;

import java.io.IOException;

/**
 * Thrown for an HTTP answer outside 2xx.
 */
class HttpResponseException extends IOException {
    private final int statusCode;

    HttpResponseException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
