/*
 * Drives the browser's Swing interface inside its own process. main starts Browser.main, then run
 * follows the scenario named by the first argument; the second argument is the server port and,
 * for some scenarios, the third is a web base URL. The helpers find components by type and test,
 * act on them through onEdt, and read server state over a separate administrator connection. Each
 * scenario prints what it observes for the caller to compare. favorites again and config again
 * only read, so they show what an earlier favorites or config run left behind.
 */
package com.cyrario.iris.dist;

import static com.cyrario.iris.dist.Swing.*;

import com.cyrario.iris.admin.interfaces.IClientConnectionsBrowser;
import com.cyrario.iris.admin.interfaces.IClientConnectionsBrowserFactory;
import com.cyrario.iris.client.ServerContext;
import com.cyrario.netstart.browser.bootstrap.Browser;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.JTextComponent;

/**
 * Runs in the browser's own process (003 and this driver on the class path, the browser folder as
 * working directory): starts the browser as its main does, then does what a user does in one
 * scenario, printing what it sees.
 */
public class BrowserDriver {

    static int port;

    /** A toolbar button, known by its action. */
    static AbstractButton tool(String actionClass) throws Exception {
        // Matches the simple class name of the button's Action, so the argument is a name such as
        // GoAction, not the label text.
        return find(AbstractButton.class, b -> b.getAction() != null
                && b.getAction().getClass().getSimpleName().equals(actionClass));
    }

    static void press(String actionClass) throws Exception {
        AbstractButton b = tool(actionClass);
        onEdt(() -> { b.doClick(); return null; });
    }

    /**
     * Types the address into the editable combo box, which serves as the location field, then
     * presses Go.
     */
    static void open(String url) throws Exception {
        JComboBox<?> location = find(JComboBox.class, JComboBox::isEditable);
        onEdt(() -> { ((JTextComponent) location.getEditor().getEditorComponent()).setText(url); return null; });
        press("GoAction");
    }

    /**
     * Returns the first editor pane whose text contains the string; the scenarios pick a page by a
     * marker such as Warn.gif or a page title.
     */
    static JEditorPane page(String containing) throws Exception {
        return find(JEditorPane.class, p -> p.getText().contains(containing));
    }

    static int tabs() throws Exception {
        JTabbedPane pane = find(JTabbedPane.class, t -> true);
        return onEdt(pane::getTabCount);
    }

    static int selectedTab() throws Exception {
        JTabbedPane pane = find(JTabbedPane.class, t -> true);
        return onEdt(pane::getSelectedIndex);
    }

    /**
     * Opens its own administrator connection, asks the admin connection browser for at most 100
     * connections of the user, then closes it, so every count is taken the same way.
     */
    static int connections(String user) throws Exception {
        ServerContext ctx = new ServerContext("localhost", port, "administrator", "password".toCharArray(), false);
        IClientConnectionsBrowser browser = ((IClientConnectionsBrowserFactory) ctx.getFactoryProxy("admin",
                "connection_browser")).getClientConnectionsBrowser(user);
        int count = browser.getFirst(100).length;
        ctx.close();
        return count;
    }

    /** Whether such a component is showing, once the last action has settled. */
    static <T extends Component> boolean shown(Class<T> type, Predicate<T> test) throws Exception {
        // The 300 ms pause lets a toggle from a menu or key take effect before the search; false
        // means no matching component was found.
        Thread.sleep(300);
        return !all(type, test).isEmpty();
    }

    /** An item of the View menu. */
    static void view(String item) throws Exception {
        press("ViewMenuAction");
        click(item);
    }

    /** Presses a function key of the browser's window. */
    static void key(int code) throws Exception {
        // Looks for a function key with no modifiers. The first component with an action bound to
        // it runs that action directly with a made-up event, instead of getting a real key press.
        KeyStroke stroke = KeyStroke.getKeyStroke(code, 0);
        JComponent target = find(JComponent.class, c -> c.getActionForKeyStroke(stroke) != null);
        onEdt(() -> { target.getActionForKeyStroke(stroke).actionPerformed(new ActionEvent(target, 0, "")); return null; });
    }

    /** The favorites as the Favorites menu lists them. */
    static List<String> favorites() throws Exception {
        // Opens the Favorites menu and looks up its Manage Favorites item before collecting, so
        // the menu is already open; the list holds the text of every menu item all finds, that
        // item included.
        press("FavoritesAction");
        button("Manage Favorites ...");
        List<String> names = new ArrayList<>();
        for (javax.swing.JMenuItem item : all(javax.swing.JMenuItem.class, i -> true))
            names.add(item.getText());
        return names;
    }

