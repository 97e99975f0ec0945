package com.cyrario.db.iris;

import com.cyrario.db.data.BytesToBytesIndex;
import com.cyrario.db.data.DuplicateIndexException;
import com.cyrario.db.data.IVisitor;
import com.cyrario.db.data.NotFoundException;
import com.cyrario.db.data.iteration.GreaterEqualVisitor;
import com.cyrario.db.data.iteration.GreaterVisitor;
import com.cyrario.db.data.iteration.IIterationVisitor;
import com.cyrario.db.data.iteration.IKeyIterator;
import com.cyrario.db.data.iteration.LessEqualVisitor;
import com.cyrario.db.data.iteration.LessVisitor;
import com.cyrario.db.database.Database;

import java.io.IOException;

/**
 * Database to store user-password associations.
 * Users are stored as Strings (ASCII).
 * Each user is assiciated with a message digest, that is an arbitrary
 * sequence of 20 bytes.
 */
public final class UserPswd extends Database
{
	/**
	 * message digest length
	 */
	static public final int MSG_DGST_LEN = 20;

	/**
	 * Keyed by the 24-byte zero-padded user name, with a MSG_DGST_LEN-byte value per user.
	 */
	private BytesToBytesIndex root_;

	/**
	 * Creates an User-Password database.
	 * @param name the name (preffix) of the persistor files
	 * @throws IOException
	 */
	public UserPswd(String name) throws IOException
	{
		super(name);
	}

	/**
	 * The base database is initialized first, then the index is built on it with the same empty
	 * flag.
	 */
	protected void initialize(boolean empty) throws IOException
	{
		super.initialize(empty);

		root_ = new BytesToBytesIndex(this, UserUtils.USER_NAME_BYTES_LEN, MSG_DGST_LEN, empty);
	}

	/**
	 * Returns an iterator over names of users that are less than specified user (in lexicographical order)
	 * @param user the reference name
	 * @return an iterator
	 * @throws IOException
	 */
	public IUsersIterator getLessUsersIterator(String user) throws IOException
	{
		// The reference name must be at most 24 characters, because it is not checked here before
		// conversion.
		byte[] userL = UserUtils.userToBytes(user);

		LessVisitor visitor = new LessVisitor(userL);

		return new UsersIterator(visitor);
	}

	/**
	 * Returns an iterator over names of users that are less than or equal to specified user (in lexicographical order)
	 * @param user the reference name
	 * @return an iterator
	 * @throws IOException
	 */
	public IUsersIterator getLessEqualUsersIterator(String user) throws IOException
	{
		byte[] userL = UserUtils.userToBytes(user);

		LessEqualVisitor visitor = new LessEqualVisitor(userL);

		return new UsersIterator(visitor);
	}

	/**
	 * Returns an iterator over names of users that are greater than specified user (in lexicographical order)
	 * @param user the reference name
	 * @return an iterator
	 * @throws IOException
	 */
	public IUsersIterator getGreaterUsersIterator(String user) throws IOException
	{
		byte[] userL = UserUtils.userToBytes(user);

		GreaterVisitor visitor = new GreaterVisitor(userL);

		return new UsersIterator(visitor);
	}

	/**
	 * Returns an iterator over names of users that are greater than or equal to specified user (in lexicographical order)
	 * @param user the reference name
	 * @return an iterator
	 * @throws IOException
	 */
	public IUsersIterator getGreaterEqualUsersIterator(String user) throws IOException
	{
		byte[] userL = UserUtils.userToBytes(user);

		GreaterEqualVisitor visitor = new GreaterEqualVisitor(userL);

		return new UsersIterator(visitor);
	}

	/**
	 * Retrives message digest associated with an user.
	 * Throws {@link UserNameTooLongException} if user name is too long.
	 * Throws {@link NotFoundException} if user name is not found.
	 * @param user the user name.
	 * @return the message digest.
	 * @throws IOException
	 */
	public synchronized byte[] get(final String user) throws UserNameTooLongException, NotFoundException, IOException
	{
		// Length counts chars and each char becomes one key byte, so a 24-char name fills the key
		// with no zero after it.
		if (user.length() > UserUtils.USER_NAME_BYTES_LEN)
			throw new UserNameTooLongException();

		byte[] userL = UserUtils.userToBytes(user);

		return root_.find(userL);
	}

	/**
	 * Adds a new user with specified message digest.
	 * Throws {@link UserNameTooLongException} if user name is too long.
	 * Throws {@link DuplicateIndexException} if user name already exists.
	 * @param user the user name.
	 * @param value the message digest.
	 * @throws IOException
	 */
	public synchronized void add(final String user, final byte[] value) throws UserNameTooLongException, DuplicateIndexException, IOException
	{
		if (user.length() > UserUtils.USER_NAME_BYTES_LEN)
			throw new UserNameTooLongException();

		byte[] userL = UserUtils.userToBytes(user);

		// The insert is made in dataTx_ and takes effect only on commit; if insert throws, commit
		// is skipped.
		root_.insert(userL, value, dataTx_);

		dataTx_.commit();
	}

	/**
	 * Changes the message digest associated with an user.
	 * Throws {@link UserNameTooLongException} if user name is too long.
	 * Throws {@link NotFoundException} if user name is not found.
	 * @param user the user name.
	 * @param value the new message digest.
	 * @throws IOException
	 */
	public synchronized void update(final String user, final byte[] value) throws UserNameTooLongException, NotFoundException, IOException
	{
		if (user.length() > UserUtils.USER_NAME_BYTES_LEN)
			throw new UserNameTooLongException();

		byte[] userL = UserUtils.userToBytes(user);

		// Fails with NotFoundException for an absent user, and then nothing is committed.
		root_.update(userL, value, dataTx_);

		dataTx_.commit();
	}

	/**
	 * Deletes a user.
	 * Throws {@link UserNameTooLongException} if user name is too long.
	 * Throws {@link NotFoundException} if user name is not found.
	 * @param user the user name to be deleted
	 * @throws IOException
	 */
	public synchronized void delete(final String user) throws UserNameTooLongException, NotFoundException, IOException
	{
		if (user.length() > UserUtils.USER_NAME_BYTES_LEN)
			throw new UserNameTooLongException();

		byte[] userL = UserUtils.userToBytes(user);

		root_.delete(userL, dataTx_);

		dataTx_.commit();
	}

	/**
	 * Returns the number of users stored in the database.
	 * @return the number of users
	 * @throws IOException
	 */
	public int count() throws IOException
	{
		return root_.count();
	}

	public int blocks() throws IOException
	{
		// Counts the base database's blocks plus those used by the index.
		return super.blocks() + root_.blocks();
	}

	/**
	 * visit every user
	 * @param visitor
	 * @throws IOException
	 */
	public void walk(IVisitor visitor) throws IOException
	{
		root_.walk(visitor);
	}

	/**
	 * Walks index keys and turns each back into a name by stopping at its first zero byte.
	 */
	private class UsersIterator implements IUsersIterator
	{
		private IKeyIterator keyIter_;

		/**
		 * The key iterator is opened here, outside the synchronized methods of the database.
		 */
		UsersIterator(IIterationVisitor visitor) throws IOException
		{
			keyIter_ = root_.getKeyIterator(visitor);
		}

		public boolean hasNext()
		{
			return keyIter_.hasNext();
		}

		public String getNextUser() throws IOException
		{
			byte[] userL = keyIter_.next();

			return UserUtils.bytesToUserName(userL);
		}
	}
}
