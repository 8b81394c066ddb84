package com.st.utility;

import com.st.controllers.ConfigController;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/*
 * Helpers shared by the programmer windows (the updater has its own Utility).
 */
public class Utility {

    /** The connection window's controller, set when it initializes. */
    public static ConfigController ccontroller;

    public static final String STM32_FLASH_START = "0x08000000";
    public static final String BLUENRG_FLASH_START = "0x10040000";

    /** Number of 32-bit words of the RDP regression password, per device of the security window. */
    public static Map<String, Integer> mapDevicePwdWith = new HashMap<String, Integer>();

    public static void initializeMapDevicePwdWith() {
        mapDevicePwdWith.clear();
        mapDevicePwdWith.put("STM32U5", 2);
        mapDevicePwdWith.put("STM32WBA", 2);
        mapDevicePwdWith.put("STM32U3", 4);
        mapDevicePwdWith.put("STM32U0", 2);
    }

    /**
     * Radio-line devices (their flash starts at BLUENRG_FLASH_START): their device IDs lie below
     * the 0x400 range of the STM32 parts; 0 is no device.
     */
    public static boolean isBlueNrgSpirit(int deviceId) {
        return deviceId > 0 && deviceId < 0x400;
    }

    /** The most recently modified sub-folder of sBaseDir, empty when it has none. */
    public static Optional<Path> getNewestXCubeDirectory(String sBaseDir) throws IOException {
        try (Stream<Path> entries = Files.list(Paths.get(sBaseDir))) {
            return entries.filter(Files::isDirectory)
                    .max(Comparator.comparingLong(p -> p.toFile().lastModified()));
        }
    }
}
