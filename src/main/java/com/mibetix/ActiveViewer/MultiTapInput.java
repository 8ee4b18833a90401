/*
 * Turns phone keypad presses into characters by multi-tap and sends each one to the server as a
 * key press and release pair. pressKey cycles through the characters mapped to a key and shows the
 * candidate on the canvas overlay. It also starts a thread that commits the candidate after 500 ms
 * with no further press; pressing a different key commits the pending one at once. sendKey skips
 * the cycling and sends the digit, '#' or '*' for a key directly. currentKey, keyPressCount and
 * commitThread are shared between the caller and these timer threads.
 */
package com.mibetix.ActiveViewer;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

public class MultiTapInput implements Runnable
{

	// Individual Symbol and/or number constants as strings
	public static final String symbolChars;

	public static final String abcChars;

	public static final String defChars;

	public static final String ghiChars;

	public static final String jklChars;

	public static final String mnoChars;

	public static final String pqrsChars;

	public static final String tuvChars;

	public static final String wxyzChars;

	public static final String zeroChars;

	// Individual numbers as Characters to be used with reverse mapping (for
	// sending keypresses).
	public static final Character charZero;

	public static final Character charOne;

	public static final Character charTwo;

	public static final Character charThree;

	public static final Character charFour;

	public static final Character charFive;

	public static final Character charSix;

	public static final Character charSeven;

	public static final Character charEight;

	public static final Character charNine;

	public static final Character charHash;

	public static final Character charStar;

	// Mapping of key numbers to ASCII strings - e.g. 2 -> "abc2"
	Hashtable keyToChars = new Hashtable();

	// Mapping of key numbers to individual characters - e.g. 2 -> '2'
	Hashtable keyToChar = new Hashtable();

	/**
	 * Key code whose character is pending commit, or -1 when nothing is pending.
	 */
	int currentKey;

	/**
	 * Counts repeat presses of currentKey after the first and indexes its character string modulo
	 * that string's length.
	 */
	int keyPressCount;

	/**
	 * Only the most recently started timer thread may commit; older ones find a different
	 * reference and exit.
	 */
	Thread commitThread;

	/**
	 * Applies to both the overlay candidate and the committed character.
	 */
	boolean uppercase;

	RfbConnection client;

	VncCanvas canvas = null;

	public MultiTapInput(RfbConnection rfbConnection, VncCanvas vncCanvas)
	{
		client = rfbConnection;

		canvas = vncCanvas;

		// KEY_NUM0 gives space then '0'; KEY_NUM1 gives the symbol list, which includes '1'.
		keyToChars.put(new Integer(Canvas.KEY_NUM0), zeroChars);

		keyToChars.put(new Integer(Canvas.KEY_NUM1), symbolChars);

		keyToChars.put(new Integer(Canvas.KEY_NUM2), abcChars);
		keyToChars.put(new Integer(Canvas.KEY_NUM3), defChars);
		keyToChars.put(new Integer(Canvas.KEY_NUM4), ghiChars);
		keyToChars.put(new Integer(Canvas.KEY_NUM5), jklChars);
		keyToChars.put(new Integer(Canvas.KEY_NUM6), mnoChars);
		keyToChars.put(new Integer(Canvas.KEY_NUM7), pqrsChars);
		keyToChars.put(new Integer(Canvas.KEY_NUM8), tuvChars);
		keyToChars.put(new Integer(Canvas.KEY_NUM9), wxyzChars);

		keyToChar.put(new Integer(Canvas.KEY_NUM0), charZero);
		keyToChar.put(new Integer(Canvas.KEY_NUM1), charOne);
		keyToChar.put(new Integer(Canvas.KEY_NUM2), charTwo);
		keyToChar.put(new Integer(Canvas.KEY_NUM3), charThree);
		keyToChar.put(new Integer(Canvas.KEY_NUM4), charFour);
		keyToChar.put(new Integer(Canvas.KEY_NUM5), charFive);
		keyToChar.put(new Integer(Canvas.KEY_NUM6), charSix);
		keyToChar.put(new Integer(Canvas.KEY_NUM7), charSeven);
		keyToChar.put(new Integer(Canvas.KEY_NUM8), charEight);
		keyToChar.put(new Integer(Canvas.KEY_NUM9), charNine);
		keyToChar.put(new Integer(Canvas.KEY_POUND), charHash);
		keyToChar.put(new Integer(Canvas.KEY_STAR), charStar);

		currentKey = -1;
	}

