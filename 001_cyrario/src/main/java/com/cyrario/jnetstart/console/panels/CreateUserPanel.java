/*
 * A Swing content panel that creates a user account and grants it roles. build() lays out a name
 * field, two password fields and five grant checkboxes above a Create/Reset button row. The launch
 * and application-administrator boxes are enabled only when the connection manager reports isJNS,
 * and in that case the launch box starts checked. Create first compares the two passwords and
 * calls createUser through an "admin"/"users" proxy. On success it sets grants in up to three role
 * domains, "admin", "system" and "netstart", according to the checkboxes, and then clears the form
 * through reset().
 */
package com.cyrario.jnetstart.console.panels;

import com.cyrario.iris.admin.interfaces.IAdminRoles;
import com.cyrario.iris.admin.interfaces.IAdminUserProfile;
import com.cyrario.iris.admin.interfaces.IUserOperationReturnCodes;
import com.cyrario.iris.client.ServerContext;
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
import java.util.Arrays;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class CreateUserPanel implements IContentPanel
{

	public CreateUserPanel()
	{
		super();
		
	}

	public JComponent build()
	{
		JPanel bkg = new JPanel( SwingLayout.createVerticalBorderLayout());
		
		bkg.add( buildUserPanel(), BorderLayout.CENTER );
	
		bkg.add( buildButtonSection(), BorderLayout.SOUTH );
		
		ConnectionManager manager = ConnectionManager.getInstance();

		boolean isJNS = manager.isJNS();
		
		// launchCheck_ is created inside buildUserPanel(), so this line must follow that call;
		// reset() restores the same default.
		launchCheck_.setSelected( isJNS );
		
		return bkg;
	}

	public void init()
	{

	}

	public void setFocus()
	{
		account_.requestFocusInWindow();
	}

	private JComponent buildUserPanel()
	{
		JPanel left = new JPanel( new GridBagLayout() );

		GridBagConstraints gbc = new GridBagConstraints();

		Insets labelInsets = SwingLayout.SE_INSETS;
		Insets compInsets = SwingLayout.SOUTH_INSETS;
		
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weighty = 1;

		gbc.weightx = 0;
		gbc.insets = labelInsets;
		left.add( new JLabel( "User name:", SwingConstants.LEFT ), gbc );
		
		account_ = new JTextField( 10 );
		gbc.weightx = 1;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.insets = compInsets;
		left.add( account_, gbc );
		
		gbc.weightx = 0;
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		gbc.insets = labelInsets;
		left.add( new JLabel( "Password:", SwingConstants.LEFT ), gbc );
		password_ = new JPasswordField( 12 );
		gbc.weightx = 1;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.insets = compInsets;
		left.add( password_, gbc );
		
		gbc.weightx = 0;
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		gbc.insets = labelInsets;
		left.add( new JLabel( "Verify password:", SwingConstants.LEFT ), gbc );
		verifyPassword_ = new JPasswordField( 12 );
		gbc.weightx = 1;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.insets = compInsets;
		left.add( verifyPassword_, gbc );
		
		gbc.weightx = 0;
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		gbc.insets = labelInsets;
		left.add( new JLabel( "User grants:", SwingConstants.LEFT ), gbc );
		gbc.weightx = 1;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.insets = compInsets;
		
		Box rightPanel = Box.createVerticalBox();
		left.add( rightPanel, gbc );
		
		ConnectionManager manager = ConnectionManager.getInstance();
		boolean isJNS = manager.isJNS();
		
		launchCheck_ = new JCheckBox();
		launchCheck_.setText( "Launch Privileges" );
		// isJNS is read once at build time, and the enabled state of these boxes is not updated
		// afterwards.
		launchCheck_.setEnabled( isJNS );
		rightPanel.add( launchCheck_ );

		chgPswdCheck_ = new JCheckBox();
		chgPswdCheck_.setText( "Change Password" );
		rightPanel.add( chgPswdCheck_ );
		
		appAdminCheck_ = new JCheckBox();
		appAdminCheck_.setText( "Applications Administrator" );
		appAdminCheck_.setEnabled( isJNS );
		rightPanel.add( appAdminCheck_ );
		
		usersAdminCheck_ = new JCheckBox();
		usersAdminCheck_.setText( "Users Administrator" );
		rightPanel.add( usersAdminCheck_ );
		
		serverAdminCheck_ = new JCheckBox();
		serverAdminCheck_.setText( "Server Administrator" );
		rightPanel.add( serverAdminCheck_ );
		
		JPanel panel = new JPanel( new BorderLayout() );
		panel.setBorder( SwingLayout.createTitledBorder( "Create User" ) );
		panel.add( left, BorderLayout.NORTH );
		
		return panel;
	}
	
	private JComponent buildButtonSection()
	{
		Box bkg = Box.createHorizontalBox();
		
		bkg.add( Box.createHorizontalGlue() );

		JButton button = new JButton( new CreateUserAction() );
		bkg.add( button );
		Console.getInstance().setDefaultButton( button );
		
		bkg.add( SwingLayout.createHorizontalStrut() );
		
		bkg.add( new JButton( new ResetAction() ) );
		
		return bkg;
	}
	
	private class CreateUserAction extends AbstractAction
	{
		public CreateUserAction()
		{
			super( "Create" );
		}

		public void actionPerformed( ActionEvent e )
		{
			ConnectionManager manager = ConnectionManager.getInstance();
			ServerContext context = manager.getServerContext();
			
			Console console = Console.getInstance();
			
			try
			{
				// The proxy is fetched before any validation, so a failure here goes to the catch
				// blocks below and disconnects.
				IAdminUserProfile profile = 
					(IAdminUserProfile)context.getCommandProxy( "admin", "users" );

				String account = account_.getText();
				char[] pswd = password_.getPassword();
				
				char[] verifyPswd = verifyPassword_.getPassword();
				
				// Arrays.equals compares the contents of the char arrays, so two empty fields
				// count as a match and an empty password goes on to createUser.
				if( !Arrays.equals( pswd, verifyPswd ) )
				{
					console.error( "The verification password is different from password" );
					// On a mismatch both password fields are cleared so that both are retyped; the
					// user name is kept.
					password_.setText( null );
					verifyPassword_.setText( null );
					password_.requestFocusInWindow();
					return;
				}
				
				int status = profile.createUser( account, pswd );
				if( status != IUserOperationReturnCodes.SUCCESS )
				{
					// Any status other than SUCCESS skips every grant step, so no roles are set
					// for an account that was not created.
					processCreateUserReturnCode( status );
				}
				else
				{
					//success
					IAdminRoles roles = 
						(IAdminRoles)context.getCommandProxy( "admin", "roles" );
					
					// Roles in the "admin" domain: Users Administrator adds "administrator" and
					// Change Password adds "individual". With both checked, the call is
					// setGrants("admin", account, {"administrator","individual"}); with neither
					// checked, no call is made.
					Vector appManageRoles = new Vector( 2 );

					if( usersAdminCheck_.isSelected() )
						appManageRoles.add( "administrator" );
						
					if( chgPswdCheck_.isSelected() )
						appManageRoles.add( "individual" );

					String[] appAdminRoles = (String[])appManageRoles.toArray( new String[0] );
					// setGrants is only called for a non-empty role list.
					if( appAdminRoles.length > 0 )
					{
						// have at least one role
						roles.setGrants( "admin", account, appAdminRoles );
					}
					
					if( serverAdminCheck_.isSelected() )
					{
						// Server Administrator maps to the single "administrator" role in the
						// "system" domain.
						roles.setGrants( "system", account, new String[]{ "administrator" } );
					}

					// isJNS is read again here, so "netstart" grants depend on the connection at
					// the time of creation. With only Launch Privileges checked, the call is
					// setGrants("netstart", account, {"launcher"}).
					if( manager.isJNS() )
					{
						Vector roleVector = new Vector( 2 );

						if( appAdminCheck_.isSelected() )
							roleVector.add( "administrator" );
							
						if( launchCheck_.isSelected() )
							roleVector.add( "launcher" );

						String[] adminRoles = (String[])roleVector.toArray( new String[0] );
						if( adminRoles.length > 0 )
						{
							// have at least one role
							roles.setGrants( "netstart", account, adminRoles );
						}
					}
					
					console.success( "User created" );
					// The form is cleared only after every grant call has returned. If one of them
					// throws, the account already exists on the server, but the form keeps its
					// values and the connection is dropped.
					reset();
				}
				
			}
			catch( IOException e1 )
			{
				// Both the communication path and the catch-all path disconnect before reporting
				// the error.
				manager.disconnect();
				console.error( "Communication error" );
			}
			catch( Throwable e1 )
			{
				manager.disconnect();
				console.error( "Unexpected error" );
			}
		}
		
		private void processCreateUserReturnCode( int code )
				throws ApplicationError
		{
			Console console = Console.getInstance();
			
			// Only USER_EXISTS, USER_NAME_TOO_LONG and SERVER_ERROR produce a message; any other
			// code leaves the console unchanged.
			switch( code )
			{
				case IUserOperationReturnCodes.USER_EXISTS:
					console.error( "User already exists" );
					break;
				case IUserOperationReturnCodes.USER_NAME_TOO_LONG:
					console.error( "The user name is too long" );
					break;
				case IUserOperationReturnCodes.SERVER_ERROR:
					console.error( "Failed to create the user due to a server error" );
					break;
			}
		}
		
	}
	
	private class ResetAction extends AbstractAction
	{
		public ResetAction()
		{
			super( "Reset" );
		}

		public void actionPerformed(ActionEvent e)
		{
			reset();
		}
	}
	
	/**
	 * Used by ResetAction and by the success path of Create. It clears the text and the grant
	 * boxes, sets the launch box back to the current isJNS value as build() does, and returns
	 * focus to the user name field.
	 */
	private void reset()
	{
		ConnectionManager manager = ConnectionManager.getInstance();
		boolean isJNS = manager.isJNS();
		account_.setText( null );
		password_.setText( null );
		verifyPassword_.setText( null );
		appAdminCheck_.setSelected( false );
		usersAdminCheck_.setSelected( false );
		serverAdminCheck_.setSelected( false );
		chgPswdCheck_.setSelected( false );
		launchCheck_.setSelected( isJNS );
		account_.requestFocusInWindow();
	}
	
	/**
	 * All of these are assigned in buildUserPanel() and stay null until build() has run.
	 */
	private JTextField account_;
	private JPasswordField password_;
	private JPasswordField verifyPassword_;
	private JCheckBox launchCheck_;
	private JCheckBox chgPswdCheck_;
	private JCheckBox appAdminCheck_;
	private JCheckBox usersAdminCheck_;
	private JCheckBox serverAdminCheck_;
}
