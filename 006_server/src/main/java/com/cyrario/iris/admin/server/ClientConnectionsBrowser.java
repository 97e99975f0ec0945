package com.cyrario.iris.admin.server;

import com.cyrario.iris.admin.interfaces.IClientConnection;
import com.cyrario.iris.admin.interfaces.IClientConnectionsBrowser;
import com.cyrario.iris.appsrv.ChannelStatus;
import com.cyrario.iris.appsrv.input.ChannelProcessorManager;

import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * <p>Clients connection browser acting as an adapter for internal channel 
 * descriptors.</p>
 * 
 */
public class ClientConnectionsBrowser implements IClientConnectionsBrowser {
	
	/**
	 * Less stop sequence number.
	 */
	private static long MIN_SEQUENCE = 0;
	
	/**
	 * Greater stop sequence number.
	 */
	private static long MAX_SEQUENCE = Long.MAX_VALUE;
	
	/**
	 * Name of the user to collect connections for.
	 */
	private String user_;
	
	/**
	 * Flag set when browsing "previous" records returned nothing; the next
	 * "next" request starts again from the first records.
	 */
	private boolean first_;
	
	/**
	 * Flag set when browsing "next" records returned nothing; the next
	 * "previous" request starts again from the last records.
	 */
	private boolean last_;
	
	/**
	 * First element sequence in last response. Used to define lower stop
	 * boundary for collection of data.
	 */
	private long firstSequence_;
		
	/**
	 * Last element sequence in last response. Used to define upper stop
	 * boundary for collection of data.
	 */
	private long lastSequence_;
	
	/**
	 * Last set of connections returned by the data collector.
	 */
	private ClientConnection[] connections_;
	
	/**
	 * Creates new instance of the clients connection browser.
	 * 
	 * @param user user to collect connections for.
	 */
	public ClientConnectionsBrowser(String user) {
		super();
		
		user_ = user;
		
		// With the reset bounds, getNext selects ids above Long.MAX_VALUE and so finds nothing.
		// Paging has to begin with getFirst or getLast.
		resetLimits();
	}

	/* (non-Javadoc)
	 * @see com.cyrario.iris.admin.interfaces.IClientConnectionsBrowser#getFirst(int)
	 */
	public IClientConnection[] getFirst(int limit) {
		// An explicit jump clears both flags, so an earlier empty page no longer redirects getNext
		// or getPrevious.
		first_ = false;
		last_ = false;
		
		GreaterClientConnectionFilter filter;
		// The filter is strict, so a connection with sequence 0 itself is never listed from here.
		filter = new GreaterClientConnectionFilter(user_, MIN_SEQUENCE);
		ClientConnectionIterator iterator;
		iterator = new ClientConnectionIterator(filter);
		return processGreater(iterator, limit);
	}

	/* (non-Javadoc)
	 * @see com.cyrario.iris.admin.interfaces.IClientConnectionsBrowser#getPrevious(int)
	 */
	public IClientConnection[] getPrevious(int limit) {
		// After an empty getNext the bounds are reset to 0 and Long.MAX_VALUE, so the search is
		// replaced by getLast.
		if (last_) {
			return getLast(limit);
		}
		
		GreaterClientConnectionFilter filter;
		// Pages run newest first: selects the newer ids, strictly above firstSequence_, the id
		// stored from element 0 of the previous response, and keeps the oldest of them.
		filter = new GreaterClientConnectionFilter(user_, firstSequence_);
		ClientConnectionIterator iterator;
		iterator = new ClientConnectionIterator(filter);
		return processLess(iterator, limit);
	}

	/* (non-Javadoc)
	 * @see com.cyrario.iris.admin.interfaces.IClientConnectionsBrowser#getNext(int)
	 */
	public IClientConnection[] getNext(int limit) {
		// After an empty getPrevious, getFirst is used instead of a search above Long.MAX_VALUE.
		if (first_) {
			return getFirst(limit);
		}
		
		LessClientConnectionFilter filter;
		// Selects the older ids, strictly below lastSequence_, the id stored from the last element
		// of the previous response, and keeps the newest of them.
		filter = new LessClientConnectionFilter(user_, lastSequence_);
		ClientConnectionIterator iterator;
		iterator = new ClientConnectionIterator(filter);
		return processGreater(iterator, limit);
	}

