/*
 * Loads a PNG named after the given sheet from the classpath root and cuts it into one mutable
 * frame image per region row by drawing the whole sheet shifted so the region's corner lands at
 * the frame origin; results sit in static fields read through the getters.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {
    private static String sheetName;
    private static Image sheet;
    private static Image[] frames;
    private static int frameCount;
    /**
     * Each row holds x, y, width and height, in that order.
     */
    private static int[][] rects;

    private static Graphics graphics;
    private static int loadedCount;

    public SpriteSheet(String sName, int[][] reg) {
        sheetName = sName;
        rects = reg;
        frameCount = reg.length;

        frames = new Image[frameCount];
        loadedCount = 0;

        // If loading fails, sheet stays null and the frames stay blank.
        sheet = null;
        try {
            sheet = Image.createImage("/" + sheetName + ".png");
        } catch (IOException ioe) {
            logError("Failed to load main image");
        }

        for (int i = 0; i < frameCount; i++) {
            int x = reg[i][0];
            int y = reg[i][1];
            int w = reg[i][2];
            int h = reg[i][3];

            // each frame image is one pixel wider and taller than its region
            frames[i] = Image.createImage(w+1, h+1);
            graphics = frames[i].getGraphics();
            // For region (16,8,4,4) the sheet is drawn at (-16,-8), so sheet pixel (16,8) lands at
            // the frame's origin.
            if (sheet != null) graphics.drawImage(sheet, 0 - x, 0 - y, Graphics.LEFT | Graphics.TOP);

            // This counts blank frames too, so it reaches frameCount even when the sheet failed to
            // load.
            loadedCount++;
        }
    }

    public Image[] getFrames() {
        return frames;
    }

    public int getLoadedCount() {
        return loadedCount;
    }

    /**
     * Log an error
     */
    private void logError(String error) {
        System.out.println(error);
    }

}
