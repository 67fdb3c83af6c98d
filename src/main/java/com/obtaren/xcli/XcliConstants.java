/*
 * Central table of fixed texts, option letters, option-spec strings, file and path names, status
 * codes and XML and command tag names shared across the command-line tool. The option-spec strings
 * are assembled from the single-letter flags; in them a letter followed by WITH_ARG marks an
 * option that takes an argument, getopt style, and startXcli joins three of these strings into the
 * spec it parses with. The path constants are computed once, when the class is first loaded, from
 * system properties, the platform file separator and XIVUserHomeDir.USER_XIV_HOME. DEBUG_MODE and
 * XCLI_SERVER_PORT_PREFIX are the only non-final fields, so they act as shared mutable global
 * state.
 */
package com.obtaren.xcli;

import com.obtaren.xcli.common.XIVUserHomeDir;

import java.io.File;

public class XcliConstants
{
	public static final String	SESSION_TITLE						= "XCLI Session";
	public static final String	MACHINE_IP_DNS_REQ					= "Machine IP/Hostname: ";
	public static final String	PASSWORD_REQ						= "Password: ";
	public static final String	PASSWORD_CONFIRM_REQ				= "Confirm password: ";
	public static final String	USER_REQ							= "User name: ";
	public static final String	PROMPT								= ">> ";
	public static final String	USER_NAME_EMPTY						= "Invalid user name. User name can not be empty.";
	public static final String	USER_NAME_TOO_LONG					= "Invalid username.\n\nValid name contains no more than %d characters.";																																// %d
																																																												// represents
																																																												// maximum
																																																												// allowed
																																																												// length
	public static final String	USER_NAME_INVALID					= "Invalid characters in username.";
	/**
	 * The three PASSWORD_INVALID parts have no placeholders; joined as PASSWORD_INVALID1 + min +
	 * PASSWORD_INVALID2 + max + PASSWORD_INVALID3 with LG_MIN_PASS_LENGTH 6 and LG_MAX_PASS_LENGTH
	 * 12, they read "...contains between 6 and 12 characters and can only contain: a-z, A-Z, 0-9".
	 */
	public static final String	PASSWORD_INVALID1					= "Invalid password.\n\nValid password contains between ";
	public static final String	PASSWORD_INVALID2					= " and ";
	public static final String	PASSWORD_INVALID3					= " characters and can only contain: a-z, A-Z, 0-9";
	public static final String	IP_DNS_INVALID						= "Not a valid IP Or DNS name.";
	public static final String	YES_NO								= " y/n: ";
	public final static String	CONNECTING_STR						= "connecting";

