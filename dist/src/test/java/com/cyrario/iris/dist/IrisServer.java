/*
 * Runs the assembled server as a child process from a throwaway copy. The constructor copies
 * target/iris into a temp folder and rewrites the three default ports in the config to free ones.
 * start then launches the server from the copy's server folder and waits for its ready line in
 * server.log. start must come before waitForExit, which uses the process; stop does nothing when
 * no process is running.
 */
package com.cyrario.iris.dist;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/** The assembled server (target/iris) run as its own process from a scratch copy. */
public class IrisServer {

    /**
     * Resolved against the working directory, so the tests must run from the module folder.
     */
    public static final File ASSEMBLED = new File("target/iris");

    public final File root;
    public final File dir;
    /**
     * Three ports are picked when the object is built. They are written into the config by the
     * constructor.
     */
    public final int port = freePort(), http = freePort(), https = freePort();
    private Process process_;

    public IrisServer() throws IOException {
        root = Files.createTempDirectory("iris").toFile();
        copy(ASSEMBLED.toPath(), root.toPath());
        dir = new File(root, "server");
        Path cfg = new File(dir, "cfg/config.properties").toPath();
        // Each replace only matches the exact default line, such as server.port=7000. If the
        // config has any other value, that setting is left as it was.
        Files.writeString(cfg, Files.readString(cfg).replace("server.port=7000", "server.port=" + port)
                .replace("server.http=8080", "server.http=" + http).replace("server.https=8443", "server.https=" + https));
    }

    public static int freePort() throws IOException {
        // Port 0 lets the OS choose a port. The socket is closed on return, so the port is left
        // free.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                // Files.walk visits each directory before its contents, so the folders exist by
                // the time their files are copied. The relative path is converted to a string
                // before it is resolved under the target.
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(target);
                else
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Runs a java main in the given folder, as the README does. */
    public static ProcessBuilder java(File workDir, String classPath, String... mainAndArgs) {
        // Uses the java binary of the JDK running the tests. Every child process also gets the
        // legacy key-agreement flag.
        List<String> cmd = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djdk.crypto.KeyAgreement.legacyKDF=true", "-cp", classPath));
        cmd.addAll(Arrays.asList(mainAndArgs));
        return new ProcessBuilder(cmd).directory(workDir).redirectErrorStream(true);
    }

    public IrisServer start() throws Exception {
        // The jar path is relative to the server folder. Output and errors both go to server.log
        // in the scratch root.
        process_ = java(dir, "lib/004_iris.jar", "com.cyrario.iris.appsrv.Iris")
                .redirectOutput(new File(root, "server.log")).start();
        // Polls every 100 ms for up to thirty seconds in all. It gives up at once, with the log in
        // the message, if the process has already died.
        for (int i = 0; i < 300 && !log().contains("Listening for requests"); i++) {
            if (!process_.isAlive())
                throw new IllegalStateException("server died:\n" + log());
            Thread.sleep(100);
        }
        if (!log().contains("Listening for requests"))
            throw new IllegalStateException("server did not start:\n" + log());
        return this;
    }

    public String log() throws IOException {
        File f = new File(root, "server.log");
        // Returns an empty string until the process has created the log file.
        return f.exists() ? Files.readString(f.toPath()) : "";
    }

    public boolean waitForExit(long millis) throws InterruptedException {
        // Returns false if the process is still running when the timeout expires.
        return process_.waitFor(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    public void stop() throws Exception {
        if (process_ != null && process_.isAlive()) {
            process_.destroy();
            process_.waitFor();
        }
    }
}
