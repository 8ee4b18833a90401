/*
 * Screen that accepts a Manager to forward its commands to.
 */
import javax.microedition.lcdui.CommandListener;

public interface Displayer extends CommandListener
{
	void registerManager(Manager manager);
}
