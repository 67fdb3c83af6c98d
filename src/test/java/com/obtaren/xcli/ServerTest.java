/*
 * Checks that a command given with login arguments leaves a background command server, seen as an
 * xcliServerPort_ file in the properties folder. Later commands run through that server until it
 * stops after an idle timeout. Also checks that old Xcli_ logs are purged at start, by age or by
 * count.
 */
package com.obtaren.xcli;

import static com.obtaren.xcli.Launcher.login;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import org.junit.Test;

/** The background command server, and the purging of old logs. */
public class ServerTest
{
	/**
	 * When the folder does not exist, list returns null, and this returns no names instead.
	 */
	private static String[] portFiles(Launcher launcher)
	{
		String[] names = new File(launcher.userFolder(), "properties").list((folder, name) -> name.startsWith("xcliServerPort_"));
		return names == null ? new String[0] : names;
	}

	private static String[] waitForPortFiles(Launcher launcher, int count) throws Exception
	{
		// Polls for up to 30 seconds, in 300 tries of 100 ms, until the count matches, and returns
		// what is there either way.
		for (int i = 0; i < 300 && portFiles(launcher).length != count; i++)
		{
			Thread.sleep(100);
		}
		return portFiles(launcher);
	}

	@Test
	public void aStartedServerRunsTheNextCommandsAndEndsWhenIdle() throws Exception
	{
		Launcher launcher = Launcher.trusting();
		// A small xcliServerTimeoutNew value lets the server reach its idle end while the test is
		// still waiting for it.
		Files.writeString(new File(launcher.userFolder(), "properties/xiv-general.properties").toPath(), "xcliServerTimeoutNew=3000\n");
		assertEquals(0, launcher.run(login("vol_list")).exitCode);
		String[] port = waitForPortFiles(launcher, 1);
		assertEquals(1, port.length);
		assertEquals("Command executed successfully.\n", launcher.run(login("vol_create", "vol=served", "size=1")).output);
		Launcher.Result warning = launcher.run(login("vol_delete", "vol=served"));
		assertEquals(warning.toString(), 1, warning.exitCode);
		assertEquals("Warning:   ARE_YOU_SURE_YOU_WANT_TO_DELETE_VOLUME\n", warning.output);
		Launcher.Result failed = launcher.run(login("no_such_command"));
		assertEquals(XcliConstants.STATUS_COMMAND_FAILED, failed.exitCode);
		// The same single port file after more commands shows that they went through the one
		// server instead of starting another.
		assertArrayEquals(port, portFiles(launcher));
		File[] serverLogs = new File(launcher.userFolder(), "logs").listFiles((folder, name) -> name.startsWith("XcliServer_"));
		assertEquals(1, serverLogs.length);
		// split with a limit of -1 keeps trailing parts, so the number of parts minus one is the
		// number of matches: three commands were logged by the server.
		assertEquals(3, Files.readString(serverLogs[0].toPath()).split("perform xcli one command", -1).length - 1);
		Files.writeString(new File(launcher.userFolder(), "properties/xiv-general.properties").toPath(), "cliList=vol_list\n", StandardOpenOption.APPEND);
		assertEquals(XcliConstants.STATUS_NOT_ALLOWED_COMMAND, launcher.run(login("vol_create", "vol=refused", "size=1")).exitCode);
		assertArrayEquals(port, portFiles(launcher));
		// With no more commands, the idle timeout removes the port file.
		assertEquals(0, waitForPortFiles(launcher, 0).length);
	}

	@Test
	public void oldLogsArePurgedAtStart() throws Exception
	{
		Launcher launcher = new Launcher();
		File logs = new File(launcher.userFolder(), "logs");
		logs.mkdirs();
		long day = 24L * 60 * 60 * 1000;
		for (int age = 1; age <= 4; age++)
		{
			File log = new File(logs, "Xcli_old" + age + ".log");
			Files.writeString(log.toPath(), "old\n");
			// The ages are 10, 20, 30 and 40 days, so with a 25-day limit only the first two Xcli_
			// logs stay.
			log.setLastModified(System.currentTimeMillis() - age * 10 * day);
		}
		// A log without the Xcli_ prefix must stay, whatever its age.
		File other = new File(logs, "other.log");
		Files.writeString(other.toPath(), "not xcli's\n");
		other.setLastModified(System.currentTimeMillis() - 100 * day);
		new File(launcher.userFolder(), "properties").mkdirs();
		File settings = new File(launcher.userFolder(), "properties/xiv-general.properties");
		Files.writeString(settings.toPath(), "xcli_keep_logs_days=25\n");
		assertEquals(0, launcher.run("-v").exitCode);
		// Names made of Xcli_ and a digit are left out, so only the planted files are compared.
		String[] kept = logs.list((folder, name) -> !name.matches("Xcli_\\d.*"));
		Arrays.sort(kept);
		assertEquals("[Xcli_old1.log, Xcli_old2.log, other.log]", Arrays.toString(kept));
		// A count limit of 2 leaves two files that start with Xcli_, including those of the runs,
		// so the older Xcli_old2 goes while other.log stays.
		Files.writeString(settings.toPath(), "xcli_keep_logs_count=2\n");
		launcher.run("-v");
		kept = logs.list((folder, name) -> name.startsWith("Xcli_"));
		assertEquals(Arrays.toString(kept), 2, kept.length);
		assertTrue(!new File(logs, "Xcli_old2.log").exists() && new File(logs, "other.log").exists());
	}
}
