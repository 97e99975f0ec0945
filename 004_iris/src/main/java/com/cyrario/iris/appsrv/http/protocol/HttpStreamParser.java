/*
 * Reads HTTP requests and multipart bodies from one input stream through a single growable byte
 * buffer. Bytes from readPos_ up to writePos_ have been read from the stream but not yet consumed.
 * nextRequest uses readLine to parse the request line and headers, noting any multipart boundary.
 * getNextItem then walks the parts, and each part's ItemStream hands out body bytes up to the
 * separator. Lines, items and item data all consume the same buffer, so items must be read in
 * order; nextRequest drains whatever the previous request left.
 */
package com.cyrario.iris.appsrv.http.protocol;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.StringTokenizer;

public class HttpStreamParser {
    private static final byte CR = 13;
    private static final byte LF = 10;
    private static final int INITIAL_BUFFER_SIZE = 1024;
    /**
     * findCRLF throws IOException once the filled part of the buffer reaches this size while
     * looking for a line end, which bounds how long one line can be.
     */
    private static final int MAX_BUFFER_SIZE = 2048;
    private static final int INCREASE_BUFFER_AMOUNT = 128;
    private InputStream input_;
    private HttpRequest request_;
    private String url_;
    private byte[] buffer_;
    private int readPos_;
    private int writePos_;
    private byte[] separator_;
    private String endOfData;
    private PostedItem crtItem;
    /**
     * True whenever no multipart body is pending, so getNextItem returns null at once. It is set
     * false when a boundary header is seen and back to true at the closing separator.
     */
    private boolean lastRequestItemRead = true;
    private String dataItemName_;
    private String fileName_;

    public HttpStreamParser(InputStream input) {
        this.input_ = input;
        this.buffer_ = new byte[INITIAL_BUFFER_SIZE];
        this.request_ = new HttpRequest(this);
    }

    /**
     * Drains unread posted items of the previous request first, so the stream sits at the next
     * request line. Header lines after the request line are not stored; a multipart Content-Type
     * gives the boundary that separates and ends the posted items.
     */
    public HttpRequest nextRequest() throws IOException {
        this.consumePreviousRequest();
        this.request_.reset();
        this.separator_ = null;
        String line = this.readLine();
        this.parseRequestLine(line);
        // Later header lines are read only to find the boundary; the loop stops at the empty line
        // that ends the headers.
        for(line = this.readLine(); line != null && line.length() != 0; line = this.readLine()) {
            int posBoundary = line.indexOf("boundary=");
            if (line.toLowerCase().startsWith("content-type: multipart/") && posBoundary > 0) {
                // For Content-Type: multipart/form-data; boundary=XYZ, skipping the 9 characters
                // of boundary= gives endOfData --XYZ-- and separator_ --XYZ.
                this.endOfData = "--" + line.substring(posBoundary + 9) + "--";
                this.separator_ = this.endOfData.substring(0, this.endOfData.length() - 2).getBytes();
                this.lastRequestItemRead = false;
            }
        }
        return this.request_;
    }

    private void consumePreviousRequest() throws IOException {
        while(this.getNextItem() != null) {
        }

    }

    /**
     * First drains the current item's unread data, which leaves the stream at a separator line. If
     * that line is endOfData, the body is finished. Otherwise the next line is the part's
     * disposition, which supplies name and filename, and the rest of the part's headers are
     * skipped up to the data.
     */
    public IPostedItem getNextItem() throws IOException {
        if (this.lastRequestItemRead) {
            return null;
        } else {
            if (this.crtItem != null) {
                InputStream itemDataStream = this.crtItem.getItemStream();
                // A finished item's stream returns -1 at once. Skipping an item already read to
                // its end, or the last item of an earlier request, therefore consumes nothing.
                itemDataStream.skip(Long.MAX_VALUE);
            }

            String line = this.readLine();
            if (line.equals(this.endOfData)) {
                this.lastRequestItemRead = true;
                return null;
            } else {
                this.crtItem = new PostedItem();
                line = this.readLine();
                StringTokenizer st = new StringTokenizer(line, ";");
                // The first token is the content disposition type.
                if (st.hasMoreTokens()) {
                    st.nextToken();
                }

                while(st.hasMoreTokens()) {
                    String token = st.nextToken();
                    // Splitting on equals, quote and space turns name="field" into the tokens name
                    // and field.
                    StringTokenizer st2 = new StringTokenizer(token, "=\" ");
                    if (st2.hasMoreTokens()) {
                        String tag = st2.nextToken();
                        if (tag.equals("name")) {
                            if (st2.hasMoreTokens()) {
                                this.crtItem.setName(st2.nextToken());
                            }
                        } else if (tag.equals("filename") && st2.hasMoreTokens()) {
                            this.crtItem.setFileName(st2.nextToken());
                        }
                    }
                }

                // Skips the part's remaining header lines, such as its Content-Type, which are not
                // stored, up to the blank line before its data.
                this.skipNonEmptyLines();
                return this.crtItem;
            }
        }
    }

