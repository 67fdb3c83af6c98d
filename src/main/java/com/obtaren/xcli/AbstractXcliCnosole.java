/*
 * Runs an interactive XCLI console session: it gathers the machine, user and password from
 * arguments, environment, stored credentials or subclass prompts, connects on a background thread
 * while letting the user decide about untrusted certificates, then loads the help and config data
 * and runs a read-and-execute loop. Typed commands go through exeConsoleCommand, which handles
 * quit, log download, shutdown and logout itself and sends everything else through exeCommand and
 * XcliUtils; warnings need a yes/no answer and are replayed with autoApprove. Internal queries run
 * through operateInnerCommand, which leaves results in shared fields (commandObject, xmlResult,
 * currentSaxHandler) that the caller reads straight afterwards, so those calls must not
 * interleave. Progress dots and download percentages come from callBackAfterTimeout, which keeps
 * rescheduling a TimeThread while waitingForConnectionToEstablish or waitingForLogFile is set.
 */
package com.obtaren.xcli;

import com.obtaren.ssl.MsmsCertificateAlias;
import com.obtaren.ssl.SSLCertificatesManager;
import com.obtaren.xcli.common.CommandLineParser;
import com.obtaren.xcli.common.XIVProperties;
import com.obtaren.xcli.common.util.Thread.CallBackTimeInterface;
import com.obtaren.xcli.common.util.Thread.TimeThread;
import com.obtaren.xcli.common.util.Util;
import com.obtaren.xcli.common.util.XIVCertUtils;
import com.obtaren.xcli.common.xml.XCLIResultSAXHandler;
import com.obtaren.xcli.common.xml.XMLMachine;
import com.obtaren.xcli.manager.CommandObject;
import com.obtaren.xcli.manager.SocketSessionCmds;
import com.obtaren.xcli.state.MachineConfiguration;

import java.awt.EventQueue;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.Vector;

import org.apache.log4j.Logger;

