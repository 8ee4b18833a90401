package emu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A real VNC server for the tests: TigerVNC's Xvnc on a display of this machine, listening on
 * loopback only, with a VNC password or none; X clients (xsetroot, xdotool, xev) run on it.
 */
public final class Xvnc {
    public final int display;
    public final int port;
    private final Process server;
    private final List<Process> clients = new ArrayList<Process>();

    public Xvnc(int display, String password) throws Exception {
        this.display = display;
        // Display 11 listens on 5911.
        this.port = 5900 + display;
        List<String> command = new ArrayList<String>(Arrays.asList("Xvnc", ":" + display, "-rfbport", String.valueOf(port),
                "-localhost", "-geometry", "400x300", "-depth", "24", "-BlacklistThreshold", "1000"));
        if (password == null) {
            command.addAll(Arrays.asList("-SecurityTypes", "None"));
        } else {
            File file = File.createTempFile("vncpasswd", "");
            file.deleteOnExit();
            // vncpasswd -f reads the password on stdin and writes the password file to stdout.
            Process p = new ProcessBuilder("vncpasswd", "-f").redirectOutput(file).start();
            p.getOutputStream().write((password + "\n").getBytes(StandardCharsets.US_ASCII));
            p.getOutputStream().close();
            p.waitFor();
            command.addAll(Arrays.asList("-SecurityTypes", "VncAuth", "-PasswordFile", file.getPath()));
        }
        server = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File("target/xvnc-" + display + ".log")).start();
        long end = System.currentTimeMillis() + 15000;
        // Polls until the port accepts a connection, up to 15 s; a server that has exited fails at
        // once.
        while (true) {
            if (!server.isAlive()) throw new IllegalStateException("Xvnc :" + display + " did not start, see its log in target/");
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException notYet) {
                if (System.currentTimeMillis() > end) throw notYet;
                Thread.sleep(100);
            }
        }
        // No autorepeat: each held key gives exactly one press, which the press and release counts
        // rely on.
        run("xset", "r", "off");
    }

    private ProcessBuilder onDisplay(String... command) {
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.environment().put("DISPLAY", ":" + display);
        return pb;
    }

    /** Runs an X client on this display to its end and returns what it printed. */
    public String run(String... command) throws Exception {
        Process p = onDisplay(command).redirectErrorStream(true).start();
        InputStream in = p.getInputStream();
        String out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    /** Starts an X client on this display that runs until stop(); its output goes to the file. */
    public void spawn(File output, String... command) throws Exception {
        clients.add(onDisplay(command).redirectErrorStream(true).redirectOutput(output).start());
    }

    public int[] pointer() throws Exception {
        // Output starts "x:3 y:2 ...", so splitting on spaces and colons puts x at index 1 and y
        // at index 3.
        String[] parts = run("xdotool", "getmouselocation").split("[ :]");
        return new int[] {Integer.parseInt(parts[1]), Integer.parseInt(parts[3])};
    }

    public void stop() {
        for (Process p : clients) p.destroy();
        server.destroy();
    }
}
