package com.mibetix.ActiveViewer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * RFB (VNC protocol) client, version 3.3: the handshake, the initialisation and the messages the
 * viewer sends and reads. The connection is a socket to the server, or the streams of the relay
 * when the proxy is used. Each client message is written in one piece, which the relay sends as
 * one request.
 */
public class RfbConnection
{
	public DataInputStream input = null;

	public OutputStream output = null;

	private StreamConnection socket = null;

	public int serverMajor, serverMinor;

	public boolean encodingsSupported;

	public String desktopName;

	public int framebufferWidth, framebufferHeight;

	public int rectCount;

	public int rectX, rectY, rectWidth, rectHeight, rectEncoding;

	/**
	 * Through the relay, hostname and port are not used. The relay returns the streams in a
	 * Vector, input first; null means it refused.
	 */
	public RfbConnection(String hostname, int port, String username, String proxyUsername, String proxyPassword, boolean useProxy) throws IOException
	{
		if (useProxy)
		{
			// the proxy password is the account's key, the username the server to reach
			Vector streams = new RelayClient(proxyPassword).connect(proxyUsername, username);
			if (streams == null)
				throw new IOException("The relay refused the connection to " + username);
			input = (DataInputStream)streams.elementAt(0);
			output = (OutputStream)streams.elementAt(1);
		}
		else
		{
			socket = (StreamConnection)Connector.open("socket://" + hostname + ":" + port);
			input = socket.openDataInputStream();
			output = socket.openDataOutputStream();
		}
	}

	public void readProtocolVersion() throws IOException
	{
		byte[] version = new byte[12];
		// The server sends exactly 12 bytes, "RFB xxx.yyy\n". For example "RFB 003.008\n" gives
		// major 3 and minor 8 from the two three-digit fields.
		input.readFully(version);
		String text = new String(version);
		if (!text.startsWith("RFB ") || text.charAt(7) != '.')
			throw new IOException("Not an RFB server: " + text);
		serverMajor = Integer.parseInt(text.substring(4, 7));
		serverMinor = Integer.parseInt(text.substring(8, 11));
		// True for any major version of 3 or above.
		encodingsSupported = serverMajor >= 3;
	}

	public void writeProtocolVersion() throws IOException
	{
		// Always answers 3.3, whatever the server offered, so the security type that follows is a
		// single int (readSecurityType), not a list.
		output.write("RFB 003.003\n".getBytes());
		output.flush();
	}

	/**
	 * The security type the server chose: 1 none, 2 VNC password; 0 (failure) throws with the
	 * server's reason.
	 */
	public int readSecurityType() throws IOException
	{
		int type = input.readInt();
		if (type == 0)
			throw new IOException(readString());
		return type;
	}

	private String readString() throws IOException
	{
		// An RFB string is a 4-byte big-endian length, then the bytes, decoded in the platform's
		// default charset.
		byte[] text = new byte[input.readInt()];
		input.readFully(text);
		return new String(text);
	}

	public void writeClientInit() throws IOException
	{
		// shared: other viewers stay connected
		output.write(1);
		output.flush();
	}

	public void readServerInit() throws IOException
	{
		// ServerInit order: width, height (unsigned 16-bit), a 16-byte pixel format, then the
		// desktop name.
		framebufferWidth = input.readUnsignedShort();
		framebufferHeight = input.readUnsignedShort();
		// the server's own pixel format is replaced by writeSetPixelFormat
		input.readFully(new byte[16]);
		desktopName = readString();
	}

	/**
	 * 20 bytes: type 0, 3 padding bytes, the 16-byte pixel format. A write failure is printed, not
	 * thrown.
	 */
	public void writeSetPixelFormat(int bitsPerPixel, int depth, boolean bigEndian, boolean trueColour, int redMax, int greenMax, int blueMax, int redShift, int greenShift, int blueShift)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream message = new DataOutputStream(bytes);
			message.writeByte(0);
			message.write(new byte[3]);
			message.writeByte(bitsPerPixel);
			message.writeByte(depth);
			message.writeByte(bigEndian ? 1 : 0);
			message.writeByte(trueColour ? 1 : 0);
			message.writeShort(redMax);
			message.writeShort(greenMax);
			message.writeShort(blueMax);
			message.writeByte(redShift);
			message.writeByte(greenShift);
			message.writeByte(blueShift);
			message.write(new byte[3]);
			send(bytes);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Type 2, one padding byte, the count, then count 4-byte encodings. Only the first count
	 * entries are sent, so encodings must hold at least that many.
	 */
	public void writeSetEncodings(int[] encodings, int count) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream message = new DataOutputStream(bytes);
		message.writeByte(2);
		message.writeByte(0);
		message.writeShort(count);
		for (int i = 0; i < count; i++)
			message.writeInt(encodings[i]);
		send(bytes);
	}

	/**
	 * Type 3, 10 bytes. With incremental false the server sends the whole area, not just the
	 * changes.
	 */
	public void writeFramebufferUpdateRequest(int x, int y, int width, int height, boolean incremental) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream message = new DataOutputStream(bytes);
		message.writeByte(3);
		message.writeByte(incremental ? 1 : 0);
		message.writeShort(x);
		message.writeShort(y);
		message.writeShort(width);
		message.writeShort(height);
		send(bytes);
	}

	/**
	 * Type 4, 8 bytes: down flag, 2 padding bytes, then the 32-bit keysym.
	 */
	public void writeKeyEvent(int keysym, boolean down) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream message = new DataOutputStream(bytes);
		message.writeByte(4);
		message.writeByte(down ? 1 : 0);
		message.writeShort(0);
		message.writeInt(keysym);
		send(bytes);
	}

	/**
	 * Type 5, 6 bytes: button mask (bit 0 is button 1), then x and y as 16-bit values.
	 */
	public void writePointerEvent(int x, int y, int buttonMask) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream message = new DataOutputStream(bytes);
		message.writeByte(5);
		message.writeByte(buttonMask);
		message.writeShort(x);
		message.writeShort(y);
		send(bytes);
	}

	/**
	 * Messages come from the session thread and from the screens' commands: one at a time.
	 */
	private synchronized void send(ByteArrayOutputStream message) throws IOException
	{
		output.write(message.toByteArray());
		output.flush();
	}

	public int readServerMessageType() throws IOException
	{
		return input.readUnsignedByte();
	}

	public void readFramebufferUpdate() throws IOException
	{
		// FramebufferUpdate body: one padding byte, then the rectangle count.
		input.readUnsignedByte();
		rectCount = input.readUnsignedShort();
	}

	public void readFramebufferUpdateRectHdr() throws IOException
	{
		// Each rectangle header is 12 bytes: four unsigned 16-bit values, then a signed 32-bit
		// encoding.
		rectX = input.readUnsignedShort();
		rectY = input.readUnsignedShort();
		rectWidth = input.readUnsignedShort();
		rectHeight = input.readUnsignedShort();
		rectEncoding = input.readInt();
	}

	private boolean closed = false;

	/**
	 * The Disconnect command and the end of the session both close, on their own threads: the
	 * first one does it.
	 */
	public synchronized void close()
	{
		if (closed)
			return;
		closed = true;
		try
		{
			// through the relay, closing the output tells it to end the bridge
			output.close();
			input.close();
			// socket is null on the relay path, where only the streams exist.
			if (socket != null)
				socket.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Same as close, so a second call after Disconnect does nothing.
	 */
	public void endSession()
	{
		close();
	}
}