	/**
	 * In the spec strings below, a colon right after a flag letter makes that option take an
	 * argument, and a letter with no colon is a plain switch.
	 */
	public static final String	WITH_ARG							= ":";
	/**
	 * Unlike the single-letter flags, this is a whole word, and it appears in none of the spec
	 * strings below.
	 */
	public static final String	PROTECT_FLAG						= "--protect";
	public static final char		COMMAND_GUI_MODE_FLAG				= 'G';
	/**
	 * These letters build SYSTEMS_FLAGS below. The empty string after LIST_SYSTEMS_FLAG turns the
	 * expression into String concatenation, which gives "La:d:f:c:". Without it, 'L' + 'a' would
	 * be int addition, 76 + 97 = 173. Letters are case-sensitive, so 'L' and FORMAT_USER_FLAG 'l',
	 * 'C' and 'c', and 'D' and 'd' are separate options.
	 */
	public static final char		LIST_SYSTEMS_FLAG					= 'L';																																			// list
																																																												// all
																																																												// saved
																																																												// systems
	public static final char		ADD_SYSTEM_FLAG						= 'a';																																			// add
																																																												// a
																																																												// new
																																																												// system
																																																												// to
																																																												// the
																																																												// systems
																																																												// list
	public static final char		DELETE_SYSTEM_FLAG					= 'd';																																			// delete
																																																												// a
																																																												// system
																																																												// (use
																																																												// a
																																																												// system
																																																												// name)
																																																												// from
																																																												// the
																																																												// systems
																																																												// list
	public static final char		USE_SYSTEMS_FILE_FLAG				= 'f';																																			// use
																																																												// a
																																																												// file
																																																												// that
																																																												// contains
																																																												// an
																																																												// alternative
																																																												// systems
																																																												// list
	public static final char		USE_SAVED_SYSTEM_FLAG				= 'c';																																			// use
																																																												// a
																																																												// system
																																																												// from
																																																												// the
																																																												// systems
																																																												// list
	public static final String 		SYSTEMS_FLAGS 	= 	LIST_SYSTEMS_FLAG + "" + 
														ADD_SYSTEM_FLAG + WITH_ARG +	
														DELETE_SYSTEM_FLAG + WITH_ARG +
														USE_SYSTEMS_FILE_FLAG + WITH_ARG +
														USE_SAVED_SYSTEM_FLAG + WITH_ARG;
	/**
	 * In SYSTEMS_FLAGS above every letter except L is followed by a colon, so listing is the only
	 * plain switch in it. The help, version and script letters from here on go into
	 * FLAGS_ONLY_FOR_SINGLE.
	 */
	public static final char		HELP_FLAG							= 'h';																																			// print
																																																												// help
	public static final char		USE_SCRIPT_FILE_FLAG				= 'r';																																			// run
																																																												// a
																																																												// script
																																																												// file
																																																												// of
																																																												// commands
	public static final char		VERSION_FLAG						= 'v';																																			// show
																																																												// version
																																																												// and
																																																												// exit
	public static final char		CERT_MANAGEMENT_FLAG				= 'C';																																			// invoke
																																																												// certificate
																																																												// management
																																																												// menu
	public static final char		DEBUG_MODE_FLAG						= 'D';																																			// show
																																																												// debug
																																																												// info
	public static final char		GUI_MODE_FLAG						= 'w';																																			// run
																																																												// in
																																																												// GUI
																																																												// mode
	public static final char		SESSION_MODE_FLAG					= 'S';																																			// run
																																																												// as
																																																												// a
																																																												// session
	public static final char		USER_NAME_FLAG						= 'u';
	public static final char		PASSWORD_FLAG						= 'p';
	// -- result format
	public static final char		FORMAT_USER_FLAG					= 'l';
	public static final char		FORMAT_CSV_FLAG						= 's';																																			// CSV
																																																												// format
	public static final char		FORMAT_XML_FLAG						= 'x';
	/**
	 * Evaluates to "lsx". The first "" is needed because 'l' + 's' on their own would be the int
	 * 223, not text.
	 */
	public static final String	FORMATS_FLAGS						= FORMAT_USER_FLAG + "" + FORMAT_CSV_FLAG + "" + FORMAT_XML_FLAG + "";

	public static final char		USE_MACHINE_FLAG					= 'm';
	public static final char		IGNORE_WARNINGS_FLAG				= 'y';
	public static final char		SHOW_FIELDS_FLAG					= 't';
	public static final char		PASSWORD_ENCRYPTED_FLAG				= 'e';
	public final static char		FORCE_OUTPUT_FLAG					= 'o';
	/**
	 * startXcli.isGuiMode compares each trimmed argument with this exact text, so a 'w' inside a
	 * grouped flag such as "-Dw" is not matched.
	 */
	public final static String	GUI_MODE_FULL_FLAG	= "-" + GUI_MODE_FLAG;																																	// -w

	/**
	 * Evaluates to "Dlsxeyot:m:u:p:". Debug, the three formats, encrypted password, ignore
	 * warnings and force output are switches, while show-fields, machine, user and password each
	 * take an argument. The parentheses only group; the result is the same without them.
	 */
	public static final String	BASIC_FLAGS							= DEBUG_MODE_FLAG + "" + FORMATS_FLAGS + 
																		(PASSWORD_ENCRYPTED_FLAG + "" + IGNORE_WARNINGS_FLAG + "" + 
																		FORCE_OUTPUT_FLAG + "" + SHOW_FIELDS_FLAG + WITH_ARG) +
																		USE_MACHINE_FLAG + WITH_ARG + USER_NAME_FLAG + WITH_ARG + PASSWORD_FLAG + WITH_ARG;



	/**
	 * Evaluates to "hvr:C" followed by SYSTEMS_FLAGS, which gives "hvr:CLa:d:f:c:". One leading ""
	 * is enough, because once the left side is a String each further char is appended as a
	 * character.
	 */
	public static final String	FLAGS_ONLY_FOR_SINGLE				= HELP_FLAG + "" + VERSION_FLAG + USE_SCRIPT_FILE_FLAG + WITH_ARG + CERT_MANAGEMENT_FLAG + SYSTEMS_FLAGS;

