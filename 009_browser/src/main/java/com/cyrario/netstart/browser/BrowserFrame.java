/*
 * Builds and runs the browser's single main window: a toolbar with navigation, location, view,
 * favorites, configuration and info controls sits above an application area supplied by
 * ClientAreaManager. The one instance is created during class initialization. The constructor must
 * build the toolbar before it updates button states or sets the location, since both read fields
 * the toolbar creates. Addresses from the location box, the home page or favorites pass through
 * setLocationAddress, which keeps a short history, into showPage, which sends jns addresses to
 * SwingLauncher and all others to WebLoader. Full-screen mode moves the shared top panel into an
 * undecorated maximized window and back.
 */
package com.cyrario.netstart.browser;

import com.cyrario.iris.streamer.JavaTypesMarshallingStreamerFactory;
import com.cyrario.iris.streamer.JavaTypesUnmarshallingStreamerFactory;
import com.cyrario.netstart.client.ConfigurationDialog;
import com.cyrario.netstart.client.ConfigurationManager;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Implements IClientAreaListener so the client area can report added, removed and selected
 * components back to the toolbar and location box.
 */
public class BrowserFrame
    implements IClientAreaListener

    {
    
    /**
     * Returns the instance built when the class is initialized; because the constructor is
     * private, no other instance can be created.
     */
    public static BrowserFrame instance()
        {
        return instance_;
        }
    
    /**
     * Returns whichever window currently shows the browser: the full-screen window while it
     * exists, otherwise the normal frame, which makes it the right owner for dialogs.
     */
    public JFrame getFrame()
        {
        if (screenWindow_ == null)
            {
            return frame_;
            }
        else
            {
            return screenWindow_;
            }
        }
    
    private BrowserFrame()
        {
        // The look and feel is set before any Swing component is created here, so every component
        // built below picks it up; if setting it fails, the default look and feel stays in place.
        if (ConfigurationManager.NATIVE_LAF.equals(ConfigurationManager.instance().getLookAndFeel()))
            try
                {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                }
            catch (Exception ex)
                {
                // We shouldn't get here, but even if we do there's nothing to
                //  be done about it.
                //
                }
        
        // Browser frame icon
        //
        iconList_ = new ArrayList<Image>(2);
        
            {
            // Both 16 and 32 pixel icons are supplied so the platform can pick whichever size
            // suits the title bar or task switcher.
            Image sign16 = (new ImageIcon(getClass().getResource("/com/cyrario/netstart/browser/resource/sign16.gif"))).getImage();
            iconList_.add(sign16);
            }
        
            {
            Image sign32 = (new ImageIcon(getClass().getResource("/com/cyrario/netstart/browser/resource/sign32.gif"))).getImage();
            iconList_.add(sign32);
            }
        
        // Frame
        //
        frame_ = new JFrame(FRAME_TITLE);
        frame_.setIconImages(iconList_);
        // Closing this window ends the whole process, not just the frame.
        frame_.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        
        Container contentPane = frame_.getContentPane();
        
        contentPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        contentPane.setLayout(new BorderLayout());
        
        topPanel_ = new JPanel(new BorderLayout());
        contentPane.add(topPanel_, BorderLayout.CENTER);
        
        KeyActionManager.instance().registerKeyboardActions(topPanel_);
        
        // The toolbar must exist before the listener is registered and the location is set,
        // because those steps use the actions and combo box it creates.
        buildToolbar();
        // toolbarVisible_ starts false, so this call passes showToolBar's early-return check and
        // actually adds the toolbar to the north of the top panel.
        showToolBar(true);
        
        ClientAreaManager manager = ClientAreaManager.instance();
        JPanel applicationArea = manager.getApplicationArea();
        topPanel_.add(applicationArea, BorderLayout.CENTER);
        // From here on the frame is told of every change in the client area through
        // componentAdded, componentRemoved and selectionChanged.
        manager.addListener(this);
        
        // Set the position of the frame.
        //
        setFramePosition();
        
        // Only fills the location box with the configured home page; nothing is loaded until show
        // is called.
        setLocationAddress(ConfigurationManager.instance().getHomePage());
        }
    
    /**
     * The static instance of the browser frame.
     */
    private static final BrowserFrame instance_ = new BrowserFrame();
    
    /**
     * Frame's title
     */
    private static final String FRAME_TITLE = "Cyrario Browser";
    
    /**
     * Nothing is displayed or loaded until this runs; it shows the frame and then opens whatever
     * address the location editor holds at that moment.
     */
    public void show()
        {
        frame_.setVisible(true);
        // showPage reads the editor text, so an empty or malformed home page simply shows nothing.
        showPage(getLocationAddress());
        
        // Register standard java types streamers
        //
        JavaTypesMarshallingStreamerFactory.instance();
        JavaTypesUnmarshallingStreamerFactory.instance();
        }

    /**
     * Creates the toolbar, its actions and the location box, and wraps the bar with a separator
     * below it into toolbar_; adding that panel to the frame is left to showToolBar.
     */
    private void buildToolbar()
        {
        JToolBar bar = new JToolBar();
        bar.setMargin(new Insets(5, 5, 5, 5));
        bar.setFloatable(false);
        // The bar and its buttons are non-focusable, so clicking them leaves keyboard focus in the
        // location editor or the application area.
        bar.setFocusable(false);
        
        bar.setRollover(true);
        bar.setRequestFocusEnabled(false);
        
        previous_ = new SelectPreviousScreenAction();
        JButton button = new JButton(previous_);
        button.setFocusable(false);
        button.setIcon(new ImageIcon(getClass().getResource("/com/cyrario/netstart/browser/resource/arrowleft24.gif")));
        button.setDisabledIcon(new ImageIcon(getClass().getResource("/com/cyrario/netstart/browser/resource/arrowleft24d.gif")));
        bar.add(button);
        
        next_ = new SelectNextScreenAction();
        button = new JButton(next_);
        button.setFocusable(false);
        button.setIcon(new ImageIcon(getClass().getResource("/com/cyrario/netstart/browser/resource/arrowright24.gif")));
        button.setDisabledIcon(new ImageIcon(getClass().getResource("/com/cyrario/netstart/browser/resource/arrowright24d.gif")));
        bar.add(button);

        close_ = new CloseScreenAction();
        button = new JButton(close_);
        button.setFocusable(false);
        button.setIcon(new ImageIcon(getClass().getResource("/com/cyrario/netstart/browser/resource/delete24.gif")));
        button.setDisabledIcon(new ImageIcon(getClass().getResource("/com/cyrario/netstart/browser/resource/delete24d.gif")));
        bar.add(button);
        
        // Runs only after all three navigation actions exist, because it enables or disables each
        // of them.
        updateNavigationButtons();
        
        
        ViewMenuAction viewAction = new ViewMenuAction();
        viewButton_ = new JButton(viewAction);
        viewButton_.setFocusable(false);
        viewButton_.setIcon(new ImageIcon(getClass().getResource("/com/cyrario/netstart/browser/resource/views24.gif")));
        bar.add(viewButton_);
        
        button = new JButton(new GoHomeAction());
        button.setFocusable(false);
        button.setIcon(new ImageIcon(getClass().getResource("/com/cyrario/netstart/browser/resource/home24.gif")));
        bar.add(button);
        
        bar.add(Box.createHorizontalStrut(5));
        bar.add(new JLabel("Location:"));
        bar.add(Box.createHorizontalStrut(2));
        
        location_ = new JComboBox()
            {
            /**
             * The preferred size of the component is calculated as usual, but its
             * maximum size is set to its preferred size, ensuring that when extra
             * space is available, the other components get it, but not this one;
             * when space is short, we shrink when told to do so.
             */
            public Dimension getMaximumSize()
                {
                return(getPreferredSize());
                }
            
            /**
             * The minimum size is always set (horizontally) to 50 pixels.
             */
            public Dimension getMinimumSize()
                {
                return(new Dimension(50, 0));
                }
            };
        location_.setEditable(true);
        
        JTextField editor = (JTextField)location_.getEditor().getEditorComponent();
        editor.setColumns(20);
        // Enter is bound on the editor itself, since the editor and not the combo box holds focus
        // while the user types; it runs the same GoAction as the go button.
        editor.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "go_action");
        editor.getActionMap().put("go_action", new GoAction());
        
        bar.add(location_);
        bar.add(Box.createHorizontalStrut(2));
        
        goButton_ = new JButton(new GoAction());
        goButton_.setFocusable(false);
        goButton_ .setIcon(new ImageIcon(getClass().getResource("/com/cyrario/netstart/browser/resource/go24.gif")));
        bar.add(goButton_);
        
        bar.add(Box.createHorizontalStrut(5));
        
        Action configAction = new ConfigAction();
        button = new JButton(configAction);
        button.setFocusable(false);
        button.setIcon(new ImageIcon(getClass().getResource("/com/cyrario/netstart/browser/resource/config24.gif")));
        bar.add(button);
        
        Action favoritesAction = new FavoritesAction();
        favoritesButton_ = new JButton(favoritesAction);
        favoritesButton_.setFocusable(false);
        favoritesButton_ .setIcon(new ImageIcon(getClass().getResource("/com/cyrario/netstart/browser/resource/favorites24.gif")));
        bar.add(favoritesButton_);
        
        bar.add(Box.createHorizontalGlue());
        
        Action infoAction = new ShowInfoAction();
        button = new JButton(infoAction);
        button.setFocusable(false);
        button.setIcon(new ImageIcon(getClass().getResource("/com/cyrario/netstart/browser/resource/info24.gif")));
        bar.add(button);
        
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(bar, BorderLayout.CENTER);
        panel.add(new JSeparator(), BorderLayout.SOUTH);
        
        toolbar_ = panel;
        }
    
    /**
     * Adds or removes the toolbar panel; a call that asks for the current state does nothing, so
     * repeated calls have no effect.
     */
    public void showToolBar(boolean visible)
        {
        if (toolbarVisible_ == visible)
            {
            return;
            }
        
        toolbarVisible_ = visible;
        if (!visible)
            {
            topPanel_.remove(toolbar_);
            // validate lays out the top panel again so the application area takes the space the
            // toolbar frees or uses.
            topPanel_.validate();
            
            // Focus moves to the application area so it is not left on a component that has just
            // left the window.
            ClientAreaManager.instance().getApplicationArea().requestFocus();
            }
        else
            {
            topPanel_.add(toolbar_, BorderLayout.NORTH);
            topPanel_.validate();
            }
        }

    private void setFramePosition()
        {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        
        // The frame takes four fifths of the screen in each direction, offset a tenth from the
        // left and a twentieth from the top; a 1920 by 1080 screen gives a 1536 by 864 frame at
        // (192, 54).
        frame_.setSize((screen.width * 4) / 5, (screen.height * 4) / 5);
        frame_.setLocation(screen.width / 10,  screen.height / 20);
        }
    
    public boolean isToolBarVisible()
        {
        return(toolbarVisible_);
        }
    
    /**
     * Toggles between the normal frame and a maximized undecorated window by moving the single
     * topPanel_ between them; fullScreen_ and screenWindow_ change together, so getFrame and the
     * view menu see a consistent state.
     */
    public void switchFullScreenMode()
        {
        if (fullScreen_)
            {
            // JFrame passes removeAll to its content pane, which frees topPanel_ so it can go back
            // into the normal frame.
            screenWindow_.removeAll();
            
            frame_.getContentPane().add(topPanel_, BorderLayout.CENTER);
            
            // The full-screen window is disposed and the field cleared, because a new window is
            // built on each switch into full screen.
            screenWindow_.dispose();
            screenWindow_ = null;
            frame_.setVisible(true);
            }
        else
            {
            // Taken before the frame is hidden, so the full-screen window opens on the same screen
            // as the frame.
            GraphicsConfiguration graphicsConfiguration = frame_.getGraphicsConfiguration();
            
            // Hide main frame.
            //
            frame_.getContentPane().removeAll();
            frame_.setVisible(false);
            
            // Create screen window
            //
            screenWindow_ = new JFrame(FRAME_TITLE, graphicsConfiguration);
            screenWindow_.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            screenWindow_.setIconImages(iconList_);
            // Must be set before the window is first shown; it removes the title bar and borders.
            screenWindow_.setUndecorated(true);
            
            screenWindow_.setLayout(new BorderLayout());
            screenWindow_.add(topPanel_, BorderLayout.CENTER);
            
            screenWindow_.setExtendedState(JFrame.MAXIMIZED_BOTH);
            screenWindow_.setVisible(true);
            }

        // Flipped last, after either branch has finished moving the panel.
        fullScreen_ = !fullScreen_;
        }

    @Override
    public void componentAdded()
        {
        updateNavigationButtons();
        }

    @Override
    public void componentRemoved()
        {
        updateNavigationButtons();
        }

    @Override
    public void selectionChanged()
        {
        // The location box follows the selected component's URL: a null or empty URL clears it,
        // and a URL not yet seen is also added to the history.
        String s = ClientAreaManager.instance().getSelectedComponentURL();
        setLocationAddress(s);
        }
    
    /**
     * Previous and next need at least two components to move between, and close needs one; with a
     * single open screen only close is enabled.
     */
    private void updateNavigationButtons()
        {
        int count = ClientAreaManager.instance().getComponentCount();

        boolean doMove = (count > 1);
        previous_.setEnabled(doMove);
        next_.setEnabled(doMove);
        
        close_.setEnabled(count > 0);
        }

    /**
     * Records a location in the drop-down history and selects it. Null or empty clears the
     * selection and leaves the history unchanged, and an address already present is only selected,
     * keeping its place in the list.
     */
    private void setLocationAddress(String location)
        {
        if ((location == null) || (location.length() == 0))
            {
            location_.setSelectedItem(null);
            return;
            }
        
        DefaultComboBoxModel model = (DefaultComboBoxModel)location_.getModel();
        if (model.getIndexOf(location) < 0)
            {
            int size = model.getSize();
            // Caps the history: with 16 entries a new address makes 17, and with 17 the last entry
            // is dropped first, so the list never holds more than 17, newest first.
            if (size > 16)
                {
                model.removeElementAt(size - 1);
                }

            model.insertElementAt(location, 0);
            }
        
        location_.setSelectedItem(location);
        }
    
    /**
     * Reads the editor text rather than the selected item, so an address that has been typed but
     * not yet confirmed is returned as well.
     */
    public String getLocationAddress()
        {
        JTextField field = (JTextField)location_.getEditor().getEditorComponent();
        
        return(field.getText());
        }
    
    /**
     * Opens an address; if the URL constructor throws for any reason, including a null address,
     * the method returns silently without telling the user.
     */
    private void showPage(String url)
        {
        URL address;
        
        try
            {
            address = new URL(url);
            }
        catch (Exception ex)
            {
            // Malformed address: nothing to show.
            //
            return;
            }
        
        // "jns" addresses are remote applications, everything else is a web page
        //
        if (address.getProtocol().equals("jns"))
            {
            // The launcher receives the parsed address and its query string, which is null when
            // the address has none.
            new SwingLauncher().launch(address, address.getQuery());
            }
        else
            {
            new WebLoader().load(address);
            }
        }
    
    private class GoAction
        extends AbstractAction
        {
        
        public void actionPerformed(ActionEvent event)
            {
            String url = getLocationAddress();
            
            // Recording the typed text first puts a newly typed address into the history before it
            // is loaded.
            setLocationAddress(url);
            
            showPage(url);
            }
        }
    
    private class GoHomeAction
        extends AbstractAction
        {
        
        public void actionPerformed(ActionEvent event)
            {
            // The home page is read from the configuration on every click rather than cached in
            // this class.
            String url = ConfigurationManager.instance().getHomePage();
            setLocationAddress(url);
            showPage(url);
            }
        }
    
    private class ShowInfoAction
        extends AbstractAction
        {
        
        public void actionPerformed(ActionEvent event)
            {
            // Build file name in a platform independent manner
            //
            String fileName = "info.html";
            // The name is relative, so toURI resolves it against the process's current working
            // directory, and the page shown depends on where the browser was started.
            File file = new  File(fileName);
            
            String fileURL;
            try
                {
                fileURL = file.toURI().toURL().toString();
                }
            catch (MalformedURLException ex)
                {
                // Nothing we can do.
                //
                return;
                }
            
            showPage(fileURL);
            // Set directly rather than through setLocationAddress, so the info page appears in the
            // editable box but is not added to the history.
            location_.setSelectedItem(fileURL);
            }
        }
    
    private class ViewMenuAction
        extends AbstractAction
        {
        /**
         * The menu is rebuilt on every click, so the tab check box and the full-screen label
         * reflect the state at the moment the button is pressed.
         */
        public void actionPerformed(ActionEvent event)
            {
            Rectangle buttonRect = viewButton_.getBounds();
            // The button stays selected while the menu is open, and the listener below clears it
            // when the menu hides for any reason.
            viewButton_.setSelected(true);
            
            JPopupMenu popupMenu = new JPopupMenu();
            popupMenu.addPopupMenuListener(new PopupMenuListener()
                {
                
                public void popupMenuCanceled(PopupMenuEvent event)

                    {
                    }
                
                
                public void popupMenuWillBecomeInvisible(PopupMenuEvent event)
                    {
                    viewButton_.setSelected(false);
                    }
                
                
                public void popupMenuWillBecomeVisible(PopupMenuEvent event)
                    {
                    }
                
                });
            
            popupMenu.add(new JMenuItem(new HideToolbarAction()));
            
            Action action = new ShowTabsAction();
            
            JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(action);
            boolean selected = ClientAreaManager.instance().isTabbedPaneVisible();
            menuItem.setSelected(selected);
            popupMenu.add(menuItem);
            
            action = new FullFrameAction();
            popupMenu.add(new JMenuItem(action));
            
            String name;
            // A non-null screenWindow_ means full-screen mode is active, so this item offers to
            // restore the frame instead.
            if (screenWindow_ != null)
                {
                name = "Restore Frame";
                }
            else
                {
                name = "Full Screen";
                }
            
            action = new GoFullScreenAction();
            // "Name" is the value of Action.NAME, so this line sets the menu item's label.
            action.putValue("Name", name);
            popupMenu.add(new JMenuItem(action));
            
            // Shown at the button's height from its top-left corner, so the menu drops down just
            // below the button.
            popupMenu.show(viewButton_, 0, buttonRect.height);
            }
        }
    
    private class FavoritesAction
    extends AbstractAction
    {
        public void actionPerformed(ActionEvent event)
            {
            Rectangle buttonRect = favoritesButton_.getBounds();
            favoritesButton_.setSelected(true);
            
            JPopupMenu popupMenu = new JPopupMenu();
            popupMenu.addPopupMenuListener(new PopupMenuListener()
                {
                
                
                public void popupMenuCanceled(PopupMenuEvent event)
                    {
                    }
                
                
                public void popupMenuWillBecomeInvisible(PopupMenuEvent event)
                    {
                    favoritesButton_.setSelected(false);
                    }
                
                
                public void popupMenuWillBecomeVisible(PopupMenuEvent event)
                    {
                    }
                
                });
            
            popupMenu.add(new JMenuItem(new ShowFavoritesDialog()));
            
            // Favorites are fetched on each click; a null or empty array gives a menu with only
            // the manage item and no separator.
            FavoriteEntry[] entries = FavoritesManager.instance().getFavorites();
            if ((entries != null) && (entries.length > 0))
                {
                popupMenu.addSeparator();
                
                for (int i = 0;                             i < entries.length;                             i++)
                    {
                    FavoriteEntry entry = entries[i];
                    
                    String name = entry.getName();
                    String url = entry.getURL();
                    
                    // JPopupMenu.add(Action) creates a menu item labelled with the favorite's
                    // name.
                    popupMenu.add(new ShowFavorite(name, url));
                    }
                }
            
            popupMenu.show(favoritesButton_, 0, buttonRect.height);
            }

        
        /**
         * One menu entry per favorite; choosing it records the URL in the history and opens it,
         * just as typing the address and pressing Enter would.
         */
        private class ShowFavorite
        extends AbstractAction
        {
            public ShowFavorite(String name, String url)
                {
                super(name);

                url_ = url;
                }
            
            public void actionPerformed(ActionEvent event)
                {
                setLocationAddress(url_);
                
                showPage(url_);
                }

            private String url_;
            }
        
        
        private class ShowFavoritesDialog
        extends AbstractAction
        {
        public ShowFavoritesDialog()
            {
            super("Manage Favorites ...");
            }
            
            public void actionPerformed(ActionEvent event)
                {
                new FavoritesDialog().show();
                }
            }
        }
    
    private class ConfigAction
        extends AbstractAction
        {
        
        public void actionPerformed(ActionEvent event)
            {
            JFrame frame = getFrame();
            // getFrame makes whichever window is showing the dialog's owner, including the
            // full-screen one, and the typed address is passed in as the current page.
            ConfigurationDialog dialog = new ConfigurationDialog(frame);
            String currentURL = getLocationAddress();
            dialog.setCurrentPage(currentURL);
            dialog.show();
            }
        
        }
    
    private List<Image> iconList_;
    private JFrame frame_;
    /**
     * Holds the toolbar and the application area, and is moved whole between frame_ and
     * screenWindow_ by switchFullScreenMode.
     */
    private JPanel topPanel_;
    /**
     * Starts false; showToolBar compares against it, so it must match whether toolbar_ is
     * currently inside topPanel_.
     */
    private boolean toolbarVisible_;
    /**
     * The panel holding the bar and its separator, added to or removed from topPanel_ as one
     * piece.
     */
    private JComponent toolbar_;
    
    private JComboBox location_;
    private JButton goButton_;
    private Action previous_;
    private Action next_;
    private Action close_;
    private JButton viewButton_;
    private JButton favoritesButton_;
    
    private boolean fullScreen_;
    /**
     * Non-null only while full-screen mode is active; getFrame and the view menu both test it.
     */
    private JFrame screenWindow_;
    }
