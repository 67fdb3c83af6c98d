/*
 * Runs the xcli file from the working folder as a child process with a temporary home of its own,
 * passed to the JVM through JAVA_OPTS, so each Launcher has separate settings, certificates and
 * saved systems. run waits for the child and returns its exit code and merged output. terminal
 * starts the child under script(1) so that it sees a real terminal, and lets a test wait for text
 * and type keys. The StorageSystem server is started once and shared by every test in the JVM.
 */
package com.obtaren.xcli;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.StorageSystem;

/**
 * Runs the ./xcli launcher in a child JVM with a user home of its own, as a user would, and
 * starts the stand-in storage system once for all tests.
 */
public class Launcher
{
	/**
	 * These arguments log in to the shared StorageSystem, and login puts them before a command's
	 * own arguments.
	 */
	public static final String[] LOGIN = { "-m", StorageSystem.ADDRESS, "-u", StorageSystem.USER, "-p", StorageSystem.PASSWORD };

	private static StorageSystem standIn = null;

	public final File home;

	public static class Result
	{
		public final int exitCode;
		public final String output;

		Result(int exitCode, String output)
		{
			this.exitCode = exitCode;
			this.output = output;
		}

		@Override
		public String toString()
		{
			return "exit " + exitCode + ":\n" + output;
		}
	}

	public Launcher() throws IOException
	{
		home = Files.createTempDirectory("xcli-home").toFile();
	}

	public static synchronized StorageSystem standIn() throws Exception
	{
		if (standIn == null)
		{
			// The server's files are kept under target/standin-test, relative to the working
			// folder. The method is synchronized so that tests running in parallel start only one
			// server.
			standIn = new StorageSystem(new File("target/standin-test"));
			standIn.start();
		}
		return standIn;
	}

	/** A launcher whose user trusts the running stand-in. */
	public static Launcher trusting() throws Exception
	{
		Launcher launcher = new Launcher();
		// Imports the server's certificate into this home, so later logins get no certificate
		// prompt. A non-zero exit stops at once and reports the output.
		Result imported = launcher.run("-C", "import", "pem=" + standIn().getPem().getAbsolutePath(), "alias=standin");
		if (imported.exitCode != 0)
		{
			throw new IllegalStateException(imported.toString());
		}
		return launcher;
	}

	public File userFolder()
	{
		return new File(home, ".xiv/GUI12");
	}

	public static String[] login(String... args)
	{
		List<String> all = new ArrayList<String>(Arrays.asList(LOGIN));
		all.addAll(Arrays.asList(args));
		return all.toArray(new String[0]);
	}

	public Result run(String... args) throws Exception
	{
		return run(Collections.<String, String> emptyMap(), null, args);
	}

	public Result run(Map<String, String> env, String input, String... args) throws Exception
	{
		return runCommand(env, input, xcli(args));
	}

	/** Runs a command line with this user home and waits for its end. */
	public Result runCommand(Map<String, String> env, String input, String... command) throws Exception
	{
		Process process = start(env, command);
		// Closing stdin right after the input means a child that reads it gets end of input
		// instead of waiting.
		try (OutputStream in = process.getOutputStream())
		{
			if (input != null)
			{
				in.write(input.getBytes(StandardCharsets.UTF_8));
			}
		}
		// All output is read before waiting, so the child cannot block on a full pipe. This read
		// ends only when the child closes its output, and only then does the 120-second limit
		// start.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (!process.waitFor(120, TimeUnit.SECONDS))
		{
			process.destroyForcibly();
			throw new IllegalStateException("xcli did not end: " + output);
		}
		return new Result(process.exitValue(), output);
	}

	/** The command line that runs ./xcli with these arguments. */
	public static String[] xcli(String... args)
	{
		List<String> command = new ArrayList<String>();
		command.add(new File("xcli").getAbsolutePath());
		command.addAll(Arrays.asList(args));
		return command.toArray(new String[0]);
	}

