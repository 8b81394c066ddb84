/*
 * Stand-in for the maker's update/download server, which can't be had here.
 *
 * Serves, over plain HTTP on 127.0.0.1, the files the programmer's updater code fetches: the
 * config JSONs, the updater archive and the FastROM database, all kept under site/ beside this
 * file. At start it copies site/ to a temporary folder, zips the updater stand-in (folder
 * updater/ beside this file) into the archive each OS entry of a Configs/updaterConfig.json names,
 * and writes that archive's MD5 into the entry's "Checksum". Answers GET and HEAD; 404 otherwise.
 *
 * Run:  java stubs/update-server/UpdateServer.java <port> [folder of this file]
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class UpdateServer {

    private static final Pattern OBJECT = Pattern.compile("\\{[^{}]*\\}");
    private static final Pattern OS = Pattern.compile("\"OS\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern ZIP = Pattern.compile("\"Zip\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern CHECKSUM = Pattern.compile("\"Checksum\"\\s*:\\s*\"[^\"]*\"");

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Path root;

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: UpdateServer <port> [folder]");
            System.exit(2);
        }
        Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/update-server");
        UpdateServer s = start(Integer.parseInt(args[0]), folder);
        System.out.println("Update server stand-in on http://127.0.0.1:" + s.port() + "/ serving " + s.root());
    }

    /** Builds the served folder from {@code folder} and starts listening (port 0 picks a free port). */
    public static UpdateServer start(int port, Path folder) throws IOException {
        return new UpdateServer(port, folder);
    }

    private UpdateServer(int port, Path folder) throws IOException {
        root = Files.createTempDirectory("update-server").toRealPath();
        List<Path> files;
        Path site = folder.resolve("site");
        try (Stream<Path> walk = Files.walk(site)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path f : files) {
            Path target = root.resolve(site.relativize(f).toString());
            Files.createDirectories(target.getParent());
            Files.copy(f, target);
        }
        for (Path f : files) {
            if (f.getFileName().toString().equals("updaterConfig.json")) {
                buildUpdaterArchives(root.resolve(site.relativize(f).toString()), folder.resolve("updater"));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(executor);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The folder being served. */
    public Path root() {
        return root;
    }

    /** Stops listening and removes the served folder. */
    public void stop() throws IOException {
        server.stop(0);
        executor.shutdownNow();
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path p : walk.sorted(java.util.Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(p);
            }
        }
    }

    /** For each OS entry: zip the updater folder to where the updater code downloads it from, fill in its MD5. */
    private static void buildUpdaterArchives(Path config, Path updaterFolder) throws IOException {
        Path base = config.getParent().getParent(); // <server>/.../Updater/
        String json = Files.readString(config);
        StringBuilder out = new StringBuilder();
        Matcher m = OBJECT.matcher(json);
        while (m.find()) {
            String entry = m.group();
            Matcher os = OS.matcher(entry);
            Matcher zip = ZIP.matcher(entry);
            if (os.find() && zip.find()) {
                String dir = os.group(1).equalsIgnoreCase("Windows") ? "Windows/Win-Updater" : os.group(1);
                Path archive = base.resolve(dir).resolve(zip.group(1));
                Files.createDirectories(archive.getParent());
                zipFolder(updaterFolder, archive);
                entry = CHECKSUM.matcher(entry).replaceFirst("\"Checksum\": \"" + md5(archive) + "\"");
            }
            m.appendReplacement(out, Matcher.quoteReplacement(entry));
        }
        m.appendTail(out);
        Files.writeString(config, out.toString());
    }

    /** Zips the folder's files, keeping their Unix permissions (the updater program is executable). */
    private static void zipFolder(Path folder, Path archive) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        Files.deleteIfExists(archive);
        try (FileSystem zip = FileSystems.newFileSystem(archive, Map.of("create", "true", "enablePosixFileAttributes", "true"))) {
            for (Path f : files) {
                Path entry = zip.getPath(folder.relativize(f).toString().replace('\\', '/'));
                if (entry.getParent() != null) {
                    Files.createDirectories(entry.getParent());
                }
                Files.copy(f, entry);
                if (f.getFileSystem().supportedFileAttributeViews().contains("posix")) {
                    Files.setPosixFilePermissions(entry, Files.getPosixFilePermissions(f));
                }
            }
        }
    }

    static String md5(Path file) throws IOException {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = URI.create(exchange.getRequestURI().getRawPath()).getPath();
            Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
            System.out.println(method + " " + path);
            if (!method.equals("GET") && !method.equals("HEAD")) {
                exchange.sendResponseHeaders(405, -1);
            } else if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                byte[] body = "not found\n".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(404, method.equals("HEAD") ? -1 : body.length);
                if (method.equals("GET")) {
                    exchange.getResponseBody().write(body);
                }
            } else {
                String name = file.getFileName().toString();
                exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json"
                        : name.endsWith(".zip") ? "application/zip" : "application/octet-stream");
                if (method.equals("HEAD")) {
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    exchange.sendResponseHeaders(200, Files.size(file));
                    try (OutputStream body = exchange.getResponseBody()) {
                        Files.copy(file, body);
                    }
                }
            }
        }
    }
}
