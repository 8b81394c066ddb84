package com.st.updaterManager;

import java.net.HttpURLConnection;

/*
 * Outcome of a server connection check: whether the server answered with success, and the
 * connection that was opened (null when none could be opened).
 */
public class ConnectionResult {
    private final boolean bSuccess;
    private final HttpURLConnection urlConnection;

    public ConnectionResult(boolean bSuccess, HttpURLConnection urlConnection) {
        this.bSuccess = bSuccess;
        this.urlConnection = urlConnection;
    }

    public boolean isSuccess() {
        return bSuccess;
    }

    public HttpURLConnection getUrlConnection() {
        return urlConnection;
    }
}