	/** Starts a command line with this user home as home and working folder, stdout and stderr merged. */
	public Process start(Map<String, String> env, String... command) throws IOException
	{
		// The home is also the working folder, so relative files, such as logs fetched without -o,
		// land there.
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).directory(home);
		// Credentials and a config file set in the surrounding environment would change logins and
		// saved systems, so they are cleared first. The test's own env is added after, and it may
		// set them again.
		builder.environment().remove("XIV_XCLIUSER");
		builder.environment().remove("XIV_XCLIPASSWORD");
		builder.environment().remove("XCLI_CONFIG_FILE");
		builder.environment().put("JAVA_OPTS", "-Duser.home=" + home.getAbsolutePath());
		builder.environment().putAll(env);
		return builder.start();
	}

	/** A new self-signed certificate, written as PEM into the folder. */
	public static File newCertificate(File folder, String name) throws Exception
	{
		File store = new File(folder, name + ".p12");
		File pem = new File(folder, name + ".pem");
		store.delete();
		String keytool = System.getProperty("java.home") + "/bin/keytool";
		// keytool makes an RSA key pair in a PKCS12 store and then exports its certificate as PEM.
		// The output of each step is drained before waiting.
		for (String[] command : new String[][] {
				{ keytool, "-genkeypair", "-alias", name, "-keyalg", "RSA", "-dname", "CN=" + name, "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret" },
				{ keytool, "-exportcert", "-rfc", "-alias", name, "-keystore", store.getPath(), "-storepass", "secret", "-file", pem.getPath() } })
		{
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			process.getInputStream().readAllBytes();
			process.waitFor();
		}
		return pem;
	}

	/** Starts ./xcli on a terminal of its own, made by script(1). */
	public Terminal terminal(Map<String, String> env, String... args) throws IOException
	{
		StringBuilder line = new StringBuilder();
		for (String arg : xcli(args))
		{
			// Each argument is single-quoted for the shell that script(1) runs, and an inner quote
			// becomes '\''. For example, it's becomes 'it'\''s'.
			line.append(" '").append(arg.replace("'", "'\\''")).append("'");
		}
		// -q hides script's own messages, -f flushes at each write, -e returns the child's exit
		// code, and the transcript is thrown away into /dev/null.
		return new Terminal(start(env, "script", "-qfec", line.toString(), "/dev/null"));
	}

	/** A program on a terminal, read and typed into as a user would. */
	public static class Terminal implements AutoCloseable
	{
		private final Process process;
		/**
		 * A StringBuffer is used because the reader thread appends while the test thread searches.
		 */
		private final StringBuffer output = new StringBuffer();
		/**
		 * Holds the index just past the last matched text. waitFor searches only after it, so a
		 * prompt that repeats must be shown again before it matches.
		 */
		private int seen = 0;

		Terminal(Process process)
		{
			this.process = process;
			Thread reader = new Thread(() -> {
				try
				{
					byte[] buffer = new byte[4096];
					for (int length; (length = process.getInputStream().read(buffer)) > 0;)
					{
						output.append(new String(buffer, 0, length, StandardCharsets.UTF_8));
					}
				}
				catch (IOException e)
				{
					// the program ended
				}
			});
			// The thread is a daemon so that a reader still blocked cannot keep the test JVM
			// alive.
			reader.setDaemon(true);
			reader.start();
		}

		/** Waits until the text is shown and returns what was shown up to its end. */
		public String waitFor(String text) throws Exception
		{
			long deadline = System.currentTimeMillis() + 60000;
			while (System.currentTimeMillis() < deadline)
			{
				// For example, with seen at 0 and output abc>>, waiting for >> returns abc>> and
				// moves seen to 5.
				int at = output.indexOf(text, seen);
				if (at >= 0)
				{
					String shown = output.substring(seen, at + text.length());
					seen = at + text.length();
					return shown;
				}
				Thread.sleep(100);
			}
			throw new AssertionError("\"" + text + "\" not shown after: " + output.substring(seen));
		}

		public void type(String keys) throws IOException
		{
			process.getOutputStream().write(keys.getBytes(StandardCharsets.UTF_8));
			process.getOutputStream().flush();
		}

		public int exitCode() throws Exception
		{
			if (!process.waitFor(60, TimeUnit.SECONDS))
			{
				throw new AssertionError("did not end: " + output.substring(seen));
			}
			return process.exitValue();
		}

		@Override
		public void close()
		{
			// Kills the child even if it has already ended, so a failed assertion leaves no
			// terminal running.
			process.destroyForcibly();
		}
	}
}
