/*
 * Opens an HTTP POST to the relay at serverUrl and asks it to join this client to a registered
 * destination. connect writes the caller's address in plain form, then a DES-CBC-encrypted request
 * whose key comes from the token. If the relay echoes the destination, the response stream is
 * wrapped in a RemoteInputStream and a new RemoteOutputStream is built, both given the same token.
 * The caller receives the two streams in a Vector.
 */
package com.mibetix.ActiveViewer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/** Allows connecting to a remote RFB server through the relay server
 */
public class RelayClient
{
    /**
     * Static, so every instance posts each connect to this same endpoint.
     */
    public static String serverUrl = "http://relay.example:5980/D";

    public static final String nullAddress = "0.0.0.0:0";

    private String token = null;
    
    DesCbcCipher cipher = new DesCbcCipher();
    
    /**
     * Returns null instead of throwing when Connector.open or setRequestMethod fails.
     */
    public HttpConnection openConnection(String server) {
        try {
	    HttpConnection con = (HttpConnection)Connector.open(server);
    	    con.setRequestMethod(HttpConnection.POST);
	    return con;
        } catch (Exception e) { return null; }
    }

    public RelayClient(String token) {
        this.token = token;
    }

    public DataInputStream getInputStream(HttpConnection con) throws IOException {
        return ((InputConnection)con).openDataInputStream();
    }

    /** Attempts to connect with a connection to a registered server through the relay.
     *  @return A DataInputStream and an output stream to read from and write to; null if the relay answers 404
     */
    public Vector connect(String addr, String destination) throws IOException {
        System.out.println("in connect");
        HttpConnection con = openConnection(serverUrl);

        DataOutputStream os = new DataOutputStream(((OutputConnection)con).openDataOutputStream());
        System.out.println("writing data");
        // The address goes out unencrypted, ahead of the length-prefixed encrypted block.
        os.writeUTF(addr);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // Inner payload is the word connect, then the destination, each written with writeUTF and
        // encrypted together under a key derived from the token.
        dos.writeUTF("connect");
        dos.writeUTF(destination);
        dos.close();

        byte []encrypted = cipher.encrypt(baos.toByteArray(),
            cipher.passwordToKey(token));
        // The length prefix tells the relay where the ciphertext ends.
        os.writeInt(encrypted.length);
        os.write(encrypted);
        os.flush();
        
        // getResponseCode sends the written body and waits for the status, so it must follow
        // flush; a 404 ends in null rather than an exception.
        if (con.getResponseCode() == HttpConnection.HTTP_NOT_FOUND) {
            return null;
        }

        DataInputStream carrier = getInputStream(con);
        String connectionReply = carrier.readUTF();

        // On success the relay echoes the destination; any other reply is an error.
        if (!connectionReply.equals(destination)) {
            throw new IOException("Unexpected connection error");
        }

        DataInputStream encryptedInput = 
            new DataInputStream(new RemoteInputStream(carrier, token));
        // Output does not reuse con; it is a separate stream built from the address, destination
        // and token.
        RemoteOutputStream encryptedOutput = 
            new RemoteOutputStream(addr, destination, token);

        // Index 0 holds the DataInputStream and index 1 the RemoteOutputStream.
        Vector result = new Vector();
        result.addElement(encryptedInput);
        result.addElement(encryptedOutput);

	return result;        
    }
}
