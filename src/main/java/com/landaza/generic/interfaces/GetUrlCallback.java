package com.landaza.generic.interfaces;

/**
 * Tells the client the url found for a key, or why none was found.
 */
public interface GetUrlCallback {
    void onUrlFound(String url);

    void onError(String message, int code);
}
