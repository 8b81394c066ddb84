package com.st.updaterManager;

/*
 * Proxy settings chosen in the settings window for this run. The type ("0" no proxy,
 * "1" system proxy, "2" manual proxy) takes precedence over the one kept in the ini file.
 */
public class ProxyManager {
    public static final String NO_PROXY = "0";
    public static final String SYSTEM_PROXY = "1";
    public static final String MANUAL_PROXY = "2";

    private static String sProxyType = "";
    private static String sHost = "";
    private static String sPort = "";
    private static String sUser = "";
    private static String sPassword = "";

    public static synchronized void setProxyParameters(String host, String port, String user, String password, String type) {
        sHost = host;
        sPort = port;
        sUser = user;
        sPassword = password;
        sProxyType = type;
    }

    public static synchronized String proxyType() {
        return sProxyType;
    }

    public static synchronized String proxyHost() {
        return sHost;
    }

    public static synchronized String proxyPort() {
        return sPort;
    }

    public static synchronized String proxyUser() {
        return sUser;
    }

    public static synchronized String proxyPassword() {
        return sPassword;
    }
}