    /** Clicks with the mouse, as a user does, in the middle of an area of a component (all of it when null). */
    static void mouse(Component c, java.awt.Rectangle area, int clicks) throws Exception {
        // The point is worked out through onEdt: the middle of the area, or of the whole component
        // from 0,0 when area is null. For example, a 200 by 20 button gives 100,10, which is then
        // converted to screen coordinates for the Robot.
        java.awt.Point p = onEdt(() -> {
            java.awt.Rectangle r = area == null ? new java.awt.Rectangle(c.getSize()) : area;
            java.awt.Point at = new java.awt.Point((int) r.getCenterX(), (int) r.getCenterY());
            SwingUtilities.convertPointToScreen(at, c);
            return at;
        });
        java.awt.Robot robot = new java.awt.Robot();
        robot.mouseMove(p.x, p.y);
        // Each press and release of button one makes one click, so 2 gives the double-click used
        // on the jar list below.
        for (int i = 0; i < clicks; i++) {
            robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
        }
    }

    /**
     * Reads Cyrario/Browser/preferences.properties under the user's home folder; a missing file
     * makes FileInputStream throw.
     */
    static java.util.Properties preferences() throws Exception {
        java.util.Properties p = new java.util.Properties();
        try (java.io.InputStream in = new java.io.FileInputStream(
                new java.io.File(System.getProperty("user.home"), "Cyrario/Browser/preferences.properties"))) {
            p.load(in);
        }
        return p;
    }

    public static void main(String[] args) throws Exception {
        port = Integer.parseInt(args[1]);
        String jns = "jns://localhost:" + port;
        Browser.main(new String[0]);
        try {
            run(args, jns);
        } catch (Throwable t) {
            t.printStackTrace(System.out);
            System.exit(1);
        }
        // Exits explicitly, so the process ends even while the browser's windows are still open.
        System.out.println("done");
        System.exit(0);
    }

