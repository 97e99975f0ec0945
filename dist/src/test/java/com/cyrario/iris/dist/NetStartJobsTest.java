/*
 * Runs the NetStart jobs against one server that hosts the console through HostedConsole.setUp.
 * The jns.html page is rewritten to point at this server's port. Most tests run a BrowserDriver
 * scenario as a separate process from the browser folder and check the lines it prints. Others
 * start a client from the client folder and count the administrator's connections until the
 * client's own appears.
 */
package com.cyrario.iris.dist;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** NetStart jobs: the browser with the hosted console. */
public class NetStartJobsTest {

    static IrisServer server;
    /**
     * The home folder for scenarios that don't bring their own. Scenarios given this folder share
     * any settings stored there.
     */
    static File home;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new IrisServer().start();
        // The 001 jar from the client folder is hosted as the application "console".
        HostedConsole.setUp(server.port, new File(server.root, "client/001_cyrario.jar"));
        File page = new File(server.root, "html/jns.html");
        // The page has the default server address built in, so it is pointed at this server's port
        // instead.
        Files.writeString(page.toPath(), Files.readString(page.toPath()).replace("localhost:7000", "localhost:" + server.port));
        home = Files.createTempDirectory("home").toFile();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    static String browser(String scenario) throws Exception {
        return browser(scenario, home);
    }

    static String browser(String scenario, File home) throws Exception {
        // The first entry is relative to the browser folder, where the process runs. The test
        // classes are added by absolute path.
        String cp = "lib/003_cyrario.jar" + File.pathSeparator + new File("target/test-classes").getAbsolutePath();
        ProcessBuilder pb = IrisServer.java(new File(server.root, "browser"), cp, "com.cyrario.iris.dist.BrowserDriver",
                scenario, String.valueOf(server.port), "http://localhost:" + server.http);
        // The option is inserted at index 1, right after the java binary. That makes it a JVM
        // option, so the browser stores its settings under the given folder.
        pb.command().add(1, "-Duser.home=" + home);
        String out = ServerToolsTest.run(pb, "");
        // The scenario must print done. The full output is the assertion message, so a failure
        // shows everything the process printed.
        assertTrue(out, out.contains("done"));
        return out;
    }

    @Test(timeout = 120000)
    public void n1n2n7HostedConsoleInATabAndLoadErrors() throws Exception {
        String out = browser("hosted");
        assertTrue(out, out.contains("users: [administrator, guest]"));
        // The two numbers are pulled out of the line. The second must be exactly one less than the
        // first, so "3 then 2" passes.
        assertTrue(out, out.matches("(?s).*connections of the tab: (\\d+) then (\\d+).*"));
        String counts = out.replaceAll("(?s).*connections of the tab: (\\d+) then (\\d+).*", "$1 $2");
        String[] c = counts.split(" ");
        assertEquals(Integer.parseInt(c[0]) - 1, Integer.parseInt(c[1]));
        assertTrue(out, out.contains("missing class:"));
        assertTrue(out, out.contains("missing application:"));
    }

    @Test(timeout = 120000)
    public void n3n4WebPageLinkAndNavigation() throws Exception {
        String out = browser("web");
        assertTrue(out, out.contains("hosted from link: true"));
        for (String seen : new String[] { "tabs: 2 selected 1", "previous: 0", "next: 1", "tabs hidden: true",
                "tabs again: true", "full frame: true true", "restored: true true", "full screen: true true",
                "frame restored: true true", "info: true", "toolbar hidden: true" })
            assertTrue(out, out.contains(seen));
    }

    /** Starts a client from the client folder and waits until it holds a connection as administrator. */
    static void runsAndConnects(String... mainAndArgs) throws Exception {
        // Takes a count of administrator connections first. It then polls every 200 ms, up to 100
        // times, until the count rises. Exactly one new connection is required, and a second later
        // the client must still be running with no Exception in its log.
        int before = BrowserDriver.connections("administrator");
        Process p = IrisServer.java(new File(server.root, "client"),
                "001_cyrario.jar:003_cyrario.jar:010_client.jar", mainAndArgs)
                .redirectOutput(new File(server.root, "client.log")).start();
        try {
            int now = before;
            for (int i = 0; i < 100 && now <= before; i++) {
                Thread.sleep(200);
                now = BrowserDriver.connections("administrator");
            }
            assertEquals(Files.readString(new File(server.root, "client.log").toPath()), before + 1, now);
            Thread.sleep(1000);
            assertTrue(p.isAlive());
            assertFalse(Files.readString(new File(server.root, "client.log").toPath()).contains("Exception"));
        } finally {
            p.destroy();
            p.waitFor();
        }
    }

