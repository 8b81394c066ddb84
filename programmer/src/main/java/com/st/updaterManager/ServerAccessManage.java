package com.st.updaterManager;

import com.github.markusbernhardt.proxy.ProxySearch;
import com.github.markusbernhardt.proxy.selector.misc.BufferedProxySelector;

import java.beans.PropertyChangeSupport;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.SystemUtils;

public class ServerAccessManage implements EngineConstants, GuiConstants {
  private static final String MX_BROWSER_HTTP_AGENT = "User-Agent";
  private static final String MX_BROWSER_AGENT_ID = "STM32CubeMX/4.x";

  private static final int DEFAULT_HTTP_CONNECTION_TIMEOUT = 5000; // 5 Sec timeout
  private static final int DEFAULT_HTTP_READ_TIMEOUT = 5000; // 5 Sec read timeout


  public static final int USE_GET_REQUEST_METHOD = 1;
  public static final int USE_HEAD_REQUEST_METHOD = 2;

  private static final int MAX_RETRY_COUNT = 1;
  private static final int USER_REQUEST_CANCEL = -1;

  private static final int MAX_REDIRECT_COUNT = 4;
  private static final int HTTP_TEMP_REDIRECT = 307;

  private static final int BUFFER_SIZE = 8 * 1024; // by default set to 8*1024 bytes = 8 K bytes
  // timeout, service unavailable, client timeout and gateway timeout errors
  private static final List<Integer> RETRYABLE_ERROR_LIST = Arrays.asList(
                                               8,
                                               13,
                                               15,
                                               14);


  private MessageDigest messageMD5;// cryptographic hash function producing a 128-bit (16-byte) hash value
  private int bufferSize;
  private String httpProxyName; //may be null is there's no access in http
  private String httpProxyPort; //may be null is there's no access in http
  private String userLoggin; //may be null if 'password' is null too
  private String userPassword; //may be null if 'userName' is null too
  private String errorSentence;
  private String openErrorSentence;
  private int proxyType;//0 = no proxy, 1 = system proxy, 2 = manual proxy
  private int proxyUse;
  private int proxyAuth;//0 = no authentication, 1 = authentication required

  private int openConnectionErrorCode;
  private boolean hashPossible;
  private volatile boolean stopDownLoad;
  private boolean	retryOnTimeout			= true;
  private byte[] byteHashCode;
  private ProxyFinder proxyFinder = null;
  // ------------------------------------------------
  // Constructors
  // ------------------------------------------------
  public ServerAccessManage() {
    errorSentence = "";
    openConnectionErrorCode = -1;
    try {
      bufferSize = setBufferSize();
    } catch (Exception e) {
      System.out.println("Buffer size value not changed, keeping default one"); //$NON-NLS-1$
      bufferSize = BUFFER_SIZE;
    }
    byteHashCode = null;
    hashPossible = false;
    stopDownLoad = false;
    try {
      messageMD5 = MessageDigest.getInstance("MD5"); 
      hashPossible = true;
    } catch (NoSuchAlgorithmException e) {
      System.out.println("MD5 Calculation is not possible."); //$NON-NLS-1$
    }
  }

  /**
   * Retrieve buffer size value set using environment variable MX_UPDATER_BUFFER_SIZE
   * @return buffer size in bytes
   */
  private int setBufferSize() {
	  int blockSize = 8;
	  // get user value from environment
	  String userDefinedValue = System.getenv("MX_UPDATER_BUFFER_SIZE");
	  if (null == userDefinedValue) {
		// also try Java Property
		  userDefinedValue = System.getProperty("MX_UPDATER_BUFFER_SIZE");
	  }
	  if (null != userDefinedValue) {
	       System.out.println("User defined value: " + userDefinedValue);
		  try {
			blockSize = Integer.parseInt(userDefinedValue);
			if ((blockSize > 4096) || (blockSize < 1)) {
				System.out.println("Incorrect user defined value: default value to be used instead");
				blockSize = 8;
			}
		} catch (NumberFormatException e) {
			System.out.println("Wrong value defined: " + userDefinedValue);
		}
	  }
	  return (blockSize * 1024);
  }

  // ------------------------------------------------
  // Methods
  // ------------------------------------------------
  /**
   * Method used to enable/disable retry on timeout.</p>
   * By default, Retry on Timeout is enabled.</p>
   *
   * @param retry set to true if retry on timeout is required
   */
  public void enableRetryOnTimeOut(boolean retry) {
    retryOnTimeout = retry;

  }

  /**
   * Method used to check whether Retry on Timeout is enabled (activated) or not, for HTTP communication.
   *
   * @return retrieved current status of retry on Timeout.
   */
  public boolean isRetryOnTimeOutEnabled() {
    return retryOnTimeout;
  }  //--------------------------------------------------
  
  /**
   * Use defined proxy settings, with no specific host information
   */
  public void applyProxySettingsAndAuthentication () {
	  applyProxySettingsAndAuthentication("");
  }
  
