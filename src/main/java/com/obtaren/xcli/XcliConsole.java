/*
 * Runs an interactive command session in a Swing console window, with command history and Tab
 * completion of command names, argument names and argument values. The constructor calls
 * startSession, which builds the console window on the Swing event thread and waits for it before
 * printing the welcome message. Entered lines pass through addToHistory, a growing array that
 * Up/Down browsing walks with an index. completeCommand completes a command name from the sorted
 * commandDetails set and, once the name is exact, hands off to completeArgs. completeArgs either
 * rewrites the text before the caret or prints candidate lists in columns.
 */
package com.obtaren.xcli;

import com.obtaren.xcli.manager.CommandObject;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.NavigableSet;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Most methods assume console is already set; only eraseChar, getStringWidth and print check for
 * null, falling back to a backspace on stdout, a character count or a message dialog.
 */
public class XcliConsole extends AbstractXcliCnosole {

	private final static Logger log = Logger.getLogger(XcliConsole.class);

	/**
	 * Assigned on the Swing event thread by startSession; stopSession casts it to Window, so the
	 * instance must be one.
	 */
	private Console console;

	// save history for brows in comands
	private String[] commandHistory = null;

	// the open comand in comandHistory
	private int currentHistoryCommand = -1;

	// is this the initialComand opened - will be the last comand if not comited
	// and not yet in comandHistory
	private boolean currentCommandAdded = false;

	/**
	 * When false, completeCommand returns null at once.
	 */
	private boolean toComplete = true;

	/**
	 * When false, the history methods do nothing and browsing returns null, but stored entries are
	 * kept until releaseUnusedObjects.
	 */
	private boolean useHistory = true;

	@Override
	protected void eraseChar() {
		if (console == null) {
			System.out.print("\b");
		} else {
			console.eraseLastCharFromConsole();
		}
	}

	@Override
	public int getStringWidth(String string) {
		if (console == null) {
			return string.length();
		}
		return console.getStringWidth(string);
	}

	/**
	 * With three entries this is true only when the index equals 3, one past the last entry.
	 */
	public boolean CurrentHistoreyRestored() {
		if (!useHistory || commandHistory == null) {
			return true;
		}
		return currentHistoryCommand == commandHistory.length;
	}

	public void setCurrentCommandAdded(boolean CurrentCommandAdded) {
		if (!useHistory) {
			return;
		}
		currentCommandAdded = CurrentCommandAdded;
	}

	/**
	 * gets the previous command prom the history
	 */

	public String getPreviousCommand() {
		// Pre-decrement: with the index at 2, this returns entry 1 and leaves the index at 1; at
		// 0, or at -1 when empty, it returns null.
		if (!useHistory || currentHistoryCommand <= 0) {
			return null;
		}
		return commandHistory[--currentHistoryCommand];
	}

	/**
	 * gets the next command prom the history
	 */
	public String getNextCommand() {
		// The -1 test short-circuits before commandHistory.length is read, so an empty history
		// does not reach the null array.
		if (!useHistory || currentHistoryCommand == -1
				|| currentHistoryCommand == commandHistory.length - 1) {
			return null;
		}

		return commandHistory[++currentHistoryCommand];
	}

	public boolean currentCommandAdded() {
		if (!useHistory) {
			return false;
		}
		return currentCommandAdded;
	}

	public String updateHistoryCommand(String newCommand) {
		if (useHistory) {
			// Requires a non-null history and a valid index; the line being edited overwrites the
			// current slot.
			commandHistory[currentHistoryCommand] = newCommand;
			currentCommandAdded = true;
		}
		return newCommand;
	}

	/**
	 * Always drops the final entry, whatever the index, then points the index at the new last
	 * entry; removing the only entry resets to null and -1.
	 */
	public void removeCurrentCommand() {
		if (!useHistory) {
			return;
		}

		if (commandHistory.length == 1) {
			commandHistory = null;
			currentHistoryCommand = -1;
		} else {
			String[] newHistory = new String[commandHistory.length - 1];
			System.arraycopy(commandHistory, 0, newHistory, 0,
					commandHistory.length - 1);
			commandHistory = newHistory;
			currentHistoryCommand = commandHistory.length - 1;
		}
		currentCommandAdded = false;
	}

