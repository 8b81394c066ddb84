package com.st.updaterManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import updateserver.UpdateServer;

class UpdaterTest {

    /** Where the updater code keeps the downloaded updater: the user's own programmer folder, not a shared one. */
    private Path updaterDir;
    private static final String ARCHIVE = "packs/cubeprog_test/Updater/Linux/Updater-Linux.zip";

    /**
     * JUnit gives each test method a new temporary folder here, and startServer points the ini and
     * updater paths into it.
     */
    @TempDir
    Path iniDir;

    @Test
    void programmerVersionsCompareByMajorMinorMicro() {
        // Comparison goes by major, then minor, then micro: 2.20.0 beats 2.19.9 even though 19.9
        // has more digits after the first dot.
        assertTrue(Utility.convertPrgVersionToInt("2.20.0") > Utility.convertPrgVersionToInt("2.19.9"));
        // Anything after the third number is ignored, so a release candidate counts the same as
        // its release.
        assertEquals(Utility.convertPrgVersionToInt("2.19.0"), Utility.convertPrgVersionToInt("2.19.0.RC1"));
        assertEquals(0, Utility.convertPrgVersionToInt(""));
        // A non-numeric part is not read as 0 but makes the conversion throw.
        assertThrows(IllegalArgumentException.class, () -> Utility.convertPrgVersionToInt("v2"));
        // 0 is what makes the updater check give up (UPDATES_NOK)
        assertEquals(0, Utility.convertVersionToInt(""));
    }

    @Test
    void checksumIsLowerCaseMd5OfTheFile(@TempDir Path tmp) throws IOException {
        Path file = Files.writeString(tmp.resolve("package.zip"), "abc");
        // The result is the 32-character lower-case hex MD5 of the file bytes, here the three
        // bytes "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utility.computeChecksum(file.toString()));
    }

    @Test
    void checkDownloadAndUnzipTheUpdaterFromTheServer(@TempDir Path tmp) throws IOException {
        UpdateServer server = startServer();
        String binPath = Utility.cubeProgrammerBinPath;
        try {
            // Runs against the local server, which must list an updater newer than the one
            // recorded at setup, where no version is recorded.
            assertEquals(UpdateManager.UPDATES_AVAILABLE, UpdateManager.checkForUpdate(null));
            assertTrue(UpdateManager.copyUpdater(null));
            // copyUpdater has both downloaded and unpacked the archive: the version file and the
            // executable come from inside the zip.
            assertEquals("1.2.0", Files.readString(updaterDir.resolve("version")).trim());
            assertTrue(Files.isRegularFile(updaterDir.resolve("STM32CubePrgUpd")));

            // the server offers 2.20.0: a 2.19.0 programmer shows the "install updates" link
            Files.createDirectories(tmp.resolve("bin"));
            Files.writeString(tmp.resolve("bin/version"), "2.19.0");
            // cubeProgrammerBinPath is static and read by checkPrgNewVersion, so the test points
            // it at a folder whose bin/version file holds 2.19.0.
            Utility.cubeProgrammerBinPath = tmp.toString();
            assertTrue(UpdateManager.checkPrgNewVersion());
        } finally {
            // Restored even if an assertion fails, so later tests see the real programmer path.
            Utility.cubeProgrammerBinPath = binPath;
            server.stop();
        }
    }

    @Test
    void archiveNotMatchingTheServerChecksumIsRefused() throws IOException {
        UpdateServer server = startServer();
        try {
            Files.writeString(server.root().resolve(ARCHIVE), "damaged in transit");
            // The archive no longer matches the checksum the server gives, so copyUpdater returns
            // false.
            assertFalse(UpdateManager.copyUpdater(null));
            // The missing version file shows nothing was unpacked into the updater folder after
            // the failed check.
            assertFalse(Files.exists(updaterDir.resolve("version")));
        } finally {
            server.stop();
        }
    }

    /** Starts the stand-in server, points the code's server address at it and the programmer folder at a new one. */
    private UpdateServer startServer() throws IOException {
        // Port 0 lets the system choose a free port; server.port() then gives the one in use.
        UpdateServer server = UpdateServer.start(0, Paths.get("../stubs/update-server"));
        String address = "http://127.0.0.1:" + server.port();
        Utility.SERVER_URL = Utility.SERVER_URL.replaceFirst("^https?://[^/]+", address);
        Utility.PROD_SERVER_URL = Utility.PROD_SERVER_URL.replaceFirst("^https?://[^/]+", address);
        FileManager.PROGRAMMER_PATH = iniDir + "/";
        FileManager.UPDATER_PATH = iniDir + "/updater";
        updaterDir = Paths.get(FileManager.UPDATER_PATH);
        Utility.setIniParameters(); // as at the program's start: records no updater version now
        // No proxy, so the requests go straight to the local server.
        ProxyManager.setProxyParameters("", "", "", "", ProxyManager.NO_PROXY);
        return server;
    }

    @Test
    void updaterVersionsWithTheSameDigitsInAnotherOrderDiffer() {
        // The same three digits in another order must give another number, so the conversion
        // weighs each part by its position, with the major part weighing most.
        assertTrue(Utility.convertVersionToInt("2.1.0") > Utility.convertVersionToInt("1.2.0"));
    }
}
