package com.st.updaterManager;

/**
 * Result codes of the download engine (ServerAccessManage).
 */
public interface EngineConstants {
	final static int ENGINE_OK = 0;
	final static int ENGINE_FILE_NOT_FOUND = 1;
	final static int ENGINE_PROXY_AUTH_REQUIRED = 2;
	final static int ENGINE_UNKNOWN_PROTOCOL = 5;
	final static int ENGINE_HTTP_TIMEOUT = 8;
	final static int ENGINE_USER_CANCEL = 9;
	final static int ENGINE_DOWNLOAD_DONE = 10;
	final static int ENGINE_DOWNLOAD_ERROR = 11;
	final static int ENGINE_SERVICE_UNAVAILABLE = 13;
	final static int ENGINE_GATEWAY_TIMEOUT = 14;
	final static int ENGINE_CLIENT_TIMEOUT = 15;
	final static int ENGINE_READ_TIMEOUT = 16;
	final static int ENGINE_FORBIDDEN = 17;
}