    /**
     * The method is everything before the first space. The URL runs from the first slash to the
     * next space and is decoded as UTF-8, so GET /a%20b.html HTTP/1.1 yields GET and /a b.html. A
     * line missing these pieces, or with bad percent escapes, raises IOException, and
     * ConnectionProcessor then drops the connection.
     */
    private void parseRequestLine(String line) throws IOException {
        int posSpace1 = line.indexOf(' ');
        if (posSpace1 <= 0) {
            throw new IOException();
        } else {
            this.request_.setMethod(line.substring(0, posSpace1));
            int posSlash = line.indexOf('/');
            int posSpace2 = line.indexOf(' ', posSlash);
            if (posSpace2 >= posSlash && posSpace2 > 0 && posSlash > 0) {
                try {
                    this.url_ = URLDecoder.decode(line.substring(posSlash, posSpace2), "UTF-8");
                } catch (IllegalArgumentException e) {
                    throw new IOException("");
                }

                this.request_.setURL(this.url_);
            } else {
                throw new IOException();
            }
        }
    }

    /**
     * Decodes the bytes before the line end with the platform charset and moves readPos_ past the
     * CR LF. null is returned only when findCRLF reports nothing left.
     */
    private String readLine() throws IOException {
        int posEOL = this.findCRLF();
        if (posEOL == -1) {
            return null;
        } else {
            String line = new String(this.buffer_, this.readPos_, posEOL - this.readPos_);
            this.readPos_ = posEOL;
            this.skipCRLF();
            return line;
        }
    }

    // Returns the position of the line end, reading more input as needed;
    // positions are adjusted when the buffer contents are shifted.
    private int findCRLF() throws IOException {
        int posToSearch = this.readPos_;
        boolean toExit = false;

        while(!toExit) {
            while(posToSearch < this.writePos_) {
                if (this.buffer_[posToSearch] == CR) {
                    if (posToSearch + 1 < this.writePos_ && this.buffer_[posToSearch + 1] == LF) {
                        return posToSearch;
                    }

                    // The CR is the last buffered byte, so one more read is done and its position
                    // returned. That read may shift the buffer, so the position moves back by the
                    // same amount: with readPos_ at 300 and a CR at 1023 in a full 1024-byte
                    // buffer, the result is 723.
                    int readPosTmp = this.readPos_;
                    this.readInputData();
                    return posToSearch + (this.readPos_ - readPosTmp);
                }

                ++posToSearch;
            }

            int readPosTmp = this.readPos_;
            if (this.readInputData() < 0) {
                toExit = true;
            }

            if (this.writePos_ >= MAX_BUFFER_SIZE) {
                throw new IOException();
            }

            // readInputData may move unread bytes to the front, so posToSearch moves back by the
            // same distance to keep pointing at the next unscanned byte.
            posToSearch += this.readPos_ - readPosTmp;
        }

        if (this.readPos_ == this.writePos_) {
            return -1;
        } else {
            return this.writePos_;
        }
    }

    private void skipCRLF() {
        if (this.buffer_[this.readPos_] == CR) {
            ++this.readPos_;
        }

        if (this.buffer_[this.readPos_] == LF) {
            ++this.readPos_;
        }

    }