public abstract class AbstractXcliCnosole extends XcliManager implements
	CallBackTimeInterface {


    /**
     * Session defaults (user, password, machine, format, working system); each command builds a
     * fresh commandObject from it, and restartSession clears it.
     */
    public CommandObject defultCommandObject;
    protected int commandID = 0;
    /**
     * Filled by getPossibleArgs from the command_complete_syntax reply; holds only the latest
     * query's result.
     */
    protected String[] possiableArgsList;
    /**
     * Shared by getDefualtValsList and getOptionsList, so whichever ran last wins; filterResults
     * reads it straight after those calls.
     */
    protected String[] argumentValuesList;
    /**
     * Sorted help entries from getHelpXML; isCommand searches it with floor(), so it must be
     * loaded before completion asks about commands.
     */
    protected TreeSet<CommandDetail> commandDetails = null;
    private static final Logger log;


    static {
	log = Logger.getLogger(AbstractXcliCnosole.class);
    }


    public AbstractXcliCnosole() {
	super();

	// Loaded once per console before any command runs, since exeCommand reads
	// MachineConfiguration.isDevelopmentTeam for every command.
	MachineConfiguration.load();
    }


    /**
     * A machine counts as set when a working system is chosen or at least one manager IP is known;
     * startup and setUserPassAndMachine use this to decide whether to prompt for one.
     */
    protected boolean isMachineExist() {
	return defultCommandObject.isWorkingSystem()
		|| defultCommandObject.getManagerIPs().size() > 0;
    }


    /**
     * Parses the typed line into commandObject, rejects commands this client may not send, sends
     * it and maps the reply to a status. A connection failure, or a bad-command reply that the
     * version probe cannot explain, leads to a reconnect and STATUS_CONNECTION_FAILED; parse
     * errors return STATUS_BAD_COMMAND before anything is sent.
     */
    protected int exeCommand(String command, int commandID, boolean autoApprove) {
	try {
	    commandObject.setFormat(defultCommandObject.getFormat());

	    StringBuffer flags = new StringBuffer();

	    // The 'G' flag is put in front of the option string only for users Util.isXIVUser accepts
	    // or for the development team, so other users' parsing never sees it.
	    if (Util.isXIVUser(defultCommandObject.getUser())
		    || MachineConfiguration.isDevelopmentTeam()) {
		flags.append('G');
	    }
	    flags.append("Dylsxot:");

	    // Each parse error type below becomes its own message, and all of them return
	    // STATUS_BAD_COMMAND before any network traffic.
	    commandObject = new CommandObject(command, defultCommandObject,
		    flags.toString());

	}
	catch (CommandObject.ArgumentWithoutEqualSighnException e) {
	    printError("Invalid argument", "Missing \"=\" after Argument: "
		    + e.arg);
	    return XcliConstants.STATUS_BAD_COMMAND;
	}
	catch (CommandLineParser.argumentStartWithMinusException e) {
	    printError("Bad Command", "Unrecognized option: " + e.arg);
	    return XcliConstants.STATUS_BAD_COMMAND;
	}
	catch (CommandLineParser.optionArgStartWithMinusException e) {
	    printError("Bad Command", "Option: " + e.option
		    + " needs an argument. Argument supplied " + e.arg);
	    return XcliConstants.STATUS_BAD_COMMAND;
	}
	catch (CommandLineParser.optionArgMissingException e) {
	    printError("Bad Command", "Option: " + e.option
		    + " needs an argument.");
	    return XcliConstants.STATUS_BAD_COMMAND;
	}
	catch (IllegalArgumentException e) {
	    printError("Bad Command", "Option cannot start with space.");
	    return XcliConstants.STATUS_BAD_COMMAND;
	}

	if (autoApprove) {
	    // define the command to ignore warnings if the user forced it.
	    commandObject.setCommandToIgnoreWarnings();
	}

	// Check if this is a supported command for this client
	if (!XcliUtils.isCommandSupported(commandObject,
		commandObject.getCommand())) {
	    printError("Command isn't supported", "Command '"
		    + commandObject.getCommand()
		    + "' not allowed from this client.");
	    return XcliConstants.STATUS_NOT_ALLOWED_COMMAND;
	}

	// Sends with a SAX handler built for this console; replies other than connection failure, bad
	// command and warning all count as success here.
	switch (XcliUtils.sendCommand(this,
		XCLIResultSAXHandler.buildHandler(this, true))) {
	case XcliConstants.STATUS_CONNECTION_FAILED:
	    break;

	// A bad-command reply is ambiguous: if a version query still succeeds the link is alive and
	// the command itself was invalid; otherwise control falls through to the reconnect path below.
	case XcliConstants.STATUS_BAD_COMMAND:
	    if (XcliUtils.sendVersionGetCommand(this)) {
		printError("Command isn't valid", "Command '"
			+ commandObject.getFullCommand() + "' isn't valid.");
		return XcliConstants.STATUS_BAD_COMMAND;
	    }
	    break;
	case XcliConstants.STATUS_WARNING:
	    return XcliConstants.STATUS_WARNING;
	default:
	    return XcliConstants.STATUS_COMMAND_OK;
	}
	// Reached only from a connection failure or a bad command whose version probe also failed;
	// connectMachine blocks until a session is live again.
	printError("Connection lost.", "invalid command, Or  connection lost.");

	connectMachine();

	return XcliConstants.STATUS_CONNECTION_FAILED;
    }


    /**
     * Works with connectMachine as a loop: ask for a new machine, try it, and if it fails
     * connectMachine calls back here, until an active session exists.
     */
    private void switchMachine() {
	askForMachine();

	connectMachine();
    }


    /**
     * Shows the reconnect ticker, tries to connect, and on failure stops the ticker and asks for
     * another machine; on success unReConnectState stops the ticker.
     */
    private void connectMachine() {
	reConnectState();

	makeConnection();

	// makeConnection's boolean is not checked; only a live session on systemConnection counts as
	// connected.
	if (systemConnection == null || !systemConnection.isActiveSession()) {
	    waitingForConnectionToEstablish = false;
	    println("");
	    switchMachine();
	}
	else {
	    unReConnectState();
	}
    }


    protected void printError(String error, String description) {
	XcliUtils.printInnerError(this, error, description);
    }


    public boolean makeConnection() {
	// With no system name, the working machine is dropped from the defaults so the next prompt
	// starts fresh, and no connection is attempted.
	if (XcliUtils.getSystemName(this) == null) {
	    waitingForConnectionToEstablish = false;
	    if (defultCommandObject.isWorkingSystem()) {
		systemName = null;
		defultCommandObject.removeMachine();
	    }
	    return false;
	}

	systemConnection = makeConnectionWithCertValidation();

	// Success needs both a socket (possibly after certificate approval) and accepted user
	// credentials.
	if (XcliUtils.sendUserAuthCommand(this, systemConnection)) {
	    return true;
	}
	else {
	    return false;
	}

    }


    /**
     * NONE means no decision yet and keeps the prompt loops going; DETAILS is turned back into
     * NONE after printing, so only ONCE, ALWAYS and REJECT end the dialog.
     */
    protected enum CertUserChoice {
	NONE, ONCE, ALWAYS, REJECT, DETAILS
    }


    /**
     * When a direct attempt fails and systemConnection reports a certificate problem, it prints
     * the problem and basic details, then loops on the user's choice. ONCE or ALWAYS store the
     * certificate and recurse for a new attempt, so each accepted certificate costs one more level
     * of recursion.
     */
    protected SocketSessionCmds makeConnectionWithCertValidation() {
	/*
	 * Returns a valid connection, or null if unable to connect
	 */

	SocketSessionCmds tmpSystemConnection = XcliUtils.makeConnection(
		this, true);

	if (tmpSystemConnection != null) {
	    return tmpSystemConnection;
	}

	// If we have a Certificate problem, handle it here and recursively
	// make another connection attempt
	if (systemConnection != null
		&& systemConnection.isCertificateProblem()) {

	    println("");
	    print("Certificate Error: ");

	    switch (systemConnection.getCertificateProblem()) {
	    case CERTIFICATE_NOT_TRUSTED:
		println("Certificate is not trusted.");
		break;

	    case CERTIFICATE_INVALID:
		println("Certificate is invalid.");
		break;

	    case CERTIFICATE_EXPIRED:
		println("Certificate has expired or is not yet valid.");
		break;

	    default:
		break;
	    }

	    // initially just show the Certificate details
	    showCertificateDetails(false);

	    // Keep looping until the user chooses an action
	    CertUserChoice userChoice = CertUserChoice.NONE;
	    while (userChoice == CertUserChoice.NONE) {

		userChoice = askForCertUserAction();

		switch (userChoice) {
		case NONE:
		    // do not exit out before the user has selected an action
		    // or rejection
		    break;

		case REJECT:
		    // don't trust the bad cert, return null
		    return null;

		case DETAILS:
		    // user asked for more details
		    showCertificateDetails(true);
		    userChoice = CertUserChoice.NONE;
		    break;

		// ONCE and ALWAYS differ only in the certificate type stored (TMP versus PRIVATE); each
		// gets a random UUID alias so a new entry never collides with an existing alias.
		case ONCE:
		    // add the certificate as temporary - so it will only be
		    // trusted this session
		    SSLCertificatesManager.instance().addCertificate(
			    MsmsCertificateAlias.CERTIFICATE_TYPE.TMP,
			    UUID.randomUUID().toString(),
			    systemConnection.getCertificate());
		    // Recursively call this method to try to make a connection
		    // again
		    return makeConnectionWithCertValidation();

		case ALWAYS:
		    // add the certificate as private, so it will always be
		    // trusted
		    SSLCertificatesManager.instance().addCertificate(
			    MsmsCertificateAlias.CERTIFICATE_TYPE.PRIVATE,
			    UUID.randomUUID().toString(),
			    systemConnection.getCertificate());
		    // Recursively call this method to try to make a connection
		    // again
		    return makeConnectionWithCertValidation();

		default:
		    break;
		}
	    }

	}

	// Null means a plain connection failure with no certificate problem to resolve, or a
	// certificate the user rejected.
	return null;
    }


    /**
     * Builds the certificate report as a list of lines framed by dashed rules; returns null only
     * for a null certificate. The basic form has issuer, subject and validity; detailed adds
     * version, serial, subject/issuer DNs, signature, thumbprint and key sections, each printed
     * only when its parsed values are present.
     */
    public static String[] buildXCLICertDetails(X509Certificate cert,
	    boolean detailed) {
	// Returns strings representing the Certificate details (to be printed
	// to console out)

	if (cert == null)
	    return null;

	ArrayList<String> retList = new ArrayList<String>();

	HashMap<XIVCertUtils.RecordType, Object> map = XIVCertUtils
		.parseX509Cert(cert, detailed);

	retList.add("");
	retList.add("--------------- Certificate Details ---------------");

	retList.add("  - Issued By: " + map.get(XIVCertUtils.RecordType.ISSUED_BY));
	retList.add("  - Issued To: " + map.get(XIVCertUtils.RecordType.ISSUED_TO));
	retList.add("  - Validity:  From: "
		+ XIVCertUtils.formatDate((Date) map.get(XIVCertUtils.RecordType.VALID_FROM)));
	retList.add("                 To: "
		+ XIVCertUtils.formatDate((Date) map.get(XIVCertUtils.RecordType.VALID_TO)));

	// Paired values (signature and its algorithm, thumbprint and its algorithm, key and its
	// algorithm, RSA exponent and modulus) are shown only when both halves exist, so a section
	// never appears half empty.
	if (detailed) {
	    retList.add("");

	    if (map.get(XIVCertUtils.RecordType.VERSION) != null)
		retList.add("  - Version: " + map.get(XIVCertUtils.RecordType.VERSION));

	    if (map.get(XIVCertUtils.RecordType.SERIAL_NUMBER) != null) {
		String[] sn = XIVCertUtils.formatByteArray((byte[]) map
			.get(XIVCertUtils.RecordType.SERIAL_NUMBER), false);

		// The first chunk carries the label and later chunks are indented to the same column, so a
		// long serial reads as one block.
		for (int i = 0; i < sn.length; i++) {
		    if (i == 0)
			retList.add("  - Serial Number: " + sn[i]);
		    else
			retList.add("                   " + sn[i]);
		}
	    }

	    if (map.get(XIVCertUtils.RecordType.SUBJECT) != null
		    && map.get(XIVCertUtils.RecordType.ISSUER) != null) {
		retList.add("");
		retList.add("  - Subject: " + map.get(XIVCertUtils.RecordType.SUBJECT));
		retList.add("  - Issuer : " + map.get(XIVCertUtils.RecordType.ISSUER));
	    }

	    if (map.get(XIVCertUtils.RecordType.SIGNATURE) != null
		    && map.get(XIVCertUtils.RecordType.SIGNATURE_ALGORITHM) != null) {
		retList.add("");
		retList
			.add("  - Signature: algorithm: "
				+ map.get(XIVCertUtils.RecordType.SIGNATURE_ALGORITHM));

		String[] sn = XIVCertUtils.formatByteArray((byte[]) map
			.get(XIVCertUtils.RecordType.SIGNATURE), true);
		for (int i = 0; i < sn.length; i++) {
		    retList.add("       " + sn[i]);
		}

	    }

	    if (map.get(XIVCertUtils.RecordType.THUMBPRINT) != null
		    && map.get(XIVCertUtils.RecordType.THUMBPRINT_ALGORITHM) != null) {
		retList.add("");
		retList.add("  - Thumbprint: algorithm: "
			+ map.get(XIVCertUtils.RecordType.THUMBPRINT_ALGORITHM));

		String[] sn = XIVCertUtils.formatByteArray((byte[]) map
			.get(XIVCertUtils.RecordType.THUMBPRINT), true);
		for (int i = 0; i < sn.length; i++) {
		    retList.add("       " + sn[i]);
		}

	    }

	    if (map.get(XIVCertUtils.RecordType.PK) != null && map.get(XIVCertUtils.RecordType.PK_ALGORITHM) != null) {
		retList.add("");
		retList.add("  - Public Key: algorithm: "
			+ map.get(XIVCertUtils.RecordType.PK_ALGORITHM));

		String[] sn = XIVCertUtils.formatByteArray((byte[]) map
			.get(XIVCertUtils.RecordType.PK), true);
		for (int i = 0; i < sn.length; i++) {
		    retList.add("       " + sn[i]);
		}

	    }

	    if (map.get(XIVCertUtils.RecordType.RSAPK_EXPONENT) != null
		    && map.get(XIVCertUtils.RecordType.RSAPK_MODULUS) != null) {
		retList.add("");
		retList.add("  - Public Key Modulus: exponent: "
			+ map.get(XIVCertUtils.RecordType.RSAPK_EXPONENT));
		String[] sn = XIVCertUtils.formatByteArray((byte[]) map
			.get(XIVCertUtils.RecordType.RSAPK_MODULUS), true);
		for (int i = 0; i < sn.length; i++) {
		    retList.add("       " + sn[i]);
		}

	    }

	}

	retList.add("---------------------------------------------------");

	return retList.toArray(new String[0]);
    }


    protected void showCertificateDetails(boolean detailed) {
	// Shows the Certificate details, either basic or detailed

	if (systemConnection.getCertificate() == null)
	    return;

	// Cannot be null here because the null-certificate case returned above.
	String[] certInfo = buildXCLICertDetails(systemConnection
		.getCertificate(), detailed);

	for (String line : certInfo) {
	    println(line);
	}
    }


    protected CertUserChoice askForCertUserAction() {
	/*
	 * Prompts the user for an action based on the bad certificate details,
	 * and returns the user's choice
	 */

	println("");
	println("Choose one of the following options:");

	println("  a) Trust this Certificate once (for this session only)");
	println("  b) Always trust this Certificate");
	println("  c) Do not trust this Certificate");
	println("  d) Show additional Certificate details");

	CertUserChoice answer = CertUserChoice.NONE;
	String enteredChoice;

	// Repeats the prompt until a letter maps to an action; the menu is printed once and only the
	// prompt line is repeated.
	while (answer == CertUserChoice.NONE) {

	    setPromptString("Please make your choice (a, b, c, d): ");

	    enteredChoice = promptForInput();

	    if (enteredChoice.equalsIgnoreCase("a")) {
		answer = CertUserChoice.ONCE;

	    }
	    else if (enteredChoice.equalsIgnoreCase("b")) {

		// always asked for confirmation that user wants this
		setPromptString("Are you sure you want to always trust this Certificate (yes/no)?: ");
		// Any answer other than "yes" leaves the answer at NONE, so declining goes back to the
		// a/b/c/d prompt instead of cancelling.
		if (promptForInput().equalsIgnoreCase("yes")) {
		    answer = CertUserChoice.ALWAYS;
		}
	    }
	    else if (enteredChoice.equalsIgnoreCase("c")) {
		answer = CertUserChoice.REJECT;

	    }
	    else if (enteredChoice.equalsIgnoreCase("d")) {
		answer = CertUserChoice.DETAILS;

	    }
	    else {
		// loop around to try again if the entry is not valid
		answer = CertUserChoice.NONE;
	    }

	}

	return answer;
    }


    /**
     * Used after a failed connection: a new machine is chosen and the whole startup sequence,
     * including the background connect, runs again.
     */
    protected void askForMachineAgain() {
	askForMachine();
	startup();
    }


    /**
     * Accepts an IP address, a DNS name or the literal "direct connect", which setMachine turns
     * into the technician address.
     */
    private boolean isValidMachine(String machineName) {
	return Util.isValidIP(machineName, true)
		|| Util.isValidDNS(machineName) || "direct connect"
		.equals(machineName);
    }


    protected abstract String getMachine();


    /**
     * Recurses until getMachine returns something valid, then stores it with setMachine, which
     * also resets the current connection.
     */
    protected void askForMachine() {
	String machine = getMachine();

	if (isValidMachine(machine)) {
	    setMachine(machine);
	}
	else {
	    println("Not a valid IP Or DNS name.");
	    askForMachine();
	}
    }


    /**
     * Used when the very first command of a session (help or config) fails: the dots stop, the
     * loss is reported and startup runs again with a new machine.
     */
    protected int firstCommandFailed() {
	waitingForConnectionToEstablish = false;
	println("");
	printError("Communication Loss",
		"could not establish connection to the system.");
	askForMachineAgain();
	return XcliConstants.STATUS_CONNECTION_FAILED;
    }


    /**
     * Shorthand that prints errors and parses the reply with the SAX handler.
     */
    protected int operateInnerCommand(String command, boolean guiCommand,
	    boolean firstCommand) {
	return operateInnerCommand(command, guiCommand, firstCommand, true,
		true);
    }


    /**
     * Sends an internal query and reduces the reply to OK, BAD_COMMAND or CONNECTION_FAILED. With
     * useSax the parsed reply stays in currentSaxHandler, otherwise callers read xmlResult; either
     * way the caller must pick up the result before the next command replaces it. Credential
     * errors trigger new prompts here but the query is not resent.
     */
    protected int operateInnerCommand(String command, boolean guiCommand,
	    boolean firstCommand, boolean printErrorIfOccured, boolean useSax) {
	if (useSax) {
	    currentSaxHandler = XCLIResultSAXHandler.buildHandler(this, false);
	}
	else {
	    currentSaxHandler = null;
	}

	// Replaces commandObject, so any earlier command's parsed state is lost from here on.
	commandObject = new CommandObject(command, defultCommandObject);

	if (guiCommand) {
	    commandObject.setGuiModeOption();
	}

	int returnStatus;

	// A null handler (useSax false) leaves the reply for the xmlResult path below.
	switch (XcliUtils.sendCommand(this, currentSaxHandler)) {
	case XcliConstants.STATUS_CONNECTION_FAILED:
	    // this can happen also if system was shutdown.
	    if (firstCommand) {
		return firstCommandFailed();
	    }
	    println("");
	    printError("Communication Loss",
		    "connection to system has lost.");
	    connectMachine();
	    return XcliConstants.STATUS_CONNECTION_FAILED;

	// Before the session is up, any bad reply means the machine cannot serve us, so startup begins
	// again; later it is just reported to the caller.
	case XcliConstants.STATUS_BAD_COMMAND:
	    if (firstCommand) {
		return firstCommandFailed();
	    }
	    return XcliConstants.STATUS_BAD_COMMAND;
	// The reply arrived; a non-zero status inside it is split into credential errors, which prompt
	// again, and command errors, which are printed only when printErrorIfOccured is set.
	default:
	    if (useSax) {
		returnStatus = currentSaxHandler.getReturnCode().getStatus();
	    }
	    else {
		returnStatus = XcliUtils.checkForErrorsWithOutOutput(
			commandObject, xmlResult);
	    }

	    if (returnStatus != 0) {
		int error;

		if (useSax) {
		    error = XcliUtils.checkWhichError(currentSaxHandler);
		}
		else {
		    error = XcliUtils.checkWhichError(commandObject, xmlResult);
		}

		// 5: bad user name, 4: bad password
		if (error == XcliConstants.STATUS_USER_MISSING) {
		    waitingForConnectionToEstablish = false;
		    println("");
		    println("Error: Bad User, please try again.");
		    askForUser();
		    askForPass();
		}
		else if (error == XcliConstants.STATUS_BAD_PASSWORD) {
		    waitingForConnectionToEstablish = false;
		    println("");
		    println("Error: Bad Password, please try again.");
		    if (passwordRetry == MAX_PASSWORD_RETRY) {
			askForMachine();
			askForUser();
		    }
		    askForPass();
		}
		else if (error == XcliConstants.STATUS_COMMAND_OK) {
		    waitingForConnectionToEstablish = false;
		    println("");

		    if (useSax) {
			XcliUtils.checkForErrors(this, currentSaxHandler, true);
		    }
		    else {
			XcliUtils.checkForErrors(this);
		    }

		    askForUser();
		    askForPass();
		    askForMachine();
		} else if ((error == XcliConstants.STATUS_NOT_ALLOWED_COMMAND || error == XcliConstants.STATUS_ILLEGAL_VALUE_ERROR)
			&& printErrorIfOccured) {
		    if (!useSax) {
			XcliUtils.printError(this, XMLMachine.getCommandElement(xmlResult));
		    } else {
			XcliUtils.printError(this, currentSaxHandler);
		    }
		}
		// Every non-zero status reaches here, even after new credentials were gathered, so callers
		// see the query as failed.
		return XcliConstants.STATUS_BAD_COMMAND;
	    }
	    else {
		return XcliConstants.STATUS_COMMAND_OK;
	    }
	}
    }


    protected abstract String getUser();


    /**
     * Resets the retry count because a new user starts a new password sequence; recurses until the
     * name is non-empty and at most 63 characters.
     */
    protected void askForUser() {
	passwordRetry = 0;

	String user = getUser();

	if (Util.isEmpty(user)) {
	    println("Invalid user name. User name can not be empty.");
	    askForUser();
	} else if (user.length() > 63) {
	    println(String.format(
		    "Invalid username.\n\nValid name contains no more than %d characters.",
		    63));
	    askForUser();
	}
	else {
	    setUser(user);
	}
    }


    protected abstract String getPass();


    protected void askForPass() {
	// Incremented on every call, including the recursive retries after a badly formed password, so
	// malformed entries also count toward MAX_PASSWORD_RETRY.
	passwordRetry++;
	String pass = getPass();

	if (!Util.isValidLoginPassword(pass)) {
	    println("Invalid password.\n\nValid password contains between 6 and 12 characters and can only contain: a-z, A-Z, 0-9");
            pass = "";
	    askForPass();
	}
	else {
	    setPassword(pass);
	}
	// The local copy is cleared on both paths once the value has been handed to setPassword.
	pass = "";
    }


    /**
     * Returns the text before the first space, e.g. "vol_create vol=a" gives "vol_create"; a
     * leading space gives an empty name.
     */
    protected String getCommandName(String commandStartsWith) {
	return commandStartsWith.split(" ")[0];
    }


    /**
     * Prefix match against the syntax arguments, e.g. "po" against {"pool","size"} gives {"pool"};
     * returns null rather than an empty array when nothing matches.
     */
    protected String[] findArgumentFixes(String[] posiableArgs,
	    String typedArg) {
	Vector<String> options = new Vector<String>();

	for (String syntaxArg : posiableArgs) {
	    if (syntaxArg.startsWith(typedArg)) {
		options.add(syntaxArg);
	    }
	}
	if (options.size() == 0) {
	    return null;
	}
	else {
	    return options.toArray(new String[options.size()]);
	}
    }


    protected int getPossibleArgs(String commandName, String[] UsedArgs) {
	try {
	    // Arguments already typed are sent so the system can answer with what is still valid for
	    // this command.
	    String command = "command_complete_syntax command="
		    + getCommandName(commandName);
	    if (UsedArgs != null && UsedArgs.length > 0) {
		command = command + " arguments=" + XcliUtils.ToCsv(UsedArgs);
	    }

	    // GUI mode, not a first command (so no startup restart), errors printed and SAX parsing
	    // on; the handler is read before the finally block clears it.
	    switch (operateInnerCommand(command, true, false, true, true)) {
	    case XcliConstants.STATUS_COMMAND_OK:
		possiableArgsList = XcliUtils
			.producePossibleArgsList(currentSaxHandler);
		break;
	    case XcliConstants.STATUS_CONNECTION_FAILED:
		return XcliConstants.STATUS_CONNECTION_FAILED;
	    default:
		return XcliConstants.STATUS_BAD_COMMAND;

	    }

	    return XcliConstants.STATUS_COMMAND_OK;
	}
	finally {
	    currentSaxHandler = null;
	}
    }


    /**
     * Asks the system for the allowed values of one argument; this query uses xmlResult, not SAX,
     * so the list is built from xmlResult. A connection failure is folded into STATUS_BAD_COMMAND.
     */
    protected int getDefualtValsList(String command, String arg) {

	try {
	    command = "argument_list command=" + command + " argument=" + arg;
	    switch (operateInnerCommand(command, true, false, true, false)) {
	    case XcliConstants.STATUS_COMMAND_OK:
		argumentValuesList = XcliUtils
			.produceArgumentDefualtValsList(xmlResult);
		break;
	    default:
		return XcliConstants.STATUS_BAD_COMMAND;

	    }

	    return XcliConstants.STATUS_COMMAND_OK;
	}
	finally {
	    currentSaxHandler = null;
	}
    }


    protected String[] getDefualtvalues(String typedArg, String commandName,
	    String typedValue) {

	// Both a failed query and a missing list give null, so callers cannot tell them apart.
	if (getDefualtValsList(commandName, typedArg) == XcliConstants.STATUS_COMMAND_OK
		&& argumentValuesList != null) {
	    return filterResults(argumentValuesList, typedValue);
	}
	else {
	    return null;
	}
    }


    protected String[] getListValuesForArg(String typedArg, String typedValue,
	    boolean startedWithQuatation) {

	// The values of an argument come from running its "_list" command, e.g. "pool" runs
	// "pool_list"; argCanBeListed checks that such a command exists.
	String typedArgList = typedArg + "_list";

	if (getOptionsList(typedArgList) == XcliConstants.STATUS_COMMAND_OK) {
	    return filterResults(argumentValuesList, typedValue);
	}
	else {
	    return null;
	}

    }


    protected int getOptionsList(String command) {

	try {
	    // Errors are not printed (printErrorIfOccured false), so a failed listing during
	    // completion stays quiet.
	    switch (operateInnerCommand(command, false, false, false, true)) {
	    case XcliConstants.STATUS_COMMAND_OK:
		argumentValuesList = XcliUtils
			.produceArgumentsList(currentSaxHandler);
		break;
	    default:
		return XcliConstants.STATUS_BAD_COMMAND;

	    }

	    // A successful reply with no parsable list still counts as a failure, which lets
	    // getListValuesForArg pass argumentValuesList to filterResults without a null check.
	    if (argumentValuesList == null) {
		return XcliConstants.STATUS_BAD_COMMAND;
	    }
	    return XcliConstants.STATUS_COMMAND_OK;
	}
	finally {
	    currentSaxHandler = null;
	}
    }


    /**
     * Runs as the first command of a session, so failures go through firstCommandFailed and
     * restart startup; on success commandDetails feeds isCommand.
     */
    protected int getHelpXML() {
	switch (operateInnerCommand(
		"help -t name,syntax,fields,access_control,category,description ",
		false, true)) {
	case XcliConstants.STATUS_COMMAND_OK:
	    commandDetails = XcliUtils.produceHelpDetails(currentSaxHandler);
	    break;
	case XcliConstants.STATUS_CONNECTION_FAILED:
	    return XcliConstants.STATUS_CONNECTION_FAILED;
	default:
	    return XcliConstants.STATUS_BAD_COMMAND;
	}
	return XcliConstants.STATUS_COMMAND_OK;
    }


    /**
     * Filled by getConfigXML and used as the input prompt prefix; null gives a bare ">>" prompt.
     */
    protected String systemName = null;


    /**
     * Also runs as a first command, so a failure here restarts startup too; operateByHelpResult
     * ignores its return value.
     */
    protected int getConfigXML() {
	try {
	    switch (operateInnerCommand("config_get ", true, true)) {
	    case XcliConstants.STATUS_COMMAND_OK:
		systemName = XcliUtils.produceSystemName(currentSaxHandler);
		break;
	    case XcliConstants.STATUS_CONNECTION_FAILED:
		return XcliConstants.STATUS_CONNECTION_FAILED;
	    default:
		return XcliConstants.STATUS_BAD_COMMAND;

	    }

	    return XcliConstants.STATUS_COMMAND_OK;
	}
	finally {
	    currentSaxHandler = null;
	}
    }


    /**
     * Replays the held command with autoApprove true, so exeCommand marks it to ignore warnings
     * and the warning prompt is not shown again.
     */
    private int operateWaitingCommand() {
	return execAndHandleCommand(waitingCommand, true);
    }


    /**
     * Drops the first element; the input needs at least one element, which String.split always
     * provides.
     */
    protected String[] removeCommandFromArgs(String[] args) {
	String[] onlyArgs = new String[args.length - 1];
	System.arraycopy(args, 1, onlyArgs, 0, args.length - 1);
	return onlyArgs;
    }


    /**
     * Reads the -f and -o values into logFileName and outputLogFileName, e.g.
     * "system_logs_get_file -f a.log -o b.log" sets a.log and b.log; other options are skipped and
     * a parser rejection returns false with the fields untouched.
     */
    protected boolean getSourceAndDest(String command) {
	String[] args = removeCommandFromArgs(command.split(" "));
	CommandLineParser commandParser = null;

	try {
	    commandParser = new CommandLineParser(args, "f:o:", true, false);
	}
	catch (java.lang.IllegalArgumentException err) {
	    return false;
	}

	int c;
	while ((c = commandParser.getNextOption()) != -1) {
	    switch (c) {
	    case 'f':
		logFileName = commandParser.getOptionArg();
		break;
	    case 'o':
		outputLogFileName = commandParser.getOptionArg();
		break;
	    }
	}
	return true;
    }


    protected int getLogFileSize() {
	return XcliUtils.getLogFileSizeFromXmlResult(xmlResult);
    }


    /**
     * Always returns STATUS_COMMAND_OK, including when -f is missing or the download fails; those
     * outcomes are only printed.
     */
    protected int getLogProcess(String command) {

	log.info("executing: " + "system_logs_get_file");
	// Each command names its own files: an earlier -f or -o does not carry over.
	logFileName = null;
	outputLogFileName = null;
	getSourceAndDest(command);
	if (logFileName != null) {
	    getLogFile();
	}
	else {
	    printError("NO_FILE_TO_GET", "-f " + '"' + "file" + '"'
		    + "  must be given.");
	}
	return XcliConstants.STATUS_COMMAND_OK;
    }


    /**
     * A first fragment query with size 0 only reports the file size; on success the percentage
     * ticker starts, the file is downloaded, the ticker is stopped and its bracketed text erased.
     * If that first query fails nothing more is printed here.
     */
    protected void getLogFile() {
	try {
	    switch (operateInnerCommand(
		    "system_logs_get_file_fragment beg=0 size=0 file="
		    + logFileName, false, false, true, false)) {
	    case XcliConstants.STATUS_COMMAND_OK:

		// Must be set before callBackAfterTimeout, which returns at once when neither wait flag is
		// set.
		waitingForLogFile = true;

		print("[" + XcliUtils.to3Dig(0) + "]");
		callBackAfterTimeout(-1);
		boolean saved = getLogFileOfSize(getLogFileSize());

		waitingForLogFile = false;
		// The progress text "[nnn]" is five characters wide, which is exactly what erase5Chars
		// removes.
		erase5Chars();
		// Both counters are reset so the next download starts from 0 and the ticker does not
		// compare against a stale value.
		precentOfLog = 0;
		lastPrintedPrecentOfLog = 0;
		if (saved) {
		    println("Command executed successfully.");
		}
		else {
		    printError("FAILED_TO_GET_FILE", "The log file " + logFileName
			    + " could not be saved to " + outputLogFileName + ".");
		}
	    }
	}
	finally {
	    currentSaxHandler = null;
	}
    }


    /**
     * @return true when the whole log file was written to the output file
     */
    protected boolean getLogFileOfSize(int logFileSize) {

	// Without -o the download is saved under the remote file's own name.
	if (outputLogFileName == null) {
	    outputLogFileName = logFileName;
	}

	File file = new File(outputLogFileName);
	if (!file.exists()) {
	    file = new File(outputLogFileName);
	}
	try (FileOutputStream file_output = new FileOutputStream(file)) {
	    DataOutputStream data_out = new DataOutputStream(file_output);

	    int beginning = 0;
	    int sizeNeeded = logFileSize;

	    int size = 0;
	    // fetch the file in fragments of at most 10000 bytes
	    while (sizeNeeded > 0) {

	    	// Example for 25000 bytes: fragments of 10000, 10000 and 5000 at offsets 0, 10000 and
	    	// 20000, with progress 40, 80 and 100 percent; a size of 0 skips the loop and leaves
	    	// an empty file.
	    	if (sizeNeeded > 10000) {
		    size = 10000;
		}
		else {
		    size = sizeNeeded;
		}
		if (operateInnerCommand(
			"system_logs_get_file_fragment beg=" + beginning
			+ " size=" + size + " file=" + logFileName,
			false, false, true, false) == XcliConstants.STATUS_COMMAND_OK) {
		    String data = XcliUtils
			    .getLogFileDataFromXmlResult(xmlResult);
		    // data is hex encoded, two characters per byte
		    for (int i = 0; i < data.length(); i++, i++) {
			// Each pair of hex digits becomes one byte, e.g. "4a0d" writes 0x4a then 0x0d; this
			// assumes an even-length string.
			data_out.writeByte(Integer.parseInt(""
				+ data.charAt(i) + data.charAt(i + 1), 16));
		    }
		}
		else {
		    // A failed fragment ends the download, so the file has no unreported gap.
		    return false;
		}

		beginning = beginning + size;
		sizeNeeded = sizeNeeded - size;
		// The multiply is done in float, so large sizes do not overflow int before the divide;
		// logFileSize is positive whenever the loop runs.
		float percent = (float) (logFileSize - sizeNeeded) * 100 / logFileSize;
		precentOfLog = (int) percent;
	    }

	}
	catch (FileNotFoundException e) {
	    return false;
	}
	catch (IOException e) {
	    return false;
	}
	finally {
	    currentSaxHandler = null;
	}
	return true;
    }


    /**
     * Asks for the password again and compares it exactly with the one stored in the session
     * defaults.
     */
    private boolean validatePass() {
	String pass = getPass();

	return pass.equals(defultCommandObject.getPassword());
    }


    /**
     * A wrong password silently skips the shutdown and still reports STATUS_COMMAND_OK.
     */
    private int shutDownMachine(String command) {
	log.info("shutdown machine command: " + command);
	if (validatePass()) {
	    return execAndHandleCommand(command, false);
	}
	else {
	    return XcliConstants.STATUS_COMMAND_OK;
	}

    }


    /**
     * Handles some commands locally before anything is sent: an empty line, quit/exit (whole line,
     * any case), log download, shutdown, and logout/logoff; the last returns STATUS_RESTART so the
     * input loop restarts the session.
     */
    public int exeConsoleCommand(String command) {
	if (command.trim().isEmpty()) {
	    return XcliConstants.STATUS_COMMAND_OK;
	}

	if (command.equalsIgnoreCase("quit")
		|| command.equalsIgnoreCase("exit")) {
	    stopSession();
	    return XcliConstants.STATUS_COMMAND_OK;
	}

	// These matches compare only the first space-separated word, exactly and with case.
	if (command.split(" ")[0].equals("system_logs_get_file")) {
	    return getLogProcess(command);
	}

	if (command.split(" ")[0].equals("shutdown".trim())) {
	    return shutDownMachine(command);
	}

	if (command.split(" ")[0].equals("logout")
		|| command.split(" ")[0].equals("logoff")) {
	    return XcliConstants.STATUS_RESTART;
	}

	return execAndHandleCommand(command, false);
    }


    /**
     * Passes error statuses through after logging them. A warning without autoApprove holds the
     * command, asks yes/no and either replays it or returns STATUS_CONNECTION_FAILED; a warning
     * under autoApprove and all other statuses go on to print the result.
     */
    private int execAndHandleCommand(String command, boolean autoApprove) {
	log.info("executing " + command);
	int status = exeCommand(command, commandID, autoApprove);
	switch (status) {
	case XcliConstants.STATUS_CONNECTION_FAILED:
	    log.info("executed " + command + "and got " + "STATUS_CONNECTION_FAILED");
	    return XcliConstants.STATUS_CONNECTION_FAILED;
	case XcliConstants.STATUS_NOT_ALLOWED_COMMAND:
	    log.info("executed " + command + "and got " + "STATUS_NOT_ALLOWED_COMMAND");
	    return XcliConstants.STATUS_NOT_ALLOWED_COMMAND;
	case XcliConstants.STATUS_BAD_COMMAND:
	    log.info("executed " + command + "and got " + "STATUS_BAD_COMMAND");
	    return XcliConstants.STATUS_BAD_COMMAND;
	case XcliConstants.STATUS_WARNING:
	    // the command returned a warning, ask the user before running it again
	    if (!autoApprove) {
		storeCommandTillApprove(command);
		if (!promptYNQuestion("Warning:   " + warning)) {
		    return XcliConstants.STATUS_CONNECTION_FAILED; 
		} else {
		    return operateWaitingCommand();
		}
	    }
	}

	// With no XML reply the exeCommand status is returned as is; otherwise the printed result
	// decides between COMMAND_FAILED and COMMAND_OK.
	if (xmlResult != null) {
	    if (XcliUtils.printResult(this) == XcliConstants.STATUS_COMMAND_FAILED)
		return XcliConstants.STATUS_COMMAND_FAILED;
	    else
		return XcliConstants.STATUS_COMMAND_OK;
	}
	else {
	    return status;
	}

    }


    protected abstract boolean startCompletion();


    protected abstract boolean startHistory();


    protected abstract boolean stopCompletion();


    protected abstract boolean stopHistory();


    protected abstract void stopSession();


    protected abstract String promptForInput();


    protected abstract boolean setPromptString(String string);


    public void printWelcomeMessage() {
	String welcomeMessage = XcliUtils.getXcliWelocmeMessage();
	if (!Util.isEmpty(welcomeMessage)) {
	    println(welcomeMessage);
	}
    }


    /**
     * Runs on the session thread until promptForInput returns null; a logout returns through
     * restartSession, which skips stopSession here.
     */
    private void startWaitingForInput() {
	setPromptString((systemName != null ? systemName : "") + ">>");

	startCompletion();
	startHistory();

	String command = "";
	while ((command = promptForInput()) != null) {
	    if (exeConsoleCommand(command) == XcliConstants.STATUS_RESTART) {
		restartSession();
		return;
	    }
	}

	stopSession();
    }


    /**
     * Clears machine, user, password and system name, then runs the full credential and connection
     * sequence again, nested inside the current input loop's call.
     */
    public void restartSession() {
	systemName = null;
	defultCommandObject.removePass();
	defultCommandObject.removeUser();
	defultCommandObject.removeMachine();
	commandObject = defultCommandObject;

	checkForStartUp();
    }


    /**
     * A connection failure needs nothing more here because firstCommandFailed has already asked
     * for a machine and restarted startup.
     */
    protected void operateByHelpResult() {
	switch (getHelpXML()) {
	case XcliConstants.STATUS_COMMAND_OK:
	    waitingForConnectionToEstablish = false;
	    getConfigXML();
	    println("");
	    startWaitingForInput();
	    break;
	// A bad help reply starts the connection sequence again with the same machine and credentials.
	case XcliConstants.STATUS_BAD_COMMAND:
	    startup();
	    break;
	}
    }


    /**
     * Prints "connecting" and starts the dot ticker; it runs until waitingForConnectionToEstablish
     * is cleared.
     */
    protected void waitForConnectionState() {
	print("connecting");
	waitingForConnectionToEstablish = true;
	callBackAfterTimeout(-1);

    }


    /**
     * Cleared after the first getUserAndPassFromEnv call, so stored credentials are used for the
     * first login only; later logins fall back to prompts.
     */
    boolean isFirstLogin = true;


    /**************************************************************************
     * This method reads the user name and password from the environment, or
     * on first login from the credentials stored in XIVProperties.
     *************************************************************************/
    protected void getUserAndPassFromEnv() {

	// first check if user has defined user name or password as arguments
	// if not then try to cath them from environment

	if (!commandObject.isUseUser()) {
	    // Precedence: a value already given to commandObject, then the environment variable, then
	    // the stored credentials (first login only).
	    String userFromEnv = XIVProperties.getInstance()
		    .getEnvironmentVariable("XIV_XCLIUSER");

	    if (userFromEnv == null) {

		CredentialsUtils.Credentials cred = (isFirstLogin) ? XIVProperties.getInstance()
			.getCredentials() : null;

		userFromEnv = (cred != null) ? CredentialsUtils.decode(cred
			.getUserName()) : null;
	    }

	    if (userFromEnv != null) {
		commandObject.addUser(userFromEnv);
	    }
	}
	if (!commandObject.isUsePassword()) {
	    String passFromEnv = XIVProperties.getInstance()
		    .getEnvironmentVariable("XIV_XCLIPASSWORD");

	    if (passFromEnv == null) {
		CredentialsUtils.Credentials cred = (isFirstLogin) ? XIVProperties.getInstance()
			.getCredentials() : null;
		passFromEnv = (cred != null) ? CredentialsUtils.decode(cred
			.getPassword()) : null;
	    }

	    if (passFromEnv != null) {
		commandObject.addPass(passFromEnv);
	    }
	}
	isFirstLogin = false;
    }


    protected void checkForStartUp() {
	setUserPassAndMachine();
	startup();
    }


    /**
     * Order: machine, then environment or stored credentials, then prompts for anything still
     * missing; a password that is present but fails Util.isValidLoginPassword is asked for again.
     */
    protected void setUserPassAndMachine() {
	if (!isMachineExist()) {
	    askForMachine();
	}

	getUserAndPassFromEnv();

	if (!commandObject.isUseUser())
	    askForUser();

	if (!commandObject.isUsePassword() // or invalid
		|| !Util.isValidLoginPassword(commandObject.getPassword())) {
	    askForPass();
	}
    }


    /**
     * With a machine set, it starts the ticker and connects on a separate "xcliSession" thread, so
     * the caller returns at once and the console runs on that thread. Without a machine it asks
     * for one and comes back here.
     */
    public void startup() {
	log.info("startup() started");

	if (isMachineExist()) {

	    if (defultCommandObject.isUseTechnicianIP()) {
		println("Connecting Directly (IP: " + XIVProperties.getTechnicianIP() + ")");
	    }

	    waitForConnectionState();

	    new Thread(new Runnable() {

		@Override
		public void run() {
		    // A failed login asks for machine, user and password again and calls startup, which
		    // starts a new session thread and lets this one end.
		    if (makeConnection()) {
			if (systemConnection == null
				|| !systemConnection.isActiveSession()) {
			    waitingForConnectionToEstablish = false;
			    println("");
			    askForMachineAgain();
			}
			else {
			    operateByHelpResult();
			}
		    }
		    else {
			waitingForConnectionToEstablish = false;

			askForMachine();
			askForUser();
			askForPass();

			startup();
		    }

		}
	    }, "xcliSession").start();

	}
	else {
	    askForMachineAgain();
	}
    }


    protected abstract void startSession();


    public void setUser(String userName) {
	defultCommandObject.addUser(userName);
    }


    public void setPassword(String pass) {
	defultCommandObject.addPass(pass);
    }


    /**
     * Drops the current connection so the next makeConnection opens a new one, and points
     * commandObject back at the defaults.
     */
    public void setMachine(String ip) {
	systemConnection = null;
	activeManager = 1;
	// "direct connect" maps to the technician address and turns on the technician-IP mode used by
	// startup's message.
	if (ip.equals("direct connect")) {
	    defultCommandObject.setUseTechnicianIP(true);
	    defultCommandObject.replaceMachine(XIVProperties.getTechnicianIP());
	}
	else {
	    defultCommandObject.replaceMachine(ip);
	    defultCommandObject.setUseTechnicianIP(false);
	}
	commandObject = defultCommandObject;
    }


    /**
     * Takes the word just before each "=" as an argument name and strips a leading "[". Example:
     * "vol_create vol=<n> size=<s> [pool=<p>]" gives {"vol","size","pool"}; the text after the
     * last "=" is never a name.
     */
    protected String[] getAllSyntaxArgs(String syntax) {
	String[] splitedByEquales = syntax.split("=");

	String[] args = new String[splitedByEquales.length - 1];

	for (int i = 0; i < splitedByEquales.length - 1; i++) {
	    String[] splitedBySpaces = splitedByEquales[i].split(" ");

	    String arg;

	    if (splitedBySpaces.length > 0) {
		arg = splitedBySpaces[splitedBySpaces.length - 1];
	    }
	    else {
		arg = splitedByEquales[i];
	    }

	    if (arg.startsWith("[")) {
		arg = arg.replace('[', ' ').trim();
	    }

	    args[i] = arg;
	}

	return args;
    }


    protected boolean isCommand(String commandName) {
	CommandDetail command = new CommandDetail();
	command.name = commandName;

	// floor() returns the greatest entry that is not greater than the probe, under CommandDetail's
	// ordering. The names are then compared for an exact match. If no entry is smaller, floor()
	// returns null and there is no such command. commandDetails must be filled by getHelpXML
	// first.
	if (commandDetails.floor(command) != null && commandDetails.floor(command).name.equals(commandName)) {
	    return true;
	}

	return false;
    }


    /**
     * An argument is listable when a command named "<arg>_list" exists, e.g. "pool" is listable if
     * "pool_list" appears in the help data.
     */
    protected boolean argCanBeListed(String arg) {
	arg = arg + "_list";

	return isCommand(arg);

    }


    /**
     * "pool=abc" and "pool" both give "pool", "=x" gives an empty string, and a lone "=" gives
     * null.
     */
    protected String getTypedArg(String fullArg) {
	if (!fullArg.equals("=")) {
	    return fullArg.split("=")[0];
	}
	else {
	    return null;
	}
    }


    /**
     * Skips the command word; a lone "=" anywhere makes the whole result null.
     */
    protected String[] getTypedArgs(String commandTyped) {

	String[] commandArgs = XcliUtils.splitArgs(commandTyped);
	String[] args = new String[commandArgs.length - 1];

	for (int i = 1; i < commandArgs.length; i++) {
	    args[i - 1] = getTypedArg(commandArgs[i]);
	    if (args[i - 1] == null) {
		return null;
	    }
	}

	return args;
    }


    protected boolean checkIfExist(String arg, String[] syntaxArgs) {

	for (String argument : syntaxArgs) {
	    if (argument.equals(arg)) {
		return true;
	    }
	}

	return false;
    }


    /**
     * Keeps the typed names that are also syntax names, in typed order and with repeats, trimmed
     * to the number found; e.g. typed {"vol","x","vol"} against {"vol","size"} gives
     * {"vol","vol"}.
     */
    protected String[] getUsedArgs(String[] syntaxArgs, String[] typedArgs) {
	String[] existArgs = new String[typedArgs.length];
	int existArgsNumber = 0;

	for (String arg : typedArgs) {
	    if (checkIfExist(arg, syntaxArgs)) {
		existArgs[existArgsNumber] = arg;
		existArgsNumber++;
	    }
	}

	if (existArgs.length != existArgsNumber) {
	    String[] newExistArgs = new String[existArgsNumber];
	    System.arraycopy(existArgs, 0, newExistArgs, 0, existArgsNumber);
	    existArgs = newExistArgs;
	}

	return existArgs;
    }


    protected String[] getUnUsedArgs(String[] syntaxArgs, String[] typedArgs) {

	// The syntax args that were typed, each once however often it was typed.
	String[] usedArgs = getUsedArgs(typedArgs, syntaxArgs);

	// Sized from the matches found; the loop then keeps the syntax names that were not typed, e.g.
	// syntax {"vol","size","pool"} with typed {"vol"} gives {"size","pool"}.
	String[] unUsedArgs = new String[syntaxArgs.length - usedArgs.length];
	int unExistArgsNumber = 0;

	for (String syntaxArg : syntaxArgs) {
	    if (!checkIfExist(syntaxArg, typedArgs)) {
		unUsedArgs[unExistArgsNumber] = syntaxArg;
		unExistArgsNumber++;
	    }
	}

	return unUsedArgs;
    }


    /**
     * True when the argument has no quote, or a single opening quote right after its first "=".
     * Example: name="my vol gives true, name="a" gives false (quote closed), na"me= gives false.
     */
    protected boolean ArgQuotationsAreCompleteReady(String arg) {
	int firstOcoranceOfQuotation = arg.indexOf("\"");

	if (firstOcoranceOfQuotation != -1) {
	    if (arg.indexOf("=") + 1 != firstOcoranceOfQuotation) {
		return false;
	    }

	    if (arg.indexOf("\"", firstOcoranceOfQuotation + 1) != -1) {
		return false;
	    }
	}
	return true;
    }


    /**
     * An empty or null argument gives false; otherwise the quote check decides.
     */
    protected boolean tryedToFixlastArg(String argTyped) {
	if (argTyped == null || argTyped.equals("")) {
	    return false;
	}
	else {
	    return ArgQuotationsAreCompleteReady(argTyped);
	}
    }


    /**
     * True only when the argument has no "=", e.g. "pool" is true and "pool=" is false because
     * split drops the empty trailing value.
     */
    protected boolean lastArgWithNoValue(String argTyped) {
	String justArg = getTypedArg(argTyped);
	return justArg.equals(argTyped);
    }


    protected boolean tryToCompleteArg(String argTyped) {
	return lastArgWithNoValue(argTyped);
    }


    /**
     * Flags a typed name that is not an option (no leading "-") and not in the syntax list, so a
     * completion fix can be offered.
     */
    protected boolean argNeedToBeFixed(String[] syntaxArgs, String commandTyped, String typedArg) {
	return typedArg != null
		&& (!typedArg.startsWith("-") && !checkIfExist(typedArg,
			syntaxArgs));
    }


    /**
     * Two passes, the first counting matches and the second filling an array of exactly that size,
     * with list order kept; an empty typedValue matches every value.
     */
    protected String[] filterResults(String[] argumentValuesList,
	    String typedValue) {
	int valNumber = 0;

	for (String val : argumentValuesList) {
	    if (val.startsWith(typedValue)) {
		valNumber++;
	    }
	}

	String[] filteresVals = new String[valNumber];

	valNumber = 0;
	for (String val : argumentValuesList) {
	    if (val.startsWith(typedValue)) {
		filteresVals[valNumber] = val;
		valNumber++;
	    }
	}

	return filteresVals;
    }


    protected boolean containSpase(String string) {
	return string.contains(" ".subSequence(0, 1));
    }


    protected String addEqualSighnToArg(String fullArg) {
	return fullArg + "=";
    }


    protected String addspaceToArg(String fullArg) {
	return fullArg + " ";
    }


    protected boolean lastArgWithoutSpaceAfterQuotations(
	    String typedTextForCompletion) {
	return typedTextForCompletion.endsWith("\"");
    }


    /**
     * Routed through print so a subclass's print decides where text goes; the line separator
     * follows the platform.
     */
    @Override
    public void println(String string) {
	print(string + System.getProperty("line.separator"));
    }


    /**
     * Ends what reConnectState began: the dots stop at their next tick and the cursor moves to a
     * new line.
     */
    public void unReConnectState() {
	waitingForConnectionToEstablish = false;
	println("");
    }


    /**
     * Starts the dot ticker like waitForConnectionState, under a different message.
     */
    public void reConnectState() {
	print("Trying to reconnect.");
	log.info("Trying to reconnect.");
	waitingForConnectionToEstablish = true;
	callBackAfterTimeout(-1);
    }


    protected abstract void eraseChar();


    protected void erase5Chars() {
	eraseChar();
	eraseChar();
	eraseChar();
	eraseChar();
	eraseChar();
    }

    protected TimeThread timeThread = null;

    /**
     * Milliseconds passed to each TimeThread, so a dot or progress update appears at most once per
     * tick.
     */
    protected int pullTime = 2000;


    /**
     * Each call prints at most one update and schedules the next via a new TimeThread, so ticking
     * stops on the first call after both wait flags are cleared. The connection wait comes before
     * log progress, and progress is printed only when the percentage has changed.
     */
    @Override
    public void callBackAfterTimeout(int timePassed) {

	if (timeThread != null) {
	    timeThread = null;
	}

	if (!waitingForConnectionToEstablish && !waitingForLogFile) {
	    return;
	}

	if (waitingForConnectionToEstablish) {
	    if (defultCommandObject.getGuiMode()) {
		// In GUI mode printing is deferred to the AWT event thread, so the flag is checked again
		// there because it may have been cleared in the meantime.
		EventQueue.invokeLater(new Runnable() {

		    @Override
		    public void run() {
			if (waitingForConnectionToEstablish) {
			    print(".");
			}
		    }
		});
	    }
	    else {
		if (waitingForConnectionToEstablish) {
		    print(".");
		}
	    }
	}
	else if (waitingForLogFile && lastPrintedPrecentOfLog != precentOfLog) {
	    // lastPrintedPrecentOfLog is compared again on the event thread, so two queued updates
	    // with the same percentage print only once.
	    if (defultCommandObject.getGuiMode()) {
		EventQueue.invokeLater(new Runnable() {

		    @Override
		    public void run() {
			if (lastPrintedPrecentOfLog != precentOfLog) {
			    erase5Chars();
			    lastPrintedPrecentOfLog = precentOfLog;
			    print("[" + XcliUtils.to3Dig(precentOfLog) + "]");
			}
		    }
		});
	    }
	    else {
		if (lastPrintedPrecentOfLog != precentOfLog) {
		    erase5Chars();
		    lastPrintedPrecentOfLog = precentOfLog;
		    print("[" + XcliUtils.to3Dig(precentOfLog) + "]");
		}
	    }

	}

	timeThread = new TimeThread(pullTime, -1L, this);
	timeThread.start();
    }

    protected String logFileName = null;
    private String outputLogFileName = null;
    /**
     * Written by the download loop in getLogFileOfSize and read by the ticker, which redraws when
     * it differs from lastPrintedPrecentOfLog.
     */
    protected int precentOfLog = 0;
    public boolean waitingForLogFile = false;
    protected int lastPrintedPrecentOfLog = 0;

    /**
     * Once passwordRetry reaches this value, a bad password reply also asks for machine and user
     * again.
     */
    private final int MAX_PASSWORD_RETRY = 3;
    private int passwordRetry = 0;


    /**
     * Drops the completion lists and help data; getHelpXML must run again before isCommand or
     * argCanBeListed is used.
     */
    @Override
    public void releaseUnusedObjects() {
        super.releaseUnusedObjects();
	possiableArgsList = null;
	argumentValuesList = null;
	commandDetails = null;
    }

}
