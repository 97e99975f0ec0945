package com.cyrario.db.iris;

import com.cyrario.db.data.DuplicateIndexException;
import com.cyrario.db.data.IndexedBlockChain;
import com.cyrario.db.data.NotFoundException;
import com.cyrario.db.database.Database;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Database to store user-roles association. 
 * A user may be associated with multiple roles, or no role.
 */
public class UserRoles extends Database
{
	private IndexedBlockChain root_;

	/**
	 * Creates a User-Roles database.
	 * @param name the name (preffix) of the persistor files
	 * @throws IOException
	 */
	public UserRoles(String name) throws IOException
	{
		super(name);
	}

	protected void initialize(boolean empty) throws IOException
	{
		super.initialize(empty);

		root_ = new IndexedBlockChain(this, UserUtils.USER_NAME_BYTES_LEN, empty);
	}

	/**
	 * Set all roles assiciated with an user.
	 * All previous roles are discarded.
	 * Throws {@link UserNameTooLongException} if user name is too long.
	 * @param user the user name.
	 * @param roles the roles to be assiciated with the user.
	 * @throws IOException
	 */
	public synchronized void setRoles(final String user, String[] roles) throws UserNameTooLongException, IOException
	{
		if (user.length() > UserUtils.USER_NAME_BYTES_LEN)
			throw new UserNameTooLongException();

		byte[] userL = UserUtils.userToBytes(user);

		// A null or empty role list removes the user's entry, and a missing entry is not an error.
		if (roles == null || roles.length == 0)
		{
			try
			{
				root_.delete(userL, dataTx_);
			}
			catch (NotFoundException e)
			{
			}
		}
		else
		{
			// Sorts the caller's array in place, so roles are stored and returned in sorted order.
			Arrays.sort(roles);

			byte[] bytes = rolesToBytes(roles);

			try
			{
				// Updates an existing entry, or inserts one if the user has none yet.
				root_.update(userL, bytes, dataTx_);
			}
			catch (NotFoundException e)
			{
				try
				{
					root_.insert(userL, bytes, dataTx_);
				}
				catch (DuplicateIndexException e1)
				{
				}
			}
		}

		dataTx_.commit();
	}

	/**
	 * Retrieves all roles assiciated with an user.
	 * Throws {@link UserNameTooLongException} if user name is too long.
	 * @param user user name
	 * @return the roles assiciated with the user
	 * @throws IOException
	 */
	public synchronized String[] getRoles(final String user) throws UserNameTooLongException, IOException
	{
		if (user.length() > UserUtils.USER_NAME_BYTES_LEN)
			throw new UserNameTooLongException();

		byte[] userL = UserUtils.userToBytes(user);

		byte[] val;

		try
		{
			val = root_.find(userL);
		}
		catch (NotFoundException e)
		{
			// A user with no entry has no roles, so an empty array is returned.
			return new String[0];
		}

		return bytesToRoles(val);
	}

	/**
	 * Each role is stored one byte per char plus a zero, and an extra zero ends the list;
	 * {"a","bc"} gives a 0 b c 0 0, 6 bytes.
	 */
	private byte[] rolesToBytes(String[] roles)
	{
		int size = 0;

		for (int i=0; i<roles.length; i++)
		{
			size += roles[i].length();
			size ++;
		}

		size ++;

		byte[] bytes = new byte[size];

		int j = 0;

		for (int i=0; i<roles.length; i++)
		{
			String str = roles[i];

			// Only the low byte of each char is kept.
			for (int k=0, len=roles[i].length(); k<len; k++)
				bytes[j++] = (byte) str.charAt(k);

			bytes[j++] = 0;
		}

		bytes[j++] = 0;

		return bytes;
	}

	/**
	 * Reads zero-terminated roles until a zero directly follows a terminator.
	 */
	private String[] bytesToRoles(byte[] bytes)
	{
		List<String> list = new ArrayList<String>();

		char[] chars = new char[bytes.length];

		int j = 0;
		int k = 0;

		int i = 0;

		while (true)
		{
			if (bytes[i] == 0)
			{
				// j and k both mark the start of the current role, so i-j is its length.
				list.add(new String(chars, k, i-j));
				i ++;
				
				if (bytes[i] == 0)
					break;

				j = i;
				k = i;
			}
			else
			{
				chars[i] = (char) bytes[i];
				i ++;
			}
		}

		return list.toArray(new String[0]);
	}
}
