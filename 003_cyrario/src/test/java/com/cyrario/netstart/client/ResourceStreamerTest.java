/*
 * Feeds ten bytes to a ResourceStreamer, ends the stream, and checks skip and read on its
 * InputStream.
 */
package com.cyrario.netstart.client;

import static org.junit.Assert.*;

import java.io.InputStream;

import org.junit.Test;

public class ResourceStreamerTest {

    @Test
    public void skipPassesOverNoMoreThanAsked() throws Exception {
        ResourceStreamer streamer = new ResourceStreamer();
        streamer.newData(new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 });
        streamer.endOfStream();
        InputStream in = streamer.getInputStream();
        // After skipping 3, read gives the byte at index 3. The 6 bytes left cap a skip of 100,
        // and at the end skip gives 0 and read gives -1.
        assertEquals(3, in.skip(3));
        assertEquals(3, in.read());
        assertEquals(6, in.skip(100));
        assertEquals(0, in.skip(1));
        assertEquals(-1, in.read());
    }
}
