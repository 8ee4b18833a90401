/*
 * Shows a remote RFB framebuffer on a phone canvas and turns keys, taps and menu commands into RFB
 * input. attachConnection must run first: it sets an 8-bit 332 pixel format and creates a
 * canvas-sized back buffer. runSession then loops, requesting the visible area at offsetX/offsetY,
 * decoding raw, RRE, CoRRE and hextile rectangles into that buffer, and repainting. Until the
 * buffer exists, paint shows only the status messages. The menu sets inputMode, which decides
 * whether keys move the cursor, type characters, scroll the viewport or send arrow keys. Scrolling
 * clears incremental so the next request is a full one, and disconnect clears isRunning to end the
 * loop.
 */
package com.mibetix.ActiveViewer;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Commands are created in the constructor but are attached only by updateCommands, which
 * runSession calls.
 */
class VncCanvas extends Canvas
{
    /**
     * Null until attachConnection, and set back to null when runSession returns.
     */
    RfbConnection conn = null;

    /**
     * Supplies the display and previousScreen used when switching screens.
     */
    VncConnection app = null;

    // 1 = move cursor, 2 = character keypad, 3 = move image,
    // 4 = send arrows, 5 = numeric keypad
    int inputMode = 1;

    /**
     * Status lines that paint draws, one per font line from the top, only while backBuffer is
     * null.
     */
    private Vector messages = new Vector();

    /**
     * Canvas-sized, not framebuffer-sized; decoders draw into it and paint copies it to the
     * screen.
     */
    Image backBuffer;
    /**
     * Kept translated by -offsetX,-offsetY, so decoders can draw in framebuffer coordinates and
     * land on the visible part.
     */
    Graphics backGraphics;
    /**
     * Serves the character and numeric keypad modes; created in attachConnection with the current
     * connection.
     */
    MultiTapInput keypadHandler;

    /**
     * Framebuffer position of the canvas's top-left corner; added to the cursor in pointer events
     * and used as the origin of every update request.
     */
    int offsetX = 0;
    int offsetY = 0;
    
    /**
     * False makes the next request ask for the whole visible area; set true after each framebuffer
     * update, and back to false whenever the viewport moves.
     */
    boolean incremental;
    /**
     * When true, the next non-raw rectangle or non-raw hextile tile resets backGraphics's clip
     * before drawing.
     */
    boolean clipPending;
    /**
     * runSession checks this only before each request, so the loop ends after the message in
     * progress.
     */
    boolean isRunning = true;

    /**
     * (char)-1 means no overlay; any other value is drawn by paint in a 20-pixel box at the
     * bottom-right corner.
     */
    public char overlayChar = (char)-1;
    
    /**
     * Cursor position in canvas coordinates; painted as a 3x3 red square and sent with the offsets
     * added.
     */
    int cursorX, cursorY;

    /**
     * Mask for the next pointer event; keyPressed arms it from buttonMask on FIRE and clears it to
     * 0 after sending.
     */
    int pendingButtonMask;
    /**
     * One bit per button: the button commands set 1, 2 or 4.
     */
    int buttonMask = 1;

    
    /**
     * Convert an 8-bit pixel (3 bits red, 3 bits green, 2 bits blue) into a Java RGB value
     */
    public int pixelToColor (int pixelValue) {
        // Each field is scaled to 0-255 as 255*v/max with integer division, and the shift applies
        // after the division. For example, 0x05 gives red 255*5/7=182 with green and blue 0, so
        // 0xB60000; 0xFF gives 0xFFFFFF.
        return (255*(pixelValue & 7)/7 << 16) + (255*((pixelValue >> 3) & 7)/7 << 8) +
               255*((pixelValue >> 6) & 3)/3;
    }    
    
    public void addMessage(String message) {
        messages.addElement(message);
        repaint();
        // serviceRepaints forces the paint before returning, so the message is on screen before
        // the caller continues.
        serviceRepaints();
    }