    @Test(timeout = 120000)
    public void n8LauncherRunsTheConsoleMainRemotely() throws Exception {
        // runsAndConnects counts connections through BrowserDriver, so that count must point at
        // this server first.
        BrowserDriver.port = server.port;
        String port = String.valueOf(server.port);
        // The launcher gets the host, port, the flag false, the application name and the
        // credentials. The console's main class and that main's own arguments follow.
        runsAndConnects("com.cyrario.netstart.client.frame.NetStart", "localhost", port, "false", "console",
                "administrator", "password", "com.cyrario.jnetstart.console.Main", "localhost", port);
    }

    @Test(timeout = 120000)
    public void n9TheJNSAppletExampleHostsTheConsoleApplet() throws Exception {
        BrowserDriver.port = server.port;
        runsAndConnects("com.cyrario.netstart.client.applet.JNSAppletExample", "localhost", String.valueOf(server.port),
                "console", "com.cyrario.jnetstart.console.Console", "administrator", "password");
    }

    @Test(timeout = 60000)
    public void n9TheJNSAppletGivesUpWhenNoServerAnswersAndNoProxyIsWanted() throws Exception {
        // freePort gives a port that nothing is listening on, so no server answers there. The
        // applet only has to end its init and report it.
        String cp = "010_client.jar:003_cyrario.jar:" + new File("target/test-classes").getAbsolutePath();
        String out = ServerToolsTest.run(IrisServer.java(new File(server.root, "client"), cp, "com.cyrario.iris.dist.AppletDriver",
                "localhost", String.valueOf(IrisServer.freePort()), "console", "com.cyrario.jnetstart.console.Console"), "");
        assertTrue(out, out.contains("init ended"));
    }

    @Test(timeout = 120000)
    public void n5FavoritesAreKeptAcrossARestart() throws Exception {
        // A fresh home keeps other scenarios' settings out. The second run must show the
        // favourites list that the first run stored.
        File favoritesHome = Files.createTempDirectory("home").toFile();
        String expected = "favorites: [Manage Favorites ..., console, page]";
        String out = browser("favorites", favoritesHome);
        assertTrue(out, out.contains(expected));
        out = browser("favorites again", favoritesHome);
        assertTrue(out, out.contains(expected));
    }

    @Test(timeout = 120000)
    public void n6ConfigurationOnFirstUseIsKept() throws Exception {
        File firstUse = Files.createTempDirectory("home").toFile();
        String out = browser("config", firstUse);
        // The first run must store exactly these preferences. The second run, with the same home,
        // must use them: its home page and the Metal look and feel.
        assertTrue(out, out.contains("preferences: {home.address=http://localhost:" + server.http
                + "/jns.html, laf=java, proxy.host=localhost, proxy.port=3128, use.proxy=manual}"));
        out = browser("config again", firstUse);
        assertTrue(out, out.contains("home: true"));
        assertTrue(out, out.contains("look and feel: Metal"));
    }

    @Test(timeout = 120000)
    public void n10HostedConsoleUploadsAJarPickedWithTheSecureFileChooser() throws Exception {
        File folder = Files.createTempDirectory("home").toFile();
        new File(folder, "sub").mkdir();
        // The folder holds a sub folder and the jar, so the chooser's listing ends with "sub,
        // 007_shutdown.jar]".
        Files.copy(new File(server.root, "client/007_shutdown.jar").toPath(), new File(folder, "007_shutdown.jar").toPath());
        String out = browser("upload", folder);
        assertTrue(out, out.contains("sub, 007_shutdown.jar]\n"));
        assertTrue(out, out.contains("upload: true"));
        assertFalse(out, out.contains("AccessControlException"));
        // The upload lands under the server's swing folder, in a path containing "extra.".
        assertTrue(Files.walk(new File(server.dir, "swing").toPath())
                .anyMatch(p -> p.toString().contains("extra.") && p.getFileName().toString().equals("007_shutdown.jar")));
    }
}
