package com.cyrario.netstart.interfaces;

import java.io.IOException;

/**
 * Remote class loader of hosted applications. Classes and resources are sent
 * back through the client's ILoadBatchCallback and IStreamHandler.
 */
public interface IClassLoader {

    IRunningApplication getRunningApplication(String shortName) throws IOException;

    boolean loadClassBatch(int applicationID, String className) throws IOException;

    boolean streamResource(int applicationID, int seqOrErrorCode, String resourceId) throws IOException;

    void streamClass(int applicationID, int seqOrErrorCode, String className) throws IOException;
}
