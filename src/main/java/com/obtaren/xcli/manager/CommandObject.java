/*
 * Turns one command line, given as an array or as a string to split, into flags, settings and an
 * XML command element that callers read through getCommandXML and the two maps. Each constructor
 * first writes an empty element skeleton and keeps the offset of the type attribute's value.
 * addOptions then walks the parsed options, setting flags and inserting option elements just
 * before the closing tag; only afterwards is the command name inserted at the kept offset and the
 * name=value arguments appended. Every later insertion lands after that offset, so it stays valid
 * throughout. The string constructors copy format, user, password, target system and the i-am-sure
 * setting from a default object before parsing, so options on the new line override them.
 */
package com.obtaren.xcli.manager;

import com.obtaren.xcli.XcliConstants;
import com.obtaren.xcli.common.CommandLineParser;
import com.obtaren.xcli.common.XIVProperties;
import com.obtaren.xcli.common.util.CryptoUtil;
import com.obtaren.xcli.common.util.Util;
import com.obtaren.xcli.xcliSingle;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

public class CommandObject {

	/**
	 * Written into the timeout attribute of every command; set once by the static block at the end
	 * of the class, falling back to DEFAULT_TIMEOUT.
	 */
	private static final int COMMAND_TIMEOUT;

	private static final int DEFAULT_TIMEOUT = 30;

	private static Logger log = Logger.getLogger(xcliSingle.class);

	/**
	 * Static, so all instances share it and each construction replaces it; it reflects only the
	 * most recent command line parsed.
	 */
	private static CommandLineParser commandParser;

	/**
	 * Target system: the -c value as given, or a name wrapped in "~~~" by -a, -d or
	 * replaceMachine.
	 */
	private String machine;

	/**
	 * Filled by -m and capped at three entries by addOptions; getManagerIP resolves an entry only
	 * when asked.
	 */
	private Vector<String> managerIPs = new Vector<>();

	private String user = null;

	private String password = null;

	private String attributes = null;

	private boolean ignoreWarning = false; // indicates if the i-am-sure option is set

	private boolean usePassword = false;

	private boolean badPassword = false;

	private boolean useUser = false;

	private boolean useTechnicianIP = false;

	private int commandSize = 1;

	private String command = "";

	private String fullCommand = "";

	// Command holds all the arguments and options in XML manner
	private StringBuffer commandXML = new StringBuffer();

	// Command holds all the arguments
	private HashMap<String, String> commandMap = new HashMap<>();

	public static final int FORMAT_USER = 0;

	public static final int FORMAT_XML = 1;

	public static final int FORMAT_CSV = 2;

	/**
	 * One of the FORMAT_ constants; -l, -s and -x each overwrite it, so the last of them on the
	 * line wins.
	 */
	private int format = FORMAT_USER;

	public enum OutputFormat {
		TABLE, XML, CSV;

		/**
		 * Any value other than the three constants, e.g. 5, falls through to TABLE.
		 */
		public static OutputFormat getFormat(int format) {
			switch (format) {
			case FORMAT_XML:
				return XML;
			case FORMAT_CSV:
				return CSV;
			case FORMAT_USER:
			default:
				return TABLE;
			}

		}
	}

	private boolean useScript = false;

	private String fullScriptPath = null;

	// true when a command name was given on the command line
	private boolean hasArgs = false;

	private boolean showVersion = false;

	private boolean showHelp = false;

	private boolean debugMessages = false;

	private boolean guiMode = false;

	private boolean sessionMode = false;

	private boolean passwordIsEncrypted = false;

	private boolean manageCertificates = false;

	private boolean listSystems = false;

	private boolean addSystem = false;

	private boolean deleteSystem = false;

	private boolean workingSystem = false;

	// Flag that indicate the command has -f filename
	private boolean useFile = false;

	private String fullConfPath = null;

	public boolean hasArgs() {

		return hasArgs;
	}

	public boolean getGuiMode() {

		return guiMode;
	}

	public void setGuiMode(boolean guiMode) {
		this.guiMode = guiMode;
	}

	public boolean isSessionMode() {
		return sessionMode;
	}

	public void setSessionMode(boolean sessionMode) {
		this.sessionMode = sessionMode;
	}

	public class invalidArgumentException extends IllegalArgumentException {

		public String arg = null;

		private static final long serialVersionUID = 1L;

