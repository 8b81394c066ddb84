package com.jalsavex.izpack.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * XML command client of the scheduler's TCP port: a request is sent as XML, the answer is read up to
 * its terminating NUL byte or the end of the connection.
 */
public class SchedulerCommand {
    private int timeout = 0;
    private Socket socket;

    /** @param timeout seconds for connecting and reading, 0 waits without limit */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void connect(String host, int port) throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), timeout * 1000);
        socket.setSoTimeout(timeout * 1000);
    }

    public void sendRequest(String xml) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(xml.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    public String getResponse() throws IOException {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try {
            int b;
            while ((b = in.read()) > 0) {
                answer.write(b);
            }
        } catch (SocketTimeoutException e) {
            throw new RuntimeException("no answer within " + timeout + "s", e);
        }
        if (answer.size() == 0) {
            throw new RuntimeException("no answer");
        }
        return answer.toString(StandardCharsets.UTF_8.name());
    }

    public void disconnect() throws IOException {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}
