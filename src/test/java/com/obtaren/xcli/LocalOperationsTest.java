/*
 * Checks the xcli actions that need no storage system: help and version output, the saved-systems
 * file and its fallback copy, certificate listing, and the refusal of malformed command lines with
 * STATUS_BAD_COMMAND. Each test uses a new Launcher, so no settings carry from one test to
 * another.
 */
package com.obtaren.xcli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The operations that need no system: help, version, saved systems, certificate list. */
public class LocalOperationsTest
{
	@Test
	public void helpPrintsTheUsageOfTheOptions() throws Exception
	{
		Launcher.Result help = new Launcher().run("-h");
		assertEquals(help.toString(), 0, help.exitCode);
		assertTrue(help.output, help.output.contains("-r <script file>"));
		assertTrue(help.output, help.output.contains("-C import pem=<file>"));
	}

	@Test
	public void versionComesFromTheVersionFile() throws Exception
	{
		Launcher.Result version = new Launcher().run("-v");
		assertEquals(version.toString(), 0, version.exitCode);
		assertTrue(version.output, version.output.startsWith("xcli version: 12.0.0 build 1"));
	}

	@Test
	public void savedSystemsAreAddedListedAndDeleted() throws Exception
	{
		Launcher launcher = new Launcher();
		// Two -m options give one saved system with two addresses, which are listed separated by a
		// comma.
		assertTrue(launcher.run("-a", "lab", "-m", "127.0.0.1", "-m", "10.0.0.2").output.contains("lab"));
		Launcher.Result list = launcher.run("-L");
		assertTrue(list.output, list.output.matches("(?s).*lab\\s+127\\.0\\.0\\.1,\\s*10\\.0\\.0\\.2.*"));
		// the list just read was copied to the last good file, which stays when the list is broken
		File systems = new File(launcher.userFolder(), "properties/xiv-systems.xml");
		// The copy may appear only after the command returns, so this polls for up to 5 seconds,
		// in 50 tries of 100 ms.
		for (int i = 0; i < 50 && !new File(systems.getPath() + ".lastGood.xml").exists(); i++)
		{
			Thread.sleep(100);
		}
		// Breaks the main file. The listings that follow must still show lab, which can then come
		// only from the fallback copy.
		Files.writeString(systems.toPath(), "<systems><broken");
		assertTrue(launcher.run("-L").output.contains("lab"));
		// A second listing after a pause checks that the fallback still works, not only on the
		// first read after the damage.
		Thread.sleep(1000);
		assertTrue(launcher.run("-L").output.contains("lab"));
		// Adding a name that exists is refused, deleting it removes it, and deleting it again
		// reports it as missing.
		assertTrue(launcher.run("-a", "lab", "-m", "127.0.0.3").output.contains("Configuration already exist"));
		assertFalse(launcher.run("-d", "lab").output.contains("lab"));
		assertTrue(launcher.run("-d", "lab").output.contains("Configuration does not exist: -d lab"));
		assertTrue(launcher.run("-a", "lab").output.contains("Invalid command (missing IPs)"));
		// An -f that points at a folder makes the save fail, and the message names that path.
		assertTrue(launcher.run("-f", launcher.home.getPath(), "-a", "lab", "-m", "127.0.0.1").output.contains("Couldn't save the systems file: " + launcher.home));
	}

	@Test
	public void certificateListShowsTheGlobalStore() throws Exception
	{
		Launcher launcher = new Launcher();
		Launcher.Result all = launcher.run("-C", "list");
		assertEquals(all.toString(), 0, all.exitCode);
		assertTrue(all.output, all.output.startsWith("GLOBAL  - Alias:["));
		// A new home has no private certificates, so type=private prints nothing, and an unknown
		// type prints the usage.
		assertEquals("", launcher.run("-C", "list", "type=private").output);
		assertTrue(launcher.run("-C", "list", "type=bogus").output.contains("Usage:"));
	}

	@Test
	public void badCommandLinesExitWithBadCommand() throws Exception
	{
		Launcher launcher = new Launcher();
		// 300 is out of range for a part of an address, so the address is refused before any
		// connection is made.
		Launcher.Result address = launcher.run("-m", "300.1.1.1", "vol_list");
		assertEquals(address.toString(), XcliConstants.STATUS_BAD_COMMAND, address.exitCode);
		assertTrue(address.output, address.output.contains("Details: Ip is not valid: 300.1.1.1"));
		// An argument without = is refused as a bad command.
		Launcher.Result noEquals = launcher.run("-m", "127.0.0.1", "vol_list", "vol");
		assertEquals(XcliConstants.STATUS_BAD_COMMAND, noEquals.exitCode);
		assertTrue(noEquals.output, noEquals.output.contains("To run a command without session use Xcli"));
		Launcher.Result unknown = launcher.run("-q", "vol_list");
		assertEquals(XcliConstants.STATUS_BAD_COMMAND, unknown.exitCode);
		assertTrue(unknown.output, unknown.output.contains("Unrecognized option: -q"));
		// -m as the last argument has no value to take.
		Launcher.Result noArgument = launcher.run("vol_list", "-m");
		assertEquals(XcliConstants.STATUS_BAD_COMMAND, noArgument.exitCode);
		assertTrue(noArgument.output, noArgument.output.contains("Option: m needs an argument."));
	}
}