  /**
   * Apply existing proxy settings
   * if authentication is required only
   * by proxy server then set Authenticator accordingly
   * @param address : URL or host address where to connect
   */
  private void applyProxySettingsAndAuthentication (String address) {
    defineProxy(address);
    //Retrieve user name and password
    userLoggin = FileManager.getProxyParameter().get("User").toString();
      // password may be saved ciphered (Base64) or in clear text into proxy parameters
      boolean isEncryptedPassword = org.apache.commons.codec.binary.Base64
          .isArrayByteBase64(FileManager.getProxyParameter()
              .get("Password").toString().getBytes());
      if (!isEncryptedPassword) {
        userPassword = FileManager.getProxyParameter().get("Password").toString();
      } else {
        try {
          userPassword = FieldCrypt.decryptData(FileManager.getProxyParameter().get("Password").toString());
        } catch (NoSuchAlgorithmException e) {

          e.printStackTrace();
        } catch (NoSuchPaddingException e) {

          e.printStackTrace();
        } catch (InvalidKeyException e) {

          e.printStackTrace();
        } catch (IllegalBlockSizeException e) {

          e.printStackTrace();
        } catch (BadPaddingException e) {

          e.printStackTrace();
        }
      }
      
    // ===========Authenticator section=================
    if (proxyAuth == 1) {
      Authenticator.setDefault(new SimpleAuthenticator(userLoggin,
          userPassword));
    } else {
      Authenticator.setDefault(null);
    }
  }

  public void setProxySettings(String sHost, String sPort, String sUser,
      String sPassword) {
    httpProxyName = sHost;
    httpProxyPort = sPort;
    userLoggin = sUser;
    userPassword = sPassword;
  }

  public ConnectionResult checkConnection(String sUrl, int iRequestMethod) {
    boolean bStatus = false;
    HttpURLConnection urlConnection = openHttpConnexion(sUrl, iRequestMethod, 0);
    int iCode = 0;

    if (urlConnection == null) {
      System.out.println("Not connected");
      return new ConnectionResult(false, null);
    } else {
      try {
        iCode = urlConnection.getResponseCode();
      } catch (IOException e) {

        e.printStackTrace();
      }
      if (iCode == 200) {
        bStatus = true;
        System.out.println("Connected to the server");
      } else {
        System.out.println("Not connected to the server");
      }

    }
    return new ConnectionResult(bStatus, urlConnection);
  }

