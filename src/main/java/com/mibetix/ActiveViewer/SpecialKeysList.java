/*
 * Offers a menu of keys that are hard to type on the phone and sends the chosen one to the remote
 * desktop through the canvas's connection. Selecting an entry runs handleCommand, which sends a
 * press and a release and then shows the canvas again.
 */
package com.mibetix.ActiveViewer;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class SpecialKeysList extends List {
	Command sendCommand = new Command("Send", Command.OK, 1);
	RfbConnection keySender = null;
	VncCanvas parent = null;

	public static String[] keyNames = { "CTRL-ALT-DEL", "DEL", "HOME", 
		"PAGE-UP", "PAGE-DOWN", "END", "BACKSPACE", "TAB", "ESCAPE",
		"F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10", 
		"F11", "F12" };

	/**
	 * Matches keyNames by index. Entry 0 is unused because the CTRL-ALT-DEL item is sent as a
	 * sequence in handleCommand.
	 */
	public static int[] keyCodes = { 0, 0xFFFF, 0xFF50, 0xFF55, 0xFF56, 
		0xFF57, 0xFF08, 0xFF09, 0xFF1B, 0xFFBE, 0xFFBF, 0xFFC0, 0xFFC1, 0xFFC2, 
		0xFFC3, 0xFFC4, 0xFFC5, 0xFFC6, 0xFFC7, 0xFFC8, 0xFFC9 };

	public SpecialKeysList(VncCanvas vncCanvas) {
		super("Special Characters", List.IMPLICIT);

		parent = vncCanvas;
		keySender = parent.conn;

		for (int i = 0; i < keyNames.length; i++) {
			append(keyNames[i], null);
		}

		setCommandListener(new SpecialKeysCommandListener(this));
	}

	public void handleCommand(Command c, Displayable d) {
		int i = getSelectedIndex();
		
		if (i == 0) {
			try {
				// Ctrl-Alt-Del
				keySender.writeKeyEvent(0xFFE3, true);
				keySender.writeKeyEvent(0xFFE9, true);
				// Taps the same 0xFFFF code as the DEL item while both modifiers are held down;
				// the modifiers are released afterwards in the order they were pressed.
				keySender.writeKeyEvent(0xFFFF, true);
				keySender.writeKeyEvent(0xFFFF, false);
				
				keySender.writeKeyEvent(0xFFE3, false);
				keySender.writeKeyEvent(0xFFE9, false);
			} catch (IOException io) {
				io.printStackTrace();
			}
		} else {
			// For example, choosing index 2, HOME, sends 0xFF50 down and then up.
			int keyCode = keyCodes[i];
			try {
				keySender.writeKeyEvent(keyCode, true);
				keySender.writeKeyEvent(keyCode, false);
			} catch (IOException io) {
				io.printStackTrace();
			}
		}
		
		parent.app.display.setCurrent(parent);
	}
}