	/**
	 * Evaluates to "Swf:c:". It shares f: and c: with SYSTEMS_FLAGS.
	 */
	public static final String	FLAGS_ONLY_FOR_SESSION				= SESSION_MODE_FLAG + "" + GUI_MODE_FLAG + USE_SYSTEMS_FILE_FLAG + WITH_ARG + USE_SAVED_SYSTEM_FLAG + WITH_ARG;

	/**
	 * Evaluates to "Dylsxot:", a subset of BASIC_FLAGS without the encrypted-password, machine,
	 * user and password letters.
	 */
	public static final String	FLAGS_FOR_INNER_SESSION				= DEBUG_MODE_FLAG + "" + IGNORE_WARNINGS_FLAG + "" + FORMATS_FLAGS + "" + FORCE_OUTPUT_FLAG + "" + SHOW_FIELDS_FLAG + WITH_ARG;

	public static final String	LOGOUT_SYSTEM						= "logout";
	public static final String	LOGOFF_SYSTEM						= "logoff";

	public static final String	SAVED_LOCALLY						= "Credentials saved locally.";
	public static final String	SAVING_FAILED						= "Error while saving credentials.";
	public static final String	CONFIRM_FAILED						= "Confirm password failed, please try again.";
	public static final String	EMPTY_NAME							= "Empty user name is invalid.";
	public static final String	INVALID_NAME						= "Invalid user name, Please try again.";
	public static final String	EMPTY_PASSWORD						= "Empty password is invalid.";
	public static final String	INVALID_PASSWORD					= "Invalid password, Please try again.";

	public static final String	BACKSPACE							= "\b";

	public static final String	INTERACTIVE_MODE_NEEDED				= "This operation is available only in interactive mode.";

	public static final String	XCLI_SYSTEM_PREFIX					= "~~~";
	public static final String	PRE_DEFINE_SYSTEM_NAME				= "direct connect";
	public static final String	PRE_DEFINE_SYSTEM					= "203.0.113.10";
	public static final String	FIELDS								= "fields";
	public static final String	COMMAND_END							= "</command>";
	public static final String	FORCE_OUTPUT_CLI					= "force-output";
	public static final String	PARAM_SEPARATOR						= "~,~";

	// -----------------------------------
	// --- XCLI Custom LOG parameters ---
	// -----------------------------------
	// For Log purposes, this is indicate it as being the XCLI system
	public static final String	LOG_XCLI_SYSTEM						= "Xcli";

	public static final String	RETURN_CODE_TITLE					= "return code:";

	public static final String	END_OF_CALL							= "END_OF_CALL";

	public static final String	START_SERVER						= "-start";

	public static final String	TRADEMARK							= "Licensed Materials - Property of Examplesoft Inc. and other(s). Copyright (C) 2008, 2015. Examplesoft and XIV "
																			+ "are registered trademarks of Examplesoft Inc. in the United States, other countries, or both.";

	/**
	 * Read once from the JVM property when the class loads, so later changes to the property are
	 * not seen here.
	 */
	public static final String	USER_NAME							= System.getProperty("user.name");
	public static final String	USER_VIEW							= "USER_VIEW";
	public static final String	XIV_HOME							= "XIV_HOME";
	public static final String	XCLI_FILE							= "XCLI_CONFIG_FILE";
	public static final String	XCLI_LIST							= "cliList";
	public static final String	COMPUTER_NAME						= "HOSTNAME";

	// Session logs
	public static final String	LOGS_DIR							= "logs";

	// -----------------------------------
	// --- XCLI Internal Properties ---
	// -----------------------------------
	public static final String	PROPERTIES_DIR						= "properties";
	/**
	 * File.separator is "/" on Unix-like systems and "\" on Windows. RESOURCE_DELIMITER just
	 * aliases it, so resource paths built below use the platform separator as well.
	 */
	public static final String	OS_DELIMITER						= File.separator;
	public static final String	RESOURCE_DELIMITER					= OS_DELIMITER;

	/**
	 * No separator is inserted after XIVUserHomeDir.USER_XIV_HOME, so this forms a proper
	 * directory path only when that value already ends with one; the same holds for
	 * userPropertiesPath and UPDATE_DIR. The trailing separator lets callers append a file name
	 * directly, as startXcli.configureLogger does.
	 */
	public static final String	userLogsPath						= XIVUserHomeDir.USER_XIV_HOME + LOGS_DIR + OS_DELIMITER;
	/**
	 * This pattern produces text with no colons or spaces, which keeps the log file names built
	 * from it valid on Windows as well.
	 */
	public static final String	LOG_DEFAULT_DATE_FORMAT				= "yyyy-MM-dd_HH-mm-ss";