  // ------------------------------------------------
  /**
   * Read a file on the HTTP server and copy it in a local file
   *
   * @param serverFileAddress address of the file on the server
   * @param fullFilePath path of the local destination folder
   * @param signalSupport used for the graphic setting
   * @return 10 if the download succeeded, otherwise an error code
   */
  public int readHttpFile(String serverFileAddress, String fullFilePath,
      PropertyChangeSupport signalSupport){
    int				timeoutRetryCount		= 0;
    BufferedOutputStream	buffWriter	= null;
    BufferedInputStream		buffReader	= null;
    byte[]byteBuffer = new byte[bufferSize];
    String totalSize = "";//to display graphic info
    Integer counter = 0;
    int errorCode = -1;
    Integer progressBarNumber = 1;
    Integer percent = 1;
    float fTotalSize = 0;
    float totalCount = 0;
    // retry is added for better handling of user benefits at installation time...
    if(retryOnTimeout) {
      timeoutRetryCount = 0;
    } else {
      timeoutRetryCount = MAX_RETRY_COUNT;        
    }
    //send the actual info etat to the GUI
    if (signalSupport != null) {
      signalSupport.firePropertyChange("Dialog_SetText", progressBarNumber,
          "Connection to HTTPS Server ...");
    }
    if ((serverFileAddress == null) || (serverFileAddress.isEmpty())) {
      System.out.println("Invalid url address for read file request");
    } else {
      System.out.println("readHttpFile  :" + serverFileAddress);
    }


    File destDir = new File(fullFilePath);
    if (!destDir.exists()) {
      boolean bStatus = destDir.mkdir();
      if (!bStatus) {
        System.out.println("Can't create destination folder: "
            + fullFilePath);
        return errorCode;
      } else {
        System.out.println("Create destination folder: " + fullFilePath);
      }
    }

    //get the zip file name
    String fileName =  serverFileAddress.substring(serverFileAddress.lastIndexOf("/")+1);
    System.out.println("Zip file name: " + fileName);
    String fullFileName =  fullFilePath + "/" + fileName;
    System.out.println("full file name of zip file: " + fullFileName);
    errorSentence = "";
    stopDownLoad = false;
    Utility.writeLog("fullFileName in readHttpFile: " + fullFileName);
    Utility.writeLog("open Http Connexion...");
    Utility.writeLog("serverFileAddress in readHttpFile: " + serverFileAddress);
    HttpURLConnection urlConnection = openHttpConnexion(serverFileAddress, USE_GET_REQUEST_METHOD, 0);

    errorCode = openConnectionErrorCode;
    // loop on timeout error or any retryable error
    while (!stopDownLoad && (urlConnection == null) && isRetryAbleError(errorCode) && timeoutRetryCount < MAX_RETRY_COUNT) {
      System.out.println("Retrying access on timeout...");
      urlConnection = openHttpConnexion(serverFileAddress, USE_GET_REQUEST_METHOD, 0);
      errorCode = openConnectionErrorCode;
      timeoutRetryCount++;
    }
    if (urlConnection != null) {
      //here is the negotiation of the connection succeed
      //signaling is made to the GUI only and only if if it's needed
      if (signalSupport != null) {
        signalSupport.firePropertyChange("Dialog_SetProgress", progressBarNumber, percent);
      }

      fTotalSize = urlConnection.getContentLengthLong();
      try {
        int responseCode = urlConnection.getResponseCode();
        System.out.println("response Code: " + responseCode);
        if (responseCode != HttpURLConnection.HTTP_OK) {
          System.out.println("Unexpected HTTP response Code (" + responseCode + ")");
          errorCode = 11;
          errorSentence = "Problem during Download of File";
        }
      } catch (SocketTimeoutException timeOutException) { // read timeout ... retryable error
        System.out.println("Timeout " + timeOutException.getMessage() + " for url : " + serverFileAddress);
        errorCode = 8;
        errorSentence = "Problem, Http timeout";
      } catch (Exception ex) { // unexpected errors
        System.out.println("Unexpected Exception " + ex.getMessage() + " for url : " + serverFileAddress);
        errorCode = 5;
        errorSentence = "Unknown or unsuppoorted protocol.";
      }
      if (errorCode == 0) {  // can proceed                

        // send information to the GUI
        if (signalSupport != null) {
          if (fTotalSize == 0) {
            signalSupport.firePropertyChange("Dialog_SetInde", progressBarNumber, Boolean.valueOf(true));                
          } else {
            signalSupport.firePropertyChange("Dialog_SetProgress", progressBarNumber, percent );
            totalSize = " / " + valueString(fTotalSize, false);
            String sizeDisplay = "Download new Updater package : " + 0
                + " Bytes" + totalSize;
            signalSupport.firePropertyChange("Dialog_SetProgressText", 0, sizeDisplay);
          }
        }
        // download process from BufferedInputStream can start
        try {
          String sentence = "Download File " + fileName;
          if (signalSupport != null) {
            signalSupport.firePropertyChange("Dialog_SetText", Boolean.valueOf(true), sentence);
          }
          if (hashPossible) {
            messageMD5.reset();
          }
          // open input and output byte buffers
          System.out.println("Start download");
          buffReader = new BufferedInputStream(urlConnection.getInputStream());
          buffWriter = new BufferedOutputStream(new FileOutputStream(new File(fullFileName)));
          do {
            counter = (buffReader.read(byteBuffer));
            if (counter != -1) {
              buffWriter.write(byteBuffer, 0, counter);
              if (hashPossible) {
                messageMD5.update(byteBuffer, 0, counter);
              }
            }

            if (signalSupport != null) {
              totalCount += counter;

              if ((signalSupport != null) && fTotalSize != 0) {
                percent = (int) (totalCount * 100 / fTotalSize);
                signalSupport.firePropertyChange("Dialog_SetProgress", progressBarNumber, percent);
                String sizeDisplay = "Download new package: " + valueString(totalCount, true) + totalSize;
                signalSupport.firePropertyChange("Dialog_SetProgressText", progressBarNumber, sizeDisplay);
              }
            }
          } while ((counter != -1) && (!stopDownLoad));
          if (!stopDownLoad) {
            System.out.println("download succeed");
            errorCode = 10;
          } else {
            System.out.println("download canceled");
            errorCode = 9;
          }

        } catch (SocketTimeoutException timeOutException) {
          System.out.println("Timeout Exception during http download :" + timeOutException.getMessage());
          System.out.println("Timeout value : " + urlConnection.getReadTimeout());
          errorSentence = "Problem, Http timeout";
          errorCode = 16;
        } catch (IOException ioException) {
          System.out.println("IOException during http download : " + ioException.getMessage());
          errorSentence = "Problem during Download of File";
          errorCode = 11;
          ioException.printStackTrace();
          // tell graphic interface to stop
          if (signalSupport != null) {
            signalSupport.firePropertyChange("Dialog_SetErrorText", progressBarNumber, errorSentence);
          }
        } catch (Exception ex) {
          System.out.println("Exception during http download :" + ex.getMessage());
          errorSentence = "Problem during Download of File";
          errorCode = 11;
          ex.printStackTrace();
          // tell graphic interface to stop
          if (signalSupport != null) {
            signalSupport.firePropertyChange("Dialog_SetErrorText", progressBarNumber, errorSentence);
          }
        }  finally { // reset graphic information
          if (signalSupport != null) {
            if (errorCode == 10) {
              percent = 100;
              signalSupport.firePropertyChange("Dialog_SetProgress", progressBarNumber, percent);
              signalSupport.firePropertyChange("Dialog_SetProgressText", progressBarNumber, "Downloading new version of Updater succeed: " + fileName);
            }
            else {
              signalSupport.firePropertyChange("Dialog_SetInde", progressBarNumber, "Downloading new version of Updater failed: " + fileName);
            }
            signalSupport.firePropertyChange("Dialog_SetProgressText", progressBarNumber, "");
          }
          byteHashCode = messageMD5.digest(); // finalize MessageDigest calculation
          StringBuilder sb = new StringBuilder();
          for (byte b: byteHashCode) {
            sb.append(String.format("%02x", b)); //lowercase
          }
          String md5Checksum = sb.toString();
          System.out.println("checkSum of download file: " + md5Checksum);
          Utility.writeLog("checkSum of download file: " + md5Checksum);

          // file streams clean up
          try {
            if (buffWriter != null) {
              Utility.writeLog("bufferWriter not null");
              buffWriter.flush();
              buffWriter.close();
            } 
          } catch (Exception ex) {
            System.out.println("Exception during buffer flush :" + ex.getMessage());
            Utility.writeLog("Exception during buffer flush :" + ex.getMessage());
            errorSentence = "Problem during Download of File";
            errorCode = 11;
            ex.printStackTrace();
          }
          try {
            if (buffReader != null) {
              buffReader.close();
            }
          } catch (Exception ex) {
            System.out.println("Exception during buffer close :" + ex.getMessage());
            Utility.writeLog("Exception during buffer close :" + ex.getMessage());
            ex.printStackTrace();
          }
          if (stopDownLoad) {
            errorSentence = "User Cancel Download";
            errorCode = 9;
          }
        }
      }
    } else {
      // manage file system connection as failed
      errorCode = openConnectionErrorCode; 
      if (!openErrorSentence.isEmpty()) {
        errorSentence = openErrorSentence;
      } else {
        errorSentence = "Error during Access to HTTPS Server.\nPlease check Proxy settings under 'Help > Updater Settings > Connection Parameters'.";
      }
      if (signalSupport != null) {
        signalSupport.firePropertyChange("Dialog_SetInde", progressBarNumber, Boolean.valueOf(true));
        signalSupport.firePropertyChange("Dialog_SetProgressText", progressBarNumber, errorSentence);
      }
    }
    if (!errorSentence.isEmpty()) {
      System.out.println(errorSentence + " : " + fileName + ".");
    }

    if (null != urlConnection) {
      try {
        urlConnection.disconnect();
      } catch (Exception ex) {
        //no need to signal this error
      }
    }
    return errorCode;
  }

