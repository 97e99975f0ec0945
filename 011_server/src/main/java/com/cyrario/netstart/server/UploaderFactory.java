/*
 * Creates uploaders by passing the hosted application id and relative path to the
 * ApplicationManager singleton; the factory keeps no state of its own.
 */
package com.cyrario.netstart.server;

import com.cyrario.netstart.interfaces.IHostedApplicationID;
import com.cyrario.netstart.interfaces.IUpload;
import com.cyrario.netstart.interfaces.IUploaderFactory;

public class UploaderFactory implements IUploaderFactory
{
    public UploaderFactory()
    {
    }

    public IUpload createUploader(IHostedApplicationID id, String relativePathAndFileName)
    {
        return ApplicationManager.getInstance().createUploader(id,relativePathAndFileName);
    }
}