    /**
     * ALT and META pairs use priorities 2 and 3; all the others use 1.
     */
    Command disconnectCommand, charKeypadCommand, moveCursorCommand, moveImageCommand,
            sendArrowsCommand, numericKeypadCommand, showTextAreaCommand, specialCharsCommand,
            pressCtrlCommand, pressAltCommand, pressMetaCommand, releaseCtrlCommand,
            releaseAltCommand, releaseMetaCommand, sendCursorCommand, dontSendCursorCommand, 
            button1Command, button2Command, button3Command;
    
    /**
     * Both screens are built in attachConnection, because they take this canvas.
     */
    TextInputBox textAreaScreen;
    SpecialKeysList specialCharsScreen;

    /**
     * Only creates commands; the input handlers and runSession need conn, backGraphics and
     * keypadHandler, which attachConnection supplies.
     */
    VncCanvas(VncConnection app) {
        this.app = app;
        
        // Define commands
        disconnectCommand = new Command("Disconnect", Command.SCREEN, 1);
        moveCursorCommand = new Command("Move cursor", Command.SCREEN, 1);
        moveImageCommand = new Command("Move image", Command.SCREEN, 1);
        sendArrowsCommand = new Command("Send arrows", Command.SCREEN, 1);
        charKeypadCommand = new Command("Character keypad", Command.SCREEN, 1);
        numericKeypadCommand = new Command("Numeric keypad", Command.SCREEN, 1);
        showTextAreaCommand = new Command("Show text area", Command.SCREEN, 1);
        specialCharsCommand = new Command("Special characters", Command.SCREEN, 1);
        button1Command = new Command("Use button 1", Command.SCREEN, 1);
        button2Command = new Command("Use button 2", Command.SCREEN, 1);
        button3Command = new Command("Use button 3", Command.SCREEN, 1);
        pressCtrlCommand = new Command("Press CTRL", Command.SCREEN, 1);
        pressAltCommand = new Command("Press ALT", Command.SCREEN, 2);
        pressMetaCommand = new Command("Press META", Command.SCREEN, 3);
        releaseCtrlCommand = new Command("Release CTRL", Command.SCREEN, 1);
        releaseAltCommand = new Command("Release ALT", Command.SCREEN, 2);
        releaseMetaCommand = new Command("Release META", Command.SCREEN, 3);
        sendCursorCommand = new Command("Send cursor movement", Command.SCREEN, 1);
        dontSendCursorCommand = new Command("Don't send cursor", Command.SCREEN, 1);
    }

    public void attachConnection(RfbConnection connection)
    {
        System.out.println("Doing init");
        conn = connection;

        textAreaScreen = new TextInputBox(this);
        specialCharsScreen = new SpecialKeysList(this);

        keypadHandler = new MultiTapInput(conn, this);

        // 8-bit true colour: red in bits 0-2, green in bits 3-5, blue in bits 6-7
        conn.writeSetPixelFormat(8, 8, false, true, 7, 7, 3, 0, 3, 6);
        // Created after the 332 format that pixelToColor decodes has been requested; once this
        // exists, paint stops drawing messages.
        backBuffer = Image.createImage(getWidth(), getHeight());
        backGraphics = backBuffer.getGraphics();  
    }

    /**
     * The modifier flags mirror the key-down events sent for each modifier. sendCursorMovement
     * makes every cursor move send a pointer event, not only FIRE.
     */
    boolean ctrlDown, altDown, metaDown, sendCursorMovement;