    /**
     * A full buffer grows by 128 bytes if nothing has been consumed yet; otherwise unread bytes
     * are shifted to the front. The read then blocks for at least one byte, and end of stream is
     * raised as IOException rather than returned as -1.
     */
    private int readInputData() throws IOException {
        if (this.buffer_.length == this.writePos_) {
            if (this.readPos_ == 0) {
                this.reallocate();
            } else {
                this.makeRoom();
            }
        }

        int read = this.input_.read(this.buffer_, this.writePos_, this.buffer_.length - this.writePos_);
        if (read >= 0) {
            this.writePos_ += read;
            return read;
        } else {
            throw new IOException("End of stream");
        }
    }

    private void reallocate() {
        byte[] b = new byte[this.buffer_.length + INCREASE_BUFFER_AMOUNT];
        System.arraycopy(this.buffer_, 0, b, 0, this.buffer_.length);
        this.buffer_ = b;
    }

    /**
     * Afterwards readPos_ is 0 and writePos_ counts the unread bytes, so any position a caller
     * held drops by the old readPos_.
     */
    private void makeRoom() {
        if (this.readPos_ == this.writePos_) {
            this.writePos_ = 0;
            this.readPos_ = 0;
        } else {
            System.arraycopy(this.buffer_, this.readPos_, this.buffer_, 0, this.writePos_ - this.readPos_);
            this.writePos_ -= this.readPos_;
            this.readPos_ = 0;
        }

    }

    /**
     * Returns the index of the CR LF just before the separator, or -1. With separator --XYZ and
     * buffered bytes abc, CR, LF, --XYZ from readPos_ 0, the match at 5 gives 3. It does at most
     * one read, and only when fewer than the separator length plus 2 bytes are buffered.
     */
    private int findSeparator() throws IOException {
        if (this.writePos_ == this.buffer_.length) {
            this.makeRoom();
        }

        if (this.writePos_ - this.readPos_ < this.separator_.length + 2) {
            int read = this.input_.read(this.buffer_, this.writePos_, this.buffer_.length - this.writePos_);
            if (read < 0) {
                throw new IOException();
            }

            this.writePos_ += read;
        }

        int pos;
        for(pos = this.readPos_; pos <= this.writePos_ - this.separator_.length; ++pos) {
            boolean found = true;

            for(int i = 0; i < this.separator_.length; ++i) {
                if (this.separator_[i] != this.buffer_[pos + i]) {
                    found = false;
                    break;
                }
            }

            if (found) {
                // Position of the CRLF preceding the separator.
                return pos - 2;
            }
        }

        return -1;
    }

    private void skipNonEmptyLines() throws IOException {
        for(String line = this.readLine(); line != null && line.length() != 0; line = this.readLine()) {
        }

    }

    /**
     * Test harness that listens on port 8001 for one connection. It saves each uploaded file in
     * the working directory under the base name of its filename, with File.getName dropping any
     * directory parts, and reads and discards other items. It runs until an IOException, such as
     * the client closing, ends it.
     */
    public static void main(String[] args) throws IOException {
        ServerSocket serverConn = new ServerSocket(8001);
        Socket conn = serverConn.accept();
        HttpStreamParser parser = new HttpStreamParser(conn.getInputStream());
        byte[] buffer = new byte[1024];

        while (true) {
            HttpRequest request;
            for(request = parser.nextRequest(); request != null; request = parser.nextRequest()) {
                for(IPostedItem item = request.nextPostedItem(); item != null; item = request.nextPostedItem()) {
                    OutputStream fos = null;
                    String fileName = item.getFileName();
                    if (fileName != null) {
                        fos = new FileOutputStream((new File(fileName)).getName());
                    }

                    InputStream input = item.getItemStream();
                    int read = input.read(buffer);

                    while(read > 0) {
                        if (fos != null) {
                            fos.write(buffer, 0, read);
                        }

                        read = input.read(buffer);
                    }

                    if (fos != null) {
                        fos.close();
                    }
                }
            }
        }
    }

    /**
     * One multipart part whose data is not buffered; it is read from the parser's stream through a
     * single lazily made ItemStream. getString, getBytes and getItemStream share one position, so
     * whichever reads first gets the data and later reads get nothing.
     */
    private class PostedItem implements IPostedItem {
        private String name_ = null;
        private String contentType_ = null;
        private String filename_ = null;
        private InputStream itemStream_ = null;

        @Override
        public void setName(String name) {
            this.name_ = name;
        }

        @Override
        public String getName() {
            return this.name_;
        }