    static void run(String[] args, String jns) throws Exception {
        switch (args[0]) {
        case "hosted": {
            open(jns + "/console/com.cyrario.jnetstart.console.Console?jnsuser=administrator&jnspassword=password");
            click("Users Administration");
            click("Search");
            System.out.println("users: " + column(0));
            int before = connections("administrator");
            press("CloseScreenAction");
            // The 2 s pause gives the server time to drop the closed tab's connection before the
            // second count.
            Thread.sleep(2000);
            System.out.println("connections of the tab: " + before + " then " + connections("administrator"));
            open(jns + "/console/com.example.Missing");
            // An unknown class, and then an unknown application, must each show a page with
            // Warn.gif. Runs of whitespace are collapsed so the text prints on one line.
            System.out.println("missing class: " + page("Warn.gif").getText().replaceAll("\\s+", " "));
            open(jns + "/nothere/com.example.Missing");
            System.out.println("missing application: " + page("Warn.gif").getText().replaceAll("\\s+", " "));
            break;
        }
        case "web": {
            open(args[2] + "/jns.html");
            JEditorPane web = page("NetStart applications");
            URL link = new URL(jns + "/console/com.cyrario.jnetstart.console.Console");
            // Fires an ACTIVATED hyperlink event on the page itself, as a click on a console link
            // would; the View Grants button showing confirms that the console opened.
            onEdt(() -> { web.fireHyperlinkUpdate(new HyperlinkEvent(web, HyperlinkEvent.EventType.ACTIVATED, link)); return null; });
            System.out.println("hosted from link: " + button("View Grants").isShowing());
            System.out.println("tabs: " + tabs() + " selected " + selectedTab());
            press("SelectPreviousScreenAction");
            System.out.println("previous: " + selectedTab());
            press("SelectNextScreenAction");
            System.out.println("next: " + selectedTab());
            // Show Tabs hides the tabs and F7 shows them again. Full Frame hides both the tabs and
            // the location field, and F9 brings both back.
            view("Show Tabs");
            System.out.println("tabs hidden: " + !shown(JTabbedPane.class, t -> true));
            key(KeyEvent.VK_F7);
            System.out.println("tabs again: " + shown(JTabbedPane.class, t -> true));
            view("Full Frame");
            System.out.println("full frame: " + !shown(JTabbedPane.class, t -> true) + " " + !shown(JComboBox.class, JComboBox::isEditable));
            key(KeyEvent.VK_F9);
            System.out.println("restored: " + shown(JTabbedPane.class, t -> true) + " " + shown(JComboBox.class, JComboBox::isEditable));
            // The window holding the location field identifies the frame. Full Screen must move
            // the field to another window and hide the frame; Restore Frame must bring it back to
            // the same frame and hide the full-screen window.
            Window frame = SwingUtilities.getWindowAncestor(find(JComboBox.class, JComboBox::isEditable));
            view("Full Screen");
            Window screen = SwingUtilities.getWindowAncestor(find(JComboBox.class, JComboBox::isEditable));
            System.out.println("full screen: " + (screen != frame) + " " + !frame.isShowing());
            view("Restore Frame");
            Window back = SwingUtilities.getWindowAncestor(find(JComboBox.class, JComboBox::isEditable));
            System.out.println("frame restored: " + (back == frame) + " " + !screen.isShowing());
            press("ShowInfoAction");
            System.out.println("info: " + page("NetStart browser").isShowing());
            view("Hide Toolbar");
            System.out.println("toolbar hidden: " + !shown(JComboBox.class, JComboBox::isEditable));
            break;
        }
        case "favorites": {
            open(args[2] + "/jns.html");
            page("NetStart applications");
            press("FavoritesAction");
            // clickLater is used for the item that opens the manage dialog, as for the inner Ok in
            // config, because the next steps act on what that click opens.
            clickLater("Manage Favorites ...");
            // Builds three entries: console typed in full, page added from the current address,
            // and scrap added then removed. The first row is then moved down before Ok.
            click("Add New");
            type("Name: ", "console");
            type("Address: ", jns + "/console/com.cyrario.jnetstart.console.Console");
            click("Add Current");
            type("Name: ", "page");
            click("Add New");
            type("Name: ", "scrap");
            click("Remove");
            selectRows(0);
            click("Down");
            click("Ok");
            System.out.println("favorites: " + favorites());
            break;
        }
        case "upload": {
            open(jns + "/console/com.cyrario.jnetstart.console.Console?jnsuser=administrator&jnspassword=password");
            click("Create Application");
            type("Application name:", "extra");
            click("Create");
            click("Applications Administration");
            selectRows(column(0).indexOf("extra"));
            click("Edit");
            mouse(button("Add Jar"), null, 1);
            javax.swing.JFileChooser chooser = find(javax.swing.JFileChooser.class, c -> true);
            javax.swing.JList<?> list = find(javax.swing.JList.class, l -> SwingUtilities.isDescendingFrom(l, chooser)
                    && l.getModel().getSize() > 1);
            Thread.sleep(1000);
            List<String> listed = onEdt(() -> {
                List<String> names = new ArrayList<>();
                for (int i = 0; i < list.getModel().getSize(); i++)
                    names.add(((java.io.File) list.getModel().getElementAt(i)).getName());
                return names;
            });
            System.out.println("listed: " + listed + (onEdt(list::isValid) ? "" : " not laid out"));
            int jar = listed.indexOf("007_shutdown.jar");
            // Double-clicks the cell of 007_shutdown.jar. If it is not listed, indexOf gives -1,
            // getCellBounds gives null, and the click lands in the middle of the whole list.
            mouse(list, onEdt(() -> list.getCellBounds(jar, jar)), 2);
            System.out.println("upload: " + find(javax.swing.JLabel.class, l -> "Upload finished".equals(l.getText())).isShowing());
            break;
        }
        // Changes nothing, so its output, compared with that of favorites, shows which favorites
        // were kept.
        case "favorites again":
            System.out.println("favorites: " + favorites());
            break;
        case "config": {
            AbstractButton config = tool("ConfigAction");
            // invokeLater does not wait for the click, so this thread goes on to fill in the
            // dialog the click opens.
            SwingUtilities.invokeLater(config::doClick);
            type("Location: ", args[2] + "/jns.html");
            check("Java Cross Platform", true);
            // The settings tabs are recognized by having exactly two tabs, the second titled
            // Connection.
            JTabbedPane tabs = find(JTabbedPane.class, t -> t.getTabCount() == 2 && "Connection".equals(t.getTitleAt(1)));
            onEdt(() -> { tabs.setSelectedIndex(1); return null; });
            click("Manual proxy configuration");
            type("Address: ", "localhost");
            type("Port: ", "3128");
            clickLater("Ok");
            click("OK");
            // A TreeMap prints the saved preferences sorted by key, so the order stays the same
            // from run to run.
            System.out.println("preferences: " + new java.util.TreeMap<>(preferences()));
            break;
        }
        case "config again": {
            // Changes nothing itself; it prints the home page and the look and feel for comparison
            // with the choices made in config.
            press("GoHomeAction");
            System.out.println("home: " + page("NetStart applications").isShowing());
            System.out.println("look and feel: " + javax.swing.UIManager.getLookAndFeel().getName());
            break;
        }
        }
    }
}