    /**
     * Removes every command first, so that re-adding leaves exactly one of each press/release pair
     * and of the send/don't-send pair, chosen from the current flags.
     */
    public void updateCommands() {
        removeCommand(disconnectCommand);
        removeCommand(moveCursorCommand);
        removeCommand(moveImageCommand);
        removeCommand(sendArrowsCommand);
        removeCommand(numericKeypadCommand);
        removeCommand(charKeypadCommand);
        removeCommand(showTextAreaCommand);
        removeCommand(specialCharsCommand);
        removeCommand(button1Command);
        removeCommand(button2Command);
        removeCommand(button3Command);
        removeCommand(sendCursorCommand);
        removeCommand(dontSendCursorCommand);

        removeCommand(releaseCtrlCommand);
        removeCommand(pressCtrlCommand);
        removeCommand(releaseAltCommand);
        removeCommand(pressAltCommand);
        removeCommand(releaseMetaCommand);
        removeCommand(pressMetaCommand);
        
        addCommand(disconnectCommand);
        addCommand(moveCursorCommand);
        addCommand(moveImageCommand);
        addCommand(sendArrowsCommand);
        addCommand(numericKeypadCommand);
        addCommand(charKeypadCommand);
        addCommand(showTextAreaCommand);
        addCommand(specialCharsCommand);
        addCommand(button1Command);
        addCommand(button2Command);
        addCommand(button3Command);
        
        if (sendCursorMovement) {
            addCommand(dontSendCursorCommand);
        } else {
            addCommand(sendCursorCommand);
        }
        if (ctrlDown) {
            addCommand(releaseCtrlCommand);
        } else {
            addCommand(pressCtrlCommand);
        }

        if (altDown) {
            addCommand(releaseAltCommand);
        } else {
            addCommand(pressAltCommand);
        }
        if (metaDown) {
            addCommand(releaseMetaCommand);
        } else {
            addCommand(pressMetaCommand);
        }
    }

    /**
     * Mode commands change only inputMode. Modifier commands set the flag, refresh the menu, then
     * send the key event and drop any IOException.
     */
    public void handleCommand(Command cmd, Displayable nextScreen) {
        if (cmd == disconnectCommand) {

            app.display.setCurrent(app.previousScreen);
            // runSession sees this only at the top of its next iteration.
            isRunning = false;
            // the session thread lets go of the connection once its loop has ended
            conn.close();
        } else if (cmd == charKeypadCommand) {
            inputMode = 2;
        } else if (cmd == moveCursorCommand) {
            inputMode = 1;
        } else if (cmd == moveImageCommand) {
            inputMode = 3;
        } else if (cmd == numericKeypadCommand) {
            inputMode = 5;
        } else if (cmd == sendArrowsCommand) {
            inputMode = 4;
        } else if (cmd == showTextAreaCommand) {
            app.display.setCurrent(textAreaScreen);
        } else if (cmd == specialCharsCommand) {
            app.display.setCurrent(specialCharsScreen);
        } else if (cmd == button1Command) {
            // FIRE copies this mask into pendingButtonMask for a single click.
            buttonMask = 1;
        } else if (cmd == button2Command) {
            buttonMask = 2;
        } else if (cmd == button3Command) {
            buttonMask = 4;
        } else if (cmd == sendCursorCommand) {
            sendCursorMovement = true;
            updateCommands();
        } else if (cmd == dontSendCursorCommand) {
            sendCursorMovement = false;
            updateCommands();
        } else if (cmd == pressCtrlCommand) {
            // The flag is set before updateCommands, so the release command replaces the press
            // command in the menu.
            ctrlDown = true;
            updateCommands();
            try {
                conn.writeKeyEvent(65507, true);
            } catch (IOException except) {}
        } else if (cmd == pressAltCommand) {
            altDown = true;
            updateCommands();
            try {
                conn.writeKeyEvent(65513, true);
            } catch (IOException except) {}
        } else if (cmd == pressMetaCommand) {
            metaDown = true;
            updateCommands();
            try {
                conn.writeKeyEvent(65511, true);
            } catch (IOException except) {}
        } else if (cmd == releaseCtrlCommand) {
            ctrlDown = false;
            updateCommands();
            try {
                conn.writeKeyEvent(65507, false);
            } catch (IOException except) {}
        } else if (cmd == releaseAltCommand) {
            altDown = false;
            updateCommands();
            try {
                conn.writeKeyEvent(65513, false);
            } catch (IOException except) {}
        } else if (cmd == releaseMetaCommand) {
            metaDown = false;
            updateCommands();
            try {
                conn.writeKeyEvent(65511, false);
            } catch (IOException except) {}
        }
    }
    
