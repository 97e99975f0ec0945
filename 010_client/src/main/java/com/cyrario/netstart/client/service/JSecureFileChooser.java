/*
 * Shows open and save dialogs inside doPrivileged and returns the chosen files only as FileProxy
 * objects, so callers reach a file's name, length and streams only through methods that each run
 * their own privileged step. The setters record options that buildFileChooser applies to a fresh
 * JFileChooser for every dialog. The directory the user last browsed is kept in currentDirectory_
 * and reused by the next dialog. Open yields read proxies whose input stream opens the file; save
 * yields write proxies whose output stream opens the file and counts bytes against
 * FileProxy.MAX_FILE_LENGTH. A cancelled dialog yields null.
 */
package com.cyrario.netstart.client.service;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class JSecureFileChooser {

    /**
     * Both flags default to false, so dialogs allow single selection and hide the accept-all
     * filter unless the caller enables them.
     */
    private boolean multiSelectionEnabled_;
    
    private boolean acceptAllFileFilterUsed_;
    
    /**
     * A bare file name, resolved against currentDirectory_ when a dialog opens.
     */
    private String  selectedFile_;
    
    private String[]  extensions_;
    
    /**
     * Starts as null, which JFileChooser treats as the user's default directory.
     */
    private File      currentDirectory_;
    
    
    public void setFilterExtensions(String[] extensions) {
        // The array is copied so later changes to the caller's array do not alter the filters. A
        // null argument throws NullPointerException at extensions.length.
        extensions_ = new String[extensions.length];
        System.arraycopy(extensions, 0, extensions_, 0, extensions_.length);
    }
    
    public void setMultiSelectionEnabled(boolean selectionEnabled) {
        multiSelectionEnabled_ = selectionEnabled;
    }
    
    public boolean isMultiSelectionEnabled() {
        return multiSelectionEnabled_;
    }
    
    public void setAcceptAllFileFilterUsed(boolean filterUsed) {
        acceptAllFileFilterUsed_ = filterUsed;
    }
    
    public boolean isAcceptAllFileFilterUsed() {
        return acceptAllFileFilterUsed_;
    }
    
    public void setSelectedFile(String fileStr) {
        selectedFile_ = fileStr;
    }
    
    public String getSelectedFile() {
        return selectedFile_;
    }
    
    /**
     * Builds a new chooser for every dialog, so option changes between calls always take effect.
     */
    private JFileChooser buildFileChooser() {
        JFileChooser fileChooser = new JFileChooser() {
            // The dialog's layout and paint may run in an event posted by the hosted code, under
            // its permissions, so the names and icons of the files are read privileged.
            public String getName(File f) {
                return AccessController.doPrivileged((PrivilegedAction<String>) () -> super.getName(f));
            }

            public Icon getIcon(File f) {
                return AccessController.doPrivileged((PrivilegedAction<Icon>) () -> super.getIcon(f));
            }
        };

        fileChooser.setAcceptAllFileFilterUsed( acceptAllFileFilterUsed_ );
        fileChooser.setMultiSelectionEnabled( multiSelectionEnabled_ );
        
        // One filter per extension. The length check guarantees the list is non-empty before
        // filters[0] is chosen as the active filter.
        if ( extensions_ != null && extensions_.length > 0 ) {
            for (int i = 0; i < extensions_.length; i++) {
                fileChooser.addChoosableFileFilter(
                        new ExtensionFileFilter( extensions_[i]));
            }
            FileFilter[] filters = fileChooser.getChoosableFileFilters();
            fileChooser.setFileFilter(filters[0]);
        }
        
        return fileChooser;
    }
    
    public FileProxy[] showOpenDialog(Component parent) {
        OpenPrivilegedAction  pa = new OpenPrivilegedAction( parent );
        
        // doPrivileged checks the dialog's file access against this class's own permissions rather
        // than those of the code that called it.
        Object res = AccessController.doPrivileged(pa);
        
        // null when the user cancelled, otherwise one FileReadProxy per chosen file.
        return (FileProxy[]) res;
    }

    public FileProxy[] showSaveDialog(Component parent) {
        SavePrivilegedAction  pa = new SavePrivilegedAction(parent);
        
        Object res = AccessController.doPrivileged(pa);
        
        // null when the user cancelled, otherwise one FileWriteProxy per chosen file.
        return (FileProxy[]) res;
    }
    
    private class OpenPrivilegedAction implements PrivilegedAction {

        private Component parent_;
        
        public OpenPrivilegedAction(Component parent) {
            parent_ = parent;
        }
        
        /* (non-Javadoc)
         * @see java.security.PrivilegedAction#run()
         */
        public Object run() {
            JFileChooser  fileChooser = buildFileChooser();
            // new File(null, name) is the same as new File(name), so a preset name also works
            // before any directory has been remembered.
            fileChooser.setCurrentDirectory( currentDirectory_ );
            if ( selectedFile_ != null ) {
               fileChooser.setSelectedFile( new File( currentDirectory_, selectedFile_ ));
            }
            int res = fileChooser.showOpenDialog( parent_ );
           
            // The directory is saved even on cancel, so the next dialog reopens where the user
            // left off.
            currentDirectory_ = fileChooser.getCurrentDirectory();
            if ( res != JFileChooser.APPROVE_OPTION ) {
                return null;
            }
            
            File[]  files;
            
            if ( multiSelectionEnabled_ ) {
                files = fileChooser.getSelectedFiles();
            }
            else {
                // In single-selection mode the one file is wrapped in a one-element array, so both
                // modes return the same shape.
                File file = fileChooser.getSelectedFile();
                files = new File[1];
                files[0] = file;
            }
            
            FileReadProxy[] proxies = new FileReadProxy[files.length]; 
            for (int i = 0; i < files.length; i++) {
                proxies[i] = new FileReadProxy( files[i] );
            }
            
            return proxies;
        }        
    }
 
    private class SavePrivilegedAction implements PrivilegedAction {

        private Component parent_;
        
        public  SavePrivilegedAction(Component parent) {
            parent_ = parent;
        }
        
        /* (non-Javadoc)
         * @see java.security.PrivilegedAction#run()
         */
        public Object run() {
            JFileChooser  fileChooser = buildFileChooser();
            fileChooser.setCurrentDirectory( currentDirectory_ );
            if ( selectedFile_ != null ) {
               fileChooser.setSelectedFile( new File( currentDirectory_, selectedFile_ ));
            }
            int res = fileChooser.showSaveDialog( parent_ );
            
            // Saved before the cancel check, like the open dialog, so the browsed directory is
            // kept either way.
            currentDirectory_ = fileChooser.getCurrentDirectory();
            if ( res != JFileChooser.APPROVE_OPTION ) {
                return null;
            }
            
            File[]  files;
            
            if ( multiSelectionEnabled_ ) {
                files = fileChooser.getSelectedFiles();
            }
            else {
                File file = fileChooser.getSelectedFile();
                files = new File[1];
                files[0] = file;
            }
           
            FileWriteProxy[] proxies = new FileWriteProxy[files.length]; 
            for (int i = 0; i < files.length; i++) {
                proxies[i] = new FileWriteProxy( files[i] );
            }
            
            return proxies;
        }        
    }
    
    static class FileReadProxy implements FileProxy {

        private File file_;
        
        public FileReadProxy(File file) {
            file_ = file;
        }
        
        /* (non-Javadoc)
         * @see com.cyrario.netstart.client.service.FileProxy#getName()
         */
        public String getName() {
            
            // Each accessor wraps its own privileged step, so a caller without file permissions
            // can still use the proxy it was handed.
            return (String ) AccessController.doPrivileged( new GetFileName( file_ ));
        }

        /* (non-Javadoc)
         * @see com.cyrario.netstart.client.service.FileProxy#getInputStream()
         */
        public InputStream getInputStream() throws IOException {
            return (InputStream ) AccessController.doPrivileged(
                    new GetInputStream( file_ ));
        }

        /* (non-Javadoc)
         * @see com.cyrario.netstart.client.service.FileProxy#getOutputStream()
         */
        public OutputStream getOutputStream() throws IOException {
           return null;
        }
        
        public long getLength() {
            // PrivilegedAction returns Object, so the length comes back as a Long and is unboxed
            // here. File.length gives 0 for a missing file.
            return ((Long ) 
                    AccessController.doPrivileged( new GetFileLength( file_ ))).longValue();
        }
        
        private class GetInputStream implements PrivilegedAction {

            private File file_;
            
            public GetInputStream(File file) {
                this.file_ = file;
            }

            /* (non-Javadoc)
             * @see java.security.PrivilegedAction#run()
             */
            public Object run() {
                try {
                    return new FileInputStream( file_ );
                } 
               catch (IOException ioe) {
                    return null;
                }
            }
        }
    }
    
    private static class FileWriteProxy implements FileProxy {

        private File file_;
        
        public FileWriteProxy(File file) {
            file_ = file;
        }
        
        /* (non-Javadoc)
         * @see com.cyrario.netstart.client.service.FileProxy#getName()
         */
        public String getName() {
            
            return (String ) AccessController.doPrivileged( new GetFileName( file_ ));
        }

        /* (non-Javadoc)
         * @see com.cyrario.netstart.client.service.FileProxy#getInputStream()
         */
        public InputStream getInputStream() throws IOException {
            return null;
        }

        /* (non-Javadoc)
         * @see com.cyrario.netstart.client.service.FileProxy#getOutputStream()
         */
        public OutputStream getOutputStream() throws IOException {
            // Every call opens the file again and starts a new byte count at zero. Opening with
            // FileOutputStream truncates an existing file.
            return new LimitLengthOutputStream();
        }
        
        public long getLength() {
            // Reads the length currently on disk, which is not affected by bytes still buffered in
            // an open stream.
            return ((Long ) 
                  AccessController.doPrivileged( new GetFileLength( file_ ))).longValue();
        }
        
        private class GetOutputStream implements PrivilegedAction {

            private File file_;
            
            public GetOutputStream(File file) {
                this.file_ = file;
            }
            
            /* (non-Javadoc)
             * @see java.security.PrivilegedAction#run()
             */
            public Object run() {
                try {
                    return new FileOutputStream( file_ );
                }
               catch (IOException ioe) {
                 // A file that cannot be opened yields the exception, which the caller throws.
                 return ioe;
                }
            }
        }
        
        // Output stream that refuses to write past MAX_FILE_LENGTH bytes
        private class LimitLengthOutputStream extends OutputStream {

            /**
             * Number of bytes accepted so far. Each write checks the new total before writing, so
             * a rejected write leaves both the count and the file unchanged.
             */
            private long crtSize_;
            private OutputStream  output_;
            
            public LimitLengthOutputStream() throws IOException {
                Object output = AccessController.doPrivileged( new GetOutputStream( file_ ));
                // run cannot throw a checked exception, so an opening failure arrives as a
                // returned object and is rethrown here, making getOutputStream throw it.
                if (output instanceof IOException) {
                    throw (IOException) output;
                }
                output_ = (OutputStream ) output;
            }
            
            /* (non-Javadoc)
             * @see java.io.OutputStream#write(int)
             */
            public void write(int b) throws IOException {
                long sz = crtSize_ + 1;
                
                // One byte at a time, the limit lets the byte that brings the total to exactly
                // 4,294,967,296 through and rejects the next one.
                if ( sz > MAX_FILE_LENGTH) {
                    throw new IOException("File exceeds maximam allowed length");
                }
                crtSize_ = sz; 
                output_.write( b );
            }

            /* (non-Javadoc)
             * @see java.io.OutputStream#write(byte[])
             */
            public void write(byte[] b) throws IOException {
                // Example: with 4,294,967,290 bytes already written, a 10-byte array gives
                // 4,294,967,300, which exceeds the limit, so nothing is written.
                long sz = crtSize_ + b.length;
                
                if ( sz > MAX_FILE_LENGTH) {
                    throw new IOException("File exceeds maximam allowed length");
                }
                crtSize_ = sz;
                output_.write( b );
            }
            
            /* (non-Javadoc)
             * @see java.io.OutputStream#write(byte[], int, int)
             */
            public void write(byte[] b, int off, int len) throws IOException {
                // Without this check a negative len would lower crtSize_ and open room past the
                // limit.
                if ( len < 0 ) {
                    // reject a negative length parameter
                    throw new IOException();
                }

                // Only len is counted, not the array's full length, since only those bytes are
                // written.
                long sz = crtSize_ + len;
                if ( sz > MAX_FILE_LENGTH) {
                    throw new IOException("File exceeds maximam allowed length");
                }
                crtSize_ = sz;
                output_.write( b, off, len );
            }
            
            public void flush() throws IOException {
                output_.flush();
            }
            
            public void close() throws IOException {
                output_.close();
            }
        }
    }

    /**
     * Used by both proxy types so that reading a name also runs with this class's permissions.
     */
    private static class GetFileName implements PrivilegedAction {

        private File file_;
        
        public GetFileName(File file) {
            file_ = file;
        }
        
        /* (non-Javadoc)
         * @see java.security.PrivilegedAction#run()
         */
        public Object run() {
            return file_.getName();
        }
    
    }

    private static class GetFileLength implements PrivilegedAction {

        private File file_;
        
        public GetFileLength(File file) {
            file_ = file;
        }
        
        /* (non-Javadoc)
         * @see java.security.PrivilegedAction#run()
         */
        public Object run() {
            return new Long( file_.length());
        }
    
    }
    
    private class ExtensionFileFilter extends FileFilter {
 
        private String dotExt_;
      
        private String descr_;
  
        /**
         * Char plus String concatenates, so "txt" gives ".txt" to match and "*.txt" to show.
         */
        public ExtensionFileFilter(String extension) {
            dotExt_ = '.' + extension;
            descr_  = "*." + extension;
        }
        
        // Accept all directories and all files with the filter's extension.
        /* (non-Javadoc)
         * @see javax.swing.filechooser.FileFilter#accept(java.io.File)
         */
        public boolean accept(File f) {
            // Directories always pass so the user can still navigate into them.
            if (f.isDirectory()) {
                return true;
            }
  
            // The match is case-sensitive: with ".txt", "a.txt" passes but "a.TXT" and a file
            // named "txt" do not.
            return f.getName().endsWith(dotExt_);
        }
  
        // The description of this filter
        /* (non-Javadoc)
         * @see javax.swing.filechooser.FileFilter#getDescription()
         */
        public String getDescription() {
            return descr_;
        }
    }
}