		public invalidArgumentException(String arg) {
			this.arg = arg;
		}
	}

	public class impossibleOptionsException extends IllegalArgumentException {
		public String currentOption = null;

		public String formerOption = null;

		private static final long serialVersionUID = 1L;

		public impossibleOptionsException(String currentOption, String formerOption) {
			this.currentOption = currentOption;
			this.formerOption = formerOption;
		}
	}

	public class ArgumentWithoutEqualSighnException extends IllegalArgumentException {
		public String arg = null;

		private static final long serialVersionUID = 1L;

		public ArgumentWithoutEqualSighnException(String arg) {
			this.arg = arg;
		}
	}

	public class invalidIpException extends IllegalArgumentException {
		/* Any derivative of Exception implements Serializable. */
		private static final long serialVersionUID = 1L;

		public String ip = null;

		public invalidIpException(String ip) {
			this.ip = ip;
		}
	}

	public class invalidUserNameException extends IllegalArgumentException {
		/* Any derivative of Exception implements Serializable. */
		private static final long serialVersionUID = 1L;

		public String message = null;

		public invalidUserNameException(String message) {
			this.message = message;
		}
	}

	/**
	 * Constructor with a command line string based on a default command (the
	 * default list of options)
	 */
	public CommandObject(String args, CommandObject defultCommand) throws IllegalArgumentException {
		// The letters followed by ':' are exactly those whose cases in addOptions read
		// getOptionArg.
		buildCommandObjectFromCommandObject(args, defultCommand, "DLlhvyxswer:f:t:a:d:m:c:u:p:");
	}

	/**
	 * Constructor with a command line string based on a default command (a given
	 * list of options)
	 */
	public CommandObject(String args, CommandObject defultCommand, String optionsForFlags)
			throws IllegalArgumentException {
		buildCommandObjectFromCommandObject(args, defultCommand, optionsForFlags);
	}

	/**
	 * Construct with the command line arguments (a given list of options)
	 *
	 * @param args array of strings, typically from the command line.
	 */
	public CommandObject(String[] args, String optionsForFlags) throws IllegalArgumentException {
		// Nothing is inserted before parsing here, so the element holds only id and timeout until
		// addOptions runs.
		int commandPos = buildCommandSkeleton(1);
		constaractCommandObject(args, 1, commandPos, optionsForFlags);
	}

	private void constaractCommandObject(String[] args, int id, int commandPos, String optionsForFlags)
			throws IllegalArgumentException {
		// Joined before parsing, so fullCommand keeps every token as typed, options included.
		fullCommand = createCommandFromArgs(args);

		commandParser = new CommandLineParser(args, optionsForFlags, true, false);

		// Options are handled before the command name is inserted; they go in after commandPos, so
		// that offset is unchanged when the name is inserted.
		addOptions();

		// With no arguments, e.g. only -v or -h, command stays "" and the type attribute stays
		// empty.
		if (commandParser.hasArguments()) {
			hasArgs = true;
			// Init the Command
			command = commandParser.getCmdArgs()[0];
			// Example: with timeout 30 and command vol_list the element starts <command id="1"
			// type="vol_list" timeout="30">.
			commandXML.insert(commandPos, command);

			// Init the arguments
			if (checkIfArgumentsValid(commandParser.getCmdArgs())) {
				addArguments(commandParser.getCmdArgs());
			}

		}

	}

	/**
	 * Constructing a command object based on default command with the format, the
	 * user, the password and the target system
	 *
	 * @param args the command line to parse
	 * @param defultCommand the command to take the defaults from
	 */
	private void buildCommandObjectFromCommandObject(String args, CommandObject defultCommand, String optionsForFlags) {
		int commandPos = buildCommandSkeleton(1);
		// Defaults go in before parsing so that -l/-s/-x, -u, -p, -c and -m on this line replace
		// them; addUserAndPass sets useUser and usePassword, which sends a later -u or -p through
		// changeUser or changePass instead of adding a second element.
		setFormat(defultCommand.getFormat());
		addUserAndPass(defultCommand.getUser(), defultCommand.getPassword());
		workingSystem = defultCommand.isWorkingSystem();
		machine = defultCommand.getMachine();
		// The Vector is copied, so a later '-m' on this object leaves the default's list as it is.
		managerIPs = new Vector<>(defultCommand.getManagerIPs());
		if (defultCommand.ignoreWarning) {
			setCommandToIgnoreWarnings();
		}
		constaractCommandObject(Util.splitArgsXMLSafe(args), 1, commandPos, optionsForFlags);
	}

