/*
 * Starts its own server and confirms that the scratch copy has no licence key. It then opens
 * sessions as administrator, each making one call to the netstart loader. The first two must
 * succeed, and the third must fail with an IOException. The server is stopped even if an assertion
 * fails.
 */
package com.cyrario.iris.dist;

import static org.junit.Assert.*;

import com.cyrario.iris.client.ServerContext;
import com.cyrario.netstart.interfaces.IClassLoader;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

/** N12: with no licence key, the netstart application drops a third concurrent session. */
public class LicenceTest {

    static ServerContext session(IrisServer server) throws Exception {
        ServerContext ctx = new ServerContext("localhost", server.port, "administrator", "password".toCharArray(), false);
        ((IClassLoader) ctx.getCommandProxy("netstart", "loader")).getRunningApplication("console");
        return ctx;
    }

    @Test(timeout = 60000)
    public void aThirdNetstartSessionIsDropped() throws Exception {
        IrisServer server = new IrisServer().start();
        try {
            assertFalse(new File(server.root, "license.key").exists());
            ServerContext first = session(server);
            ServerContext second = session(server);
            try {
                // This third session is expected to fail with an IOException, caught just below.
                session(server);
                fail("a third session was served");
            } catch (IOException dropped) {
            }
            first.close();
            second.close();
        } finally {
            server.stop();
        }
    }
}
