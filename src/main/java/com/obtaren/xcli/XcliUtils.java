/*
 * Static helpers that run command-line client requests. They answer local options without a
 * session, resolve the target system and credentials, and connect by trying each configured
 * management address in turn. They then send commands, map replies to status codes and print
 * results as XML, CSV or padded text columns. A run goes through startXcliOperation: credentials,
 * then makeConnection, then performXCLICommand or performXCLICommands, with one reconnect if the
 * session dropped. Table output keeps its fields, titles and widths in static arrays, so
 * setHeadersStrings runs before the width and row printers.
 */
package com.obtaren.xcli;

import com.obtaren.msms.ResponseHandler;
import com.obtaren.ssl.CertificateHolder;
import com.obtaren.ssl.KeystoreUtils;
import com.obtaren.ssl.MsmsCertificateAlias;
import com.obtaren.ssl.SSLCertificatesManager;
import com.obtaren.xcli.common.XIVProperties;
import com.obtaren.xcli.common.util.FileUtil;
import com.obtaren.xcli.common.util.Util;
import com.obtaren.xcli.common.util.XIVCertUtils;
import com.obtaren.xcli.common.xml.XCLIResultSAXHandler;
import com.obtaren.xcli.common.xml.XMLMachine;
import com.obtaren.xcli.manager.CommandObject;
import com.obtaren.xcli.manager.SocketSessionCmds;
import com.obtaren.xcli.state.SystemConfiguration;
import com.obtaren.xcli.state.XIVSystems;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.Vector;

import org.apache.log4j.Logger;

@SuppressWarnings("all")
public class XcliUtils {

	/**
	 * Error code printed by repairConnection when no management address answered or a certificate
	 * was refused.
	 */
	private static final String NO_CONNECTION = "NO_CONNECTION";

	private static final String DOUBLE_QUOTE = "\"";

	private static final String VALUE_ATT = "value";

	private static final String COMMA= ",";

	/**
	 * Separator between entries of the fields column in help rows.
	 */
	private static final String DOUBLE_SPACE = "  ";
	private static final String EMPTY_STR = "";
	
	/**
	 * Column names read from the help-command rows by produceHelpDetails.
	 */
	private static final String COMMAND_DESCRIPTION_ATT = "description";
	private static final String COMMAND_CATEGORY_ATT = "category";
	private static final String COMMAND_ACCESS_CONTROL_ATT = "access_control"; 
	private static final String COMMAND_FIELDS_ATT = "fields";
	private static final String COMMAND_SYNTAX_ATT = "syntax";
	private static final String COMMAND_NAME_ATT = "name";
	
	private final static Logger log = Logger.getLogger(XcliUtils.class);
	/**
	 * Global switch that performXCLIOption sets when debug messages are requested. Nothing in this
	 * code sets it back, so once true it stays true for the process and turns on the extra log
	 * lines in the connection and credential code.
	 */
	public static boolean DEBUG_MODE = false;
	/**
	 * Status codes returned by the command paths; startXcliOperation passes the final one to
	 * handleReturnCode, which makes it the process exit code in standalone mode. No code 6 is
	 * defined.
	 */
	public static final int STATUS_COMMAND_OK=0;
	public static final int STATUS_COMMAND_FAILED=1;
	public static final int STATUS_CONNECTION_FAILED=2;
	public static final int STATUS_PASSWORD_MISSING=3;
	public static final int STATUS_BAD_PASSWORD=4;
	public static final int STATUS_USER_MISSING=5;
	public static final int STATUS_NOT_ALLOWED_COMMAND=7;
	public static final int STATUS_BAD_COMMAND=8;
	public static final int STATUS_INTERNAL_ERROR=9;
	public static final int STATUS_ILLEGAL_VALUE_ERROR=10;
	public static final int STATUS_RESTART=11;
	public static final int STATUS_MISSING_ARGUMENTS=12;
	public static final int STATUS_WARNING=13;

	/**
	 * Server return codes that getReturnCodeValue maps onto the status codes above; a code not
	 * listed there maps to STATUS_COMMAND_OK.
	 */
	public static final String ERROR_DELETE_CODE = "ARE_YOU_SURE_YOU_WANT_TO_DELETE_POOL";
	public static final String ERROR_USERNAME_CODE = "USER_NAME_DOES_NOT_EXIST";
	public static final String ERROR_PASSWORD_CODE = "INCORRECT_PASSWORD";
	public static final String ERROR_FORBIDDEN_CODE = "OPERATION_FORBIDDEN_FOR_USER_CATEGORY";
	public static final String ILLEGAL_VALUE = "ILLEGAL_VALUE";
    public static final String NO_ERROR_CODE = "SUCCESS";
    public static final String MISSING_ARGUMENTS_CODE = "MISSING_ARGUMENTS";
    public static final String UNRECOGNIZED_COMMAND = "UNRECOGNIZED_COMMAND";
	/**
	 * Property key read by shouldReplaceSpecialChars; only the exact values true or yes turn the
	 * replacement on.
	 */
	public static final String KEY_REPLACE_SPECIAL_CHARS = "replaceSpecialCharsInXcliXml";
	private static final String YES = "yes";
	private static final String TRUE = "true";
	
	/**
	 * Messages and words for the certificate subcommands; command and type words are compared
	 * ignoring case, while argument names are looked up exactly in the command map.
	 */
	public static final String CERTMAN_ERROR_TRUSTSTORE					= "Problems while accessing trusted certificates.";
	public static final String CERTMAN_ERROR_CANNOT_FIND				= "Cannot find certificate.";
	public static final String CERTMAN_ERROR_CANNOT_REMOVE				= "Cannot remove certificate.";
	public static final String CERTMAN_ERROR_CANNOT_IMPORT				= "Cannot import certificate.";
	public static final String CERTMAN_CMD_LIST							= "list";
	public static final String CERTMAN_CMD_ARG_TYPE						= "type";
	public static final String CERTMAN_CMD_ARG_VAL_LIST_TYPE_ALL		= "all";
	public static final String CERTMAN_CMD_ARG_VAL_LIST_TYPE_GLOBAL		= "global";
	public static final String CERTMAN_CMD_ARG_VAL_LIST_TYPE_PRIVATE	= "private";
	public static final String CERTMAN_CMD_SHOW							= "show";
	public static final String CERTMAN_CMD_REMOVE						= "remove";
	public static final String CERTMAN_CMD_IMPORT						= "import";
	public static final String CERTMAN_CMD_ARG_ALIAS					= "alias";
	public static final String CERTMAN_CMD_ARG_PEM						= "pem";

	
	/**
	 * Table state carried between calls: setHeadersStrings fills headerFields (field paths to
	 * read) and headerValues (printed titles), setColumnsWidths fills columnsWidths, and
	 * printHeaders, printUser and printCSV read them. userHeaders holds the output fields the user
	 * asked for and is reset by printResult on each call.
	 */
	private static String [] headerFields = null;
	private static String [] headerValues = null;
	private static int [] columnsWidths = null;
	private static String [] userHeaders = null;
	
	/**
	 * Number of space widths added to each column as the gap between columns.
	 */
	public static final int columnsGap = 3;
	
	/**
	 * Handles options that are answered locally without a session. It returns true when one was
	 * handled, so no command needs sending, and false when a real command remains. The checks run
	 * in a fixed order: an empty command outside session mode shows help even if other flags are
	 * set, and version wins over help, list, add, delete and certificate management.
	 */
	public static boolean performXCLIOption(XcliManager xcliManager) {
		
		if(xcliManager.commandObject.isDebugMessages()) DEBUG_MODE = true;
			
		/* no command given outside session mode: show help */
		if (!xcliManager.sessionMode && xcliManager.commandObject.getFullCommand().trim().length() == 0) {
			printHelp();
			return true;
		}
		
		if (xcliManager.commandObject.isShowVersion()) {
			String build = XIVProperties.getInstance().getProperty("build");
			xcliManager.println("xcli version: "+
							 XIVProperties.getInstance().getProperty("version") + 
							 (build==null?"":" build "+build));
			xcliManager.println("\nLicensed Materials - Property of Northwind Systems" +
					" and other(s)." +
					" Copyright (C) 2008, 2015. Northwind and XIV are registered trademarks" +
					" of Northwind Systems in the United States, other countries, or both.");
			return true;
		}
		
		if (xcliManager.commandObject.isShowHelp()) {
			printHelp();
			return true;
		}
		
		if (xcliManager.commandObject.isListSystems()) {
			XIVSystems.getInstance().printSystems();
			return true;
		}
		
		if (xcliManager.commandObject.isAddSystem()) {
			// Adding a system needs at least one management IP; the usage text is printed and
			// logged, but true is still returned so nothing is sent.
			if (xcliManager.commandObject.getManagerIPs().size()==0) {
				xcliManager.println("Invalid command (missing IPs): " + 
								 xcliManager.commandObject.getFullCommand() +
								 getUsage());
				log.info("Invalid command (missing IPs): " + 
								 xcliManager.commandObject.getFullCommand() +
								 getUsage());
				return true;
			}
				
			// addSystem returns false when the name already exists in the configuration; on
			// success the updated list is printed.
			if (XIVSystems.getInstance().addSystem(xcliManager.commandObject.getMachine(),
								 			xcliManager.commandObject.getManagerIPs(), "", xcliManager.commandObject.getFullConfPath()))
				XIVSystems.getInstance().printSystems();
			else {
				xcliManager.println("Configuration already exist: " + xcliManager.commandObject.getFullCommand());
				log.info("Configuration already exist: " + xcliManager.commandObject.getFullCommand());
			}
			return true;
		}
		
		if (xcliManager.commandObject.isDeleteSystem()) {
			// The machine name is removed from the configuration file; false means no such entry
			// existed.
			if (XIVSystems.getInstance().deleteSystem(null, xcliManager.commandObject.getMachine(), xcliManager.commandObject.getFullConfPath()))
				XIVSystems.getInstance().printSystems();
			else{
				xcliManager.println("Configuration does not exist: " + xcliManager.commandObject.getFullCommand());
				log.info("Configuration does not exist: " + xcliManager.commandObject.getFullCommand());
			}
			return true;
		}
		
		if (xcliManager.commandObject.isCertificateManagement()) {
			certificatesManagement(xcliManager);
			return true;
		}
		
		return false;
	}
      
    public static String getUsage() {
		return "\nusage: <options> <arguments>\n";
	}

    /**
     * Removes every double-quote character anywhere in the string, not only at its ends, so
     * name="a b" becomes name=a b.
     */
    public static String removeQuotationsIfExist(String string) {
        return string.replaceAll(DOUBLE_QUOTE, EMPTY_STR);
    }

    /**
     * Splits a command line on spaces while keeping a double-quoted run, quotes included, inside
     * one argument. For vol_create vol="my vol" size=1 the result is vol_create, vol="my vol" and
     * size=1. Runs of spaces yield no empty arguments, and an unterminated quote takes the rest of
     * the line.
     */
    public static String [] splitArgs(String args) {
		String arg = "";
		Vector<String> argsV = new Vector<String>();
		for (int i=0;i<args.length();i++) {
			if (args.charAt(i)=='"') {
				arg += args.charAt(i);
				if (++i>=args.length()) break;
				while (args.charAt(i)!='"') {
					arg += args.charAt(i);
					if (++i>=args.length()) break;
				}
				// The closing quote is appended only when one was found before the end of the
				// input; the for loop's i++ then moves past it.
				if (i<args.length()) arg += args.charAt(i);
			} else if (args.charAt(i)==' ') {
				// An argument made only of spaces is dropped; others are trimmed with Util.trimAll
				// before being kept.
				if (!arg.replaceAll(" ", "").equals("")) {
					argsV.add(Util.trimAll(arg));
				}
				arg = "";
			} else arg += args.charAt(i);
		}
		// The last argument has no space after it to end it, so it is added here after the loop.
		if (!arg.replaceAll(" ", "").equals("")) {
			argsV.add(arg);
		}
		String [] result = new String[argsV.size()];
		return argsV.toArray(result);
	}
	
