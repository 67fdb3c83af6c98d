/*
 * Starts a private Xvfb display and creates a volume named windowed, then opens xcli's console
 * window on that display and drives it the way a user would: clicking, typing, Tab completion,
 * pasting and Ctrl+D. Its text is read back by selecting it with the mouse and reading the
 * clipboard, polled every half second for up to 30 seconds. The display field must be set before
 * the first x call, because every child process gets it as DISPLAY.
 */
package com.obtaren.xcli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The console window (-w) under Xvfb: typed into with xdotool, its text read back by selecting it
 * with the mouse (which copies it) and reading the clipboard with xclip.
 */
public class WindowTest
{
	private String display;

	/**
	 * Merges stderr into stdout and reads to the end before waiting, so the child cannot stall on
	 * a full pipe.
	 */
	private String x(String... command) throws Exception
	{
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().put("DISPLAY", display);
		Process process = builder.start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor(30, TimeUnit.SECONDS);
		return output;
	}

	/** Selects all text of the window with the mouse and returns what that copied. */
	private String windowText(String window) throws Exception
	{
		String[] geometry = x("xdotool", "getwindowgeometry", "--shell", window).split("\n");
		// The --shell lines are WINDOW=, X=, Y=, WIDTH= and HEIGHT=, and the substrings strip
		// those prefixes; for example "WIDTH=800" gives 800.
		int left = Integer.parseInt(geometry[1].substring(2)), top = Integer.parseInt(geometry[2].substring(2));
		int width = Integer.parseInt(geometry[3].substring(6)), height = Integer.parseInt(geometry[4].substring(7));
		// For a window at (100,50) sized 800x600, the drag runs from (103,53) through (500,350) to
		// (860,610).
		x("xdotool", "mousemove", "" + (left + 3), "" + (top + 3), "mousedown", "1", "mousemove", "" + (left + width / 2), "" + (top + height / 2),
				"mousemove", "" + (left + width - 40), "" + (top + height - 40), "mouseup", "1");
		return x("xclip", "-o", "-selection", "clipboard");
	}

	private String waitForText(String window, String text) throws Exception
	{
		String shown = "";
		// Up to 60 reads 500 ms apart, about 30 s; sleeping first gives the window time to draw.
		for (int i = 0; i < 60 && !shown.contains(text); i++)
		{
			Thread.sleep(500);
			shown = windowText(window);
		}
		// The message is the last text read, so a failure shows what was on screen.
		assertTrue(shown, shown.contains(text));
		return shown;
	}

	@Test
	public void theWindowRunsTypedCommands() throws Exception
	{
		// Takes the first display number from 90 upward that has no lock file; if /tmp/.X90-lock
		// exists, it uses :91.
		int number = 90;
		while (new File("/tmp/.X" + number + "-lock").exists())
		{
			number++;
		}
		display = ":" + number;
		Process xvfb = new ProcessBuilder("Xvfb", display, "-screen", "0", "1280x1024x24").redirectErrorStream(true).redirectOutput(new File("target/xvfb.log")).start();
		try
		{
			Launcher launcher = Launcher.trusting();
			// The volume made here gives vol_list a row to show later.
			launcher.run(Launcher.login("vol_create", "vol=windowed", "size=5"));
			Process window = launcher.start(Map.of("DISPLAY", display), Launcher.xcli("-w", "-m", "127.0.0.1", "-u", "admin", "-p", "adminadmin"));
			String id = "";
			// The window can appear only after xcli has started, so the search is retried for up
			// to 30 s.
			for (int i = 0; i < 60 && id.isEmpty(); i++)
			{
				Thread.sleep(500);
				id = x("xdotool", "search", "--name", "XCLI Session").trim();
			}
			assertTrue("no window", !id.isEmpty());
			// The search can print several ids, one per line; the first one is used.
			id = id.split("\n")[0];
			// The prompt must be shown before any typing.
			waitForText(id, "standin>>");
			String[] geometry = x("xdotool", "getwindowgeometry", "--shell", id).split("\n");
			int left = Integer.parseInt(geometry[1].substring(2)), top = Integer.parseInt(geometry[2].substring(2));
			// typing after a click into the earlier output goes on at the command
			x("xdotool", "mousemove", left + 10 + "", top + 8 + "", "click", "1");
			x("xdotool", "type", "--delay", "20", "vol_list -s vol=windowed");
			x("xdotool", "key", "Return");
			// The row of the volume made above: name, size 5, creator admin.
			String shown = waitForText(id, "\"windowed\",\"5\",\"admin\"");
			// A whole line holding prompt and command shows that the typed text went after the
			// prompt and not into the clicked output.
			assertTrue(shown, Arrays.asList(shown.split("\n")).contains("standin>>vol_list -s vol=windowed"));
			// Tab completes the first command of all
			x("xdotool", "mousemove", left + 300 + "", top + 300 + "", "click", "1");
			x("xdotool", "type", "--delay", "20", "argu");
			x("xdotool", "key", "Tab");
			waitForText(id, "standin>>argument_list");
			x("xdotool", "key", "Return");
			// argument_list run with no arguments must report the missing ones.
			waitForText(id, "MISSING_ARGUMENTS");
			// a pasted command can ask for the password
			x("xdotool", "mousemove", left + 300 + "", top + 300 + "", "click", "1");
			// xclip's output goes to /dev/null, so the xclip left running to own the clipboard
			// does not keep x reading.
			x("sh", "-c", "printf 'shutdown\\n' | xclip -selection clipboard >/dev/null 2>&1");
			x("xdotool", "key", "ctrl+v");
			waitForText(id, "Password: ");
			x("xdotool", "type", "--delay", "20", "wrongpass");
			x("xdotool", "key", "Return");
			// The typed password is shown as stars and a new prompt follows, so the wrong password
			// leaves the session open.
			waitForText(id, "********\nstandin>>");
			// Ctrl+D closes the last window, and runs nothing from the clipboard
			x("xdotool", "mousemove", left + 300 + "", top + 300 + "", "click", "1");
			x("sh", "-c", "printf 'vol_create vol=pasted size=1\\n' | xclip -selection clipboard >/dev/null 2>&1");
			x("xdotool", "key", "ctrl+d");
			assertTrue(window.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, window.exitValue());
			// VOLUME_BAD_NAME shows that the vol_create left on the clipboard never ran.
			assertTrue(launcher.run(Launcher.login("vol_list", "vol=pasted")).output.contains("VOLUME_BAD_NAME"));
		}
		finally
		{
			// Runs even when an assertion fails, so the display server does not outlive the test.
			xvfb.destroy();
		}
	}
}
