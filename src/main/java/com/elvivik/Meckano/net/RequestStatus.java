package com.elvivik.Meckano.net;

/**
 * Request result codes. Codes must stay distinct because fromStatus returns the first enum
 * constant whose code matches.
 */
public enum RequestStatus {

    SUCCESS            (0),
    LOGIN_FAILED       (1),
    ACCOUNT_LOCKED     (2),
    SERVER_REQUEST_FAILED (3),
    HTTP_REQUEST_FAILED(4),
    USER_IS_MANAGER_CANNOT_LOGIN    (5),

    GENERAL_ERROR(-1),
    NO_INTERNET(-2),


    NO_DATA(-3)
    ;


    private RequestStatus(int status) {
        this.status = status;
    }

    private final int status;

    public int getStatus() {
        return status;
    }

    /**
     * Return the status corresponding to this status number.
     * @param status the status number
     * @return the matching status, or null if none matches
     */
    public static RequestStatus fromStatus(int status) {
        // Linear scan over all constants. A code with no match gives null, so callers must handle
        // null.
        for (RequestStatus candidate : values()) {
            if (candidate.getStatus() == status )
                return candidate;
        }

        //unknown status
        return null;
    }
}