  /**
   * interrupts the Http file access. 
   */
  public void stopReadHttpFile() {
    stopDownLoad = true;
  }

  /**
   * Try to identify the size of the file available on httpAddress server.
   *
   * @param serverFileAddress the web address of the file to download
   * @return the size of this file
   */
  public long getHttpFileSize(String serverFileAddress) {
    long size = -2;
    HttpURLConnection urlConnection = null;
    errorSentence = "";
    int	timeoutRetryCount;
    if (retryOnTimeout) {
      timeoutRetryCount = 0;     
    } else {
      timeoutRetryCount = MAX_RETRY_COUNT;
    }
    if (serverFileAddress == null || serverFileAddress.isEmpty()) {
      System.out.println("Invalid url address for size request");
      errorSentence = "HTTP Problem, invalid URL.";
    } else {
      System.out.println("getHttpFile size :" + serverFileAddress);
      urlConnection = openHttpConnexion(serverFileAddress, USE_HEAD_REQUEST_METHOD, 0);      
      
      // loop on timeout error or any retryable error
      while (!stopDownLoad && (urlConnection == null) && isRetryAbleError(openConnectionErrorCode) && timeoutRetryCount < MAX_RETRY_COUNT) {
        System.out.println("Retrying access on timeout...");
        urlConnection = openHttpConnexion(serverFileAddress, USE_HEAD_REQUEST_METHOD, 0);
        timeoutRetryCount++;
      }
      
      if (urlConnection != null) {
        try {
          size = urlConnection.getContentLengthLong();
        } catch (Exception ex) { // unexpected errors
          System.out.println("Unexpected Exception " + ex.getMessage() + " for url : " + serverFileAddress);
        }
      } else {
        errorSentence = openErrorSentence;
      }
      System.out.println("Size found : " + size + " for " + serverFileAddress);
    }
    if (null != urlConnection) {
      try {
        urlConnection.disconnect();
      } catch (Exception ex) {
        System.out.println("Unexpected disconnect error... " + ex.getMessage());
      }
    }
    return size;
  }

  public String getErrorMessage() {
    return errorSentence;
  }

  public boolean getHashPossible() {
    return hashPossible;    
  }

  public String getLastMD5() {
    String md5Code = "";
    if (hashPossible) {
      for (int counter = 0; counter < byteHashCode.length; counter++) {
        String hexa = Integer.toHexString(byteHashCode[counter]);
        if (hexa.length() == 1) {
          md5Code += "0" + hexa;
        } else {
          md5Code += hexa.substring(hexa.length() - 2);
        }
      }
    }
    return md5Code;
  }