	/* (non-Javadoc)
	 * @see com.cyrario.iris.admin.interfaces.IClientConnectionsBrowser#getLast(int)
	 */
	public IClientConnection[] getLast(int limit) {
		first_ = false;
		last_ = false;
		
		LessClientConnectionFilter filter;
		filter = new LessClientConnectionFilter(user_, MAX_SEQUENCE);
		ClientConnectionIterator iterator;
		iterator = new ClientConnectionIterator(filter);
		return processLess(iterator, limit);
	}
	
	/* (non-Javadoc)
	 * @see com.cyrario.iris.admin.interfaces.IClientConnectionsBrowser#remove(int)
	 */
	public boolean remove(int index) {
		// The index refers to the array from the latest get call. Without one, or when out of
		// range, false is returned and nothing changes.
		if (connections_ == null || index >= connections_.length 
														|| index < 0) {
			return false;
		}
				
		ClientConnection connection = connections_[index];
		
		// Closed as the server closes a connection, so its session listeners are told.
		connection.getContext().disconnect();
		
		ClientConnection[] array;
		array = new ClientConnection[connections_.length - 1];
		
		System.arraycopy(connections_, 0, array, 0, index);
		// Example: 4 entries, index 1. The new array has 3 slots, 1 element is copied before the
		// gap, and 2 elements from old positions 2..3 go to 1..2. Later indexes shift down by one.
		System.arraycopy(connections_, index + 1, array, index,
										array.length - index);
		
		connections_ = array;
		
		return true;
	}
	
	/**
	 * Processes report options specifying first sequence and provided
	 * iterator. The method retrieves specified amount of elected data
	 * records (with "less" condition applied) from the iterator starting from
	 * the highest value provided.</p> 
	 * 
	 * @param iterator iterator to collect records from.
	 * @param limit number of records to retrieve.
	 */
	private IClientConnection[] processLess(ClientConnectionIterator iterator,
																int limit) {
		// Collect and sort results. All records are collected only to
		// determine which are closer to the beginning according to sorting
		// order.
		
		LinkedList connectionsList;
		// Every matching connection is scanned, but the list never holds more than limit + 1
		// entries. A limit of zero or less yields an empty result.
		connectionsList = new LinkedList();
		
		while (iterator.hasNext()) {
			// Retrieve next connections data.
			
			ClientConnection connection;
			connection = (ClientConnection) iterator.next();
			
			// Add connection to the list. 'add' method will insert it to the
			// position according to current sorting order.
			
			addConnection(connection, connectionsList);
			
			// The list is in descending id order, so removeFirst drops the highest and the lowest
			// `limit` ids are kept. Example: ids 5, 3, 9, 1 with limit 2 give [3, 1].
			if (connectionsList.size() > limit) {
				// Remove from the list elements, which goes behind limit
				// according to the sorting order.
				
				connectionsList.removeFirst();
			}
		}
		
		connections_ = (ClientConnection[]) connectionsList.toArray(
										new ClientConnection[] {});
		
		// Element 0 holds the highest id and becomes firstSequence_. The last element holds the
		// lowest id and becomes lastSequence_.
		setLimits(connections_);
		
		if (connections_.length == 0) {
			// Makes the next getNext restart through getFirst.
			first_ = true;
		}
		
		return connections_;
	}
	
