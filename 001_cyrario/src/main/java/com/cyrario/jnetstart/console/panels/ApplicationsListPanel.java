/*
 * Lists the applications hosted on the server and lets the user start, stop, activate, retire or
 * edit the selected one. init() fetches the registry through the netstart apps_admin proxy and
 * wraps each entry in a local HostedApplicationRegister kept in appsRegisters_. The table model,
 * the cell renderer and the actions all index that array by table row. An action that succeeds
 * changes its local register and redraws the table instead of fetching again. The selection
 * listener enables only the buttons that fit the selected state, and any communication or
 * unexpected error drops the whole connection through ConnectionManager.
 */
package com.cyrario.jnetstart.console.panels;

import com.cyrario.iris.client.RemoteObjectNotFoundException;
import com.cyrario.jnetstart.console.Console;
import com.cyrario.jnetstart.console.IContentPanel;
import com.cyrario.jnetstart.console.managers.ConnectionManager;
import com.cyrario.jnetstart.console.utils.SwingLayout;
import com.cyrario.netstart.interfaces.HostedApplicationRegister;
import com.cyrario.netstart.interfaces.IApplicationsManager;
import com.cyrario.netstart.interfaces.IHostedApplicationRegister;
import com.cyrario.netstart.interfaces.ILauncherReturnCodes;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public class ApplicationsListPanel implements IContentPanel
{
/**
 * Each state has one color, used for the text of unselected rows and the background of selected
 * ones: active, running but not active, and neither.
 */
private static Color colorActive_=new Color(0,128,0);
private static Color colorRetired_=new Color(0,0,192);
private static Color colorStopped_=new Color(16,0,0);

/**
 * Row i of the table shows appsRegisters_[i]; the array is replaced on every load.
 */
private HostedApplicationRegister appsRegisters_[];
private JTable appsTable_;
private Action startAction_;
private Action stopAction_;
private Action publishAction_;
private Action unpublishAction_;
private Action editAction_;

public JComponent build()
{
// build() must run before init(), since loading installs its model on the table created here.
JPanel p=new JPanel(SwingLayout.createVerticalBorderLayout());
p.add(buildAppTable(),BorderLayout.CENTER);
p.add(buildButtonSection(),BorderLayout.SOUTH);
return p;
}

public void setFocus() { }

public void init() { loadApplications(); }

private	JComponent buildAppTable()
{
appsTable_=new JTable();
// Registered for Object, the default column class of AbstractTableModel, so this renderer draws
// every cell.
appsTable_.setDefaultRenderer(Object.class,new ApplicationsCellRenderer());
// Single selection matches getSelectedApplication, which returns null for anything but exactly one
// row.
appsTable_.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
appsTable_.getSelectionModel().addListSelectionListener(
		new ApplicationSelectionListener());
JScrollPane scroll=new JScrollPane();
scroll.setViewportView(appsTable_);
JPanel p=new JPanel(new BorderLayout());
p.setBorder(SwingLayout.createTitledBorder("Applications Administration"));
p.add(scroll,BorderLayout.CENTER);
return p;
}

private void loadApplications()
{
ConnectionManager connManager=ConnectionManager.getInstance();
Console console=Console.getInstance();
try {
	// Each remote register is wrapped in a new HostedApplicationRegister, whose setters the
	// actions use to change state locally.
	appsRegisters_=makeAppRegsCopy(
			getAppMgrProxy().getApplicationRegistry());
	// A new model on each load makes the table read the row count and columns of the new array.
	appsTable_.setModel(new ApplicationsTableModel());
	}
catch(IOException exc)
	{
	// Disconnecting notifies every connection listener; the rows of an earlier successful load
	// stay on screen.
	connManager.disconnect();
	console.error("Communication error");
	return;
	}
catch(Throwable err)
	{
	connManager.disconnect();
	console.error("Unexpected error");
	return;
	}
}

private HostedApplicationRegister[] makeAppRegsCopy(
		IHostedApplicationRegister original[])
{
// Sets the field as well as returning the array; an empty registry gives a table with zero rows.
appsRegisters_=new HostedApplicationRegister[original.length];
for(int i=0;i<original.length;i++)
	appsRegisters_[i]=new HostedApplicationRegister(original[i]);
return appsRegisters_;
}

private IApplicationsManager getAppMgrProxy() 
		throws IOException,RemoteObjectNotFoundException, ClassNotFoundException
{
// Looked up again on every call from the current server context.
return (IApplicationsManager)ConnectionManager.getInstance().
		getServerContext().getCommandProxy("netstart","apps_admin");
}

private HostedApplicationRegister getSelectedApplication()
{
int selected_rows[]=appsTable_.getSelectedRows();
// The table has no row sorter, so the selected view row is also the array index.
if(selected_rows.length!=1) return null; // invalid selection
else return appsRegisters_[selected_rows[0]];
}

private JComponent buildButtonSection()
{
Box btnBox=Box.createHorizontalBox();

btnBox.add(new JButton(new RefreshAction()));
btnBox.add(Box.createHorizontalGlue());

startAction_=new StartAction();
btnBox.add(new JButton(startAction_));
btnBox.add(SwingLayout.createHorizontalStrut());

stopAction_=new StopAction();
btnBox.add(new JButton(stopAction_));
btnBox.add(SwingLayout.createHorizontalStrut());

publishAction_=new ActivateAction();
btnBox.add(new JButton(publishAction_));
btnBox.add(SwingLayout.createHorizontalStrut());

unpublishAction_=new RetireAction();
btnBox.add(new JButton(unpublishAction_));
btnBox.add(SwingLayout.createHorizontalStrut());

editAction_=new EditAction();
JButton btn=new JButton(editAction_);
Console.getInstance().setDefaultButton(btn);
btnBox.add(btn);

return btnBox;
}

private class RefreshAction extends AbstractAction
{
public RefreshAction() { super("Refresh"); }

/**
 * Reloads the whole registry, replacing the local state changes made by the other actions.
 */
public void actionPerformed(ActionEvent evt)
{ loadApplications(); }
}

private class StartAction extends AbstractAction
{
public StartAction()
{
super("Start");
// Disabled until the selection listener finds one selected application in a state that allows
// starting.
setEnabled(false);
}

public void actionPerformed(ActionEvent evt)
{
ConnectionManager connManager=ConnectionManager.getInstance();
Console console=Console.getInstance();
try {
	IApplicationsManager appmgr=getAppMgrProxy();
	HostedApplicationRegister register=getSelectedApplication();
	// The button is enabled only while one row is selected, so register is expected to be non-null
	// here.
	switch(appmgr.startApplication(register.getApplicationID()))
		{
		// Return codes without a case show no message. On success both flags are set, so the row
		// shows Active and the listener offers Stop and Retire on the next selection.
		case ILauncherReturnCodes.SUCCESS :
			// set the state of the application
			register.setActive(true);
			register.setRunning(true);
			// refresh the list
			((AbstractTableModel)appsTable_.getModel()).
					fireTableStructureChanged();
			console.info("Application started");
			break;

		case ILauncherReturnCodes.IO_ERROR :
			console.error("Internal server error");
			break;

		case ILauncherReturnCodes.APPLICATION_NOT_FOUND :
			console.error("Application not found");
			break;

		case ILauncherReturnCodes.APPLICATION_NAME_IN_USE :
			console.error("An application with the same name is already started");
			break;
		}
	}
catch(IOException exc)
	{
	connManager.disconnect();
	console.error("Communication error");
	return;
	}
catch(Throwable err)
	{
	connManager.disconnect();
	console.error("Unexpected error");
	return;
	}
}
}

private class StopAction extends AbstractAction
{
public StopAction()
{
super("Stop");
setEnabled(false);
}

public void actionPerformed(ActionEvent evt)
{
ConnectionManager connManager=ConnectionManager.getInstance();
Console console=Console.getInstance();
try {
	IApplicationsManager appmgr=getAppMgrProxy();
	HostedApplicationRegister register=getSelectedApplication();
	switch(appmgr.stopApplication(register.getApplicationID()))
		{
		// Clearing both flags makes the row show Stopped, leaving Start as the only state action.
		case ILauncherReturnCodes.SUCCESS :
			// set all application states to false
			register.setActive(false);
			register.setRunning(false);
			// refresh the list
			((AbstractTableModel)appsTable_.getModel()).
					fireTableStructureChanged();
			console.info("Application stopped");
			break;

		case ILauncherReturnCodes.IO_ERROR :
			console.error("Internal server error");
			break;

		case ILauncherReturnCodes.APPLICATION_NOT_FOUND :
			console.error("Application not found");
			break;
		}
	}
catch(IOException exc)
	{
	connManager.disconnect();
	console.error("Communication error");
	return;
	}
catch(Throwable err)
	{
	connManager.disconnect();
	console.error("Unexpected error");
	return;
	}
}
}

private class ActivateAction extends AbstractAction
{
public ActivateAction()
{
super("Activate");
setEnabled(false);
}

public void actionPerformed(ActionEvent evt)
{
ConnectionManager connManager=ConnectionManager.getInstance();
Console console=Console.getInstance();
try {
	IApplicationsManager appmgr=getAppMgrProxy();
	HostedApplicationRegister register=getSelectedApplication();
	switch(appmgr.publishApplication(register.getApplicationID()))
		{
		// Only the active flag is set and the running flag is left as it was; since Activate is
		// offered only for running rows, the row moves from Running to Active.
		case ILauncherReturnCodes.SUCCESS :
			// set the state of the application
			register.setActive(true);
			// refresh the list
			((AbstractTableModel)appsTable_.getModel()).
					fireTableStructureChanged();
			console.info("Application activated");
			break;

		case ILauncherReturnCodes.APPLICATION_NOT_FOUND :
			console.error("Application not found");
			break;
		}
	}
catch(IOException exc)
	{
	connManager.disconnect();
	console.error("Communication error");
	return;
	}
catch(Throwable err)
	{
	connManager.disconnect();
	console.error("Unexpected error");
	return;
	}
}
}

private class RetireAction extends AbstractAction
{
public RetireAction()
{
super("Retire");
setEnabled(false);
}

public void actionPerformed(ActionEvent evt)
{
ConnectionManager connManager=ConnectionManager.getInstance();
Console console=Console.getInstance();
try {
	IApplicationsManager appmgr=getAppMgrProxy();
	HostedApplicationRegister register=getSelectedApplication();
	switch(appmgr.unpublishApplication(register.getApplicationID()))
		{
		// Only the active flag is cleared and running stays set, so the row moves from Active to
		// Running and the listener then offers Stop and Activate.
		case ILauncherReturnCodes.SUCCESS :
			// set the state of the application
			register.setActive(false);
			// refresh the list
			((AbstractTableModel)appsTable_.getModel()).
					fireTableStructureChanged();
			console.info("Application retired");
			break;

		case ILauncherReturnCodes.APPLICATION_NOT_FOUND :
			console.error("Application not found");
			break;
		}
	}
catch(IOException exc)
	{
	connManager.disconnect();
	console.error("Communication error");
	return;
	}
catch(Throwable err)
	{
	connManager.disconnect();
	console.error("Unexpected error");
	return;
	}
}
}

private class EditAction extends AbstractAction
{
public EditAction()
{
super("Edit");
setEnabled(false);
}

public void actionPerformed(ActionEvent evt)
{
Console console=Console.getInstance();
IHostedApplicationRegister register=getSelectedApplication();
// Replaces this panel in the console with the editor for the selected application's id.
console.setContentPanel(new EditApplicationPanel(
			register.getApplicationID()));
}
}

private class ApplicationSelectionListener implements ListSelectionListener
{
public void valueChanged(ListSelectionEvent evt)
{
// Runs on every selection change, including a cleared selection, which disables every action.
IHostedApplicationRegister register=getSelectedApplication();
if(register==null)
	{
	startAction_.setEnabled(false);
	stopAction_.setEnabled(false);
	publishAction_.setEnabled(false);
	unpublishAction_.setEnabled(false);
	editAction_.setEnabled(false);
	}
else
	{
	editAction_.setEnabled(true);
	// Active is tested first, so an application with both flags set counts as active; for example,
	// active and running gives Stop and Retire, running alone gives Stop and Activate, and neither
	// gives only Start.
	if(register.getActive())
		{
		startAction_.setEnabled(false);
		stopAction_.setEnabled(true);
		publishAction_.setEnabled(false);
		unpublishAction_.setEnabled(true);
		}
	else if(register.getRunning())
		{
		startAction_.setEnabled(false);
		stopAction_.setEnabled(true);
		publishAction_.setEnabled(true);
		unpublishAction_.setEnabled(false);
		}
	else
		{
		startAction_.setEnabled(true);
		stopAction_.setEnabled(false);
		publishAction_.setEnabled(false);
		unpublishAction_.setEnabled(false);
		}
	}
}
}

private class ApplicationsCellRenderer extends DefaultTableCellRenderer
{
// different colors for active/retired/stopped applications
public Component getTableCellRendererComponent(JTable table,
		Object value,boolean isSelected,boolean hasFocus,int row,int col)
{
super.getTableCellRendererComponent(table,value,
		isSelected,hasFocus,row,col);
// Reads the same array as the model, so a row's color always follows the state its status column
// shows.
IHostedApplicationRegister app=appsRegisters_[row];
// Unselected rows get state-colored text on white, while selected rows invert this with white text
// on the state color.
if(!isSelected)
	{
	setBackground(Color.white);
	if(app.getActive()) setForeground(colorActive_);
	else
		{
		if(app.getRunning()) setForeground(colorRetired_);
		else setForeground(colorStopped_);
		}
	}
else
	{
	setForeground(Color.white);
	if(app.getActive()) setBackground(colorActive_);
	else
		{
		if(app.getRunning()) setBackground(colorRetired_);
		else setBackground(colorStopped_);
		}
	}
return this;
}
}

private class ApplicationsTableModel extends AbstractTableModel
{
private String colNames_[]={"Name","Timestamp",
		"Status","Description"};
private SimpleDateFormat dateFormat=new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

public int getRowCount() { return appsRegisters_.length; }
/**
 * Matches the four entries of colNames_, which getColumnName indexes directly.
 */
public int getColumnCount() { return 4; }

public Object	getValueAt(int row,int col)
{
IHostedApplicationRegister register=appsRegisters_[row];
switch(col)
	{
	case 0:
		// name
		return register.getApplicationID().getName();

	case 1:
		// timestamp in seconds
		long timestamp=register.getApplicationID().getTimestamp();
		// The timestamp is in seconds and Date takes milliseconds, so 90 becomes 90000 ms, one
		// minute thirty after the epoch, formatted in the default time zone.
		return dateFormat.format(new Date(timestamp*1000));

	case 2:
		// Uses the same order of checks as the listener and the renderer, so the text, color and
		// buttons agree.
		if(register.getActive()) return "Active";
		else
			{
			if(register.getRunning()) return "Running";
			else return "Stopped";
			}

	case 3:
		// application description
		return register.getDescription();

	default:
		// Never reached for the four columns that getColumnCount reports.
		return null;
	}
}

public String	getColumnName(int col) { return colNames_[col]; }
}
}
