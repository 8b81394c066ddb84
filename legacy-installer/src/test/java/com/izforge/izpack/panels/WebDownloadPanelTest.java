/*
 * Tests WebDownloadPanel against a JDK HttpServer on a free loopback port. Its handler answers
 * every path with "plugin " plus that path, so a file's content shows which URL it came from. The
 * panel is a Mockito mock with CALLS_REAL_METHODS, which runs real methods without running the
 * constructor. The second test therefore fills idata, parent and pb by reflection through set. The
 * first test runs the download worker on the test thread; the second checks that leaving the panel
 * mid-download and showing it again starts a new download that reaches navigateNext.
 */
package com.izforge.izpack.panels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.swing.JProgressBar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.izforge.izpack.LocaleDatabase;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.IzPanel;
import com.sun.net.httpserver.HttpServer;

class WebDownloadPanelTest
{
    @Test
    void downloadsEachPluginFileIntoTheLocalFolder(@TempDir Path dir) throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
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
            // run executes the worker on this thread, so get returns at once with its result
            // instead of waiting for a background thread.
            worker.run();
            assertEquals(Boolean.TRUE, worker.get());
            // The file is named after the last path segment of its URL and placed directly in the
            // given folder.
            assertEquals("plugin /codec.txt", Files.readString(dir.resolve("codec.txt")));
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    void downloadsAgainWhenThePanelIsShownAgainAfterLeavingIt(@TempDir Path dir) throws Exception
    {
        // Requests for /slow.jar block on this latch until finally counts it down, so the first
        // activation's download is still in progress when the panel is deactivated.
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets other requests be served while a /slow.jar request is blocked; with
        // the default executor they would wait behind it.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try
            {
                if (exchange.getRequestURI().getPath().equals("/slow.jar"))
                {
                    release.await();
                }
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            byte[] body = ("plugin " + exchange.getRequestURI().getPath()).getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try
        {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            InstallData data = ServiceCheck.data();
            data.langpack = new LocaleDatabase(new ByteArrayInputStream("<langpack/>".getBytes()));
            data.setInstallPath(dir.toString());
            // Files go under the install path joined with ultramixer.plugins.dir, here dir/plugins
            // as the last assertion expects; the .files variable lists URLs separated by
            // semicolons.
            data.setVariable("ultramixer.plugins.dir", "plugins");
            data.setVariable("ultramixer.plugins.aac.install", "true");
            data.setVariable("ultramixer.plugins.aac.files", base + "/slow.jar;" + base + "/codec.txt");
            InstallerFrame frame = ServiceCheck.frame();
            WebDownloadPanel panel = mock(WebDownloadPanel.class, CALLS_REAL_METHODS);
            set(IzPanel.class, panel, "idata", data);
            set(IzPanel.class, panel, "parent", frame);
            set(WebDownloadPanel.class, panel, "pb", new JProgressBar(0, 100));

            panel.panelActivate();
            // Deactivation happens while /slow.jar is still held. The changed list then drops
            // slow.jar, so navigateNext must arrive within 10 seconds although the first download
            // cannot finish before finally.
            panel.panelDeactivate();
            data.setVariable("ultramixer.plugins.aac.files", base + "/aac.jar;" + base + "/codec.txt");
            panel.panelActivate();
            verify(frame, timeout(10000)).navigateNext();
            assertEquals("plugin /codec.txt", Files.readString(dir.resolve("plugins/codec.txt")));
        }
        finally
        {
            // Releasing the latch lets the blocked handler complete, so stop(1) does not spend its
            // full one-second delay waiting on it.
            release.countDown();
            server.stop(1);
        }
    }

    /**
     * Writes a field declared on owner, which can be a superclass of the target's runtime class (a
     * mock's class is a generated subclass). getDeclaredField does not search superclasses, so the
     * declaring class is passed explicitly.
     */
    private static void set(Class<?> owner, Object target, String name, Object value) throws Exception
    {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
