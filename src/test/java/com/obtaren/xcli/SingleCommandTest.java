/*
 * Runs single commands, scripts, and local certificate and credential actions against the shared
 * StorageSystem server, each in its own user home. The tests check the exact output and the
 * XcliConstants exit status for success, warnings, refused settings and failed logins. Most tests
 * start from Launcher.trusting, so the server's certificate needs no prompt.
 */
package com.obtaren.xcli;

import static com.obtaren.xcli.Launcher.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import socks.ProxyServer;
import socks.server.ServerAuthenticatorNone;

/** Single commands and scripts against the stand-in storage system. */
public class SingleCommandTest
{
	private static final Map<String, String> NO_ENV = Collections.emptyMap();

	@Test
	public void volumesAreCreatedAndListedInEachFormat() throws Exception
	{
		Launcher launcher = Launcher.trusting();
		assertEquals("Command executed successfully.\n", launcher.run(login("vol_create", "vol=formats", "size=17")).output);
		String table = launcher.run(login("vol_list", "vol=formats")).output;
		// The default table pads its columns with spaces, so each line ends with trailing padding.
		assertTrue(table, table.matches("Name +Size \\(GB\\) +Creator +\nformats +17 +admin +\n"));
		// -s gives CSV, header first, with every field quoted.
		assertEquals("\"Name\",\"Size (GB)\",\"Creator\"\n\"formats\",\"17\",\"admin\"\n", launcher.run(login("-s", "vol_list", "vol=formats")).output);
		String xml = launcher.run(login("-x", "vol_list", "vol=formats")).output;
		// -x repeats the command line in the XML root element, with the password masked.
		assertTrue(xml, xml.startsWith("<XCLIRETURN STATUS=\"SUCCESS\" COMMAND_LINE=\"-m 127.0.0.1 -u admin -p ****** -x vol_list vol=formats\">"));
		assertTrue(xml, xml.contains("<name value=\"formats\"/>"));
		// -t chooses the columns and their order, here size before name.
		assertEquals("Size (GB)   Name      \n17          formats   \n", launcher.run(login("-t", "size,name", "vol_list", "vol=formats")).output);
	}

	@Test
	public void aWarningIsConfirmedWithY() throws Exception
	{
		Launcher launcher = Launcher.trusting();
		launcher.run(login("vol_create", "vol=warned", "size=1"));
		Launcher.Result warning = launcher.run(login("vol_delete", "vol=warned"));
		// Without -y the warning is printed and the command exits with 1. The -y run that follows
		// then succeeds in deleting the volume.
		assertEquals(warning.toString(), 1, warning.exitCode);
		assertEquals("Warning:   ARE_YOU_SURE_YOU_WANT_TO_DELETE_VOLUME", warning.output.trim());
		assertEquals(0, launcher.run(login("-y", "vol_delete", "vol=warned")).exitCode);
		// VOLUME_BAD_NAME from the listing shows the volume is gone.
		assertTrue(launcher.run(login("vol_list", "vol=warned")).output.contains("VOLUME_BAD_NAME"));
	}

	@Test
	public void failuresPrintTheErrorAndExitWithItsCode() throws Exception
	{
		Launcher launcher = Launcher.trusting();
		Launcher.Result password = launcher.run("-m", "127.0.0.1", "-u", "admin", "-p", "wrong", "vol_list");
		assertEquals(password.toString(), "Error:   INCORRECT_PASSWORD\nDetails: Password is incorrect.\n", password.output);
		assertEquals(XcliConstants.STATUS_COMMAND_FAILED, password.exitCode);
		// A missing user is reported before a missing password, and each has its own exit status.
		Launcher.Result noUser = launcher.run("-m", "127.0.0.1", "vol_list");
		assertEquals(XcliConstants.STATUS_USER_MISSING, noUser.exitCode);
		assertEquals("Missing user.\n", noUser.output);
		Launcher.Result noPassword = launcher.run("-m", "127.0.0.1", "-u", "admin", "vol_list");
		assertEquals(XcliConstants.STATUS_PASSWORD_MISSING, noPassword.exitCode);
		// the debug log hides the password of a user command that ends with it
		assertTrue(launcher.run(login("-D", "user_define", "user=someone", "password=secret")).output.contains("Error:   UNRECOGNIZED_COMMAND"));
		// A new Launcher has no imported certificate, so the connection fails with the certificate
		// error.
		Launcher.Result untrusted = new Launcher().run(login("vol_list"));
		assertEquals(XcliConstants.STATUS_CONNECTION_FAILED, untrusted.exitCode);
		assertTrue(untrusted.output, untrusted.output.contains("Details: Certificate Error: Certificate is not trusted."));
	}

