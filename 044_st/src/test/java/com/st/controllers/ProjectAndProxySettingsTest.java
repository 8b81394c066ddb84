package com.st.controllers;

import static org.junit.jupiter.api.Assertions.*;

import com.st.updaterManager.FieldCrypt;
import com.st.updaterManager.FileManager;
import com.st.updaterManager.ProxyManager;
import com.st.updaterManager.UpdateManager;
import com.st.updaterManager.Utility;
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
			prog.verifyProgramming.setSelected(true);
			((CheckBox) Fx.get(c, "exportAutomaticModeCbx")).setSelected(true);
			try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(archive))) {
				return Fx.call(c, "generateSettingsFile", zos);
			}
		});
		Fx.run(() -> { prog.verifyProgramming.setSelected(false); return null; });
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
		ConfigController config = Fx.get(main, "configLayout");
		if (!Fx.on(() -> config.isConnected)) {
			Fx.run(() -> { config.connect(); return null; });
			assertTrue(Fx.waitFor(() -> config.isConnected));
		}
		Path bin = Files.write(dir.resolve("big.bin"), new byte[120 * 1024]);
		com.st.api.Programmer prog = com.st.api.Programmer.getInstance();
		java.util.concurrent.CompletableFuture<Integer> download = java.util.concurrent.CompletableFuture.supplyAsync(() ->
				prog.cubeProgrammer.downloadFile(new com.sun.jna.WString(bin.toString()), 0x08000000, 0, 0, new com.sun.jna.WString("")));
		Thread.sleep(150);
		Fx.run(() -> { main.cancelProgress(); return null; });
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

	@Test
	void manualProxyCheckedAgainstTheServerAndReadBack(@TempDir Path dir) throws Exception {
		Fx.main();
		UpdateServer server = UpdateServer.start(0, Paths.get("../stubs/update-server"));
		String url = Utility.SERVER_URL;
		try {
			Utility.SERVER_URL = url.replaceFirst("^https?://[^/]+", "http://127.0.0.1:" + server.port());
			FileManager.PROGRAMMER_PATH = dir + "/";
			SettingsWindowController w = openProxyWindow();
			Fx.run(() -> {
				((RadioButton) Fx.get(w, "rbManualProxy")).fire();
				((TextField) Fx.get(w, "tfProxyHTTP")).setText("127.0.0.1");
				((TextField) Fx.get(w, "tfPort")).setText("3128");
				((TextField) Fx.get(w, "tfUserLogin")).setText("me");
				((PasswordField) Fx.get(w, "pfPassword")).setText("s3cret");
				return Fx.call(w, "checkConnection", (ActionEvent) null);
			});
			assertTrue(Fx.waitFor(() -> { try { return Fx.get(w, "bConnectionStatus"); } catch (Exception e) { return false; } }));
			assertEquals(ProxyManager.MANUAL_PROXY, ProxyManager.proxyType());
			String stored = FileManager.getProxyParameter().get("Password");
			assertNotEquals("s3cret", stored);
			assertEquals("s3cret", FieldCrypt.decryptData(stored));

			SettingsWindowController again = openProxyWindow(); // as at the next start
			Fx.run(() -> {
				assertTrue(((RadioButton) Fx.get(again, "rbManualProxy")).isSelected());
				assertFalse(((RadioButton) Fx.get(again, "rbSystemProxy")).isSelected());
				assertEquals("3128", ((TextField) Fx.get(again, "tfPort")).getText());
				assertEquals("s3cret", ((PasswordField) Fx.get(again, "pfPassword")).getText());
				return null;
			});
		} finally {
			Utility.SERVER_URL = url;
			ProxyManager.setProxyParameters("", "", "", "", ProxyManager.NO_PROXY);
			server.stop();
		}
	}

	@Test
	void updateCheckWindowShowsWhyTheUpdaterWasNotCopied() throws Exception {
		MainWindowController main = Fx.main();
		assertFalse(UpdateManager.copyUpdater(main)); // the default server address leads nowhere
		Fx.run(() -> { main.startUpdaterWindow(); return null; }); // Help > Check for updates
		Stage window = Fx.on(() -> Fx.get(main, "updaterStage"));
		assertTrue(Fx.waitFor(() -> window.isShowing() && "Connection error !".equals(((Label) window.getScene().lookup("#statusLb")).getText())));
		Fx.run(() -> { window.close(); return null; });
	}
}
