package com.obtaren.xcli;

import com.obtaren.core.common.util.Util;
import com.obtaren.xcli.common.CommandLineParser;
import com.obtaren.xcli.common.XIVUserHomeDir;
import com.obtaren.xcli.manager.CommandObject;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class Xcli extends XcliManager {

	private static final Logger log = Logger.getLogger(Xcli.class);

	/**
	 * This method increases the opened windows count
	 */
	public static void windowOpened() {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				String value = System.getProperty("openedWindowsCount");
				if (Util.isEmpty(value)) {
					System.setProperty("openedWindowsCount", "1");
				} else {
					System.setProperty("openedWindowsCount", Integer.toString(Integer.parseInt(value) + 1));
				}
			}
		});
	}

	/**
	 * This method decreases the opened windows count and if the count is equal to 0
	 * it call to System.exit(0)
	 */
	public static void windowClosed() {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				String value = System.getProperty("openedWindowsCount");
				if (Util.isEmpty(value)) {
					System.setProperty("openedWindowsCount", "0");
				} else {
					System.setProperty("openedWindowsCount", Integer.toString((Integer.parseInt(value) - 1)));
				}
				if (Integer.parseInt(value) == 1) {
					System.exit(0);
				}
			}
		});
	}

	public static Xcli getInstance() {
		return new Xcli();
	}

	public void startNewXcli(String[] args, boolean sessionMode, boolean isStandAlone) {
		if(!sessionMode && CredentialsUtils.isProtectionMode(args)) {
			CredentialsUtils.makeCredentialsFile();
		}

		this.sessionMode = sessionMode;
		XcliUtils.DEBUG_MODE = false;
		boolean sessionAndSingleOnSameEXE = !XIVUserHomeDir.isWindowsOS;

		log.info("xcli opens");
		String optionsForFlags = "Dlsxeyot:m:u:p:";
		if (sessionAndSingleOnSameEXE) {
			optionsForFlags+= "Swf:c:hvr:CLa:d:f:c:";
		} else {
			optionsForFlags+= sessionMode ? "Swf:c:" : "hvr:CLa:d:f:c:";
		}

		try {
			CommandObject defultCommandObject = new CommandObject(args, optionsForFlags);
			defultCommandObject.setSessionMode(sessionMode);
			commandObject = defultCommandObject;

			if (!XcliUtils.initializeConfFile(this)) {
				System.exit(8);
			}

			if (XcliUtils.performXCLIOption(this)) {
				System.exit(0);
			}

			if (!sessionAndSingleOnSameEXE){
	            if(sessionMode){
	            	new XcliConsole(defultCommandObject);
	            } else {
	            	XcliUtils.startXcliOperation(this,isStandAlone);
	            }
			}else if(!defultCommandObject.isSessionMode()){
				XcliUtils.startXcliOperation(this,isStandAlone);
			}else{
				new XcliConsole(defultCommandObject);
			}
		} catch (CommandObject.ArgumentWithoutEqualSighnException e) {
			XcliUtils.printInnerError(this, "Bad Command", "To run a command without session use Xcli");
			XcliUtils.handleReturnCode(8, !XCLIServer.isUp);
		} catch (CommandObject.invalidIpException e) {
			XcliUtils.printInnerError(this, "Bad Command", "Ip is not valid: " + e.ip);
			XcliUtils.handleReturnCode(8, !XCLIServer.isUp);
		} catch (CommandLineParser.argumentStartWithMinusException e) {
			XcliUtils.printInnerError(this, "Bad Command", "Unrecognized option: " + e.arg);
			XcliUtils.handleReturnCode(8, !XCLIServer.isUp);
		} catch (CommandLineParser.optionArgStartWithMinusException e) {
			XcliUtils.printInnerError(this, "Bad Command", "Option: " + e.option + " needs an argument. Argument supplied " + e.arg);
			XcliUtils.handleReturnCode(8, !XCLIServer.isUp);
		} catch (CommandLineParser.optionArgMissingException e) {
			XcliUtils.printInnerError(this, "Bad Command", "Option: " + e.option + " needs an argument.");
			XcliUtils.handleReturnCode(8, !XCLIServer.isUp);
		} catch (IllegalArgumentException e){
			XcliUtils.printInnerError(this, "Bad Command", "Option cannot start with space.");
			XcliUtils.handleReturnCode(8, !XCLIServer.isUp);
		}
	}

	public int getStringWidth(String string)
	{
		return string.length();
	}

	public void print(String string)
	{
		if(XIVUserHomeDir.isWindowsOS || (commandObject != null && commandObject.getGuiMode()))
		{
			if(sessionMode)
			{
				JOptionPane.showMessageDialog(null, string, "XcliSession", JOptionPane.INFORMATION_MESSAGE, null);
			}
			else
				System.out.print(string);
		}
		else
		{
			System.out.print(string);
		}
	}

	public boolean promptYNQuestion(String string)
	{
		print(string);

		return false;
	}

	public void println(String string)
	{
		print(string + "\n");
	}
}
