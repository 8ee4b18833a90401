/*
 * Forwards every command from the connection form to ConnectionForm.onConnect, which checks the
 * command label itself.
 */
package com.mibetix.ActiveViewer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

class FormCommandListener implements CommandListener
{
	private final ConnectionForm form;

	FormCommandListener(ConnectionForm form)
	{
		this.form = form;
	}

	public void commandAction(Command command, Displayable displayable)
	{
		form.onConnect(command, displayable);
	}
}
