// Stand-in for a running job scheduler (the product the installer installs, not part of this
// project): answers XML commands on its TCP port with its scheduler id, and on its HTTP port the
// master API (/jobscheduler/master/api) with "schedulerId: <id>".
// Run: java sos.scheduler.SchedulerStandIn <id> <tcp port> <http port>
package sos.scheduler;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class SchedulerStandIn {

    public static void main(String[] args) throws IOException {
        String id = args[0];
        HttpServer http = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[2])), 0);
        http.createContext("/jobscheduler/master/api", exchange -> {
            byte[] body = ("schedulerId: " + id + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        try (ServerSocket tcp = new ServerSocket(Integer.parseInt(args[1]))) {
            while (true) {
                try (Socket client = tcp.accept()) {
                    client.setSoTimeout(3000);
                    InputStream in = client.getInputStream();
                    StringBuilder request = new StringBuilder();
                    int b;
                    while (!request.toString().trim().endsWith(">") && (b = in.read()) >= 0) {
                        request.append((char) b);
                    }
                    String answer = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><spooler><answer time=\"now\"><state spooler_id=\"" + id
                            + "\" id=\"" + id + "\"/></answer></spooler>";
                    client.getOutputStream().write((answer + "\0").getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    System.err.println(e);
                }
            }
        }
    }
}
