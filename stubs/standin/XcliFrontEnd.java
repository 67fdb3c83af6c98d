/*
 * Stand-in for the front-end process that runs xcliConnect (it is not part of the code). It
 * listens on a local port, starts "xcliConnect <port> [options]" in a child JVM, and relays this
 * terminal both ways over xcliConnect's socket protocol: messages in chunks of up to 511 bytes (a
 * full chunk carries a flag byte 1 when more follow, an empty message is one zero byte), each
 * answered by "OK". Op codes from xcliConnect: 0 exit, 1 prompt, 2 read a command, 3 print,
 * 4/5 completion on/off, 6/7 history on/off, 8 read a password, 9 read an answer. Op codes to it:
 * 1 the line read, 2 all commands, 3 argument names, 4 argument values (Tab asks for these).
 *
 * Start: XCLI_MAIN=standin.XcliFrontEnd ./xcli [-m <address>] [-u <user>] [-p <password>]
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jline.Completor;
import jline.ConsoleReader;

public class XcliFrontEnd implements Completor
{
	private static final int BUFSIZE = 511;

	private final InputStream in;
	private final OutputStream out;
	private final ConsoleReader reader = new ConsoleReader();
	private boolean completion = false;

	public static void main(String[] args) throws Exception
	{
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), "com.obtaren.xcli.xcliConnect", Integer.toString(server.getLocalPort())));
		command.addAll(Arrays.asList(args));
		Process xcliConnect = new ProcessBuilder(command).inheritIO().start();
		try (Socket socket = server.accept())
		{
			new XcliFrontEnd(socket).relay();
		}
		catch (IOException e)
		{
			// xcliConnect went away
		}
		System.exit(xcliConnect.waitFor());
	}

	private XcliFrontEnd(Socket socket) throws IOException
	{
		in = socket.getInputStream();
		out = socket.getOutputStream();
		reader.addCompletor(this);
	}

	private void relay() throws IOException
	{
		String prompt = "";
		while (true)
		{
			String op = receive();
			switch (op)
			{
			case "0":
				return;
			case "1":
				prompt = receive();
				break;
			case "2":
				answer(reader.readLine(prompt));
				break;
			case "3":
				System.out.print(receive());
				System.out.flush();
				break;
			case "4":
			case "5":
				completion = op.equals("4");
				break;
			case "6":
			case "7":
				reader.setUseHistory(op.equals("6"));
				break;
			case "8":
				answer(reader.readLine(receive(), '*'));
				break;
			case "9":
				answer(reader.readLine(receive()));
				break;
			}
		}
	}

	/** Hands a line read from the terminal to xcliConnect; end of input ends the session. */
	private void answer(String line) throws IOException
	{
		if (line == null)
		{
			throw new IOException("end of input");
		}
		send("1");
		send(line);
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public int complete(String buffer, int cursor, List candidates)
	{
		String typed = buffer.substring(0, cursor);
		if (!completion)
		{
			return -1;
		}
		try
		{
			String word = typed.substring(typed.lastIndexOf(' ') + 1);
			String[] found;
			if (typed.indexOf(' ') < 0)
			{
				send("2");
				found = receive().split(",");
			}
			else
			{
				String commandName = typed.substring(0, typed.indexOf(' '));
				int equals = word.indexOf('=');
				if (equals < 0)
				{
					send("3");
					send(typed);
					send(commandName);
					send(word);
				}
				else
				{
					send("4");
					send(typed);
					send(commandName);
					send(word.substring(0, equals));
					word = word.substring(equals + 1);
					send(word);
				}
				found = receive().equals("0") ? new String[0] : receive().split(",");
			}
			for (String candidate : found)
			{
				if (!candidate.isEmpty() && candidate.startsWith(word))
				{
					candidates.add(candidate);
				}
			}
			if (candidates.size() == 1 && typed.indexOf(' ') < 0)
			{
				candidates.set(0, candidates.get(0) + " ");
			}
			return candidates.isEmpty() ? -1 : cursor - word.length();
		}
		catch (IOException e)
		{
			return -1;
		}
	}

	/** Sends one message and waits for its "OK". */
	private void send(String message) throws IOException
	{
		byte[] bytes = message.getBytes();
		if (bytes.length == 0)
		{
			out.write(0);
		}
		for (int i = 0; i < bytes.length; i += BUFSIZE)
		{
			int length = Math.min(BUFSIZE, bytes.length - i);
			byte[] chunk = Arrays.copyOfRange(bytes, i, i + length + (bytes.length - i > BUFSIZE ? 1 : 0));
			if (length < chunk.length)
			{
				chunk[BUFSIZE] = 1;
			}
			out.write(chunk);
		}
		out.flush();
		if (!read().equals("OK"))
		{
			throw new IOException("xcliConnect did not take the message");
		}
	}

	/** Reads one message and answers "OK". */
	private String receive() throws IOException
	{
		String message = read();
		byte[] ok = "OK".getBytes();
		out.write(ok);
		out.flush();
		return message;
	}

	private String read() throws IOException
	{
		StringBuilder message = new StringBuilder();
		byte[] chunk = new byte[BUFSIZE + 1];
		int length;
		do
		{
			length = in.read(chunk);
			if (length < 0)
			{
				throw new IOException("xcliConnect closed the connection");
			}
			if (message.length() == 0 && length == 1 && chunk[0] == 0)
			{
				return "";
			}
			for (int i = 0; i < Math.min(length, BUFSIZE); i++)
			{
				message.append((char) chunk[i]);
			}
		}
		while (length == BUFSIZE + 1 && chunk[BUFSIZE] == 1);
		return message.toString();
	}
}