	/**
	 * If an in-progress line already occupies the last slot, the committed command overwrites it;
	 * otherwise the array grows by one. The command is returned unchanged so promptForInput can
	 * pass it straight through.
	 */
	public String addToHistory(String command) {
		if (useHistory) {
			if (currentCommandAdded) {
				currentHistoryCommand = commandHistory.length - 1;
				updateHistoryCommand(command);
				// Must follow updateHistoryCommand, which sets the flag back to true.
				currentCommandAdded = false;
			} else {
				if (commandHistory == null) {
					commandHistory = new String[1];
					commandHistory[0] = command;
				} else {
					String[] newHistory = new String[commandHistory.length + 1];
					System.arraycopy(commandHistory, 0, newHistory, 0,
							commandHistory.length);
					newHistory[commandHistory.length] = command;
					commandHistory = newHistory;
				}
				currentHistoryCommand = commandHistory.length - 1;
			}
		}
		return command;
	}

	@Override
	protected void stopSession() {
		// Posts a closing event, as if the user had closed the window; it is delivered
		// asynchronously, so this returns before the window reacts.
		WindowEvent wev = new WindowEvent((Window) console,
				WindowEvent.WINDOW_CLOSING);
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(wev);
	}

	@Override
	public boolean promptYNQuestion(String string) {
		return console.getWarningYNAns(string);
	}

	@Override
	public void print(String string) {
		if (console == null) {
			JOptionPane.showMessageDialog(null, string, "XcliSession",
					JOptionPane.INFORMATION_MESSAGE, null);
		} else {
			console.print(string);
		}
	}

	@Override
	protected void startSession() {

		try {
			// invokeAndWait blocks until the console exists, so the welcome message and startup
			// check below can use it.
			SwingUtilities.invokeAndWait(new Runnable() {

				@Override
				public void run() {
					console = new ConsoleSession(XcliConsole.this);
				}
			});
		} catch (InterruptedException e) {
			// On interruption or constructor failure, the session returns without printing the
			// welcome message.
			e.printStackTrace();
			return;
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			return;
		}
		printWelcomeMessage();
		checkForStartUp();
	}

	private String getArgBeforePosition(String commandTyped, int position) {

		// Returns the last token, as split by XcliUtils.splitArgs, of the text before position.
		String before = commandTyped.substring(0, position);
		String[] beforeArgs = XcliUtils.splitArgs(before);
		return beforeArgs[beforeArgs.length - 1];

	}

	private String returnFixArgumentAndPrintIfNeeded(String[] posiableArgs,
			String typedArg) {

		// Returns null when there are no candidates; otherwise returns the common prefix of all
		// candidates.
		String[] options = findArgumentFixes(posiableArgs, typedArg);
		if (options == null) {
			return null;
		}

		if (options.length > 1) {
			printAllArgs(options);
		}

		// When several candidates were printed, printAllArgs has already appended "=" to each
		// element, so "size=" and "sizeMax=" still give the prefix "size".
		String longestPrefix = options[0];
		for (String option : options) {
			longestPrefix = XcliUtils.LCP(option, longestPrefix);
		}
		return longestPrefix;

	}

	private void printAllArgValues() {
		printAllOptions(argumentValuesList);
	}

