// Stand-in for Google Play services' Status: the outcome of a call.
package com.google.android.gms.common.api;

public final class Status {
    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /** Status code 0 is CommonStatusCodes.SUCCESS. */
    public boolean isSuccess() {
        return statusCode == 0;
    }
}