	/**
	 * Default Construct with the command line arguments (the default list of
	 * options)
	 *
	 * @param args array of strings, typically from the command line.
	 */
	public CommandObject(String[] args) throws IllegalArgumentException {
		int commandPos;
		commandPos = buildCommandSkeleton(1);
		constaractCommandObject(args, 1, commandPos);
	}

	private void constaractCommandObject(String[] args, int id, int commandPos) throws IllegalArgumentException {
		constaractCommandObject(args, id, commandPos, "DLlhvyxswer:f:t:a:d:m:c:u:p:");
	}

	/**
	 * Check if command arguments format is valid to server
	 *
	 * @param args the command name followed by its arguments
	 * @return true when every argument has the form name=value
	 */
	private boolean checkIfArgumentsValid(String[] args) {
		// args[0] is the command name and is skipped; with only a name, justArgs is empty and the
		// check passes.
		String[] justArgs = new String[args.length - 1];
		System.arraycopy(args, 1, justArgs, 0, (args.length - 1));
		for (String arg : justArgs) {
			if (arg.indexOf('=') == -1) {
				throw new ArgumentWithoutEqualSighnException(arg);
			}
		}
		return true;
	}

	/**
	 * Create the command full input command line
	 *
	 * @param args the command line parts
	 * @return the parts joined, each followed by a space
	 */
	private String createCommandFromArgs(String[] args) {
		// Example: {"vol_list", "pool=p1"} gives "vol_list pool=p1 ", with a trailing space.
		String command = "";
		for (int i = 0; i < args.length; i++) {
			command += args[i] + " ";
		}
		return command;
	}

	/**
	 * Example: with timeout 30 this writes <command id="1" type="" timeout="30"></command> and
	 * returns 22, the offset just after type=".
	 */
	private int buildCommandSkeleton(int id) {

		int commandPos;
		commandXML.append("<").append("command");
		commandXML.append(getID(1));
		commandXML.append(" ").append("type").append("=\"");
		commandPos = commandXML.length();
		commandXML.append("\"");
		commandXML.append(" ").append("timeout").append("=\"");
		commandXML.append(COMMAND_TIMEOUT);
		commandXML.append("\"");
		commandXML.append(">");
		commandXML.append("</").append("command").append(">");
		return commandPos;
	}

	/**
	 * Added arguments to command
	 *
	 * @param args the command name followed by its arguments
	 */
	private void addArguments(String[] args) {
		// Run over all arguments (except of first)
		for (int i = 1; i < args.length; i++) {
			// Splits at the first '=', so "name=a=b" gives key "name" and value "a=b";
			// checkIfArgumentsValid has already ensured pos is not -1.
			int pos = args[i].indexOf("=");
			String key = args[i].substring(0, pos);
			String value = args[i].substring(pos + 1);
			value = Util.removeAllSurroundingQuotationsXMLSafeIfExist(value);
			// A repeated key adds a second argument element, while commandMap keeps only the last
			// value.
			insertArgumentIntoCommand(key, value);
		}
	}

