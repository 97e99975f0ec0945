/*
 * A Swing content panel that collects an application name and description and asks the server to
 * create that application. build() puts the form in the centre and a Create/Reset button row at
 * the bottom. The two text fields are kept in instance fields that setFocus() and both inner
 * actions read, so build() must run before any of them. Create checks the name, then calls
 * createApplication through a command proxy taken from the connection's server context. On success
 * the console switches to an edit panel for the new application; any exception drops the
 * connection.
 */
package com.cyrario.jnetstart.console.panels;

import com.cyrario.iris.client.ServerContext;
import com.cyrario.jnetstart.console.Console;
import com.cyrario.jnetstart.console.IContentPanel;
import com.cyrario.jnetstart.console.managers.ConnectionManager;
import com.cyrario.jnetstart.console.utils.SwingLayout;
import com.cyrario.netstart.interfaces.IApplicationsManager;
import com.cyrario.netstart.interfaces.IHostedApplicationID;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class CreateApplicationPanel implements IContentPanel
{

	public CreateApplicationPanel()
	{
		super();
		
	}

	public JComponent build()
	{
		JPanel bkg = new JPanel( SwingLayout.createVerticalBorderLayout());
		
		bkg.add( buildUserPanel(), BorderLayout.CENTER );
	
		bkg.add( buildButtonSection(), BorderLayout.SOUTH );
		
		return bkg;
	}

	public void init()
	{

	}

	public void setFocus()
	{
		appName_.requestFocusInWindow();
	}

	private JComponent buildUserPanel()
	{
		JPanel left = new JPanel( new GridBagLayout() );

		GridBagConstraints gbc = new GridBagConstraints();

		// The first row pairs SE label insets with SOUTH field insets, while the last row uses
		// EAST and EMPTY, so the two rows are spaced differently.
		Insets labelInsets = SwingLayout.SE_INSETS;
		Insets compInsets = SwingLayout.SOUTH_INSETS;
		Insets labelJustDown = SwingLayout.EAST_INSETS;
		Insets compJustDown = SwingLayout.EMPTY_INSETS;
		
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weighty = 1;

		gbc.weightx = 0;
		gbc.insets = labelInsets;
		left.add( new JLabel( "Application name:", SwingConstants.LEFT ), gbc );
		
		appName_ = new JTextField();
		gbc.weightx = 1;
		// REMAINDER ends the row after the field, so the next label starts a new row; that label
		// uses RELATIVE so the field after it takes the rest of the row.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.insets = compInsets;
		left.add( appName_, gbc );
		
		gbc.weightx = 0;
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		gbc.insets = labelJustDown;
		left.add( new JLabel( "Description:", SwingConstants.LEFT ), gbc );
		description_ = new JTextField();
		gbc.weightx = 1;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.insets = compJustDown;
		left.add( description_, gbc );

		JPanel panel = new JPanel( new BorderLayout() );
		panel.setBorder( SwingLayout.createTitledBorder( "Create Application" ) );
		panel.add( left, BorderLayout.NORTH );
		
		
		return panel;
	}
	
	private JComponent buildButtonSection()
	{
		Box bkg = Box.createHorizontalBox();
		
		bkg.add( Box.createHorizontalGlue() );

		JButton button = new JButton( new CreateApplicationAction() );
		Console.getInstance().setDefaultButton( button );
		bkg.add( button );
		
		bkg.add( SwingLayout.createHorizontalStrut() );
		
		bkg.add( new JButton( new ResetAction() ) );
		
		return bkg;
	}
	
	private class ResetAction extends AbstractAction
	{
		public ResetAction()
		{
			super( "Reset" );
		}

		public void actionPerformed( ActionEvent e )
		{
			// JTextComponent.setText(null) empties the field, so both inputs are left blank rather
			// than holding a null.
			appName_.setText( null );
			description_.setText( null );
		}
		
	}
	
	private class CreateApplicationAction extends AbstractAction
	{
		public CreateApplicationAction()
		{
			super( "Create" );
		}

		public void actionPerformed( ActionEvent e )
		{
			Console console = Console.getInstance();
			
			String appName = appName_.getText();
			String desc = description_.getText();
			
			// Only an empty name is rejected; a name made only of spaces passes and is sent as
			// typed, while the description may be empty.
			if( appName == null || appName.length() == 0 )
			{
				console.error( "Application name must be provided" );
				appName_.requestFocusInWindow();
				
				return;
			}
			
			ConnectionManager manager = ConnectionManager.getInstance();
			ServerContext context = manager.getServerContext();
			
			try
			{
				IApplicationsManager am = (IApplicationsManager)context.getCommandProxy( "netstart", 
						"apps_admin" );
				
				// A null ID is the server's way of reporting failure here; it is handled without
				// disconnecting, unlike the exception paths below.
				IHostedApplicationID app = am.createApplication( appName, desc );
				if( app == null )
				{
					console.error( "Failed to create the application due to a server error" );
				}
				else
				{
					console.success( "Application created" );
					
					// change editing context
					console.setContentPanel( new EditApplicationPanel( app ) );
				}
			} 
			catch( IOException e1 )
			{
				// Any I/O failure, and below any other throwable, disconnects before reporting, so
				// the user has to reconnect after a failed call.
				manager.disconnect();
				console.error( "Communication error" );
			} 
			catch( Throwable e1 )
			{
				manager.disconnect();
				console.error( "Unexpected error" );
			}
		}
		
	}
	/**
	 * Both fields are assigned in buildUserPanel() and stay null until build() has run.
	 */
	private JTextField appName_;
	private JTextField description_;
}
