/*
 * Forwards every command raised on a SpecialKeysList to that list's handleCommand, passing the
 * command and its source on unchanged.
 */
package com.mibetix.ActiveViewer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

class SpecialKeysCommandListener implements CommandListener {

	private final SpecialKeysList _mainDisplay;

	SpecialKeysCommandListener(SpecialKeysList mainDisplay) {
		_mainDisplay = mainDisplay;
	}

	public void commandAction(Command c, Displayable d) {
		_mainDisplay.handleCommand(c, d);
	}
}