	private void addOptions() {
		int c;
		while ((c = commandParser.getNextOption()) != -1) {
			switch (c) {
			case 'h':
				showHelp = true;
				break;
			case 'D':
				debugMessages = true;
				break;
			case 'l':
				format = FORMAT_USER;
				break;
			case 's':
				format = FORMAT_CSV;
				break;
			// 'C', 'S', 'G' and 'o' are absent from the default option string used by the
			// constructors that take none.
			case 'C':
				manageCertificates = true;
				break;
			case 'L':
				listSystems = true;
				break;
			case 'S':
				sessionMode = true;
				break;
			case 'a':
				addSystem = true;
				machine = "~~~" + commandParser.getOptionArg()
						+ "~~~";
				break;
			case 'd':
				deleteSystem = true;
				machine = "~~~" + commandParser.getOptionArg()
						+ "~~~";
				break;
			case 'c':
				// The '-c' defines the dedicated working system and can not be used with '-m'.
				if (managerIPs.size() > 0) {
					throw new impossibleOptionsException("c", "m");
				}
				workingSystem = true;
				machine = commandParser.getOptionArg();
				break;
			case 'm':
				String arg = commandParser.getOptionArg();

				// This literal value switches to the technician address. After that, any
				// later '-m' is ignored because useTechnicianIP stays set.
				if (arg.equals("direct connect")) {
					useTechnicianIP = true;
					replaceMachine(XIVProperties.getTechnicianIP());
					break;
				}
				if (useTechnicianIP) {
					break;
				}

				// Beyond three addresses, further -m values are dropped without an error.
				if (null != arg && managerIPs.size() < 3) {
					// Accept DNS names AND IP addresses
					if (!Util.isValidIP4(arg) && !Util.isValidDNS(arg)) {
						throw new invalidIpException(arg);
					}
					managerIPs.add(arg);
				}
				break;
			case 'u':
				// A repeated -u, or one after a user copied from a default command, replaces the
				// value through changeUser, which skips the empty and length checks below.
				if (useUser) {
					changeUser(commandParser.getOptionArg());
				} else {
					user = commandParser.getOptionArg();
					if (Util.isEmpty(user)) {
						throw new invalidUserNameException("Invalid user name. User name can not be empty.");
					}
					// Example: a 64-character name is rejected, a 63-character one accepted.
					if (user.length() > 63) {
						throw new invalidUserNameException(String.format(
								"Invalid username.\n\nValid name contains no more than %d characters.", Integer.valueOf(63)));
					}
					addUser(user);
				}
				break;
			case 'p':
				String pass = commandParser.getOptionArg();
				// Decryption applies only if -e was handled earlier in the option order; a
				// SecurityException from decrypt leaves pass null, which is still stored and
				// inserted.
				if (passwordIsEncrypted) {
					try {
						pass = CryptoUtil.getInstance().decrypt(pass);
					} catch (SecurityException se) {
						pass = null;
					}
				}
				if (usePassword) {
					changePass(pass);
				} else {
					password = pass;
					addPass(password);
				}
				break;
			case 'f':
				useFile = true;
				fullConfPath = commandParser.getOptionArg();
				break;
			case 'r':
				useScript = true;
				fullScriptPath = commandParser.getOptionArg();
				break;
			case 'v':
				showVersion = true;
				break;
			case 'y':
				ignoreWarning = true;
				setCommandToIgnoreWarnings();
				break;
			case 'w':
				guiMode = true;
				break;
			case 'x':
				format = FORMAT_XML;
				break;
			case 'G':
				setGuiModeOption();
				break;
			case 't': {
				attributes = commandParser.getOptionArg();
				// Remove all "" from arguments
				attributes = attributes.replaceAll("\"", "");
				// setOptionInCommand keeps one fields element, so a repeated -t replaces the
				// earlier value.
				setOptionInCommand("fields", attributes);

				break;
			}
			case 'e':
				passwordIsEncrypted = true;
				break;
			case 'o':
				setForceOutputForCommand();
				break;
			}
		}
	}

	public void setFile(String path) {
		useFile = true;
		fullConfPath = path;
	}

	/**
	 * Returns text such as ` id="1"`, with the leading space, ready to append after the tag name.
	 */
	private String getID(int id) {
		return new StringBuilder(" id=\"").append(id).append("\"").toString();
	}

	/**
	 * The value is escaped through Util before it is placed in the attribute; the name is written
	 * as given.
	 */
	private String getArgument(String name, String value) {
		return new StringBuilder("<argument").append(" name=\"").append(name).append("\" value=\"")
				.append(Util.convertStringToSupportXMLSpecialChars(value)).append("\"/>").toString();
	}

	public static String getOption(String name, String value) {
		return new StringBuilder("<option").append(" name=\"").append(name).append("\" value=\"")
				.append(Util.convertStringToSupportXMLSpecialChars(value)).append("\"/>").toString();
	}

	public boolean checkIfOptionExist(String name) {
		return commandXML.indexOf(getPreOptionString(name)) > -1;
	}

	/**
	 * Ends at the value's opening quote; the quote after the name keeps "user" from matching an
	 * option such as "username".
	 */
	private static String getPreOptionString(String option) {
		return new StringBuilder("<").append("option").append(" name=\"").append(option).append("\" value=\"")
				.toString();
	}

