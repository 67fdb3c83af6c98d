/*
 * Abstract base holding the per-command state of one front end: the parsed command, the raw and
 * parsed result, a warning, a command held until the user approves it, and the system connection.
 * Subclasses supply text output, a yes/no prompt and string width measurement.
 * releaseUnusedObjects clears all of this state, while softReleaseUnusedObjects clears only the
 * two result fields.
 */
package com.obtaren.xcli;

import com.obtaren.xcli.common.xml.XCLIResultSAXHandler;
import com.obtaren.xcli.manager.CommandObject;
import com.obtaren.xcli.manager.SocketSessionCmds;

public abstract class XcliManager
{
	public CommandObject		commandObject;
	/**
	 * Starts as a placeholder object rather than null, but softReleaseUnusedObjects sets it to
	 * null, so readers have to handle both cases.
	 */
	public Object				xmlResult	= new Object();

	public XCLIResultSAXHandler	currentSaxHandler	= null;

	public String				resultString		= null;

	public long					startTime;

	public String				warning				= null;

	// command held until the user approves it
	protected String			waitingCommand;

	public SocketSessionCmds	systemConnection	= null;

	public Integer				activeManager		= XcliConstants.XML_JDOM;

	public boolean				sessionMode;

	public boolean				waitingForConnectionToEstablish	= false;

	public XcliManager()
	{
		this.commandObject = null;
		this.waitingCommand = "";
	}

	public void storeCommandTillApprove(String consoleCommand)
	{
		this.waitingCommand = consoleCommand;
	}

	public abstract void print(String message);

	public abstract void println(String message);

	public abstract boolean promptYNQuestion(String question);

	public abstract int getStringWidth(String in);

	public void releaseUnusedObjects()
	{
		softReleaseUnusedObjects();
		systemConnection = null;
		commandObject = null;
		waitingCommand = null;
	}

	public void softReleaseUnusedObjects()
	{
		xmlResult = null;
		resultString = null;
	}
}
