// Stand-in for the Exchange web access server the calendar check (017) asks: an HTTP server on this
// machine answering the public free/busy URL (/public/?Cmd=freebusy) for one account, which it
// checks with HTTP basic authentication. Run: java calendar.FreeBusyServer <port> <user> <password>
package calendar;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class FreeBusyServer {
    private final HttpServer server;

    public FreeBusyServer(int port, String user, String password) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server.createContext("/public/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"calendar\"");
                send(exchange, 401, "<html><body>401 Unauthorized</body></html>");
            } else if (query == null || !query.contains("Cmd=freebusy")) {
                send(exchange, 400, "<html><body>400 Bad Request</body></html>");
            } else {
                String who = query.replaceFirst(".*[?&]?u=([^&]*).*", "$1");
                // This stub reports fbdata as a single "0" for whatever account and period are
                // asked, whereas Exchange returns one digit for each interval of the requested
                // range.
                send(exchange, 200, "<a:response xmlns:a=\"WM\"><a:recipients><a:item><a:email type=\"SMTP\">" + who
                        + "</a:email><a:fbdata>0</a:fbdata></a:item></a:recipients></a:response>");
            }
        });
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public FreeBusyServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new FreeBusyServer(Integer.parseInt(args[0]), args[1], args[2]).start();
        System.out.println("free/busy stand-in on http://127.0.0.1:" + args[0] + "/public/");
    }
}
