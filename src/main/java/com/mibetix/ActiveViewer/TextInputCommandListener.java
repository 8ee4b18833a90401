/*
 * Forwards every command raised on a TextInputBox to that box's handleCommand, passing the command
 * and its source on unchanged.
 */
package com.mibetix.ActiveViewer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

class TextInputCommandListener implements CommandListener {
	
	private final TextInputBox _mainDisplay;
	
	TextInputCommandListener(TextInputBox mainDisplay) {
		_mainDisplay = mainDisplay;
	}
	
	public void commandAction(Command c, Displayable d) {
		_mainDisplay.handleCommand(c, d);
	}
}
