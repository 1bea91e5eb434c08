/*
 * Stand-in for ksoap2-android, written for this project: no registry serves the library. Only
 * the members that the app calls are here.
 */
package org.ksoap2.transport;

import java.io.IOException;

/**
 * The server answered with an HTTP status other than 200.
 */
public class HttpResponseException extends IOException {
    private final int statusCode;

    public HttpResponseException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
