package com.obtaren.xcli;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/** The text console and xcliConnect, typed into on a terminal, against the stand-in. */
public class ConsoleTest
{
	private static final Map<String, String> NO_ENV = Collections.emptyMap();

	@Test
	public void theConsoleLogsInRunsCommandsAndQuits() throws Exception
	{
		Launcher.standIn();
		Launcher launcher = new Launcher();
		launcher.run("-L");
		Files.writeString(new File(launcher.userFolder(), "properties/xcli_welcome").toPath(), "Welcome to the lab.\n");
		Files.writeString(new File(launcher.userFolder(), "properties/xiv-general.properties").toPath(), "cliList=vol_create,vol_list\n");
		File logs = new File(Launcher.standIn().getPem().getParentFile(), "logs");
		Files.writeString(new File(logs, "second.log").toPath(), "The second log.\n");
		File fetched = new File(launcher.home, "events.copy");
		try (Launcher.Terminal console = launcher.terminal(NO_ENV))
		{
			console.waitFor("Welcome to the lab.");
			console.waitFor("Machine IP/Hostname: ");
			console.type("127.0.0.1\r");
			console.waitFor("User name: ");
			console.type("admin\r");
			console.waitFor("Password: ");
			console.type("adminadmin\r");
			console.waitFor("Certificate Error: Certificate is not trusted.");
			console.waitFor("Please make your choice (a, b, c, d): ");
			console.type("b\r");
			console.waitFor("(yes/no)?: ");
			console.type("yes\r");
			console.waitFor("standin>>");
			console.type("vol_create vol=console size=2\r");
			console.waitFor("Command executed successfully.");
			console.waitFor("standin>>");
			console.type("vol_list -s vol=console\r");
			assertTrue(console.waitFor("standin>>").contains("\"console\",\"2\",\"admin\""));
			console.type("system_logs_get_file -o " + fetched + " -f events.log\r");
			console.waitFor("Command executed successfully.");
			console.waitFor("standin>>");
			// without -o the file goes to the working folder under its own name
			console.type("system_logs_get_file -f second.log\r");
			console.waitFor("Command executed successfully.");
			console.waitFor("standin>>");
			console.type("system_logs_get_file -f events.log -o " + new File(launcher.home, "missing/events.log") + "\r");
			console.waitFor("Details: The log file events.log could not be saved to ");
			console.waitFor("standin>>");
			console.type("vol_delete vol=console\r");
			String refused = console.waitFor("standin>>");
			assertTrue(refused, refused.contains("Command 'vol_delete' not allowed from this client.") && !refused.contains("fragment"));
			console.type("quit\r");
			assertEquals(1, console.exitCode());
		}
		assertEquals("The second log.\n", Files.readString(new File(launcher.home, "second.log").toPath()));
		byte[] copy = Files.readAllBytes(fetched.toPath());
		byte[] log = Files.readAllBytes(new File(logs, "events.log").toPath());
		assertTrue(copy.length > 0);
		assertArrayEquals(Arrays.copyOf(log, copy.length), copy);
		assertTrue(launcher.run("-C", "list", "type=private").output.contains("Issued To:[standin]"));
	}

