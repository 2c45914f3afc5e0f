/*
 * Stand-in for the platform's transport library (com.idoox.transport.util).
 */
package com.idoox.transport.util;

import java.io.UnsupportedEncodingException;

/**
 * Decodes URL-encoded text (UTF-8).
 */
public final class URLDecoder {

    private URLDecoder() {
    }

    public static String decode(String text) {
        try {
            return java.net.URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