	/**
	 * Processes report options specifying last sequence and provided iterator.
	 * The method retrieves specified amount of elected data records (with
	 * "greater" condition applied) from the iterator starting from the highest
	 * value provided.</p> 
	 * 
	 * @param iterator iterator to collect records from.
	 * @param limit number of records to retrieve.
	 */
	private IClientConnection[] processGreater(ClientConnectionIterator iterator,
																int limit) {
		// Collect and sort results. All records are collected only to
		// determine which are closer to the beginning according to sorting
		// order.
		
		LinkedList connectionsList;
		connectionsList = new LinkedList();
		
		while (iterator.hasNext()) {
			// Retrieve next connections data.
			
			ClientConnection connection;
			connection = (ClientConnection) iterator.next();
			
			// Add connection to the list. 'add' method will insert it to the
			// position according to current sorting order.
			
			addConnection(connection, connectionsList);
						
			// removeLast drops the lowest id, so the highest `limit` ids are kept. Example: ids 5,
			// 3, 9, 1 with limit 2 give [9, 5].
			if (connectionsList.size() > limit) {
				// Remove from the list elements, which goes behind limit
				// according to the sorting order.
				
				connectionsList.removeLast();
			}
		}
		
		connections_ = (ClientConnection[]) connectionsList.toArray(
										new ClientConnection[] {});
		
		setLimits(connections_);
		
		if (connections_.length == 0) {
			// Makes the next getPrevious restart through getLast.
			last_ = true;
		}
		
		return connections_;
	}
	
	/**
	 * Records the id bounds of a response. An empty response resets them to 0 and Long.MAX_VALUE.
	 */
	private void setLimits(IClientConnection[] connections) {
		int length = connections.length;
		
		if (length == 0) {
			resetLimits();
			
			return;
		}
		
		IClientConnection first = connections[0];
		IClientConnection last = connections[length-1];
		
		firstSequence_ = first.getID();
		lastSequence_ = last.getID();
	}
	
	/**
	 * Keeps the list in descending id order by inserting before the first smaller id. An equal id
	 * goes after the existing ones. Each insert scans linearly.
	 */
	private void addConnection(IClientConnection connection, 
									LinkedList connectionsList) {
		long id = connection.getID();
		
		ListIterator iterator = connectionsList.listIterator();
		
		while (iterator.hasNext()) {
			IClientConnection current;
			current = (IClientConnection) iterator.next();
			
			if (current.getID() < id) {
				// Steps back over the smaller element, so add places the new one in front of it.
				iterator.previous();
				iterator.add(connection);
				
				return;
			}
		}
		
		// Reached when no smaller id exists, which includes an empty list.
		connectionsList.addLast(connection);
	}
	
	private void resetLimits() {
		firstSequence_ = MIN_SEQUENCE;
		lastSequence_ = MAX_SEQUENCE;	
	}
	
	/**
	 * <p>Interface defining filter used by the connections iterator to select 
	 * connections to report.</p>
	 *
	 */
	interface IClientConnectionFilter {
		
		/**
		 * Check if client connection is accepted and should be reported.
		 * 
		 * @param clientConnection candidate for reporting.
		 * 
		 * @return true if candidate is accepted for reporting.
		 */
		public boolean accept(IClientConnection clientConnection);
	}
	
	/**
	 * <p>Browser filter accepting connections for specified user, and less 
	 * than provided sequence.</p>
	 *
	 */
	static class LessClientConnectionFilter implements IClientConnectionFilter {
		
		/**
		 * Name of the user to limit reporting to, or null to do not limit.
		 */
		private String userName_;
		
		/**
		 * Add sequence the connections must be less to report. 
		 */
		private long sequence_;
		
		/**
		 * Creates new instance of the filter.
		 * 
		 * @param userName name of the user to report connections for.
		 * @param sequence sequence of the last report entry.
		 */
		public LessClientConnectionFilter(String userName, long sequence) {
			super();
			
			userName_ = userName;
			sequence_ = sequence;
		}

		/* (non-Javadoc)
		 * @see com.cyrario.iris.admin.server.ClientConnectionsBrowser.IClientConnectionFilter#accept(com.cyrario.iris.admin.interfaces.IClientConnection)
		 */
		public boolean accept(IClientConnection clientConnection) {
			String user = clientConnection.getUser();
			
			// A null filter name accepts every user. Otherwise the names must be equal, so a
			// connection with a null user is rejected.
			if (userName_ != null && !userName_.equals(user)) {
				return false;
			}
			
			// The comparison is strict: the boundary id itself is excluded.
			return sequence_ > clientConnection.getID();
		}
	}
	