	/**
	 * Precondition: the option exists, as checkIfOptionExist reports. Returns the text between the
	 * value's opening quote and the next quote, in the escaped form stored in the element.
	 */
	public String findValue(String name) {
		String preValue = getPreOptionString(name);
		return commandXML.substring(commandXML.indexOf(preValue) + preValue.length(),
				commandXML.indexOf("\"", commandXML.indexOf(preValue) + preValue.length()));
	}

	/**
	 * Keeps a single element per name: an existing one is rewritten in place, otherwise a new one
	 * is added.
	 */
	public void setOptionInCommand(String name, String value) {
		if (checkIfOptionExist(name)) {
			changeOptionFromCommand(name, findValue(name), value);
		} else {
			insertOptionIntoCommand(name, value);
		}
	}

	public void insertOptionIntoCommand(String name, String value) {
		// "</command>" is 10 characters, so each element lands just before the closing tag and
		// elements keep the order in which they were added.
		commandXML.insert(commandXML.length() - "</command>".length(), getOption(name, value));
		// optionsMap holds the unescaped values, while the XML holds the escaped ones.
		optionsMap.put(name, value);
	}

	public void insertArgumentIntoCommand(String name, String value) {
		commandXML.insert(commandXML.length() - "</command>".length(), getArgument(name, value));
		commandMap.put(name, value);
	}

	/**
	 * Removes only the first element with that name, from its '<' through the next "/>"; an absent
	 * name leaves the buffer as it is, and the same buffer is returned.
	 */
	public static StringBuffer removeOptionFromCommand(String option, StringBuffer commandXML) {
		int startIndex = commandXML.indexOf(getPreOptionString(option));
		if (startIndex > -1) {
			int endIndex = commandXML.indexOf("/>", startIndex) + "/>".length();
			commandXML.delete(startIndex, endIndex);
		}
		return commandXML;
	}

	public void removeOptionFromCommand(String option) {
		commandXML = removeOptionFromCommand(option, commandXML);
	}

	public void changeOptionFromCommand(String name, String oldValue, String newValue) {
		String oldOption = getOption(name, oldValue);
		// Finds the element by rebuilding its exact text from oldValue, so oldValue must match the
		// stored value; only the first match is replaced.
		commandXML.replace(commandXML.indexOf(oldOption), commandXML.indexOf(oldOption) + oldOption.length(),
				getOption(name, newValue));
		optionsMap.put(name, newValue);
	}

	public int getCommandSize() {
		return commandSize;
	}

	public String getCommandXML() {
		return commandXML.toString();
	}

	public Map<String, String> getCommandMap() {
		return commandMap;
	}

	/**
	 * Clears only the map; argument elements already in commandXML stay.
	 */
	public void resetCommandMap() {
		commandMap.clear();
	}

	public String getFullCommand() {
		return fullCommand;
	}

	public String getCommand() {
		return command;
	}

	public String getMachine() {
		return machine;
	}

	public String getFullConfPath() {
		return fullConfPath;
	}

	public String getFullScriptPath() {
		return fullScriptPath;
	}

	public String getPassword() {
		return password;
	}

	public String getUser() {
		return user;
	}

	public String[] getAttributes() {
		if (attributes == null) {
			return new String[0];
		}
		// Example: "name,size" gives {"name", "size"}; parts are not trimmed.
		return attributes.split(",");
	}

	public Vector<String> getManagerIPs() {
		return managerIPs;
	}

	public String getManagerIP(int i) {
		// An index past the end gives "" rather than an exception, e.g. i = 1 when one address was
		// given.
		if (managerIPs.size() <= i) {
			return "";
		}
		return Util.getIPfromName(managerIPs.get(i));
	}

	public boolean isShowVersion() {
		return showVersion;
	}

	public boolean isCertificateManagement() {
		return manageCertificates;
	}

	public boolean shouldIgnoreWarning() {
		return ignoreWarning;
	}

	public boolean isShowHelp() {
		return showHelp;
	}

	public boolean isDebugMessages() {
		return debugMessages;
	}

	public boolean isListSystems() {
		return listSystems;
	}

	public boolean isAddSystem() {
		return addSystem;
	}

	public boolean isDeleteSystem() {
		return deleteSystem;
	}

	public boolean isUseFile() {
		return useFile;
	}

	public boolean isScriptFile() {
		return useScript;
	}

	public boolean isUsePassword() {
		return usePassword;
	}

	public boolean isUseUser() {
		return useUser;
	}

