package com.izforge.izpack.panels;

import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static org.mockito.Mockito.mock;

import com.izforge.izpack.Pack;
import com.izforge.izpack.gui.IconsDatabase;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

/** Install data and installer frame for the service check panels, and the local database servers. */
final class ServiceCheck {
    static final String DB_USER = "installer";

    private ServiceCheck() {
    }

    /** IzPack's install data is a singleton: each call empties and reuses it. */
    private static final InstallData DATA = new InstallData() {
        private static final long serialVersionUID = 1L;
    };

    static InstallData data(String... packs) {
        InstallData data = DATA;
        data.getVariables().clear();
        data.selectedPacks = new ArrayList<Pack>();
        for (String pack : packs) {
            data.selectedPacks.add(new Pack(pack, pack, "", null, null, false, true, false, null, true));
        }
        return data;
    }

    static InstallerFrame frame() {
        InstallerFrame frame = mock(InstallerFrame.class);
        frame.icons = new IconsDatabase();
        return frame;
    }

    /** Skips the test unless the database server (started by legacy-installer/services.sh) answers. */
    static void assumeServer(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 1000);
        } catch (Exception e) {
            assumeTrue(false, "no database server on port " + port + " (legacy-installer/services.sh starts one)");
        }
    }
}
