/*
 * Connects the VNC viewer through a RelayServer running in this JVM to an Xvnc server on display
 * 13. The relay knows one proxy user, phone with password pocket, and one destination, desk. desk
 * is mapped to port 5913, the usual VNC port of 5900 plus the display number. Setting the HTTP
 * proxy properties before the viewer starts sends its proxied connection to the port the relay
 * reports. The tests check a full session through the relay, and that an unknown destination or a
 * wrong password is refused.
 */
package com.mibetix.ActiveViewer;

import static emu.Emulator.*;
import static org.junit.Assert.*;

import java.util.Collections;
import java.util.Map;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import emu.Xvnc;
import relay.RelayServer;

/**
 * The viewer with "Use proxy": through the relay stand-in (reached as relay.example:5980 by the
 * JVM's HTTP proxy setting) to a real VNC server.
 */
public class RelayTest {
    static Xvnc server;
    static RelayServer relay;

    @BeforeClass
    public static void startServerRelayAndViewer() throws Exception {
        server = new Xvnc(13, null);
        relay = new RelayServer(0, Collections.singletonMap("phone", "pocket"), Collections.singletonMap("desk", "127.0.0.1:5913"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(relay.port()));
        start("com.mibetix.ActiveViewer.VNCViewer");
    }

    @AfterClass
    public static void stop() {
        relay.stop();
        server.stop();
    }

    static void connect(String destination, String password) throws Exception {
        ConnectionForm form = waitForScreen(ConnectionForm.class, 5000);
        onEventThread(() -> {
            form.usernameField.setString(destination);
            form.proxyUsernameField.setString("phone");
            form.proxyPasswordField.setString(password);
            form.passwordField.setString("");
            // Index 0 selects the proxy. The destination goes in the username field, and the VNC
            // password stays empty.
            form.useProxyChoice.setSelectedIndex(0, true);
        });
        command("Connect");
    }

    @Test
    public void throughTheRelayTheDesktopShowsAndInputArrives() throws Exception {
        server.run("xsetroot", "-solid", "#ffff00");
        connect("desk", "pocket");
        VncCanvas canvas = waitForScreen(VncCanvas.class, 5000);
        waitFor("the desktop", 15000, () -> {
            if (canvas.backBuffer == null) return false;
            int[] px = new int[1];
            canvas.backBuffer.getRGB(px, 0, 1, 5, 5, 1, 1);
            // Alpha is masked off before comparing with the yellow root colour.
            return (px[0] & 0xffffff) == 0xffff00;
        });
        for (int i = 0; i < 4; i++) action(Canvas.RIGHT);
        action(Canvas.FIRE);
        // Four RIGHT presses move the pointer four pixels, so Fire clicks at (4, 0).
        waitFor("the click", 10000, () -> server.pointer()[0] == 4 && server.pointer()[1] == 0);
        Map<?, ?> bridges = (Map<?, ?>) get(relay, "bridges");
        // Exactly one bridge is open between viewer and server while the session runs.
        assertEquals(1, bridges.size());

        // Kept before Disconnect, since the canvas lets go of its connection.
        RfbConnection connection = canvas.conn;
        command("Disconnect");
        waitForScreen(ConnectionForm.class, 5000);
        waitFor("the relay to close the bridge", 5000, () -> bridges.isEmpty());
        // the session's own end may close it too
        connection.endSession();
    }

    @Test
    public void anUnknownDestinationOrAWrongPasswordGiveAnErrorAndTheForm() throws Exception {
        // Both a destination the relay doesn't know and a wrong proxy password must end in an
        // alert that mentions refused.
        for (String[] attempt : new String[][] {{"elsewhere", "pocket"}, {"desk", "wrong"}}) {
            connect(attempt[0], attempt[1]);
            Alert alert = waitForScreen(Alert.class, 10000);
            assertTrue(alert.getString(), alert.getString().contains("refused"));
            display().commandAction(Alert.DISMISS_COMMAND, alert);
            waitForScreen(ConnectionForm.class, 5000);
        }
    }
}