  /**
   * Open an HTTP connection to a server URL, add timeout and user agent settings to request connection</p>
   * All negotiations are done in this function.
   *
   * @param   address The URL of the address we want to connect to
   * @param   requestMethod Request Method to be use (GET, HEAD for example)
   * @param   depth current number of followed redirections
   * @return  Instance of the HTTP, null if Http connection error occur.
   */
  public HttpURLConnection openHttpConnexion(String address, int requestMethod, int depth) {
    final String GET_REQUEST_METHOD = "GET";
    final String HEAD_REQUEST_METHOD = "HEAD";
    HttpURLConnection urlConnection = null;
    long start = new java.util.Date().getTime();
    String sentence = "Connection to HTTPS Server ...";
    openErrorSentence = "";
    openConnectionErrorCode = -1;
    // apply existing settings
    applyProxySettingsAndAuthentication(address);

    try {
      // check url that has been registered
      // manage http or https connection
      URL url = new java.net.URL(address);

      String urlProtocol = url.getProtocol();

      if (urlProtocol.equalsIgnoreCase("HTTPS")) {
        // check that the current JSE includes https support
        if (!setSSLContext()) {
          throw new java.net.ProtocolException(urlProtocol);
        }
        // create the https connection  
        urlConnection = (HttpsURLConnection) url.openConnection();

      }else if (urlProtocol.equalsIgnoreCase("HTTP")) {
        System.out.println("Url protocol : " + urlProtocol);
        // set connection to http
        urlConnection = (HttpURLConnection) url.openConnection();
      } else {
        System.out.println("Unsupported Url protocol : " + urlProtocol);
        throw new java.net.ProtocolException(urlProtocol);
      }

      // set connection properties
      setConnectionProperties(urlConnection);

      // define request method, GET if unspecified
      if (requestMethod ==  USE_HEAD_REQUEST_METHOD) {
        urlConnection.setRequestMethod(HEAD_REQUEST_METHOD);
      } else {
        urlConnection.setRequestMethod(GET_REQUEST_METHOD);
      }      
      int responseCode; 
      // check that user did not request operation cancel, stopDownloadFlag could change in between
      if (!stopDownLoad) {
        // retreive response code 
        responseCode = urlConnection.getResponseCode();
      } else {
        // simulate User cancel
        responseCode = USER_REQUEST_CANCEL;
      }

      switch (responseCode) {
      case USER_REQUEST_CANCEL:
        System.out.println("User Cancel");
        openConnectionErrorCode = 9;
        openErrorSentence = "User Cancel Download";
        break;
      case HttpURLConnection.HTTP_OK:
        openConnectionErrorCode = 0;
        break;
      case HttpURLConnection.HTTP_NOT_FOUND:
        System.out.println("Problem, file not found on Server");
        Utility.writeLog("Problem, file not found on Server");
        Utility.writeLog("address: " + address);
        openErrorSentence = "Problem, file not found on Server";
        openConnectionErrorCode = 1;
        break;
      case HttpURLConnection.HTTP_FORBIDDEN:
        System.out.println("Problem, Http access forbiden");
        Utility.writeLog("Problem, Http access forbiden");
        openErrorSentence = "Problem, Http access forbiden";
        openConnectionErrorCode = 17;
        break;
      case HttpURLConnection.HTTP_PROXY_AUTH:
        System.out.println("Proxy authentication required  for: " + address);
        openErrorSentence = "Proxy authentication required ";
        openConnectionErrorCode = 2;
        break;
      case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
        System.out.println("HTTP Client timeout " + address);
        Utility.writeLog("HTTP Client timeout " + address);
        openErrorSentence = "Error HTTP Service temporary unavailable.";
        openConnectionErrorCode = 15;
        break;
      case HttpURLConnection.HTTP_UNAVAILABLE:
        System.out.println("HTTP Service Unavailable " + address);
        Utility.writeLog("HTTP Service Unavailable " + address);
        openErrorSentence = "Error HTTP Service temporary unavailable.";
        openConnectionErrorCode = 13;
        break;
      case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
        System.out.println("HTTP Gateway Timeout " + address);
        Utility.writeLog("HTTP Service Unavailable " + address);
        openErrorSentence = "Error HTTP Service temporary unavailable.";
        openConnectionErrorCode = 14;
        break;
      // redirection case
      case HttpURLConnection.HTTP_MOVED_PERM:
      case HttpURLConnection.HTTP_MOVED_TEMP:
      case HttpURLConnection.HTTP_SEE_OTHER:
      case HTTP_TEMP_REDIRECT:
        System.out.println("Connection Redirect request http " + responseCode);
        String redirectionLocation =  urlConnection.getHeaderField("Location");
        // disconnect previous one and try new one
        try {
          urlConnection.disconnect();
        } catch (Exception ex) {
          System.out.println("Exception while disconnecting.." + ex.getMessage());
        }
        urlConnection = null;
        if ((redirectionLocation != null) && (!redirectionLocation.isEmpty())) {
          System.out.println("Redirection location : " + redirectionLocation);
          if (depth < MAX_REDIRECT_COUNT) {
            urlConnection = openHttpConnexion(redirectionLocation, requestMethod, depth+1);
          } else {
            System.out.println("Too many Connection Redirection ");
            openConnectionErrorCode = 3;
            openErrorSentence = "Error during Access to HTTPS Server.";
          }
        }
        if (urlConnection != null) {
          openConnectionErrorCode = 0;
          System.out.println("Connection Redirection successful ");
        }
        break;
      default:
        System.out.println("HTTP unexpected response (" + responseCode + ") for " + address);
        openErrorSentence = "Error during Access to HTTPS Server.";
        openConnectionErrorCode = 3;
        break;
      }
    } catch (java.net.MalformedURLException malException) {
      System.out.println("Warning during Server Connexion :  Invalid URL " + malException.getMessage());
      openConnectionErrorCode = 4;
      openErrorSentence = "HTTP Problem, invalid URL.";
      malException.printStackTrace();

    } catch (java.net.UnknownHostException unkHException) {
      System.out.println("Warning during Server Connexion :  Unknown host " + unkHException.getMessage());
      openConnectionErrorCode = 6;
      openErrorSentence = "Unknown host server name.";

    } catch (java.net.UnknownServiceException unkSException) {
      System.out.println("Warning during Server Connexion :  Invalid Service " + unkSException.getMessage());
      openConnectionErrorCode = 7;
      openErrorSentence = "Unknown or unsuppoorted service.";
      unkSException.printStackTrace();

    } catch (java.net.ProtocolException unkPException) {
      System.out.println("Warning during Server Connexion :  Invalid protocol " + unkPException.getMessage());
      openConnectionErrorCode = 5;
      openErrorSentence = "Unknown or unsuppoorted protocol.";
      unkPException.printStackTrace();

    } catch (java.io.FileNotFoundException fnfException) {
      System.out.println("Problem, file not found on Server" + fnfException.getMessage());
      openErrorSentence = "Problem, file not found on Server";
      openConnectionErrorCode = 1;

    } catch (java.net.SocketTimeoutException timeException) {
      System.out.println("Warning during Server Connexion :  timeout " + timeException.getMessage());
      openConnectionErrorCode = 8;
      openErrorSentence = "Problem, Http timeout";

    } catch (IOException ioException) {
      System.out.println("Problem during Server Connection.\nPlease verify your network connection or proxy settings.. IO error " + ioException.getMessage());
      openConnectionErrorCode = 3;
      openErrorSentence = "Problem during Server Connection.\nPlease verify your network connection or proxy settings..";
      ioException.printStackTrace();

    } catch (Exception exception) {
      System.out.println("Problem during Server Connection.\nPlease verify your network connection or proxy settings.." + exception.getMessage());
      openConnectionErrorCode = 3;
      openErrorSentence = "Problem during Server Connection.\nPlease verify your network connection or proxy settings..";
      exception.printStackTrace();
    }
    // CLean up connection in case of error
    if ((openConnectionErrorCode != 0) && (urlConnection != null)) {
      try {
        urlConnection.disconnect();
      } catch (Exception ex) {
        System.out.println("Error cleaning connection : " + ex.getMessage());
      }
      urlConnection = null;
    }
    long end = new java.util.Date().getTime();
    return urlConnection;
  }

