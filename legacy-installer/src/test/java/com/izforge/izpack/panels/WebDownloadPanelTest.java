package com.izforge.izpack.panels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mock;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class WebDownloadPanelTest
{
    @Test
    void downloadsEachPluginFileIntoTheLocalFolder(@TempDir Path dir) throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("plugin " + exchange.getRequestURI().getPath()).getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try
        {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            WebDownloadPanel panel = mock(WebDownloadPanel.class, CALLS_REAL_METHODS);
            org.jdesktop.swingworker.SwingWorker worker = panel.downloadFiles(new String[] { base + "/aac.jar", base + "/codec.txt" }, dir.toString());
            worker.run();
            assertEquals(Boolean.TRUE, worker.get());
            assertEquals("plugin /codec.txt", Files.readString(dir.resolve("codec.txt")));
        }
        finally
        {
            server.stop(0);
        }
    }
}
