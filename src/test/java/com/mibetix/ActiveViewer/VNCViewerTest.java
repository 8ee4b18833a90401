/*
 * Starts two Xvnc servers and drives the viewer MIDlet's form, canvas and commands against them.
 * Display 11 has no password and display 12 has one; an xev window on display 11 logs the keys and
 * buttons that reach it. Tests run in name order. The job tests follow the viewer's life: the
 * stored form and first run count, sessions, input, disconnect and finally using up the demo's
 * runs. The rules tests then check the DES, CBC and pixel code on their own. The static canvas
 * holds the last session so the @After step can disconnect it; that step also waits until no
 * thread is in runSession, so every test starts from the form.
 */
package com.mibetix.ActiveViewer;

import static emu.Emulator.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import emu.Xvnc;

/** The VNC viewer as MicroEmulator starts it, against real VNC servers (Xvnc) on this machine. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VNCViewerTest {
    static Xvnc open, locked;
    /**
     * keys() parses this output. It grows across tests, so checks look only at its latest entries.
     */
    static final File XEV = new File("target/xev.log");

    @BeforeClass
    public static void startServersAndViewer() throws Exception {
        open = new Xvnc(11, null);
        locked = new Xvnc(12, "secret");
        // a window that records the keys and buttons reaching the server, under the pointer for focus
        open.spawn(XEV, "xev", "-geometry", "100x100+300+200", "-event", "keyboard", "-event", "button");
        start("com.mibetix.ActiveViewer.VNCViewer");
    }

    @AfterClass
    public static void stopServers() {
        open.stop();
        locked.stop();
    }

    @After
    public void disconnect() throws Exception {
        // An error alert left up by a test is dismissed first.
        if (current() instanceof Alert) display().commandAction(Alert.DISMISS_COMMAND, current());
        // Only a canvas that still holds a connection needs Disconnect. It is made current so that
        // its command can be issued.
        if (canvas != null && canvas.conn != null) {
            display().setCurrent(canvas);
            sync();
            command("Disconnect");
        }
        waitForScreen(ConnectionForm.class, 5000);
        waitFor("the session thread's end", 5000, VNCViewerTest::noSession);
    }

    /** No session thread is running: the last one has ended and let go of its connection. */
    static boolean noSession() {
        // Searches the stack of every live thread for a runSession frame.
        return Thread.getAllStackTraces().values().stream()
                .noneMatch(stack -> java.util.Arrays.stream(stack).anyMatch(f -> f.getMethodName().equals("runSession")));
    }

    static ConnectionForm connect(Xvnc server, String password) throws Exception {
        ConnectionForm form = waitForScreen(ConnectionForm.class, 5000);
        // typed on the event thread, as keys arrive: the form may still be painting
        onEventThread(() -> {
            form.hostnameField.setString("127.0.0.1");
            // No server runs on display 19 here, which gives Connection refused.
            form.displayField.setString(String.valueOf(server == null ? 19 : server.display));
            form.passwordField.setString(password);
            // Index 1 connects directly; RelayTest picks 0 for the proxy.
            form.useProxyChoice.setSelectedIndex(1, true);
        });
        command("Connect");
        return form;
    }

    static VncCanvas canvas;

    static VncCanvas view(Xvnc server, String password) throws Exception {
        connect(server, password);
        canvas = waitForScreen(VncCanvas.class, 5000);
        // the first update is drawn once the session has set its commands
        waitFor("the session", 5000, () -> canvas.incremental);
        return canvas;
    }

    static void waitForColour(int rgb) throws Exception {
        waitFor("colour " + Integer.toHexString(rgb), 10000, () -> {
            int[] px = new int[1];
            canvas.backBuffer.getRGB(px, 0, 1, 5, 5, 1, 1);
            // Alpha is masked off before comparing.
            return (px[0] & 0xffffff) == rgb;
        });
    }

    /** The keysyms of the key presses, but Shift and Caps_Lock, the xev window has seen so far. */
    static List<String> keys() throws Exception {
        return keys("KeyPress");
    }

    /** The keysyms of the key presses or releases (the event's name), but Shift and Caps_Lock. */
    static List<String> keys(String event) throws Exception {
        List<String> names = new ArrayList<String>();
        // DOTALL lets .*? run across the lines of one event up to its keysym. Group 1 is the
        // keysym's name, for example Return.
        Matcher m = Pattern.compile(event + " event.*?keysym 0x[0-9a-f]+, ([^)]+)\\)", Pattern.DOTALL)
                .matcher(new String(Files.readAllBytes(XEV.toPath())));
        // the server adds the Shift or Caps_Lock it needs for capitals
        while (m.find()) if (!m.group(1).startsWith("Shift") && !m.group(1).startsWith("Caps")) names.add(m.group(1));
        return names;
    }

    /** Waits until these are the last keys pressed, and every key pressed is released again. */
    static void waitForKeys(String... expected) throws Exception {
        final List<String> want = java.util.Arrays.asList(expected);
        waitFor("keys " + want + " in " + keys() + ", released " + keys("KeyRelease"), 5000, () -> {
            List<String> seen = keys();
            // The log holds earlier tests' keys, so only its tail is compared. Equal press and
            // release counts mean no key is still held.
            return seen.size() >= want.size() && seen.subList(seen.size() - want.size(), seen.size()).equals(want)
                    && keys("KeyRelease").size() == seen.size();
        });
    }

    @Test
    public void job1_formIsFilledFromTheStoreThatConnectSaves() throws Exception {
        // Runs first in name order, while the form shows an empty host and 15 runs.
        ConnectionForm form = waitForScreen(ConnectionForm.class, 5000);
        assertEquals("", form.hostnameField.getString());
        assertEquals("15 runs left.", form.runsLeftItem.getText());
        onEventThread(() -> form.usernameField.setString("desk"));
        view(open, "");
        // Called directly so the session has ended before the restart.
        disconnect();
        restart();
        ConnectionForm again = waitForScreen(ConnectionForm.class, 5000);
        assertNotSame(form, again);
        assertEquals("127.0.0.1", again.hostnameField.getString());
        assertEquals("11", again.displayField.getString());
        assertEquals("desk", again.usernameField.getString());
        assertEquals(1, again.useProxyChoice.getSelectedIndex());
        // The one connect spent a run, so 15 became 14.
        assertEquals("14 runs left", again.runsLeftItem.getText());
    }

    @Test
    public void job2_sessionShowsTheDesktopAsItChanges() throws Exception {
        open.run("xsetroot", "-solid", "#ff0000");
        view(open, "");
        assertTrue(canvas.conn.desktopName.length() > 0);
        assertEquals(400, canvas.conn.framebufferWidth);
        waitForColour(0xff0000);
        open.run("xsetroot", "-solid", "#0000ff");
        waitForColour(0x0000ff);
        // text copied on the server comes as a cut text message, which the session reads past
        open.run("sh", "-c", "echo copied | xsel -b -i");
        open.run("xsetroot", "-solid", "#ffff00");
        // Yellow arriving shows the session kept reading updates after the cut text.
        waitForColour(0xffff00);
        disconnect();

        locked.run("xsetroot", "-solid", "#00ff00");
        // The password is sent, and the locked server's green root colour must appear.
        view(locked, "secret");
        waitForColour(0x00ff00);
    }

    static void expectError(String text) throws Exception {
        Alert alert = waitForScreen(Alert.class, 5000);
        assertEquals("Error", alert.getTitle());
        assertTrue(alert.getString(), alert.getString().contains(text));
        display().commandAction(Alert.DISMISS_COMMAND, alert);
        waitForScreen(ConnectionForm.class, 5000);
    }

    @Test
    public void job3_wrongPasswordOrNoServerGiveAnErrorAndTheForm() throws Exception {
        // No canvas in this test, so @After won't disconnect an old one.
        canvas = null;
        connect(locked, "wrong");
        expectError("VNC Authentication failed");
        connect(null, "");
        expectError("Connection refused");
    }

    @Test
    public void job4_pointerInputReachesTheServer() throws Exception {
        view(open, "");
        // move cursor: arrows, then Fire clicks there
        for (int i = 0; i < 3; i++) action(Canvas.RIGHT);
        for (int i = 0; i < 2; i++) action(Canvas.DOWN);
        action(Canvas.FIRE);
        // Each arrow moves the pointer one pixel, so three right and two down put the click at (3,
        // 2).
        waitFor("the click", 5000, () -> open.pointer()[0] == 3 && open.pointer()[1] == 2);
        // with cursor movement sent, number keys jump and the pointer follows
        command("Send cursor movement");
        // While cursor movement is sent, the command's label flips and number keys move the
        // pointer at once.
        assertTrue(hasCommand("Don't send cursor"));
        key(Canvas.KEY_NUM9);
        waitFor("the jump", 5000, () -> open.pointer()[0] == 175 && open.pointer()[1] == 175);
        // move image pans over the larger desktop
        command("Move image");
        action(Canvas.RIGHT);
        action(Canvas.DOWN);
        // The pan is read from the canvas offsets, not from the server.
        assertEquals(176, canvas.offsetX);
        assertEquals(124, canvas.offsetY);
        command("Move cursor");
        key(Canvas.KEY_NUM1);
        // With the view panned, key 1 puts the pointer exactly at the offsets, (176, 124).
        waitFor("the panned pointer", 5000, () -> open.pointer()[0] == 176 && open.pointer()[1] == 124);
        // button 3 clicks in the xev window
        command("Use button 3");
        tap(150, 100);
        action(Canvas.FIRE);
        // The pattern needs a ButtonPress line, then, two lines below it, button 3.
        waitFor("button 3", 5000, () -> new String(Files.readAllBytes(XEV.toPath())).matches("(?s).*ButtonPress event[^\n]*\n[^\n]*\n[^\n]*button 3,.*"));
        // Cursor sending is turned off again so later tests start without it.
        command("Don't send cursor");
    }

    @Test
    public void job4_keypadsReachTheServer() throws Exception {
        view(open, "");
        // The point (350, 250) lies inside the xev window, so that window holds the keyboard
        // focus.
        open.run("xdotool", "mousemove", "350", "250");
        // character keypad: taps cycle the letters, # changes case, * is Return
        command("Character keypad");
        key(Canvas.KEY_NUM2);
        key(Canvas.KEY_NUM2);
        // Two taps on 2 step from a to b, shown in the overlay.
        assertEquals('b', canvas.overlayChar);
        waitForKeys("b");
        key(Canvas.KEY_POUND);
        key(Canvas.KEY_NUM3);
        // # switches to capitals, so one tap on 3 sends D. The Shift the server adds is filtered
        // out by keys().
        waitForKeys("b", "D");
        key(Canvas.KEY_POUND);
        // # goes back to lower case, then * sends Return.
        key(Canvas.KEY_STAR);
        waitForKeys("b", "D", "Return");
        command("Numeric keypad");
        key(Canvas.KEY_NUM7);
        // The numeric keypad sends the digit itself, once per press.
        waitForKeys("D", "Return", "7");
        key(Canvas.KEY_NUM7);
        waitForKeys("Return", "7", "7");
        command("Send arrows");
        action(Canvas.LEFT);
        action(Canvas.LEFT);
        // With Send arrows, the arrow keys reach the server as arrow keysyms.
        waitForKeys("7", "Left", "Left");
    }

    @Test
    public void job4_textAreaSpecialKeysAndModifiersReachTheServer() throws Exception {
        view(open, "");
        open.run("xdotool", "mousemove", "350", "250");
        command("Show text area");
        TextInputBox text = waitForScreen(TextInputBox.class, 2000);
        // The text is set on the event thread, and Send types it key by key.
        onEventThread(() -> text.setString("hi"));
        command("Send");
        waitForKeys("h", "i");
        command("Show text area");
        // The box is reused, so text still refers to the one on screen.
        waitForScreen(TextInputBox.class, 2000);
        onEventThread(() -> text.setString("k"));
        command("Send+CR");
        waitForKeys("h", "i", "k", "Return");

        command("Special characters");
        SpecialKeysList special = waitForScreen(SpecialKeysList.class, 2000);
        onEventThread(() -> {
            // Entry 7 of the list is Tab. Selecting it sends the key and returns to the canvas.
            special.setSelectedIndex(7, true);
            display().commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, special);
        });
        waitForKeys("k", "Return", "Tab");
        waitForScreen(VncCanvas.class, 2000);
        // the modifiers one at a time: this server types Meta as Shift and the Alt key
        for (String[] modifier : new String[][] {{"CTRL", "Control_L"}, {"ALT", "Alt_L"}, {"META", "Meta_L"}}) {
            command("Press " + modifier[0]);
            assertTrue(hasCommand("Release " + modifier[0]));
            // Each press and release flips the command's label between Press and Release.
            command("Release " + modifier[0]);
            assertTrue(hasCommand("Press " + modifier[0]));
            waitForKeys(modifier[1]);
        }
        command("Special characters");
        onEventThread(() -> {
            special.setSelectedIndex(0, true);
            display().commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, special);
        });
        // Entry 0 arrives as Control_L, Alt_L and Delete, in that order.
        waitForKeys("Control_L", "Alt_L", "Delete");
    }

    @Test
    public void job5_disconnectClosesTheSession() throws Exception {
        view(open, "");
        VncCanvas session = canvas;
        java.io.PrintStream stderr = System.err;
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        // stderr is captured during the disconnect, so a NullPointerException printed by the
        // session thread fails the test.
        System.setErr(new java.io.PrintStream(printed, true));
        try {
            command("Disconnect");
            waitForScreen(ConnectionForm.class, 5000);
            // isRunning is already false once the form is back.
            assertFalse(session.isRunning);
            // the session thread ends its session, without a null connection, and lets go of it
            waitFor("the session thread's end", 5000, VNCViewerTest::noSession);
        } finally {
            // Restored in finally, even if a wait times out.
            System.setErr(stderr);
        }
        assertFalse(printed.toString(), printed.toString().contains("NullPointerException"));
        assertNull(session.conn);
    }

    @Test
    public void job6_theDemoEndsAfterItsConnects() throws Exception {
        canvas = null;
        ConnectionForm form = waitForScreen(ConnectionForm.class, 5000);
        // Each refused connect still spends a run, so the loop ends at 0.
        while (form.runsLeft > 0) {
            connect(null, "");
            expectError("Connection refused");
        }
        assertTrue(form.runsLeftItem.getText().contains("Demo version expired"));
        // With no runs left, Connect stays on the form and the count stays at 0.
        connect(null, "");
        sync();
        assertSame(form, current());
        assertEquals(0, form.runsLeft);
    }

    @Test
    public void rules_desMatchesTheStandardWithVncsMirroredKey() throws Exception {
        // With this key, standard DES turns the block below into the expected bytes.
        byte[] standardKey = {0x66, 0x20, 0x11, 0x6B, (byte) 0xAC, (byte) 0x86, (byte) 0xA0, (byte) 0xBC};
        byte[] key = new byte[8];
        // Reversing all 32 bits and shifting down by 24 mirrors one byte: 0x13 = 00010011 becomes
        // 11001000 = 0xC8. DesCipher mirrors key bits itself, so it must encrypt exactly like
        // standard DES under standardKey.
        for (int i = 0; i < 8; i++) key[i] = (byte) (Integer.reverse(standardKey[i] & 0xff) >>> 24);
        byte[] block = {0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF};
        byte[] out = new byte[8];
        DesCipher des = new DesCipher(key);
        des.encryptBlock(block, 0, out, 0);
        assertArrayEquals(new byte[] {(byte) 0x85, (byte) 0xE8, 0x13, 0x54, 0x0F, 0x0A, (byte) 0xB4, 0x05}, out);
        des.decryptBlock(out, 0, out, 0);
        assertArrayEquals(block, out);

        // the VNC challenge: both halves under the password's mirrored bytes, as the JDK's DES gives
        byte[] challenge = new byte[16];
        // The bytes run 0x00, 0x11, and so on up to 0xFF.
        for (int i = 0; i < 16; i++) challenge[i] = (byte) (i * 17);
        byte[] response = challenge.clone();
        DesCipher vnc = new DesCipher("secret\0\0".getBytes());
        vnc.encryptBlock(response, 0, response, 0);
        vnc.encryptBlock(response, 8, response, 8);
        byte[] mirrored = "secret\0\0".getBytes();
        for (int i = 0; i < 8; i++) mirrored[i] = (byte) (Integer.reverse(mirrored[i] & 0xff) >>> 24);
        javax.crypto.Cipher reference = javax.crypto.Cipher.getInstance("DES/ECB/NoPadding");
        reference.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(mirrored, "DES"));
        // ECB on 16 bytes encrypts each 8-byte half on its own, which matches the two encryptBlock
        // calls.
        assertArrayEquals(reference.doFinal(challenge), response);
    }

    @Test
    public void rules_desCbcRoundTripsWithAFreshIv() throws Exception {
        DesCbcCipher cbc = new DesCbcCipher();
        // Only the first 8 characters count: "a longer" is 8 long and gives the same key.
        byte[] key = cbc.passwordToKey("a longer password");
        assertArrayEquals(cbc.passwordToKey("a longer"), key);
        byte[] text = "sixteen bytes!!!".getBytes();
        byte[] sealed = cbc.encrypt(text, key);
        // An 8-byte IV plus 24 bytes of ciphertext for the 16-byte text.
        assertEquals(8 + 24, sealed.length);
        // A new IV on each call makes two encryptions of the same text differ.
        assertFalse(java.util.Arrays.equals(sealed, cbc.encrypt(text, key)));
        byte[] opened = cbc.decrypt(sealed, key);
        assertArrayEquals(text, java.util.Arrays.copyOf(opened, text.length));
        // The opened data is longer than the text, and the byte after the text is 0.
        assertEquals(0, opened[text.length]);
    }

    @Test
    public void rules_pixelsConvertFromRgb332() {
        VncCanvas c = new VncCanvas(null);
        // RGB332 with red in the low three bits, green in the next three and blue in the top two.
        // Each field is scaled to 0–255.
        assertEquals(0xff0000, c.pixelToColor(0x07));
        assertEquals(0x00ff00, c.pixelToColor(0x38));
        assertEquals(0x0000ff, c.pixelToColor(0xc0));
        assertEquals(0xffffff, c.pixelToColor(0xff));
        // 0x49 = 01 001 001: blue, green and red are each 1. Red and green, 1 of 7, scale to 36;
        // blue, 1 of 3, scales to 85.
        assertEquals((36 << 16) + (36 << 8) + 85, c.pixelToColor(0x49));
    }
}