  /**
   * Apply connection properties to HttpURLConnection, such as:</p>
   * timeout, User-Agent, use of caches
   * 
   * @param   urlConnection
   * @return  No return.
   */
  private static void setConnectionProperties(HttpURLConnection urlConnection) {
    // set timeout if needed
    urlConnection.setConnectTimeout(DEFAULT_HTTP_CONNECTION_TIMEOUT);
    urlConnection.setReadTimeout(DEFAULT_HTTP_READ_TIMEOUT);

    // do not use any caching
    urlConnection.setUseCaches(false);
    urlConnection.setDefaultUseCaches(false);

    // set browser Agent ID
    urlConnection.setRequestProperty(MX_BROWSER_HTTP_AGENT, MX_BROWSER_AGENT_ID);

  }

  /**
   * Installs the default SSL context for all HTTPS connections
   */
  boolean setSSLContext() {
    boolean status = false;

    try {
      //SSL - protocol for a socket that uses cryptography (Secure Socket Layer)
      SSLContext sslContext = SSLContext.getInstance("SSL");
      // use the platform default trust managers
      sslContext.init(null, null, null);
      //Sets the default SSL socket factory for all HTTPS connection
      HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
      // successful operation
      status = true;
    } catch (Exception ex) {
      System.out.println("HTTPS unsuppored trust manager : " + ex.getMessage());
      ex.printStackTrace();
    }
    // support for https protocols versions... set here to be sure to have only supported ones
    System.setProperty("https.protocols", "TLSv1.2");
    return status;
  }