	/**
	 * Uses the launch.dir system property when it is set and otherwise falls back to user.dir, the
	 * JVM working directory. The property is read twice, once for the test and once for the value.
	 */
	public static final String	USER_DIR							= System.getProperty("launch.dir") != null ? System.getProperty("launch.dir") : System.getProperty("user.dir");

	/**
	 * Must stay declared above installPropertiesPath and userPropertiesPath, because Java rejects
	 * a forward reference by simple name to a static field inside another static field
	 * initializer.
	 */
	private static final String	relativePropertiesPath				= "properties" + RESOURCE_DELIMITER;
	/**
	 * Example: with USER_DIR "/opt/xcli" on Unix this becomes "/opt/xcli/properties/", and
	 * CONSTANTS_PROPERTIES_NAME then becomes "/opt/xcli/properties/xiv-constants.properties".
	 * startXcli.configureLogger resolves its log4j file name against this path.
	 */
	public static final String	installPropertiesPath				= USER_DIR + RESOURCE_DELIMITER + relativePropertiesPath;
	public static final String	userPropertiesPath					= XIVUserHomeDir.USER_XIV_HOME + relativePropertiesPath;

	public static final String	CONSTANTS_PROPERTIES_NAME			= installPropertiesPath + "xiv-constants.properties";

	// ---------------------------------
	// --- XCLI Debug parameters ---
	// ---------------------------------
	public static boolean		DEBUG_MODE							= false;
	/**
	 * Neither this field nor DEBUG_MODE above is final, so any code can reassign them at run time,
	 * and every reader sees the change through the shared static field.
	 */
	public static String		XCLI_SERVER_PORT_PREFIX				= "xcliServerPort_";

	// common
	public static final int		STATUS_COMMAND_OK					= 0;
	/**
	 * startXcli passes STATUS_BAD_COMMAND (8) to XcliUtils.handleReturnCode for each argument
	 * error it catches. The values are not contiguous: 6 has no constant, and STATUS_COMMAND_OK
	 * above is 0.
	 */
	public static final int		STATUS_COMMAND_FAILED				= 1;
	public static final int		STATUS_CONNECTION_FAILED			= 2;
	public static final int		STATUS_PASSWORD_MISSING				= 3;
	public static final int		STATUS_BAD_PASSWORD					= 4;
	public static final int		STATUS_USER_MISSING					= 5;
	public static final int		STATUS_NOT_ALLOWED_COMMAND			= 7;
	public static final int		STATUS_BAD_COMMAND					= 8;
	public static final int		STATUS_INTERNAL_ERROR				= 9;
	public static final int		STATUS_ILLEGAL_VALUE_ERROR			= 10;
	public static final int		STATUS_RESTART						= 11;
	public static final int		STATUS_MISSING_ARGUMENTS			= 12;
	public static final int		STATUS_WARNING						= 13;

	// ---------------------------------
	// --- Update Properties parameters ---
	// ---------------------------------
	public static final String	UPDATE_DIR							= XIVUserHomeDir.USER_XIV_HOME + "updates" + OS_DELIMITER;

	public static final String	DYNAMIC_FILE						= "xiv-general.properties";
	public static final String	VERSION_FILE						= "xiv-version.properties";
	/**
	 * The same file name that CONSTANTS_PROPERTIES_NAME appends to installPropertiesPath, kept
	 * here without a directory.
	 */
	public static final String	CONSTANTS_FILE						= "xiv-constants.properties";
	public static final String	SYSTEMS_FILE						= "xiv-systems";
	public static final String	DEMO_SYSTEMS_FILE					= "xiv-demo-systems";	
	public static final String	HELP_CLI_FILE						= "xcli-help.txt";
	public static final String	CREDENTIALS_FILE					= "credentials.properties";

	/**
	 * Two-element array holding 4000 and 5000. Final fixes only the array reference, so any caller
	 * can still reassign its elements; the same holds for the other array constants in this class.
	 */
	public static final int[] 	portRange 							= { 4000 , 5000 }; 

