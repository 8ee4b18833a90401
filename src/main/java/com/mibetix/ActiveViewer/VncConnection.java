/*
 * Connects to a VNC server over RFB. connect shows a VncCanvas and runs the version and security
 * handshake and then client/server init on the caller's thread. It then starts itself as a thread
 * whose run gives the RfbConnection to the canvas and runs the session. Every setter should be
 * called before connect, since handshake passes the stored host, port and credentials to the
 * RfbConnection constructor. A setup failure closes any connection and shows an error alert that
 * leads back to previousScreen; an IOException in the session does the same from run.
 */
package com.mibetix.ActiveViewer;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class VncConnection implements Runnable
{
	VncCanvas canvas = null;

	private String hostname = null;

	private String password = null;

	private String proxyPassword = null;

	private String proxyUsername = null;

	/**
	 * Stays -1 until setPort is called; ConnectionForm passes 5900 plus the display number.
	 */
	private int port = -1;

	private String username = null;

	public RfbConnection client = null;

	public Display display = null;

	/**
	 * The screen that is restored when the session ends or fails; ConnectionForm passes itself.
	 */
	public Displayable previousScreen = null;

	public VncConnection(Displayable previous)
	{
		previousScreen = previous;
	}

	public void setHostname(String hostname)
	{
		this.hostname = hostname;
	}

	public void setPort(int port)
	{
		this.port = port;

	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public void setDisplay(Display display)
	{
		this.display = display;
	}

	public void setProxyPassword(String proxyPassword)
	{
		this.proxyPassword = proxyPassword;
	}

	public void setProxyUsername(String proxyUsername)
	{
		this.proxyUsername = proxyUsername;
	}

	public void connect(boolean useProxy)
	{

		try
		{
			// The canvas is shown before the handshake so its addMessage progress lines are
			// visible while it runs.
			canvas = new VncCanvas(this);
			display.setCurrent(canvas);

			handshake(useProxy);
			initSession();
			(new Thread(this)).start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// client is still null if the RfbConnection constructor threw.
			if (client != null)
				client.close();
			final Alert alert = new Alert("Error", e.toString(), null, AlertType.ERROR);
			// FOREVER keeps the alert up until the user dismisses it, after which previousScreen
			// is shown.
			alert.setTimeout(Alert.FOREVER);
			// the display shows the canvas set above in turn: the alert must come after it
			display.callSerially(new Runnable()
			{
				public void run()
				{
					display.setCurrent(alert, previousScreen);
				}
			});
		}
	}

	public void run()
	{
		try
		{
			// Runs on the session thread started by connect, after the handshake and init have
			// finished.
			canvas.attachConnection(client);
			canvas.runSession();
			// Reached when runSession returns normally.
			display.setCurrent(previousScreen);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Alert alert = new Alert("Error", e.toString(), null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert, previousScreen);
		}
		catch (Exception e)
		{
			// Other exceptions are only logged and no screen change is made.
			e.printStackTrace();
		}
	}

	public void handshake(boolean useProxy) throws IOException
	{
		canvas.addMessage("Connecting ...");
		// Init the connection
		if (client == null)
		{

			// Built only when no RfbConnection exists yet, so a second handshake call on the same
			// object sends nothing.
			client = new RfbConnection(hostname, port, username, proxyUsername, proxyPassword, useProxy);

			canvas.addMessage("Reading supported version...");
			client.readProtocolVersion();
			System.out.println("RFB server supports protocol version " + client.serverMajor + "." + client.serverMinor);

			canvas.addMessage("ServerMajor: " + client.serverMajor + " ServerMinor:" + client.serverMinor);

			canvas.addMessage("Writing own supported version ...");
			client.writeProtocolVersion();

			canvas.addMessage("Reading authentication scheme ...");
			// Type 1 means no authentication and type 2 VNC password authentication; any other
			// type falls to default and carries on without authenticating.
			int currentAuthenticationType = client.readSecurityType();

			switch (currentAuthenticationType)
			{

				// no authentication
				case 1:
					System.out.println("No authentication needed");
					canvas.addMessage("No authentication needed");
					break;

				// VNC password authentication
				case 2:
					canvas.addMessage("Password authentication");

					byte[] challenge = new byte[16];
					// The 16-byte challenge is encrypted in place as two 8-byte DES blocks, keyed
					// from the password, and then sent back.
					client.input.readFully(challenge);

					// The key is the first 8 characters of the password, padded with zero bytes;
					// for example, "secret" gives 6 bytes and two zeros.
					String passwordStr = new String(password);
					if (passwordStr.length() > 8)
						passwordStr = passwordStr.substring(0, 8);

					byte[] key = new byte[8];
					byte[] passwd = passwordStr.getBytes();
					for (int i = 0; i < passwordStr.length(); ++i)
						key[i] = passwd[i];

					for (int i = passwordStr.length(); i < 8; ++i)
						key[i] = 0;

					DesCipher des = new DesCipher(key);
					des.encryptBlock(challenge, 0, challenge, 0);
					des.encryptBlock(challenge, 8, challenge, 8);
					client.output.write(challenge);

					// Each non-zero result throws, so connect closes the client and shows the
					// error alert.
					int authenticationResult = client.input.readInt();
					switch (authenticationResult)
					{
						case 0:
							System.out.println("VNC authentication succeeded");
							break;
						case 2:
							throw new IOException("VNC authentication failed - too many tries");
						case 1:
							System.out.println("VNC authentication failed");
							throw new IOException("VNC Authentication failed");
						default:
							throw new IOException("Unknown VNC authentication result " + authenticationResult);
					}

					break;

				default:

					break;
			}

		}

	}

	void initSession() throws IOException
	{

		// Tell the server which protocol encoding we will use
		System.out.println("sending client init");
		canvas.addMessage("Writing client init...");

		client.writeClientInit();

		canvas.addMessage("Reading server init ...");
		client.readServerInit();

		System.out.println("Desktop name is " + client.desktopName);
		System.out.println("Desktop size is " + client.framebufferWidth + " x " + client.framebufferHeight);

		canvas.addMessage("Setting encodings...");
		// Runs last, after server init, once the RfbConnection is fully set up.
		setEncodings();

	}

	void setEncodings()
	{
		// The array has room for ten ids, but only the first encsIdx, which is four, are sent.
		int encs[] = new int[10];
		int encsIdx = 0;

		// encoding ids sent to the server
		encs[encsIdx++] = 5;
		encs[encsIdx++] = 0;
		encs[encsIdx++] = 2;
		encs[encsIdx++] = 4;

		try
		{
			// Sent only when the connection reports encodingsSupported; failures are logged rather
			// than rethrown, so setup still completes.
			if (client != null && client.encodingsSupported)
				client.writeSetEncodings(encs, encsIdx);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