  /**
   * Set proxy system/manual or none according user selection</p>
   * The user has choice to provide Host/IP and port for manual mode
   * @param address : URL or host address where to connect
   */
  private void defineProxy(String address) {
    readProxyParameters();
    boolean systemProxyFound = false;
    proxyAuth = 0;

    switch (proxyType) {
    default:
      //no proxy, redundant one prevent any other settings
      System.out.println("Using No Proxy");
      System.setProperty("java.net.useSystemProxies", "false");
      clearProxyProperties();
      break;

    case 1:
      System.out.println("Using System Proxy");
      System.setProperty("java.net.useSystemProxies", "true");
      clearProxyProperties();

      // retrieve Extended System Proxy list, if available
      List<Proxy> proxyList = getExtendedSystemProxyList(address);
      if (null != proxyList) {
        int lindex = 0;
        int lsize = proxyList.size();
        while ((!systemProxyFound) && (lindex < lsize)) {
          Proxy proxyLoop = proxyList.get(lindex);
          Proxy.Type proxyType = proxyLoop.type();
          System.out.println("System Proxy : " + proxyType);
          switch (proxyType) {
        // nothing to do if using a direct connection
        case DIRECT:
          systemProxyFound = true;
          break;
          // use HTTP proxy settings
        case HTTP:
          InetSocketAddress socketAddress = (InetSocketAddress) proxyLoop
          .address();
          if (socketAddress != null) {
            httpProxyName = socketAddress.getHostName();
            httpProxyPort = Integer.toString(socketAddress
                .getPort());
            System.out.println("System Proxy : host ("
                + httpProxyName + ") port (" + httpProxyPort + ")");
            setProxyProperties(httpProxyName, httpProxyPort, "", "");
            systemProxyFound = true;
          }
          break;
          // do not use provided value
        default:
          break;
          }
          // check next proxy
          lindex++;
        }
      } 
      if (!systemProxyFound) {
        System.out.println("No System Proxy  available");
      }
      break;


    case 2:
      // Use manual Proxy settings
      System.setProperty("java.net.useSystemProxies", "false");
      proxyAuth = 1;
      setProxyProperties(httpProxyName, httpProxyPort, userPassword, userLoggin);
      break;
    }
  }

  /**
   * Derive Proxy Type as currently defined (manual, system...).</p>
   * 
   * @return Proxy Type as defined by currnet network proxy connection
   */
  public Proxy.Type getProxyType(String address) {
    List<Proxy> proxyList = getExtendedSystemProxyList(address);
    // use only first entry in the list
    defineProxy(address);
    return proxyList.get(0).type();
  }

  /**
   * Copy proxy information into JVM proxy settings</p>
   *
   * @param proxyHostName : Proxy server address
   * @param proxyPort : Proxy server port number (as string)
   * @param password : User password
   * @param user : User name
   */
  private static void setProxyProperties(String proxyHostName, String proxyPort, String password, String user) {
    System.setProperty("http.proxyHost", proxyHostName);
    System.setProperty("http.proxyPort", proxyPort);
    System.setProperty("http.proxyUser", user);
    System.setProperty("http.proxyPassword", password);
    System.setProperty("https.proxyHost", proxyHostName);
    System.setProperty("https.proxyPort", proxyPort);
    System.setProperty("https.proxyUser", user);
    System.setProperty("https.proxyPassword", password);

    System.setProperty("jdk.http.auth.tunneling.disabledSchemes","");
    System.setProperty("jdk.http.auth.proxying.disabledSchemes","");
    System.setProperty("jdk.https.auth.tunneling.disabledSchemes","");
    System.setProperty("jdk.https.auth.proxying.disabledSchemes","");

    if (SystemUtils.IS_OS_WINDOWS) {
      //load the 'root' CA certificates from the Windows Certificate Store (CAPI)
          System.setProperty("javax.net.ssl.trustStoreType","WINDOWS-ROOT");

        }
  }

  /**
   * Reset Proxy JVM properties settings to system default</p>
   *
   */
  private static void clearProxyProperties() {
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
    System.clearProperty("https.proxyHost");
    System.clearProperty("https.proxyPort");
  }

  /**
   * Retrieve basic System Proxy list based on default ProxySelector
   * This may not always be what mostly expected
   * 
   * @return one or more Proxy if available, otherwise null value 
   */
  private List<Proxy> getSystemProxyList() {
    List<Proxy> resultProxyList = null;
    try {
      // use a most probable acess
      // the use of default ProxySelector may return null as ProxySelector is not set
      resultProxyList = ProxySelector.getDefault().select(new URI("http://foo.com/bar"));

    } catch(URISyntaxException | NullPointerException  e) {
      System.out.println("Error during System Proxy discovery.");
    }
    return resultProxyList;   
  }

  /**
   * Retrieve System Proxy list based on Proxy Vole
   * and used appropriate ProxyFinder</p>
   * 
   * @param address : URL or host address where to connect
   * @return system defined proxy list
   */
  private List<Proxy> getExtendedSystemProxyList(String address) {
    List<Proxy> resultProxyList = null;
    try {
      // create proxyFinder if does not exist yet
      if (null == proxyFinder) {
        proxyFinder = new ProxyFinder();
      }
      resultProxyList = proxyFinder.getProxyList(address);
    } catch(IllegalArgumentException  e) {
      System.out.println("Error during Extended System Proxy discovery.");
    }
    // return basic system proxy list if address returns no result
    if (null == resultProxyList) {
      resultProxyList = getSystemProxyList();
    }
    return resultProxyList;   
  }

