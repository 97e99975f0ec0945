/*
 * Wraps a modal Swing dialog showing the current file name, a progress bar and a Cancel button.
 * show blocks in setVisible until the dialog is disposed, so the work must run on another thread.
 * setFileName, increment and dispose post their changes to the event dispatch thread with
 * invokeLater. The working code polls isCancelled, whose flag the Cancel button sets under the
 * object's lock.
 */
package com.cyrario.jnetstart.console.panels;

import com.cyrario.jnetstart.console.Console;
import com.cyrario.jnetstart.console.utils.SwingLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class ProgressDialog implements IProgressDialog
{
	private JDialog				dlg_;
	private JLabel				fileName_;
	private JProgressBar		progressBar_;
	private int					maxValue_;
	private boolean				cancelled_;
	
	public ProgressDialog(Component parent, int maxValue)
	{
		// The dialog is owned by the parent's window when that is a Frame or Dialog; otherwise it
		// has no owner.
		Window owner = SwingUtilities.getWindowAncestor(parent);
		
		if(owner instanceof Frame)
		{
			dlg_ = new JDialog((Frame) owner, "Upload files", true);
		}
		else if(owner instanceof Dialog)
		{
			dlg_ = new JDialog((Dialog) owner, "Upload files", true);
		}
		else
		{
			dlg_ = new JDialog((Frame) null, "Upload files", true);
		}
		
		maxValue_ = maxValue;
	}
	
	public void show()
	{
		// The content is built on each show, which is also when the progress bar is created with
		// maxValue_.
		dlg_.setContentPane(build());
		dlg_.pack();
		
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension size = dlg_.getSize();
		
		// Width is a quarter of the screen, e.g. a 1920-pixel-wide screen gives 480, while the
		// packed height is kept.
		dlg_.setSize(screenSize.width/4, size.height);
		
		SwingLayout.centerWindow(dlg_);
		// Modal dialog: this call returns only after the dialog is disposed.
		dlg_.setVisible(true);
	}
	
	public void dispose()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				dlg_.dispose();
			}
		});
	}
	
	/**
	 * Synchronized together with isCancelled because the flag is written on the event thread and
	 * read from whichever thread polls it.
	 */
	private synchronized void setCancelled(boolean cancel)
	{
		cancelled_ = cancel;
	}
	
	public synchronized boolean isCancelled()
	{
		return cancelled_;
	}
	
	public void setFileName(String fileName)
	{
		SwingUtilities.invokeLater(new FileNameUpdater(fileName));
	}
	
	public void increment(int value)
	{
		SwingUtilities.invokeLater(new ProgressUpdater(value));
	}
	
	private JComponent build()
	{
		JPanel pnl = new JPanel(SwingLayout.createVerticalBorderLayout());
		
		pnl.add(buildProgressPanel(), BorderLayout.CENTER);
		pnl.add(buildButtonSection(), BorderLayout.SOUTH);

		pnl.setBorder(SwingLayout.PADDING_BORDER);
		
		return pnl;
	}
	
	private JComponent buildProgressPanel()
	{
		JPanel progressPnl = new JPanel(new GridBagLayout());
		GridBagConstraints cnsts = new GridBagConstraints();
		Insets se = SwingLayout.SE_INSETS;
		Insets sth = SwingLayout.SOUTH_INSETS;
		Insets empty = SwingLayout.EMPTY_INSETS;
		
		cnsts.anchor = GridBagConstraints.NORTHWEST;
		cnsts.fill = GridBagConstraints.HORIZONTAL;
		cnsts.weighty = 1;
		cnsts.weightx = 0;
		cnsts.insets = se;
		progressPnl.add(new JLabel("File:", JLabel.LEFT), cnsts);
		
		fileName_ = new JLabel();
		cnsts.weightx = 1;
		cnsts.gridwidth = GridBagConstraints.REMAINDER;
		cnsts.insets = sth;
		progressPnl.add(fileName_, cnsts);
		
		// The bar spans 0 to maxValue_ and increments add up, e.g. max 1000 and three increments
		// of 200 leave it at 600.
		progressBar_ = new JProgressBar(0, maxValue_);
		cnsts.weightx = 1;
		cnsts.gridwidth = GridBagConstraints.REMAINDER;
		cnsts.insets = empty;
		progressPnl.add(progressBar_, cnsts);
		
		return progressPnl;
	}

	private JComponent buildButtonSection()
	{
		Box box = Box.createVerticalBox();
		JButton cancel = new JButton(new CancelAction());
		
		cancel.setAlignmentX(JComponent.CENTER_ALIGNMENT);
		box.add(cancel);
		
		return box;
	}
	
	private void showInfoMessage(String msg)
	{
		SwingUtilities.invokeLater(new ConsoleInfoUpdater(msg));
	}
	
	private class CancelAction extends AbstractAction
	{
		public CancelAction()
		{
			super("Cancel");
		}
		
		public void actionPerformed(ActionEvent e)
		{
			// Cancel only raises the flag and posts a console message; the dialog stays open until
			// dispose is called.
			setCancelled(true);
			showInfoMessage("Upload cancelled");
		}
	}
	
	private class ConsoleInfoUpdater implements Runnable
	{
		private String msg_;
		
		public ConsoleInfoUpdater(String msg)
		{
			msg_ = msg;
		}
		
		public void run()
		{
			Console.getInstance().info(msg_);
		}
	}
	
	private class FileNameUpdater implements Runnable
	{
		private String name_;
		
		public FileNameUpdater(String name)
		{
			name_ = name;
		}
		
		public void run()
		{
			fileName_.setText(name_);
		}
	}
	
	private class ProgressUpdater implements Runnable 
	{
		private int value_;
		
		public ProgressUpdater(int value)
		{
			value_ = value;
		}
		
		public void run()
		{
			// Reads the current value on the event thread, so queued increments apply one after
			// another without losing any.
			int newValue = progressBar_.getValue() + value_;
			progressBar_.setValue(newValue);
		}
	}
}