    /**
     * Clears to white, then draws either the message list or the back buffer with its optional
     * overlay. The cursor square is drawn last in both cases.
     */
    public void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (backBuffer == null) {
            g.setColor(0);
            int lineHeight = g.getFont().getHeight();
            for (int i=0; i < messages.size(); i++) {
                String message = (String) messages.elementAt(i);
                g.drawString(message, 0, i * lineHeight, Graphics.TOP|Graphics.LEFT);
            }
        } else {
            try {
                g.drawImage(backBuffer, 0, 0, Graphics.TOP|Graphics.LEFT);
                if (overlayChar != (char)-1) {
                    g.setColor(0xffffff);
                    g.fillRect(getWidth()-21, getHeight()-21, 20, 20);
                    g.setColor(0);
                    g.drawRect(getWidth()-21, getHeight()-21, 20, 20);
                    Font f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
                    g.setFont(f);
                    g.setColor(0xff0000);
                    // Centres the glyph in the 20-pixel box: with canvas width 176 and char width
                    // 10, x = 156+(20-10)/2 = 161.
                    g.drawChar(overlayChar, getWidth()-20 + (20-f.charWidth(overlayChar))/2,
                        getHeight()-20 + (20-f.getHeight())/2, Graphics.TOP|Graphics.LEFT);
                }
            } catch (Exception e) { };
        }
        g.setColor(0xff0000);
        // Drawn at canvas coordinates, so the cursor ignores the viewport offsets.
        g.fillRect(cursorX, cursorY, 3, 3);
    }
    
    /**
     * Blocks the calling thread. An IOException from the request or the message-type read breaks
     * the loop and reaches endSession. Errors while decoding a message, including an unknown
     * encoding or a colour map message, propagate out of this method instead.
     */
    public void runSession() throws IOException {
        isRunning = true;
        // The listener and menu are installed here, so commands take effect only once a session
        // starts.
        setCommandListener(new ViewerCommandListener(this));
        updateCommands();
        
        System.out.println("Sending request");

        // The first request is full, so the whole visible area is drawn.
        incremental = false;
        clipPending = false;
        
        // Wait for a message
        while (isRunning) {
            
            int msgType = -1;
            try {
                // A new request is written before every read, whatever the previous message was.
                conn.writeFramebufferUpdateRequest(offsetX, offsetY, getWidth(), getHeight(), incremental);
                msgType = conn.readServerMessageType();
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
            
            switch (msgType) {
                case 0: // FramebufferUpdate
                    System.out.println("Reading framebuffer update");
                    conn.readFramebufferUpdate();
                    
                    System.out.println("Done reading... I have " + conn.rectCount + " rectangles");
                    for (int i=0; i < conn.rectCount; i++) {
                        // Each header sets conn.rectX, rectY, rectWidth, rectHeight and
                        // rectEncoding for the decoder below.
                        conn.readFramebufferUpdateRectHdr();
                        
                        if (clipPending && conn.rectEncoding != 0) {
                            backGraphics.setClip(0, 0, conn.framebufferWidth, conn.framebufferHeight);
                            clipPending = false;
                        }
                    
                        System.out.println("Encoding is " + conn.rectEncoding);
                        switch (conn.rectEncoding) {
                            case 0:
                                drawRawRect(conn.rectX, conn.rectY, conn.rectWidth, conn.rectHeight);
                                break;
                            
                            case 2: // RRE
                                // The subrect count is 4 bytes. Colours are 1 byte under the 8-bit
                                // format. Positions are 16-bit and relative to the rectangle,
                                // hence the translate: rect (100,50) with subrect (2,3,4,5) fills
                                // 4x5 at framebuffer (102,53).
                                int numSubRects = conn.input.readInt();
                                
                                // Draw the background for the rectangle
                                int color = conn.input.read();
                                
                                backGraphics.translate(conn.rectX, conn.rectY);
                                backGraphics.setColor(pixelToColor(color));
                                backGraphics.fillRect(0, 0, conn.rectWidth, conn.rectHeight);
                                
                                for (int j=0; j < numSubRects; j++) {
                                    color = conn.input.read();
                                    int x = conn.input.readUnsignedShort();
                                    int y = conn.input.readUnsignedShort();
                                    int w = conn.input.readUnsignedShort();
                                    int h = conn.input.readUnsignedShort();
                                    
                                    backGraphics.setColor(pixelToColor(color));
                                    backGraphics.fillRect(x, y, w, h);
                                }
                                // Undoing the translate restores the viewport-only translation for
                                // the next rectangle.
                                backGraphics.translate(-conn.rectX, -conn.rectY);
                                break;
                            case 4: // CoRRE
                                // Same layout as RRE, but each subrect's position and size are
                                // single bytes.
                                int nSubRects = conn.input.readInt();
                                int backgroundColor = conn.input.read();
                                backGraphics.translate(conn.rectX, conn.rectY);
                                backGraphics.setColor(pixelToColor(backgroundColor));
                                backGraphics.fillRect(0, 0, conn.rectWidth, conn.rectHeight);
                                
                                for (int j=0; j < nSubRects; j++) {
                                    color = conn.input.read();
                                    int x = conn.input.read();
                                    int y = conn.input.read();
                                    int w = conn.input.read();
                                    int h = conn.input.read();
                                    
                                    backGraphics.setColor(pixelToColor(color));
                                    backGraphics.fillRect(x, y, w, h);
                                    
                                }
                                backGraphics.translate(-conn.rectX, -conn.rectY);
                                break;
                            case 5: // HEXTILE
                                // Contains subencoding and sub-size indicator
                                int hextileHeader = 0;
                                // Background and foreground persist from tile to tile within this
                                // rectangle, because a tile may omit them and reuse the previous
                                // values.
                                int backgroundColor2 = 0;
                                int foregroundColor = 0;
                                
                                System.out.println("Drawing hextile");
                                // x walks tile rows from rectY and y walks tile columns from
                                // rectX, in steps of 16, so the drawing calls pass y as horizontal
                                // and x as vertical.
                                for (int x = conn.rectY; x < conn.rectY + conn.rectHeight; x += 16) {
                                    for (int y = conn.rectX; y < conn.rectX + conn.rectWidth; y += 16) {
                                        
                                        int hWidth = 16;
                                        int hHeight = 16;

                                        // Edge tiles are trimmed: a 40-wide rect at rectX 0 has
                                        // columns at 0, 16 and 32, and the last is 40-32=8 wide.
                                        if (conn.rectX + conn.rectWidth - y < 16) {
                                            hWidth = conn.rectX + conn.rectWidth - y;
                                        }
                                        if (conn.rectY + conn.rectHeight - x < 16) {
                                            hHeight = conn.rectY + conn.rectHeight - x;
                                        }
                                        
                                        // Header bits: 1 raw, 2 background given, 4 foreground
                                        // given, 8 subrects follow, 16 subrects carry their own
                                        // colour.
                                        hextileHeader = conn.input.read(); 
                                        
                                        
                                        // Do we need to use a raw sub-tile?
                                        if ((hextileHeader & 1) != 0) {
                                            // A raw tile carries hWidth*hHeight pixel bytes and
                                            // ignores the other bits.
                                            drawRawRect(y, x, hWidth, hHeight);
                                        } else {
                                            if (clipPending) {
                                                backGraphics.setClip(0, 0, getWidth(), getHeight());
                                                clipPending = false;
                                            }
                                            
                                            // The background color is specified, also
                                            if ((hextileHeader & 2) != 0) {
                                                backgroundColor2 = conn.input.read();
                                            }
                                            
                                            // The tile is filled even when bit 2 is clear, using
                                            // the last background read.
                                            backGraphics.setColor(pixelToColor(backgroundColor2));
                                            backGraphics.fillRect(y, x, hWidth, hHeight);
                                            
                                            // Foreground color
                                            if ((hextileHeader & 4) != 0) {
                                                foregroundColor = conn.input.read();
                                            }                     

                                            // Read the sub-ranges
                                            if ((hextileHeader & 8) != 0) {
                                                // The count is a single byte, so a tile has at most
                                                // 255 subrects.
                                                int numSubRanges = conn.input.read();
                                            
                                                // Subrect positions are relative to the tile's
                                                // top-left corner.
                                                backGraphics.translate(y, x);
                                                
                                                // Subrectangles are colored
                                                if ((hextileHeader & 16) != 0) {
                                                    for (int j=0; j < numSubRanges; j++) {
                                                        // Get the foreground color for the subrange
                                                        foregroundColor = conn.input.read();
                                                
                                                        // Position and size are nibble pairs, with sizes
                                                        // stored minus one: xy 0x23 and wh 0x41 fill (2,3)
                                                        // with size 5x2 inside the tile.
                                                        int xy = conn.input.read();
                                                        int wh = conn.input.read();
                                                
                                                        int subRectY = xy >> 4;
                                                        int subRectX = xy & 0xf;
                                                
                                                        int subRectWidth = (wh >> 4) + 1;
                                                        int subRectHeight = (wh & 0xf) + 1;
                                                        
                                                        backGraphics.setColor(pixelToColor(foregroundColor));
                                                        backGraphics.fillRect(subRectY, subRectX, subRectWidth, subRectHeight);
                                                    }
                                                } else {
                                                    // Without bit 16, all subrects share the current
                                                    // foreground, set once before the loop.
                                                    backGraphics.setColor(pixelToColor(foregroundColor));
                                                    for (int j=0; j < numSubRanges; j++) {
                                                        int xy = conn.input.read();
                                                        int wh = conn.input.read();
                                                        backGraphics.fillRect(xy >> 4, xy & 0xf, 
                                                            (wh >> 4) + 1, (wh & 0xf) + 1);
                                                    }
                                                }
                                                backGraphics.translate(-y, -x);
                                            }
                                        }
                                    }
                                }
                                break;
                            default:
                                // An unknown encoding cannot be skipped, because its length is
                                // unknown, so the session ends with this exception.
                                throw new IOException("Unknown RFB rectangle encoding " + conn.rectEncoding);
                        }
                    }
                    // Following requests only ask for changes
                    incremental = true;
                    break;
                        
                case 1: // SetColorMapEntries
                    // No colour map is kept; pixels are decoded only by pixelToColor.
                    throw new IOException("Can't handle SetColourMapEntries message");
                
                case 2: // Bell;
                    // The bell is only echoed to the console as a BEL character.
                    System.out.print((char)7);
                    break;
                case 3: // ServerCutText: padding, length and text, read past
                    // These bytes are read off conn.input directly so the stream stays aligned for
                    // the next message type.
                    conn.input.readFully(new byte[3]);
                    conn.input.readFully(new byte[conn.input.readInt()]);
                    break;
                default:
                    // Unknown types are only logged, and the loop goes on to its next request.
                    System.out.println("Unknown RFB message type " + msgType);
            }
            // Shows the updated back buffer before the next request goes out.
            repaint();
            serviceRepaints();
        }
        // After this, conn is null, so another session needs attachConnection again.
        conn.endSession();
        conn = null;
    }
    
    /**
     * Draw a screen rectangle in raw format
     */
    void drawRawRect(int x, int y, int width, int height) throws IOException {
        // One byte per pixel, row by row, each drawn as a 1x1 fill in framebuffer coordinates;
        // pixels outside the canvas are clipped by the image.
        System.out.println("Drawing raw rectangle");
        System.out.println("Sizes: " + getWidth() + "x" + getHeight());
        for (int k=y; k < y + height; k++) {
            for (int j=x; j < x + width; j++) {
                int readColor = conn.input.read();
                
                // Convert the 332 RGB format from RFB to Java's format
                backGraphics.setColor(pixelToColor(readColor));
                backGraphics.fillRect(j, k, 1, 1);
            }
        }
    }

    /**
     * Mode 1 moves the cursor to the tap and sends it. Mode 3 scrolls one screen when a 20-pixel
     * edge strip is tapped; corners and the centre do nothing.
     */
    public void pointerPressed(int x, int y) {
        if (inputMode == 1) {
            cursorX = x;
            cursorY = y;
            sendPointerUpdate();
        } else if (inputMode == 3) {
            // Removes the current viewport translation before the offsets change; the final
            // translate applies the new one.
            backGraphics.translate(offsetX, offsetY);
            if (x > 20 && x < getWidth()-20 && y < 20) {
                // Scrolling up steps one screen but stops at 0: with height 208, offsetY 300
                // becomes 92, and 150 becomes 0.
                if (offsetY > getHeight())
                    offsetY -= getHeight();
                else
                    offsetY = 0;
            }
            if (x > 20 & x < getWidth()-20 & y > getHeight()-20) {
                // Scrolling down keeps the last screen inside the framebuffer: with
                // framebufferHeight 600 and height 208, offsetY 0 becomes 208, then 392.
                if (offsetY < conn.framebufferHeight-2*getHeight())
                    offsetY += getHeight();
                else
                    offsetY = conn.framebufferHeight - getHeight();
            }
            if (x < 20 && y > 20 && y < getHeight()-20) {
                if (offsetX > getWidth())
                    offsetX -= getWidth();
                else
                    offsetX = 0;
            }
            if (x > getWidth()-20 && y > 20 && y < getHeight()-20) {
                if (offsetX < conn.framebufferWidth-2*getWidth())
                    offsetX += getWidth();
                else
                    offsetX = conn.framebufferWidth - getWidth();
            }
            backGraphics.translate(-offsetX, -offsetY);
            // A full request is needed because the back buffer still holds the old area.
            incremental = false;
            try {
                conn.writeFramebufferUpdateRequest(offsetX, offsetY, getWidth(), getHeight(), incremental);
            } catch (Exception e) {
                e.printStackTrace();
            }
            repaint();
        }
    }

    public void keyPressed(int keyCode) {
        System.out.println("Got a keypress");
        if (inputMode == 1) {
            int ga = getGameAction(keyCode);
            // Game-action keys step the cursor one pixel per press.
            if (ga == Canvas.UP && cursorY > 0) cursorY--;
            else if (ga == Canvas.DOWN && cursorY < getHeight()) cursorY++;
            else if (ga ==  Canvas.LEFT && cursorX > 0) cursorX--;
            else if (ga ==  Canvas.RIGHT && cursorX < getWidth()) cursorX++;
            else if (ga == Canvas.FIRE) {
                // FIRE arms a click with the chosen button for the pointer update below.
                pendingButtonMask = buttonMask;
            } else {
                // Keys 1-9 form a 3x3 grid that jumps the cursor to the left, centre or right
                // column and the top, middle or bottom row; key 5 goes to (width/2-1, height/2-1).
                if (keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM7) {
                    cursorX = 0;
                } if (keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.KEY_NUM8) {
                    cursorX = getWidth()/2 - 1;
                } if (keyCode == Canvas.KEY_NUM3 || keyCode == Canvas.KEY_NUM6 || keyCode == Canvas.KEY_NUM9) {
                    cursorX = getWidth()-1;
                }

                if (keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM3) {
                    cursorY = 0;
                } if (keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.KEY_NUM6) {
                    cursorY = getHeight()/2 - 1;

                } if (keyCode == Canvas.KEY_NUM7 || keyCode == Canvas.KEY_NUM8 || keyCode == Canvas.KEY_NUM9) {
                    cursorY = getHeight()-1;
                }
            }
            // Sent for every key in this mode, even ones that moved nothing; clearing the mask
            // afterwards keeps later moves from clicking.
            sendPointerUpdate();
            pendingButtonMask = 0;
        } else if (inputMode == 5) {
            keypadHandler.sendKey(keyCode);
        } else if (inputMode == 2) {

            // In character mode, # toggles case and * sends return as a press and release; all
            // other keys go to the multi-tap handler.
            if (keyCode == Canvas.KEY_POUND) {
                keypadHandler.toggleCase();
                return;
            }
            if (keyCode == Canvas.KEY_STAR) {
                int keySym = 0xff0d;  // return
                try {
                    conn.writeKeyEvent(keySym, true);
                    conn.writeKeyEvent(keySym, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return;
            }
            keypadHandler.pressKey(keyCode);
        } else if (inputMode == 3) {
            // Same scrolling as pointerPressed, but number keys jump to the framebuffer's edges or
            // centre: with framebufferWidth 800 and width 176, key 5 sets offsetX to
            // (800-176)/2=312.
            backGraphics.translate(offsetX, offsetY);
            int ga = getGameAction(keyCode);
            if (ga == Canvas.UP) {
                if (offsetY > getHeight())
                    offsetY -= getHeight();
                else
                    offsetY = 0;
            } else if (ga == Canvas.DOWN) {
                if (offsetY < conn.framebufferHeight-2*getHeight())
                    offsetY += getHeight();
                else
                    offsetY = conn.framebufferHeight - getHeight();
            } else if (ga ==  Canvas.LEFT) {
                if (offsetX > getWidth())
                    offsetX -= getWidth();
                else
                    offsetX = 0;
            } else if (ga == Canvas.RIGHT) {
                if (offsetX < conn.framebufferWidth-2*getWidth())
                    offsetX += getWidth();
                else
                    offsetX = conn.framebufferWidth - getWidth();
            } else {
                if (keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM7) {
                    offsetX = 0;
                } if (keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.KEY_NUM8) {
                    offsetX = (conn.framebufferWidth-getWidth())/2;
                } if (keyCode == Canvas.KEY_NUM3 || keyCode == Canvas.KEY_NUM6 || keyCode == Canvas.KEY_NUM9) {
                    offsetX = conn.framebufferWidth-getWidth();
                }

                if (keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM3) {
                    offsetY = 0;
                } if (keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.KEY_NUM6) {
                    offsetY = (conn.framebufferHeight-getHeight())/2;

                } if (keyCode == Canvas.KEY_NUM7 || keyCode == Canvas.KEY_NUM8 || keyCode == Canvas.KEY_NUM9) {
                    offsetY = conn.framebufferHeight-getHeight();
                }            
            }
            backGraphics.translate(-offsetX, -offsetY);
            incremental = false;
            try {
                conn.writeFramebufferUpdateRequest(offsetX, offsetY, getWidth(), getHeight(), incremental);
            } catch (Exception e) {
                e.printStackTrace();
            }
            repaint();
        } else if (inputMode == 4) {
            // 0 means the game action has no mapping, and nothing is sent.
            int keySym = 0;
            int ga = getGameAction(keyCode);
            switch (ga) {
                case Canvas.FIRE:
                    keySym = 0xFF0D;
                    break;
                case Canvas.LEFT:
                    keySym = 0xFF51;
                    break;
                case Canvas.RIGHT:
                    keySym = 0xFF53;
                    break;
                case Canvas.UP:
                    keySym = 0xFF52;
                    break;
                case Canvas.DOWN:
                    keySym = 0xFF54;
                    break;
            }
            if (keySym != 0) try {
                // Each mapped key is sent as a press followed at once by a release.
                conn.writeKeyEvent(keySym, true);
                conn.writeKeyEvent(keySym, false);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void keyRepeated(int keyCode) {
        // A held key repeats the whole press handling, so in mode 2 pressKey is called again on
        // each repeat.
        keyPressed(keyCode);
    }
    
    /**
     * With sendCursorMovement off, only clicks go out: a press at the cursor with
     * pendingButtonMask, then a release with mask 0. With it on, every update sends the position
     * too. The offsets map canvas coordinates to framebuffer ones.
     */
    public void sendPointerUpdate() {
        repaint();
        try {
            if (pendingButtonMask != 0 || sendCursorMovement) {
                conn.writePointerEvent(cursorX + offsetX, cursorY + offsetY, pendingButtonMask); 
            }
            if (pendingButtonMask != 0)
                conn.writePointerEvent(cursorX + offsetX, cursorY + offsetY, 0);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