  /**
   * Read proxy parameter details filled by
   *  connection parameter dialog info from this application
   */
  private void readProxyParameters() {
    HashMap<String, String> proxyParameter = new HashMap<String, String>(); 
    proxyParameter = FileManager.getProxyParameter();
    // in order to still use System Property setting, use radio button as main information
    // then use proxy settings
    if (ProxyManager.proxyType().isEmpty()) {
      proxyType = Integer.parseInt(proxyParameter.get("Type"));
    } else {
      proxyType =  Integer.parseInt(ProxyManager.proxyType());
    }
    if (0 != proxyType) {
      boolean isEncryptedPassword = org.apache.commons.codec.binary.Base64
          .isArrayByteBase64(proxyParameter.get("Password").getBytes());
      if (!isEncryptedPassword) {
          userPassword = proxyParameter.get("Password");
      } else {
        userPassword = proxyParameter.get("Password");
        try {
          userPassword = FieldCrypt.decryptData(proxyParameter.get("Password"));
        } catch (NoSuchAlgorithmException e) {

          e.printStackTrace();
        } catch (NoSuchPaddingException e) {

          e.printStackTrace();
        } catch (InvalidKeyException e) {

          e.printStackTrace();
        } catch (IllegalBlockSizeException e) {

          e.printStackTrace();
        } catch (BadPaddingException e) {

          e.printStackTrace();
        }
      }
      httpProxyName = proxyParameter.get("HttpName");
      httpProxyPort = proxyParameter.get("HttpPort");
      userLoggin  = proxyParameter.get("User");
    }
  }


  /**
   * Transform a float number in a string to query file size</p>
   * 
   * @param   value
   * @param   hexa
   * @return  String for the file size
   */
  private String valueString(float value, boolean hexa) {
    String finalText = "";
    String unit = "Bytes";
    // divider value depends on the format : use hexadecimal or decimal value
    long megaDivider = 1000000;
    long kiloDivider = 1000;
    if (hexa) {
      megaDivider = 1024 * 1024;// 0x100000
      kiloDivider = 1024;//0x400
    }

    if (value >= megaDivider) {
      value = Math.round(value * 10 / megaDivider) / 10f;
      finalText = value + " M" + unit;
    } else if (value >= kiloDivider) {
      value = Math.round(value * 10 / kiloDivider) / 10f;
      finalText = value + " K" + unit;
    } else {
      value = Math.round(value * 10f) / 10f;
      finalText = value + " " + unit;
    }
    return finalText;
  }

  /**
   * Own and simple implementation of ProxyFinder to bypass PROXY
   * Use externally defined ProxySelector and ProxySearch</p>
   */
  private class ProxyFinder {

    private ProxySelector proxySelector = null;

    /**
     * Class constructor
     */
    public ProxyFinder() {
      // define proxy search
      try {
        ProxySearch proxySearch = ProxySearch.getDefaultProxySearch();
        // define cache for 32 entries, with a 30 seconds timeout, discreminated by host        
        proxySearch.setPacCacheSettings(32, 30 * 1000, BufferedProxySelector.CacheScope.CACHE_SCOPE_HOST);
        proxySelector = proxySearch.getProxySelector();
      } catch (Exception ex) {
        System.out.println("Unexpected error while initializing ProxyFinder.");
      }
      if (proxySelector == null) {
        System.out.println("No proxySelector available.");
      }            
    }

    /**
     * Get the Proxy Selector Search
     * and evaluate it with a prepare Java URI address
     * @param address : URL or host address where to connect
     * @return list of the Proxy (if available) otherwise null value
     */
    private List<Proxy> getProxyList(String address) {
      List<Proxy> resultProxyList = null;
      if ((address == null) || (address.isEmpty())) {
        // use a usual Host address for evaluating system proxy
        System.out.println("Use dummy url for proxy detection");
        address = "http://foo.com/bar";
      }
   // use a most probable acess
      try {
        // proxySelector may be null if no ProxySelector could be set up
        if (proxySelector != null) {
          resultProxyList = proxySelector.select(new URI(address));
        }

      } catch(URISyntaxException | IllegalArgumentException | NullPointerException e) {
        System.out.println("Error during Extended System Proxy discovery.");
      }

      return resultProxyList;
    }
  }

  /**
   * Simple Authenticator class
   */
  private class SimpleAuthenticator extends Authenticator {
    private String userName;
    private String password;

    public SimpleAuthenticator() {
      super();
    }

    /**
     * Set the user and password
     * @param userName : User name for connection
     * @param password : User password for connection
     */
    public SimpleAuthenticator(String userName, String password) {
      super();
      this.userName = userName;
      this.password = password;
    }

    /**
     * This method is called when a password-protected URL is accessed
     * The function returns authentication
     * @return One PasswordAuthentication object including user name and password
     */
    public PasswordAuthentication getPasswordAuthentication() {
      return new PasswordAuthentication(userName, password.toCharArray());
    }
  }

  /**
   * Retrieve Error is retryable or not
   * @param errorCode
   * @return true if error is one of retryable type 
   */
  private static boolean isRetryAbleError(int errorCode) {
    boolean retryable  = false;
    // check content of retryable error type list
    if (RETRYABLE_ERROR_LIST.contains(errorCode)) {
      retryable = true;
    }
    return retryable
        ;
  }


}
