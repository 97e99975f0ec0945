/*
 * Streams uploaded bytes into a temporary file beside the target, then renames it onto the target
 * when the upload finishes. All public methods are synchronized and share errorFlag_; once it is
 * set, later writes do nothing and finishing returns false. Callers send chunks with upload and
 * then call finishUpload or cancelUpload. destroy closes the stream and deletes the temporary
 * file.
 */
package com.cyrario.netstart.server;

import com.cyrario.iris.server.IDynamicCommand;
import com.cyrario.netstart.interfaces.IUpload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Uploader implements IUpload,IDynamicCommand
{
    private File uploadFile_;
    private File tempFile_;
    private boolean errorFlag_;
    private OutputStream out_;
        
    public Uploader(File target) throws IOException
    {
        uploadFile_ = target;
        File dir=uploadFile_.getParentFile();
        // A target named report.txt gets a temporary name such as report.txt.<currentTimeMillis>.
        String name=uploadFile_.getName()+"."+System.currentTimeMillis();
        tempFile_=new File(dir,name);
        out_=new FileOutputStream(tempFile_);
    }
    
    public synchronized boolean cancelUpload()
    {
        closeStream();
        if(errorFlag_)
           return false;
        // If an earlier error was recorded, cancelling returns false without deleting the
        // temporary file.
        errorFlag_=!tempFile_.delete();
        return !errorFlag_;
    }

    public synchronized boolean finishUpload(byte[] buffer)
    {
        if(buffer!=null)
           upload(buffer);
        // out_ is null once the stream has been closed, so a second finish returns false instead
        // of renaming again.
        if(errorFlag_ || out_==null)
           return false;
        closeStream();
        if(errorFlag_)
           return false;
        errorFlag_=!tempFile_.renameTo(uploadFile_);
        return !errorFlag_;
    }
    
    public synchronized void upload(byte[] buffer)
    {
        if(errorFlag_ || out_==null)
            return;
        writeBuffer(buffer);
    }
        
    private synchronized void writeBuffer(byte[] buffer)
    {
        try
        {
           out_.write(buffer);
        }
        catch (IOException e)
        {
            errorFlag_=true;
            closeStream();
        }
    }
        
    private synchronized void closeStream()
    {
        if(out_==null)
           return;
        try
        {
            out_.close();
            // out_ is cleared only after a successful close, so a failed close leaves it set.
            out_=null;
        }
        catch (IOException e)
        {
            errorFlag_=true;
        }
    }

    public synchronized void destroy()
    {
        if(out_!=null)
            closeStream();
        tempFile_.delete();
    }
}