	/**
	 * TIMEOUT_COMMAND_TAG and COMMAND_TAG are both "command", so a lookup by either name matches
	 * the same element name.
	 */
	public static final String	TIMEOUT_COMMAND_TAG					= "command";
	public static final String	COMMAND_TAG							= "command";
	public static final String	TYPE_ATT							= "type";
	public static final String	TIMEOUT_ATT							= "timeout";

	// Filter Systems by group
	public final static String	GROUP_PREFIX						= "~~G~~";

	// XML
	public static final int		XML_JDOM							= 1;
	public static final String	PARSING_ERROR						= "Parsing Error";

	public static final String	LAST_USER_NAME						= "last_user";

	// Welcome message
	public static final String	XCLI_WELCOME_MSG_FILE_PATH			= "xcli_welcome_msg_file_path";
	public static final String	XCLI_WELCOME_FILE_NAME				= "xcli_welcome";

	// Manager prefix
	public final static String	NO_MANAGER							= "";

	public final static String	S_UTILIZATION						= "utilization";
	public final static String	S_CHECK_FOR_UPDATES					= "checkUpdatesInterval";
	public final static String	S_LOG_FOLDER_SIZE					= "logFolderSize";

	/**
	 * These prefixes are matched against raw XML text and include the angle bracket, unlike the
	 * bare tag and attribute names further down.
	 */
	public static final String	ASERVER_RESULT						= "<aserver status=";
	public static final String	COMMANDS_ROOT_START					= "<commands>";
	public static final String	COMMANDS_ROOT_END					= "</commands>";
	public static final String	RETURN_TAG							= "return";
	public static final String	XCLI_ENV_USER						= "XIV_XCLIUSER";
	public static final String	XCLI_ENV_PASS						= "XIV_XCLIPASSWORD";

	public static final String	XCLI_LEGAL_COMMANDS_TAG				= "legal-commands";

	public static final String	HEADER_TAG							= "header";
	public static final String	COLUMN_TAG							= "column";
	public static final String	FIELD_TAG							= "field";
	public static final String	NAME_TAG							= "name";
	public static final String	STATUS_TAG							= "status";
	public static final String	STATUS_MSG_TAG						= "status_str";
	public static final String	EMPTY_TABLE_MSG_TAG					= "empty_table_message";
	public static final String	STATUS_CODE_TAG						= "code";

	public static final String	ADMINISTRATOR_TAG					= "administrator";

	public static final String	HOST_CHAP_SECRET_TAG				= "iscsi_chap_secret";

	public static final String	ADMIN_SERVER_ATT					= "aserver";
	public static final String	STATUS_ATT							= "status";
	public static final String	VALUE_ATT							= "value";

	public final static String	VALUE_YES							= "yes";
	public final static String	VALUE_NO							= "no";
	public static final String	VALUE_NONE							= "none";

	public final static String	WARNING_ATT							= "warning";
	public final static String	PRINT_HEADER_ATT					= "print-header";
	public final static String	INTERNAL_SUPPORT					= "xiv-mode";

	public final static String	NO_WARNING_SUPPORT					= "i-am-sure";

	public static final String	LOGIN_USER							= "user";
	/**
	 * The two parameter names for a password and its confirmation. PASSWORD2_TAG and PASSWORD3_TAG
	 * below are the same names with "=" appended.
	 */
	public static final String[] LOGIN_PASSWORD						= {"password","password_verify"};

	public static final String	GUI_ALLOW_MODE						= "gui-mode";

	public static final String	REMOTE_TARGET						= "remote_target";

	/**
	 * Each command name from here through USER_UPDATE ends with a space, so parameters can be
	 * appended directly; for example VERSION_GET is "version_get " before any arguments.
	 */
	public static final String	MACHINE_SHUTDOWN					= "shutdown ";
	public final static String	P10_PASSWORD_CHECK					= "user_authenticate ";

	public final static String	GUI_DATA_SET						= "gui_data_set ";
	public final static String	VERSION_GET							= "version_get ";
	public final static String	CONFIG_GET							= "config_get ";
	public final static String	USER_NEW							= "user_define ";

	public final static String	USER_UPDATE							= "user_update ";
	
	/**
	 * Parameter prefixes in "name=" form, as they appear in command text. HOST_CHAP_SECRET is
	 * HOST_CHAP_SECRET_TAG above with "=" added.
	 */
	public final static String 	PASSWORD2_TAG 						= "password="; 
	public final static String	PASSWORD3_TAG						= "password_verify=";
	public final static String 	HOST_CHAP_SECRET					= "iscsi_chap_secret=";
	