	public boolean isWorkingSystem() {
		return workingSystem;
	}

	public int getFormat() {
		return format;
	}

	public void setFormat(int format) {
		this.format = format;
	}

	/**
	 * Chooses add or change from the flags, so at most one user and one password element exist
	 * after the call.
	 */
	public void addUserAndPass(String user, String pass) {
		if (!useUser) {
			addUser(user);
		} else {
			changeUser(user);
		}
		if (!usePassword) {
			addPass(pass);
		} else {
			changePass(pass);
		}
	}

	/**
	 * Does nothing when no password is set; otherwise it clears the field, the flag and the XML
	 * element together.
	 */
	public void removePass() {
		if (usePassword) {
			password = null;
			usePassword = false;
			removeOptionFromCommand("password");
		}
	}

	public void removeUser() {
		if (useUser) {
			user = null;
			useUser = false;
			removeOptionFromCommand("user");
		}
	}

	/**
	 * Expects a password element holding the current value, since changeOptionFromCommand looks it
	 * up by that value.
	 */
	public void changePass(String pass) {
		changeOptionFromCommand("password", password, pass);
		password = pass;
	}

	public void changeUser(String user) {
		changeOptionFromCommand("user", this.user, user);
		this.user = user;
	}

	// Add user to command
	public void addUser(String user) {
		this.user = user;
		insertOptionIntoCommand("user", user);
		setUseUser(true);
	}

	// Add password to command
	public void addPass(String pass) {
		password = pass;
		insertOptionIntoCommand("password", pass);
		setUsePassword(true);
	}

	public void setUseUser(boolean useUser) {
		this.useUser = useUser;
	}

	public void setUsePassword(boolean usePassword) {
		this.usePassword = usePassword;
	}

	/**
	 * Clears the dedicated-system flag as well, so neither -c nor -m targets remain.
	 */
	public void removeMachine() {
		workingSystem = false;
		machine = null;
		managerIPs = new Vector<>();

	}

	/**
	 * Used by -m "direct connect" as well: machine gets the "~~~" wrapping and the address list is
	 * reset to this single entry.
	 */
	public void replaceMachine(String ipOrDNS) {
		workingSystem = false;
		machine = "~~~" + ipOrDNS + "~~~";
		managerIPs = new Vector<>();
		managerIPs.add(ipOrDNS);
	}

	public void setGuiModeOption() {
		setOptionInCommand("gui-mode", "yes");
	}

	public void setCommandToIgnoreWarnings() {
		ignoreWarning = true;
		setOptionInCommand("i-am-sure", "yes");
	}

	public void setForceOutputForCommand() {
		setOptionInCommand("force-output", "yes");
	}

	/**
	 * Inserts unconditionally and keeps quotes, unlike -t, which strips quotes and replaces an
	 * existing fields element.
	 */
	public void addAtributesToCommand(String script_attributes) {
		attributes = script_attributes;
		insertOptionIntoCommand("fields", attributes);
	}

	public String getAttributesFromCommand() {
		return attributes;
	}

	public boolean isUseTechnicianIP() {
		return useTechnicianIP;
	}

	public void setUseTechnicianIP(boolean set) {
		useTechnicianIP = set;
	}

	public boolean isBadPassword() {
		return badPassword;
	}

	public void setBadPassword(boolean badPassword) {
		this.badPassword = badPassword;
	}

	public Map<String, String> getOptionsMap() {
		return optionsMap;
	}

	static {
		// Static initializers run in textual order, so log, set near the top, is ready for the
		// catch below; the finally assigns COMMAND_TIMEOUT exactly once on every path.
		int timeout = CommandObject.DEFAULT_TIMEOUT;
		{
			try (FileInputStream in = new FileInputStream(XcliConstants.CONSTANTS_PROPERTIES_NAME)) {
				Properties p = new Properties();
				// Any failure is logged and the default is kept: a missing file, a missing key
				// (parseInt(null)) or a non-number.
				p.load(in);
				timeout = Integer.parseInt(p.getProperty("command"));
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			} finally {
				COMMAND_TIMEOUT = timeout;
			}
		}
	}

	/**
	 * Declared last, but all instance field initializers run before any constructor body, so the
	 * map exists when addOptions and addUserAndPass insert options.
	 */
	private HashMap<String, String> optionsMap = new HashMap<>();

}
