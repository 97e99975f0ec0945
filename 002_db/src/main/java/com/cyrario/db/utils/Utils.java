/*
 * Static helpers: big-endian int packing, and binary searches over sorted int arrays and
 * byte-array keys. Both searches return the index of a match, or minus the insertion point minus
 * one.
 */
package com.cyrario.db.utils;

public class Utils {

	//big endian
	public static int bytesToInt(byte [] buffer, int offs) {
		// Bytes 00 00 01 02 give 258.
		return ((((((buffer[offs] & 0xff) << 8) + (buffer[offs + 1] & 0xff)) << 8) + (buffer[offs + 2] & 0xff)) << 8) + (buffer[offs + 3] & 0xff);
	}
	
	//big endian
	public static void intToBytes(int value, byte [] buffer, int offs) {
		buffer[0 + offs] = (byte)(value >>> 24);
		buffer[1 + offs] = (byte)(value >>> 16);
		buffer[2 + offs] = (byte)(value >>> 8);
		buffer[3 + offs] = (byte)value;
	}
	
	//searches array from offs up to the exclusive index end
	public static int binarySearch(int[] array, int offs, int end, int key) {
		// Example: in [2, 4, 6] with offs 0, end 3 and key 5, the search narrows to low 2. Since 5
		// < 6, it returns -3, meaning insertion point 2.
		int low = offs;
		int high = end;
		// An empty range gives its start as the insertion point.
		if(high == low) {
			return -low - 1;
		} else {
			high--;
		}
		
		while(low != high) {
			int mid = (low + high) / 2;
			if(array[mid] == key) {
				return mid;
			}
			if(key < array[mid]) {
				high = mid;
			} else if(array[mid] < key) {
				low = mid + 1;
			}
		}

		if(key == array[low]) {
			return low;
		} else if(key < array[low]) {
			return -low - 1;
		} else {
			return -(low + 1) - 1;
		}		
	}

	/**
	 * An empty array gives -1, meaning insertion point 0.
	 */
	public static int keySearch(byte [][] array, byte [] buff) {
		if(array.length == 0) {
			return -1;
		}
		int low = 0;
		int high = array.length - 1;
		
		while(low != high) {
			int mid = (low + high) / 2;
			if(compareKeys(array[mid], buff) == 0) {
				return mid;
			}
			if(compareKeys(buff, array[mid]) < 0) {
				high = mid;
			} else if(compareKeys(array[mid], buff) < 0) {
				low = mid + 1;
			}
		}
		
		if(compareKeys(buff, array[low]) == 0) {
			return low;
		} else if(compareKeys(buff, array[low]) < 0) {
			return -low - 1;
		} else {
			return -(low + 1) - 1;
		}		
	}

	/**
	 * Compares signed bytes over b1's length, so a byte of 0x80 or above sorts before 0x00, and b2
	 * must be at least as long as b1.
	 */
	private static int compareKeys(byte [] b1, byte [] b2) {
		int size = b1.length;
		for(int i = 0; i < size; i++) {
			if(b1[i] < b2[i]) return -1;
			if(b1[i] > b2[i]) return 1;
		}
		return 0;
	}
	
	public static byte [][] allocByteArray(int datalen, int tuplelen) {
		byte [][] buffer = new byte[datalen][];
		for(int i = 0; i < datalen; i++) {
			buffer[i] = new byte[tuplelen];
		}
		return buffer;
	}
	
	
}
