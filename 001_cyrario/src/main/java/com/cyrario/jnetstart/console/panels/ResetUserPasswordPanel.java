/*
 * Console panel that sets a new password for one named user. build lays out a read-only user name
 * field and two password fields. Change compares the two entries and, if they match, sends the
 * password to the server through the admin users proxy, while Reset just empties both fields. init
 * does nothing, so the panel's state comes only from build.
 */
package com.cyrario.jnetstart.console.panels;

import com.cyrario.iris.admin.interfaces.IAdminUserProfile;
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
import javax.swing.JTextField;

public class ResetUserPasswordPanel implements IContentPanel
{
	private String				userName_;
	private JTextField			userField_;
	private JPasswordField		password_;
	private JPasswordField		verifyPassword_;

	public ResetUserPasswordPanel(String userName)
	{
		userName_ = userName;
	}
	
	public JComponent build()
	{
		JPanel pnl = new JPanel(SwingLayout.createVerticalBorderLayout());
		
		pnl.add(buildUserPanel(),    BorderLayout.CENTER);
		pnl.add(buildButtonSection(), BorderLayout.SOUTH);
		
		// userField_ exists only after buildUserPanel, so the name is filled in here, after
		// layout.
		userField_.setEditable(false);
		userField_.setText(userName_);
		
		return pnl;
	}
	
	/**
	 * Nothing to load: the user name is set in build and the password fields start empty.
	 */
	public void init()
	{
	}
	
	public void setFocus()
	{
		// Focus goes to the new password field, the first editable one.
		password_.requestFocusInWindow();
	}
	
	private JComponent buildUserPanel()
	{
		JPanel innerPnl = new JPanel(new GridBagLayout());
		GridBagConstraints cnsts = new GridBagConstraints();
		Insets se = SwingLayout.SE_INSETS;
		Insets sth = SwingLayout.SOUTH_INSETS;
		Insets e = SwingLayout.EAST_INSETS;
		Insets empty = SwingLayout.EMPTY_INSETS;
		
		cnsts.anchor = GridBagConstraints.NORTHWEST;
		cnsts.fill = GridBagConstraints.HORIZONTAL;
		cnsts.weighty = 1;
		cnsts.weightx = 0;
		cnsts.insets = se;
		innerPnl.add(new JLabel("User name:", JLabel.LEFT), cnsts);
		
		userField_ = new JTextField();
		cnsts.weightx = 1;
		cnsts.gridwidth = GridBagConstraints.REMAINDER;
		cnsts.insets = sth;
		innerPnl.add(userField_, cnsts);

		cnsts.weightx = 0;
		cnsts.gridwidth = GridBagConstraints.RELATIVE;
		cnsts.insets = se;
		innerPnl.add(new JLabel("New Password:", JLabel.LEFT), cnsts);
		
		password_ = new JPasswordField();
		cnsts.weightx = 1;
		cnsts.gridwidth = GridBagConstraints.REMAINDER;
		cnsts.insets = sth;
		innerPnl.add(password_, cnsts);

		cnsts.weightx = 0;
		cnsts.gridwidth = GridBagConstraints.RELATIVE;
		cnsts.insets = e;
		innerPnl.add(new JLabel("Verify Password:", JLabel.LEFT), cnsts);
		
		verifyPassword_ = new JPasswordField();
		cnsts.weightx = 1;
		cnsts.gridwidth = GridBagConstraints.REMAINDER;
		cnsts.insets = empty;
		innerPnl.add(verifyPassword_, cnsts);
		
		JPanel pnl = new JPanel(new BorderLayout());
		
		pnl.setBorder(SwingLayout.createTitledBorder("Reset Password"));
		pnl.add(innerPnl, BorderLayout.NORTH);
		
		return pnl;
	}
	
	private JComponent buildButtonSection()
	{
		Box box = Box.createHorizontalBox();
		JButton btn;
		
		box.add(Box.createHorizontalGlue());

		btn = new JButton(new ChangePasswordAction());
		Console.getInstance().setDefaultButton(btn);
		box.add(btn);
		
		box.add(SwingLayout.createHorizontalStrut());
		btn = new JButton(new ResetPasswordAction());
		box.add(btn);
		
		return box;
	}

	private class ResetPasswordAction extends AbstractAction
	{
		public ResetPasswordAction()
		{
			super("Reset");
		}
		
		public void actionPerformed(ActionEvent e)
		{
			// Clears both password fields; nothing is sent to the server.
			password_.setText(null);
			verifyPassword_.setText(null);
		}
	}
	
	private class ChangePasswordAction extends AbstractAction
	{
		public ChangePasswordAction()
		{
			super("Change");
		}
		
		public void actionPerformed(ActionEvent e)
		{
			Console console = Console.getInstance();
			// The password stays a char array from the field to the remote call and is never
			// turned into a String.
			char[] pw = password_.getPassword();
			
			// Arrays.equals compares contents, so e.g. "abc" against "abd" fails; two empty fields
			// count as equal and go on to the server call.
			if(!Arrays.equals(pw, verifyPassword_.getPassword()))
			{
				console.error("The verification password is different from password");
				// On mismatch both fields are cleared, focus returns to the first one and no
				// remote call is made.
				password_.setText(null);
				verifyPassword_.setText(null);
				password_.requestFocusInWindow();
				
				return;
			}
			
			ConnectionManager mngr = ConnectionManager.getInstance();
			ServerContext context = mngr.getServerContext();
			
			try
			{
				IAdminUserProfile prx = (IAdminUserProfile) context.getCommandProxy("admin", "users");
				
				// On success the fields keep their contents; only a console message confirms the
				// change.
				prx.resetPassword(userName_, pw);
				console.success("Password reset");
			}
			catch(IOException ex)
			{
				// Either failure drops the connection; IOException is reported as a communication
				// error, anything else as unexpected.
				mngr.disconnect();
				console.error("Communication error");
			}
			catch(Throwable ex)
			{
				mngr.disconnect();
				console.error("Unexpected error");
			}
		}
	}
}