	/**
	 * True when the string contains any double quote, closed or not.
	 */
	public static boolean hasOpenQuotations(String string) {
		return (string.indexOf("\"")!=-1);
	}
	
	/**
	 * True when a second double quote follows the first. With no quote at all, indexOf gives -1,
	 * the second search starts at 0 and finds nothing, so the result is false.
	 */
	public static boolean hasOpenAndCloseQuotations(String string) {
		int OpenQuotationsIndex = string.indexOf("\"");
		return (string.indexOf("\"", OpenQuotationsIndex + 1) != - 1 );
	}
	
    /**
     * Left-pads a number to three digits: 7 gives 007, 42 gives 042, and 1234 stays 1234.
     */
    public static String to3Dig(int number) {
    	if (number<10) return "00"+number;
    	if (number<100) return "0"+number;
    	return ""+number;
    }
    
    /**
     * Returns the longest common prefix of two strings, comparing up to the shorter length. For
     * vol_list and vol_create the first difference is at index 4, so vol_ is returned; when one
     * string is a prefix of the other, the shorter one is returned whole.
     */
    public static String LCP(String s1,String s2) {
		int length = (s1.length() < s2.length()) ? s1.length() : s2.length();
		if (length == 0) return "";
		for (int i = 0; i < length; i++)
			if (s1.charAt(i) != s2.charAt(i))
				return (i>0 ? s1.substring(0, i) : "");
		return (s1.length() < s2.length() ? s1 : s2);
	}
    
    /**
     * Folds LCP over the array starting from its first element, so the array must hold at least
     * one string; vol_list, vol_create and vol_delete give vol_.
     */
    public static String findLcp(String [] strings) {
		String lcp = strings[0];
		for (String s: strings)
			lcp = LCP(s, lcp);
		return lcp;
    }
	
	/**
	 * Builds a synthetic name for a system given only by IPs: three tildes, then the first three
	 * IPs each followed by a tilde, with blanks for missing ones. IPs a and b give ~~~a~b~~. The
	 * same IP list always gives the same name, which lets getSystemName find an earlier
	 * registration.
	 */
	public static String createSystemName(CommandObject commandObject) {
		/* build the system name */
		String systemName = "~~~";
		// The length of the tilde literal, 3, sets how many IP slots the name holds; IPs beyond
		// the third do not appear in it.
		for (int i=0;i<"~~~".length();i++) {
			systemName += (commandObject.getManagerIPs().size()>i ? commandObject.getManagerIPs().get(i) : "")+"~";
		}
		return systemName;
	}
	
	/**
	 * Registers the synthetic name with the command's IPs and configuration path, passing an empty
	 * third argument as performXCLIOption does when adding a system.
	 */
	public static void addSystemName(CommandObject commandObject, String systemName) {
		XIVSystems.getInstance().addSystem(systemName, commandObject.getManagerIPs(), "", commandObject.getFullConfPath());
	}
		
	
	/**
	 * The XCLI_CONFIG_FILE environment variable sets the configuration file only when the command
	 * did not name one, so an explicit file option takes precedence.
	 */
	private static void updateConfFileFromEnv(XcliManager xcliManager) {
		String confFfilePath = null;
		if(!xcliManager.commandObject.isUseFile()) {
			if((confFfilePath = XIVProperties.getInstance().getEnvironmentVariable("XCLI_CONFIG_FILE")) != null) {
				xcliManager.commandObject.setFile(confFfilePath);
			}
		}
	
	}

	/**
	 * Checks that the configuration file exists. A missing file is accepted only when the command
	 * adds a system or carries IPs and the user chose to ignore warnings; an empty file is then
	 * created. In every other case a message is printed and logged and false is returned.
	 */
	private static boolean checkIfInitializationCanBeDone(XcliManager xcliManager) {
		File confPath = new File(xcliManager.commandObject.getFullConfPath());
		if (!confPath.exists()) {
			if (xcliManager.commandObject.isAddSystem() || !xcliManager.commandObject.getManagerIPs().isEmpty()){ //adding a system or contains ips
				if (xcliManager.commandObject.shouldIgnoreWarning()) {
					try {
						confPath.createNewFile();
					} catch (IOException e) {
						xcliManager.println("File '" + xcliManager.commandObject.getFullConfPath()+"' does not exist. Check file name or create an empty file.");
						log.info("File '" + xcliManager.commandObject.getFullConfPath()+"' does not exist. Check file name or create an empty file.");
						return false;
					}
				} else {
					xcliManager.println("File '" + xcliManager.commandObject.getFullConfPath() + "' does not exist. Check file name or create an empty file.");
					log.info("File '" + xcliManager.commandObject.getFullConfPath() + "' does not exist. Check file name or create an empty file.");
					return false;
				}
			} else { //not adding a system and no ips
				log.info("File '" + xcliManager.commandObject.getFullConfPath()+"' does not exist.");
				xcliManager.println("File '" + xcliManager.commandObject.getFullConfPath()+"' does not exist.");
				return false;
			}
		}
		return true;
	}

	/**
	 * initializes the xcli conf file
	 * @param xcliManager 
	 * @return True if the file initialization was OK OR a new file needed to be created. otherwise false.
	 */
	public static boolean initializeConfFile(XcliManager xcliManager) {
		log.info("initializing conf file");
		// The environment variable is applied first so that isUseFile below also sees a file set
		// from it.
		updateConfFileFromEnv(xcliManager);
		if (xcliManager.commandObject.isUseFile()) {
			if (!checkIfInitializationCanBeDone(xcliManager)) {
				return false;
			}
			// Systems are loaded only after the existence check has passed; when no file is in use
			// nothing is loaded and true is still returned.
			XIVProperties.getInstance().buildSystemsFromFile(xcliManager.commandObject.getFullConfPath());
		}
		return true;
	}
	
	/**
	 * Resolves the system the command targets. A named system must already be loaded, else a
	 * message is printed and null returned. Without a name, IPs are required and the synthetic
	 * name from createSystemName is used, registered the first time it is seen. makeConnection and
	 * repairConnection call this several times, and after the first call the repeats are plain
	 * lookups.
	 */
	public static String getSystemName(XcliManager xcliManager) {
		if ( xcliManager.commandObject.isWorkingSystem() ) {
			if ( XIVSystems.getInstance().getSystem(null, xcliManager.commandObject.getMachine()) != null ) {
				return XIVSystems.getInstance().getSystem(null, xcliManager.commandObject.getMachine()).getMachineName();
			} else {
				log.info("\nSystem does not appear in the Systems File, change the system name or use a diffrent Systems File");
				xcliManager.println("\nSystem does not appear in the Systems File, change the system name or use a diffrent Systems File");
				return null;
			}
		} else {
			String systemName = createSystemName(xcliManager.commandObject);
		    if (xcliManager.commandObject.getManagerIPs().size()==0) {
		    	log.info("Invalid command (missing IPs): " +
		    					 xcliManager.commandObject.getFullCommand() +
		    					 getUsage());
		    	xcliManager.println("Invalid command (missing IPs): " +
		    					 xcliManager.commandObject.getFullCommand() +
		    					 getUsage());
		    	return null;
		    }

			// Registration happens only for an unknown name, so repeated calls add no duplicate
			// entries.
			if (XIVSystems.getInstance().getSystem(null, systemName)==null)
				addSystemName(xcliManager.commandObject, systemName);
			return systemName;
		}		
	}
	
	/**
	 * Fills in a user and password the command did not give. Each comes first from its environment
	 * variable, then from the stored credentials, which are decoded before use. The credentials
	 * object is kept in cred so it is fetched at most once for both values. Returns
	 * STATUS_COMMAND_OK, STATUS_USER_MISSING or STATUS_PASSWORD_MISSING.
	 */
	public static int addUserPassToCommand(XcliManager xcliManager) {
		CredentialsUtils.Credentials cred = null;
		
		if (!xcliManager.commandObject.isUseUser()) {
			if (DEBUG_MODE) log.info("Command has no User. Check env variable XIV_XCLIUSER");
			String user = XIVProperties.getInstance().getEnvironmentVariable("XIV_XCLIUSER");
			if (user == null){
				cred = XIVProperties.getInstance().getCredentials();
				user = cred != null ? CredentialsUtils.decode(cred.getUserName()) : null;
			}
			if (user != null) {
				xcliManager.commandObject.addUser(user);
			} else {
				xcliManager.println("Missing user.");
				return (STATUS_USER_MISSING);
			}
		}

		if (!xcliManager.commandObject.isUsePassword()) {
			if (DEBUG_MODE) {
				log.info("Command has no Password. Check env variable XIV_XCLIPASSWORD");
			}
			
			String pass = XIVProperties.getInstance()
					.getEnvironmentVariable("XIV_XCLIPASSWORD");
			if ( pass == null ) {
				cred = cred == null ? XIVProperties.getInstance().getCredentials() : cred;
				pass = cred != null ? CredentialsUtils.decode(cred.getPassword()) : null;
			}

			// A password flagged as invalid also returns STATUS_PASSWORD_MISSING, before any
			// password found above is added. This check runs only when the command line itself
			// carries no password.
			if (xcliManager.commandObject.isBadPassword()) {
				String msg = "Invalid password.\n\nValid password contains between 6 and 12 " +
						"characters and can only contain: a-z, A-Z, 0-9";
				log.info(msg);
				xcliManager.println(msg);
				return STATUS_PASSWORD_MISSING;
			}

			if ( pass != null ) {
				xcliManager.commandObject.addPass(pass);
			} else {
				log.info("Missing password.");
				xcliManager.println("Missing password.");
				return (STATUS_PASSWORD_MISSING);
			}
		}
		
		return STATUS_COMMAND_OK;
	}
	
	/**
	 * Creates a session only when none is passed in; makeNewConnection always passes null, so it
	 * always gets a new one.
	 */
	private static SocketSessionCmds getSystemConnection(SocketSessionCmds systemConnection, String address, String proxy, int proxyPort) {
		if (systemConnection == null) {
			systemConnection = new SocketSessionCmds(address, proxy, proxyPort, "Xcli");
		}
		return systemConnection;
	}
	
	/**
	 * Returns size spaces; zero or a negative size gives an empty string.
	 */
	public static String makeSpaceOfLength(int size) {
		String tab = "";
		for (;size>0;size--)
			tab += " ";
		return tab;
	}
	
	/**
	 * Sends without a response handler, which selects the whole-document XML path in the overload
	 * below.
	 */
	public static int sendCommand(XcliManager xcliManager) {
		return sendCommand(xcliManager, (ResponseHandler<?>) null);
	}
	
	/**
	 * Returns STATUS_CONNECTION_FAILED at once when no session exists. Otherwise the raw reply is
	 * stored in resultString and judged either by parsing it into a document or by reading the SAX
	 * handler that was passed to runAdminCommand.
	 */
	public static int sendCommand(XcliManager xcliManager, ResponseHandler<?> responseHandler) {
		if (xcliManager.systemConnection == null) {
			return STATUS_CONNECTION_FAILED;
		}
		xcliManager.resultString = xcliManager.systemConnection.runAdminCommand(xcliManager.commandObject,
																		 responseHandler);
		if (responseHandler == null) {
			return handleResponseUsingJdom(xcliManager);
		} else {
			return handleResponseUsingSAX(xcliManager, responseHandler);
		}
	}

