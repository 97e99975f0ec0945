/*
 * Drives the administration console's toolbar jobs end to end against a server process started
 * from the assembled distribution. Before the tests run, setup creates twelve users through a
 * direct admin session and then starts the console's Main on the event thread, pointed at that
 * server. The tests run in name order, and each one builds on what the earlier ones left behind.
 * c01 connects the console as administrator, and c03 creates carol, whom c04 edits and c06
 * deletes; c08 restores the administrator password, and c11 shuts the server down last. The
 * console's outcome messages are read from its private status label.
 */
package com.cyrario.iris.dist;

import static com.cyrario.iris.dist.Swing.*;
import static org.junit.Assert.*;

import com.cyrario.iris.admin.interfaces.IAdminRoles;
import com.cyrario.iris.admin.interfaces.IAdminUserProfile;
import com.cyrario.iris.client.ServerContext;
import com.cyrario.jnetstart.console.Console;
import com.cyrario.jnetstart.console.Main;
import com.cyrario.netstart.interfaces.IApplicationsManager;
import com.cyrario.netstart.interfaces.IHostedApplicationRegister;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The console's toolbar jobs C1-C11, driven through its own panels against the assembled server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConsoleJobsTest {

    /**
     * One server process shared by every test in the class. It is started before the first test
     * and stopped after the last.
     */
    static IrisServer server;

    @BeforeClass
    public static void startServerAndConsole() throws Exception {
        server = new IrisServer().start();
        ServerContext admin = login("administrator", "password");
        IAdminUserProfile users = (IAdminUserProfile) admin.getCommandProxy("admin", "users");
        // The format yields user01 to user12. Together with administrator that makes thirteen
        // names, so c02's first page of ten ends at user09 and the rest spill onto the next page.
        for (int i = 1; i <= 12; i++)
            users.createUser(String.format("user%02d", i), "pw".toCharArray());
        admin.close();
        // The console gets the host and port as its arguments, like a command line. The lambda
        // returns null only because onEdt takes a value-returning call.
        onEdt(() -> { new Main().run(new String[] { "localhost", String.valueOf(server.port) }); return null; });
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /**
     * Opens a session straight to the server, outside the console, so tests can check what the
     * console changed on the server side. The last argument is false here, while ServerJobsTest
     * passes true for its secure login.
     */
    static ServerContext login(String user, String password) throws Exception {
        return new ServerContext("localhost", server.port, user, password.toCharArray(), false);
    }

    static String status() throws Exception {
        // status_ is private, so it is read by reflection from the console singleton. Its text is
        // then fetched on the event thread.
        Field f = Console.class.getDeclaredField("status_");
        f.setAccessible(true);
        JLabel label = (JLabel) f.get(Console.getInstance());
        return onEdt(label::getText);
    }

    /**
     * Switches the console to another account. The final assertion stops the test at once if the
     * switch failed, so later clicks never run under the wrong user.
     */
    static void consoleLogin(String user, String password) throws Exception {
        click("Login");
        type("Port:", String.valueOf(server.port));
        type("User name:", user);
        type("Password:", password);
        click("Connect");
        assertEquals("Connected", status());
    }

    /** Clicks a button that asks for confirmation, and answers Yes. */
    static void confirm(String name) throws Exception {
        // clickLater is used so the call can return while the confirmation dialog is still open.
        // click then answers that dialog with Yes.
        clickLater(name);
        click("Yes");
    }

    @Test
    public void c01Login() throws Exception {
        click("Login");
        // A non-numeric port is refused with a status message. The following steps then correct
        // one field at a time.
        type("Port:", "seven");
        click("Connect");
        assertEquals("Port must be a number.", status());
        type("Port:", String.valueOf(server.port));
        type("User name:", "administrator");
        type("Password:", "wrong");
        click("Connect");
        assertEquals("Wrong user or password.", status());
        type("Password:", "password");
        click("Connect");
        assertEquals("Connected", status());
        // The Activate button showing proves the console moved on to its connected view.
        assertTrue(button("Activate").isShowing());
    }

    @Test
    public void c02UsersPages() throws Exception {
        click("Users Administration");
        click("Search");
        // The search field is still empty here, so the first page starts from the beginning of the
        // sorted user list.
        List<String> first = column(0);
        assertEquals(Arrays.asList("administrator", "user01", "user02", "user03", "user04", "user05",
                "user06", "user07", "user08", "user09"), first);
        click("Next");
        assertTrue(column(0).containsAll(Arrays.asList("user10", "user11", "user12")));
        assertFalse(column(0).contains("user01"));
        click("Previous");
        // Previous must bring back exactly the same ten names, in the same order.
        assertEquals(first, column(0));
    }

    @Test
    public void c03CreateUser() throws Exception {
        click("Create User");
        type("User name:", "carol");
        type("Password:", "pw1");
        // The mismatched verification must be refused, and carol must not be created by this
        // attempt.
        type("Verify password:", "other");
        click("Create");
        assertEquals("The verification password is different from password", status());
        type("Password:", "pw1");
        type("Verify password:", "pw1");
        // As the grant checks below show, Change Password maps to the admin grant individual and
        // Launch Privileges maps to the netstart grant launcher.
        check("Change Password", true);
        check("Launch Privileges", true);
        click("Create");
        assertEquals("User created", status());
        ServerContext admin = login("administrator", "password");
        IAdminRoles roles = (IAdminRoles) admin.getCommandProxy("admin", "roles");
        assertEquals(Arrays.asList("individual"), Arrays.asList(roles.getGrants("admin", "carol")));
        assertEquals(Arrays.asList("launcher"), Arrays.asList(roles.getGrants("netstart", "carol")));
        admin.close();
        // A second create with carol's name is refused, whatever password is given.
        type("User name:", "carol");
        type("Password:", "x");
        type("Verify password:", "x");
        click("Create");
        assertEquals("User already exists", status());
    }

    /**
     * Searches for one user and requires that user in the first row before selecting it. The named
     * action then opens on exactly that user.
     */
    static void openUser(String user, String action) throws Exception {
        click("Users Administration");
        type("Search:", user);
        click("Search");
        assertEquals(user, column(0).get(0));
        selectRows(0);
        click(action);
    }

    @Test
    public void c04EditUserRoles() throws Exception {
        openUser("carol", "Edit");
        // One grant is added and one removed. Reopening the user checks that both changes were
        // saved and that the untouched Launch Privileges stayed set.
        check("Users Administrator", true);
        check("Change Password", false);
        click("Save");
        assertEquals("Grants changed", status());
        openUser("carol", "Edit");
        assertTrue(button("Users Administrator").isSelected());
        assertFalse(button("Change Password").isSelected());
        assertTrue(button("Launch Privileges").isSelected());
    }

    @Test
    public void c05ResetPassword() throws Exception {
        openUser("user05", "Reset Password");
        type("New Password:", "fresh");
        type("Verify Password:", "fresh");
        click("Change");
        assertEquals("Password reset", status());
        // Logging in with the new password proves the reset reached the server. The session is
        // closed at once.
        login("user05", "fresh").close();
    }

    @Test
    public void c06DeleteUsersKeepsAdministrator() throws Exception {
        click("Users Administration");
        // An empty search lists every user in sorted order, so rows 0 to 2 are administrator,
        // carol and user01. The console still reports success, yet administrator survives, as the
        // next checks show.
        type("Search:", "");
        click("Search");
        selectRows(0, 1, 2);
        confirm("Delete");
        assertEquals("Users deleted", status());
        ServerContext admin = login("administrator", "password");
        IAdminUserProfile users = (IAdminUserProfile) admin.getCommandProxy("admin", "users");
        assertTrue(users.userExists("administrator"));
        assertFalse(users.userExists("carol"));
        assertFalse(users.userExists("user01"));
        assertTrue(users.userExists("user02"));

        // deleted elsewhere meanwhile: the server's refusal stays on show
        type("Search:", "user06");
        click("Search");
        selectRows(0);
        // The direct delete returns 0, the same result createUser gives for success in
        // ServerJobsTest. user06 is therefore gone before the console's own delete runs.
        assertEquals(0, users.deleteUser("user06"));
        admin.close();
        confirm("Delete");
        assertEquals("Unexpected error", status());
    }

    @Test
    public void c07EditAndViewGrants() throws Exception {
        openUser("user02", "Edit Grants");
        // The first combo box found is taken, because the Edit Grants panel is expected to hold
        // only one.
        JComboBox<?> apps = find(JComboBox.class, c -> true);
        onEdt(() -> { apps.setSelectedItem("netstart"); return null; });
        // Once netstart is chosen, the not-granted list is the only list with two entries. View
        // Grants later shows launcher alone for user02, so index 1 was launcher.
        JList<?> notGranted = find(JList.class, l -> l.getModel().getSize() == 2);
        onEdt(() -> { notGranted.setSelectedIndex(1); return null; });
        click("Grant");
        click("Save");
        assertEquals("Saved", status());

        // user02 still has the password pw from setup. The console switches back to administrator
        // afterwards because the later tests need administrator rights.
        consoleLogin("user02", "pw");
        click("View Grants");
        JComboBox<?> viewApps = find(JComboBox.class, c -> true);
        onEdt(() -> { viewApps.setSelectedItem("netstart"); return null; });
        JList<?> granted = find(JList.class, l -> l.getModel().getSize() == 1 && "launcher".equals(l.getModel().getElementAt(0)));
        assertNotNull(granted);
        consoleLogin("administrator", "password");
    }

    @Test
    public void c08ChangePassword() throws Exception {
        // The password is changed and then changed back. This matters because login, hosted and
        // consoleLogin all keep using "password" after this test.
        click("Change Password");
        type("Old Password:", "password");
        type("New Password:", "password2");
        type("Verify password:", "password2");
        click("Save");
        assertEquals("Password changed", status());
        login("administrator", "password2").close();
        // The console reconnects with the new password before it changes the password back.
        consoleLogin("administrator", "password2");
        click("Change Password");
        type("Old Password:", "password2");
        type("New Password:", "password");
        type("Verify password:", "password");
        click("Save");
        assertEquals("Password changed", status());
    }

    /** The ids of the connections the table shows. */
    static List<Long> ids() throws Exception {
        // The table model keeps its connections in a private connections_ array, read here by
        // reflection. The ids come out in the order the table shows them.
        javax.swing.JTable table = table();
        Object model = onEdt(table::getModel);
        Field f = model.getClass().getDeclaredField("connections_");
        f.setAccessible(true);
        List<Long> ids = new ArrayList<>();
        for (Object c : (Object[]) f.get(model))
            ids.add(((com.cyrario.iris.admin.interfaces.IClientConnection) c).getID());
        return ids;
    }

    /**
     * The first call opens a netstart session for the connection even when it is refused. The
     * second call, to admin roles, then checks whether the server kept the connection open: true
     * if it answered, false if the call failed.
     */
    static boolean touchesNetstart(ServerContext ctx) throws Exception {
        try {
            ((IApplicationsManager) ctx.getCommandProxy("netstart", "apps_admin")).getApplicationRegistry();
        } catch (RuntimeException refused) {
            // user03 may not call it: the session is opened all the same
        }
        try {
            ((com.cyrario.iris.admin.interfaces.IRoles) ctx.getCommandProxy("admin", "roles")).getGrants("admin");
            return true;
        } catch (Exception dropped) {
            return false;
        }
    }

    @Test
    public void c09ClientConnections() throws Exception {
        click("Applications Administration");
        List<ServerContext> open = new ArrayList<>();
        // Seventeen sessions as user03. The assertions below show a page of sixteen, so this gives
        // one full page plus one row on the next.
        for (int i = 0; i < 17; i++)
            open.add(login("user03", "pw"));
        // with the console's own, two netstart sessions: the most the missing licence allows
        assertTrue(touchesNetstart(open.get(16)));
        click("Client Connections");
        type("Search:", "user03");
        click("Search");
        // The first page holds sixteen rows. The second page holds the one remaining connection,
        // whose id is lower than that of the first page's last row.
        List<Long> first = ids();
        assertEquals(16, first.size());
        click("Next");
        List<Long> older = ids();
        assertEquals(1, older.size());
        assertTrue(older.get(0) < first.get(15));
        click("Previous");
        assertEquals(first, ids());
        // Last shows the final sixteen rows, not the single leftover row. The older connection is
        // therefore its row 15, at the bottom.
        click("Last");
        assertEquals(16, ids().size());
        assertEquals(older.get(0), ids().get(15));
        click("First");
        assertEquals(first, ids());

        java.util.concurrent.CountDownLatch told = new java.util.concurrent.CountDownLatch(1);
        // The listener goes on the newest session, open.get(16). It is told once row 0 is
        // disconnected, which shows that the first row is the newest connection.
        open.get(16).addConnectionListener(told::countDown);
        selectRows(0);
        confirm("Disconnect");
        // the client whose connection the server closed is told
        assertTrue(told.await(10, java.util.concurrent.TimeUnit.SECONDS));
        click("Search");
        // After the disconnect, the remaining sixteen fit on one page, and the id from the first
        // row is gone.
        assertEquals(16, ids().size());
        assertFalse(ids().contains(first.get(0)));
        // the netstart session of the closed connection was closed with it
        assertTrue(touchesNetstart(open.get(0)));
        for (ServerContext c : open)
            c.close();
    }

    /**
     * Looks up an application in the netstart registry by name through a separate administrator
     * session. It returns null when no entry matches, and the session is closed either way.
     */
    static IHostedApplicationRegister hosted(String name) throws Exception {
        ServerContext admin = login("administrator", "password");
        try {
            IApplicationsManager apps = (IApplicationsManager) admin.getCommandProxy("netstart", "apps_admin");
            for (IHostedApplicationRegister r : apps.getApplicationRegistry())
                if (r.getApplicationID().getName().equals(name))
                    return r;
            return null;
        } finally {
            admin.close();
        }
    }

    /**
     * Finds the application's row by name in the first column. If the name is missing, the
     * assertion message lists the whole column.
     */
    static void selectApplication(String name) throws Exception {
        click("Applications Administration");
        int row = column(0).indexOf(name);
        assertTrue(column(0).toString(), row >= 0);
        selectRows(row);
    }

    @Test
    public void c10HostedApplications() throws Exception {
        click("Create Application");
        type("Application name:", "demo");
        type("Description:", "first");
        click("Create");
        assertEquals("Application created", status());

        selectApplication("demo");
        click("Edit");
        type("Description:", "second");
        click("Save");
        assertEquals("second", hosted("demo").getDescription());

        // The jar is taken from the scratch copy's client folder. The file chooser is opened with
        // clickLater because its dialog has to stay open while it is driven.
        File jar = new File(server.root, "client/010_client.jar");
        clickLater("Add Jar");
        JFileChooser chooser = find(JFileChooser.class, c -> true);
        onEdt(() -> { chooser.setSelectedFiles(new File[] { jar }); chooser.approveSelection(); return null; });
        // Polls up to 100 times every 100 ms, about ten seconds in all, for the upload to finish.
        for (int i = 0; i < 100 && !"Upload finished".equals(status()); i++)
            Thread.sleep(100);
        assertEquals("Upload finished", status());
        // The uploaded jar must appear somewhere under the server's swing folder.
        File lib = new File(server.dir, "swing");
        assertTrue(Files.walk(lib.toPath()).anyMatch(p -> p.getFileName().toString().equals("010_client.jar")));

        // The single list with one entry is taken to be the jar list, holding the jar just
        // uploaded.
        JList<?> jars = find(JList.class, l -> l.getModel().getSize() == 1);
        onEdt(() -> { jars.setSelectedIndex(0); return null; });
        confirm("Delete Jars");
        assertEquals("Jar files removed", status());

        // The lifecycle steps run in this order, each paired with the status message it must
        // produce. The application is selected again before every step.
        String[][] steps = { { "Start", "Application started" }, { "Retire", "Application retired" },
                { "Activate", "Application activated" }, { "Stop", "Application stopped" } };
        for (String[] step : steps) {
            selectApplication("demo");
            click(step[0]);
            assertEquals(step[1], status());
        }

        // The registry entry is kept so its ID can still be used once the application is gone.
        IHostedApplicationRegister demo = hosted("demo");
        selectApplication("demo");
        click("Edit");
        confirm("Remove");
        assertEquals("Application removed", status());
        assertNull(hosted("demo"));
        // removed once more, as from a second console: not found
        ServerContext admin = login("administrator", "password");
        // Deleting the already removed application returns 1, where a successful delete returns 0.
        assertEquals(1, ((IApplicationsManager) admin.getCommandProxy("netstart", "apps_admin"))
                .deleteApplication(demo.getApplicationID()));
        admin.close();
    }

    @Test
    public void c11StopServer() throws Exception {
        // Runs last by name order. The server process must exit within twenty seconds, after which
        // stopServer finds nothing left to stop.
        confirm("Shutdown");
        assertEquals("Server stopped", status());
        assertTrue(server.waitForExit(20000));
    }
}
