/*
 * Forwards every command raised on the viewer to VncCanvas.handleCommand, passing the command and
 * its source on unchanged.
 */
package com.mibetix.ActiveViewer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

class ViewerCommandListener implements CommandListener {
	
	private final VncCanvas _mainDisplay;
	
	ViewerCommandListener(VncCanvas mainDisplay) {
		_mainDisplay = mainDisplay;
	}
	
	public void commandAction(Command c, Displayable d) {
		_mainDisplay.handleCommand(c, d);
	}		
}
