/*
 * Command listener that can also show a text message.
 */
import javax.microedition.lcdui.CommandListener;

public interface Manager extends CommandListener
{
	void displayMessage(String message);

}
