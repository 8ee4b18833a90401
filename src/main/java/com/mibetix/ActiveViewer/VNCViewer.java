/*
 * Entry point of the MIDlet. Each startApp builds a fresh ConnectionForm, fetches the Display only
 * once and shows the form. instance keeps the most recently constructed viewer; pauseApp does
 * nothing and destroyApp only logs.
 */
package com.mibetix.ActiveViewer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class VNCViewer extends MIDlet
{

	static VNCViewer instance = null;

	ConnectionForm connectionForm = null;

	public Display display = null;

	public VNCViewer()
	{
		instance = this;
	}

	public void showForm()
	{
		display.setCurrent(connectionForm);
	}

	public void startApp()
	{
		System.out.println("Starting app");

		connectionForm = new ConnectionForm(this);

		if (display == null)
		{
			display = Display.getDisplay(this);
		}

		showForm();

	}

	public void pauseApp()
	{

	}

	public void destroyApp(boolean unconditional)
	{
		System.out.println("Destroying app");
	}
}
