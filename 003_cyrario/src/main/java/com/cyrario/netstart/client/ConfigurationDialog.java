/*
 * Modal dialog for editing the skin, home page and proxy settings held by the ConfigurationManager
 * singleton. The constructor builds the General and Connection tabs and then copies the stored
 * values into the widgets. show() blocks until the dialog closes and reports whether OK committed.
 * commit() checks manual proxy input and keeps the dialog open on errors; otherwise it writes
 * every value back and saves. Call setCurrentPage before show() to enable the button that copies
 * the current page into the home page field.
 */
package com.cyrario.netstart.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ConfigurationDialog {
  public ConfigurationDialog(JFrame parent)
  {
    super();
    parent_ = parent;
    
    // Modal, so setVisible in show() blocks until OK, Cancel, Escape or the close box disposes the
    // dialog.
    dialog_ = new JDialog(parent_, "Browser Configuration", true);
    dialog_.setResizable(false);
    dialog_.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

    JPanel content = new JPanel();
    content.setBorder(SwingLayout.createEmptyBorder());
    content.setLayout(new BorderLayout(0, 5));
    dialog_.setContentPane(content);

    tabs_ = new JTabbedPane();
    content.add(tabs_, BorderLayout.CENTER);
    
    JComponent tab;
    // Tab order matters: commit selects index 1 to reveal the Connection tab when proxy input is
    // invalid.
    tab = buildGeneralTab();
    tabs_.addTab("General", tab);
    tab = buildConnectionTab();
    tabs_.addTab("Connection", tab);

    content.add(buildButtons(), BorderLayout.SOUTH);

    registerEscapeKey(content);
    
    // Enter in any field of the dialog triggers OK.
    dialog_.getRootPane().setDefaultButton(okButton_);
    
    // Must follow the build methods, because it fills the widgets they create.
    initialize();
  }

  private void initialize()
  {
    ConfigurationManager cm = ConfigurationManager.instance();
    String lookAndFeel = cm.getLookAndFeel();
    // Any stored value other than NATIVE_LAF, including null, selects the cross-platform skin.
    if (ConfigurationManager.NATIVE_LAF.equals(lookAndFeel)) {
      nativeLook_.setSelected(true);
    } else {
      javaLook_.setSelected(true);
    }

    String homePage = cm.getHomePage();
    homePage_.setText(homePage);
    
    String useProxy = cm.getUseProxy();
    if (ConfigurationManager.MANUAL_PROXY.equals(useProxy)) {
      manualProxy_.setSelected(true);
    } else {
      // When the mode is neither manual nor direct, no radio button is selected, and commit reads
      // that state back as AUTO_PROXY.
      proxyHost_.setEnabled(false);
      proxyPort_.setEnabled(false);
      if (ConfigurationManager.DIRECT_CONNECTION.equals(useProxy)) {
        directConnection_.setSelected(true);
      }
    }
    
    String proxyHost = cm.getProxyHost();
    String proxyPort = cm.getProxyPort();
    // Host and port are filled even while disabled, so switching to manual starts from the stored
    // values.
    proxyHost_.setText(proxyHost);
    proxyPort_.setText(proxyPort);
  }
  
  /**
   * Checks and stores the settings. On bad manual proxy input it shows an error, switches to the
   * Connection tab, focuses the bad field and returns with the dialog still open and nothing
   * saved.
   */
  private void commit()
  {
    ConfigurationManager cm = ConfigurationManager.instance();
    
    String lookOldValue = cm.getLookAndFeel();
    String lookNewValue;
    if (nativeLook_.isSelected()) {
      lookNewValue = ConfigurationManager.NATIVE_LAF;
    } else {
      lookNewValue = ConfigurationManager.JAVA_LAF;
    }
    
    String homePage = homePage_.getText();
    
    String proxyHost;
    String proxyPort;
    String proxyType;
    
    if (manualProxy_.isSelected()) {
      // check if needed values correct
      proxyType = ConfigurationManager.MANUAL_PROXY;
      proxyHost = proxyHost_.getText().trim();
      proxyPort = proxyPort_.getText().trim();
      if (proxyHost == null || proxyHost.length() == 0) {
        JOptionPane.showMessageDialog(dialog_, "Proxy host must be specified when \nselecting manual configuration", MANUAL_PROXY_TITLE, JOptionPane.ERROR_MESSAGE);
        tabs_.setSelectedIndex(1);
        proxyHost_.requestFocusInWindow();
        
        return;
      }
      
      // Only parsing is checked: "8080" passes, an empty field reports a missing port, and "80a"
      // reports a non-number.
      try {
        Integer.parseInt(proxyPort);
      } catch (NumberFormatException ex) {
        String message;
        if ((proxyPort == null) || (proxyPort.length() == 0)) {
          message = "Proxy port must be specified when \nselecting manual configuration";
        } else {
          message = "Proxy port must be a number";
        }
        JOptionPane.showMessageDialog(dialog_, message, MANUAL_PROXY_TITLE, JOptionPane.ERROR_MESSAGE);
        tabs_.setSelectedIndex(1);
        proxyPort_.requestFocusInWindow();
        
        return;
      }
    } else {
      // keep values untouched
      proxyHost = cm.getProxyHost();
      proxyPort = cm.getProxyPort();
      
      if (directConnection_.isSelected()) {
        proxyType = ConfigurationManager.DIRECT_CONNECTION;
      } else {
        proxyType = ConfigurationManager.AUTO_PROXY;
      }
    }
    
    // dispose ends the modal wait, so show() returns true, but the remaining lines still run
    // inside this event handler first.
    success_ = true;
    dialog_.dispose();

    cm.setLookAndFeel(lookNewValue);
    cm.setHomePage(homePage);
    cm.setProxyHost(proxyHost);
    cm.setProxyPort(proxyPort);
    cm.setUseProxy(proxyType);
    cm.save();
    
    // inform user that restart is need for skin changes
    if (!lookOldValue.equals(lookNewValue)) {
      JOptionPane.showMessageDialog(parent_, "Skin will change after browser restart.", "Skin Changed", JOptionPane.INFORMATION_MESSAGE);
    }
  }

  private void registerEscapeKey(JComponent component)
  {
    // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component in the dialog has focus.
    InputMap im = component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
    ActionMap am = component.getActionMap();
    
    String actionName = "escape_cancel";
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), actionName);
    // Escape reuses the Cancel behaviour.
    am.put(actionName, new CancelAction());
  }

  private JComponent buildGeneralTab()
  {
    JPanel result = new JPanel(new BorderLayout(0, 5));
    result.setBorder(SwingLayout.createEmptyBorder());
    
    JPanel center = new JPanel(new BorderLayout(0, 5));
    result.add(center, BorderLayout.NORTH);
    
    // Two rows hold the skin buttons, and the ButtonGroup lets only one be selected.
    JPanel tmp = new JPanel(new GridLayout(2, 1));
    center.add(tmp, BorderLayout.NORTH);
    tmp.setBorder(new TitledBorder("Skin"));
    
    ButtonGroup skinGroup = new ButtonGroup();
    nativeLook_ = new JRadioButton("System Default");
    tmp.add(nativeLook_);
    skinGroup.add(nativeLook_);
    
    javaLook_ = new JRadioButton("Java Cross Platform");
    tmp.add(javaLook_);
    skinGroup.add(javaLook_);
    
    tmp = new JPanel(new BorderLayout(0, 5));
    center.add(tmp, BorderLayout.CENTER);
    
    JPanel homePanel = new JPanel(new BorderLayout(0, 5));
    homePanel.setBorder(new CompoundBorder(new TitledBorder("Home Page"), SwingLayout.createEmptyBorder()));
    tmp.add(homePanel, BorderLayout.NORTH);
    
    tmp = new JPanel(new BorderLayout());
    homePanel.add(tmp, BorderLayout.NORTH);
    tmp.add(new JLabel("Location: "), BorderLayout.WEST);
    homePage_ = new JTextField(20);
    tmp.add(homePage_, BorderLayout.CENTER);
    
    tmp = new JPanel(new BorderLayout());
    homePanel.add(tmp, BorderLayout.SOUTH);
    
    Box b = Box.createHorizontalBox();
    tmp.add(b, BorderLayout.EAST);
    
    // Kept in a field so setCurrentPage can enable it, since it starts disabled.
    useCurrentPage_ = new UseCurrentPageAction();
    b.add(new JButton(useCurrentPage_));
    b.add(Box.createVerticalStrut(5));
    
    return result;
  }

  private JComponent buildConnectionTab()
  {
    JPanel result = new JPanel(new BorderLayout(0, 5));
    result.setBorder(new CompoundBorder(SwingLayout.createEmptyBorder(), new TitledBorder("Internet Connection Proxy")));

    // Only the direct and manual buttons join this group, and no button stands for the automatic
    // proxy mode.
    ButtonGroup bg = new ButtonGroup();

    JPanel center = new JPanel(new BorderLayout(0, 5));
    result.add(center, BorderLayout.CENTER);

    directConnection_ = new JRadioButton("Direct connection to the Internet");
    bg.add(directConnection_);
    center.add(directConnection_, BorderLayout.NORTH);

    JPanel panel = new JPanel(new BorderLayout(0, 5));
    center.add(panel, BorderLayout.CENTER);
    
    JPanel p = new JPanel(new BorderLayout());
    panel.add(p, BorderLayout.NORTH);
    manualProxy_ = new JRadioButton("Manual proxy configuration");
    bg.add(manualProxy_);
    p.add(manualProxy_, BorderLayout.NORTH);

    p.add(buildManualProxyConfig(), BorderLayout.CENTER);

    // Enables the host and port fields only while manual is selected. It recomputes from the
    // selection, so repeated change events do no harm.
    manualProxy_.addChangeListener(new ManualChangeListener());
    
    return result;
  }

  private JComponent buildManualProxyConfig()
  {
    JPanel result = new JPanel(new GridBagLayout());
    // The 25-pixel left inset places the fields under the manual radio button.
    result.setBorder(new EmptyBorder(0, 25, 0, 0));

    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.insets = new Insets(5, 0, 0, 5);
    
    // RELATIVE puts each label next-to-last in its row and REMAINDER ends the row with the field,
    // giving two label and field rows.
    gbc.gridwidth = GridBagConstraints.RELATIVE;
    result.add(new JLabel("Address: "), gbc);
    proxyHost_ = new JTextField(20) {
      // GridBagLayout falls back to minimum sizes when space is short, and returning the preferred
      // size keeps the field from collapsing.
      public Dimension getMinimumSize() {
        return getPreferredSize();
      }
    };
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    result.add(proxyHost_, gbc);
    
    gbc.gridwidth = GridBagConstraints.RELATIVE;
    result.add(new JLabel("Port: "), gbc);
    proxyPort_ = new JTextField(5) {
      public Dimension getMinimumSize() {
        return getPreferredSize();
      }
    };
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    result.add(proxyPort_, gbc);
    
    return result;
  }

  private JComponent buildButtons()
  {
    Box result = Box.createHorizontalBox();
    
    // The glue pushes OK and Cancel to the right edge.
    result.add(Box.createHorizontalGlue());
    // Kept in a field so the constructor can make it the root pane's default button.
    okButton_ = new JButton(new OkAction());
    result.add(okButton_);
    result.add(Box.createHorizontalStrut(5));
    result.add(new JButton(new CancelAction()));

    return result;
  }

  /**
   * Returns true only if OK passed the checks; Cancel, Escape or the close box leave success_
   * false.
   */
  public boolean show()
  {
    // pack gives the dialog its size before centering, which needs that size.
    dialog_.pack();
    SwingLayout.centerWindow(parent_, dialog_);
    dialog_.setVisible(true);
    
    return success_;
  }

  /**
   * A null page disables the "Current Page" button, and any other value enables it.
   */
  public void setCurrentPage(String currentPage)
  {
    currentPage_ = currentPage;
    useCurrentPage_.setEnabled(currentPage_ != null);
  }
  
  // Inner classes
  private class UseCurrentPageAction extends AbstractAction {
    public UseCurrentPageAction()
    {
      super("Current Page");
      setEnabled(false);
    }
    
    public void actionPerformed(ActionEvent e)
    {
      // Copies the page last given to setCurrentPage; the action is only enabled while that page
      // is non-null.
      homePage_.setText(currentPage_);
    }
  }
  
  private class ManualChangeListener implements ChangeListener {
    public void stateChanged(ChangeEvent event)
    {
      boolean enabled = manualProxy_.isSelected();
      proxyHost_.setEnabled(enabled);
      proxyPort_.setEnabled(enabled);
    }
  }
  
  private class CancelAction extends AbstractAction {
    public CancelAction()
    {
      super("Cancel");
    }

    public void actionPerformed(ActionEvent e)
    {
      // Closes without commit, so nothing is saved.
      dialog_.dispose();
    }
  }
  
  private class OkAction extends AbstractAction {
    public OkAction()
    {
      super("Ok");
    }

    public void actionPerformed(ActionEvent e)
    {
      // commit may leave the dialog open if the checks fail.
      commit();
    }
  }
  
  private JDialog dialog_;
  private JFrame parent_;
  private JTabbedPane tabs_;

  /**
   * Set only by a successful commit and read by show() after the modal wait.
   */
  private boolean success_;
  private String currentPage_;

  // "General" tab
  private Action useCurrentPage_;
  private JRadioButton nativeLook_;
  private JRadioButton javaLook_;
  private JTextField homePage_;

  // "Connection" tab
  private JRadioButton directConnection_;
  private JRadioButton manualProxy_;
  private JTextField proxyHost_;
  private JTextField proxyPort_;
  
  private JButton okButton_;

  private static final String MANUAL_PROXY_TITLE = "Manual Proxy Configuration";
}
