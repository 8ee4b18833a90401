/*
 * Sends bytes to a relay server as encrypted messages, with one HTTP POST per write call. Each
 * request body carries the account id in clear, then an int length and the encrypted message. The
 * message holds a command word and the auth token, plus the byte count and bytes for "send". close
 * sends a "close" command the same way over a new request.
 */
package com.mibetix.ActiveViewer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class RemoteOutputStream extends OutputStream {
	public static String serverUrl = "http://relay.example:5980/D";
	public static final String defaultAddress = "0.0.0.0:0";
	private String accountId = null;
	private String authToken = null;
	private String cryptoKey = null;
	
	DesCbcCipher cipher = new DesCbcCipher();
	
	public RemoteOutputStream(String accountId, String authToken, 
		String cryptoKey) {
		this.accountId = accountId;
		this.authToken = authToken;
		this.cryptoKey = cryptoKey;
	}
	
	/**
	 * Returns null when the URL cannot be opened or the POST method cannot be set.
	 */
	public HttpConnection openConnection(String url) {
		try {
			HttpConnection conn = (HttpConnection)Connector.open(url);
			conn.setRequestMethod(HttpConnection.POST);
			return conn;
		}
		catch(Exception x) {
			return null;
		}
	}
	
	// Send data over RFB tunnel
	public void write(byte []b, int off, int len) throws IOException {
		HttpConnection conn = openConnection(serverUrl);
		DataOutputStream out = 
			new DataOutputStream(conn.openDataOutputStream());
		
		out.writeUTF(accountId);
					
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream msgData = new DataOutputStream(bytes);
		
		// Message layout before encryption: command, token, count, then the bytes; every message
		// is encrypted with a key derived from cryptoKey.
		msgData.writeUTF("send");
		msgData.writeUTF(authToken);
		msgData.writeInt(len);
		msgData.write(b, off, len);
		msgData.close();
		byte [] encBytes = cipher.encrypt(bytes.toByteArray(), 
			cipher.passwordToKey(cryptoKey));
		
		out.writeInt(encBytes.length);
		out.write(encBytes);
		out.flush();
				        	
		// Opening the response stream makes the request go out and waits for the server's reply
		// before the connection is closed.
		conn.openDataInputStream().close();
		
		out.close();
		conn.close();
	}
	
	public void write(byte[] d) throws IOException {
		write(d, 0, d.length);
	}
	
	/**
	 * Only the low 8 bits of d are kept, and each single byte is sent as a whole request of its
	 * own.
	 */
	public void write(int d) throws IOException {
		byte b[] = new byte[] {(byte)d};
		write(b);
	}
	
	public void close() throws IOException {
		System.out.println("Closing output stream");

		HttpConnection conn = openConnection(serverUrl);
		DataOutputStream out = conn.openDataOutputStream();
		
		out.writeUTF(accountId);
					
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream msgData = new DataOutputStream(bytes);
		
		msgData.writeUTF("close");
		msgData.writeUTF(authToken);
		msgData.close();
		
		byte [] encBytes = cipher.encrypt(bytes.toByteArray(), 
			cipher.passwordToKey(cryptoKey));
		
		out.writeInt(encBytes.length);
		out.write(encBytes);
		out.flush();
				        	
		conn.openDataInputStream().close();
		
		out.close();
		conn.close();
	}
}
