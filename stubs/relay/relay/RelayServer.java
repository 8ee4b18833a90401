package relay;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import com.mibetix.ActiveViewer.DesCbcCipher;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the vendor's relay (http://relay.example:5980/D), a server this project can't have.
 * Written from what the viewer's RelayClient, RemoteInputStream and RemoteOutputStream send and
 * read; nothing beyond the JDK and the viewer's own DesCbcCipher.
 *
 * Each POST on /D carries the account in clear (UTF), then an int length and a DES-CBC message
 * under the account's password: "connect", "send" or "close", then the destination (UTF); "send"
 * adds an int count and that many bytes. An unknown account, a wrong password or an unknown
 * destination gets 404. "connect" opens a TCP connection to the destination's VNC server, answers
 * the destination's name (UTF) and streams what the server sends, each piece an int length and a
 * DES-CBC message holding an int count and the bytes; "send" writes to that server, "close" ends
 * the bridge.
 *
 * Listens on loopback only. Usage:
 * java relay.RelayServer PORT ACCOUNT:PASSWORD[,...] NAME=HOST:PORT[,...]
 */
public class RelayServer
{
	private final HttpServer server;
	private final Map<String, String> passwords;
	private final Map<String, String> destinations;
	private final Map<String, Socket> bridges = new ConcurrentHashMap<String, Socket>();
	private final DesCbcCipher cipher = new DesCbcCipher();

	public RelayServer(int port, Map<String, String> passwords, Map<String, String> destinations) throws IOException
	{
		this.passwords = passwords;
		this.destinations = destinations;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/D", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
		for (Socket bridge : bridges.values())
			close(bridge);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		DataInputStream body = new DataInputStream(exchange.getRequestBody());
		String account = body.readUTF();
		byte[] sealed = new byte[body.readInt()];
		body.readFully(sealed);
		String password = passwords.get(account);
		DataInputStream message = null;
		String command = null;
		String destination = null;
		if (password != null)
		{
			try
			{
				message = new DataInputStream(new ByteArrayInputStream(cipher.decrypt(sealed, cipher.passwordToKey(password))));
				command = message.readUTF();
				destination = message.readUTF();
			}
			catch (IOException | RuntimeException wrongKey)
			{
				command = null;
			}
		}
		String target = destination == null ? null : destinations.get(destination);
		String key = account + " " + destination;
		if (target == null || command == null)
			answer(exchange, 404);
		else if (command.equals("connect"))
			connect(exchange, key, target, destination, password);
		else if (command.equals("send") && bridges.containsKey(key))
		{
			byte[] data = new byte[message.readInt()];
			message.readFully(data);
			bridges.get(key).getOutputStream().write(data);
			answer(exchange, 200);
		}
		else if (command.equals("close"))
		{
			Socket bridge = bridges.remove(key);
			if (bridge != null)
				close(bridge);
			answer(exchange, 200);
		}
		else
			answer(exchange, 404);
	}

	private void connect(HttpExchange exchange, String key, String target, String destination, String password) throws IOException
	{
		int colon = target.lastIndexOf(':');
		Socket vnc;
		try
		{
			vnc = new Socket(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)));
		}
		catch (IOException down)
		{
			answer(exchange, 404);
			return;
		}
		Socket old = bridges.put(key, vnc);
		if (old != null)
			close(old);
		exchange.sendResponseHeaders(200, 0);
		DataOutputStream out = new DataOutputStream(exchange.getResponseBody());
		try
		{
			out.writeUTF(destination);
			out.flush();
			InputStream in = vnc.getInputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) > 0)
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream piece = new DataOutputStream(bytes);
				piece.writeInt(count);
				piece.write(buffer, 0, count);
				byte[] sealed = cipher.encrypt(bytes.toByteArray(), cipher.passwordToKey(password));
				out.writeInt(sealed.length);
				out.write(sealed);
				out.flush();
			}
			out.writeInt(-1);
		}
		catch (IOException closed)
		{
			// the viewer or the server went away
		}
		finally
		{
			bridges.remove(key, vnc);
			close(vnc);
			exchange.close();
		}
	}

	private static void answer(HttpExchange exchange, int status) throws IOException
	{
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	private static void close(Socket socket)
	{
		try
		{
			socket.close();
		}
		catch (IOException ignored)
		{
			// already closed
		}
	}

	private static Map<String, String> pairs(String list, String separator)
	{
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : list.split(","))
		{
			int at = pair.indexOf(separator);
			map.put(pair.substring(0, at), pair.substring(at + 1));
		}
		return map;
	}

	public static void main(String[] args) throws IOException
	{
		RelayServer relay = new RelayServer(Integer.parseInt(args[0]), pairs(args[1], ":"), pairs(args[2], "="));
		System.out.println("relay listening on 127.0.0.1:" + relay.port());
	}
}