	public void run()
	{
		try
		{
			// A press of the same key within this 500 ms window replaces commitThread, so this
			// timer then does nothing.
			Thread.sleep(500);
		}
		catch (InterruptedException ex)
		{
		}

		if (commitThread == Thread.currentThread())
		{
			commitChar();
			// Clears the pending state so the next press starts a fresh cycle.
			currentKey = -1;
			keyPressCount = 0;
		}
	}

	public void toggleCase()
	{
		uppercase = !uppercase;
	}

	public void commitChar()
	{
		String chars = (String)keyToChars.get(new Integer(currentKey));

		int ch = -1;

		// A key with no character string sends its own key code as the character.
		if (chars == null)
			ch = currentKey;
		else
			ch = chars.charAt(keyPressCount % chars.length());

		if (uppercase)
			ch = Character.toUpperCase((char)ch);

		try
		{
			client.writeKeyEvent(ch, true);
			client.writeKeyEvent(ch, false);
		}
		catch (IOException ioex)
		{
			ioex.printStackTrace();
		}

		// Replaces the candidate that pressKey showed and repaints at once.
		this.canvas.overlayChar = 0xffff;
		canvas.repaint();
		canvas.serviceRepaints();

	}

	public void pressKey(int key)
	{
		// A different key first commits the pending one; for example, 2 then 3 sends 'a' at once
		// instead of after the timeout.
		if (key != currentKey)
		{
			if (currentKey != -1)
				commitChar();

			currentKey = key;
			keyPressCount = 0;

			commitThread = new Thread(this);
			commitThread.start();
		}
		else
		{
			// The same key moves to the next character and restarts the timer, leaving the
			// previous thread to exit unused.
			keyPressCount++;
			commitThread = new Thread(this);
			commitThread.start();
		}

		String chars = (String)keyToChars.get(new Integer(currentKey));

		// Example: three presses of KEY_NUM2 give keyPressCount 2, which shows 'c' from "abc2".
		char overlayChar = chars.charAt(keyPressCount % chars.length());

		if (uppercase)
			overlayChar = Character.toUpperCase(overlayChar);
		canvas.overlayChar = overlayChar;
		canvas.repaint();
		// serviceRepaints makes the paint finish before pressKey returns.
		canvas.serviceRepaints();
	}

	public void sendKey(int key)
	{
		// Looks up the digit, '#' or '*' mapped to this key code.
		char ch = ((Character)keyToChar.get(new Integer(key)));

		try
		{
			client.writeKeyEvent(ch, true);
			client.writeKeyEvent(ch, false);
		}
		catch (IOException ioex)
		{
			ioex.printStackTrace();
		}

	}

	static
	{
		symbolChars = ".,?!1@'-_():;^/%*#+<=>\"$";
		abcChars = "abc2";
		defChars = "def3";
		ghiChars = "ghi4";
		jklChars = "jkl5";
		mnoChars = "mno6";
		pqrsChars = "pqrs7";
		tuvChars = "tuv8";
		wxyzChars = "wxyz9";
		zeroChars = " 0";

		charZero = new Character('0');
		charOne = new Character('1');
		charTwo = new Character('2');
		charThree = new Character('3');
		charFour = new Character('4');
		charFive = new Character('5');
		charSix = new Character('6');
		charSeven = new Character('7');
		charEight = new Character('8');
		charNine = new Character('9');
		charHash = new Character('#');
		charStar = new Character('*');

	}
}
