/* Stand-in for Fast Android Networking (not served by any registry): a failed request. */
package com.androidnetworking.error;

public class ANError extends Exception {

    private final int code;
    private final String detail;

    /**
     * Detail holds the body or exception text here; the library puts fixed labels in
     * getErrorDetail and the body in getErrorBody.
     */
    public ANError(int code, String detail) {
        super(detail);
        this.code = code;
        this.detail = detail;
    }

    // The error detail: the connection error or the body of a non-success HTTP answer.
    public String getErrorDetail() {
        return detail;
    }

    // The HTTP status, 0 when no answer came.
    public int getErrorCode() {
        return code;
    }
}
