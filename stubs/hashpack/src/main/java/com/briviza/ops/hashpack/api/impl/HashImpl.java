/*
 * Stand-in for the private hash library com.briviza.ops.hashpack (not to be had): computes the
 * SHA-256 of files below a folder and saves the list as <base>.lst ("<hash>  <relative path>" lines).
 */
package com.briviza.ops.hashpack.api.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

import com.briviza.ops.hashpack.hashcodes.IHashCodes;

public class HashImpl
{
    public IHashCodes computeHashCodes(File directory, File[] files) throws IOException
    {
        Map<String, String> codes = new TreeMap<>();
        for (File file : files)
        {
            codes.put(relative(directory, file), hash(file));
        }
        return () -> codes;
    }

    public void saveHashCodes(IHashCodes hashCodes, File directory, String baseName) throws IOException
    {
        StringBuilder out = new StringBuilder();
        hashCodes.getHashCodes().forEach((path, code) -> out.append(code).append("  ").append(path).append('\n'));
        Files.write(new File(directory, baseName + ".lst").toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String relative(File directory, File file)
    {
        return directory.getAbsoluteFile().toPath().relativize(file.getAbsoluteFile().toPath()).toString().replace(File.separatorChar, '/');
    }

    static String hash(File file) throws IOException
    {
        try (InputStream in = Files.newInputStream(file.toPath()))
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0;)
            {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest())
            {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IOException(e);
        }
    }
}