	/**
	 * <p>Browser filter accepting connections for specified user, and greater 
	 * than provided sequence.</p>
	 *
	 */
	static class GreaterClientConnectionFilter implements IClientConnectionFilter {
		/**
		 * Name of the user to limit reporting to, or null to do not limit.
		 */
		private String userName_;
		
		/**
		 * Add sequence the connections must be greater to report. 
		 */
		private long sequence_;
		
		/**
		 * Creates new instance of the filter.
		 * 
		 * @param userName name of the user to report connections for.
		 * @param sequence sequence of the last report entry.
		 */
		public GreaterClientConnectionFilter(String userName, long sequence) {
			super();
			
			userName_ = userName;
			sequence_ = sequence;
		}
		
		/* (non-Javadoc)
		 * @see com.cyrario.iris.admin.server.ClientConnectionsBrowser.IClientConnectionFilter#accept(com.cyrario.iris.admin.interfaces.IClientConnection)
		 */
		public boolean accept(IClientConnection clientConnection) {
			String user = clientConnection.getUser();
			
			if (userName_ != null && !userName_.equals(user)) {
				return false;
			}
			
			// The comparison is strict: the boundary id itself is excluded.
			return sequence_ < clientConnection.getID();
		}
	}
	
	/**
	 * <p>Iterator over connected clients, allowing records to be explicitly
	 * filtered out.</p>
	 *
	 */
	static class ClientConnectionIterator implements Iterator {

		/**
		 * Iterator over channel descriptors of all connected peers.
		 */
		private Iterator registeredChannelIterator_;
		
		/**
		 * Filter deciding period of data to be listed by the iterator.
		 */
		private IClientConnectionFilter filter_;
		
		/**
		 * Next accessible item of the collection. The iterator does not
		 * guarantee any order of the items returned.
		 */
		private IClientConnection nextConnection_;
		
		/**
		 * Creates new instance of the client connections iterator limiting
		 * retuned list by the rule described by the specified filter.
		 * 
		 * @param filter filter to limit returned list by.
		 */
		public ClientConnectionIterator(IClientConnectionFilter filter) {
			super();
			
			ChannelProcessorManager processorManager;
			processorManager = ChannelProcessorManager.instance();
			registeredChannelIterator_ = processorManager.getRegisteredChannelIterator();
			
			filter_ = filter;
			
			// Pre-fetches the first match, so hasNext can answer from nextConnection_ alone.
			browseToNextConnection();
		}

		/* (non-Javadoc)
		 * @see java.util.Iterator#hasNext()
		 */
		public boolean hasNext() {
			return nextConnection_ != null;
		}

		/* (non-Javadoc)
		 * @see java.util.Iterator#next()
		 */
		public Object next() {
			if (nextConnection_ == null) {
				throw new NoSuchElementException();
			}
			
			IClientConnection result = nextConnection_;
			
			// Advances before returning, so hasNext already reflects the following match.
			browseToNextConnection();
			
			return result;
		}

		/* (non-Javadoc)
		 * @see java.util.Iterator#remove()
		 */
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
		/**
		 * Moves to the next connection. In case filter is provided, the method
		 * verifies candidate against data filter, and candidates rejected by
		 * filter are skipped.
		 */
		private void browseToNextConnection() {
			if (!registeredChannelIterator_.hasNext()) {
				nextConnection_ = null;
				
				return;
			}
			
			do {
				SelectionKey key = (SelectionKey) registeredChannelIterator_.next();
				
				// Each registered key must carry a ChannelStatus attachment, otherwise the cast
				// throws.
				ChannelStatus status = (ChannelStatus) key.attachment();
				
				String userName = status.userName;
				Socket socket = status.channel.socket();
				// getInetAddress returns null for a socket that is not connected, so only
				// connected channels can be read here.
				String address = socket.getInetAddress().getHostAddress();
				long sequence = status.sequence;
				
				nextConnection_ = new ClientConnection(userName, address, 
														sequence, status.context);
				
				if (filter_ == null || filter_.accept(nextConnection_)) {
					return;
				}
			} while (registeredChannelIterator_.hasNext());
			
			// The loop leaves the last rejected candidate in nextConnection_, so it must be
			// cleared when no key matches.
			nextConnection_ = null;
		}
	}
}
