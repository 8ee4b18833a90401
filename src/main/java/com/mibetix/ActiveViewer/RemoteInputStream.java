/*
 * Reads decrypted bytes from a carrier stream of framed, encrypted messages. Each frame is an int
 * length followed by that many encrypted bytes, and a length of -1 marks the end of the stream.
 * The decrypted frame holds an int count and then that many payload bytes. Both read methods share
 * buffer and position, and they refill the buffer from the next frame once position reaches its
 * end.
 */
package com.mibetix.ActiveViewer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class RemoteInputStream extends InputStream {
	private DataInputStream dataInput = null;
	/**
	 * Index of the next unread byte in buffer; when position >= buffer.length, the next read must
	 * fetch a new frame.
	 */
	private int position = 0;
	private byte buffer[] = new byte[0];
	private byte encryptedBuffer[];
	private String cryptoKey = null;
	
	DesCbcCipher cipher = new DesCbcCipher();
	
	public RemoteInputStream(DataInputStream carrier, 
		String passwordCryptoKey) {
		
		cryptoKey = passwordCryptoKey;
		dataInput = carrier;
	}
	
	public void close() throws IOException {
		dataInput.close();
		dataInput = null;
	}
	
	public int read() throws IOException {
		if(position >= buffer.length) {
			position = 0;

			int len = dataInput.readInt();
			if(len == -1) return -1;
			Runtime.getRuntime().gc();
			
			encryptedBuffer = new byte[len];
		
			try {
				for(int i = 0; i < len; i++) {
					encryptedBuffer[i] = (byte)dataInput.read();
				}
			} catch(EOFException eof) {
				return -1;
			}
			encryptedBuffer = cipher.decrypt(encryptedBuffer, 
				cipher.passwordToKey(cryptoKey));
			DataInputStream dataInputBuffer = 
				new DataInputStream(new ByteArrayInputStream(encryptedBuffer));
			buffer = new byte[dataInputBuffer.readInt()];
			dataInputBuffer.readFully(buffer);
		}
		// Java bytes are signed, so adding 256 maps them to 0..255; for example, a stored -1 is
		// returned as 255.
		int i = buffer[position++];
		if(i < 0) i += 256;
		return i;
	}

	public int read(byte [] data, int off, int len) 
		throws IOException {
		if(position < buffer.length) {
			// Copies len bytes when more than len remain, otherwise copies the rest; for example,
			// with 10 buffered, position 4 and len 8, it copies 6 and returns 6.
			if((buffer.length - position) > len) {
				System.arraycopy(buffer, position, data, off, len);
				position += len;
				return len;
			}
			else {
				System.arraycopy(buffer, position, data, off, 
					buffer.length - position);
				int readLen = buffer.length - position;
				position = buffer.length;
				return readLen;
			}
		}
		else {
			// This branch only refills the buffer, and the method then returns 0, so the new bytes
			// are returned by the next call.
			position = 0;

			int msgLen = dataInput.readInt();
			if(msgLen == -1) return -1;

			byte []msg = new byte[msgLen];

			try {
				dataInput.readFully(msg);
			} catch(EOFException eof) {
				return -1;
			}

			msg = cipher.decrypt(msg, cipher.passwordToKey(cryptoKey));
			DataInputStream dataInputBuffer = 
				new DataInputStream(new ByteArrayInputStream(msg));
			buffer = new byte[dataInputBuffer.readInt()];
			dataInputBuffer.readFully(buffer);
		}
		return 0;
	}
}
