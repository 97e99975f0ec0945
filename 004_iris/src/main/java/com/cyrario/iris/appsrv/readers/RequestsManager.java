package com.cyrario.iris.appsrv.readers;

import com.cyrario.iris.appsrv.ChannelStatus;
import com.cyrario.iris.appsrv.security.SecureSessionInfo;
import com.cyrario.iris.appsrv.util.BusyQueue;
import com.cyrario.iris.appsrv.util.IQueue;
import com.cyrario.iris.util.BytesUtility;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestsManager implements IRequestsManager {

	private static final int READ_BUFFER_SIZE = 1024;
	private static final int MAX_READ_BUFFER_SIZE = 8192;
	private static RequestsManager instance_ = null;

	private IQueue requestAvailableChannels_ = new BusyQueue(32768);


	/**
	 * read or append whatever is available on the socket and extract new requests.
	 * 
	 * @param con
	 */
	public void receiveRequest(ChannelStatus con) throws IOException {
		readSocket(con);
		if (con.isRequestAvailable()) {
			// connection may have been enqueued alread, so must check
			if (!con.serviced) {
				con.serviced = true;
				try {
					requestAvailableChannels_.put(con);
				} catch (InterruptedException irEx) {
					// should never happen
				}
			}
		}
	}

	/**
	 * Get next available request, if any, from serviced channels queue.
	 * 
	 * @param request
	 */
	public void getRequest(ChannelRequest request) {
		ChannelStatus con = null;
		try {
			con = (ChannelStatus) requestAvailableChannels_.get();
		} catch (InterruptedException ie) {
		}
		synchronized (con) {
			// Channel could have been closed as we were blocked here, so ignoring
			if (!con.closed) {
				ByteBuffer bb = con.inBuffer;
				byte[] nextReq = new byte[con.nextReqSize];
				bb.get(nextReq);
				int rem = bb.remaining();
				if (rem == 0) {
					if (bb.capacity() > MAX_READ_BUFFER_SIZE) {
						con.inBuffer = null;
					} else {
						bb.clear();
						bb.flip();
					}
					con.nextReqSize = 0;
				} else {
					if (rem < 4) {
						// not enough bytes for the next request size yet, keep them at the buffer start
						con.nextReqSize = 0;
						bb.compact();
						bb.flip();
					} else {
						con.nextReqSize = bb.getInt();
						if (con.nextReqSize < 0) {
							Logger logger = Logger.getLogger("SocketSrv");
							logger.log(Level.SEVERE, "Invalid request size received: " + con.nextReqSize);
							// cancel connection
							con.nextReqSize = 0;
							con.processor.cancelChannel(con.channel);
							return;
						}
						fitNextRequest(con, bb);
					}
				}
				if (con.readsSuspended && !con.registeredResumeReads) {
					con.registeredResumeReads = true;
					con.processor.registerResumeReads(con);
				}
				SecureSessionInfo secSes = con.secureSessionInfo;
				if (secSes != null) {
					// Decrypt and check request, if security is in place
					if (secSes.receiveCipher != null) {
						try {
							byte[] decBuff = secSes.receiveCipher.doFinal(nextReq);
							int decReqLen = decBuff.length - 16;
							// check msg dgst
							MessageDigest md = secSes.md;											
							md.update(decBuff, 0, decReqLen);
							md.update(secSes.seedReceive, 0, secSes.seedReceive.length);
							BytesUtility.increment(secSes.seedReceive); // increment seed
							byte[] msgDgst = md.digest();
							// Check message digest
							for (int i = 0; i < 16; ++i) {
								if (msgDgst[i] != decBuff[i + decReqLen]) {
									throw new GeneralSecurityException();
								}
							}
							// set request to decoded buffer
							nextReq = new byte[decReqLen];
							System.arraycopy(decBuff, 0, nextReq, 0, decReqLen);
						} catch (GeneralSecurityException secEx) {
							Logger logger = Logger.getLogger("SocketSrv");
							logger.log(Level.SEVERE, "Security error, encripted received has wrong format", secEx);
							// cancel connection
							con.processor.cancelChannel(con.channel);
							return;
						}
					}
				}
				request.status = con;
				request.request = nextReq;
			}
		}
	}

	/**
	 * Commit processing of the request, used with getRequest(..) to synchronize
	 * access to the channel, so it doesn't get closed or freed while processing.
	 * 
	 * @param con  connection to queue for further processing
	 */
	public void commitRequest(ChannelStatus con) {
		synchronized (con) {
			// Connection could have been closed as we were waiting
			if (!con.closed) {
				if (con.isRequestAvailable()) {
					while (true) {
						try {
							requestAvailableChannels_.put(con);
							break;
						} catch (InterruptedException intEx) {
							// ignore and retry
						}
					}
				} else {
					// mark this connection as not being serviced
					con.serviced = false;
				}
			}
		}
	}

	/*
	 ***************************************************************
	 * PRIVATE SECTION                                             *
	 ***************************************************************
	 */

	private void readSocket(ChannelStatus con) throws IOException {
		ByteBuffer cinBuffer = con.inBuffer;
		SocketChannel sc = con.channel;
		int nr = 0;
		if (cinBuffer == null) { 
			// no more buffer
			cinBuffer = ByteBuffer.allocate(READ_BUFFER_SIZE);
			nr = sc.read(cinBuffer);
			if (nr < 0) { // close detected
				throw new IOException();
			} 
			cinBuffer.flip();
			con.inBuffer = cinBuffer;
			if (nr >= 4) {
				con.nextReqSize = cinBuffer.getInt();
				if (con.nextReqSize < 0) {
					throw new IOException("Invalid request size: " + con.nextReqSize);
				}
				fitNextRequest(con, cinBuffer);
			}
		} else { // some data left in buffer
			// find limits
			int pos = cinBuffer.position();
			cinBuffer.position(cinBuffer.limit());
			cinBuffer.limit(cinBuffer.capacity());			
			nr = sc.read(cinBuffer);
			if (nr >= 0) { // successful read
				cinBuffer.limit(cinBuffer.position());
				cinBuffer.position(pos);
				if (con.nextReqSize == 0) { // need to parse request size
					if (cinBuffer.remaining() < 4) {
						return;
					}
					con.nextReqSize = cinBuffer.getInt();
					if (con.nextReqSize < 0) {
						throw new IOException("Invalid request size: " + con.nextReqSize);
					}
					fitNextRequest(con, cinBuffer);
				}
			} else { // read error
				cinBuffer.limit(cinBuffer.position());
				cinBuffer.position(pos);
				throw new IOException();
			}
		}
	}

	/**
	 * Makes room for the next request, whose size is known, from the buffer's position on.
	 */
	private void fitNextRequest(ChannelStatus con, ByteBuffer bb) {
		if (bb.capacity() < con.nextReqSize) {
			// current buffer isn't going to work. need to allocate another one
			ByteBuffer nbb = ByteBuffer.allocate(con.nextReqSize);
			nbb.put(bb);
			nbb.flip();
			con.inBuffer = nbb;
		} else {
			// buffer large enough for all data, just make sure 
			// that there is nothing at the end
			if (bb.position() + con.nextReqSize > bb.capacity()) {
				bb.compact();
				bb.flip();
			}
		}
	}

	public static synchronized RequestsManager instance() {
		if (instance_ == null) {
			instance_ = new RequestsManager();
		}
		return instance_;
	}

}
