/*
 * Builds the console panel where a logged-in user changes their own password. build() lays out
 * three password fields above a Save/Reset button row and must run before setFocus() or either
 * action, because it creates the fields they read. On Save, the new password and its confirmation
 * are compared locally first. Only if they match are the old and new passwords sent through the
 * "admin"/"users" command proxy of the server context held by ConnectionManager. Any exception
 * from that call disconnects the whole session and reports an error on the console.
 */
package com.cyrario.jnetstart.console.panels;

import com.cyrario.iris.admin.interfaces.IUserProfile;
import com.cyrario.iris.client.ServerContext;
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
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class ChangePasswordPanel implements IContentPanel {

  /**
   * These fields are null until buildUserPanel() runs, and both inner actions and setFocus()
   * dereference them.
   */
  private JPasswordField oldPassword_;
  private JPasswordField password_;
  private JPasswordField verifyPassword_;

  public JComponent build() {
    JPanel content = new JPanel(SwingLayout.createVerticalBorderLayout());
    content.add(buildUserPanel(), BorderLayout.CENTER);
    content.add(buildButtonSection(), BorderLayout.SOUTH);

    return content;
  }

  public void init() {
  }

  public void setFocus() {
    oldPassword_.requestFocusInWindow();
  }

  private JComponent buildUserPanel() {
    JPanel formPanel = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();

    Insets nextLineInsets = SwingLayout.SE_INSETS;
    Insets oneByOneInsets = SwingLayout.SOUTH_INSETS;
    Insets lastInsets = SwingLayout.EAST_INSETS;
    Insets finalInsets = SwingLayout.EMPTY_INSETS;

    // Each row is a label with weightx 0 and a field with weightx 1 and gridwidth REMAINDER, which
    // ends the row so the field takes the spare width. The first label keeps the default gridwidth
    // of 1, and later labels use RELATIVE.
    c.anchor = GridBagConstraints.NORTHWEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weighty = 1;

    c.weightx = 0;
    c.insets = nextLineInsets;
    formPanel.add(new JLabel("Old Password:", JLabel.LEFT), c);

    oldPassword_ = new JPasswordField();
    c.weightx = 1;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.insets = oneByOneInsets;
    formPanel.add(oldPassword_, c);

    c.weightx = 0;
    c.gridwidth = GridBagConstraints.RELATIVE;
    c.insets = nextLineInsets;
    formPanel.add(new JLabel("New Password:", JLabel.LEFT), c);

    password_ = new JPasswordField();
    c.weightx = 1;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.insets = oneByOneInsets;
    formPanel.add(password_, c);

    c.weightx = 0;
    c.gridwidth = GridBagConstraints.RELATIVE;
    // The last row uses insets without a south gap, and its field uses empty insets, so no spacing
    // is left below the form.
    c.insets = lastInsets;
    formPanel.add(new JLabel("Verify password:", JLabel.LEFT), c);

    verifyPassword_ = new JPasswordField();
    c.weightx = 1;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.insets = finalInsets;
    formPanel.add(verifyPassword_, c);

    JPanel panel = new JPanel(new BorderLayout());
    panel.setBorder(SwingLayout.createTitledBorder("Change Password"));
    // Placing the form NORTH in a BorderLayout keeps it at its preferred height at the top instead
    // of stretching the rows.
    panel.add(formPanel, BorderLayout.NORTH);

    return panel;
  }

  private JComponent buildButtonSection() {
    Box buttonsPanel = Box.createHorizontalBox();
    buttonsPanel.add(Box.createHorizontalGlue());
    JButton button = new JButton(new ChangeAction());
    buttonsPanel.add(button);
    // Registering Save as the console's default button lets Enter in any field trigger the change.
    Console.getInstance().setDefaultButton(button);
    buttonsPanel.add(SwingLayout.createHorizontalStrut());
    buttonsPanel.add(new JButton(new ResetPasswordAction()));
    return buttonsPanel;
  }

  private class ResetPasswordAction extends AbstractAction {

    public ResetPasswordAction() {
      super("Reset");
    }

    public void actionPerformed(ActionEvent e) {
      // setText(null) empties the field; all three fields are cleared, including the old password.
      oldPassword_.setText(null);
      password_.setText(null);
      verifyPassword_.setText(null);
    }
  }

  private class ChangeAction extends AbstractAction {

    public ChangeAction() {
      super("Save");
    }

    public void actionPerformed(ActionEvent e) {
      Console console = Console.getInstance();
      ConnectionManager connManager = ConnectionManager.getInstance();
      ServerContext sctx = connManager.getServerContext();

      char[] oldPass = oldPassword_.getPassword();
      char[] pass = password_.getPassword();
      char[] verifyPass = verifyPassword_.getPassword();

      // Arrays.equals compares the char contents. Two empty fields count as equal, so an empty new
      // password passes this check. On a mismatch only the two new-password fields are cleared and
      // the old password is kept.
      if (!Arrays.equals(pass, verifyPass)) {
        console.error("The verification password is different from password");
        password_.setText(null);
        verifyPassword_.setText(null);
        password_.requestFocusInWindow();
        return;
      }

      try {
        // The proxy is fetched on every click from the current server context, so it always
        // targets whatever connection ConnectionManager holds now.
        IUserProfile changePass = (IUserProfile) sctx.getCommandProxy("admin", "users");
        changePass.changePassword(oldPass, pass);
        console.success("Password changed");
        oldPassword_.requestFocusInWindow();
      } catch (IOException ex) {
        // Both a communication failure and any other Throwable drop the connection, so the user
        // must reconnect before trying again.
        connManager.disconnect();
        console.error("Communication error");
      } catch (Throwable t) {
        connManager.disconnect();
        console.error("Unexpected error");
      }
    }
  }
}