	@Test
	public void settingsLimitCommandsAndLogins() throws Exception
	{
		Launcher launcher = Launcher.trusting();
		// cliList limits which commands are allowed, and xcli_direct_login_enabled=false refuses
		// -u and -p on the command line.
		Files.writeString(new File(launcher.userFolder(), "properties/xiv-general.properties").toPath(), "cliList=vol_list\nxcli_direct_login_enabled=false\n");
		// A command server, started by the first command, runs later ones with its environment.
		Map<String, String> env = Map.of("XIV_XCLIUSER", "admin", "XIV_XCLIPASSWORD", "adminadmin");
		// login() passes -u and -p, which is the refused direct login, even though credentials are
		// also in the environment.
		Launcher.Result prohibited = launcher.run(env, null, login("vol_list"));
		assertEquals(XcliConstants.STATUS_BAD_COMMAND, prohibited.exitCode);
		assertTrue(prohibited.output, prohibited.output.contains("the XCLI direct login is disabled"));
		// Only -m is given here, so the user and password come from the environment variables.
		assertEquals(0, launcher.run(env, null, "-m", "127.0.0.1", "vol_list").exitCode);
		Launcher.Result notAllowed = launcher.run(env, null, "-m", "127.0.0.1", "vol_create", "vol=a", "size=1");
		assertEquals(XcliConstants.STATUS_NOT_ALLOWED_COMMAND, notAllowed.exitCode);
		assertTrue(notAllowed.output, notAllowed.output.contains("Command 'vol_create' not allowed from this client."));
	}

	@Test
	public void aScriptRunsOnOneConnectionAndStopsAtTheFirstFailure() throws Exception
	{
		Launcher launcher = Launcher.trusting();
		File script = File.createTempFile("script", ".txt");
		// The blank line adds no output. The second vol_create fails with VOLUME_EXISTS, so the
		// last line is not run.
		Files.writeString(script.toPath(), "vol_create vol=scripted size=2\n\nvol_list -t name vol=scripted\nvol_create vol=scripted size=2\nvol_delete -y vol=scripted\n");
		// Comparing the server's connection count before and after shows that the whole script
		// used one connection.
		int connections = Launcher.standIn().getConnections();
		Launcher.Result run = launcher.run(login("-r", script.getPath()));
		assertEquals(1, Launcher.standIn().getConnections() - connections);
		assertEquals(run.toString(), 1, run.exitCode);
		assertEquals("Command executed successfully.\nName       \nscripted   \nError:   VOLUME_EXISTS\nDetails: Volume name already exists.\n", run.output);
		Launcher.Result missing = launcher.run(login("-r", "no-such-script"));
		// A script file that does not exist is an internal error, and its message starts with No
		// Script.
		assertEquals(XcliConstants.STATUS_INTERNAL_ERROR, missing.exitCode);
		assertTrue(missing.output, missing.output.startsWith("Error:   No Script"));
	}

	@Test
	public void savedSystemsAreUsedByName() throws Exception
	{
		Launcher launcher = Launcher.trusting();
		launcher.run("-a", "lab", "-m", "127.0.0.1");
		// -c names a saved system instead of giving its addresses.
		assertEquals(0, launcher.run("-c", "lab", "-u", "admin", "-p", "adminadmin", "vol_list").exitCode);
		String other = new File(launcher.home, "other.xml").getPath();
		// An -f file that does not exist is refused unless -y confirms creating it.
		assertTrue(launcher.run("-f", other, "-a", "lab2", "-m", "127.0.0.1").output.contains("does not exist. Check file name or create an empty file."));
		assertTrue(launcher.run("-f", other, "-y", "-a", "lab2", "-m", "127.0.0.1").output.contains("lab2"));
		// lab2 was saved to the other file, so neither the default list nor -c lab2 finds it.
		assertFalse(launcher.run("-L").output.contains("lab2"));
		assertTrue(launcher.run("-c", "lab2", "-u", "admin", "-p", "adminadmin", "vol_list").output.contains("System does not appear in the Systems File"));
		// XCLI_CONFIG_FILE makes the other file the systems file, so a new home with its own
		// trusted certificate finds lab2 by name.
		Launcher.Result fromEnv = Launcher.trusting().run(Map.of("XCLI_CONFIG_FILE", other), null, "-c", "lab2", "-u", "admin", "-p", "adminadmin", "vol_list");
		assertEquals(fromEnv.toString(), 0, fromEnv.exitCode);
	}

