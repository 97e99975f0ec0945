package com.cyrario.netstart.interfaces;

import java.io.IOException;

/**
 * Creates {@link IUpload} objects used to upload a Jar file for a hosted
 * application.
 */
public interface IUploaderFactory {
    /**
     * Each call yields an uploader for one jar file of one application.
     */
    public IUpload createUploader(IHostedApplicationID applicationID, String jarFileName) throws IOException;
}
