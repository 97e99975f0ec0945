/*
 * Builds the console login panel that collects host, port, a secure flag, user name and password,
 * and hands them to ConnectionManager.connect(). build() creates the form and then fills it from
 * Console settings. A hostname fixed by the Console is shown read-only, the port comes from the
 * Console default, and the account and password fields get initial values. Connect parses the port
 * before anything reaches the network, and reports "Connected" only if the manager says it is
 * connected afterwards. IO, login and application errors each map to their own console message
 * without changing the panel.
 */
package com.cyrario.jnetstart.console.panels;

import com.cyrario.iris.client.LoginFailedException;
import com.cyrario.jnetstart.console.ApplicationError;
import com.cyrario.jnetstart.console.Console;
import com.cyrario.jnetstart.console.IContentPanel;
import com.cyrario.jnetstart.console.managers.ConnectionManager;
import com.cyrario.jnetstart.console.utils.SwingLayout;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class ConnectPanel implements IContentPanel {

  /**
   * All five input fields are created in buildControlSection(). build() sets their initial values,
   * and the actions read them on each click.
   */
  private JTextField hostname_;

  private JTextField port_;

  private JCheckBox secure_;

  private JTextField account_;

  private JPasswordField password_;

  public JComponent build() {
    JPanel content = new JPanel(SwingLayout.createVerticalBorderLayout());

    content.add(buildControlSection(), BorderLayout.CENTER);
    content.add(buildButtonSection(), BorderLayout.SOUTH);

    // The fill-in steps come after buildControlSection() has run, because the fields do not exist
    // before it. When getHostname() returns null the hostname stays editable and empty.
    String fixedHostname = Console.getInstance().getHostname();
    if (fixedHostname != null) {
      hostname_.setEditable(false);
      hostname_.setText(fixedHostname);
    }

    // Example: a Console port of 8080 is shown as the text "8080", and ConnectAction parses it
    // back to 8080.
    port_.setText(Integer.toString(Console.getInstance().getPort()));

    account_.setText("administrator");
    password_.setText("change");

    return content;
  }

  public void setFocus() {
    account_.requestFocusInWindow();
  }

  private JComponent buildControlSection() {
    JPanel formPanel = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();

    Insets nextLineInsets = SwingLayout.SE_INSETS;
    Insets oneByOneInsets = SwingLayout.SOUTH_INSETS;
    Insets lastInsets = SwingLayout.EAST_INSETS;
    Insets finalInsets = SwingLayout.EMPTY_INSETS;

    c.anchor = GridBagConstraints.NORTHWEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weighty = 1;

    c.weightx = 0;
    c.gridwidth = GridBagConstraints.RELATIVE;
    c.insets = nextLineInsets;
    formPanel.add(new JLabel("Hostname:", JLabel.LEFT), c);

    hostname_ = new JTextField(10);
    c.weightx = 1;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.insets = oneByOneInsets;
    formPanel.add(hostname_, c);

    c.weightx = 0;
    c.gridwidth = GridBagConstraints.RELATIVE;
    c.insets = nextLineInsets;
    formPanel.add(new JLabel("Port:", JLabel.LEFT), c);

    // The port row uses a sub-panel so the text field and the Secure checkbox share one GridBag
    // cell: the field grows in CENTER and the checkbox keeps its size in EAST.
    JPanel subPanel = new JPanel(SwingLayout.createHorizontalBorderLayout());
    c.weightx = 1;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.insets = oneByOneInsets;
    formPanel.add(subPanel, c);

    port_ = new JTextField(10);
    subPanel.add(port_, BorderLayout.CENTER);
    secure_ = new JCheckBox("Secure");
    subPanel.add(secure_, BorderLayout.EAST);

    c.weightx = 0;
    c.gridwidth = GridBagConstraints.RELATIVE;
    c.insets = nextLineInsets;
    formPanel.add(new JLabel("User name:", JLabel.LEFT), c);

    account_ = new JTextField(10);
    c.weightx = 1;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.insets = oneByOneInsets;
    formPanel.add(account_, c);

    c.weightx = 0;
    c.gridwidth = GridBagConstraints.RELATIVE;
    c.insets = lastInsets;
    formPanel.add(new JLabel("Password:", JLabel.LEFT), c);

    password_ = new JPasswordField(12);
    c.weightx = 1;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.insets = finalInsets;
    formPanel.add(password_, c);

    JPanel panel = new JPanel(new BorderLayout());
    panel.setBorder(SwingLayout.createTitledBorder("Login"));
    panel.add(formPanel, BorderLayout.NORTH);

    return panel;
  }

  private JComponent buildButtonSection() {
    Box buttonsPanel = Box.createHorizontalBox();
    buttonsPanel.add(Box.createHorizontalGlue());
    JButton button = new JButton(new ConnectAction());
    // Connect is made the console's default button before it is added, so pressing Enter in any
    // field submits the login.
    Console.getInstance().setDefaultButton(button);
    buttonsPanel.add(button);
    buttonsPanel.add(SwingLayout.createHorizontalStrut());
    buttonsPanel.add(new JButton(new ResetAction()));
    return buttonsPanel;
  }

  private class ResetAction extends AbstractAction {

    public ResetAction() {
      super("Reset");
    }

    public void actionPerformed(ActionEvent e) {
      // Reset restores the default port, clears the secure flag and empties the credentials. It
      // leaves the hostname untouched, so a Console-fixed host stays in place.
      int port = Console.getInstance().getPort();
      port_.setText(Integer.toString(port));
      secure_.setSelected(false);
      // Unlike build(), Reset leaves the account and password fields empty instead of filling in
      // the initial values.
      account_.setText(null);
      password_.setText(null);
      account_.requestFocusInWindow();
    }
  }

  private class ConnectAction extends AbstractAction {

    public ConnectAction() {
      super("Connect");
    }

    public void actionPerformed(ActionEvent e) {
      Console console = Console.getInstance();

      String hostname = hostname_.getText();
      int port;
      try {
        // Non-numeric text, including an empty field, throws NumberFormatException. The handler
        // then reports the error, returns focus to the port field and stops before any connection
        // attempt.
        port = Integer.parseInt(port_.getText());
      } catch (NumberFormatException e1) {
        Console.getInstance().error("Port must be a number.");
        port_.requestFocusInWindow();
        return;
      }

      ConnectionManager connManager = ConnectionManager.getInstance();
      String username = account_.getText();
      // getPassword() returns a char array rather than a String, and that array is passed straight
      // to connect().
      char[] password = password_.getPassword();
      boolean isSecure = secure_.isSelected();

      try {
        connManager.connect(hostname, port, isSecure, username, password);
        // A connect() that returns without throwing is not taken as success on its own. The
        // manager's connected state is checked before "Connected" is shown.
        if (connManager.isConnected()) {
          console.success("Connected");
        }
      } catch (IOException ex) {
        // Each failure type gets its own message. Any other unchecked exception is not caught here
        // and goes to the Swing event thread's handler.
        console.error("Failed to connect to the server.");
      } catch (LoginFailedException ex) {
        console.error("Wrong user or password.");
      } catch (ApplicationError ex) {
        console.error("Unexpected error.");
      }
    }
  }

  public void init() {
  }
}
