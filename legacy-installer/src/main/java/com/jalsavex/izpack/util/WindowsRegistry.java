package com.jalsavex.izpack.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Reads the Windows registry through reg.exe. On other systems (or when a key or value is
 * missing) keys do not exist and values are null.
 */
public class WindowsRegistry {

    private String query(String... command) {
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = p.getInputStream()) {
                in.transferTo(out);
            }
            return p.waitFor() == 0 ? out.toString(Charset.defaultCharset().name()) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private String readValue(String key, String name, String type) {
        String answer = query("reg", "query", key, "/v", name);
        if (answer == null) {
            return null;
        }
        for (String line : answer.split("\r?\n")) {
            String[] parts = line.trim().split("\\s+" + type + "\\s*", 2);
            if (parts.length == 2 && parts[0].equalsIgnoreCase(name)) {
                return parts[1];
            }
        }
        return null;
    }

    public boolean keyExist(String key) {
        return query("reg", "query", key) != null;
    }

    /** The strings of a REG_MULTI_SZ value (reg.exe shows them joined by \0). */
    public String[] readMultiString(String key, String name) {
        String value = readValue(key, name, "REG_MULTI_SZ");
        return value == null ? null : value.split("\\\\0");
    }

    public Long readDWord(String key, String name) {
        String value = readValue(key, name, "REG_DWORD");
        if (value == null) {
            return null;
        }
        try {
            return Long.decode(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
