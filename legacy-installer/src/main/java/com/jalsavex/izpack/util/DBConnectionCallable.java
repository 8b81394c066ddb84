/*
 * Tests JDBC settings in a callable. The constructor only stores the values. call builds a
 * URLClassLoader over the copied connector jar, or over no URLs, with this class's loader as
 * parent. It then instantiates the named Driver through that loader and opens and closes one
 * connection. On success the loader is returned still open, so the caller owns it. On any failure
 * it is closed and the error rethrown.
 */
package com.jalsavex.izpack.util;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * Test connection: loads the driver class from the connector jar (copied to tmpFile so the
 * original stays unlocked) or, without a jar, from the installer's own classes, and connects.
 * Gives the class loader holding the driver.
 */
public class DBConnectionCallable implements Callable<URLClassLoader> {
    private final String classname;
    private final String url;
    private final String user;
    private final String password;
    /**
     * Path of the connector jar; null or empty means the driver class must come from the parent
     * loader.
     */
    private final String jdbc;
    /**
     * Replaced on every call that has a jar.
     */
    private final Path tmpFile;

    public DBConnectionCallable(String classname, String url, String user, String password, String jdbc, Path tmpFile) {
        this.classname = classname;
        this.url = url;
        this.user = user;
        this.password = password;
        this.jdbc = jdbc;
        this.tmpFile = tmpFile;
    }

    @Override
    public URLClassLoader call() throws Exception {
        // With no URLs the new loader can only delegate to its parent.
        URL[] urls = new URL[0];
        if (jdbc != null && !jdbc.isEmpty()) {
            Files.copy(Paths.get(jdbc), tmpFile, StandardCopyOption.REPLACE_EXISTING);
            urls = new URL[] { tmpFile.toUri().toURL() };
        }
        URLClassLoader loader = new URLClassLoader(urls, getClass().getClassLoader());
        try {
            // The driver is created and used directly, so it need not be registered with
            // DriverManager.
            Driver driver = (Driver) Class.forName(classname, true, loader).getDeclaredConstructor().newInstance();
            Properties info = new Properties();
            // A null user or password is left out rather than sent as an empty value.
            if (user != null) {
                info.setProperty("user", user);
            }
            if (password != null) {
                info.setProperty("password", password);
            }
            Connection connection = driver.connect(url, info);
            // Driver.connect returns null for a URL it does not handle; that is turned into an
            // error here instead of passing as success.
            if (connection == null) {
                throw new SQLException("The driver " + classname + " does not accept the URL " + url);
            }
            connection.close();
        } catch (Throwable t) {
            // Catching Throwable also closes the loader after errors such as a missing or wrong
            // class; a close failure is added as suppressed so the original cause is thrown.
            try {
                loader.close();
            } catch (IOException e) {
                t.addSuppressed(e);
            }
            throw t;
        }
        // Left open so classes loaded through it stay usable for the caller.
        return loader;
    }
}
