/*
 * Converts 32-bit ints to and from four big-endian bytes, copies a four-byte length prefix between
 * arrays, and steps a byte array forward as a little-endian counter.
 */
package com.cyrario.iris.util;

/**
 * Utility class for marshal / unmarshal operations with byte arrays.
 */
public class BytesUtility {

    /**
     * The most significant byte goes first: 0x01020304 becomes {1, 2, 3, 4}. The buffer needs at
     * least four bytes.
     */
    public static void intToBigEndian(int value, byte[] buffer) {
        buffer[0] = (byte)(value >>> 24);
        buffer[1] = (byte)(value >>> 16);
        buffer[2] = (byte)(value >>> 8);
        buffer[3] = (byte)value;
    }

    public static void intToBigEndian(int value, byte[] buffer, int pos) {
        buffer[0 + pos] = (byte)(value >>> 24);
        buffer[1 + pos] = (byte)(value >>> 16);
        buffer[2 + pos] = (byte)(value >>> 8);
        buffer[3 + pos] = (byte)value;
    }

    public static int bigEndianToInt(byte[] buffer) {
        // Masking with 0xFF stops negative bytes from sign-extending. For example, {0xFF, 0, 0, 1}
        // gives 0xFF000001, which is a negative int.
        int value = (buffer[0] & 0xFF);
        value = (value << 8) + (buffer[1] & 0xFF);
        value = (value << 8) + (buffer[2] & 0xFF);
        return(value << 8) + (buffer[3] & 0xFF);
    }

    public static int bigEndianToInt(byte[] buffer, int pos) {
        int value = (buffer[0 + pos] & 0xFF);
        value = (value << 8) + (buffer[1 + pos] & 0xFF);
        value = (value << 8) + (buffer[2 + pos] & 0xFF);
        return(value << 8) + (buffer[3 + pos] & 0xFF);
    }

    public static void copyRequestLength(byte[] source, byte[] target) {
        // Copies only the first four bytes, the same big-endian layout that bigEndianToInt reads.
        target[0] = source[0];
        target[1] = source[1];
        target[2] = source[2];
        target[3] = source[3];
    }

    /**
     * Incrementing Little Endian array, carrying from index 0 upwards.
     * 
     * @param array byte array to increment
     */
    public static void increment(byte[] array) {
        // The carry moves up only while a byte wraps to zero: {0xFF, 0x00} becomes {0x00, 0x01}.
        // An all-0xFF array wraps to all zeros.
        for (int i = 0; i < array.length; i++) {
            array[i]++;
            if (array[i] != 0)
                break;
        }
    }

}