	/**
	 * Reads the outcome from the SAX handler; the document and string fields are cleared because
	 * the handler holds the result, and it must be an XCLIResultSAXHandler. Session loss is
	 * checked first, then a warning, whose status text is kept in xcliManager.warning, then the
	 * return status, where only zero counts as success.
	 */
	public static int handleResponseUsingSAX(XcliManager xcliManager, ResponseHandler<?> responseHandler) {
		xcliManager.xmlResult = null;
		xcliManager.resultString=null;
		XCLIResultSAXHandler xcliResultSAXHandler = (XCLIResultSAXHandler)responseHandler;
		
		if (!xcliManager.systemConnection.isActiveSession()) return STATUS_CONNECTION_FAILED;
		if (xcliResultSAXHandler.isWarning()){
			xcliManager.warning = xcliResultSAXHandler.getReturnCode().getStatus_str();
			return STATUS_WARNING;
		}
		else if (!isSuccess( xcliResultSAXHandler )) return STATUS_COMMAND_FAILED;
		return STATUS_COMMAND_OK;
	}
		
	/**
	 * With no reply, an active session gives STATUS_BAD_COMMAND and an inactive one
	 * STATUS_CONNECTION_FAILED. A reply is parsed into xmlResult, and the raw string is kept only
	 * for XML output, which printResult slices directly. A yes/no warning stores its code in
	 * xcliManager.warning; other replies give STATUS_COMMAND_OK here, leaving error codes to
	 * checkForErrors.
	 */
	public static int handleResponseUsingJdom(XcliManager xcliManager) {
		if (xcliManager.resultString == null) {
			if (xcliManager.systemConnection.isActiveSession()) return STATUS_BAD_COMMAND;
			return STATUS_CONNECTION_FAILED;
		}
		xcliManager.xmlResult = XMLMachine.xmlParser.getXMLDoc(new StringReader(xcliManager.resultString));
		if (xcliManager.commandObject.getFormat()!=CommandObject.FORMAT_XML) xcliManager.resultString=null;
		
		if (XcliUtils.checkForYNWarnings(xcliManager.xmlResult)) {
			xcliManager.warning = XMLMachine.getXMLcode(XMLMachine.getCommandElement(xcliManager.xmlResult));
			return STATUS_WARNING;
		}
		
		return (STATUS_COMMAND_OK);

	}
	
	/**
	 * Success means a numeric return status of zero.
	 */
	public static boolean isSuccess(XCLIResultSAXHandler xcliResultSAXHandler) {
		return xcliResultSAXHandler.getReturnCode().getStatus()==0;
	}
	
	/**
	 * Tries the other management addresses after the current one failed. activeManager is 1-based
	 * and advances by (m % n) + 1, so with three managers 1 goes to 2, 2 to 3 and 3 to 1. The loop
	 * makes at most n - 1 attempts, advancing after each failure; starting from 2 it tries 3, then
	 * 1, so each manager is tried once across makeConnection and this method. A manager that
	 * answers is saved as the system's active one.
	 */
	private static SocketSessionCmds repairConnection(XcliManager xcliManager, int managementNo, boolean suppressCertificateErrorMessage) {
		xcliManager.activeManager = (xcliManager.activeManager % managementNo) + 1;

		// A connection that could not be built is left null, and counts as not active.
		for (int i = 0; ((xcliManager.systemConnection == null || !xcliManager.systemConnection.isActiveSession() ||
				!sendVersionGetCommand(xcliManager)) && i < managementNo - 1); i++) {
			makeNewConnection(xcliManager, getSystemName(xcliManager), managementNo);
			// After a failed attempt the index moves on, so the next iteration connects to the
			// following manager; after a success the loop test, which checks the same session
			// again, ends the loop.
			if (xcliManager.systemConnection == null || !xcliManager.systemConnection.isActiveSession() ||
				!sendVersionGetCommand(xcliManager)) {
				xcliManager.activeManager = (xcliManager.activeManager % managementNo) + 1;
			}
		}
		// Cleared whether or not a manager answered.
		xcliManager.waitingForConnectionToEstablish = false;
		if (xcliManager.systemConnection != null && xcliManager.systemConnection.isActiveSession() == true &&
				sendVersionGetCommand(xcliManager)
				) {
			XIVSystems.getInstance().updateSystemActiveManager(getSystemName(xcliManager), xcliManager.activeManager);
			return xcliManager.systemConnection;
		}
		// Without a certificate problem a generic message is printed, with a hint about missing
		// IPs unless exactly three addresses are configured. A certificate problem names its kind
		// and prints nothing when suppressCertificateErrorMessage is set. Either way null is
		// returned.
		if (xcliManager.systemConnection == null || !xcliManager.systemConnection.isCertificateProblem()) {
			xcliManager.println("");
			if (managementNo==3)
				printInnerError(xcliManager,NO_CONNECTION, "No connection to the system.");
			else {
				printInnerError(xcliManager,NO_CONNECTION, "No connection to the system. Check if all IP addresses are defined.");
			}
		} else {
			/* do not print message when certificate error messages are suppressed */
			if (!suppressCertificateErrorMessage) {
				xcliManager.println("");
				StringBuffer stringBuf = new StringBuffer("Certificate Error: ");
				// Any other problem kind leaves only the Certificate Error prefix in the message.
				switch (xcliManager.systemConnection.getCertificateProblem()) {
				case CERTIFICATE_NOT_TRUSTED				:
					stringBuf.append("Certificate is not trusted.");							
					break;
				case CERTIFICATE_INVALID:
					stringBuf.append("Certificate is invalid.");							
					break;

				case CERTIFICATE_EXPIRED:
					stringBuf.append("Certificate has expired or is not yet valid.");							
					break;
				default:
					break;
				}
				printInnerError(xcliManager,NO_CONNECTION, stringBuf.toString());
			}
		}
		return null;
	}

	/**
	 * Opens a session to the active manager's address through the system's proxy settings;
	 * getMachineIP takes a 0-based index, hence activeManager - 1.
	 */
	private static void makeNewConnection(XcliManager xcliManager, String systemName, int managementNo) {
		SystemConfiguration system = XIVSystems.getInstance().getSystem(null, systemName);
		String machineProxy = system.getProxyIP();
		int machineProxyPort = system.getProxyPort();
		String machineIP = system.getMachineIP(xcliManager.activeManager-1);
		
		if (DEBUG_MODE) log.info("Command has " + managementNo + " managements");
		try {
			if (DEBUG_MODE) log.info("Going to check manager num: " + xcliManager.activeManager + " IP:" + machineIP);
			// Clearing the field first makes getSystemConnection build a new session, and leaves
			// the field null when the constructor throws, since the catch below does nothing.
			xcliManager.systemConnection = null;
			xcliManager.systemConnection = getSystemConnection(xcliManager.systemConnection, machineIP, machineProxy, machineProxyPort);
		} catch (Exception e) {
		}
	}

	
	/**
	 * In session mode, checks that the session answers by sending version_get in place of the
	 * current command and restoring that command afterwards. Outside session mode no probe is sent
	 * and true is returned.
	 */
	public static boolean sendVersionGetCommand(XcliManager xcliManager) {	
		if (xcliManager.sessionMode) {
			CommandObject xcliManagerCommandObject = xcliManager.commandObject;
			// The probe is built from the current command object, and the original is put back
			// right after the send so the caller's command is not lost.
			xcliManager.commandObject = new CommandObject("version_get ", xcliManager.commandObject);
			int rc = sendCommand(xcliManager, XCLIResultSAXHandler.buildHandler(xcliManager,false));
			xcliManager.commandObject = xcliManagerCommandObject;
			return (rc == STATUS_COMMAND_OK);
		}
		return true;
	}
	
	/**
	 * Sends user_authenticate event=yes in GUI mode, restoring the original command afterwards. A
	 * failure other than a lost connection prints the server's code and text; the result is true
	 * only for STATUS_COMMAND_OK.
	 */
	public static boolean sendUserAuthCommand(XcliManager xcliManager, SocketSessionCmds systemConnection) {	
		CommandObject xcliManagerCommandObject = xcliManager.commandObject;
		String command =  "user_authenticate event=yes";
		xcliManager.commandObject = new CommandObject(command, xcliManager.commandObject);
		xcliManager.commandObject.setGuiModeOption();
		XCLIResultSAXHandler handlerWithoutOutput = XCLIResultSAXHandler.buildHandler(xcliManager,false);
		int rc = sendCommand(xcliManager, handlerWithoutOutput);
		xcliManager.commandObject = xcliManagerCommandObject;
		if (rc != STATUS_COMMAND_OK && rc != STATUS_CONNECTION_FAILED) {
			printAuthError( xcliManager , handlerWithoutOutput);
		}
		
		return (rc == STATUS_COMMAND_OK);
	}
	
	/**
	 * Prints the code and status text of the handler's return code on separate Error and Details
	 * lines, with a newline before and after.
	 */
	public static void printAuthError(XcliManager xcliManager,XCLIResultSAXHandler handlerWithoutOutput) {		
		String errorCode = handlerWithoutOutput.getReturnCode().getCode();
		String description = handlerWithoutOutput.getReturnCode().getStatus_str();
		xcliManager.print("\n");
		xcliManager.print("Error:   ");
		xcliManager.print(errorCode);
		xcliManager.print("\n");
		xcliManager.print("Details: ");
		xcliManager.print(description);
		xcliManager.print("\n");
	}
	
	/**
	 * Connects with certificate errors reported.
	 */
	public static SocketSessionCmds makeConnection(XcliManager xcliManager) {
		return makeConnection(xcliManager, false);
	}
	
	/**
	 * Resolves the system, loads its saved active manager and connects to it. When that session
	 * exists but is inactive or fails the probe, repairConnection tries the other managers. A null
	 * session from makeNewConnection is returned as it is, without trying the others. The session
	 * is also left in xcliManager.systemConnection.
	 */
	public static SocketSessionCmds makeConnection(XcliManager xcliManager, boolean suppressCertificateErrorMessage) {
		String systemName = getSystemName(xcliManager);
		if (systemName == null) {
			log.info("Missing system IP or name.");
			xcliManager.println("Missing system IP or name.");
			return (null);
		}
		
		xcliManager.activeManager = XIVSystems.getInstance().getSystem(null, systemName).getActiveManager();
		
		// managementNo is the number of configured addresses and bounds the rotation in
		// repairConnection.
		int managementNo = XIVSystems.getInstance().getSystem(null, getSystemName(xcliManager)).getMachineIPsCount();
		makeNewConnection(xcliManager, systemName, managementNo);
		if (xcliManager.systemConnection!=null &&
				(!xcliManager.systemConnection.isActiveSession() ||
				 !sendVersionGetCommand(xcliManager) ) ) {
			return repairConnection(xcliManager, managementNo, suppressCertificateErrorMessage);
		}
		return xcliManager.systemConnection;
	
	}
	
	/**
	 * With no cliList property every command is allowed. Otherwise the list is also put into the
	 * command as the legal-commands option, and the command must equal one of its comma-separated
	 * entries exactly, case and spaces included; with cliList vol_list,vol_create, vol_list passes
	 * and VOL_LIST does not.
	 */
	public static boolean isCommandSupported(CommandObject commandObject				, 
                                             String         command						) {
		String supportedList = XIVProperties.getInstance().getProperty("cliList");
		if (Util.isEmpty(supportedList)) return true;
		commandObject.insertOptionIntoCommand("legal-commands",supportedList);
		String [] supportedCommands = supportedList.split(",");
		for (int i=0;i<supportedCommands.length;i++) {
			if (supportedCommands[i].equals(command)) return true;
		}
		return false;
	}


