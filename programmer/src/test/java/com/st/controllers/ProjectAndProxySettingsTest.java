/*
 * Settings tests save values into a zip archive through the import/export controller, change the
 * live values, and check that importing the archive brings them back. Another test cancels a
 * download running on a pool thread from the main window. A third sends the update server address
 * through a local proxy to check the proxy settings and how they are stored. The proxy and jlink
 * tests restore the static and shared values they change in finally blocks.
 */
package com.st.controllers;

import static org.junit.jupiter.api.Assertions.*;

import com.st.updaterManager.FieldCrypt;
import com.st.updaterManager.FileManager;
import com.st.updaterManager.ProxyManager;
import com.st.updaterManager.UpdateManager;
import com.st.updaterManager.Utility;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.zip.ZipOutputStream;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.*;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import updateserver.UpdateServer;

/** Project settings archive (P31), proxy settings window (P32), cancel of a running operation (P35). */
class ProjectAndProxySettingsTest {

	@Test
	void projectSettingsArchiveSavedAndLoadedBack(@TempDir Path dir) throws Exception {
		MainWindowController main = Fx.main();
		Fx.run(() -> Fx.call(main, "showProgrammingWindow", (ActionEvent) null));
		ProgrammingWindowController prog = Fx.get(main, "progController");
		Fx.run(() -> Fx.call(main, "showImpExpSettingsWindow", (ActionEvent) null));
		ImportExportSettingsController c = Fx.get(main, "importExportSettingsController");
		Path archive = dir.resolve("project.prog");
		Fx.run(() -> {
			// This value goes into the archive; it is cleared afterwards, so the import has to
			// restore it.
			prog.verifyProgramming.setSelected(true);
			((CheckBox) Fx.get(c, "exportAutomaticModeCbx")).setSelected(true);
			// try-with-resources closes the zip, so the archive is complete before it is imported.
			try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(archive))) {
				return Fx.call(c, "generateSettingsFile", zos);
			}
		});
		Fx.run(() -> { prog.verifyProgramming.setSelected(false); return null; });
		// Clearing the static automatic-mode settings means they can only come back from the
		// archive.
		ProgrammingWindowController.autoModeSettings = null;
		Fx.run(() -> {
			((CheckBox) Fx.get(c, "importAutomaticModeCbx")).setSelected(true);
			return Fx.call(c, "unzipFile", archive.toFile());
		});
		assertTrue(Fx.waitFor(() -> prog.verifyProgramming.isSelected()));
		assertTrue(Fx.log().contains("Importing project settings is done successfully"));
	}

	@Test
	void runningDownloadIsCanceledFromTheMainWindow(@TempDir Path dir) throws Exception {
		MainWindowController main = Fx.main();
		ConfigController config = Fx.get(main, "configController");
		if (!Fx.on(() -> config.isConnected)) {
			Fx.run(() -> { config.connect(); return null; });
			assertTrue(Fx.waitFor(() -> config.isConnected));
		}
		// 120 KB of zeros, so the download is still running when the cancel arrives 150 ms later.
		Path bin = Files.write(dir.resolve("big.bin"), new byte[120 * 1024]);
		com.st.api.Programmer prog = com.st.api.Programmer.getInstance();
		java.util.concurrent.CompletableFuture<Integer> download = java.util.concurrent.CompletableFuture.supplyAsync(() ->
				prog.cubeProgrammer.downloadFile(new com.sun.jna.WString(bin.toString()), 0x08000000, 0, 0, new com.sun.jna.WString("")));
		Thread.sleep(150);
		Fx.run(() -> { main.cancelProgress(); return null; });
		// The download call returns -5 after the cancel.
		assertEquals(-5, download.get(10, java.util.concurrent.TimeUnit.SECONDS));
		assertTrue(prog.isCanceled());
	}

	static SettingsWindowController openProxyWindow() throws Exception {
		return Fx.on(() -> {
			FXMLLoader loader = new FXMLLoader(Fx.class.getResource("/fxml/SettingsWindow.fxml"));
			Stage stage = new Stage();
			stage.setScene(new Scene(loader.load()));
			stage.show();
			return loader.getController();
		});
	}

	/** An HTTP proxy on this machine, the only one that knows the host "updates.proxied": it passes its requests to the port. */
	static ServerSocket proxyTo(int port) throws IOException {
		// Port 0 takes any free port; the socket listens on loopback only, with a backlog of 50.
		ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!proxy.isClosed())
				try (Socket client = proxy.accept(); Socket server = new Socket(InetAddress.getLoopbackAddress(), port)) {
					BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
					// Removes the proxied host from the absolute request line so the upstream
					// server gets a plain path, and adds Connection: close so each connection
					// carries one request.
					StringBuilder head = new StringBuilder(in.readLine().replace("http://updates.proxied", "")).append("\r\nConnection: close\r\n");
					// Copies the header lines up to the blank line and drops the client's own
					// Connection header.
					for (String line; !(line = in.readLine()).isEmpty(); )
						if (!line.toLowerCase().contains("connection:"))
							head.append(line).append("\r\n");
					server.getOutputStream().write((head + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
					// The reply is copied back until the server closes the connection.
					server.getInputStream().transferTo(client.getOutputStream());
				} catch (IOException | RuntimeException e) {
				}
		});
		t.setDaemon(true);
		t.start();
		return proxy;
	}

	@Test
	void manualProxyCheckedAgainstTheServerAndReadBack(@TempDir Path dir) throws Exception {
		Fx.main();
		UpdateServer server = UpdateServer.start(0, Paths.get("../stubs/update-server"));
		ServerSocket proxy = proxyTo(server.port());
		String url = Utility.SERVER_URL;
		try {
			// The regex swaps the scheme and host for a name that only the local proxy resolves.
			Utility.SERVER_URL = url.replaceFirst("^https?://[^/]+", "http://updates.proxied"); // reached only through the proxy
			// Settings files are then written inside the temporary directory.
			FileManager.PROGRAMMER_PATH = dir + "/";
			SettingsWindowController w = openProxyWindow();
			Fx.run(() -> {
				((RadioButton) Fx.get(w, "rbManualProxy")).fire();
				((TextField) Fx.get(w, "tfProxyHTTP")).setText("127.0.0.1");
				((TextField) Fx.get(w, "tfPort")).setText(String.valueOf(proxy.getLocalPort()));
				((TextField) Fx.get(w, "tfUserLogin")).setText("me");
				((PasswordField) Fx.get(w, "pfPassword")).setText("s3cret");
				return Fx.call(w, "checkConnection", (ActionEvent) null);
			});
			// bConnectionStatus is a private boolean; a read that fails counts as not connected
			// yet.
			assertTrue(Fx.waitFor(() -> { try { return Fx.get(w, "bConnectionStatus"); } catch (Exception e) { return false; } }));
			assertEquals(ProxyManager.MANUAL_PROXY, ProxyManager.proxyType());
			String stored = FileManager.getProxyParameter().get("Password");
			// The stored password differs from the typed text but decrypts back to it.
			assertNotEquals("s3cret", stored);
			assertEquals("s3cret", FieldCrypt.decryptData(stored));

			SettingsWindowController again = openProxyWindow(); // as at the next start
			Fx.run(() -> {
				assertTrue(((RadioButton) Fx.get(again, "rbManualProxy")).isSelected());
				assertFalse(((RadioButton) Fx.get(again, "rbSystemProxy")).isSelected());
				assertEquals(String.valueOf(proxy.getLocalPort()), ((TextField) Fx.get(again, "tfPort")).getText());
				assertEquals("s3cret", ((PasswordField) Fx.get(again, "pfPassword")).getText());
				return null;
			});
		} finally {
			Utility.SERVER_URL = url;
			// Resets the proxy to none so later tests do not route through the closed proxy.
			ProxyManager.setProxyParameters("", "", "", "", ProxyManager.NO_PROXY);
			proxy.close();
			server.stop();
		}
	}

	@Test
	void updateCheckWindowShowsWhyTheUpdaterWasNotCopied() throws Exception {
		MainWindowController main = Fx.main();
		assertFalse(UpdateManager.copyUpdater(main)); // the default server address leads nowhere
		Fx.run(() -> { main.startUpdaterWindow(); return null; }); // Help > Check for updates
		Stage window = Fx.on(() -> Fx.get(main, "updaterStage"));
		// Polls until the window shows and its status label reports the connection error.
		assertTrue(Fx.waitFor(() -> window.isShowing() && "Connection error !".equals(((Label) window.getScene().lookup("#statusLb")).getText())));
		Fx.run(() -> { window.close(); return null; });
	}

	@Test
	void jlinkConnectionSettingsSavedAndLoadedBack(@TempDir Path dir) throws Exception {
		MainWindowController main = Fx.main();
		ConfigController config = Fx.get(main, "configController");
		Fx.run(() -> Fx.call(main, "showImpExpSettingsWindow", (ActionEvent) null));
		ImportExportSettingsController c = Fx.get(main, "importExportSettingsController");
		ComboBox<String> resetMode = Fx.get(config, "jlinkResetMode"), speed = Fx.get(config, "jlinkSpeed");
		Path archive = dir.resolve("project.prog");
		try {
			Fx.run(() -> {
				// Index 1 is the interface that isJlinkTarget checks for after the import.
				config.targetInterface.getSelectionModel().select(1);
				resetMode.getSelectionModel().select("Core reset");
				speed.getSelectionModel().select("Fast");
				((CheckBox) Fx.get(c, "exportCnxSettingsCbx")).setSelected(true);
				try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(archive))) {
					return Fx.call(c, "generateSettingsFile", zos);
				}
			});
			Fx.run(() -> {
				config.targetInterface.getSelectionModel().select(0);
				resetMode.getSelectionModel().select("Software reset");
				speed.getSelectionModel().select("Reliable");
				((CheckBox) Fx.get(c, "importCnxSettingsCbx")).setSelected(true);
				return Fx.call(c, "unzipFile", archive.toFile());
			});
			// The import may finish after the call returns, so the three values are polled.
			assertTrue(Fx.waitFor(() -> config.isJlinkTarget() && "Core reset".equals(resetMode.getValue()) && "Fast".equals(speed.getValue())));
		} finally {
			// Unticks the import box and returns to interface 0 for the tests that follow.
			Fx.run(() -> { ((CheckBox) Fx.get(c, "importCnxSettingsCbx")).setSelected(false); config.targetInterface.getSelectionModel().select(0); return null; });
		}
	}
}
