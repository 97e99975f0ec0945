/*
 * Runs AdminPageExample in a separate Java process against a freshly started server, then connects
 * directly to check what the example changed: the user it created can log in, the individual grant
 * is in place, and LoadTemplate returns a page but null for a path outside its folder or for a
 * missing file.
 */
package com.cyrario.iris.dist;

import static org.junit.Assert.*;

import com.cyrario.iris.admin.interfaces.IAdminRoles;
import com.cyrario.iris.admin.interfaces.ILoadTemplate;
import com.cyrario.iris.client.ServerContext;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

/** The admin applet run through the page example, and LoadTemplate. */
public class AdminAppletTest {

    @Test(timeout = 60000)
    public void theAppletLogsInChangesTheServerAndLoadsATemplate() throws Exception {
        IrisServer server = new IrisServer().start();
        try {
            File client = new File(server.root, "client");
            // IrisServer.java builds the process for the client folder and class path. The two
            // options are inserted right after the first element of the command, limiting the
            // process to the java.se modules.
            ProcessBuilder pb = IrisServer.java(client, "005_admin.jar:stubs.jar:003_cyrario.jar",
                    "com.cyrario.iris.admin.applet.AdminPageExample",
                    "http://localhost:" + server.http + "/index.html", String.valueOf(server.port), "webuser", "secret");
            pb.command().add(1, "--limit-modules");
            pb.command().add(2, "java.se");
            String out = ServerToolsTest.run(pb, "");
            assertTrue(out, out.contains("Wrong password: Wrong user password."));
            assertTrue(out, out.contains("<th>User</th>"));

            // Opening and closing a connection as webuser with the example's password checks that
            // the user was created.
            ServerContext ctx = new ServerContext("localhost", server.port, "webuser", "secret".toCharArray(), false);
            ctx.close();
            ctx = new ServerContext("localhost", server.port, "administrator", "password".toCharArray(), false);
            IAdminRoles roles = (IAdminRoles) ctx.getCommandProxy("admin", "roles");
            assertEquals(Arrays.asList("individual"), Arrays.asList(roles.getGrants("admin", "webuser")));
            ILoadTemplate templates = (ILoadTemplate) ctx.getCommandProxy("admin", "template");
            assertTrue(templates.loadTemplate("users.html").contains("<table>"));
            assertNull(templates.loadTemplate("../application.properties"));
            assertNull(templates.loadTemplate("missing.html"));
            ctx.close();
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop();
        }
    }
}
