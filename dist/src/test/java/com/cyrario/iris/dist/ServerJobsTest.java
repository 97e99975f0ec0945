/*
 * Runs the server jobs against one shared server. Before the server starts, setup adds a page
 * inside the server's admin html folder and a file in the scratch root. The tests cover login
 * outcomes, role refusals, a request larger than the read buffer, and what the HTTP and HTTPS
 * ports serve. That covers the file outside the served folder, which must not be returned.
 */
package com.cyrario.iris.dist;

import static org.junit.Assert.*;

import com.cyrario.iris.admin.interfaces.IAdminUserProfile;
import com.cyrario.iris.admin.interfaces.IRoles;
import com.cyrario.iris.client.LoginFailedException;
import com.cyrario.iris.client.ServerContext;
import com.cyrario.iris.system.interfaces.IAdminCommand;
import com.cyrario.iris.system.interfaces.IServerAdmin;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs S1-S6 and the large request, against one running server. */
public class ServerJobsTest {

    static IrisServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new IrisServer();
        File appHtml = new File(server.dir, "admin/html");
        appHtml.mkdirs();
        Files.writeString(new File(appHtml, "page.html").toPath(), "admin page");
        // jns.html lives in the root's html folder and is served as /jns.html. This file sits one
        // level above it, where /../secret.txt would reach.
        Files.writeString(new File(server.root, "secret.txt").toPath(), "outside");
        server.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    static ServerContext login(String user, String password, boolean secure) throws Exception {
        return new ServerContext("localhost", server.port, user, password.toCharArray(), secure);
    }

    @Test
    public void s1StartLoadsTheThreeApplications() throws Exception {
        ServerContext ctx = login("administrator", "password", false);
        IAdminCommand admin = (IAdminCommand) ctx.getCommandProxy("system", "admin");
        // The three applications must be listed in this order.
        assertEquals(Arrays.asList("system", "admin", "netstart"), Arrays.asList(admin.getApplications()));
        assertEquals("iris2.2,jns2.1", ctx.getServerVersion());
        ctx.close();
        // The server log must contain no dispatcher failure.
        assertFalse(server.log(), server.log().contains("Dispatcher: Failed"));
    }

    @Test
    public void s2LoginRefusesAWrongPasswordAndAnUnknownUser() throws Exception {
        login("administrator", "password", false).close();
        try {
            login("administrator", "wrong", false);
            fail();
        } catch (LoginFailedException e) {
            assertEquals("Wrong user password.", e.getMessage());
        }
        try {
            login("nobody", "password", false);
            fail();
        } catch (LoginFailedException e) {
            assertEquals("The user does not exist.", e.getMessage());
        }
    }

    @Test
    public void s3SecureLoginAndCallsAfterIt() throws Exception {
        ServerContext ctx = login("administrator", "password", true);
        IRoles roles = (IRoles) ctx.getCommandProxy("admin", "roles");
        assertEquals(Arrays.asList("administrator", "individual"), Arrays.asList(roles.getRoles("admin")));
        IAdminUserProfile users = (IAdminUserProfile) ctx.getCommandProxy("admin", "users");
        assertTrue(users.userExists("administrator"));
        ctx.close();
    }

    @Test
    public void s4AUserWithoutRolesIsRefusedAdministratorCalls() throws Exception {
        ServerContext admin = login("administrator", "password", false);
        IAdminUserProfile users = (IAdminUserProfile) admin.getCommandProxy("admin", "users");
        // A result of 0 means the user was created.
        assertEquals(0, users.createUser("plain", "secret".toCharArray()));
        admin.close();

        ServerContext plain = login("plain", "secret", false);
        IRoles roles = (IRoles) plain.getCommandProxy("admin", "roles");
        // plain has no grants in the admin application.
        assertEquals(0, roles.getGrants("admin").length);
        IAdminUserProfile refused = (IAdminUserProfile) plain.getCommandProxy("admin", "users");
        try {
            refused.createUser("other", "x".toCharArray());
            fail("an administrator call was answered");
        } catch (RuntimeException expected) {
        }
        IServerAdmin serverAdmin = (IServerAdmin) plain.getCommandProxy("system", "admin");
        try {
            serverAdmin.shutdown(false);
            fail("shutdown was answered");
        } catch (RuntimeException expected) {
        }
        plain.close();
        // The server still accepts an administrator login after refusing plain's calls.
        assertTrue(login("administrator", "password", false) != null);
    }

    @Test(timeout = 20000)
    public void aRequestLargerThanTheReadBufferIsAnswered() throws Exception {
        ServerContext ctx = login("administrator", "password", false);
        IAdminCommand admin = (IAdminCommand) ctx.getCommandProxy("system", "admin");
        // not a key: the server answers null
        assertNull(admin.setupSecureMode(new byte[2048]));
        // The session still answers normal calls after the oversized one.
        assertEquals(3, admin.getApplications().length);
        ctx.close();
    }

    static String get(HttpURLConnection c) throws Exception {
        // Redirects are not followed, so a 301 is reported together with its Location header.
        c.setInstanceFollowRedirects(false);
        int code = c.getResponseCode();
        // Any status other than 200 comes back as the code and the Location header, such as "301
        // /index.html". When there is no Location header, the result is "404 null".
        if (code != 200)
            return code + " " + c.getHeaderField("Location");
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes());
        }
    }

    static List<String> fetchAll(String base, SSLContext tls) throws Exception {
        // The order of these paths matches the indexes that assertServed checks.
        String[] paths = { "/jns.html", "/admin/page.html", "/", "/../secret.txt", "/missing.html" };
        String[] answers = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            HttpURLConnection c = (HttpURLConnection) new URL(base + paths[i]).openConnection();
            if (tls != null)
                ((HttpsURLConnection) c).setSSLSocketFactory(tls.getSocketFactory());
            answers[i] = get(c);
        }
        return Arrays.asList(answers);
    }

    static void assertServed(List<String> answers) {
        assertTrue(answers.get(0), answers.get(0).contains("jns://"));
        assertEquals("admin page", answers.get(1));
        // The root path redirects to /index.html.
        assertEquals("301 /index.html", answers.get(2));
        // Either 404 or 400 is accepted as a refusal.
        assertTrue(answers.get(3), answers.get(3).startsWith("404") || answers.get(3).startsWith("400"));
        assertEquals("404 null", answers.get(4));
    }

    @Test
    public void s5Http() throws Exception {
        assertServed(fetchAll("http://localhost:" + server.http, null));
        // a path that climbs out of the root, sent as is
        try (Socket s = new Socket("localhost", server.http)) {
            OutputStream out = s.getOutputStream();
            // Writing the request by hand sends the dot-dot path to the server without any change.
            out.write("GET /../secret.txt HTTP/1.0\r\n\r\n".getBytes());
            out.flush();
            s.setSoTimeout(10000);
            // The first 12 bytes hold the protocol version and the status code.
            byte[] status = s.getInputStream().readNBytes(12);
            assertEquals("HTTP/1.1 404", new String(status));
        }
    }

    @Test
    public void s6Https() throws Exception {
        KeyStore trust = KeyStore.getInstance("JKS");
        // The trust store is the cacerts resource next to ServerContext, opened with the password
        // "password".
        try (InputStream in = ServerContext.class.getResourceAsStream("/com/cyrario/iris/security/cacerts")) {
            trust.load(in, "password".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only trust managers are set up, so the client presents no key of its own.
        tls.init(null, tmf.getTrustManagers(), null);
        assertServed(fetchAll("https://localhost:" + server.https, tls));
    }
}
