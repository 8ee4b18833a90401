/*
 * Lets the user type up to 200 characters and sends them to the remote desktop as key presses, one
 * press and release per character. Any command runs handleCommand; Send+CR first adds a carriage
 * return. Afterwards the box is cleared and the canvas is shown again.
 */
package com.mibetix.ActiveViewer;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class TextInputBox extends TextBox {
	Command sendCommand = new Command("Send", Command.OK, 1);
	Command sendCrCommand = new Command("Send+CR", Command.OK, 1);
	
	RfbConnection keySender = null;
	VncCanvas parent = null;
	
	public TextInputBox(VncCanvas vncCanvas) {
		super("Enter text", "", 200, TextField.ANY);
		
		parent = vncCanvas;
		keySender = parent.conn;
		
		setCommandListener(new TextInputCommandListener(this));
		
		try {
			addCommands();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void addCommands() {
		addCommand(sendCommand);
		addCommand(sendCrCommand);
	}
	
	public void handleCommand(Command c, Displayable d) {
		String str = getString();
		
		if (c == sendCrCommand) {
			str = str + (char)13;
		}
		
		for(int i = 0 ; i < str.length(); i++) {
			char ch = str.charAt(i);

			if (ch == 0x0D) {
				// send carriage return as the Return keysym
				ch = 0xFF0D;
			}

			try {
				// Each char is sent as its own code value. A failure on one character is printed,
				// and the loop goes on with the next.
				keySender.writeKeyEvent(ch, true);
				keySender.writeKeyEvent(ch, false);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setString("");		
		
		parent.app.display.setCurrent(parent);
	}	
}