	/**
	 * True when the command element of the parsed reply is marked as a warning.
	 */
	public static boolean checkForYNWarnings(Object xmlResult) {
		/* if warning: */
		if (XMLMachine.getIfXMLWarning(XMLMachine.getCommandElement(xmlResult))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Reads the name column of each SAX row. Rows are stored compressed; decompress gives the
	 * fields joined by NUL characters, and the column map gives the field's index. With no rows
	 * null is returned rather than an empty array.
	 */
	public static String [] producePossibleArgsList(XCLIResultSAXHandler saxHandler) {
		Map<String, Integer> coulmnMappingByFieldName = saxHandler.getCoulmnMappingByFieldName();
		String [] arguments = new String[saxHandler.getValues().size()]; 
		int i=0;
		for (byte [] value : saxHandler.getValues()) {
			StringBuilder row = saxHandler.decompress(value);
			String [] values = row.toString().split("\0");
			arguments[i++] = values[coulmnMappingByFieldName.get("name")];
		}
		return arguments.length==0?null:arguments;
	}
	
	/**
	 * Joins with commas, adding no quotes or spaces: a, b, c give a,b,c, and an empty array gives
	 * an empty string.
	 */
	public static String ToCsv(String [] args) {
		String csvArgs = "";
		for (String arg: args) {
			if (!csvArgs.equals("")) csvArgs+=",";
			csvArgs+=arg;
		}
		return csvArgs;
	}
		
	/**
	 * Reads the input two characters at a time and emits one character whose code is the sum of
	 * both codes; codes 65 and 1 give the character with code 66.
	 */
	public static String openXmlSentData(String data) {
		String openData = "";
		for (int i=0;i<data.length();i++,i++) {
			openData+=((char)((int)data.charAt(i) + data.charAt(i+1)));
		}
		return openData;
	}
	
	/**
	 * Walks command, return and fragment, and returns the fragment's value attribute.
	 */
	public static String getLogFileDataFromXmlResult(Object xmlResult) {
		Object commandElement = XMLMachine.getCommandElement(xmlResult);	
		Object returnElement = XMLMachine.xmlParser.getFirstChildElement( commandElement, "return" );					
		Object fragmentElement = XMLMachine.xmlParser.getFirstChildElement( returnElement,"fragment" );
		return XMLMachine.xmlParser.getElementAttributeValue( fragmentElement, VALUE_ATT );
	}

	
	/**
	 * Reads the value attribute of return/file_size and parses it as a decimal int; a missing or
	 * non-numeric value makes Integer.valueOf throw.
	 */
	public static int getLogFileSizeFromXmlResult(Object xmlResult) {		
		Object commandElement = XMLMachine.getCommandElement(xmlResult);	
		Object returnElement = XMLMachine.xmlParser.getFirstChildElement( commandElement, "return" );					
		Object returnFileSizeElement = XMLMachine.xmlParser.getFirstChildElement( returnElement,"file_size" );
		String fileSize = XMLMachine.xmlParser.getElementAttributeValue( returnFileSizeElement, VALUE_ATT );
		return Integer.valueOf(fileSize);
	}
	
	/**
	 * Walks return, command, argument and values, and returns the value attribute of each child of
	 * values in order. Null is returned when there is no values element or when any child lacks a
	 * value.
	 */
	public static String [] produceArgumentDefualtValsList(Object xmlResult) {
		Object commandElement = XMLMachine.getCommandElement(xmlResult);	
		Object returnElement = XMLMachine.xmlParser.getFirstChildElement( commandElement, "return" );					
		Object returnCommandElement = XMLMachine.xmlParser.getFirstChildElement( returnElement,"command" );
		Object returnArgument = XMLMachine.xmlParser.getFirstChildElement( returnCommandElement,"argument" );
		Object valuesArgument = XMLMachine.xmlParser.getFirstChildElement( returnArgument,"values" );
		if (valuesArgument != null) {
			List<?> valsList = XMLMachine.xmlParser.getAllSonElements(valuesArgument);
			String[] Options = new String[valsList.size()];
			for (int i=0; i<valsList.size(); i++) {
					Object oneCommandElement = valsList.get( i );
					Options[i] = XMLMachine.xmlParser.getElementAttributeValue( oneCommandElement, VALUE_ATT );
					if (Options[i] == null) return null; 
			}
			return Options;
		}
		else return null;
	}
	
	/**
	 * Like producePossibleArgsList, but it falls back to the component_id column when there is no
	 * name column, returns null when neither exists, and returns an empty array when there are no
	 * rows.
	 */
	public static String [] produceArgumentsList(XCLIResultSAXHandler saxHandler) {
		Map<String, Integer> coulmnMappingByFieldName = saxHandler.getCoulmnMappingByFieldName();
		Integer index = coulmnMappingByFieldName.get("name")!=null?coulmnMappingByFieldName.get("name"):coulmnMappingByFieldName.get("component_id");
		if (index==null) return null;
		String [] options = new String[saxHandler.getValues().size()]; 
		int i=0;
		for (byte [] value : saxHandler.getValues()) {
			StringBuilder row = saxHandler.decompress(value);
			String [] values = row.toString().split("\0");
			options[i++] = values[index];
		}
		return options;
	}

	/**
	 * Finds the first row containing system_name followed by NUL and returns the text between the
	 * row's first and second NUL: system_name, NUL, box1, NUL gives box1. Null when no row
	 * matches.
	 */
	public static String produceSystemName(XCLIResultSAXHandler xmlResult) {
		for (byte [] value : xmlResult.getValues()) {
			StringBuilder row = xmlResult.decompress(value);
			if ( row.indexOf("system_name\0") >= 0 ) {
				int firstIndexOfNull = row.indexOf("\0");
				int secondIndexOfNull = row.indexOf("\0", firstIndexOfNull + 1);
				return row.substring(firstIndexOfNull + 1, secondIndexOfNull);
			}
		}
		return null;
	}
	
	/**
	 * Builds one CommandDetail per help row, ordered by command name. The set compares only names,
	 * so a later row with a name already present is not added, though it still uses up an id.
	 * fields splits on two spaces and access_control on commas.
	 */
	public static TreeSet<CommandDetail> produceHelpDetails(XCLIResultSAXHandler saxHandler) {
		TreeSet<CommandDetail> commandDetails = new TreeSet<CommandDetail>(new Comparator<CommandDetail>() {
			@Override
			public int compare(CommandDetail o1, CommandDetail o2) {
				return o1.name.compareTo(o2.name);
			}});
		int i=0;
		Map<String, Integer> coulmnMappingByFieldName = saxHandler.getCoulmnMappingByFieldName();
		for (byte [] value : saxHandler.getValues()) {
			StringBuilder row = saxHandler.decompress(value);
			CommandDetail command = new CommandDetail();
			String [] values = row.toString().split("\0");		
			command.id = i++;
			command.name = command.description = values[coulmnMappingByFieldName.get(COMMAND_NAME_ATT)];
			command.syntax = command.description = values[coulmnMappingByFieldName.get(COMMAND_SYNTAX_ATT)];
			command.fields = values[coulmnMappingByFieldName.get(COMMAND_FIELDS_ATT)].split(DOUBLE_SPACE);
			command.accessControl = values[coulmnMappingByFieldName.get(COMMAND_ACCESS_CONTROL_ATT)].split(COMMA);
			command.category = values[coulmnMappingByFieldName.get(COMMAND_CATEGORY_ATT)];
			// split drops trailing empty strings, so a row whose description is empty can be
			// shorter than the column index; the length test turns that case into an empty string.
			command.description = values.length > coulmnMappingByFieldName.get(COMMAND_DESCRIPTION_ATT) ? values[coulmnMappingByFieldName.get(COMMAND_DESCRIPTION_ATT)] : EMPTY_STR;			
			commandDetails.add(command);
		}
		return commandDetails;
	}
		
	/**
	 * Checks the parsed reply: a warning is printed, which in user format asks a yes/no question,
	 * and a non-zero return code is printed as an error. Both give STATUS_COMMAND_FAILED, and
	 * warnings are checked first.
	 */
	public static int checkForErrors(XcliManager xcliManager){
		Object commandElement = XMLMachine.getCommandElement(xcliManager.xmlResult);
		int rc = XMLMachine.getXMLrc(commandElement);
		/* if warning: */
		if (XMLMachine.getIfXMLWarning(commandElement)){
			printWarning(xcliManager, commandElement);
			return STATUS_COMMAND_FAILED;
		}
		if (rc!=0){ /* if error */
			printError(xcliManager, commandElement);
			return STATUS_COMMAND_FAILED;
		}
		return STATUS_COMMAND_OK;
	}
	
	/**
	 * SAX version of the check; warnings are always printed, errors only when printErrors is true.
	 */
	public static int checkForErrors(XcliManager xcliManager, XCLIResultSAXHandler saxHandler, boolean printErrors){
		if ( saxHandler.isWarning() ) {
			printWarning( xcliManager, saxHandler );
			return STATUS_COMMAND_FAILED;
		}
		if (!isSuccess( saxHandler ) ){ /* if error */
			if (printErrors) 
				printError(xcliManager, saxHandler);
			return STATUS_COMMAND_FAILED;
		}
		return STATUS_COMMAND_OK;
	}
	
	/**
	 * Same checks as checkForErrors with nothing printed.
	 */
	public static int checkForErrorsWithOutOutput(CommandObject commandObject, Object xmlResult){
		Object commandElement = XMLMachine.getCommandElement(xmlResult);
		int rc = XMLMachine.getXMLrc(commandElement);
		if (XMLMachine.getIfXMLWarning(commandElement)) return STATUS_COMMAND_FAILED;
		if (rc!=0) return STATUS_COMMAND_FAILED;
		return STATUS_COMMAND_OK;
	}

	/**
	 * Maps the handler's return code to a status code through getReturnCodeValue.
	 */
	public static int checkWhichError(XCLIResultSAXHandler saxHandler){
		return getReturnCodeValue(saxHandler.getReturnCode().getCode());
	}
	
	/**
	 * Exact, case-sensitive matching; ARE_YOU_SURE_YOU_WANT_TO_DELETE_POOL and
	 * UNRECOGNIZED_COMMAND both map to STATUS_COMMAND_FAILED, and any code not listed maps to
	 * STATUS_COMMAND_OK.
	 */
	private static int getReturnCodeValue(String returnCode) {
		if(returnCode.equals(ERROR_DELETE_CODE)) return STATUS_COMMAND_FAILED;
		if(returnCode.equals(ERROR_FORBIDDEN_CODE)) return STATUS_NOT_ALLOWED_COMMAND;
		if(returnCode.equals(ILLEGAL_VALUE)) return STATUS_ILLEGAL_VALUE_ERROR;
		if(returnCode.equals(ERROR_PASSWORD_CODE)) return STATUS_BAD_PASSWORD;
		if(returnCode.equals(ERROR_USERNAME_CODE)) return STATUS_USER_MISSING;
		if(returnCode.equals(NO_ERROR_CODE)) return STATUS_COMMAND_OK;
		if(returnCode.equals(MISSING_ARGUMENTS_CODE)) return STATUS_MISSING_ARGUMENTS;
		if(returnCode.equals(UNRECOGNIZED_COMMAND)) return STATUS_COMMAND_FAILED;
		
		return STATUS_COMMAND_OK; 
	}

	/**
	 * Reads the code from the parsed reply's command element and maps it the same way.
	 */
	public static int checkWhichError(CommandObject commandObject, Object xmlResult){
		Object commandElement = XMLMachine.getCommandElement(xmlResult);
		String returnCode = XMLMachine.getXMLCommandCode(commandElement);
		return getReturnCodeValue(returnCode);		
	}

	/**
	 * Wraps the text in double quotes; used for each CSV cell and quoted message.
	 */
	public static String addQuote(String element) {
		return "\""+element+"\"";
	}
	
	/**
	 * Prints a parsed reply in the command's format. Errors and warnings stop it with
	 * STATUS_COMMAND_FAILED. A reply with no header element prints success text and any return
	 * values; an empty return prints the empty-table message. XML output copies the raw return
	 * body, while CSV and user format resolve the columns first and give STATUS_BAD_COMMAND for an
	 * unknown field. The finally block runs on every return.
	 */
	public static int printResult(XcliManager xcliManager) {
		try {
			/* save passed output fields */
			userHeaders = xcliManager.commandObject.getAttributes();
			Object commandElement = XMLMachine.getCommandElement(xcliManager.xmlResult);
			if(checkForErrors(xcliManager)!=STATUS_COMMAND_OK) return STATUS_COMMAND_FAILED;
		
			if (!isHeadersIncluded(commandElement)) {
				printOK(xcliManager, commandElement);
				return STATUS_COMMAND_OK;
			}
			Object returnElement = XMLMachine.xmlParser.getFirstChildElement( commandElement, "return" );
			if (returnElement == null || XMLMachine.xmlParser.getAllSonElements( returnElement ).size() == 0) { /* nothing to list */
				printEmptyList(xcliManager, commandElement);
				return STATUS_COMMAND_OK;
			}

			String badField = "";
			switch (xcliManager.commandObject.getFormat()) {
			case CommandObject.FORMAT_XML: 
				printXMLRootStart(xcliManager, commandElement);
				// Drops everything up to the return tag: indexOf gives its start, and 9 skips its
				// 8 characters plus one more. The next line cuts at the closing tag, leaving only
				// the body.
				xcliManager.resultString = xcliManager.resultString.substring(xcliManager.resultString.indexOf("<return>")+9);
				xcliManager.resultString = xcliManager.resultString.substring(0, xcliManager.resultString.indexOf("</return>"));
				// The numeric entities for the less-than and greater-than signs are turned back
				// into characters only in session mode with the property on.
				if (xcliManager.sessionMode && shouldReplaceSpecialChars()) {
					xcliManager.resultString = xcliManager.resultString.replaceAll("&#60;", "<");
					xcliManager.resultString = xcliManager.resultString.replaceAll("&#62;", ">");
				}
				xcliManager.println(xcliManager.resultString);
				printXMLRootEnd(xcliManager);
				return STATUS_COMMAND_OK;
			case CommandObject.FORMAT_CSV: 
				if ((badField=setHeadersStrings(commandElement))!= null)
				{
					xcliManager.println(addQuote("Field '"+badField+"' does not exist."));
					return STATUS_BAD_COMMAND;
				}
				printCSV(returnElement, xcliManager);
				return STATUS_COMMAND_OK;
			default: 
				if ((badField=setHeadersStrings(commandElement))!= null) {
					xcliManager.println(addQuote("Field '"+badField+"' does not exist."));
					return STATUS_BAD_COMMAND;
				}
				printUser(returnElement, xcliManager);
				return STATUS_COMMAND_OK;
			}
		}
		finally{
			xcliManager.softReleaseUnusedObjects();
		}
	}
	
	/**
	 * True only for the exact lowercase values true or yes.
	 */
	private static boolean shouldReplaceSpecialChars() {
		String v = XIVProperties.getInstance().getProperty(KEY_REPLACE_SPECIAL_CHARS);
		return (v != null && (v.equals(TRUE) || v.equals(YES))); 
	}

	/**
	 * Copies the help file from the install properties directory to standard output line by line;
	 * a missing or unreadable file prints a reinstall message instead, and the reader is closed in
	 * each case.
	 */
	public static void printHelp(){
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(XIVProperties.installPropertiesPath+"xcli-help.txt"));
			String line;
			while((line = br.readLine())!=null){
				System.out.println(line);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Couldn't find xcli help. Please, reinstall the xcli application");
		} catch (IOException e) {
			System.out.println("Problem in reading xcli help. Please, reinstall the xcli application");
		}
		finally{
			if(br != null){
				try {
					br.close();
				} catch (IOException e) {
					log.error("Failed to close reasource");
				}
			}
		}
	}
	
	/**
	 * Validates the certificate subcommand and its arguments, printing help when they fail, then
	 * runs the handler whose command word matches ignoring case.
	 */
	public static void certificatesManagement(XcliManager manager) {
		String command = manager.commandObject.getCommand();
		HashMap<String, String> arguments = (HashMap<String, String>) manager.commandObject.getCommandMap();
		
		if (!validateCertificatesManagementArguments(command, arguments)) {
			printHelp();
			return;
		}
		if (command.equalsIgnoreCase(CERTMAN_CMD_LIST)) {
			certManListCertificates(manager , arguments);
		} else if (command.equalsIgnoreCase(CERTMAN_CMD_SHOW)) {
			certManShowCertificates(manager , arguments);
		} else if (command.equalsIgnoreCase(CERTMAN_CMD_REMOVE)) {
			certManRemoveCertificates(manager , arguments);
		} else if (command.equalsIgnoreCase(CERTMAN_CMD_IMPORT)) {
			certManImportCertificates(manager , arguments);
		}		
	}
	

	/**
	 * list takes an optional type of all, private or global, in any case; show and remove need an
	 * alias; import needs a pem path and takes an optional alias. Any other command is invalid.
	 */
	public static boolean validateCertificatesManagementArguments(String command, HashMap<String, String> arguments) {
		
		if (command.equalsIgnoreCase(CERTMAN_CMD_LIST)) {
			String type = arguments.get(CERTMAN_CMD_ARG_TYPE);
			
			/* type is not mandatory argument. If not there default value "all" is assumed */
			if (type == null) return true;
			
			if (type.equalsIgnoreCase(CERTMAN_CMD_ARG_VAL_LIST_TYPE_ALL)
				||
				type.equalsIgnoreCase(CERTMAN_CMD_ARG_VAL_LIST_TYPE_PRIVATE)
				||
				type.equalsIgnoreCase(CERTMAN_CMD_ARG_VAL_LIST_TYPE_GLOBAL)) return true;
			else return false;			
		} else if (command.equalsIgnoreCase(CERTMAN_CMD_SHOW)) {
			String alias =  arguments.get(CERTMAN_CMD_ARG_ALIAS);
			
			/* alias is mandatory argument. */
			if (alias == null) return false;
			
			return true;
		} else if (command.equalsIgnoreCase(CERTMAN_CMD_REMOVE)) {
			String alias =  arguments.get(CERTMAN_CMD_ARG_ALIAS);
			
			/* alias is mandatory argument. */
			if (alias == null) return false;
			
			return true;
		} else if (command.equalsIgnoreCase(CERTMAN_CMD_IMPORT)) {
			String pem =	 arguments.get(CERTMAN_CMD_ARG_PEM);
			
			/* pem is mandatory argument. */
			if (pem == null) return false;
			
			/* alias is not mandatory argument. */
			return true;
		}
		return false;
	}
	
	/**
	 * Lists trusted certificates filtered by type, which defaults to all. A null list from the
	 * manager prints the trust-store error instead.
	 */
	public static void certManListCertificates(XcliManager manager, HashMap<String, String> arguments) {
		String type = arguments.get(CERTMAN_CMD_ARG_TYPE);
		if (type == null) type = CERTMAN_CMD_ARG_VAL_LIST_TYPE_ALL;
		
		/* default is list all */
		boolean showPrivate = type.equalsIgnoreCase(CERTMAN_CMD_ARG_VAL_LIST_TYPE_ALL)   || type.equalsIgnoreCase(CERTMAN_CMD_ARG_VAL_LIST_TYPE_PRIVATE);
		boolean showGlobal  = type.equalsIgnoreCase(CERTMAN_CMD_ARG_VAL_LIST_TYPE_ALL)   || type.equalsIgnoreCase(CERTMAN_CMD_ARG_VAL_LIST_TYPE_GLOBAL);  
		
		List<CertificateHolder> certs =	SSLCertificatesManager.instance().getCertificates(); 
		if (certs == null) {
			manager.println(CERTMAN_ERROR_TRUSTSTORE);
			return;
		}
		// Orders global entries before private ones, then by alias. Boolean compareTo puts false
		// first, so its result is negated: global b, private a and global a sort as global a,
		// global b, private a. Null entries sort first.
		Comparator<CertificateHolder> certComparator = new Comparator<CertificateHolder>() {

			@Override
			public int compare(CertificateHolder cert1, CertificateHolder cert2) {
				if (cert1 == cert2) return 0;
				if (cert1 == null && cert2 != null) return -1;
				if (cert1 != null && cert2 == null) return 1;
				
				int result =  Boolean.valueOf(cert1.isGlobal()).compareTo(Boolean.valueOf(cert2.isGlobal()));				
				
				if (result != 0) return -1 * result;

				return cert1.getAlias().compareTo(cert2.getAlias());
			}			
		};
		// Sorts the list returned by the manager in place.
		Collections.sort(certs, certComparator);		
		for (CertificateHolder ch: certs) {
			if ((ch.isGlobal() && showGlobal) || (!ch.isGlobal() && showPrivate)) {
				StringBuffer outLine = new StringBuffer();
				if (ch.isGlobal()) {
					outLine.append("GLOBAL  -");
				} else {
					outLine.append("PRIVATE -");
				}
				outLine.append(" Alias:[").append(ch.getAlias()).append("] ");
				
				// The certificate is parsed without full details; issued to, issued by, valid from
				// and valid to are each printed only when present.
				HashMap<XIVCertUtils.RecordType, Object> certDetailsMap = XIVCertUtils.parseX509Cert((X509Certificate)ch.getCert(), false);
				
				if (certDetailsMap.get(XIVCertUtils.RecordType.ISSUED_TO) != null) {
					outLine.append("- Issued To:[").append(certDetailsMap.get(XIVCertUtils.RecordType.ISSUED_TO)).append("] ");
				}
				
				if (certDetailsMap.get(XIVCertUtils.RecordType.ISSUED_BY) != null) {
					outLine.append("- Issued By:[").append(certDetailsMap.get(XIVCertUtils.RecordType.ISSUED_BY)).append("] ");
				}
				
				if (certDetailsMap.get(XIVCertUtils.RecordType.VALID_FROM) != null) {
					outLine.append("- Valid From:[" ).append(XIVCertUtils.formatDate((Date)certDetailsMap.get(XIVCertUtils.RecordType.VALID_FROM))).append("] ");
				}

				if (certDetailsMap.get(XIVCertUtils.RecordType.VALID_TO) != null) {
					outLine.append("- Valid To:[" ).append(XIVCertUtils.formatDate((Date)certDetailsMap.get(XIVCertUtils.RecordType.VALID_TO))).append("] ");
				}
				
				manager.println(outLine.toString());
			}
		}
	}
	
	/**
	 * Shows, one line each, the full details of the first certificate whose alias equals the
	 * argument exactly, case included.
	 */
	public static void certManShowCertificates(XcliManager manager, HashMap<String, String> arguments) {
		String alias =  arguments.get(CERTMAN_CMD_ARG_ALIAS);
		List<CertificateHolder> certs =	SSLCertificatesManager.instance().getCertificates();
		
		if (certs == null) {
			manager.println(CERTMAN_ERROR_TRUSTSTORE);
			return;
		}
		
		X509Certificate cert = null;
		for (CertificateHolder ch: certs) {
			if (ch.getAlias().equals(alias)) {
				cert = (X509Certificate)ch.getCert();
				 break;
			}
		}
		if (cert == null) {
			manager.println(CERTMAN_ERROR_CANNOT_FIND);
			return;
		}
		String[] parsedCertDetails = AbstractXcliCnosole.buildXCLICertDetails(cert, true);
		
		for(String line : parsedCertDetails) manager.println(line);
	}

	/**
	 * Removes the first certificate whose alias matches exactly, from the global or private store
	 * according to its own type.
	 */
	public static void certManRemoveCertificates(XcliManager manager, HashMap<String, String> arguments) {
		String alias =  arguments.get(CERTMAN_CMD_ARG_ALIAS);
		List<CertificateHolder> certs =	SSLCertificatesManager.instance().getCertificates();
		
		if (certs == null) {
			manager.println(CERTMAN_ERROR_TRUSTSTORE);
			return;
		}
		
		CertificateHolder cert = null;
		for (CertificateHolder ch: certs) {
			if (ch.getAlias().equals(alias)) {
				cert = ch;
				break;
			}
		}
		
		if (cert == null) {
			manager.println(CERTMAN_ERROR_CANNOT_FIND);
			return;
		}
		
		if (!SSLCertificatesManager.instance().removeCertificate(cert.isGlobal() ? MsmsCertificateAlias.CERTIFICATE_TYPE.GLOBAL : MsmsCertificateAlias.CERTIFICATE_TYPE.PRIVATE, cert.getAlias())) {
			manager.println(CERTMAN_ERROR_CANNOT_REMOVE);
			return;
		}
		manager.println("Command executed successfully.");
	}

	/**
	 * Imports the certificates of a PEM file into the private store. The path must exist, be a
	 * regular file and be readable.
	 */
	public static void certManImportCertificates(XcliManager manager, HashMap<String, String> arguments) {
		String alias =  arguments.get(CERTMAN_CMD_ARG_ALIAS);
		String pem =	arguments.get(CERTMAN_CMD_ARG_PEM);

		File pemFile = new File(pem);
		
		if (!pemFile.exists()) {
			manager.println("File '" + pemFile + "' does not exist.");
			return;
		}
		if (pemFile.isDirectory()) {
			manager.println("File '" + pemFile + "' is directory.");
			return;
		}
		if (!pemFile.canRead()) {
			manager.println("Cannot read the file '" + pemFile + "'.");
			return;
		}
		
		StringBuilder contents = new StringBuilder();
		BufferedReader input =  null;
		Certificate[] certificates = null;
		try {
		  //use buffering, reading one line at a time
		  //FileReader always assumes default encoding is OK!
		  input =  new BufferedReader( new FileReader(pemFile) );
		  try {
			String line = null; //not declared within while loop
			/*
			 * readLine is a bit quirky :
			 * it returns the content of a line MINUS the newline.
			 * it returns null only for the END of the stream.
			 * it returns an empty String if two newlines appear in a row.
			 */
			while (( line = input.readLine()) != null) {
				// BEGIN lines get a newline after them and END lines one before, while body lines
				// are joined with no separator, so each encoded body becomes one line: BEGIN, AAA,
				// BBB, END give BEGIN, newline, AAABBB, newline, END.
				if (line.indexOf("BEGIN CERTIFICATE") != -1) {
					contents.append(line).append("\n");
				} else if (line.indexOf("END CERTIFICATE") != -1) {
					contents.append("\n").append(line);
				} else {
					contents.append(line);
				}
			}
		  }
		  finally {
			// Closes the reader even when readLine throws; the outer catch then reports the file
			// as unreadable.
			input.close();
		  }
		}
		catch (IOException ex){
		  manager.println("Cannot read the file '" + pemFile + "'.");
		  return;
		}
		
		try {
			// An exception or a null result from the conversion stops the import before anything
			// is added.
			certificates = KeystoreUtils.createCertificateFromPEM(contents.toString());
		} catch (Exception e) {
			manager.println("Failed to convert PEM to certificate.");
			return;
		}
		if(certificates == null) {
			manager.println("Failed to parse certificate file.");
			return;
		}
		
		int i = 0;
		// Without an alias, a random UUID is used.
		if ( alias == null || alias.isEmpty()) {
			alias = UUID.randomUUID().toString();
		}
		boolean isAllOk = true;
		// Entries get alias, alias-1, alias-2 and so on. Because && short-circuits, once one add
		// fails the remaining certificates are not added and the import failure is reported.
		for (Certificate certificate : certificates) {
			isAllOk = isAllOk && SSLCertificatesManager.instance()
					.addCertificate(MsmsCertificateAlias.CERTIFICATE_TYPE.PRIVATE,alias + (i == 0 ? "" : "-" + i),certificate);
			++i;
		}
		if (!isAllOk) {
			manager.println(CERTMAN_ERROR_CANNOT_IMPORT);
			return;
		}
		
		/* Print success */
		manager.println("Command executed successfully.");
	}
	
	/**
	 * Prints an error raised inside the client in the command's format, or as plain text when no
	 * command object exists yet. In XML the error string becomes the STATUS attribute, because
	 * printXMLRootStart uses a String argument as it is.
	 */
	public static void printInnerError(XcliManager xcliManager, String error, String description) {
		log.info("Error:   "+error+", Details: "+description);
		
		/* It is possible that an exception was cast before the instantiation of a commandOject
		 * hence we gracefully support a null commandObject in order to print the error description */
		if(xcliManager.commandObject == null) {
			xcliManager.println("Error:   "+error+"\n"+ "Details: "+description);
			return;
		}
		
		switch (xcliManager.commandObject.getFormat()) {
		case CommandObject.FORMAT_XML: 
			printXMLRootStart(xcliManager, error);
			xcliManager.println("    <DESCRIPTION>"+description+"</DESCRIPTION>");
			printXMLRootEnd(xcliManager);
			break; 
		case CommandObject.FORMAT_CSV:
			xcliManager.println(
					addQuote(error)+","+
					addQuote(description));
			break;
		default:
			xcliManager.println("Error:   "+error+"\n"+ "Details: "+description);
			break;
		}
	}
	
	/**
	 * Prints a server error from the parsed reply: XML puts the message in DESCRIPTION inside the
	 * result root, CSV gives the quoted code and message, and user format prints Error and Details
	 * lines.
	 */
	public static void printError(XcliManager xcliManager, Object commandElement) {
		log.info("Error:   "+XMLMachine.getXMLcode(commandElement) + ", Details: " + 
				XMLMachine.getXMLmsg(commandElement));
		switch (xcliManager.commandObject.getFormat()) {
		case CommandObject.FORMAT_XML: 
			printXMLRootStart(xcliManager, commandElement);
			xcliManager.println("    <DESCRIPTION>"+XMLMachine.getXMLmsg(commandElement)+"</DESCRIPTION>");
			printXMLRootEnd(xcliManager);
			break; 
		case CommandObject.FORMAT_CSV:
			xcliManager.println(
					addQuote(XMLMachine.getXMLcode(commandElement))+","+
					addQuote(XMLMachine.getXMLmsg(commandElement)));
			break;
		default:
			xcliManager.println("Error:   "+XMLMachine.getXMLcode(commandElement)+"\n"+
								"Details: "+XMLMachine.getXMLmsg(commandElement));
			break;
		}
	}
	
	/**
	 * Same output with the code and text taken from the SAX handler's return code.
	 */
	public static void printError(XcliManager xcliManager, XCLIResultSAXHandler saxHandler) {
		log.info("Error:   "+saxHandler.getReturnCode().getCode()+ ", Details: " +
				saxHandler.getReturnCode().getStatus_str());
		switch (xcliManager.commandObject.getFormat()) {
		case CommandObject.FORMAT_XML: 
			printXMLRootStart(xcliManager, saxHandler);
			xcliManager.println("    <DESCRIPTION>"+saxHandler.getReturnCode().getStatus_str()+"</DESCRIPTION>");
			printXMLRootEnd(xcliManager);
			break; 
		case CommandObject.FORMAT_CSV:
			xcliManager.println(
					addQuote(saxHandler.getReturnCode().getCode())+","+
					addQuote(saxHandler.getReturnCode().getStatus_str()));
			break;
		default:
			xcliManager.println("Error:   "+saxHandler.getReturnCode().getCode()+"\n"+
								"Details: "+saxHandler.getReturnCode().getStatus_str());
			break;
		}
	}
	
	/**
	 * Prints a warning from the parsed reply; in user format it goes through promptYNQuestion
	 * instead of a plain print.
	 */
	private static void printWarning(XcliManager xcliManager, Object commandElement) {
		log.info("Warning:   "+XMLMachine.getXMLcode(commandElement));
		switch (xcliManager.commandObject.getFormat()) {
		case CommandObject.FORMAT_XML: 
			printXMLRootStart(xcliManager, commandElement);
			xcliManager.println("    <DESCRIPTION>"+XMLMachine.getXMLmsg(commandElement)+"</DESCRIPTION>");
			printXMLRootEnd(xcliManager);
			break; 
		case CommandObject.FORMAT_CSV:
			xcliManager.println(
					addQuote(XMLMachine.getXMLcode(commandElement))+","+
					addQuote(XMLMachine.getXMLmsg(commandElement)));
			break;
		default:
			xcliManager.promptYNQuestion("Warning:   "+XMLMachine.getXMLcode(commandElement));
			break;
		}
	}

	/**
	 * SAX version; the format comes from the handler rather than from the command object.
	 */
	private static void printWarning(XcliManager xcliManager, XCLIResultSAXHandler saxHandler) {
		log.info("Warning:   "+saxHandler.getReturnCode().getCode());
		switch (saxHandler.getFormat()) {
		case XML: 
			printXMLRootStart(xcliManager, saxHandler);
			xcliManager.println("    <DESCRIPTION>"+saxHandler.getReturnCode().getStatus_str()+"</DESCRIPTION>");
			printXMLRootEnd(xcliManager);
			break; 
		case CSV:
			xcliManager.println(
					addQuote(saxHandler.getReturnCode().getCode())+","+
					addQuote(saxHandler.getReturnCode().getStatus_str()));
			break;
		default:
			xcliManager.promptYNQuestion("Warning:   "+saxHandler.getReturnCode().getCode());
			break;
		}
	}

	/**
	 * Prints the return element's children, if the element exists, starting with no indent.
	 */
	private static void printOKReturnElement(Object commandElement,
											 XcliManager xcliManager) {
		Object returnElement = XMLMachine.xmlParser.getFirstChildElement( commandElement, "return" );
		if (returnElement == null) return;
		printReturnElementRecursive(returnElement, xcliManager, "");
	}

	/**
	 * Prints each child, adding three spaces of indent per level. In XML a child with a value
	 * becomes a self-closing tag with a value attribute, one without a value an opening tag, and a
	 * closing tag follows when that child had children. CSV writes name=value lines ending in a
	 * comma, user format the same without it. Returns whether the element had children.
	 */
	private static boolean printReturnElementRecursive(Object parentElement,
													   XcliManager xcliManager,
													   String indent) {
		List<?> childs = XMLMachine.xmlParser.getAllSonElements(parentElement);
		for (int i=0;i<childs.size();i++) {
			Object oneChile = childs.get(i);
			String childName = XMLMachine.xmlParser.getElementName(oneChile);
			String childValue = XMLMachine.xmlParser.getElementAttributeValue(oneChile, VALUE_ATT);
			if (xcliManager.commandObject.getFormat()==CommandObject.FORMAT_XML) /* if XML format */ {
				xcliManager.println(indent+"<"+childName+
						(childValue==null?">":" value=\""+childValue+"\"/>") );
				if (printReturnElementRecursive(oneChile, xcliManager, indent+"   "))
					xcliManager.println(indent+"</"+childName+">");			
			} else if (xcliManager.commandObject.getFormat()==CommandObject.FORMAT_CSV) { /* if CSV format */
				xcliManager.println(indent+childName + (childValue==null?"":"="+childValue) + ",");
				printReturnElementRecursive(oneChile, xcliManager, indent+"   ");
			} else { /* if USER format */
				xcliManager.println(indent+childName + (childValue==null?"":"="+childValue));
				printReturnElementRecursive(oneChile, xcliManager, indent+"   ");			
			}
		}
		return childs.size()>0;
	}
	
	/**
	 * Prints the success line for the format and then any returned values; XML also wraps them in
	 * the result root.
	 */
	private static void printOK(XcliManager xcliManager, Object commandElement) {
		switch (xcliManager.commandObject.getFormat()) {
		case CommandObject.FORMAT_XML: 
			printXMLRootStart(xcliManager, commandElement);
			printOKReturnElement(commandElement, xcliManager);
			printXMLRootEnd(xcliManager);
			break; 
		case CommandObject.FORMAT_CSV: xcliManager.println(addQuote("OK"));
				  printOKReturnElement(commandElement, xcliManager);
				  break;
		default: xcliManager.println("Command executed successfully.");
				 printOKReturnElement(commandElement, xcliManager);
				 break;
		}
	}
	
	/**
	 * Prints the reply's empty-table message, wrapped in the result root, quoted or plain
	 * according to the format.
	 */
	private static void printEmptyList(XcliManager xcliManager,
									   Object commandElement) {
		switch (xcliManager.commandObject.getFormat()) {
		case CommandObject.FORMAT_XML: 
			printXMLRootStart(xcliManager, commandElement);
			xcliManager.println("    <DESCRIPTION>"+XMLMachine.getXMLemptyTableMsg(commandElement)+"</DESCRIPTION>");
			printXMLRootEnd(xcliManager);
			break; 
		case CommandObject.FORMAT_CSV: xcliManager.println(addQuote(XMLMachine.getXMLemptyTableMsg(commandElement))); break;
		default: xcliManager.println(XMLMachine.getXMLemptyTableMsg(commandElement)); break;
		}
	}
	
	/**
	 * Prints the header row, then one row per child of return with one quoted cell per header
	 * field; missing values become empty cells, and substring(1) removes the leading comma.
	 */
	private static void printCSV(Object returnElement, XcliManager xcliManager) {
		List<?> dataList = XMLMachine.xmlParser.getAllSonElements( returnElement );
		printCSVHeaders(xcliManager);
		for (int i=0; i<dataList.size(); i++) {				/* scan all the elements of the return tag */
			Object oneDataElement = dataList.get( i );				/* each is a data element */
			try {
				// A child with a non-empty value attribute is not a table row and is skipped. When
				// the attribute is null, length() throws and the empty catch lets the row be
				// printed.
				String temp = XMLMachine.xmlParser.getElementAttributeValue( oneDataElement, VALUE_ATT);
				if (temp.length()>0) continue;
			}
			catch (Exception e){
			}
			String oneCSVrow = "";
			for (int j=0;j<headerFields.length;j++) {
				String value = getDataFromDataElementByHeader(oneDataElement, headerFields[j]);
				value = value==null?EMPTY_STR:value;
				oneCSVrow += COMMA+addQuote(value);
			}
			xcliManager.println(oneCSVrow.substring(1));
		}
	}
	
	/**
	 * Opens the XML result root with the reply's status code and the command line, masking the
	 * password: vol_list -u admin -p pw1 -x becomes vol_list -u admin -p ****** -x. Any match has
	 * passPos above 0, because the command is trimmed and the pattern starts with a space.
	 */
	private static void printXMLRootStart(XcliManager xcliManager, Object commandElement) {
		String command = xcliManager.commandObject.getFullCommand().trim(); 
		String passArgument = " -p ";
		int passPos = getStartIndexOfPasswordArgument(command, passArgument);
		if (passPos>0) {
			String leftPart = command.substring(0,passPos+passArgument.length());
			// The text after the -p marker is searched for its first space; the first word is
			// dropped and the rest kept.
			command = command.substring(passPos+passArgument.length()).trim();
			passPos = command.indexOf(" ");
			if (passPos>0) {
				command = command.substring(passPos).trim();
			}
			command = leftPart.trim() + " ****** " + command;
		}
		// A String argument, as printInnerError passes, is used as the status itself; anything
		// else is a reply element whose code is read.
		xcliManager.println(
				new StringBuilder()
					.append("<XCLIRETURN STATUS=\"")
					.append(commandElement.getClass().equals("".getClass())?commandElement:XMLMachine.getXMLcode(commandElement))
					.append("\" COMMAND_LINE=\"")
					.append(command)
					.append("\">\n")
					.append("  <OUTPUT>").toString()
		);
	}
	
	/**
	 * Same masking, with the status code taken from the SAX handler.
	 */
	private static void printXMLRootStart(XcliManager xcliManager, XCLIResultSAXHandler saxHandler) {
		String command = xcliManager.commandObject.getFullCommand().trim(); 
		String passArgument = " -p ";
		int passPos = getStartIndexOfPasswordArgument(command, passArgument);
		if (passPos>0) {
			String leftPart = command.substring(0,passPos+passArgument.length());
			command = command.substring(passPos+passArgument.length()).trim();
			passPos = command.indexOf(" ");
			if (passPos>0) {
				command = command.substring(passPos).trim();
			}
			command = leftPart.trim() + " ****** " + command;
		}
		xcliManager.println(
				new StringBuilder()
					.append("<XCLIRETURN STATUS=\"")
					.append(saxHandler.getReturnCode().getCode())
					.append("\" COMMAND_LINE=\"")
					.append(command)
					.append("\">\n")
					.append("  <OUTPUT>").toString()
		);
	}
	
	/*
	 * The search for the -p sting must not be fooled by false -p sting within a quoted value.
	 * hence we use the following method to determine which -p should be the real one.
	 */
	public static int getStartIndexOfPasswordArgument(String command,
													  String passArgument) {
		// Marks each character as inside or outside quotes; a quote flips the state and is itself
		// marked with the new state.
		char[] charArray = command.toCharArray();
		boolean insideQuotes = false;
		boolean[] indexInsideQuotes = new boolean[charArray.length];
		
		//set on-off switch for quoted values.
		for (int i = 0; i < charArray.length; i++) {
			if ('"' == charArray[i]) {
				insideQuotes = !insideQuotes;
			}
			indexInsideQuotes[i] = insideQuotes;
		}
		
		int passPos = -1;
		int startFindIndex = 0;
		
		boolean searchAgain;
		// Searches from the start and skips any match whose first character lies inside quotes.
		// For cmd d="a -p b" -p pw the first match is quoted, so the search resumes after it and
		// returns the second. Returns -1 when there is no match outside quotes.
		do{
			searchAgain = false;
			passPos = command.indexOf(passArgument, startFindIndex);
			if(passPos != -1 && indexInsideQuotes[passPos]){
				startFindIndex = passPos + passArgument.length();
				passPos = -1;
				searchAgain = true;
			}
		}while(searchAgain);
		return passPos;
	}
		
	/**
	 * Closes the OUTPUT element and the root opened by printXMLRootStart.
	 */
	private static void printXMLRootEnd(XcliManager xcliManager) {
		xcliManager.println("  </OUTPUT>\n</XCLIRETURN>");
	}

    /**
     * True for codes above 31 other than 65535, so control codes 0 to 31 are rejected.
     */
    public static boolean isChar(int inputChar) {
		return (inputChar!=65535 && inputChar>31);
	}
    
	/**
	 * Returns one asterisk per character: pw1 gives three.
	 */
	public static String pruduceAsterisksString (String string) {
        String asterisksString = "";
        for(int i=0 ; i<string.toCharArray().length ; i++) asterisksString+="*";
        return asterisksString;
	}
	
	/**
	 * Prints a padded text table. Column widths are computed from the titles and every row before
	 * anything is printed, then each cell is padded to its width. Children with a non-empty value
	 * attribute are skipped, as in printCSV.
	 */
	private static void printUser(Object returnElement, XcliManager xcliManager) {
		List<String> tryMe = new LinkedList<String>();
		List<?> dataList = XMLMachine.xmlParser.getAllSonElements( returnElement );
		setColumnsWidths(dataList,xcliManager);
		printHeaders(xcliManager);
		for (int i=0; i<dataList.size(); i++) {				/* scan all the elements of the return tag */
			Object oneDataElement = dataList.get( i );				/* each is a data element */
			try {
				String temp = XMLMachine.xmlParser.getElementAttributeValue( oneDataElement, VALUE_ATT);
				if (temp!=null && temp.length()>0) continue;
			}
			catch (Exception e){
			}
			String oneRow="";
			for (int j=0;j<headerFields.length;j++) {
				String value = getDataFromDataElementByHeader(oneDataElement, headerFields[j]);
				value = value==null?EMPTY_STR:value;
				tryMe.add(value);
				oneRow+=addFollowingChar(xcliManager, value, columnsWidths[j]," ");
			}
			xcliManager.println(oneRow);
		}
	}
	
	/**
	 * Quotes each header title and joins them with commas.
	 */
	private static void printCSVHeaders(XcliManager xcliManager) {
		String headers="";
		for (int i=0;i<headerValues.length;i++) {
			headers+=COMMA+addQuote(headerValues[i]);
		}
		xcliManager.println(headers.substring(1));
	}

	/**
	 * Pads each title to its column width, so setColumnsWidths must have run first.
	 */
	private static void printHeaders(XcliManager xcliManager) {
		String headers="";
		for (int i=0;i<headerValues.length;i++) {
			headers+=addFollowingChar(xcliManager, headerValues[i], columnsWidths[i]," ");
		}
		xcliManager.println(headers);
	}
	
	/**
	 * Appends the padding string until the display width reported by xcliManager reaches the
	 * target, so wide characters count by their shown width; a string already wide enough comes
	 * back unchanged.
	 */
	private static String addFollowingChar(XcliManager xcliManager, String string, int width, String adding) {
		while (xcliManager.getStringWidth(string)<width)
			string+=adding;
		return string;
	}
	
	/**
	 * True only for one or more ASCII digits; a decimal point or sign makes it false.
	 */
	private static boolean isNumber(String number) {
		return number.matches("\\d+");
	}

	/**
	 * Joins adjacent numeric parts back into a decimal number, for example [a, 1, 5, b] gives [a,
	 * 1.5, b], and [a, 1, 5] gives [a, 1.5]. parts must be non-empty.
	 */
	private static String [] chackIfSeperatedRealNumber(String [] parts) {
		// One slot is removed for each adjacent pair of numeric parts: [a, 1, 5, b] has one such
		// pair, so three slots.
		int fixedLength = parts.length;
		for (int i=0;i<parts.length-1;i++) {
			if (isNumber(parts[i]) &&
				isNumber(parts[i+1])) fixedLength--;
		}
		String [] fixedParts = new String[fixedLength];
		// When a pair is joined, the extra i++ in the body skips its second part. The loop stops
		// before the last part, which the check below copies.
		for (int i=0,j=0;i<parts.length-1;i++) {
			if (isNumber(parts[i]) &&
					isNumber(parts[i+1]))
				fixedParts[j++]=parts[i++]+"."+parts[i];
			else
				fixedParts[j++]=parts[i];			
		}
		// The last part is still to be copied unless it was joined to the part before it.
		if (fixedParts[fixedParts.length-1] == null)
			fixedParts[fixedParts.length-1] = parts[parts.length-1];
		return fixedParts;
	}

	/**
	 * Splits on literal dots, since split takes a regex, then rejoins numeric pairs: a.1.5 gives
	 * [a, 1.5].
	 */
	private static String [] seperateStringByDots(String string) {
		String [] headerParts = string.split("\\.");
		return chackIfSeperatedRealNumber(headerParts);
}
	
	/**
	 * Reads one cell for a header field. A plain field is read through getElementSonValueAtt with
	 * that name. A dotted field is a path: a name steps into the first child of that name, and a
	 * name followed by a number steps into the child of that name whose id attribute equals it.
	 * For port.2.speed the port child with id 2 is chosen and speed read from it; a.1.5 is read as
	 * a, then 1.5.
	 */
	public static String getDataFromDataElementByHeader(Object oneDataElement, String header) {
		if (header.contains(".")) {
			String [] headerParts = seperateStringByDots(header);
			for (int i=0;i<headerParts.length;i++) {
				if (i>=headerParts.length-1)
					return XMLMachine.xmlParser.getElementSonValueAtt(oneDataElement, headerParts[i]);
				else if (isNumber(headerParts[i+1])) {
					int value = Integer.valueOf(headerParts[i+1]);
					for (Object elementObj : XMLMachine.xmlParser.getAllSonElements(oneDataElement, headerParts[i])) {
						// Integer.valueOf compared with == against an int is unboxed, so this is a
						// numeric comparison.
						if (Integer.valueOf(XMLMachine.xmlParser.getElementAttributeValue(elementObj, "id")) == value) {
							i++;
							if (i < headerParts.length - 1) {
								oneDataElement = elementObj;
								// This continue resumes the loop over sibling elements, not the
								// path loop; with unique ids no other sibling matches, and the
								// path loop then moves past the number.
								continue;
							} else return XMLMachine.xmlParser.getElementAttributeValue(elementObj, VALUE_ATT);
						}
					}
				}
				else oneDataElement = XMLMachine.xmlParser.getFirstChildElement( oneDataElement, headerParts[i] );
			}
			return EMPTY_STR;
		}
		else
			return XMLMachine.xmlParser.getElementSonValueAtt(oneDataElement, header);
	}

	/**
	 * Starts each width at the title's width plus three space widths, then widens a column to a
	 * value's width plus the same gap when the value does not fit with one unit to spare. With
	 * unit-width characters, title Name gives 7; a 9-wide value makes it 12, while a 6-wide value
	 * leaves 7, a gap of one.
	 */
	private static void setColumnsWidths(List<?> dataList, XcliManager xcliManager) {
		columnsWidths = new int[headerValues.length];
		for (int i=0;i<headerValues.length;i++) {
			columnsWidths[i] = xcliManager.getStringWidth(headerValues[i]) + columnsGap*xcliManager.getStringWidth(" ");
		}
		for (int i=0; i<dataList.size(); i++) {				/* scan all the elements of the return tag */
			Object oneDataElement = dataList.get( i );				/* each is a data element */
			try {
				String temp = XMLMachine.xmlParser.getElementAttributeValue( oneDataElement, VALUE_ATT);
				if (temp!=null && temp.length()>0) continue;
			}
			catch (Exception e){
			}
			for (int j=0;j<headerFields.length;j++) {
				String value = getDataFromDataElementByHeader(oneDataElement, headerFields[j]);
				int fieldLength = xcliManager.getStringWidth(value==null?EMPTY_STR:value);
				if (fieldLength + 1 > columnsWidths[j]) {
					columnsWidths[j] = fieldLength + columnsGap*xcliManager.getStringWidth(" ");
				}
			}
		}	
	}
	
	/**
	 * A header element marks the reply as a table; without one printResult prints it as a plain
	 * success.
	 */
	private static boolean isHeadersIncluded(Object commandElement) {
		Object headerElement = XMLMachine.xmlParser.getFirstChildElement( commandElement, "header" );
		return headerElement!=null;
	}

	/**
	 * Chooses the columns to print. With no requested fields, or the single field all, each header
	 * column is used in reply order, and all also empties userHeaders. Otherwise the requested
	 * fields are used in the user's order, each matched against the columns' field values. Returns
	 * the first unknown field name, or null when all are found.
	 */
	private static String setHeadersStrings(Object commandElement) {
		Object headerElement = XMLMachine.xmlParser.getFirstChildElement( commandElement, "header" );
		if (headerElement==null) return null;
		List<?> columnList = XMLMachine.xmlParser.getAllSonElements(headerElement, "column");
		int numberOfColumns = 0;
		if (userHeaders.length==0) {
			numberOfColumns = columnList.size();
		} else if (userHeaders.length==1 && userHeaders[0].equals("all")) {
			numberOfColumns = columnList.size();
			userHeaders = new String[0];
		} else {
			numberOfColumns = userHeaders.length;
		}
		headerFields = new String[numberOfColumns];
		headerValues = new String[numberOfColumns];
		if (userHeaders.length>0) {
			for (int i=0;i<userHeaders.length;i++) { //for every field that user specified
				Object headerIncluded = getHeaderElement(columnList, userHeaders[i]);
				if (headerIncluded == null) return userHeaders[i];
				headerFields[i] = userHeaders[i];
				headerValues[i] = XMLMachine.xmlParser.getElementSonValueAtt( headerIncluded, "name");				
			}
		} else {
			for (int i=0;i<columnList.size();i++) {
				headerFields[i] = XMLMachine.xmlParser.getElementSonValueAtt( columnList.get(i), "field");
				headerValues[i] = XMLMachine.xmlParser.getElementSonValueAtt( columnList.get(i), "name");
			}
		}
		return null;
	}
	
	/**
	 * Returns the first column whose field value equals the name exactly, or null.
	 */
	private static Object getHeaderElement(List<?> columnList,
													   String fieldIncluded) {
		for (int i=0;i<columnList.size();i++) {
			String field = XMLMachine.xmlParser.getElementSonValueAtt( columnList.get(i), "field");
			if (field.equals(fieldIncluded)) return columnList.get(i);
		}
		return null;
	}
	
	/**
	 * Runs one command over the current session. A command outside the allowed list prints an
	 * error and gives STATUS_NOT_ALLOWED_COMMAND. A lost connection is repaired once through
	 * makeConnection and the command resent; a failed resend gives STATUS_BAD_COMMAND. A rejected
	 * command prints an error. Any other outcome, a warning included, is judged by checkForErrors
	 * without printing errors.
	 */
	private static int performXCLICommand(XcliManager xcliManager) {
		if (!isCommandSupported(xcliManager.commandObject,xcliManager.commandObject.getCommand())) {
			printInnerError(xcliManager,"Command isn't valid","Command '"+xcliManager.commandObject.getCommand()+"' not allowed from this client.");
			return STATUS_NOT_ALLOWED_COMMAND;
		}	
		XCLIResultSAXHandler handler = XCLIResultSAXHandler.buildHandler(xcliManager,true);
		switch (sendCommand(xcliManager, handler)) {
			case STATUS_CONNECTION_FAILED:
				xcliManager.systemConnection = XcliUtils.makeConnection(xcliManager); 
				if (xcliManager.systemConnection==null || !xcliManager.systemConnection.isActiveSession())
						return STATUS_CONNECTION_FAILED;
				// The resend gets its own handler, so its result is not mixed with the failed
				// attempt's.
				handler = XCLIResultSAXHandler.buildHandler(xcliManager,true);
				if (sendCommand(xcliManager, handler) != STATUS_COMMAND_OK) return STATUS_BAD_COMMAND;
			break;
			case STATUS_BAD_COMMAND:
				printInnerError(xcliManager,"Command isn't valid","Command '"+xcliManager.commandObject.getFullCommand()+"' isn't valid.");
				return STATUS_BAD_COMMAND;
		}	

        return checkForErrors(xcliManager, handler, false);

	}
	
	/**
	 * Reads the script file, skipping lines that are empty or only whitespace, and keeps each
	 * other line as one command. A missing or unreadable file prints an error and returns null;
	 * the reader is closed in each case.
	 */
	private static Vector<String> getAllCommadsFromScript(XcliManager xcliManager) {
		Vector<String> commands = new Vector<String>();
		String command = null;
		BufferedReader br = null;
		try {
			String scriptFileName = getScriptFileName(xcliManager);
            br = new BufferedReader(new FileReader( scriptFileName));
            while ((command=br.readLine()) != null){ 
            	if(command.trim().equals("")) continue;
                commands.add(command);
            }
        } catch (FileNotFoundException e) {
        	printInnerError(xcliManager, "No Script", "Script file wasn't found: " + xcliManager.commandObject.getFullScriptPath());
        	return null;
        } catch (IOException e) {
        	printInnerError(xcliManager, "Reading Error", "Problems while reading from Script File " + xcliManager.commandObject.getFullScriptPath());
        	return null;
        } finally {
        	if(br != null) {
        		try {
					br.close();
				} catch (IOException e) {
					log.error("Failed to close resource",e);
				}
        	}
        }
		return commands;
	}

	/**
	 * Uses the script path as given when it exists, otherwise looks for it under the working
	 * directory; throws FileNotFoundException when neither exists or the working directory is
	 * unknown.
	 */
	private static String getScriptFileName(XcliManager xcliManager) throws FileNotFoundException{
		String scriptFileName = xcliManager.commandObject.getFullScriptPath();
		File scriptFile = new File(scriptFileName);
		if(scriptFile.exists()) {
			return scriptFileName;
		}
		String path = System.getProperty("user.dir");
		if(path == null){
			throw new FileNotFoundException("can not find file: " + scriptFileName);
		}
		scriptFileName = path + XcliConstants.OS_DELIMITER + scriptFileName;
		scriptFile = new File(scriptFileName);
		if (scriptFile.exists()){
			return scriptFileName;
		}else{
			throw new FileNotFoundException("can not find file: " + scriptFileName);
		}
	}

    /**
     * Delegates to FileUtil for the welcome text.
     */
    public static String getXcliWelocmeMessage() {
    	return FileUtil.getWelocmeMessage();
    }

	/**
	 * Runs each script line as a command built from the line and the script's command object, and
	 * stops at the first status other than STATUS_COMMAND_OK, returning it. A script that cannot
	 * be read gives STATUS_INTERNAL_ERROR.
	 */
	private static int performXCLICommands(XcliManager xcliManager) {
		CommandObject scriptCommandObject = xcliManager.commandObject;
		Vector<String> commands = null;		
		if ((commands = getAllCommadsFromScript(xcliManager)) == null) {
			return STATUS_INTERNAL_ERROR;
		}
		for (String command: commands) {
			xcliManager.commandObject = new CommandObject(command, scriptCommandObject, "Dylxst:");
			int rc = performXCLICommand(xcliManager);
			if (rc != STATUS_COMMAND_OK)
				return rc;
		}
		return STATUS_COMMAND_OK;
	}
	
	/**
	 * In standalone mode the status becomes the process exit code and the call does not return;
	 * otherwise it is printed as return code:N and false is returned.
	 */
	public static boolean handleReturnCode(int rc, boolean isStandAlone) {
		/* On command line mode exit with the return code, otherwise print it */
		if (isStandAlone) {
			System.exit(rc);
		}
		System.out.println("return code:"+rc);
		return false;
	}
	
	/**
	 * Runs a full request: credentials first, then a connection, then one command or a script. A
	 * missing credential or failed connection is reported through handleReturnCode with its own
	 * status. The finally block reports the status, still -1 if running the command threw, before
	 * closing the session.
	 */
	public static void startXcliOperation(XcliManager xcliManager, boolean isStandAlone) {
		int commandHasUserPass = addUserPassToCommand(xcliManager);
		if (commandHasUserPass != STATUS_COMMAND_OK ) {
			handleReturnCode(commandHasUserPass, isStandAlone);
			return;
		}
		xcliManager.systemConnection = makeConnection(xcliManager);
		if (xcliManager.systemConnection == null) {
			handleReturnCode(STATUS_CONNECTION_FAILED, isStandAlone);
			return;
		}
		int rc = -1;
		try {
			if ( xcliManager.commandObject.isScriptFile() ) {
				log.info("perform script");
				rc = performXCLICommands(xcliManager);
			}
			else {
				log.info("perform xcli one command ");
				rc = performXCLICommand(xcliManager);
			}
		} finally {
			handleReturnCode(rc, isStandAlone);	
			xcliManager.systemConnection.close();
		}
	}

}
