/*
 * Stand-in for the storage system that xcli manages (none can be had here). A plain TLS server on
 * 127.0.0.1:7778 with its own self-signed certificate, made by keytool at its first start and
 * written out as <folder>/standin.pem. It serves a thread per connection and many commands per
 * connection, and answers each request from the users and volumes it keeps in memory:
 * version_get, user_authenticate, help, config_get, command_complete_syntax, argument_list,
 * system_logs_get_file_fragment (the files of <folder>/logs, where it writes events.log),
 * shutdown (it closes after the reply) and vol_create, vol_list, vol_delete. Its one user is
 * admin, password adminadmin.
 *
 * Start: java -cp target/classes:$(cat target/classpath.txt) standin.StorageSystem [folder]
 */
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StorageSystem
{
	public static final String ADDRESS = "127.0.0.1";
	public static final int PORT = 7778;
	public static final String USER = "admin";
	public static final String PASSWORD = "adminadmin";
	private static final String STORE_PASSWORD = "standin";
	private static final String SYSTEM_NAME = "standin";
	private static final String VERSION = "12.0.0";

	/** name, syntax, fields, category, description */
	private static final String[][] COMMANDS = {
			{ "argument_list", "argument_list command=<Command> argument=<Argument>", "", "system", "Lists the values an argument can take." },
			{ "command_complete_syntax", "command_complete_syntax command=<Command> [arguments=<Arguments>]", "name", "system", "Lists the arguments of a command that are not given yet." },
			{ "config_get", "config_get [name=<Name>]", "name  value", "system", "Shows the configuration of the system." },
			{ "help", "help [command=<Command>]", "name  syntax  fields  access_control  category  description", "system", "Lists the commands." },
			{ "shutdown", "shutdown [emergency=<yes|no>]", "", "system", "Shuts the system down." },
			{ "system_logs_get_file_fragment", "system_logs_get_file_fragment beg=<Offset> size=<Bytes> file=<File>", "file_size  fragment", "system", "Reads a part of a log file." },
			{ "user_authenticate", "user_authenticate [event=<yes|no>]", "", "access", "Checks the user and password." },
			{ "version_get", "version_get", "system_version", "system", "Shows the version of the system." },
			{ "vol_create", "vol_create vol=<Name> size=<GB>", "", "volume", "Creates a volume." },
			{ "vol_delete", "vol_delete vol=<Name>", "", "volume", "Deletes a volume." },
			{ "vol_list", "vol_list [vol=<Name>]", "name  size  creator", "volume", "Lists the volumes." } };

	private static final String[] HELP_FIELDS = { "name", "syntax", "fields", "access_control", "category", "description" };
	private static final String[] VOLUME_FIELDS = { "name", "size", "creator" };
	private static final String[] VOLUME_NAMES = { "Name", "Size (GB)", "Creator" };

	private final Map<String, String> users = new TreeMap<String, String>();
	private final Map<String, String[]> volumes = new TreeMap<String, String[]>();
	private final File folder;
	private final SSLServerSocket serverSocket;
	private int nextVolumeId = 1;
	private final AtomicInteger connections = new AtomicInteger();
	private volatile boolean shutDown = false;

	public static void main(String[] args) throws Exception
	{
		StorageSystem system = new StorageSystem(new File(args.length > 0 ? args[0] : "target/standin"));
		System.out.println("Stand-in storage system on " + ADDRESS + ":" + PORT + ", user " + USER + ", password " + PASSWORD);
		System.out.println("Its certificate: " + system.getPem().getAbsolutePath());
		system.serve();
	}

	public StorageSystem(File folder) throws Exception
	{
		this.folder = folder;
		users.put(USER, PASSWORD);
		new File(folder, "logs").mkdirs();
		File keyStore = new File(folder, "standin.p12");
		if (!keyStore.exists())
		{
			keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + SYSTEM_NAME + ", O=xcli stand-in",
					"-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", STORE_PASSWORD);
			keytool("-exportcert", "-rfc", "-alias", "standin", "-keystore", keyStore.getPath(), "-storepass", STORE_PASSWORD, "-file", getPem().getPath());
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore))
		{
			store.load(in, STORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, STORE_PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		serverSocket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(PORT, 50, InetAddress.getByName(ADDRESS));
	}

	private static void keytool(String... args) throws Exception
	{
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		process.getInputStream().readAllBytes();
		if (process.waitFor() != 0)
		{
			throw new IOException("keytool failed: " + command);
		}
	}

	public File getPem()
	{
		return new File(folder, "standin.pem");
	}

	/** Serves on a background thread. */
	public void start()
	{
		Thread thread = new Thread(this::serve, "standin");
		thread.setDaemon(true);
		thread.start();
	}

	public void serve()
	{
		while (!serverSocket.isClosed())
		{
			try
			{
				Socket connection = serverSocket.accept();
				connections.incrementAndGet();
				Thread thread = new Thread(() -> handle(connection), "standin-connection");
				thread.setDaemon(true);
				thread.start();
			}
			catch (IOException e)
			{
				// closed, or a failed handshake of one client
			}
		}
	}

	/** How many connections it has accepted. */
	public int getConnections()
	{
		return connections.get();
	}

	private void handle(Socket connection)
	{
		try (Socket socket = connection)
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			OutputStream out = socket.getOutputStream();
			for (String line = in.readLine(); line != null && !serverSocket.isClosed(); line = in.readLine())
			{
				if (line.trim().isEmpty())
				{
					continue;
				}
				out.write(answer(line).getBytes(StandardCharsets.UTF_8));
				out.flush();
				if (shutDown)
				{
					// after the reply to shutdown: accept no more, and answer no more on open connections
					serverSocket.close();
					break;
				}
			}
		}
		catch (IOException e)
		{
			// the client went away
		}
	}

	/** The reply to one request line. */
	synchronized String answer(String request)
	{
		Map<String, String> options = new LinkedHashMap<String, String>();
		Map<String, String> arguments = new LinkedHashMap<String, String>();
		String command;
		try
		{
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
			command = root.getAttribute("type");
			collect(root.getElementsByTagName("option"), options);
			collect(root.getElementsByTagName("argument"), arguments);
		}
		catch (Exception e)
		{
			return new Reply().error("ILLEGAL_VALUE", "The request is not valid XML.").toString();
		}
		logEvent(options.get("user") + " " + command + " " + arguments);
		if (!command.equals("version_get"))
		{
			String password = users.get(options.get("user"));
			if (password == null)
			{
				return new Reply().error("USER_NAME_DOES_NOT_EXIST", "User name does not exist.").toString();
			}
			if (!password.equals(options.get("password")))
			{
				return new Reply().error("INCORRECT_PASSWORD", "Password is incorrect.").toString();
			}
		}
		String[] spec = find(command);
		if (spec == null)
		{
			return new Reply().error("UNRECOGNIZED_COMMAND", "Command '" + command + "' does not exist.").toString();
		}
		String legal = options.get("legal-commands");
		if (legal != null && !Arrays.asList(legal.split(",")).contains(command))
		{
			return new Reply().error("OPERATION_FORBIDDEN_FOR_USER_CATEGORY", "Operation is not allowed for this client.").toString();
		}
		List<String> known = Arrays.asList(argumentNames(spec[1]));
		for (String name : arguments.keySet())
		{
			if (!known.contains(name))
			{
				return new Reply().error("ILLEGAL_VALUE", "Argument '" + name + "' is not valid for " + command + ".").toString();
			}
		}
		for (String name : argumentNames(spec[1]))
		{
			if (!spec[1].contains("[" + name + "=") && !arguments.containsKey(name))
			{
				return new Reply().error("MISSING_ARGUMENTS", "Missing argument " + name + ".").toString();
			}
		}
		return run(command, arguments, options).toString();
	}

	private Reply run(String command, Map<String, String> arguments, Map<String, String> options)
	{
		boolean sure = "yes".equals(options.get("i-am-sure"));
		String fields = options.get("fields");
		switch (command)
		{
		case "version_get":
			return new Reply().table("system", new String[] { "system_version" }, new String[] { "Version" }, new ArrayList<String[]>(Arrays.asList(new String[][] { { VERSION } })), fields, null);
		case "config_get":
			List<String[]> config = new ArrayList<String[]>();
			config.add(new String[] { "system_name", SYSTEM_NAME });
			config.add(new String[] { "system_version", VERSION });
			config.removeIf(row -> arguments.containsKey("name") && !row[0].equals(arguments.get("name")));
			return new Reply().table("config_parameter", new String[] { "name", "value" }, new String[] { "Name", "Value" }, config, fields, "No such parameter");
		case "help":
			List<String[]> help = new ArrayList<String[]>();
			for (String[] spec : COMMANDS)
			{
				if (!arguments.containsKey("command") || spec[0].equals(arguments.get("command")))
				{
					boolean changes = spec[0].equals("vol_create") || spec[0].equals("vol_delete") || spec[0].equals("shutdown");
					help.add(new String[] { spec[0], spec[1], spec[2], changes ? "storageadmin" : "storageadmin,readonly", spec[3], spec[4] });
				}
			}
			return new Reply().table("command", HELP_FIELDS, new String[] { "Name", "Syntax", "Fields", "Access", "Category", "Description" }, help, fields, "No such command");
		case "command_complete_syntax":
			String[] target = find(arguments.get("command"));
			if (target == null)
			{
				return new Reply().error("ILLEGAL_VALUE", "Command '" + arguments.get("command") + "' does not exist.");
			}
			List<String> given = Arrays.asList(arguments.getOrDefault("arguments", "").split(","));
			List<String[]> open = new ArrayList<String[]>();
			for (String name : argumentNames(target[1]))
			{
				if (!given.contains(name))
				{
					open.add(new String[] { name });
				}
			}
			return new Reply().table("argument", new String[] { "name" }, new String[] { "Name" }, open, fields, "No more arguments");
		case "argument_list":
			return argumentList(arguments.get("command"), arguments.get("argument"));
		case "system_logs_get_file_fragment":
			return fileFragment(arguments.get("file"), arguments.get("beg"), arguments.get("size"));
		case "shutdown":
			if (!sure)
			{
				return new Reply().warning("ARE_YOU_SURE_YOU_WANT_TO_SHUT_DOWN", "Are you sure you want to shut the system down?");
			}
			shutDown = true;
			return new Reply();
		case "user_authenticate":
			return new Reply();
		case "vol_create":
			String name = arguments.get("vol");
			if (!name.matches("[A-Za-z0-9_.-]{1,63}"))
			{
				return new Reply().error("VOLUME_BAD_NAME", "Volume name '" + name + "' is not valid.");
			}
			if (volumes.containsKey(name))
			{
				return new Reply().error("VOLUME_EXISTS", "Volume name already exists.");
			}
			if (!arguments.get("size").matches("[1-9][0-9]{0,6}"))
			{
				return new Reply().error("ILLEGAL_VALUE", "Size must be a whole number of GB.");
			}
			volumes.put(name, new String[] { Integer.toString(nextVolumeId++), name, arguments.get("size"), options.get("user") });
			return new Reply();
		case "vol_delete":
			if (!volumes.containsKey(arguments.get("vol")))
			{
				return new Reply().error("VOLUME_BAD_NAME", "Volume name does not exist.");
			}
			if (!sure)
			{
				return new Reply().warning("ARE_YOU_SURE_YOU_WANT_TO_DELETE_VOLUME", "Are you sure you want to delete volume " + arguments.get("vol") + "?");
			}
			volumes.remove(arguments.get("vol"));
			return new Reply();
		default: // vol_list
			if (arguments.containsKey("vol") && !volumes.containsKey(arguments.get("vol")))
			{
				return new Reply().error("VOLUME_BAD_NAME", "Volume name does not exist.");
			}
			List<String[]> list = new ArrayList<String[]>();
			for (String[] volume : volumes.values())
			{
				if (!arguments.containsKey("vol") || volume[1].equals(arguments.get("vol")))
				{
					list.add(volume);
				}
			}
			return new Reply().table("volume", VOLUME_FIELDS, VOLUME_NAMES, list, fields, "No volumes are defined");
		}
	}

	/** The values of an argument whose syntax lists them, as in event=<yes|no>. */
	private Reply argumentList(String command, String argument)
	{
		String[] spec = find(command);
		if (spec == null)
		{
			return new Reply().error("ILLEGAL_VALUE", "Command '" + command + "' does not exist.");
		}
		StringBuilder values = new StringBuilder();
		int at = spec[1].indexOf(argument + "=<");
		if (at >= 0 && (at == 0 || !Character.isLetterOrDigit(spec[1].charAt(at - 1))))
		{
			String placeholder = spec[1].substring(at + argument.length() + 2, spec[1].indexOf('>', at));
			if (placeholder.contains("|"))
			{
				values.append("<values>\n");
				for (String value : placeholder.split("\\|"))
				{
					values.append(Reply.leaf("value", value));
				}
				values.append("</values>\n");
			}
		}
		return new Reply().returned("<command>\n<argument name=\"" + Reply.escape(argument) + "\">\n" + values + "</argument>\n</command>\n");
	}

	private Reply fileFragment(String file, String beg, String size)
	{
		File log = new File(new File(folder, "logs"), file);
		if (file.contains("/") || file.contains("\\") || !log.isFile())
		{
			return new Reply().error("ILLEGAL_VALUE", "File '" + file + "' does not exist.");
		}
		if (!beg.matches("[0-9]{1,9}") || !size.matches("[0-9]{1,9}"))
		{
			return new Reply().error("ILLEGAL_VALUE", "beg and size must be numbers.");
		}
		try (RandomAccessFile in = new RandomAccessFile(log, "r"))
		{
			long length = in.length();
			long from = Math.min(Long.parseLong(beg), length);
			byte[] data = new byte[(int) Math.min(Long.parseLong(size), length - from)];
			in.seek(from);
			in.readFully(data);
			StringBuilder hex = new StringBuilder();
			for (byte b : data)
			{
				hex.append(String.format("%02x", b & 0xff));
			}
			return new Reply().returned(Reply.leaf("file_size", Long.toString(length)) + Reply.leaf("fragment", hex.toString()));
		}
		catch (IOException e)
		{
			return new Reply().error("ILLEGAL_VALUE", "File '" + file + "' can't be read.");
		}
	}

	private void logEvent(String event)
	{
		try (FileWriter out = new FileWriter(new File(new File(folder, "logs"), "events.log"), true))
		{
			out.write(new java.util.Date() + " " + event + "\n");
		}
		catch (IOException e)
		{
			// the log is not needed to answer
		}
	}

	private static String[] find(String command)
	{
		for (String[] spec : COMMANDS)
		{
			if (spec[0].equals(command))
			{
				return spec;
			}
		}
		return null;
	}

	/** The argument names of a syntax: the word before each '='. */
	private static String[] argumentNames(String syntax)
	{
		List<String> names = new ArrayList<String>();
		String[] parts = syntax.split("=");
		for (int i = 0; i < parts.length - 1; i++)
		{
			String[] words = parts[i].split(" ");
			names.add(words[words.length - 1].replace("[", ""));
		}
		return names.toArray(new String[0]);
	}

	private static void collect(NodeList elements, Map<String, String> into)
	{
		for (int i = 0; i < elements.getLength(); i++)
		{
			Element element = (Element) elements.item(i);
			into.put(element.getAttribute("name"), element.getAttribute("value"));
		}
	}

	/** One reply, written an element a line. */
	private static class Reply
	{
		private String code = "SUCCESS";
		private int status = 0;
		private String statusStr = "Command completed successfully";
		private boolean warning = false;
		private String header = "";
		private String emptyMessage = null;
		private String returned = null;

		Reply error(String code, String text)
		{
			this.code = code;
			status = 1;
			statusStr = text;
			return this;
		}

		Reply warning(String code, String question)
		{
			warning = true;
			return error(code, question);
		}

		Reply returned(String body)
		{
			returned = body;
			return this;
		}

		/**
		 * A table with the requested fields (all when none are requested). A row holds the values
		 * of allFields, after its id when it has one more value than there are fields.
		 */
		Reply table(String rowTag, String[] allFields, String[] displayNames, List<String[]> rows, String fields, String empty)
		{
			List<String> wanted = fields == null ? Arrays.asList(allFields) : Arrays.asList(fields.split(","));
			StringBuilder columns = new StringBuilder();
			for (String field : wanted)
			{
				int index = Arrays.asList(allFields).indexOf(field);
				if (index < 0)
				{
					return error("ILLEGAL_VALUE", "Field '" + field + "' does not exist.");
				}
				columns.append("<column>\n").append(leaf("field", field)).append(leaf("name", displayNames[index])).append("</column>\n");
			}
			header = "<header>\n" + columns + "</header>\n";
			emptyMessage = empty;
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < rows.size(); i++)
			{
				String[] row = rows.get(i);
				int offset = row.length - allFields.length;
				body.append("<").append(rowTag).append(" id=\"").append(offset > 0 ? row[0] : Integer.toString(i + 1)).append("\">\n");
				for (String field : wanted)
				{
					body.append(leaf(field, row[offset + Arrays.asList(allFields).indexOf(field)]));
				}
				body.append("</").append(rowTag).append(">\n");
			}
			returned = body.toString();
			return this;
		}

		static String leaf(String tag, String value)
		{
			return "<" + tag + " value=\"" + escape(value) + "\"/>\n";
		}

		static String escape(String value)
		{
			return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		}

		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder("<command id=\"1\">\n<administrator>\n<command id=\"1\">\n");
			if (status == 0)
			{
				sb.append(header);
			}
			sb.append(leaf("code", code)).append(leaf("status", Integer.toString(status))).append(leaf("status_str", statusStr));
			if (warning)
			{
				sb.append(leaf("warning", "yes"));
			}
			if (status == 0 && emptyMessage != null)
			{
				sb.append(leaf("empty_table_message", emptyMessage));
			}
			if (status == 0 && returned != null)
			{
				sb.append("<return>\n").append(returned).append("</return>\n");
			}
			return sb.append("</command>\n</administrator>\n<aserver status=\"DELIVERY_SUCCESSFUL\"/>\n</command>\n").toString();
		}
	}
}
