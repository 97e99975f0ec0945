/*
 * Round-trips values through DataBuffer. The writer grows from a small starting size, toByteArray
 * gives the bytes, and a DataBuffer built on those bytes reads them back in the same order, so
 * each read must consume exactly what its write produced. The second test checks the bytes written
 * when one value or array reaches past the current end.
 */
package com.cyrario.iris.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class DataBufferTest {

    /** Writes every kind of value into a buffer that must grow, then reads them back. */
    @Test
    public void eachKindOfValueReadsBackAsWritten() {
        // With a capacity of 3, the int written after a byte and a boolean already runs past the
        // end, so the buffer must grow several times.
        DataBuffer out = new DataBuffer(3);
        out.writeByte((byte) -7);
        out.writeBoolean(true);
        out.writeInt(-16777215);
        out.writeLong(Long.MIN_VALUE + 5);
        out.writeShort((short) -2);
        out.writeFloat(1.5f);
        out.writeDouble(-0.25);
        // A char above 255 and a string with a non-ASCII letter show that neither is cut down to
        // one byte; null strings and null arrays read back as null.
        out.writeChar('\u20ac');
        out.writeString("h\u00e9llo");
        out.writeString(null);
        out.writeIntArray(new int[] { 1, -1 });
        out.writeLongArray(new long[] { 7L << 40 });
        out.writeFloatArray(new float[] { 2.5f });
        out.writeDoubleArray(new double[] { 3.25, 4 });
        out.writeShortArray(new short[] { 300 });
        out.writeBooleanArray(new boolean[] { true, false, true });
        out.writeCharArray(new char[] { 'a', 'z' });
        out.writeIntArray(null);
        out.write(new byte[2000]);

        byte[] message = out.toByteArray();
        DataBuffer in = new DataBuffer(message);
        assertEquals(-7, in.readByte());
        assertTrue(in.readBoolean());
        assertEquals(-16777215, in.readInt());
        assertEquals(Long.MIN_VALUE + 5, in.readLong());
        assertEquals(-2, in.readShort());
        assertEquals(1.5f, in.readFloat(), 0);
        assertEquals(-0.25, in.readDouble(), 0);
        assertEquals('\u20ac', in.readChar());
        assertEquals("h\u00e9llo", in.readString());
        assertNull(in.readString());
        assertArrayEquals(new int[] { 1, -1 }, in.readIntArray());
        assertArrayEquals(new long[] { 7L << 40 }, in.readLongArray());
        assertArrayEquals(new float[] { 2.5f }, in.readFloatArray(), 0);
        assertArrayEquals(new double[] { 3.25, 4 }, in.readDoubleArray(), 0);
        assertArrayEquals(new short[] { 300 }, in.readShortArray());
        assertArrayEquals(new boolean[] { true, false, true }, in.readBooleanArray());
        assertArrayEquals(new char[] { 'a', 'z' }, in.readCharArray());
        assertNull(in.readIntArray());
        // The 2000 trailing bytes are never read, so after the last typed read the position must
        // equal the message length minus 2000.
        assertEquals(message.length - 2000, in.position());
    }

    /** A byte or boolean that falls on the end of the buffer leaves no gap when it grows. */
    @Test
    public void aByteAndABooleanWrittenAtTheEdgeLeaveNoGap() {
        DataBuffer out = new DataBuffer(1);
        out.writeByte((byte) 5);
        out.writeByte((byte) 6);
        assertArrayEquals(new byte[] { 5, 6 }, out.toByteArray());

        out = new DataBuffer(0);
        out.writeBoolean(true);
        assertArrayEquals(new byte[] { 1 }, out.toByteArray());

        // Capacity 5 against 6 bytes: the length 2 as a four-byte int, high byte first, then one
        // byte for each boolean.
        out = new DataBuffer(5);
        out.writeBooleanArray(new boolean[] { true, true });
        assertArrayEquals(new byte[] { 0, 0, 0, 2, 1, 1 }, out.toByteArray());
    }
}