	private void printAllArgs(String[] args) {
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				// Modifies the caller's array in place.
				args[i] += "=";
			}
			printAllOptions(args);
		}

	}

	/**
	 * A run of spaces whose measured width gives one column's width in console units.
	 */
	private String getStringOfWidth(int width) {
		String s = "";
		for (int i = 0; i < width; i++) {
			s += " ";
		}
		return s;
	}

	private void printAllOptions(String[] args) {
		int width = 0;
		for (String arg : args) {
			width = width < arg.length() ? arg.length() : width;
		}
		// Column width is the longest entry plus three. Example: longest 7 gives 10; a console
		// width of 800 with ten spaces measuring 80 gives 10 columns, and at least 1 column is
		// always used.
		width += 3;
		int columnsNum = Math.max(
				1,
				console.getConsoleWidth()
						/ console.getStringWidth(getStringOfWidth(width)));

		String allargs = "\n";
		int i = 0;
		for (String arg : args) {
			allargs += arg;
			++i;
			if (i % columnsNum == 0) {
				allargs += "\n";
			} else {
				allargs += XcliUtils.makeSpaceOfLength(width - arg.length());
			}
		}
		// Ends a partial final row with a newline, since full rows already end with one.
		allargs += (i % columnsNum == 0) ? "" : "\n";
		console.print(allargs);
		// The listing is printed below the input, so the prompt is printed again after it.
		console.insertPrompt();
	}

	private String fixTypedArgBeforeCarser(String commandTyped,
			String[] syntaxArgs) {

		String fullArgBeforeCarser = console
				.getArgBeforeCarser(commandTyped);
		String argBeforeCarser = getTypedArg(fullArgBeforeCarser);
		int pos = console.getCaretIndexInCommand();
		String fixArg = returnFixArgumentAndPrintIfNeeded(syntaxArgs,
				argBeforeCarser);
		if (fixArg != null) {
			commandTyped = replaceArgBeforePosition(fixArg, commandTyped, pos);
			return commandTyped;
		}
		return null;
	}

	private String replaceArgBeforePosition(String newArg, String commandTyped,
			int caretPos) {
		// Replaces the last token before the caret. Example: "ls fi" with the caret at 5 and token
		// "fi" keeps "ls ", then appends newArg and the text after the caret.
		String before = commandTyped.substring(0, caretPos
				- getArgBeforePosition(commandTyped, caretPos).length());

		String after = commandTyped.substring(caretPos);
		return before + newArg + after;
	}

	private String addEqualSighnToArgBeforeCarser(String commandTyped) {
		String fullArgBeforeCarser = console
				.getArgBeforeCarser(commandTyped);

		int pos = console.getCaretIndexInCommand();
		// Example: token "size" before the caret becomes "size=".
		return replaceArgBeforePosition(fullArgBeforeCarser + "=",
				commandTyped, pos);
	}

	private boolean lastArgWithoutSpaceAfterQuotationsFromCommand(
			String commandTyped) {
		return lastArgWithoutSpaceAfterQuotations(console
				.getArgBeforeCarser(commandTyped));
	}

	private String getArgBeforeCarser(String commandTyped) {
		return console.getArgBeforeCarser(commandTyped);
	}

	private String completeArgs(String syntax, String commandTyped) {

		String fullArgBeforeCarser = getArgBeforeCarser(commandTyped);
		return completeArgs(syntax, commandTyped, fullArgBeforeCarser);
	}

	// get only to be completed text ArgBeforeCarser
	private String completeArgs(String syntax, String commandTyped,
			String typedTextForCompletion) {

		// Returns the new command text, null when nothing can be done, or the unchanged text after
		// printing candidates.
		String[] syntaxArgs = getAllSyntaxArgs(syntax);

		// gets all the args typed after the command removed and not
		// yet completed
		String[] typedArgs = getTypedArgs(commandTyped);

		// gets the unused argument from with syntax always containes
		// all the args in the syntax
		String[] unUsedArgs = getUnUsedArgs(syntaxArgs, typedArgs);
		// gets the arguments from the syntax that were already typed
		String[] UsedArgs = getUsedArgs(syntaxArgs, typedArgs);

		String[] possiableArgs = syntaxArgs;

		// If getPossibleArgs reports STATUS_COMMAND_OK, candidates narrow to possiableArgsList
		// given the arguments already used.
		if (getPossibleArgs(getCommandName(commandTyped), UsedArgs) == XcliConstants.STATUS_COMMAND_OK) {
			possiableArgs = possiableArgsList;
		}

		if (tryedToFixlastArg(typedTextForCompletion)) {

			// A doubled "=" can't be completed.
			if (typedTextForCompletion.endsWith("==")) {
				return null;
			}

			String strippedArg = getTypedArg(typedTextForCompletion);
			// Still typing the name: fix it to a candidate prefix, or append "=" once the name
			// needs no fixing.
			if (tryToCompleteArg(typedTextForCompletion)) {
				if (argNeedToBeFixed(syntaxArgs, commandTyped, strippedArg)) {
					if (possiableArgs == null) {
						return null;
					}
					return fixTypedArgBeforeCarser(commandTyped, possiableArgs);
				} else {
					return addEqualSighnToArgBeforeCarser(commandTyped);
				}
			} else if (checkIfExist(strippedArg, syntaxArgs)) {
				int caretPos = console.getCaretIndexInCommand();
				String completedValueForArg = completeValuesForArg(
						console.getArgBeforeCarser(commandTyped),
						getCommandName(commandTyped));
				if (completedValueForArg == null) {
					return null;
				}
				String newCommandTyped = replaceArgBeforePosition(
						completedValueForArg, commandTyped, caretPos);
				return newCommandTyped;
			}
			return null;

		} else {

			// A closing quotation directly before the caret gets a separating space.
			if (lastArgWithoutSpaceAfterQuotationsFromCommand(commandTyped)) {
				return replaceArgBeforePosition(
						(console.getArgBeforeCarser(commandTyped) + " "),
						commandTyped, console.getCaretIndexInCommand());
			} else if (getPossibleArgs(getCommandName(commandTyped), UsedArgs) == XcliConstants.STATUS_COMMAND_OK) {
				if (possiableArgsList == null) {
					return null;
				}
				// A single possible argument is appended directly; several are listed.
				if (possiableArgsList.length == 1) {
					return commandTyped + possiableArgsList[0];
				} else {
					printAllArgs(possiableArgsList);
				}
			} else {
				printAllArgs(unUsedArgs);
			}
		}

		// After a listing, the typed text stays as it was.
		return commandTyped;
	}

	private String findValueForArg(String typedArg, String typedValue,
			boolean startedWithQuatation) {

		String[] filteredResults = getListValuesForArg(typedArg, typedValue,
				startedWithQuatation);
		if (filteredResults != null) {
			if (filteredResults.length > 1) {
				String lcp = XcliUtils.findLcp(filteredResults);

				// Lists the values and keeps the typed value if there is no common prefix, the
				// prefix adds nothing, or an unquoted prefix would contain a space. Example:
				// "alpha" and "alpine" with "al" typed give "alp".
				if (lcp.equals("") || lcp.equals(typedValue)
						|| (!startedWithQuatation && lcp.indexOf(" ") != -1)) {
					printAllOptions(filteredResults);
					return typedValue;
				}
				return lcp;
			} else if (filteredResults.length == 1) {
				// A quoted single match is closed with a quote and a trailing space.
				if (startedWithQuatation) {
					return filteredResults[0] + "\" ";
				}
				if (filteredResults[0].equals(typedValue)) {
					return null;
				}
				return filteredResults[0];
			}

		}
		return null;
	}

	private String getValueFromDefualtvalues(String typedArg,
			String commandName, String typedValue) {
		String[] defualtvalues = getDefualtvalues(typedArg, commandName,
				typedValue);

		if (defualtvalues != null && defualtvalues.length > 0) {
			if (defualtvalues.length > 1) {
				String lcp = XcliUtils.findLcp(defualtvalues);
				// Same prefix rule as findValueForArg, but with no quotation handling.
				if (!lcp.equals("") && !lcp.equals(typedValue)) {
					return lcp;
				}
				printAllOptions(defualtvalues);
				return typedValue;
			} else if (defualtvalues.length == 1) {
				if (defualtvalues[0].equals(typedValue)) {
					return null;
				}
				return defualtvalues[0];
			}
		}
		return null;
	}

	private String completeValuesForArg(String typedArg, String typedvalue,
			String commandName, boolean hasQuotations) {

		// Default values take priority over listed values; a result is returned as "name=value".
		String value = getValueFromDefualtvalues(typedArg, commandName,
				typedvalue);
		if (value != null) {
			return (typedArg + "=" + value);
		}

		if (argCanBeListed(typedArg)) {
			value = findValueForArg(typedArg, typedvalue, hasQuotations);
			// An unquoted value containing a space is rejected, since it would split into two
			// arguments.
			if (value == null || (!hasQuotations && containSpase(value))) {
				return null;
			}
			// Re-opens the quotation the user had started.
			return (typedArg + "=" + (hasQuotations ? "\"" : "") + value);
		}

		return null;
	}

	private String completeValuesForArg(String fullTypedArg, String commandName) {

		// Only the piece after the first "=" counts as the value; "src=" splits to just ["src"],
		// so the value becomes "".
		String[] splittedCommand = fullTypedArg.split("=");
		String typedArg = splittedCommand[0];
		boolean hasQuotations = (splittedCommand.length > 1) ? XcliUtils
				.hasOpenQuotations(splittedCommand[1]) : false;

		String typedvalue = XcliUtils
				.removeQuotationsIfExist(splittedCommand.length > 1 ? splittedCommand[1]
						: "");

		return completeValuesForArg(typedArg, typedvalue, commandName,
				hasQuotations);
	}

	private String goOverAllArgs(String commandStartsWith,
			NavigableSet<CommandDetail> options, int optionNumber) {
		// optionNumber must equal the number of leading entries that match, or the array overflows
		// or leaves null slots.
		String[] allOptions = new String[optionNumber];
		int i = 0;
		for (CommandDetail c : options) {
			if (!c.name.startsWith(commandStartsWith)) {
				break;
			}
			allOptions[i] = c.name;
			i++;
		}

		printAllOptions(allOptions);
		// Returns the prefix unchanged so the typed line is not altered.
		return commandStartsWith;
	}

	public String completeCommand(String commandStartsWith) {

		if (!toComplete) {
			return null;
		}

		// Only the first word is searched for; matching below still uses the full typed text.
		String commandNameStartWith = commandStartsWith.split(" ")[0];

		CommandDetail temp = new CommandDetail();
		CommandDetail from = new CommandDetail();
		CommandDetail to = new CommandDetail();
		temp.name = commandNameStartWith;

		// floor and ceiling of the typed name are the same entry only when a command with exactly
		// that name exists. No floor means the name sorts before every command.
		from = commandDetails.floor(temp);
		to = commandDetails.ceiling(temp);

		// Both are null only when commandDetails is empty.
		if (from != null || to != null) {
			// Entries after the floor start at the ceiling; with no floor, the whole set is
			// searched.
			NavigableSet<CommandDetail> options = from == null ? commandDetails : commandDetails.tailSet(from,
					false);
			int optionNumber = 0;
			if (options.size() == 0) {
				return null;
			}
			String longestPrefix = options.first().name;

			// Matching entries are counted until the first one that doesn't match, while their
			// common prefix is narrowed. Example, with entries ordered by name: "list", "load",
			// "login" and "lo" typed give floor "list", two matches and prefix "lo".
			for (CommandDetail c : options) {
				if (!c.name.startsWith(commandStartsWith)) {
					break;
				}
				++optionNumber;
				longestPrefix = XcliUtils.LCP(c.name, longestPrefix);
			}

			// Reference comparison holds because floor and ceiling return elements of the same
			// set; equality means the name typed is an exact command.
			if (to == from) {

				// Longer commands extend the exact name; only a repeated Tab lists the exact name
				// plus these, hence optionNumber + 1 and the inclusive tail set.
				if (optionNumber > 0) {
					if (console.lastPressedIsTab()) {
						return goOverAllArgs(commandStartsWith,
								commandDetails.tailSet(from, true),
								optionNumber + 1);
					}
					return null;
				}

				// A space ends the command name so argument completion starts at a fresh token.
				if (commandStartsWith.indexOf(' ') == -1) {
					commandStartsWith += " ";
				}
				return completeArgs(to.syntax, commandStartsWith);

			} else {
				if (optionNumber == 0) {
					return null;
				}

				else if (optionNumber == 1) {
					// With a single match, the ceiling is that match. Example: "log" gives floor
					// "load" and ceiling "login".
					return to.name;

				} else if (!commandStartsWith.equals(longestPrefix)) {
					// Extends the typed text to the shared prefix, such as "lo" to "log".
					return longestPrefix;
				} else if (console.lastPressedIsTab()) {
					return goOverAllArgs(commandStartsWith, options,
							optionNumber);
				} else {
					return null;
				}
			}

		} else {

			return null;
		}

	}

	public XcliConsole(CommandObject defultCommandObject) {

		log.info("session open");
		// A session can't start with arguments; this prints an error and exits the process.
		if (defultCommandObject.hasArgs()) {
			XcliUtils.printInnerError(this, "Bad Command",
					"To run a command without session use Xcli");
			System.exit(XcliConstants.STATUS_BAD_COMMAND);
		}
		this.startTime = System.currentTimeMillis();
		this.defultCommandObject = defultCommandObject;
		this.commandObject = defultCommandObject;
		// Opens the console and blocks until it is built.
		startSession();
	}

	@Override
	protected String getUser() {
		return console.askForUser();
	}

	@Override
	protected String getPass() {
		return console.askForPass();
	}

	@Override
	protected String getMachine() {
		return console.askForMachine();
	}

	@Override
	protected String promptForInput() {
		// Each entered line is recorded before the caller receives it.
		return addToHistory(console.promptForInput());
	}

	@Override
	protected boolean setPromptString(String prompt) {
		return console.setPromptString(prompt);
	}

	@Override
	protected boolean startCompletion() {
		toComplete = true;
		return true;
	}

	@Override
	protected boolean startHistory() {
		useHistory = true;
		return true;
	}

	@Override
	protected boolean stopCompletion() {
		toComplete = false;
		// The return values mirror the new state: start methods return true, stop methods return
		// false.
		return false;
	}

	@Override
	protected boolean stopHistory() {
		useHistory = false;
		return false;
	}

	@Override
	public void releaseUnusedObjects() {
		super.releaseUnusedObjects();
		// Discards the browsing history after the base class releases its own objects.
		commandHistory = null;
	}
}
