/*
 * A Swing panel for viewing and editing one hosted application on the server. It shows the
 * application's name and timestamp, edits its description, manages the jar files on its classpath,
 * and can delete the whole application. build() creates the components that init(), setFocus() and
 * loadApplicationDetails() write to, so it must run first. Each server action gets the
 * "apps_admin" command proxy from the ConnectionManager singleton, and on an IOException or any
 * other Throwable it disconnects and reports an error. Jar uploads run on a separate thread that
 * streams each file in 1024-byte chunks to a server-side uploader, while a shared progress dialog
 * tracks the bytes sent and the user's cancel request.
 */
package com.cyrario.jnetstart.console.panels;

import com.cyrario.iris.client.RemoteObjectNotFoundException;
import com.cyrario.iris.client.ServerContext;
import com.cyrario.iris.interfaces.ISessionCommand;
import com.cyrario.jnetstart.console.Console;
import com.cyrario.jnetstart.console.IContentPanel;
import com.cyrario.jnetstart.console.managers.ConnectionManager;
import com.cyrario.jnetstart.console.utils.SwingLayout;
import com.cyrario.netstart.client.service.FileProxy;
import com.cyrario.netstart.client.service.JSecureFileChooser;
import com.cyrario.netstart.interfaces.ApplicationDetails;
import com.cyrario.netstart.interfaces.IApplicationDetails;
import com.cyrario.netstart.interfaces.IApplicationsManager;
import com.cyrario.netstart.interfaces.IHostedApplicationID;
import com.cyrario.netstart.interfaces.ILauncherReturnCodes;
import com.cyrario.netstart.interfaces.IUpload;
import com.cyrario.netstart.interfaces.IUploaderFactory;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class EditApplicationPanel implements IContentPanel
{    
    /**
     * Enables the delete-jar action only while at least one list entry is selected; with nothing
     * selected the index array is empty, so enabled is false.
     */
    private class JarSelectionListener implements ListSelectionListener
    {
        public void valueChanged(    ListSelectionEvent e_)
        {
            int selectedIndices[] = jarsList_.getSelectedIndices();
            boolean enabled = (selectedIndices != null && selectedIndices.length > 0);
            
            removeJarAction_.setEnabled(enabled);
        }        
    }
	
	/**
	 * Re-reads the description and jar list from the server, so any unsaved text typed in the
	 * description field is replaced by the stored value.
	 */
	private class RefreshAction extends AbstractAction
	{
		public RefreshAction()
		{
			super("Refresh");
		}
		
		public void actionPerformed(ActionEvent e_)
		{
			loadApplicationDetails();
		}
	}
	
    /**
     * Sends the description field to the server. The second ApplicationDetails argument is passed
     * as null here, so only the description text is supplied by this action.
     */
    private class SaveAction extends AbstractAction
    {
        public SaveAction()
        {
            super("Save");
        }
        
        public void actionPerformed(    ActionEvent e_)
        {
            Console console = Console.getInstance();            
            ConnectionManager conMgr = ConnectionManager.getInstance();
            ServerContext serverCtx = conMgr.getServerContext();            
            
            try
            {
                String description = description_.getText();
                ApplicationDetails appDetails = new ApplicationDetails(description, null);
                IApplicationsManager appMgr = (IApplicationsManager)serverCtx.getCommandProxy(
                    "netstart", 
                    "apps_admin");
                    
                appMgr.setApplicationDetails(appId_, appDetails);
            }
            catch (IOException ioe)
            {
                // A thrown failure drops the connection, the same handling used by every server
                // call in this panel.
                conMgr.disconnect();
                console.error("Communication error");
            }
            catch (Throwable t)
            {
                conMgr.disconnect();
                console.error("Unexpected error");
            }
        }
    }

    /**
     * Deletes the whole hosted application after a yes/no confirmation. Any answer other than YES,
     * including closing the dialog, aborts without contacting the server.
     */
    private class DeleteApplicationAction extends AbstractAction
    {
        public DeleteApplicationAction()
        {
            super("Remove");
        }
        
        public void actionPerformed(    ActionEvent e_)
        {
            Console console = Console.getInstance();
            ConnectionManager conMgr = ConnectionManager.getInstance();
            ServerContext serverCtx = conMgr.getServerContext();
            
            if (JOptionPane.showConfirmDialog(
                console.getMainWindow(),
                "Remove this application?",
                "Remove Application",
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
            {
                return;
            }
            
            try
            {
                IApplicationsManager appMgr = (IApplicationsManager)serverCtx.getCommandProxy(
                    "netstart", 
                    "apps_admin");
                    
                // A non-SUCCESS return code is only reported; unlike a thrown exception, it leaves
                // the connection open.
                int errCode = appMgr.deleteApplication(appId_);
                if (errCode != ILauncherReturnCodes.SUCCESS)
                {
                    console.error("Failed to remove the application due to a server error");
                    return;
                }
                
                console.success("Application removed");
                // Switches back to the applications panel, because this panel's application no
                // longer exists on the server.
                console.selectPanel(Console.APPLICATIONS_IDX);
            }
            catch (IOException ioe)
            {
                conMgr.disconnect();
                console.error("Communication error");
            }
            catch (Throwable t)
            {
                conMgr.disconnect();
                console.error("Unexpected error");
            }
        }
    }
	
	/**
	 * Lets the user pick jar or zip files, sums their lengths to size the progress dialog, and
	 * then uploads them on a background thread so the dialog stays responsive.
	 */
	private class AddJarAction extends AbstractAction
	{
		public AddJarAction()
		{
			super("Add Jar");
		}
		
		public void actionPerformed(ActionEvent e_)
		{
            Console console = Console.getInstance();
            IProgressDialog dlg = null;
            
            FileProxy selFiles[] = fileChooser_.showOpenDialog(console.getMainWindow());
            // A null result means the chooser was dismissed without a selection, so nothing is
            // uploaded.
            if (selFiles == null)
                return;
            
            long totalSize = 0;
            for (int ii = 0; ii < selFiles.length; ++ii)
            {
                totalSize += selFiles[ii].getLength();
            }
                        
            ProgressDialog pd = new ProgressDialog(
                console.getMainWindow(),
                (int)totalSize);
                
            // The runnable and this method share the same dialog: the uploader reads its cancel
            // state and advances its progress, and this method reads the cancel state afterwards.
            Runnable uploader = new JarFilesUploadRunnable(selFiles, pd);
            // In Thread(ThreadGroup, Runnable, String, long), a null group means the creating
            // thread's group, and the last argument is the requested stack size in bytes.
            new Thread(
                null,
                uploader,
                "Jar Uploader",
                4096L).start();
        
            // After show returns, success is reported only if the user did not cancel and the
            // uploader set no error flag. The list is reloaded in every case so it shows whatever
            // actually reached the server.
            pd.show();
            
            if (!pd.isCancelled() && !((JarFilesUploadRunnable)uploader).getErrorFlag())
                console.success("Upload finished");

            loadApplicationDetails();
		}
	}
    
    /**
     * Removes the selected jars from the server one at a time, dropping each from the list only
     * after the server accepts it. It starts disabled until JarSelectionListener sees a selection.
     */
    private class DeleteJarAction extends AbstractAction
    {
        public DeleteJarAction()
        {
            super("Delete Jars");
            setEnabled(false);
        }
        
        public void actionPerformed(ActionEvent e_)
        {
            Console console = Console.getInstance();
            ConnectionManager conMgr = ConnectionManager.getInstance();
            ServerContext serverCtx = conMgr.getServerContext();
            
            if (JOptionPane.showConfirmDialog(
                    console.getMainWindow(),
                    "Delete the selected files?",
                    "Delete Files",
                    JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
            {
                return;
            }

            int selectedIndices[] = jarsList_.getSelectedIndices();
            boolean failed = false;
            // loadApplicationDetails installs a DefaultComboBoxModel, which is why the cast holds
            // and why entries can be removed in place.
            DefaultComboBoxModel listModel = (DefaultComboBoxModel)jarsList_.getModel();
                    
            try
            {
                IApplicationsManager appsMgr = (IApplicationsManager)serverCtx.getCommandProxy(
                    "netstart",
                    "apps_admin");
                    
                // Walk backwards so removing an entry keeps the remaining indices valid
                for (int i = selectedIndices.length - 1; i >= 0; --i)
                {                    
                    String jarName = (String)listModel.getElementAt(selectedIndices[i]);
                
                    int errCode = appsMgr.removeApplicationJarFile(appId_, jarName);
                    // A return code of 2 stops the loop. Jars already removed stay gone, and the
                    // earlier-indexed selections are left untouched. Example: with selection [1,
                    // 3, 4], index 4 is removed, and if 3 then returns 2, index 1 is never tried.
                    if (errCode == 2)
                    {
                        console.error("Failed to remove jar file " + jarName);
                        failed = true;
                        break;
                    }
                    
                    listModel.removeElementAt(selectedIndices[i]);
                }
                
                if (!failed)
                    console.success("Jar files removed");
            }
            catch (IOException ioe)
            {
                conMgr.disconnect();
                console.error("Communication error");
            }
            catch (Throwable t)
            {
                conMgr.disconnect();
                console.error("Unexpected error");
            }            
        }
    }
	
    /**
     * Wraps an IOException raised while reading a local file. This lets uploadJarFile treat that
     * read failure separately from server communication errors, which reach run() as plain
     * IOExceptions.
     */
    private class JarReadException extends Exception
    {        
        public JarReadException(Throwable source_)
        {
            super(source_);
        }
    }
    
    /**
     * The body of the uploader thread. errorFlag_ is written on this thread and read on the Swing
     * thread after the dialog closes, which is why its accessors are synchronized.
     */
    private class JarFilesUploadRunnable implements Runnable
    {
        private FileProxy selFiles_[];
        private IProgressDialog progressDialog_;
        private boolean errorFlag_;
        
        public JarFilesUploadRunnable(
            FileProxy selFiles_[],
            IProgressDialog progressDialog_)
        {
            this.selFiles_ = selFiles_;
            this.progressDialog_ = progressDialog_;
        }
        
        public synchronized void setErrorFlag()
        {
            this.errorFlag_ = true;
        }
        
        public synchronized boolean getErrorFlag()
        {
            return errorFlag_;
        }
        
        public void run()
        {
            try
            {
                // Stops at the first cancellation or the first file whose upload returns false;
                // later files are not sent.
                for (int ii = 0; ii < selFiles_.length; ++ii)
                {
                    if (progressDialog_.isCancelled())
                        break;
                    
                    FileProxy file = selFiles_[ii];
                    
                    progressDialog_.setFileName(file.getName());
                    if (!uploadJarFile(file, progressDialog_))
                    {
                        break;
                    }
                }
            }
            catch (IOException ioe)
            {
                // Thrown failures disconnect through ConsoleCriticalErrorUpdater, while per-file
                // failures reported inside uploadJarFile use showError and keep the connection.
                setErrorFlag();
                showCriticalError("Communication error");
            }
            catch (Throwable t)
            {
                setErrorFlag();
                showCriticalError("Unexpected error");
            }
            finally
            {
                // Closing the dialog in finally ensures it goes away whether the loop finished,
                // broke early or threw.
                progressDialog_.dispose();
            }
        }
        
        /**
         * Asks the server's uploader factory for an uploader bound to this application and file
         * name, streams the file, and calls finishUpload after the last chunk. It returns false on
         * a null uploader, a cancel or a local read error, so run() stops. A server refusal in
         * finishUpload sets the error flag but still returns true.
         */
        private boolean uploadJarFile(
            FileProxy file_,
            IProgressDialog progressDialog_) throws IOException, ClassNotFoundException, RemoteObjectNotFoundException
        {
            IUploaderFactory uploaderFactory = (IUploaderFactory)ConnectionManager.getInstance().getServerContext().getFactoryProxy(
                "netstart",
                "uploader");
            
            IUpload upload = uploaderFactory.createUploader(appId_, file_.getName());
            if (upload == null)
            {
                showError("Unable to upload file " + file_.getName());
                setErrorFlag();
                return false;
            }
            
            InputStream is = null;
            try
            {
                is = file_.getInputStream();
                
                byte dataChunk[] = new byte[1024];
                // Only this first read goes through readBytes, so an IOException here becomes a
                // JarReadException; reads inside the loop call is.read directly, so their
                // IOException reaches run() as a communication error.
                int nread = readBytes(is, dataChunk);                
                
                // For an empty file the first read returns -1, so the loop never runs,
                // finishUpload is not called, and the method returns true.
                while (nread > 0)
                {
                    if (progressDialog_.isCancelled())
                    {
                        upload.cancelUpload();
                        return false;
                    }
                    
                    // A full buffer is sent as is, and a short read is copied into an exactly
                    // sized array so the server gets only the bytes read. Example: a 2500-byte
                    // file goes as 1024, 1024, then a 452-byte copy.
                    if (dataChunk.length == nread)
                    {
                        upload.upload(dataChunk);
                    }
                    else
                    {
                        byte sendChunk[] = new byte[nread];
                        System.arraycopy(dataChunk, 0, sendChunk, 0, nread);
                        upload.upload(sendChunk);
                    }
                    
                    // Progress advances by the bytes just sent, matching the dialog total that
                    // AddJarAction summed from the file lengths.
                    progressDialog_.increment(nread);
                    nread = is.read(dataChunk);
                    // finishUpload runs once, right after the chunk that reached end of stream,
                    // and the loop then exits because nread is no longer positive.
                    if (nread <= 0)
                    {
                        if (!upload.finishUpload(null))
                        {
                            showError("Failed to upload file due to a server error: " + file_.getName());
                            setErrorFlag();
                        }
                    }
                }
            }
            catch (JarReadException jre)
            {
                upload.cancelUpload();
                showError("Failed to read the jar file");
                setErrorFlag();
                return false;
            }
            finally
            {
                // On every exit path, including cancel and errors, the stream is closed with any
                // close error ignored, and the server-side uploader session is removed.
                if (is != null)
                {
                    try
                    {
                        is.close();
                    }
                    catch (IOException ioe) { }
                }
                
                ((ISessionCommand)upload).remove();
            }
            
            return true;
        }
        
        /**
         * Callers run on the uploader thread, so the disconnect and message are posted to the
         * Swing event thread with invokeLater.
         */
        private void showCriticalError(String errorMsg_)
        {
            SwingUtilities.invokeLater(new ConsoleCriticalErrorUpdater(errorMsg_));
        }
        
        /**
         * Posts the message to the Swing event thread like showCriticalError, but keeps the
         * connection open.
         */
        private void showError(String errorMsg_)
        {
            SwingUtilities.invokeLater(new ConsoleErrorUpdater(errorMsg_));
        }
        
        private class ConsoleCriticalErrorUpdater implements Runnable
        {
            private String msg_;
            
            public ConsoleCriticalErrorUpdater(String msg_)
            {
                this.msg_ = msg_;
            }
            
            public void run()
            {
                Console console = Console.getInstance();
                ConnectionManager conMgr = ConnectionManager.getInstance();
                
                conMgr.disconnect();
                console.error(msg_);
            }
        }
        
        private class ConsoleErrorUpdater implements Runnable
        {
            private String msg_;
            
            public ConsoleErrorUpdater(String msg_)
            {
                this.msg_ = msg_;
            }
            
            public void run()
            {
                Console console = Console.getInstance();                
                console.error(msg_);
            }
        }
    }
    
    /**
     * Being static, one chooser is shared by all instances of this panel. It is set up once to
     * allow multiple selection and to offer only the jar/zip filter, with no all-files choice.
     */
    private static final JSecureFileChooser fileChooser_ = new JSecureFileChooser();
    
    static
    {
        fileChooser_.setMultiSelectionEnabled(true);
        fileChooser_.setAcceptAllFileFilterUsed(false);
            
        fileChooser_.setFilterExtensions(
            new String[] { "jar", "zip" });        
    }
        
	/**
	 * Identifies the application that every server call in this panel targets; it is set once in
	 * the constructor.
	 */
	private IHostedApplicationID appId_;
    
    private JTextField appNameField_;
    private JTextField description_;
    private JTextField timestamp_;
    
    private JList jarsList_;
    
    /**
     * Kept as a field so JarSelectionListener can enable or disable it as the selection changes.
     */
    private Action removeJarAction_;
    
    public EditApplicationPanel(IHostedApplicationID appId_)
	{
		this.appId_ = appId_;
	}    
	
	/**
	 * Creates every field component as a side effect, so init() and setFocus() depend on it having
	 * run.
	 */
	public JComponent build()
	{
		JPanel panel = new JPanel(SwingLayout.createVerticalBorderLayout());
		panel.add(buildUserPanel(), BorderLayout.CENTER);
		panel.add(buildButtonSection(), BorderLayout.SOUTH);
        
		return panel;        
	}
    
    public void init()
    {
        appNameField_.setText(appId_.getName());
        // Shows day, month, year and 24-hour time, formatted in the JVM's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        // The timestamp is in seconds
        long ts = appId_.getTimestamp();
        // Date expects milliseconds, so a timestamp of 60 becomes 60000 ms, one minute after the
        // epoch.
        timestamp_.setText(sdf.format(new Date(ts * 1000)));
        
        loadApplicationDetails();        
    }
	
	public void setFocus()
	{
		jarsList_.requestFocusInWindow();
	}
    
    /**
     * Fetches the application's description and jar names from the server. A null result is
     * reported and leaves the fields unchanged; otherwise the description is overwritten and a new
     * list model replaces the old one.
     */
    private void loadApplicationDetails()
    {
        Console console = Console.getInstance();
        ConnectionManager conMgr = ConnectionManager.getInstance();
        ServerContext serverCtx = conMgr.getServerContext();
        
        try
        {
            IApplicationsManager appsMgr = (IApplicationsManager)serverCtx.getCommandProxy(
                "netstart", 
                "apps_admin");
            
            IApplicationDetails details = appsMgr.getApplicationDetails(appId_);
            if (details == null)
            {
                console.error("Failed to load the application data");
                return;
            }
            
            description_.setText(details.getDescription());
            
            String files[] = details.getJarFiles();
            DefaultComboBoxModel listModel = new DefaultComboBoxModel(files);            
            jarsList_.setModel(listModel);
        }
        catch (IOException ioe)
        {
            conMgr.disconnect();
            console.error("Communication error");
        }
        catch (Throwable t)
        {
            conMgr.disconnect();
            console.error("Unexpected error");
        }
    }
    
    /**
     * Each row puts a label with RELATIVE width and then a field with REMAINDER width, which ends
     * the row. Only the last row has weighty 1 and fill BOTH, so the scrolled jar list takes all
     * the extra vertical space.
     */
    private JComponent buildUserPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(SwingLayout.createTitledBorder("Edit Application"));
        
        GridBagConstraints cons = new GridBagConstraints();
        
        Insets seIns = SwingLayout.SE_INSETS;
        Insets soIns = SwingLayout.SOUTH_INSETS;
        Insets eaIns = SwingLayout.EAST_INSETS;
        Insets enIns = SwingLayout.EMPTY_INSETS;
        
        cons.anchor = GridBagConstraints.NORTHWEST;
        cons.fill = GridBagConstraints.HORIZONTAL;
        cons.weighty = 0;
        cons.weightx = 0;
        cons.gridwidth = GridBagConstraints.RELATIVE;
        cons.insets = seIns;
        
        JLabel label = new JLabel("Application Name:", JLabel.LEFT);
        panel.add(label, cons);
        
        appNameField_ = new JTextField();
        appNameField_.setEditable(false);
        cons.weightx = 1;
        cons.gridwidth = GridBagConstraints.REMAINDER;
        cons.insets = soIns;
        panel.add(appNameField_, cons);
        
        cons.weightx = 0;
        cons.gridwidth = GridBagConstraints.RELATIVE;
        cons.insets = seIns;
        
        label = new JLabel("Timestamp:", JLabel.LEFT);
        panel.add(label, cons);
        
        timestamp_ = new JTextField();
        timestamp_.setEditable(false);
        appNameField_.setEditable(false);
        cons.weightx = 1;
        cons.gridwidth = GridBagConstraints.REMAINDER;
        cons.insets = soIns;
        panel.add(timestamp_, cons);
        
        cons.weightx = 0;
        cons.gridwidth = GridBagConstraints.RELATIVE;
        cons.insets = seIns;
        
        label = new JLabel("Description:", JLabel.LEFT);
        panel.add(label, cons);
        
        description_ = new JTextField();
        cons.weightx = 1;
        cons.gridwidth = GridBagConstraints.REMAINDER;
        cons.insets = soIns;
        panel.add(description_, cons);
        
        cons.weightx = 0;
        cons.weighty = 1;
        cons.gridwidth = GridBagConstraints.RELATIVE;
        cons.insets = eaIns;
        
        label = new JLabel("Classpath:", JLabel.LEFT);
        panel.add(label, cons);
        
        jarsList_ = new JList();
		jarsList_.addListSelectionListener(new JarSelectionListener());
        
		JScrollPane scroll = new JScrollPane();
		scroll.setViewportView(jarsList_);
        
        cons.weightx = 1;
		cons.fill = GridBagConstraints.BOTH;
		cons.gridwidth = GridBagConstraints.REMAINDER;
		cons.insets = enIns;
		panel.add(scroll, cons);
        
        return panel;
    }
    
    /**
     * Refresh sits alone on the left, and the glue pushes Save, Add Jar, Delete Jars and Remove to
     * the right edge. The delete-jar action is stored for JarSelectionListener before it is
     * wrapped in a button.
     */
    private JComponent buildButtonSection()
    {
        Box box = Box.createHorizontalBox();
        
        box.add(new JButton(new RefreshAction()));
        box.add(Box.createHorizontalGlue());
		
        box.add(new JButton(new SaveAction()));
        box.add(SwingLayout.createHorizontalStrut());
        
        box.add(new JButton(new AddJarAction()));
        box.add(SwingLayout.createHorizontalStrut());
        
        removeJarAction_ = new DeleteJarAction();
        box.add(new JButton(removeJarAction_));
        
        box.add(SwingLayout.createHorizontalStrut());
        box.add(new JButton(new DeleteApplicationAction()));
        
        return box;
    }
    
    /**
     * Returns the number of bytes read, or -1 at end of stream, and turns an IOException into a
     * JarReadException so the caller can cancel the upload and report a local read failure.
     */
    private int readBytes(
        InputStream is_,
        byte buf_[]) throws JarReadException
    {
        try
        {
            return is_.read(buf_);
        }
        catch (IOException ioe)
        {
            throw new JarReadException(ioe);
        }
    }
}
