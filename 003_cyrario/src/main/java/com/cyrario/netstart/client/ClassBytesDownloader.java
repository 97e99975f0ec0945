/*
 * Collects a zlib-compressed class file that arrives in chunks through the stream callbacks,
 * inflates it at end of stream, and hands it to a thread blocked in getClassBytes. Completion and
 * failure both set the finished flag and wake the waiter. On failure the bytes stay null.
 */
package com.cyrario.netstart.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

class ClassBytesDownloader implements IResourceStream {
  public ClassBytesDownloader() {
  }

  /**
   * The write(byte[]) inherited from OutputStream declares IOException, hence the catch. Must not
   * be called after endOfStream, which releases the buffer.
   */
  public void newData(byte[] bytes) {
    try {
      deflatedBytesBuffer_.write(bytes);
    } catch (IOException ex) {
      terminateWithError();
      return;
    }
  }

  public void endOfStream() {
    // false means the input carries the zlib header and checksum, not raw deflate data.
    Inflater inflater = new Inflater(false);
    inflater.setInput(deflatedBytesBuffer_.toByteArray());
    deflatedBytesBuffer_ = null;
    try {
      byte[] unzipBuffer = new byte[INFLATE_BUFFER_SIZE];
      ByteArrayOutputStream classBytesOutputStream = new ByteArrayOutputStream();
      // Each pass fills at most 2048 bytes, so a 3000-byte class takes passes of 2048 and 952, and
      // then inflate returns 0 and the loop ends.
      for (int inflated = inflater.inflate(unzipBuffer); inflated > 0; inflated = inflater.inflate(unzipBuffer)) {
        classBytesOutputStream.write(unzipBuffer, 0, inflated);
      }
      putClassBytes(classBytesOutputStream.toByteArray());
    } catch (DataFormatException ex) {
      terminateWithError();
    } finally {
      inflater.end();
    }
  }

  public synchronized void streamError() {
    terminateWithError();
  }

  private synchronized void putClassBytes(byte[] classBytes) {
    downloadFinished_ = true;
    classBytes_ = classBytes;
    notify();
  }

  /**
   * Returns at once if finished, otherwise waits for one notify from putClassBytes or
   * terminateWithError. A null result means the download failed or the wait was interrupted.
   */
  public synchronized byte[] getClassBytes() {
    if (downloadFinished_) {
      return classBytes_;
    }
    try {
      wait();
    } catch (InterruptedException ex) {
    }
    return classBytes_;
  }

  private synchronized void terminateWithError() {
    downloadFinished_ = true;
    notify();
  }

  private ByteArrayOutputStream deflatedBytesBuffer_ = new ByteArrayOutputStream(READ_BUFFER_SIZE);

  private byte[] classBytes_;
  private boolean downloadFinished_;

  private static final int READ_BUFFER_SIZE   = 1024;
  private static final int INFLATE_BUFFER_SIZE   = READ_BUFFER_SIZE * 2;
}
