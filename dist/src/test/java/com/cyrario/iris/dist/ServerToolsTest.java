/*
 * Tests that start server processes and separate tool JVMs, driving each tool through stdin and
 * reading its stdout with run. Each test keeps its server in a field so that the After method
 * stops it even when an assertion fails. The shutdown tool must refuse a wrong password and stop
 * the server with the right one. A jar put in admin/lib/replace must take the place of the
 * application jar when the server starts. Standalone mains must list classes, write a browser
 * script and parse a multipart upload that arrives in two writes.
 */
package com.cyrario.iris.dist;

import static org.junit.Assert.*;

import com.cyrario.iris.admin.interfaces.IRoles;
import com.cyrario.iris.client.ServerContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** S7 shutdown tool, S8 jar replacement, S9 developer mains. */
public class ServerToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private IrisServer server;

    @After
    public void stop() throws Exception {
        if (server != null)
            server.stop();
    }

    /**
     * Stdin is written and closed before stdout is read, so the tool sees end of input after the
     * given text. readAllBytes returns only when the process closes its stdout, and waitFor then
     * lets it finish exiting.
     */
    static String run(ProcessBuilder pb, String input) throws Exception {
        Process p = pb.start();
        try (OutputStream in = p.getOutputStream()) {
            in.write(input.getBytes());
        }
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    @Test(timeout = 60000)
    public void s7ShutdownToolStopsTheServerWithTheAdministratorPassword() throws Exception {
        server = new IrisServer().start();
        File client = new File(server.root, "client");
        String cp = "007_shutdown.jar" + File.pathSeparator + "003_cyrario.jar";
        String port = String.valueOf(server.port);
        String refused = run(IrisServer.java(client, cp, "com.cyrario.iris.shutdown.Shutdown", "localhost", port), "wrong\n");
        assertTrue(refused, refused.contains("Login failed"));
        // False means the server did not exit within 1.5 s after the refused login.
        assertFalse(server.waitForExit(1500));
        run(IrisServer.java(client, cp, "com.cyrario.iris.shutdown.Shutdown", "localhost", port), "password\n");
        assertTrue("server still running", server.waitForExit(20000));
    }

    @Test(timeout = 60000)
    public void s8AJarInLibReplaceReplacesTheApplicationJarAtTheNextStart() throws Exception {
        server = new IrisServer();
        File lib = new File(server.dir, "admin/lib");
        File replace = new File(lib, "replace");
        // The directory is filled before start, since the replacement is picked up during start.
        replace.mkdirs();
        // the same classes, plus a marker entry
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(new File(lib, "006_server.jar").toPath()));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(replace, "006_server.jar")))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                // A fresh entry carrying only the name is used, so sizes and compressed sizes from
                // the source jar are not reused for data that ZipOutputStream compresses again.
                out.putNextEntry(new ZipEntry(e.getName()));
                in.transferTo(out);
            }
            // The marker entry has no content; closing the stream afterwards finishes the archive.
            out.putNextEntry(new ZipEntry("replaced.txt"));
        }
        server.start();
        // Start must have consumed the replace directory and moved its jar over the one in lib.
        assertFalse(replace.exists());
        try (JarFile jar = new JarFile(new File(lib, "006_server.jar"))) {
            assertNotNull(jar.getEntry("replaced.txt"));
        }
        ServerContext ctx = new ServerContext("localhost", server.port, "administrator", "password".toCharArray(), false);
        // Calling the roles command checks that the server still serves the admin application from
        // the replaced jar.
        assertEquals(2, ((IRoles) ctx.getCommandProxy("admin", "roles")).getRoles("admin").length);
        ctx.close();
    }

    static String serverClassPath() {
        // Both jars come from the assembled distribution and are given as absolute paths, so the
        // tools can run from any working directory.
        File lib = new File(IrisServer.ASSEMBLED, "server/lib");
        return new File(lib, "004_iris.jar").getAbsolutePath() + File.pathSeparator
                + new File(lib, "interface/003_cyrario.jar").getAbsolutePath();
    }

    @Test(timeout = 60000)
    public void s9ClassLoaderContentAndDirectoryBrowser() throws Exception {
        File appDir = new File(IrisServer.ASSEMBLED, "server/admin").getAbsoluteFile();
        String listing = run(IrisServer.java(tmp.getRoot(), serverClassPath(),
                "com.cyrario.iris.appsrv.util.ClassLoaderContent", appDir.getPath()), "");
        assertTrue(listing, listing.contains("com.cyrario.iris.admin.server.RolesCommand"));

        // An empty class file under classes/com/example gives the browser a package directory to
        // show; browser.js is then read back from the same root.
        File classes = new File(tmp.getRoot(), "classes/com/example");
        classes.mkdirs();
        Files.write(new File(classes, "A.class").toPath(), new byte[0]);
        run(IrisServer.java(tmp.getRoot(), serverClassPath(),
                "com.cyrario.iris.appsrv.processor.configuration.util.DirectoryBrowser"), "");
        String js = Files.readString(new File(tmp.getRoot(), "browser.js").toPath());
        assertTrue(js, js.contains("createBrowser") && js.contains("example"));
    }

    @Test(timeout = 60000)
    public void s9HttpStreamParserWritesThePostedFiles() throws Exception {
        Process sink = IrisServer.java(tmp.getRoot(), serverClassPath(),
                "com.cyrario.iris.appsrv.http.protocol.HttpStreamParser").start();
        try {
            Socket s = null;
            // Retries up to 100 times with 100 ms pauses, about 10 s, until the parser listens on
            // port 8001.
            for (int i = 0; i < 100 && s == null; i++) {
                try {
                    s = new Socket("localhost", 8001);
                } catch (java.net.ConnectException e) {
                    Thread.sleep(100);
                }
            }
            // Content-Length uses the character count, which equals the byte count because the
            // body is ASCII.
            String body = "--XyZ\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nhello\r\n"
                    + "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"up.txt\"\r\n"
                    + "Content-Type: text/plain\r\n\r\nfirst line\r\nsecond line\r\n--XyZ--\r\n";
            String request = "POST /upload HTTP/1.1\r\nHost: localhost\r\n"
                    + "Content-Type: multipart/form-data; boundary=XyZ\r\nContent-Length: " + body.length() + "\r\n\r\n" + body
                    + "GET /next HTTP/1.1\r\n\r\n";
            // the first part ends right after the boundary that closes the file's item
            int cut = request.indexOf("second line\r\n--XyZ") + "second line\r\n--XyZ".length();
            s.getOutputStream().write(request.substring(0, cut).getBytes());
            s.getOutputStream().flush();
            // The pause makes the parser handle the first write on its own before the rest
            // arrives.
            Thread.sleep(500);
            s.getOutputStream().write(request.substring(cut).getBytes());
            s.getOutputStream().flush();
            File written = new File(tmp.getRoot(), "up.txt");
            // 23 is "first line" (10) plus CRLF (2) plus "second line" (11); the CRLF before the
            // boundary belongs to the delimiter, not to the file.
            for (int i = 0; i < 100 && !(written.exists() && written.length() == 23); i++)
                Thread.sleep(100);
            assertEquals("first line\r\nsecond line", Files.readString(written.toPath()));
            s.close();
        } finally {
            // The parser process is destroyed even when the test fails, so port 8001 is free
            // again.
            sink.destroy();
        }
    }
}
