/*
 * Checks that the HTTP port and the optional TCP port for a JobScheduler are free before an
 * install or update. validateData parses the port variables and calls validatePort for each.
 * validatePort tries to bind a server socket on the port. If that fails, it probes the port over
 * HTTP or TCP to learn which scheduler id answers, and maps the result to ERROR with a message id.
 * errorMessageId is shared state: validateData resets it on each call and validatePort overwrites
 * it, so getErrorMessageId is meaningful only after validateData.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.adaptator.IXMLElement;
import com.izforge.izpack.adaptator.IXMLParser;
import com.izforge.izpack.adaptator.impl.XMLParser;
import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.DataValidator;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.Scanner;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class HostPortValidator implements DataValidator {

  private String errorMessageId = "httpport.validation.error";

  private Status validatePort(final int port, final String host, String serviceId, boolean portIsHttpPort, boolean updateMode) {
    boolean portFree = false;
    Status status = Status.OK;
    ServerSocket socket = null;
    String msg = null;
    String spoolerId = null;
    String prefixedHost = host;
    String errorMessageIdPrefix = "";
    if (portIsHttpPort) {
      prefixedHost = "http://" + host;
      errorMessageIdPrefix = "http";
    }
    // A null service id becomes empty, so the case-insensitive id comparison below cannot fail on
    // null.
    if (serviceId == null) {
      serviceId = "";
    }
    try {
      InetAddress inet = null;
      // The literal "localhost" is resolved with InetAddress.getLocalHost(); other names go
      // through a normal name lookup.
      if ("localhost".equals(host)) {
        inet = InetAddress.getLocalHost();
      } else {
        inet = InetAddress.getByName(host);
      }
      // A backlog of 0 lets ServerSocket use its default. Binding succeeds only if the port is
      // free on that address, and the finally block closes the socket again so the check does not
      // keep the port.
      socket = new ServerSocket(port, 0, inet);
      portFree = socket.getLocalPort() > 0;
    } catch (Exception e) {
      System.out.println(e.getMessage());
    } finally {
      try {
        if (socket != null) {
          socket.close();
        }
      } catch (Exception ign) {
      }
    }
    try {
      // WARNING is only an internal marker meaning the port is taken and the probe returned
      // without throwing. The block below turns it into ERROR.
      if (!portFree) {
        status = Status.WARNING;
        if (portIsHttpPort) {
          spoolerId = checkHTTPPort(host, port);
        } else {
          spoolerId = checkTCPPort(host, port);
        }
      } else {
        System.out.println("Port " + port + " is available.");
      }
    } catch (Exception e) {
      if (updateMode) {
        msg =
            String.format("An application is already running on %1$s:%2$s. \nPlease stop the JobScheduler (ID: %3$s).", prefixedHost, port,
                serviceId);
        errorMessageId = errorMessageIdPrefix + "port.validation.error.update";
      } else {
        msg =
            String
                .format(
                    "An application is already running on %1$s:%2$s. \nAre you sure that the JobScheduler (ID: %3$s) is down? Please choose another port if necessary.",
                    host, port, serviceId);
        errorMessageId = errorMessageIdPrefix + "port.validation.error";
      }
      status = Status.ERROR;
    }
    // A null id means something answered without giving an id. An id that matches serviceId
    // case-insensitively (for example "Sched1" and "sched1") selects warning2. Any other id means
    // a different JobScheduler. Every branch ends in ERROR.
    if (status == Status.WARNING) {
      if (spoolerId == null) {
        if (updateMode) {
          msg =
              String.format("A JobScheduler is already running on %1$s:%2$s. \nPlease stop it.", prefixedHost, port);
          errorMessageId = errorMessageIdPrefix + "port.validation.warning.update";
        } else {
          msg =
              String.format("A JobScheduler is already running on %1$s:%2$s. \nPlease stop it or choose another port respectively.", prefixedHost,
                  port);
          errorMessageId = errorMessageIdPrefix + "port.validation.warning";
        }
      } else if (serviceId.toLowerCase().equals(spoolerId.toLowerCase())) {
        msg =
            String.format("The JobScheduler (ID: %3$s) is already running on %1$s:%2$s. \nPlease stop it.", prefixedHost, port, serviceId);
        errorMessageId = errorMessageIdPrefix + "port.validation.warning2";
      } else {
        if (updateMode) {
          msg =
              String
                  .format(
                      "Another JobScheduler (ID: %4$s) is already running on %1$s:%2$s. \nPlease stop it and choose another port for the JobScheduler (ID: %3$s) after the update.",
                      prefixedHost, port, serviceId, spoolerId);
          errorMessageId = errorMessageIdPrefix + "port.validation.warning3.update";
        } else {
          msg =
              String
                  .format(
                      "Another JobScheduler (ID: %4$s) is already running on %1$s:%2$s. \nPlease choose another port for the JobScheduler (ID: %3$s).",
                      prefixedHost, port, serviceId, spoolerId);
          errorMessageId = errorMessageIdPrefix + "port.validation.warning3";
        }
      }
      status = Status.ERROR;

    }
    // Messages go only to standard output; callers see the outcome through the returned status and
    // errorMessageId.
    if (msg != null) {
      System.out.println(msg);
    }
    return status;
  }

  /**
   * Sends GET /jobscheduler/master/api, waiting up to 3 s to connect and 5 s for data. Returns the
   * trimmed value of the first schedulerId line in the plain-text body, or null if there is no
   * body or no such line. Any status other than 200 throws.
   */
  private String checkHTTPPort(final String host, final int port) throws Exception {
    CloseableHttpClient httpClient = null;
    Scanner scanner = null;
    try {
      HttpClientBuilder builder = HttpClientBuilder.create();
      RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();
      requestConfigBuilder.setConnectTimeout(3 * 1000); // milliseconds
      requestConfigBuilder.setSocketTimeout(5 * 1000); // milliseconds
      httpClient = builder.setDefaultRequestConfig(requestConfigBuilder.build()).build();

      String url = String.format("http://%s:%d/jobscheduler/master/api", host, port);
      HttpUriRequest httpRequest = new HttpGet(new URI(url));
      httpRequest.addHeader("Accept", "text/plain");
      HttpResponse httpResponse = httpClient.execute(httpRequest);
      if (httpResponse.getStatusLine().getStatusCode() != 200) {
        throw new RuntimeException("");
      }
      final HttpEntity entity = httpResponse.getEntity();
      if (entity != null) {
        final String body = EntityUtils.toString(entity, "UTF-8");
        scanner = new Scanner(body);
        while (scanner.hasNextLine()) {
          // Splitting with a limit of 2 keeps colons inside the value: "schedulerId: my:id" gives
          // the key "schedulerId" and the value "my:id". The key must match exactly, so
          // "schedulerId :x" does not match.
          String[] splittedLine = scanner.nextLine().trim().split(":", 2);
          if (splittedLine.length != 2) {
            continue;
          }
          if ("schedulerId".equals(splittedLine[0])) {
            return splittedLine[1].trim();
          }
        }
      }
    } finally {
      // These cleanups run on every path, including the early return from inside the loop and a
      // thrown status error.
      try {
        if (httpClient != null) {
          httpClient.close();
        }
      } catch (Exception ign2) {
      }
      try {
        if (scanner != null) {
          scanner.close();
        }
      } catch (Exception ign3) {
      }
    }
    return null;
  }

  /**
   * Sends a show_state command over TCP with a timeout of 3 and reads the scheduler id from the
   * state element, preferring spooler_id over id. Returns null when there is no answer or no id.
   */
  private String checkTCPPort(final String host, final int port) throws Exception {
    SchedulerCommand client = new SchedulerCommand();
    try {
      client.setTimeout(3);
      client.connect(host, port);
      client.sendRequest("<show_state what=\"folders no_subfolders\" path=\"/_unknown_\"/>");
      String answer = null;
      // A RuntimeException while reading counts as no answer, so validatePort reports a running
      // JobScheduler whose id is unknown.
      try {
        answer = client.getResponse();
      } catch (RuntimeException re) {
        answer = null;
      }
      if (answer == null) {
        return null;
      }
      IXMLParser parser = new XMLParser();
      IXMLElement spoolerElement = parser.parse(answer);
      IXMLElement answerElement = spoolerElement.getFirstChildNamed("answer");
      IXMLElement stateElement = null;
      // An answer whose root is not "spooler", or that has no "answer" child, throws, which
      // validatePort reports as another application. The state element is then looked up under the
      // spooler root itself.
      if (!spoolerElement.getName().equals("spooler") || answerElement == null) {
        throw new RuntimeException("");
      }
      stateElement = spoolerElement.getFirstChildNamed("state");
      if (stateElement == null) {
        return null;
      }
      if (stateElement.hasAttribute("spooler_id")) {
        return stateElement.getAttribute("spooler_id");
      } else if (stateElement.hasAttribute("id")) {
        return stateElement.getAttribute("id");
      } else {
        return null;
      }
    } finally {
      try {
        if (client != null) {
          client.disconnect();
        }
      } catch (Exception ex) {
      }
    }
  }

  /**
   * Checks the HTTP port first, checks the TCP port only if that passed, and finally rejects equal
   * values for the two. Resetting errorMessageId first stops an id from an earlier call from
   * showing through.
   */
  public DataValidator.Status validateData(final AutomatedInstallData idata) {
    errorMessageId = "httpport.validation.error";
    String port = idata.getVariable("schedulerPort");
    String httpPort = idata.getVariable("schedulerHTTPPort");
    String httpHost = idata.getVariable("schedulerHTTPHost");
    String serviceId = idata.getVariable("schedulerId");
    Status status = Status.OK;
    int iport = 0;
    boolean updateMode = false;
    // updateMode is true only when installMode is "update"; null or any other mode counts as a
    // fresh install.
    if (idata.getVariable("installMode") != null) {
      updateMode = idata.getVariable("installMode").equals("update");
    }
    try {
      if (httpHost == null || httpHost.isEmpty()) {
        httpHost = "localhost";
      }
      // An empty HTTP port goes to the same catch as non-numeric text and gives
      // service.port.valid.
      if (httpPort == null || httpPort.isEmpty()) {
        throw new NumberFormatException();
      }
      if (httpPort.indexOf(":") > -1) {
        httpHost = httpPort.split(":")[0].replaceFirst("0\\.0\\.0\\.0", "localhost");
        httpPort = httpPort.split(":")[1];
      }
      int ihttpPort = Integer.parseInt(httpPort);
      if (ihttpPort <= 0 || ihttpPort > 65535) {
        throw new NumberFormatException();
      }
      status = validatePort(ihttpPort, httpHost, serviceId, true, updateMode);
    } catch (NumberFormatException e) {
      errorMessageId = "service.port.valid";
      status = Status.ERROR;
    }
    if (status == Status.OK) {
      try {
        // The TCP port is optional: null, empty or 0 skips its check, while non-numeric text or
        // values outside 0..65535 give service.port.valid.
        if (port != null && !port.isEmpty()) {
          iport = Integer.parseInt(port);
          if (iport < 0 || iport > 65535) {
            throw new NumberFormatException();
          }
          if (iport > 0) {
            status = validatePort(iport, "localhost", serviceId, false, updateMode);
          }
        }
      } catch (NumberFormatException e) {
        errorMessageId = "service.port.valid";
        status = Status.ERROR;
      }
    }
    if (status == Status.OK && httpPort.equals(port)) {
      errorMessageId = "port.validation.warning4";
      status = Status.ERROR;
    }
    return status;
  }

  public String getErrorMessageId() {
    return errorMessageId;
  }

  public String getWarningMessageId() {
    // The warning id is fixed and does not follow errorMessageId.
    return "port.validation.warning";
  }

  public boolean getDefaultAnswer() {
    return false;
  }

}
