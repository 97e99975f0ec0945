/*
 * Keeps one TCP connection, opened directly or through an HTTP CONNECT proxy, and moves
 * length-prefixed byte messages over it with two worker threads. A caller of request reserves a
 * place in a 128-slot ring, hands its bytes to the sender thread and sleeps on that slot until the
 * reader thread fills it with the next ordinary response, so replies are matched to requests
 * purely by order. Frames whose length header is negative are callbacks instead and go to a
 * separate ring drained by receiveCallback. After setSecretKey both directions use DES with an MD5
 * digest chained through a per-message seed. A failure on either thread, or close, marks the
 * connector closed and wakes blocked callers, which then give up.
 */
package com.cyrario.iris.implementation;

import com.cyrario.iris.client.IConnectionListener;
import com.cyrario.iris.util.BytesUtility;
import com.cyrario.iris.util.DataBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public class Connector implements IConnector {

	private Socket socket_;

	private SecretKey key_;

	private ConnectorSender sender;

	private ConnectorReader reader;

	private Thread senderThread;

	private Thread readerThread;

	/**
	 * Ring of response slots indexed with & 0x7F; each slot is a one-element array that both holds
	 * the response and serves as the monitor its requester waits on. It counts as full when the
	 * write position is one behind the read position, so at most 127 requests are outstanding at
	 * once.
	 */
	private byte[][][] requestQueue_;

	/**
	 * Slot the reader fills next; only publishResponse advances it, under the requestQueue_ lock.
	 */
	private int readQueuePos_ = 0;

	/**
	 * Slot the next request takes; only request advances it, under the requestQueue_ lock.
	 */
	private int writeQueuePos_ = 0;

	private List connectionListeners_;

	private boolean closed_ = false;

	public Connector(final InetAddress address, final int port, InetAddress proxyAddress, int proxyPort) throws IOException {
		buildConnection(address, port, proxyAddress, proxyPort);
	}

	public Connector(final String host, final int port, InetAddress proxyAddress, int proxyPort) throws IOException {
		buildConnection(InetAddress.getByName(host), port, proxyAddress, proxyPort);
	}

	/**
	 * Both workers start here with no key set, so traffic is plain until setSecretKey. The 1024 is
	 * a stack-size request to the Thread constructor, and the sender runs one priority step below
	 * the thread that built the connector.
	 */
	private void buildConnection(InetAddress address, int port, InetAddress proxyAddress, int proxyPort) throws IOException {
		if (proxyAddress == null) {
			socket_ = new Socket(address, port);
		} else {
			socket_ = connectProxy(address, port, proxyAddress, proxyPort);
		}
		connectionListeners_ = new ArrayList();
		requestQueue_ = new byte[128][][];
		for (int slotIdx = 0;slotIdx < requestQueue_.length;slotIdx++) {
			requestQueue_[slotIdx] = new byte[1][];
		}
		sender = new ConnectorSender(socket_);
		senderThread = new Thread(null, sender, "Sender", 1024);
		senderThread.setPriority(senderThread.getPriority() - 1);
		senderThread.start();
		reader = new ConnectorReader(socket_);
		readerThread = new Thread(null, reader, "Reader", 1024);
		readerThread.start();
	}

	/**
	 * key_ is assigned first because both secure methods initialise their ciphers from key_ rather
	 * than from the argument; a null key switches both directions back to plain framing.
	 */
	public void setSecretKey(final SecretKey key) throws GeneralSecurityException, IOException {
		key_ = key;
		reader.secure(key);
		sender.secure(key);
	}

	/**
	 * Asks the proxy to CONNECT to address:port and returns the proxy socket once the reply's
	 * status line contains "200 connection established" in any case; otherwise the socket is
	 * closed and an IOException carries the status line.
	 */
	private Socket connectProxy(InetAddress address, int port, InetAddress proxyAddress, int proxyPort) throws IOException {
		Socket socket = new Socket(proxyAddress, proxyPort);
		OutputStream outputStream = socket.getOutputStream();
		InputStream inputStream = socket.getInputStream();
		outputStream.write(("CONNECT " + address.getHostAddress() + ":" + port + " HTTP/1.1" + "\r\n\r\n").getBytes("ASCII7"));
		outputStream.flush();
		byte[] buffer = new byte[200];
		int length = 0;
		// lineCount counts newlines seen with nothing but CRs between them; any other byte resets
		// it to 0, so two in a row mark the blank line that ends the headers.
		int lineCount = 0;
		boolean headerEnded = false;
		// Read until an empty line; only the status line is kept
		while (lineCount < 2) {
			int b = inputStream.read();
			if (b < 0) {
				throw new IOException("Unexpected EOF from proxy");
			}
			// Example: for "HTTP/1.1 200 Connection established\r\n\r\n" the first newline ends
			// the status line and sets headerEnded, and the second brings lineCount to 2.
			// Status-line bytes past 200 are dropped.
			if (b == '\n') {
				headerEnded = true;
				lineCount++;
			} else if (b != '\r') {
				lineCount = 0;
				if (!headerEnded && length < buffer.length) {
					buffer[length++] = (byte) b;
				}
			}
		}
		String response;
		try {
			response = new String(buffer, 0, length, "ASCII7");
		} catch (UnsupportedEncodingException e) {
			response = new String(buffer, 0, length);
		}
		// The match is a substring test on the lowercased status line, so "HTTP/1.0 200 Connection
		// Established" passes as well.
		if (response.toLowerCase().indexOf("200 connection established") == -1) {
			try {
				socket.close();
			} catch (IOException e) {
			}
			throw new IOException("Unable to tunnel through " + "."
					+ "  Proxy returns \"" + response + "\"");
		}
		return socket;
	}

	public String getServerName() {
		return socket_.getInetAddress().getHostName();
	}

	public void close() {
		terminateConnector();
	}

	public synchronized boolean isClosed() {
		return closed_;
	}

	/**
	 * Runs its body only on the first call, guarded by closed_. Closing the socket makes any read
	 * or write blocked on the worker threads fail; then every waiter is woken and all listeners
	 * are dropped.
	 */
	private synchronized void terminateConnector() {
		if (!closed_) {
			closed_ = true;
			try {
				socket_.close();
			} catch (IOException e) {
			}
			notifyCallers();
			synchronized (connectionListeners_) {
				connectionListeners_.clear();
			}
		}
	}

	/**
	 * Wakes the waiters on both worker rings, every request blocked on a full slot ring and each
	 * requester waiting on its own slot; each of them rechecks closed_ after waking and stops.
	 */
	private void notifyCallers() {
		sender.terminate();
		reader.terminate();
		synchronized (requestQueue_) {
			requestQueue_.notifyAll();
			for (int slotIdx = 0;slotIdx < requestQueue_.length;slotIdx++) {
				byte[][] slot = requestQueue_[slotIdx];
				synchronized (slot) {
					slot.notifyAll();
				}
			}
		}
	}

	/**
	 * Blocking round trip that returns the payload of the ordinary response arriving in this
	 * request's turn. Taking the slot and queuing the bytes happen under one requestQueue_ lock,
	 * so concurrent callers cannot swap their send order against their slot order.
	 */
	public byte[] request(final byte[] request) throws IOException {
		byte[][] slot;
		synchronized (requestQueue_) {
			if (closed_) {
				throw new IOException();
			}
			// Example: with writeQueuePos_ at 127 the next position is 128 & 0x7F = 0; if the
			// reader is still at slot 0 all usable slots are taken, and the caller waits until
			// publishResponse advances readQueuePos_.
			int nextWritePos = (writeQueuePos_ + 1) & 0x7F;
			if (readQueuePos_ == nextWritePos) {
				do {
					try {
						requestQueue_.wait();
					} catch (InterruptedException e) {
					}
					if (closed_) {
						throw new IOException();
					}
					nextWritePos = (writeQueuePos_ + 1) & 0x7F;
				} while (readQueuePos_ == nextWritePos);
			}
			slot = requestQueue_[writeQueuePos_];
			writeQueuePos_ = nextWritePos;
			// Sent in slot order, since responses fill the slots in the order they arrive
			slot[0] = null;
			sender.send(request);
		}
		synchronized (slot) {
			// A null entry means no response yet. Once closed_ is set the method throws even if a
			// response already arrived.
			while (slot[0] == null && !closed_) {
				try {
					slot.wait();
				} catch (InterruptedException e) {
				}
			}
			if (closed_) {
				throw new IOException();
			}
			return slot[0];
		}
	}

	/**
	 * Queues bytes without reserving a response slot, so no reply is matched to them.
	 */
	public void send(final byte[] request) throws IOException {
		sender.send(request);
	}

	/**
	 * Blocks until a callback frame is available or the connector closes.
	 */
	public byte[] receiveCallback() throws IOException {
		return reader.receiveCallback();
	}

	public void addConnectionListener(final IConnectionListener listener) {
		synchronized (connectionListeners_) {
			connectionListeners_.add(listener);
		}
	}

	public void removeConnectionListener(final IConnectionListener listener) {
		synchronized (connectionListeners_) {
			connectionListeners_.remove(listener);
		}
	}

	/**
	 * Calls disconnected on the failing worker thread while holding the list lock, before
	 * terminateConnector clears the list.
	 */
	private void notifyConnectionListeners() {
		synchronized (connectionListeners_) {
			for (IConnectionListener listener : (List<IConnectionListener>) connectionListeners_) {
				listener.disconnected();
			}
		}
	}

	/**
	 * Owns the socket input: splits the stream into frames and routes each to the request slots or
	 * to the callback ring.
	 */
	private class ConnectorReader implements Runnable {

		/**
		 * A frame announcing more than 1048576 bytes ends the connection instead of being
		 * allocated.
		 */
		private static final int MAX_MESSAGE_SIZE = 1024 * 1024;

		private ByteArraysCircularBuffer callbacks_ = new ByteArraysCircularBuffer();

		private InputStream input;

		private Cipher cipher_ = null;

		/**
		 * Seed mixed into the next incoming digest; it starts as MD5 of the key bytes and is
		 * incremented after every decrypted frame, so it must stay in step with the peer's sending
		 * seed.
		 */
		private byte[] seedReceive_;

		private MessageDigest md_;

		public ConnectorReader(final Socket socket) throws IOException {
			input = socket.getInputStream();
		}

		void secure(final SecretKey key) throws GeneralSecurityException {
			if (key != null) {
				cipher_ = Cipher.getInstance("DES/ECB/PKCS5Padding");
				cipher_.init(Cipher.DECRYPT_MODE, key_);
				md_ = MessageDigest.getInstance("MD5");
				seedReceive_ = md_.digest(key.getEncoded());
			} else {
				cipher_ = null;
				md_ = null;
				seedReceive_ = null;
			}
		}

		public byte[] receiveCallback() throws IOException {
			synchronized (callbacks_) {
				if (closed_) {
					throw new IOException();
				}
				while (callbacks_.readWouldBlock()) {
					try {
						callbacks_.wait();
					} catch (InterruptedException e) {
					}
					if (closed_) {
						throw new IOException();
					}
				}
				// Notifies before reading so that the reader thread, if blocked on a full ring in
				// publishCallbackResponse, can continue once this lock is released.
				callbacks_.notifyAll();
				return callbacks_.readBuffer();
			}
		}

		/**
		 * Unconsumed bytes lie in buffer[start, end); message is the frame being assembled across
		 * reads and messageFilled how much of it is present. After each pass the unread tail moves
		 * to the front, so the next read appends to it.
		 */
		public void run() {
			byte[] buffer = new byte[8192];
			int filled = 0;
			int start = 0;
			byte[] message = null;
			int messageFilled = 0;
			boolean isCallback = false;
			try {
				while (true) {
					int n;
					if ((n = input.read(buffer, filled, buffer.length - filled)) <= 0) {
						throw new IOException();
					}
					int end = filled + n;
					while (end > start) {
						if (message == null) {
							// With fewer than 4 bytes of room after start the header might not
							// fit, so the loop breaks to compact the buffer first.
							if (buffer.length - start < 4) {
								break;
							}
							while (end - start < 4) {
								if ((n = input.read(buffer, end, buffer.length - end)) <= 0) {
									throw new IOException();
								}
								end += n;
							}
							// A negative length marks a callback message
							int size = BytesUtility.bigEndianToInt(buffer, start);
							// Example: header bytes FF FF FF EC read as -20 and give a 20-byte
							// callback, while 00 00 00 14 gives a 20-byte response.
							if (size < 0) {
								size = -size;
								isCallback = true;
							} else {
								isCallback = false;
							}
							if (size > MAX_MESSAGE_SIZE) {
								throw new IOException();
							}
							start += 4;
							message = new byte[size];
							messageFilled = 0;
						}
						int needed = message.length - messageFilled;
						int available = end - start;
						// The frame is complete; with a key set it is still ciphertext and becomes
						// the verified payload before routing.
						if (needed <= available) {
							System.arraycopy(buffer, start, message, messageFilled, needed);
							start += needed;
							if (cipher_ != null) {
								try {
									message = decryptResponse(message);
								} catch (GeneralSecurityException e) {
									throw new IOException();
								}
							}
							if (isCallback) {
								publishCallbackResponse(message);
							} else {
								publishResponse(message);

							}
							message = null;
						} else {
							// Partial frame: take everything buffered and keep message for the
							// next read.
							System.arraycopy(buffer, start, message, messageFilled, available);
							start = end;
							messageFilled += available;
						}
					}
					if (start == end) {
						filled = 0;
					} else {
						System.arraycopy(buffer, start, buffer, 0, end - start);
						filled = end - start;
					}
					start = 0;
				}
			} catch (IOException e) {
				notifyConnectionListeners();
				terminateConnector();
			}
		}

		// Decrypts the message and checks its trailing 16-byte MD5 digest
		private byte[] decryptResponse(final byte[] cipherMessage) throws GeneralSecurityException {
			byte[] message = cipher_.doFinal(cipherMessage);
			// The expected digest covers the payload followed by the current seed; the seed
			// advances whether or not the comparison then passes.
			int payloadLength = message.length - 16;
			md_.update(message, 0, payloadLength);
			md_.update(seedReceive_);
			BytesUtility.increment(seedReceive_);
			byte[] digest = md_.digest();
			for (int digestIdx = 0;digestIdx < 16;digestIdx++) {
				if (digest[digestIdx] != message[digestIdx + payloadLength]) {
					throw new GeneralSecurityException();
				}
			}
			byte[] out = new byte[payloadLength];
			System.arraycopy(message, 0, out, 0, payloadLength);
			return out;
		}

		/**
		 * Fills the oldest outstanding slot. readQueuePos_ is read here without the lock because
		 * only this thread changes it.
		 */
		private void publishResponse(final byte[] response) {
			byte[][] slot = requestQueue_[readQueuePos_];
			slot[0] = response;
			synchronized (slot) {
				slot.notify();
			}
			synchronized (requestQueue_) {
				// Advancing frees a slot, so requests blocked on a full ring are woken.
				readQueuePos_ = (readQueuePos_ + 1) & 0x7F;
				requestQueue_.notifyAll();
			}
		}

		/**
		 * While the callback ring is full the reader thread waits here, so no further frames,
		 * responses included, are read until receiveCallback frees a place; on close the message
		 * is dropped.
		 */
		private void publishCallbackResponse(final byte[] message) {
			synchronized (callbacks_) {
				if (closed_) {
					return;
				}
				do {
					if (!callbacks_.writeWouldBlock()) {
						callbacks_.writeBuffer(message);
						callbacks_.notifyAll();
						return;
					}
					try {
						callbacks_.wait();
					} catch (InterruptedException e) {
					}
				} while (!closed_);
			}
		}

		/**
		 * Only wakes waiters; they stop because closed_ was set before this call.
		 */
		void terminate() {
			synchronized (callbacks_) {
				callbacks_.notifyAll();
			}
		}
	}

	/**
	 * Owns the socket output: drains the request ring into an 8192-byte batch and writes the batch
	 * when it is full or no request is waiting.
	 */
	private class ConnectorSender implements Runnable {

		private ByteArraysCircularBuffer requests_ = new ByteArraysCircularBuffer();

		private OutputStream output;

		private byte[] buffer_ = new byte[8192];

		/**
		 * Number of bytes in buffer_ not yet written to the socket.
		 */
		private int bytesLength_ = 0;

		private Cipher cipher_ = null;

		private byte[] seedSend_;

		private MessageDigest md_ = null;

		private DataBuffer ciphertext_;

		public ConnectorSender(final Socket socket) throws IOException {
			output = socket.getOutputStream();
		}

		/**
		 * Blocks while the ring is full, with 63 of its 64 entries in use; when called from
		 * request the requestQueue_ lock is held throughout.
		 */
		public void send(final byte[] request) throws IOException {
			synchronized (requests_) {
				if (closed_) {
					throw new IOException();
				}
				while (requests_.writeWouldBlock()) {
					try {
						requests_.wait();
					} catch (InterruptedException e) {
					}
					if (closed_) {
						throw new IOException();
					}
				}
				requests_.writeBuffer(request);
				requests_.notifyAll();
			}
		}

		void secure(final SecretKey key) throws GeneralSecurityException {
			if (key != null) {
				cipher_ = Cipher.getInstance("DES/ECB/PKCS5Padding");
				cipher_.init(Cipher.ENCRYPT_MODE, key_);
				ciphertext_ = new DataBuffer();
				md_ = MessageDigest.getInstance("MD5");
				seedSend_ = md_.digest(key.getEncoded());
			} else {
				cipher_ = null;
				ciphertext_ = null;
			}
		}

		/**
		 * Each request array is taken to start with a 4-byte length header. Without a key it is
		 * copied as it stands; with a key the header is rewritten with the ciphertext length, its
		 * 4 bytes go first and current then switches to the encrypted array. offset and
		 * headerWritten carry this progress across flushes when buffer_ fills midway.
		 */
		public void run() {
			byte[] current = null;
			byte[] encrypted = null;
			boolean headerWritten = false;
			int offset = 0;
			try {
				while (true) {
					if (bytesLength_ < buffer_.length) {
						if (current == null) {
							synchronized (requests_) {
								if (!requests_.readWouldBlock()) {
									current = requests_.readBuffer();
									if (cipher_ != null) {
										encrypted = encryptRequest(current);
										BytesUtility.intToBigEndian(encrypted.length, current);
									}
									offset = 0;
								}
								requests_.notifyAll();
							}
							// Nothing queued: write out the partial batch before sleeping, so
							// queued bytes never wait for later traffic.
							if (current == null) {
								flushBuffer();
								synchronized (requests_) {
									if (closed_) {
										return;
									}
									while (requests_.readWouldBlock()) {
										try {
											requests_.wait();
										} catch (InterruptedException e) {
										}
										if (closed_) {
											return;
										}
									}
									requests_.notifyAll();
									current = requests_.readBuffer();
									if (cipher_ != null) {
										encrypted = encryptRequest(current);
										BytesUtility.intToBigEndian(encrypted.length, current);
									}
									offset = 0;
								}
							}
						}
						// With encryption, the 4-byte length header precedes the ciphertext
						if (cipher_ != null && !headerWritten) {
							int headerRemaining = 4 - offset;
							int bufferSpace = buffer_.length - bytesLength_;
							if (headerRemaining <= bufferSpace) {
								System.arraycopy(current, offset, buffer_, bytesLength_, headerRemaining);
								bytesLength_ += headerRemaining;
								headerWritten = true;
								current = encrypted;
								offset = 0;
							} else {
								System.arraycopy(current, offset, buffer_, bytesLength_, bufferSpace);
								offset += bufferSpace;
								bytesLength_ = buffer_.length;
							}
						} else {
							int remaining = current.length - offset;
							int bufferSpace = buffer_.length - bytesLength_;
							// The whole remainder fits, so this request is finished and
							// headerWritten is reset for the next one.
							if (remaining <= bufferSpace) {
								System.arraycopy(current, offset, buffer_, bytesLength_, remaining);
								bytesLength_ += remaining;
								headerWritten = false;
								current = null;
							} else {
								// Fill the batch to its end; the next pass finds it full and
								// flushes.
								System.arraycopy(current, offset, buffer_, bytesLength_, bufferSpace);
								offset += bufferSpace;
								bytesLength_ = buffer_.length;
							}
						}
					} else {
						flushBuffer();
					}
				}
			} catch (IOException e) {
				notifyConnectionListeners();
				terminateConnector();
			}
		}

		/**
		 * Feeds the bytes after the header, then MD5 of those bytes and the send seed, through one
		 * cipher stream, so the peer decrypts payload and 16-byte digest together. With PKCS5
		 * padding and 8-byte DES blocks a 10-byte payload gives 10 + 16 = 26, padded to 32 bytes
		 * of ciphertext.
		 */
		private byte[] encryptRequest(final byte[] message) throws IOException {
			try {
				byte[] encrypted = cipher_.update(message, 4, message.length - 4);
				if (encrypted != null) {
					ciphertext_.write(encrypted);
				}
				md_.update(message, 4, message.length - 4);
				byte[] digest = md_.digest(seedSend_);
				BytesUtility.increment(seedSend_);
				ciphertext_.write(cipher_.doFinal(digest));
				return ciphertext_.toByteArray();
			} catch (GeneralSecurityException e) {
				throw new IOException();
			}
		}

		private void flushBuffer() throws IOException {
			if (bytesLength_ > 0) {
				output.write(buffer_, 0, bytesLength_);
				bytesLength_ = 0;
			}
		}

		void terminate() {
			synchronized (requests_) {
				requests_.notifyAll();
			}
		}
	}

	/**
	 * Fixed ring of 64 arrays indexed with & 0x3F; one entry stays empty so equal positions mean
	 * empty. Example: writePos_ 63 with readPos_ 0 gives (63 + 1) & 0x3F = 0, so a write would
	 * block. Callers check the would-block methods under their own lock, since nothing here
	 * synchronizes.
	 */
	private static class ByteArraysCircularBuffer {

		private byte[][] circularBuffer = new byte[64][];

		private int readPos_ = 0;

		private int writePos_ = 0;

		boolean readWouldBlock() {
			return readPos_ == writePos_;
		}

		boolean writeWouldBlock() {
			return readPos_ == ((writePos_ + 1) & 0x3F);
		}

		byte[] readBuffer() {
			byte[] buffer = circularBuffer[readPos_];
			readPos_ = (readPos_ + 1) & 0x3F;
			return buffer;
		}

		void writeBuffer(final byte[] buffer) {
			circularBuffer[writePos_] = buffer;
			writePos_ = (writePos_ + 1) & 0x3F;
		}
	}
}
