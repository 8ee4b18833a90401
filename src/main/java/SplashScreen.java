import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends Canvas implements Runnable
{
	private Manager m_manager;
	private Command m_next;
	private static Image m_logo;
	private Thread m_timer;

	protected final int m_screenWidth = getWidth();
	protected final int m_screenHeight = getHeight();

	static
	{
		try
		{
			// A missing logo is ignored, leaving the splash image null.
			m_logo = Image.createImage("/periMind.png");
		}
		catch (Exception e)
		{
		}
	}

	public SplashScreen(Manager manager, Command next)
	{
		m_manager = manager;
		m_next = next;
	}

	protected void paint(Graphics g)
	{
		g.drawImage(m_logo, m_screenWidth / 2, m_screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
	}

	public void run()
	{
		try
		{
			Thread.sleep(5000);
		}
		catch (Exception e)
		{
			System.out.println(e);
		}
		// Null displayable: the manager only uses the command to choose the next screen.
		m_manager.commandAction(m_next, null);
	}

	protected void showNotify()
	{
		// The first showNotify starts the one timer, so the screen advances 5 seconds after it is
		// first shown, however often it is hidden and shown again.
		if (m_timer != null) return;
		m_timer = new Thread(this);
		m_timer.start();
	}

}
