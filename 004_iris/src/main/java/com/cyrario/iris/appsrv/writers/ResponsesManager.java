package com.cyrario.iris.appsrv.writers;

import com.cyrario.iris.appsrv.ChannelStatus;
import com.cyrario.iris.appsrv.security.SecureSessionInfo;
import com.cyrario.iris.util.BytesUtility;
import com.cyrario.iris.util.DataBuffer;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ResponsesManager implements IResponsesManager {
	private static ResponsesManager instance_ = null;

/**
 	Write a response message. 
*/
    public void sendResponse(ChannelStatus status) throws java.io.IOException {
		
		// The caller must hold the monitor of status, because notifyAll is called on it below.
		ByteBuffer outBuffer = status.outBuffer; 
		status.channel.write(outBuffer);
		
		int remaining = outBuffer.remaining();
		if(remaining == 0) {
			// A null buffer marks the channel as having nothing pending, so the next response gets
			// a fresh buffer.
			status.outBuffer = null;
		}
		
		// Waiters block while pending output exceeds the limit, so they are woken once it drops to
		// the limit or below.
		if(remaining <= HIGH_WRITE_SIZE_LIMIT) { 
			// Wake up writers waiting for room in the output buffer
			status.notifyAll();
		}
    }
    
    /**
     	Put a response message in the channel's output buffer and register 
     	the channel to resume writes if writes are suspended.
     */
    public void putResponse(ChannelStatus status, byte[] message) {
		// The status lock guards the buffer and flags shared with sendResponse.
		synchronized(status) {
			if(status.closed) {
				return;
			}
			
			writeResponse(status, message);
	
			// writeResponse may have waited and released the lock, so the channel can have closed
			// meanwhile.
			if(status.closed) {
				return;
			}

			// The flag stops the same channel from being registered more than once.
			if(status.writesSuspended && !status.registeredResumeWrites) {
				status.registeredResumeWrites = true;
				status.processor.registerResumeWrites(status);
			}
		}
	}
    
	/**
    	Writes a response message in the write buffer.
    */ 
	private void writeResponse(ChannelStatus status, byte[] message) {
		int outputSize = status.getOutputSize();
		// This applies back-pressure: writing blocks while more than 4 KB is pending. wait
		// releases the lock so sendResponse can drain the buffer, and interrupts are ignored while
		// the loop retries.
		while(outputSize > HIGH_WRITE_SIZE_LIMIT) {
			try {
				// Waits till a portion of the response data is written to the channel
				status.wait();
				if(status.closed) {
					return;
				}
				outputSize = status.getOutputSize();

			}catch(InterruptedException e) {}
		}

		int msgSize;		
		byte[] encryptedMessage = null;
		
		// Encrypt if this channel is secure
		SecureSessionInfo ssi = status.secureSessionInfo;
		if(ssi != null && ssi.sendCipher != null) {
			
			try { 
				encryptedMessage = encryptMessage(message, status);
				// The size counts the plain 4-byte size word plus the ciphertext.
				msgSize = 4 + encryptedMessage.length;
			} catch(java.security.GeneralSecurityException e) {
				// On a cipher failure the message is dropped and the channel closed.
				Logger.getLogger("SocketSrv").log(
						Level.SEVERE, "Failed to encript response.", e);
				try {
					status.channel.close();
				}catch(java.io.IOException ioe) {}
				return;
			}
		} else {
			msgSize = message.length;
		}
		
		
		// The next cipher takes effect after this message. Without one, the session info is
		// cleared and later messages go out unencrypted.
		if(ssi != null && ssi.nextSendCipher != null) {
			ssi.sendCipher = ssi.nextSendCipher;
		} else {
			status.secureSessionInfo = null;
		}
		
		// Write buffer is free
		if(outputSize == 0) {
			
			ByteBuffer newBuffer;
			if(encryptedMessage == null) {
				// wrap shares the message array without copying, so the caller must not reuse it.
				newBuffer = ByteBuffer.wrap(message, 0, message.length);
				
			} else {
				newBuffer = ByteBuffer.allocate(4 + encryptedMessage.length);
				// Copy the size word without encryption and write the message
				newBuffer.put(message, 0, 4);
				newBuffer.put(encryptedMessage).flip();
			}
				
			status.outBuffer = newBuffer;
			
			return;
		} 
		
		// Write buffer busy, store message
		ByteBuffer outBuffer = status.outBuffer;
		int capacity = outBuffer.capacity();
		// The buffer grows only when capacity minus pending bytes cannot hold the message. For
		// example, with capacity 8192, 5000 pending and a 4000-byte message, the new buffer is
		// 9000 bytes.
		if(capacity - outputSize < msgSize) {
			
			// Replacement buffer 
			ByteBuffer newBuffer = ByteBuffer.allocate(outputSize + msgSize);				
				
			// Only the unsent bytes, from position to limit, are copied.
			newBuffer.put(outBuffer);
			if(encryptedMessage == null) {
				// no encryption
				newBuffer.put(message).flip();
				status.outBuffer = newBuffer;
			} else {
				// Copy the unencrypted size word and write the data
				newBuffer.put(message, 0, 4);
				newBuffer.put(encryptedMessage).flip();
				status.outBuffer = newBuffer;
			}
			return;
			
		} 
		
		// No new buffer allocation required
		// There is enough room in the buffer 

		// Compact the buffer if there is not enough room available at its end
		final int pos;
		// There is enough total room but not enough after limit, so the pending bytes slide to
		// index 0. For example, capacity 100, position 60, limit 90 and a 20-byte message give
		// pending bytes at 0..30 and the message at 30..50. This requires a heap buffer with an
		// accessible array.
		if(capacity - outBuffer.limit() < msgSize) {
			// compact
			byte[] b = outBuffer.array();
			System.arraycopy(b, outBuffer.position(), b, 0, outputSize);
			outBuffer.position(outputSize);
			pos = 0;
		} else {
			pos = outBuffer.position();
			outBuffer.position(outBuffer.limit());
		}

		// Write the response message
		outBuffer.limit(capacity);
		if(encryptedMessage == null) {
			// no encryption
			outBuffer.put(message);
		} else {
			// Copy the unencrypted size word and write the data
			outBuffer.put(message, 0, 4);
			outBuffer.put(encryptedMessage);
		}
		outBuffer.limit(outBuffer.position());
		outBuffer.position(pos);
	}

    /**
     * Lazy singleton; the method is synchronized so only one instance is ever created.
     */
    public static synchronized ResponsesManager instance() {
    	if(instance_ == null)  {
			instance_ = new ResponsesManager();
    	}
		return instance_;
    }
	
	/**
		Encrypts the message body followed by its digest and writes the 
		encrypted length, keeping its sign, in the message's size word.
	 */
	private byte[] encryptMessage(byte[] message, ChannelStatus status) throws 
			java.security.GeneralSecurityException {
		
		DataBuffer db = new DataBuffer();
		
		// Get the most significant bit, sign of the message length integer
		int sign = message[0] & 0x80;

		javax.crypto.Cipher cipher = status.secureSessionInfo.sendCipher;
		// update may return null when no complete block is ready yet.
		byte[] msg = cipher.update(message, 4, message.length - 4);
		if(msg != null) {
			db.write(msg);
		}

		MessageDigest md = status.secureSessionInfo.md;
		byte[] seedSend = status.secureSessionInfo.seedSend;
		md.update(message, 4, message.length - 4);
		// The digest covers the plain body followed by seedSend, and digest resets md for the next
		// message.
		byte[] cipherBlock = md.digest(seedSend);
		
		// The seed advances after every message, so each digest uses a different seed.
		BytesUtility.increment(seedSend);
		// doFinal flushes any buffered body bytes and encrypts the digest.
		db.write(cipher.doFinal(cipherBlock));
	
		msg = db.toByteArray();
		
		// Set the unencrypted message size 
		if(sign != 0) {
			// The size word is overwritten in place in the caller's array. For example, 48
			// ciphertext bytes with the sign bit set give -48.
			BytesUtility.intToBigEndian(-msg.length, message);
		} else {
			BytesUtility.intToBigEndian(msg.length, message);
		}
		return msg;
	}

	/**
  	Pending output size above which writers wait, in bytes. 
 	*/
  	private static final int HIGH_WRITE_SIZE_LIMIT = 1024 * 4; // [bytes]

}
