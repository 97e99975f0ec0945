/*
 * Swing applet that frames an administration console made of a toolbar of toggle buttons, a
 * central content area and a coloured status line. Each toolbar button names a panel class that is
 * loaded by reflection when clicked and must implement IContentPanel, whose build, init and
 * setFocus then run in that order. As a connection listener, the console enables buttons according
 * to the roles the ConnectionManager reports on connect and disables them again on disconnect.
 * Hostname and port come from applet parameters, supplied either by a browser or by the standalone
 * launcher's stub, and the last constructed Console is reachable through getInstance.
 */
package com.cyrario.jnetstart.console;

import com.cyrario.iris.client.ServerContext;
import com.cyrario.iris.system.interfaces.IServerAdmin;
import com.cyrario.jnetstart.console.managers.ConnectionManager;
import com.cyrario.jnetstart.console.managers.IConnectionListener;
import com.cyrario.jnetstart.console.utils.ResourceArchive;
import com.cyrario.jnetstart.console.utils.SwingLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class Console
    extends JApplet
    implements IConnectionListener { 
    
    /**
     * Used when the jnsport parameter is absent; the standalone launcher also passes it
     * explicitly.
     */
    public static final int DEFAULT_PORT = 443;
    
    //toolbar index
    public static final int CONNECT_IDX = 0;
    /**
     * Each index is one past the previous, so CONNECT is 0 and PASSWORD is 7; buildToolBar fills
     * toolbarButtons_ in exactly this order with idx++, so adding or reordering a button means
     * changing both places.
     */
    public static final int APPLICATIONS_IDX = CONNECT_IDX + 1;
    public static final int USERS_IDX = APPLICATIONS_IDX + 1;
    public static final int NEW_APPLICATION_IDX = USERS_IDX + 1;
    public static final int NEW_USER_IDX = NEW_APPLICATION_IDX + 1;
    public static final int VIEW_GRANTS_IDX = NEW_USER_IDX + 1;
    public static final int CONNECTIONS_IDX = VIEW_GRANTS_IDX + 1;
    public static final int PASSWORD_IDX = CONNECTIONS_IDX + 1;

    /**
     * Array length derived from the last index, 8 with the current constants.
     */
    private static final int TOOLBAR_LEN = PASSWORD_IDX + 1;

    //icons filenames
    private static final String CONNECT_ICON = "connect.gif";
    private static final String APPS_ICON = "apps.gif";
    private static final String USERS_ICON = "users.gif";
    private static final String APP_ADD_ICON = "app_add.gif";
    private static final String USER_ADD_ICON = "user_add.gif";
    private static final String VIEW_GRANTS_ICON = "grants.gif";
    private static final String CONNECTIONS_ICON = "sessions.gif";
    private static final String CHG_PSWD_ICON = "password.gif";
    private static final String STOP_ICON = "Stop24.gif";
    
    /**
     * Created at class load and replaced by the constructor each time a Console is built, so a
     * browser-created applet overwrites this eager instance.
     */
    private static Console instance_ = new Console();
    
    private JPanel content_;
    private JLabel status_;
    /**
     * Indexed by the *_IDX constants; it stays null until build runs, so the listener callbacks
     * and the selection methods depend on init having run first.
     */
    private ToolBarPanelButton[] toolbarButtons_;
    private Action stopServerAction_;
    /**
     * The panel last loaded through a toolbar button; setContentPanel does not update it.
     */
    private IContentPanel currentContent_;
    private Insets toolbarInsets = new Insets(5, 5, 5, 5);
    
    private String hostname_;
    private int port_;
        
    public static Console getInstance() {

        return instance_;
    }
    
    /* (non-Javadoc)
     * @see java.applet.Applet#init()
     */
    public void init() {
        
        // A non-numeric jnsport makes parseInt throw NumberFormatException out of init; only a
        // missing parameter falls back to the default.
        String portParam = getParameter("jnsport");
        
        if (portParam != null) {
            port_ = Integer.parseInt(portParam);
        }
        else {
            port_ = DEFAULT_PORT;
        }
        
        // Null when the parameter is not supplied.
        hostname_ = getParameter("jnshostname");
        
        // Registers this console for connected and disconnect callbacks; build then creates the
        // buttons and the shutdown action those callbacks enable and disable.
        ConnectionManager.getInstance().addConnectionListener(this);
        
        build();

    }
    
    /* (non-Javadoc)
     * @see java.applet.Applet#start()
     */
    public void start() {

        // Only in a browser does start pick the first panel; the standalone launcher calls
        // setInitialSelection itself after showing its frame.
        if (ConnectionManager.getInstance().isRunningInBrowser()) {
            setInitialSelection();
        }
    }
    
    public Console() {

        instance_ = this;
    }
    
    public void setInitialSelection() {
        
        ConnectionManager conMan = ConnectionManager.getInstance();
        
        // In a browser the page may already hold a connection, so the role-based selection of
        // connected is replayed; otherwise no panel is chosen until a connection is made.
        if (conMan.isRunningInBrowser()) {
            
            if (conMan.isConnected()) {
                connected();
            }
        }
        else {
            // Outside a browser the Login button is enabled first, because every toolbar action
            // starts disabled, and is then clicked so the connect panel loads.
            ToolBarPanelButton button = toolbarButtons_[CONNECT_IDX];
            
            button.setEnabled(true);
            button.setPressed();
        }
        // A toolbar action or connected() sets currentContent_; in a browser that is not yet
        // connected no panel is shown.
        if (currentContent_ != null) {
            currentContent_.setFocus();
        }
    }
 
    public Container getMainWindow() {
        
        return this;
    }

    /**
     * Shows a caller-supplied panel in the same build, init, setFocus order as the toolbar, but
     * without touching currentContent_; setView unpresses every toolbar button, so none appears
     * selected afterwards.
     */
    public void setContentPanel(IContentPanel panel) {
        
        setView(panel.build());
        
        panel.init();
        
        panel.setFocus();
    }
    
    /**
     * The content area is cleared even when view is null, which leaves it empty; validate is
     * needed after adding so the new child is laid out inside an already displayed container.
     */
    private void setView(JComponent view) {

        unpressAll();

        content_.removeAll();
        
        if (view != null) {
        
            content_.add(view, BorderLayout.CENTER);
            content_.validate();
        }
    }

    /**
     * unpressAll clears pressed_ on the target too, so the following doClick reaches the
     * panel-loading branch of the action and the panel is rebuilt even when it was already
     * showing.
     */
    public void selectPanel(int index) {
    
        unpressAll();
        
        toolbarButtons_[index].setPressed();
    }
    
    //IConnectionListener
    public void connected() {
        
        ConnectionManager conMan = ConnectionManager.getInstance();
        
        String username = conMan.getUser();

        // Roles are checked independently, so a user holding several roles gets the union of their
        // buttons.
        if (conMan.isLoaderAdministrator()) {
            
            toolbarButtons_[APPLICATIONS_IDX].setEnabled(true);
            toolbarButtons_[NEW_APPLICATION_IDX].setEnabled(true);
        }

        if (conMan.isUsersAdministrator()) {
            
            toolbarButtons_[USERS_IDX].setEnabled(true);
            toolbarButtons_[NEW_USER_IDX].setEnabled(true);
            toolbarButtons_[CONNECTIONS_IDX].setEnabled(true);
        }
        
        if (conMan.isServerAdministrator()) {
            
            // The shutdown button is enabled only through this action, for server administrators.
            stopServerAction_.setEnabled(true);
        }
        
        if (conMan.isIndividual()) {
            
            toolbarButtons_[PASSWORD_IDX].setEnabled(true);
        }
        
        // View Grants is offered to every account except the one named exactly administrator.
        if (username.equals("administrator") == false) {

            toolbarButtons_[VIEW_GRANTS_IDX].setEnabled(true);
        }
        
        // Chooses the landing panel by priority: applications for loader administrators, then
        // users, then password change for individual accounts, and grants for anyone else; for
        // example, a users administrator who is also individual lands on Users Administration.
        if (conMan.isLoaderAdministrator()) {
            
            selectPanel(APPLICATIONS_IDX);
        }
        else if (conMan.isUsersAdministrator()) {

            selectPanel(USERS_IDX);
        }
        else if (conMan.isIndividual()) {

            selectPanel(PASSWORD_IDX);
        }
        else {
            
            selectPanel(VIEW_GRANTS_IDX);
        }
    }
    
    //IConnectionListener
    public void disconnect() {

        // Every button except Login is disabled; Login stays available so a new connection can be
        // made.
        toolbarButtons_[APPLICATIONS_IDX].setEnabled(false);
        toolbarButtons_[NEW_APPLICATION_IDX].setEnabled(false);
        toolbarButtons_[USERS_IDX].setEnabled(false);
        toolbarButtons_[NEW_USER_IDX].setEnabled(false);
        toolbarButtons_[VIEW_GRANTS_IDX].setEnabled(false);
        toolbarButtons_[CONNECTIONS_IDX].setEnabled(false);
        toolbarButtons_[PASSWORD_IDX].setEnabled(false);

        stopServerAction_.setEnabled(false);

        // Standalone, the console returns to the Login panel; in a browser the current view is
        // left in place.
        if (ConnectionManager.getInstance().isRunningInBrowser() == false) {
            
            selectPanel(CONNECT_IDX);
        }
    }
    
    /**
     * The three status methods differ only in text colour (red for errors, dark green for success,
     * black for information), and each replaces the previous message.
     */
    public void error(String message) {
        
        status_.setForeground(Color.RED);
        status_.setText(message);
    }
    
    public void success(String message) {
        
        // Dark green with RGB values 0, 144, 0.
        status_.setForeground(new Color(0x00, 0x90, 0x00));
        status_.setText(message);
    }

    public void info(String message) {
        
        status_.setForeground(Color.BLACK);
        status_.setText(message);
    }
    
    /**
     * Used to set default button for the window
     */
    public void setDefaultButton(JButton button) {

        getRootPane().setDefaultButton(button);
    }
    
    private void build() {

        JPanel panel = buildFrameContent();
        
        // Replacing the root pane's content pane installs toolbar, centre and status bar in one
        // step.
        getRootPane().setContentPane(panel);
    }

    /**
     * Panel with toolbar, the panel with strips and the status bar
     */
    private JPanel buildFrameContent() {
        
        JPanel panel = new JPanel(new BorderLayout());

        panel.add(buildToolBar(), BorderLayout.NORTH);
        panel.add(buildCenterPanel(), BorderLayout.CENTER);
        panel.add(buildStatusBar(), BorderLayout.SOUTH);
        
        return panel;
    }
    
    /**
     * Build panel with two strips and content panel in the middle
     */
    private JComponent buildCenterPanel() {

        JPanel panel = new JPanel(new BorderLayout());

        panel.add(new JSeparator(), BorderLayout.NORTH);
        panel.add(new JSeparator(), BorderLayout.SOUTH);
        
        // content_ is the area that setView empties and refills; the JNS label only fills it until
        // the first panel is shown.
        content_ = new JPanel(new BorderLayout());
        content_.setBorder(SwingLayout.PADDING_BORDER);
        
        panel.add(content_, BorderLayout.CENTER);
        
        content_.add(buildLogoContent(), BorderLayout.CENTER);
        
        return panel;
    }
    
    private JComponent buildLogoContent() {
        
        return new JLabel("JNS", SwingConstants.CENTER);
    }
    
    private JComponent buildToolBar() {
        
        JToolBar tools = new JToolBar();
        
        tools.setBorder(SwingLayout.PADDING_BORDER);
        
        tools.setFloatable(false);
    
        // Slots are filled in index order by the idx++ assignments below, and each must land on
        // its *_IDX constant.
        toolbarButtons_ = new ToolBarPanelButton[TOOLBAR_LEN];
        
        int idx = 0;
        // Each button carries the fully qualified name of a class that must implement
        // IContentPanel and have a public no-argument constructor, since it is instantiated by
        // reflection when clicked.
        ToolBarPanelButton button = new ToolBarPanelButton(
            "com.cyrario.jnetstart.console.panels.ConnectPanel", 
            CONNECT_ICON, "Login");

        toolbarButtons_[idx++] = button;

        tools.add(button.getButton());
        tools.add(SwingLayout.createHorizontalStrut());
        
        button = new ToolBarPanelButton(
            "com.cyrario.jnetstart.console.panels.ApplicationsListPanel", 
            APPS_ICON, "Applications Administration");

        toolbarButtons_[idx++] = button;

        tools.add(button.getButton());
        tools.add(SwingLayout.createHorizontalStrut());
        
        button = new ToolBarPanelButton(
                "com.cyrario.jnetstart.console.panels.UsersListPanel",
                USERS_ICON, "Users Administration");

        toolbarButtons_[idx++] = button;
        
        tools.add(button.getButton());
        tools.add(SwingLayout.createHorizontalStrut());
        
        button = new ToolBarPanelButton(
            "com.cyrario.jnetstart.console.panels.CreateApplicationPanel", 
            APP_ADD_ICON, "Create Application");

        toolbarButtons_[idx++] = button;

        tools.add(button.getButton());
        tools.add(SwingLayout.createHorizontalStrut());
        
        button = new ToolBarPanelButton(
            "com.cyrario.jnetstart.console.panels.CreateUserPanel", 
            USER_ADD_ICON, "Create User");

        toolbarButtons_[idx++] = button;
        
        tools.add(button.getButton());
        tools.add(SwingLayout.createHorizontalStrut());
        
        button = new ToolBarPanelButton(
                "com.cyrario.jnetstart.console.panels.UserGrantsPanel",
                VIEW_GRANTS_ICON, "View Grants");

        toolbarButtons_[idx++] = button;

        tools.add(button.getButton());
        
        button = new ToolBarPanelButton(
                "com.cyrario.jnetstart.console.panels.ConnectionsListPanel",
                CONNECTIONS_ICON, "Client Connections");

        toolbarButtons_[idx++] = button;

        tools.add(button.getButton());
        tools.add(SwingLayout.createHorizontalStrut());

        button = new ToolBarPanelButton(
                "com.cyrario.jnetstart.console.panels.ChangePasswordPanel",
                CHG_PSWD_ICON, "Change Password");

        toolbarButtons_[idx++] = button;
        
        tools.add(button.getButton());
        // Glue pushes the shutdown button to the far right of the toolbar.
        tools.add(Box.createHorizontalGlue());
        
        // The shutdown button is a plain JButton rather than a ToolBarPanelButton, so it is not in
        // toolbarButtons_ and unpressAll never affects it.
        stopServerAction_ = new StopServerAction();

        JButton stopButton = new JButton(stopServerAction_);
        stopButton.setToolTipText("Shutdown");
        stopButton.setMargin(toolbarInsets);

        tools.add(stopButton);
        
        return tools;
    }
    
    private JComponent buildStatusBar() {
        
        JPanel status = new JPanel(new BorderLayout());
        status.setBorder(new EmptyBorder(0, 6, 2, 6));

        status_ = new JLabel("Console loaded.");
        
        status.add(status_, BorderLayout.CENTER);
        
        return status;
    }
    
    /**
     * Resets both the pressed_ flag and the toggle model of every panel button.
     */
    private void unpressAll() {

        for (int i = 0; i < toolbarButtons_.length; i++) {
            
            toolbarButtons_[i].unpress();
        }
    }
    
    public String getHostname() {
        
        return hostname_;
    }
    
    public int getPort() {
        
        return port_;
    }
    
    /**
     * Wraps one toggle button together with the panel class it opens and a pressed_ flag marking
     * it as the current panel; the flag is kept apart from the model's selection because a click
     * flips that selection before the action runs.
     */
    private class ToolBarPanelButton {
        
        private AbstractButton button_;
        private boolean pressed_;
        private String panelClassName_;
        
        public ToolBarPanelButton(
            String panel, String image, String toolTipText) {
            
            // The icon bytes are looked up in the resource archive by file name.
            byte[] icon = ResourceArchive.getInstance().getResource(image);
            
            ImageIcon ii = new ImageIcon(icon);
            
            Action action = new ToolBarButtonAction();
            
            button_ = new JToggleButton(action);

            button_.setIcon(ii);
            // Not focusable, so clicking it leaves keyboard focus where the content panel put it.
            button_.setFocusable(false);
            button_.setToolTipText(toolTipText);
            button_.setMargin(toolbarInsets);
            panelClassName_ = panel;
        }
        
        public AbstractButton getButton() {
        
            return button_;
        }
        
        public void setEnabled(boolean enabled) { 
            
            button_.setEnabled(enabled);
        }
        
        public void unpress() {
        
            pressed_ = false;
            
            button_.getModel().setSelected(false);
        }
        
        /**
         * Simulates a user click, so ToolBarButtonAction runs exactly as it would for a mouse
         * press.
         */
        public void setPressed() {
        
            button_.doClick();
        }

        private void press() {
            
            pressed_ = true;

            button_.getModel().setSelected(true);
        }
        
        /**
         * Action to display panels in center
         */
        private class ToolBarButtonAction extends AbstractAction {
            
            /**
             * Buttons start disabled; connected and setInitialSelection enable the ones the
             * current session may use.
             */
            public ToolBarButtonAction() {
            
                setEnabled(false);
            }
            
            public void actionPerformed(ActionEvent ae) {
                
                // A second click on the current button has just toggled it off, so reselecting it
                // keeps one button selected without reloading the panel.
                if (pressed_) {
                    
                    // same button was pressed, keep it selected
                    button_.setSelected(true);
                }
                else {

                    try {

                        // A new panel instance is created on every load, so no panel state
                        // survives between visits.
                        Object obj = Class.forName(panelClassName_).newInstance();
                        
                        currentContent_ = (IContentPanel) obj;
                        
                        setView(currentContent_.build());
                        
                        currentContent_.init();
                        
                        currentContent_.setFocus();
                    }
                    catch (Exception e) {

                        // Any failure in loading, casting or setting up the panel is only printed,
                        // and the button is still marked pressed below.
                        e.printStackTrace();
                    }
                    
                    // setView already unpressed every button, but this call also resets them when
                    // loading failed before setView was reached.
                    unpressAll();
                    
                    press();
                }
            }
        }
    }

    /**
     * Shuts the server down after confirmation, through the admin command proxy of the current
     * server context, then disconnects whether or not the call succeeded.
     */
    private class StopServerAction extends AbstractAction {
        
        public StopServerAction() {
            
            byte[] icon = ResourceArchive.getInstance().getResource(STOP_ICON);
            
            ImageIcon imageIcon = new ImageIcon(icon);
            putValue(SMALL_ICON, imageIcon);
            setEnabled(false);
        }
        
        public void actionPerformed(ActionEvent ae) {
            
            Console console = Console.this;
            
            int response = JOptionPane.showConfirmDialog(
                console.getMainWindow(), "Shutdown the server?",
                "Server Shutdown", JOptionPane.YES_NO_OPTION);
            
            // Any answer other than Yes, including closing the dialog, cancels without contacting
            // the server.
            if (response != JOptionPane.YES_OPTION) {
                
                return;
            }
            
            final ConnectionManager conman = ConnectionManager.getInstance();
            
            ServerContext context = conman.getServerContext();

            try {
                
                // The proxy is looked up by the names system and admin and cast to IServerAdmin.
                IServerAdmin admin = (IServerAdmin) 
                    context.getCommandProxy("system", "admin");
                
                admin.shutdown(true);

                console.success("Server stopped");
                
                // Every path that reaches the server ends by disconnecting, so the console is left
                // without a session.
                conman.disconnect();
            }
            catch (IOException e) {
                    
                conman.disconnect();

                console.error("Communication error");
            }
            catch (Throwable e) {
                
                conman.disconnect();
                
                console.error("Unexpected error");
            }
        }
    }

}