	@Test
	public void theCertificateMenuTrustsOnceShowsDetailsOrRejects() throws Exception
	{
		Launcher.standIn();
		Launcher launcher = new Launcher();
		try (Launcher.Terminal console = launcher.terminal(NO_ENV, Launcher.LOGIN))
		{
			console.waitFor("Please make your choice (a, b, c, d): ");
			console.type("d\r");
			assertTrue(console.waitFor("Please make your choice (a, b, c, d): ").contains("  - Public Key: algorithm: RSA"));
			console.type("b\r");
			console.waitFor("(yes/no)?: ");
			console.type("no\r");
			console.waitFor("Please make your choice (a, b, c, d): ");
			console.type("c\r");
			console.waitFor("Machine IP/Hostname: ");
			console.type("bad..name\r");
			console.waitFor("Not a valid IP Or DNS name.");
			console.waitFor("Machine IP/Hostname: ");
			console.type("127.0.0.1\r");
			console.waitFor("User name: ");
			console.type("\r");
			console.waitFor("Invalid user name. User name can not be empty.");
			console.waitFor("User name: ");
			console.type("admin\r");
			console.waitFor("Password: ");
			console.type("adminadmin\r");
			console.waitFor("Please make your choice (a, b, c, d): ");
			console.type("a\r");
			console.waitFor("standin>>");
			console.type("logout\r");
			console.waitFor("Machine IP/Hostname: ");
			console.type("127.0.0.1\r");
			console.waitFor("User name: ");
			console.type("admin\r");
			console.waitFor("Password: ");
			console.type("wrongpass\r");
			console.waitFor("Error:   INCORRECT_PASSWORD");
			console.waitFor("Machine IP/Hostname: ");
			console.type("\u0004");
			console.waitFor("User Exited");
			assertEquals(0, console.exitCode());
		}
		assertEquals("", launcher.run("-C", "list", "type=private").output);
	}

	@Test
	public void tabCompletesAndWarningsAreAsked() throws Exception
	{
		Launcher launcher = Launcher.trusting();
		launcher.run(Launcher.login("vol_create", "vol=tab1", "size=1"));
		launcher.run(Launcher.login("vol_create", "vol=tab2", "size=1"));
		try (Launcher.Terminal console = launcher.terminal(NO_ENV, Launcher.LOGIN))
		{
			console.waitFor("standin>>");
			// an argument typed twice is still offered no more
			console.type("vol_create vol=tab3 vol=tab4 \t");
			console.waitFor("size=");
			console.type("1\r");
			console.waitFor("standin>>");
			console.type("vol_d\t");
			console.waitFor("vol_delete ");
			console.type("\t");
			console.waitFor("vol=");
			console.type("tab\t");
			assertTrue(console.waitFor("tab2").contains("tab1"));
			console.type("1\r");
			console.waitFor("Are you sure you want to delete volume tab1? y/n: ");
			console.type("n");
			console.waitFor("standin>>");
			console.type("vol_delete vol=tab2\r");
			console.waitFor("y/n: ");
			console.type("y");
			console.waitFor("Command executed successfully.");
			console.waitFor("standin>>");
			console.type("shutdown emergency=\t");
			assertTrue(console.waitFor("yes").contains("no"));
			console.type("\r");
			console.waitFor("Password: ");
			console.type("wrongpass\r");
			console.waitFor("standin>>");
			console.type("vol_list vol=tab\t\r");
			assertFalse(console.waitFor("standin>>").contains("tab2"));
			console.type("exit\r");
			assertEquals(1, console.exitCode());
		}
	}

	@Test
	public void xcliConnectRunsTheSessionThroughItsFrontEnd() throws Exception
	{
		Launcher launcher = Launcher.trusting();
		try (Launcher.Terminal frontEnd = launcher.terminal(Map.of("XCLI_MAIN", "standin.XcliFrontEnd"), Launcher.LOGIN))
		{
			frontEnd.waitFor("standin>>");
			frontEnd.type("vol_create vol=connected size=4\r");
			frontEnd.waitFor("Command executed successfully.");
			frontEnd.waitFor("standin>>");
			frontEnd.type("vol_delete vol=connec\t");
			frontEnd.waitFor("connected");
			frontEnd.type("\r");
			frontEnd.waitFor("Are you sure you want to delete volume connected?");
			frontEnd.type("y\r");
			frontEnd.waitFor("Command executed successfully.");
			frontEnd.waitFor("standin>>");
			frontEnd.type("quit\r");
			assertEquals(1, frontEnd.exitCode());
		}
		assertTrue(launcher.run(Launcher.login("vol_list", "vol=connected")).output.contains("VOLUME_BAD_NAME"));
	}
}
