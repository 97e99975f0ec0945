/*
 * Converts user names to and from fixed 24-byte keys: one byte per char, zero-padded, decoded up
 * to the first zero byte or all 24.
 */
package com.cyrario.db.iris;

public class UserUtils
{
	static final int USER_NAME_BYTES_LEN = 24;

	static byte[] userToBytes(String user)
	{
		byte[] bytes = new byte[USER_NAME_BYTES_LEN];

		int len = user.length();

		int i=0;

		for (; i<len; i++)
		{
			// The cast keeps only the low 8 bits of each char.
			bytes[i] = (byte) user.charAt(i);
		}

		for (; i<USER_NAME_BYTES_LEN; i++)
		{
			bytes[i] = 0;
		}

		return bytes;
	}

	static String bytesToUserName(byte[] bytes)
	{
		char[] chars = new char[USER_NAME_BYTES_LEN];

		int i=0;

		for (; i<USER_NAME_BYTES_LEN; i++)
		{
			if (bytes[i] == 0)
				break;

			chars[i] = (char) bytes[i];
		}

		return new String(chars, 0, i);
	}
}
