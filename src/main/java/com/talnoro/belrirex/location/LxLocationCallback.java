/*
 * Reports location results with longitude before latitude, or an error code and message.
 */
package com.talnoro.belrirex.location;

public interface LxLocationCallback {
    void onSuccess(double longitude, double latitude);
    void onError(String code, String message);
    void onError(Throwable error);
}
