/*
 * Builds and throws an IOException carrying an HTTP status code and the response body; the class
 * holds no state and cannot be instantiated.
 */
package com.telrolin.jigdraw_app;

import java.io.IOException;

public final class HttpErrors {

    private HttpErrors() {
    }

    /**
     * The failure of an HTTP answer of 400 or more; it always throws.
     */
    public static void raise(int code, String body) throws IOException {
        throw new IOException("HTTP " + code + ": " + body);
    }
}
