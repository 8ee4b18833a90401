/*
 * Treats an image as a horizontal strip of frameCount equal frames. drawFrame clips to one frame's
 * rectangle at x,y and shifts the image left so that frame lands there, then restores the previous
 * clip. Example: a 96-pixel strip with frameCount 4 gives frames 24 wide, and frame 2 is drawn
 * from x-48.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
	private Image image;
	private int frameWidth;
	private int frameHeight;
	public int frameCount;

	public Sprite(String resource, int frameCount) {
		this.frameCount = frameCount;
		try {
			image = Image.createImage(resource);
		} catch (IOException e) {
			// A failed load becomes an unchecked exception naming the resource.
			throw new RuntimeException("Cannot read " + resource + ": " + e);
		}
		frameHeight = image.getHeight();
		frameWidth = image.getWidth() / frameCount;
	}

	public void drawFrame(int frameIndex, int x, int y, Graphics g) {
		int old_x = g.getClipX();
		int old_y = g.getClipY();
		int old_w = g.getClipWidth();
		int old_h = g.getClipHeight();
		g.setClip(x, y, frameWidth, frameHeight);
		g.drawImage(image, x - frameIndex * frameWidth, y,
				Graphics.TOP | Graphics.LEFT);
		g.setClip(old_x, old_y, old_w, old_h);
	}

	public int getFrameWidth() {
		return frameWidth;
	}

	public int getFrameHeight() {
		return frameHeight;
	}
}