	public final static String[] STAT_UNIT 							= {"unit=", "resolution_unit="};
	public final static String 	STAT_UNIT_INTERVAL 					= "interval=";
	public final static String 	EVENT_START_INDEX 					= "beg="; 
	public final static String 	EVENT_END_INDEX 					= "end="; 
	public final static String 	EVENT_FOR_USER_AUTH 				= "event=";
	
	// Other
	public static final String	QUOTE								= "\"";

	public static final int		LG_MIN_PASS_LENGTH					= 6;

	public static final int		LG_MAX_PASS_LENGTH					= 12;

	// internal commands
	public static final int		PROXY_PORT							= 1080;

	public static final int[] REMOTE_SOCKET_PORT					= { 7778, 7778};

	public static final String	TIMEOUT_SOCKET_TAG					= "connect";
	public static final String	SOCKS4_USER_TAG						= "proxyUser";

	public final static long	MAX_EXECUTION_TIME					= 60;
	public final static int		MODE_DEMO							= 3;
	public final static String[] MODES								= { "Read", "Full", "P10DemoMode", "XIV" };

	public static final String	XCLI_SESSION_MAX_ROWS_PROPERTY_TAG	= "xcli_session_max_rows";

	public final static String	LOG_DEFAULT_SYSTEM						= "Main";

	/** JLogin default log file prefix */
	public final static String	LOG_DEFAULT_FILE_PREFIX				= "xivGUI";
	/** JLogin csv default log file prefix */
	public final static String	LOG_COMMANDS_DEFAULT_FILE_PREFIX	= "guiCommands_";

	public final static String	LOG_USER_ACTIONS_PREFIX				= "guiUserActions_";

	public final static String	MSMS_LOG_FILE_PREFIX				= "msms";
	
	public final static int		LOG_MIN_DIR_SIZE_MB					= 100;

	// Xml format
	public final static String	XML_QUOTATION_MARK					= "&quot;";
	/**
	 * Together with XML_QUOTATION_MARK above, these are the five predefined XML entity references.
	 * When escaping text, & has to be replaced before the others; otherwise the ampersands that
	 * the other replacements add would be escaped a second time.
	 */
	public final static String	XML_AMPERSANT						= "&amp;";
	public final static String	XML_APOS							= "&apos;";
	public final static String	XML_LT								= "&lt;";
	public final static String	XML_GT								= "&gt;";

	public final static String	IS_CELSIUS							= "is_celsius";

	public static final String	BAR_S_NO_COMM						= "Communication Loss";
	public static final String	BAR_S_NO_COMM_DNS					= "DNS Error";
	public static final String	BAR_S_NO_COMM_HOST					= "Host Unreachable";
	public static final String	BAR_S_NO_COMM_BAD_IP				= "Connection Rejected";
	public static final String	BAR_S_NO_COMM_ERROR					= "Connection Error";
	public static final String	BAR_S_SSL_ERROR						= "SSL Error";
	public static final String	COMMAND_SUCCEED						= "Command executed successfully.";
	public static final String	PARSING_MESSAGE						= "Error while parsing result";
	public static final String	ALL_UNAVAILABLE						= "All Unavailable";

	public static final String	UTF_8								= "UTF-8";

	public final static String	XCLI_SERVER_TIMEOUT					= "xcliServerTimeoutNew";
	/**
	 * Ends with a newline, so it can be written with print and still finish the line.
	 */
	public final static String	SESSION_TIMED_OUT					= "Session timed out." + "\n";
	public final static String	SESSION_TIMEOUT						= "session_timeout";
	/**
	 * The default is held as the string "15". Integer.toString makes this a runtime value rather
	 * than a compile-time constant, so other classes read it from here instead of inlining it.
	 */
	public final static String	SESSION_TIMEOUT_DEFAULT_VALUE		= Integer.toString(15);

	public static final long	TIMEOUT_EVENT_MASK					= 0x20038;

	public static final String	XCLI_LOGGING						= "xcli_logging";
	/**
	 * startXcli.configureLogger reads these keys and parses their values as whole numbers of days
	 * and files. A value of 0 or text that is not a number turns the matching purge off.
	 */
	public static final String	XCLI_KEEP_LOGS_DAYS					= "xcli_keep_logs_days";
	public static final String	XCLI_KEEP_LOGS_COUNT				= "xcli_keep_logs_count";
}