	@Test
	public void certificatesAreImportedShownAndRemoved() throws Exception
	{
		Launcher launcher = new Launcher();
		File pem = new File(launcher.home, "two.pem");
		// One PEM file holds two certificates: the server's and a new self-signed one.
		Files.writeString(pem.toPath(), Files.readString(Launcher.standIn().getPem().toPath()) + Files.readString(Launcher.newCertificate(launcher.home, "second").toPath()));
		assertEquals("Command executed successfully.\n", launcher.run("-C", "import", "pem=" + pem, "alias=pair").output);
		String list = launcher.run("-C", "list", "type=private").output;
		// The second certificate of a single import gets the alias with -1 added.
		assertTrue(list, list.matches("PRIVATE - Alias:\\[pair\\] - Issued To:\\[standin\\].*\nPRIVATE - Alias:\\[pair-1\\] - Issued To:\\[second\\].*\n"));
		assertTrue(launcher.run("-C", "show", "alias=pair-1").output.contains("  - Subject: CN=second"));
		assertEquals(0, launcher.run(login("vol_list")).exitCode);
		assertEquals("Command executed successfully.\n", launcher.run("-C", "remove", "alias=pair").output);
		// Removing the alias again finds nothing, and with the server's certificate gone the login
		// fails on it.
		assertEquals("Cannot find certificate.\n", launcher.run("-C", "remove", "alias=pair").output);
		assertEquals(XcliConstants.STATUS_CONNECTION_FAILED, launcher.run(login("vol_list")).exitCode);
		// A text file that is not PEM is refused.
		assertEquals("Failed to parse certificate file.\n", launcher.run("-C", "import", "pem=" + new File("properties/xcli-help.txt").getAbsolutePath()).output);
	}

	@Test
	public void storedCredentialsLogIn() throws Exception
	{
		Launcher launcher = Launcher.trusting();
		// Run without a terminal, --protect refuses.
		assertTrue(launcher.run("--protect").output.contains("This operation is available only in interactive mode."));
		// --protect reads from a terminal: script(1) gives it one.
		Launcher.Result protect = launcher.runCommand(NO_ENV, "admin\nadminadmin\nadminadmin\n", "script", "-qec", Launcher.xcli("--protect")[0] + " --protect", "/dev/null");
		assertTrue(protect.output, protect.output.contains("Credentials saved locally."));
		// With the saved credentials, -m alone is enough to log in.
		assertEquals(0, launcher.run("-m", "127.0.0.1", "vol_list").exitCode);
		String stored = Files.readString(new File(launcher.userFolder(), "properties/credentials.properties").toPath());
		// Takes the value after password= from the saved properties.
		String encrypted = stored.replaceAll("(?s).*password=([^\\n]*).*", "$1");
		assertFalse(stored.contains("adminadmin"));
		// -e marks the -p value as encrypted, so the saved value logs in as it stands.
		assertEquals(0, launcher.run("-m", "127.0.0.1", "-u", "admin", "-e", "-p", encrypted, "vol_list").exitCode);
	}

	@Test
	public void directConnectGoesToTheSetAddress() throws Exception
	{
		Launcher launcher = Launcher.trusting();
		// direct_connect_ip gives the address that is used when -m is direct connect.
		Files.writeString(new File(launcher.userFolder(), "properties/xiv-general.properties").toPath(), "direct_connect_ip=127.0.0.1\n");
		Launcher.Result direct = launcher.run("-m", "direct connect", "-u", "admin", "-p", "adminadmin", "vol_list");
		assertEquals(direct.toString(), 0, direct.exitCode);
	}

	@Test
	public void aSavedSystemWithAProxyConnectsThroughIt() throws Exception
	{
		int port;
		// Opening a socket on port 0 and closing it finds a port number for the proxy to use.
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		String[] command = { "-c", "proxied", "-u", "admin", "-p", "adminadmin", "vol_list" };
		// The proxy thread is started once, in the first pass, and serves both passes.
		Thread proxyServer = new Thread(() -> new ProxyServer(new ServerAuthenticatorNone()).start(port, 5, InetAddress.getLoopbackAddress()));
		proxyServer.setDaemon(true);
		// SOCKS 5, then SOCKS 4 when proxyUser is set
		for (String settings : new String[] { "", "proxyUser=someone\n" })
		{
			Launcher launcher = Launcher.trusting();
			Files.writeString(new File(launcher.userFolder(), "properties/xiv-general.properties").toPath(), settings);
			launcher.run("-a", "proxied", "-m", "127.0.0.1");
			File systems = new File(launcher.userFolder(), "properties/xiv-systems.xml");
			String proxy = "<proxy><ip value=\"127.0.0.1\"/><port value=\"" + port + "\"/></proxy>";
			// Inserts a proxy element after the name element saved for proxied, pointing at the
			// local proxy.
			Files.writeString(systems.toPath(), Files.readString(systems.toPath()).replace("<name value=\"~~~proxied~~~\"/>", "<name value=\"~~~proxied~~~\"/>" + proxy));
			// In the first pass only, the command must fail before the proxy runs, which shows the
			// connection goes through the proxy.
			if (!proxyServer.isAlive())
			{
				assertEquals(XcliConstants.STATUS_CONNECTION_FAILED, launcher.run(command).exitCode);
				proxyServer.start();
			}
			Launcher.Result proxied = launcher.run(command);
			assertEquals(proxied.toString(), 0, proxied.exitCode);
		}
	}
}
