package com.jalsavex.izpack.process;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * File helpers of the installer jobs.
 */
public class SOSFile {

    public static void copyFile(File source, File target) throws IOException {
        copyFile(source, target, false);
    }

    /** Copies source to target, or appends it to target when append is set. */
    public static void copyFile(File source, File target, boolean append) throws IOException {
        if (append) {
            Files.write(target.toPath(), Files.readAllBytes(source.toPath()), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } else {
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    /**
     * The files (not folders) of a folder whose names match the regular expression, sorted by
     * name. flag holds the Pattern flags, e.g. 2 = CASE_INSENSITIVE.
     */
    public static Vector<File> getFilelist(String folder, String regex, int flag) throws IOException {
        File dir = new File(folder);
        File[] files = dir.listFiles();
        if (files == null) {
            throw new FileNotFoundException(String.format("%1$s is not a readable folder", dir.getAbsolutePath()));
        }
        Arrays.sort(files);
        Pattern pattern = Pattern.compile(regex, flag);
        Vector<File> list = new Vector<File>();
        for (File file : files) {
            if (file.isFile() && pattern.matcher(file.getName()).find()) {
                list.add(file);
            }
        }
        return list;
    }
}
