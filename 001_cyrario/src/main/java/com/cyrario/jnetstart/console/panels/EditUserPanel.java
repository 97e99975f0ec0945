/*
 * Shows one user's role grants as checkboxes in a console content panel and writes changes back to
 * the server. On build, the grants are read through the admin roles proxy from the "admin" and
 * "system" grant domains, and from "netstart" only on a JNS connection. They are cached in the
 * boolean fields, and reset copies those fields onto the checkboxes. Save copies the checkboxes
 * back into the fields and then overwrites each domain's grant list. Any remote failure
 * disconnects the connection manager and reports an error on the console.
 */
package com.cyrario.jnetstart.console.panels;

import com.cyrario.iris.admin.interfaces.IAdminRoles;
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
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class EditUserPanel implements IContentPanel
{
	/**
	 * User name that gets fixed grants without a server query and a read-only form; it is also the
	 * grant string written for each administrator role.
	 */
	private static final String userAdmin_ = "administrator";
	
	private String					userName_;
	/**
	 * Cached grant flags, filled by loadGrants and by SaveAction; reset shows them, so Reset
	 * returns to the last loaded or saved state.
	 */
	private boolean					isLauncher_;
	private boolean					isIndividual_;
	private boolean					isAppAdmin_;
	private boolean					isUsersAdmin_;
	private boolean					isServerAdmin_;
	private JCheckBox				launchCheck_;
	private JCheckBox				chgPswdCheck_;
	private JCheckBox				appAdminCheck_;
	private JCheckBox				usersAdminCheck_;
	private JCheckBox				serverAdminCheck_;
	private JTextField				userField_;
	private Action					saveAction_;
	private Action					resetAction_;
	
	public EditUserPanel(String userName)
	{
		userName_ = userName;
	}
	
	public JComponent build()
	{
		JPanel pnl = new JPanel(SwingLayout.createVerticalBorderLayout());
		
		pnl.add(buildUserPanel(),    BorderLayout.CENTER);
		pnl.add(buildButtonSection(), BorderLayout.SOUTH);
		
		// init must run after both build steps, because it uses userField_, every checkbox and the
		// two actions they create.
		init();
		
		return pnl;
	}
	
	public void init()
	{
		loadGrants();
		userField_.setEditable(false);
		userField_.setText(userName_);
		reset();
	}
	
	public void setFocus()
	{
		appAdminCheck_.requestFocusInWindow();
	}
	
	private JComponent buildUserPanel()
	{
		JPanel grantsPnl = new JPanel(new GridBagLayout());
		GridBagConstraints cons = new GridBagConstraints();
		Insets se = SwingLayout.SE_INSETS;
		Insets sth = SwingLayout.SOUTH_INSETS;
		
		cons.anchor = GridBagConstraints.NORTHWEST;
		cons.fill = GridBagConstraints.HORIZONTAL;
		cons.weighty = 1;
		cons.weightx = 0;
		// RELATIVE puts the label in the next-to-last cell and REMAINDER ends the row with the
		// control, so each label and its control share one row.
		cons.gridwidth = GridBagConstraints.RELATIVE;
		cons.insets = se;
		grantsPnl.add(new JLabel("User name:", JLabel.LEFT), cons);
		
		userField_ = new JTextField();
		cons.weightx = 1;
		cons.gridwidth = GridBagConstraints.REMAINDER;
		cons.insets = sth;
		grantsPnl.add(userField_, cons);

		cons.weightx = 0;
		cons.gridwidth = GridBagConstraints.RELATIVE;
		cons.insets = se;
		grantsPnl.add(new JLabel("User grants:", JLabel.LEFT), cons);
		
		cons.weightx = 1;
		cons.gridwidth = GridBagConstraints.REMAINDER;
		cons.insets = sth;
		Box grants = Box.createVerticalBox();
		grantsPnl.add(grants, cons);
		
		launchCheck_ = new JCheckBox();
		launchCheck_.setText("Launch Privileges");
		grants.add(launchCheck_);
		
		chgPswdCheck_ = new JCheckBox();
		chgPswdCheck_.setText("Change Password");
		grants.add(chgPswdCheck_);
		
		appAdminCheck_ = new JCheckBox();
		appAdminCheck_.setText("Applications Administrator");
		grants.add(appAdminCheck_);
		
		usersAdminCheck_ = new JCheckBox();
		usersAdminCheck_.setText("Users Administrator");
		grants.add(usersAdminCheck_);
		
		serverAdminCheck_ = new JCheckBox();
		serverAdminCheck_.setText("Server Administrator");
		grants.add(serverAdminCheck_);
		
		JPanel container = new JPanel(new BorderLayout());
		
		container.setBorder(SwingLayout.createTitledBorder("Edit User"));
		container.add(grantsPnl, BorderLayout.NORTH);
		
		return container;
	}

	private JComponent buildButtonSection()
	{
		Box box = Box.createHorizontalBox();
		JButton btn;
		
		box.add(Box.createHorizontalGlue());
		
		saveAction_ = new SaveAction();
		btn = new JButton(saveAction_);
		Console.getInstance().setDefaultButton(btn);
		box.add(btn);
				
		box.add(SwingLayout.createHorizontalStrut());
		resetAction_ = new ResetPasswordAction();
		box.add(new JButton(resetAction_));
		
		return box;
	}
	
	private void loadGrants()
	{
		ConnectionManager mngr = ConnectionManager.getInstance();
		boolean isJNS = mngr.isJNS();
		
		// The administrator account is not looked up: it always shows every grant, with the launch
		// and application-admin flags following whether the connection is JNS.
		if(userName_.equals(userAdmin_))
		{
			isLauncher_ = isJNS;
			isIndividual_ = true;
			isAppAdmin_ = isJNS;
			isUsersAdmin_ = true;
			isServerAdmin_ = true;
		}
		else
		{
			ServerContext context = mngr.getServerContext();
			Console console = Console.getInstance();
			
			try
			{
				IAdminRoles prx = (IAdminRoles) context.getCommandProxy("admin", "roles");
				String[] arr = prx.getGrants("admin", userName_);
				
				isUsersAdmin_ = checkGrant(arr, "administrator");
				isIndividual_ = checkGrant(arr, "individual");
				// Server administrator comes from the separate "system" domain, so two remote
				// reads happen even without JNS.
				isServerAdmin_ = checkGrant(prx.getGrants("system", userName_), "administrator");

				// Without JNS the launcher and application-admin flags are not read and keep their
				// current values, which are false on a new panel.
				if(isJNS)
				{
					arr = prx.getGrants("netstart", userName_);
					isAppAdmin_ = checkGrant(arr, "administrator");
					isLauncher_ = checkGrant(arr, "launcher");
				}
			}
			catch(IOException ex)
			{
				// On failure the connection is dropped and the flags keep whatever they held when
				// the call threw, which may be partly updated.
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
	
	/**
	 * Linear exact-match search; e.g. grants {"individual"} checked for "administrator" returns
	 * false.
	 */
	private boolean checkGrant(String[] grants, String grantToCheck)
	{
		for(int i = 0; i < grants.length; ++i)
		{
			if(grantToCheck.equals(grants[i])) return true;
		}
		
		return false;
	}
	
	private void reset()
	{
		// For the administrator every checkbox and both buttons are disabled, so its grants cannot
		// be changed here.
		if(userName_.equals(userAdmin_))
		{
			launchCheck_.setEnabled(false);
			chgPswdCheck_.setEnabled(false);
			appAdminCheck_.setEnabled(false);
			usersAdminCheck_.setEnabled(false);
			serverAdminCheck_.setEnabled(false);
			
			saveAction_.setEnabled(false);
			resetAction_.setEnabled(false);
		}
		else
		{
			// Launch and application-admin checkboxes are enabled only on a JNS connection,
			// matching loadGrants and SaveAction, which touch the "netstart" domain only then.
			boolean isJNS = ConnectionManager.getInstance().isJNS();
			launchCheck_.setEnabled(isJNS);
			appAdminCheck_.setEnabled(isJNS);
		}
		
		launchCheck_.setSelected(isLauncher_);
		chgPswdCheck_.setSelected(isIndividual_);
		appAdminCheck_.setSelected(isAppAdmin_);
		usersAdminCheck_.setSelected(isUsersAdmin_);
		serverAdminCheck_.setSelected(isServerAdmin_);
	}
	
	private class SaveAction extends AbstractAction
	{
		public SaveAction()
		{
			super("Save");
		}
		
		public void actionPerformed(ActionEvent e)
		{
			Console console = Console.getInstance();
			
			// The fields are updated before any remote call, so after a failed save Reset shows
			// the checked values rather than the server's.
			isLauncher_ = launchCheck_.isSelected();
			isIndividual_ = chgPswdCheck_.isSelected();
			isAppAdmin_ = appAdminCheck_.isSelected();
			isUsersAdmin_ = usersAdminCheck_.isSelected();
			isServerAdmin_ = serverAdminCheck_.isSelected();
			
			ConnectionManager mngr = ConnectionManager.getInstance();
			ServerContext context = mngr.getServerContext();
			boolean isJNS = mngr.isJNS();
			
			try
			{
				IAdminRoles prx = (IAdminRoles) context.getCommandProxy("admin", "roles");
				// The admin list holds up to two entries; e.g. users admin and change password
				// both checked give {"administrator", "individual"}, and with none checked an
				// empty array is sent.
				Vector grantList = new Vector(2);
				
				if(isUsersAdmin_) grantList.add(userAdmin_);
				if(isIndividual_) grantList.add("individual");
				
				String[] arr = (String[]) grantList.toArray(new String[0]);
				
				prx.setGrants("admin", userName_, arr);
				
				// The system domain gets either just the administrator grant or an empty array.
				if(isServerAdmin_)
				{
					prx.setGrants("system", userName_, new String[] { userAdmin_});
				}
				else
				{
					prx.setGrants("system", userName_, new String[0]);
				}
					
				// The netstart list is built the same way from the application-admin and launch
				// checkboxes and is written only on JNS.
				if(isJNS)
				{
					grantList = new Vector(2) ;

					if(isAppAdmin_) grantList.add(userAdmin_);
					if(isLauncher_) grantList.add("launcher");
					
					arr = (String[]) grantList.toArray(new String[0]);
					
					prx.setGrants("netstart", userName_, arr);
				}

				// Success is reported only after every setGrants call has returned without
				// throwing.
				console.success("Grants changed");
			}
			catch(IOException ex)
			{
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
	
	private class ResetPasswordAction extends AbstractAction
	{
		public ResetPasswordAction()
		{
			super("Reset");
		}
		
		/**
		 * Discards unsaved checkbox edits by showing the cached flags again; nothing is sent to
		 * the server.
		 */
		public void actionPerformed(ActionEvent e)
		{
			reset();
		}
	}
}