        @Override
        public void setContentType(String contentType) {
            this.contentType_ = contentType;
        }

        @Override
        public String getContentType() {
            return this.contentType_;
        }

        @Override
        public void setFileName(String filename) {
            this.filename_ = filename;
        }

        @Override
        public String getFileName() {
            return this.filename_;
        }

        @Override
        public InputStream getItemStream() {
            if (this.itemStream_ == null) {
                this.itemStream_ = new ItemStream();
            }

            return this.itemStream_;
        }

        @Override
        public String getString() throws IOException {
            InputStream is = this.getItemStream();
            byte[] buffer = new byte[128];
            // Decoded once at the end, so a character split between two reads stays whole
            ByteArrayOutputStream sb = new ByteArrayOutputStream(128);
            int read = is.read(buffer);

            while(read > 0) {
                sb.write(buffer, 0, read);
                read = is.read(buffer);
            }

            try {
                return sb.toString("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IOException("Failed to convert to convert bytes stream to charaters: " + this.name_);
            }
        }

        @Override
        public byte[] getBytes() throws IOException {
            InputStream is = this.getItemStream();
            byte[] buffer = new byte[1024];
            int length = 0;

            int read;
            // Reads into the unused tail of buffer. Each time the buffer fills, it grows by 512
            // bytes, for example from 1024 to 1536, and the result is trimmed to length at the
            // end.
            for(read = is.read(buffer); read > 0; read = is.read(buffer, length, buffer.length - length)) {
                if ((length += read) == buffer.length) {
                    byte[] bufferTmp = new byte[length + 512];
                    System.arraycopy(buffer, 0, bufferTmp, 0, length);
                    buffer = bufferTmp;
                }
            }

            byte[] bufferTmp = new byte[length];
            System.arraycopy(buffer, 0, bufferTmp, 0, length);
            return bufferTmp;
        }
    }

    /**
     * An inner class, so it works on the parser's buffer and positions directly. Only array reads
     * are supported; the single-byte read throws.
     */
    class ItemStream extends InputStream {
        private boolean eof_ = false;

        @Override
        public int read() throws IOException {
            throw new IOException("Not implemented");
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            return this.read(buffer, 0, buffer.length);
        }

        @Override
        public int read(byte[] buffer, int offset, int len) throws IOException {
            if (this.eof_) {
                return -1;
            } else {
                // Ensures more bytes than the separator length are buffered, so findSeparator has
                // room to find a whole separator.
                while(writePos_ - readPos_ <= separator_.length) {
                    readInputData();
                }

                int posSep = findSeparator();
                int bytesAvailable = 0;
                // For example, with a 5-byte separator, 20 unread bytes and no match, 20 - 6 = 14
                // bytes may be returned.
                if (posSep == -1) {
                    // Hold back enough bytes that a partially received separator is not returned as data.
                    bytesAvailable = writePos_ - readPos_ - (separator_.length + 2 - 1);
                } else {
                    // The separator's CR LF sits at readPos_, so this part's data is used up. The
                    // CR LF is consumed, leaving the stream at the separator line for getNextItem,
                    // and every later read returns -1.
                    if (posSep == readPos_) {
                        skipCRLF();
                        this.eof_ = true;
                        return -1;
                    }

                    bytesAvailable = posSep - readPos_;
                }

                if (bytesAvailable <= len) {
                    System.arraycopy(buffer_, readPos_, buffer, offset, bytesAvailable);
                    readPos_ += bytesAvailable;
                    return bytesAvailable;
                } else {
                    System.arraycopy(buffer_, readPos_, buffer, offset, len);
                    readPos_ += len;
                    return len;
                }
            }
        }

        /**
         * Reads and discards up to 1024 bytes at a time until amount is covered or the data ends,
         * then returns the count. getNextItem passes Long.MAX_VALUE to drain an item.
         */
        @Override
        public long skip(long amount) throws IOException {
            long skipped = 0L;
            byte[] b = new byte[1024];
            int read = this.read(b, 0, b.length);

            while(read > 0 && amount > 0L) {
                skipped += read;
                amount -= read;
                if (amount > (long)b.length) {
                    read = this.read(b, 0, b.length);
                } else {
                    read = this.read(b, 0, (int)amount);
                }
            }

            return skipped;
        }
    }
}
