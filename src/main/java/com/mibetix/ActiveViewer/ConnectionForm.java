/*
 * Builds the connection settings screen, fills it from the "ConnectionInfo" record store and, on
 * Connect, saves the entries back and hands them to a VncConnection. Records 1 to 7 hold the
 * display number, host, password, username, proxy username, proxy password and the "true"/"false"
 * proxy flag as string bytes. Record 8 holds one byte with the remaining demo runs. The
 * constructor calls loadSettings, which opens the store kept in recordStore; onConnect later
 * writes through that same store. Commands reach onConnect through FormCommandListener.
 */
package com.mibetix.ActiveViewer;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ConnectionForm extends Form
{

	/**
	 * These fields start with placeholder constraints and length 1; loadSettings sets each label,
	 * constraint and maximum size before appending them.
	 */
	TextField hostnameField = new TextField("", "", 1, TextField.EMAILADDR);

	TextField displayField = new TextField("", "", 1, TextField.EMAILADDR);

	TextField passwordField = new TextField("", "", 1, TextField.EMAILADDR);

	TextField usernameField = new TextField("", "", 1, TextField.EMAILADDR);

	TextField proxyUsernameField = new TextField("", "", 1, TextField.EMAILADDR);

	TextField proxyPasswordField = new TextField("", "", 1, TextField.EMAILADDR);

	/**
	 * Once loadSettings appends them, index 0 is "YES" and index 1 is "NO"; onConnect maps index 0
	 * to useProxy "true".
	 */
	ChoiceGroup useProxyChoice = new ChoiceGroup("Use proxy", ChoiceGroup.EXCLUSIVE);

	Command connectCommand = new Command("Connect", Command.OK, 1);

	/**
	 * Opened in loadSettings and reused by onConnect; it stays null if opening fails.
	 */
	RecordStore recordStore = null;

	String displayNumber = "";

	String hostname = "";

	String password = "";

	String username = "";

	String proxyUsername = "";

	String proxyPassword = "";

	/**
	 * Saved as text in record 7; any text other than "true" loads as the NO choice.
	 */
	String useProxy = "false";

	/**
	 * When true, record 8 counts down the remaining connections and runsLeftItem heads the form.
	 */
	boolean isDemo = true;

	/**
	 * Persisted as the single byte of record 8; the default of 15 applies until the store holds
	 * all eight records.
	 */
	byte runsLeft = 15;

	/**
	 * Initial text only; loadSettings and onConnect replace it once the count is read or
	 * decremented.
	 */
	StringItem runsLeftItem = new StringItem("*** DEMO VERSION ***", String.valueOf(String.valueOf(runsLeft)).concat(" runs left."));

	VNCViewer viewer = null;

	public ConnectionForm(VNCViewer vnc)
	{
		super("Connection Information");

		viewer = vnc;
		this.setCommandListener(new FormCommandListener(this));
		try
		{
			// loadSettings handles RecordStoreException itself, so this catch only sees other
			// failures while the form is built.
			loadSettings();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void loadSettings()
	{

		try
		{
			recordStore = RecordStore.openRecordStore("ConnectionInfo", true);
			// Saved values are read only when exactly eight records exist, as onConnect creates
			// them; otherwise the defaults above stay. Record ids start at 1.
			if (recordStore.getNumRecords() == 8)
			{
				byte byteList[] = null;

				byteList = recordStore.getRecord(1);
				// A zero-length record comes back as null, so the default string is kept for it.
				if (byteList != null)
					displayNumber = new String(byteList);

				byteList = recordStore.getRecord(2);
				if (byteList != null)
					hostname = new String(byteList);

				byteList = recordStore.getRecord(3);
				if (byteList != null)
					password = new String(byteList);

				byteList = recordStore.getRecord(4);
				if (byteList != null)
					username = new String(byteList);

				byteList = recordStore.getRecord(5);
				if (byteList != null)
					proxyUsername = new String(byteList);

				byteList = recordStore.getRecord(6);
				if (byteList != null)
					proxyPassword = new String(byteList);

				byteList = recordStore.getRecord(7);
				if (byteList != null)
					useProxy = new String(byteList);

				byteList = recordStore.getRecord(8);

				if (isDemo)
				{
					// Only the first byte of record 8 is used; a stored 0 selects the expiry text
					// below.
					if (byteList != null)
						runsLeft = byteList[0];

					if (runsLeft == 0)
						runsLeftItem.setText("0 runs left. Demo version expired. You can purchase the full version at http://www.vendor.example/viewer/");
					else
						runsLeftItem.setText(String.valueOf(String.valueOf(runsLeft)).concat(" runs left"));
				}

			}
		}
		catch (RecordStoreException ex)
		{
			ex.printStackTrace();
		}

		// Field setup runs even when loading failed, so the form is always built, with empty
		// defaults in that case.
		displayField.setLabel("Display");
		displayField.setConstraints(TextField.NUMERIC);
		displayField.setMaxSize(5);
		displayField.setString(displayNumber);

		hostnameField.setLabel("Hostname");
		hostnameField.setConstraints(TextField.ANY);
		hostnameField.setMaxSize(30);
		hostnameField.setString(hostname);

		passwordField.setLabel("Password");
		passwordField.setConstraints(TextField.PASSWORD);
		passwordField.setMaxSize(30);
		passwordField.setString(password);

		usernameField.setLabel("Connect to username (via proxy)");
		usernameField.setConstraints(TextField.ANY);
		usernameField.setMaxSize(30);
		usernameField.setString(username);

		proxyUsernameField.setLabel("Proxy username");
		proxyUsernameField.setConstraints(TextField.ANY);
		proxyUsernameField.setMaxSize(30);
		proxyUsernameField.setString(proxyUsername);

		proxyPasswordField.setLabel("Proxy password");
		proxyPasswordField.setConstraints(TextField.PASSWORD);
		proxyPasswordField.setMaxSize(30);
		proxyPasswordField.setString(proxyPassword);

		// The choices are added before a selection is made; their order is what onConnect relies
		// on for index 0.
		useProxyChoice.append("YES", null);
		useProxyChoice.append("NO", null);

		if (useProxy.equals("true"))
			useProxyChoice.setSelectedIndex(0, true);
		else
			useProxyChoice.setSelectedIndex(1, true);

		// The order of appends is the order on screen; in demo mode the run counter comes first.
		if (isDemo)
			this.append(runsLeftItem);
		this.append(hostnameField);
		this.append(displayField);
		this.append(passwordField);
		this.append(usernameField);
		this.append(proxyUsernameField);
		this.append(proxyPasswordField);
		this.append(useProxyChoice);

		this.addCommand(connectCommand);
	}

	public void onConnect(Command command, Displayable form)
	{
		// Matches on the label text rather than on the connectCommand object.
		if (command.getLabel().equals("Connect"))
		{
			displayNumber = displayField.getString();
			hostname = hostnameField.getString();
			password = passwordField.getString();
			username = usernameField.getString();
			proxyUsername = proxyUsernameField.getString();
			proxyPassword = proxyPasswordField.getString();

			if (useProxyChoice.getSelectedIndex() == 0)
				useProxy = "true";
			else
				useProxy = "false";

			try
			{
				// On a store holding only the records this code creates, addRecord hands out ids
				// 1, 2, ... in turn, so padding to eight lets setRecord address ids 1 to 8 below.
				int numRecords = recordStore.getNumRecords();

				// create the records if they haven't been created so that the
				// recordstore won't expand/contract in size
				if (numRecords < 8)
					for (int ndx = numRecords; ndx < 8; ++ndx)
						recordStore.addRecord(null, 0, 0);

				// getBytes and new String in loadSettings both use the platform default encoding,
				// so values round-trip.
				recordStore.setRecord(1, displayNumber.getBytes(), 0, displayNumber.getBytes().length);
				recordStore.setRecord(2, hostname.getBytes(), 0, hostname.getBytes().length);
				recordStore.setRecord(3, password.getBytes(), 0, password.getBytes().length);
				recordStore.setRecord(4, username.getBytes(), 0, username.getBytes().length);
				recordStore.setRecord(5, proxyUsername.getBytes(), 0, proxyUsername.getBytes().length);
				recordStore.setRecord(6, proxyPassword.getBytes(), 0, proxyPassword.getBytes().length);
				recordStore.setRecord(7, useProxy.getBytes(), 0, useProxy.getBytes().length);

				if (isDemo)
				{
					// With no runs left it returns before any VncConnection is made, so an expired
					// demo still saves the settings but never connects.
					if (runsLeft <= 0)
						return;
					// Example: a stored 15 becomes 14 and shows "14 runs left"; a stored 1 becomes
					// 0 and shows the expiry text.
					runsLeft--;
					byte[] runsLeftArray = new byte[1];
					runsLeftArray[0] = runsLeft;
					recordStore.setRecord(8, runsLeftArray, 0, runsLeftArray.length);

					if (runsLeft == 0)
						runsLeftItem.setText("0 runs left. Demo version expired. You can purchase the full version at http://www.vendor.example/viewer/");
					else
						runsLeftItem.setText(String.valueOf(String.valueOf(runsLeft)).concat(" runs left"));
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			// This form becomes the screen that the connection returns to when it ends or fails.
			VncConnection connector = new VncConnection(this);
			connector.setHostname(hostname);

			int display = 0;

			try
			{
				// Empty or non-numeric display text leaves display at 0, giving port 5900.
				display = Integer.parseInt(displayNumber);
			}
			catch (Exception ex)
			{
			}

			// VNC display n listens on port 5900 + n; for example, display 2 gives 5902.
			connector.setPort(5900 + display);
			connector.setPassword(password);
			connector.setUsername(username);
			connector.setDisplay(Display.getDisplay(viewer));

			connector.setProxyUsername(proxyUsername);
			connector.setProxyPassword(proxyPassword);

			// connect runs the handshake and session setup before it returns, and starts the
			// session thread itself.
			connector.connect(useProxy.equals("true"));
		}

	}
}
