/*
 * Sets up and runs one xcli invocation. startNewXcli builds an option string from the OS, the
 * session mode and a direct-login property, then parses the arguments into a CommandObject. It
 * then runs config init and the option handler, and finally starts either a console session or a
 * single operation. Parse failures are reported as "Bad Command" with return code 8. windowOpened
 * and windowClosed keep an open-window count in a system property, updated on the Swing event
 * thread, and exit when the last window closes.
 */
package com.obtaren.xcli;

import com.obtaren.xcli.common.util.Util;
import com.obtaren.xcli.common.CommandLineParser;
import com.obtaren.xcli.common.XIVProperties;
import com.obtaren.xcli.common.XIVUserHomeDir;
import com.obtaren.xcli.manager.CommandObject;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class Xcli extends XcliManager {

	private static final Logger log = Logger.getLogger(Xcli.class);

	/**
	 * An unset or empty count starts at 1; otherwise the stored number is incremented.
	 */
	public static void windowOpened()
	{
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				String value = System.getProperty("openedWindowsCount");
				if(Util.isEmpty(value))
					System.setProperty("openedWindowsCount", "1");
				else
					System.setProperty("openedWindowsCount",Integer.toString(Integer.parseInt(value)+1));
			}
		});
	}

	public static void windowClosed()
	{
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				String value = System.getProperty("openedWindowsCount");
				if(Util.isEmpty(value))
					System.setProperty("openedWindowsCount", "0");
				else
					System.setProperty("openedWindowsCount",Integer.toString(Integer.parseInt(value)-1));
				// value holds the count from before the decrement, so the process exits when the
				// last window closes; no count at all leaves no window open either.
				if(Util.isEmpty(value) || Integer.parseInt(value)==1)
					System.exit(0);
			}
		});
	}

	/**
	 * Each call returns a new instance, not a shared one.
	 */
	public static Xcli getInstance() {
		return new Xcli();
	}

	public void startNewXcli(String[] args, boolean sessionMode, boolean isStandAlone) {

		// The credentials file is made only for non-session runs that CredentialsUtils judges to
		// be in protection mode.
		if(!sessionMode && CredentialsUtils.isProtectionMode(args))
		{
			CredentialsUtils.makeCredentialsFile();
		}

		this.sessionMode = sessionMode;
		XcliUtils.DEBUG_MODE = false;

		boolean sessionAndSingleOnSameEXE = !XIVUserHomeDir.isWindowsOS;

		log.info("xcli opens");

		// The property defaults to "true". Any other value, compared case-insensitively, turns
		// direct login off and drops the -u and -p options from the accepted set.
		boolean isDirectLoginEnabled = Boolean.valueOf(XIVProperties.getInstance().getProperty("xcli_direct_login_enabled", "true"));
		//get filter
		//only credential commands are limited
		String optionsForFlags = isDirectLoginEnabled?"Dlsxeyot:m:u:p:":"Dlsxeyot:m:";

		//outside Windows the single and session commands share one executable
		if(sessionAndSingleOnSameEXE)
		{
			// Both flag sets are accepted here, so "f:" and "c:" appear twice. For example, with
			// direct login off this gives "Dlsxeyot:m:Swf:c:hvr:CLa:d:f:c:".
			optionsForFlags += "Swf:c:" + "hvr:CLa:d:f:c:";
		}
		else
		{
			// On Windows, the mode this executable was started in decides which flag set is
			// accepted.
			optionsForFlags += sessionMode?"Swf:c:":"hvr:CLa:d:f:c:";
		}

		try{
			//get global arguments:
			CommandObject defultCommandObject = new  CommandObject(args, optionsForFlags);

			defultCommandObject.setSessionMode(sessionMode);
			// The parsed object is stored before the XcliUtils calls that receive this, and print
			// reads it to choose where output goes.
			commandObject = defultCommandObject;
			if(!XcliUtils.initializeConfFile(this))
				System.exit(XcliConstants.STATUS_BAD_COMMAND);

			// A true result ends the process with status 0 before any session or operation starts.
			if(XcliUtils.performXCLIOption(this))
				System.exit(0);

			// On Windows the sessionMode argument picks the path; elsewhere the mode is read back
			// from the parsed command object.
			if(!sessionAndSingleOnSameEXE) {
				if(sessionMode) { // xcli running in cmd, need to run as console session
					new XcliConsole(defultCommandObject);
				}
				else {
					XcliUtils.startXcliOperation(this, isStandAlone);
				}
			}
			else if(defultCommandObject.isSessionMode())
				new XcliConsole(defultCommandObject);
			else
				XcliUtils.startXcliOperation(this, isStandAlone);
		}catch(CommandObject.ArgumentWithoutEqualSighnException e)
		{
			XcliUtils.printInnerError(this,"Bad Command","To run a command without session use Xcli");
			// Each parse failure passes code 8 to handleReturnCode, with the second argument true
			// when XCLIServer is not up.
			XcliUtils.handleReturnCode(8, !XCLIServer.isUp);
		}
		catch(CommandObject.invalidIpException e)
		{
			XcliUtils.printInnerError(this, "Bad Command", "Ip is not valid: " + e.ip);
			XcliUtils.handleReturnCode(8, !XCLIServer.isUp);
		}
		catch(CommandLineParser.argumentStartWithMinusException e) {
			// With direct login off, -u and -p are not in the option string, so they land here and
			// get a specific message instead.
			if (!isDirectLoginEnabled && ("-p".equalsIgnoreCase(e.arg) || "-u".equalsIgnoreCase(e.arg)))
				XcliUtils.printInnerError(this, "Bad Command", "The use of the -u and -p arguments is prohibited, because the XCLI direct login is disabled.");
			else
				XcliUtils.printInnerError(this, "Bad Command", "Unrecognized option: " + e.arg);
			XcliUtils.handleReturnCode(8, !XCLIServer.isUp);
		}
		catch(CommandLineParser.optionArgStartWithMinusException e)
		{
			XcliUtils.printInnerError(this, "Bad Command", "Option: " + e.option + " needs an argument. Argument supplied " + e.arg);
			XcliUtils.handleReturnCode(8, !XCLIServer.isUp);
		}
		catch(CommandLineParser.optionArgMissingException e)
		{
			XcliUtils.printInnerError(this, "Bad Command", "Option: " + e.option + " needs an argument.");
			XcliUtils.handleReturnCode(8, !XCLIServer.isUp);
		}
		catch(IllegalArgumentException e)
		{
			XcliUtils.printInnerError(this, "Bad Command", "Option cannot start with space.");
			XcliUtils.handleReturnCode(8, !XCLIServer.isUp);
		}
	}

	@Override
	public int getStringWidth(String string)
	{
		// Width counts one column per character.
		return string.length();
	}

	@Override
	public void print(String string)
	{
		// Outside Windows, text goes to stdout unless the command object is in GUI mode.
		// Otherwise, session mode shows a dialog and other runs print to stdout.
		if(!XIVUserHomeDir.isWindowsOS && (commandObject == null || !commandObject.getGuiMode()))
		{
			System.out.print(string);
		}
		else if(sessionMode)
		{
			JOptionPane.showMessageDialog(null, string, "XcliSession", JOptionPane.INFORMATION_MESSAGE, null);
		}
		else
		{
			System.out.print(string);
		}
	}
	@Override
	public boolean promptYNQuestion(String string)
	{
		// The question is shown, but no input is read and the answer is always no.
		print(string);
		return false;
	}

	@Override
	public void println(String string)
	{
		print(string+"\n");
	}
}
