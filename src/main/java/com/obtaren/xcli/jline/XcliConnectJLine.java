/*
 * Runs an interactive command session on a JLine console: the constructor sets up the console
 * reader with three tab completors, rejects any command given on the process command line, and
 * starts a session that prints a welcome message and hands off to the inherited start-up logic.
 * The completors build candidates from the inherited command details: a bare word completes to
 * command names, a word after a space completes to argument names ending in '=', and text after
 * 'name=' completes to values. Line reads go through askQuestion, which resets the inactivity
 * timer. Completion and history are switched off at session start, and the removed completors are
 * kept so startCompletion can restore them.
 */
package com.obtaren.xcli.jline;

import com.obtaren.xcli.AbstractXcliCnosole;
import com.obtaren.xcli.CommandDetail;
import com.obtaren.xcli.XcliConstants;
import com.obtaren.xcli.XcliUtils;
import com.obtaren.xcli.common.CommandLineParser;
import com.obtaren.xcli.common.XIVProperties;
import com.obtaren.xcli.common.XivSessionTimer;
import com.obtaren.xcli.common.logging.XIVAppender;
import com.obtaren.xcli.common.util.Util;
import com.obtaren.xcli.manager.CommandObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import jline.Completor;
import jline.ConsoleReader;
import jline.SimpleCompletor;

import org.apache.log4j.Logger;

public class XcliConnectJLine extends AbstractXcliCnosole {

    /**
     * Passed to readLine so each typed password character is echoed as this character.
     */
    private static final Character PASSWORD_MASK_CHAR = '*';
    /**
     * Sentinel passed to stopSession when input ends; it prints "User Exited" and is turned into
     * process status 0.
     */
    private static final int USER_EXIT_CODE = 99;
    /**
     * readCharacter keeps reading until one of these keys is pressed, so any other key is ignored.
     */
    private static final char[] YES_NO_CHARS_ALLOWED = new char[]{'y', 'Y', 'n', 'N'};

    // class members //
    private PrintWriter out;
    private ConsoleReader consoleReader;
    /**
     * Cleared by startSession and set by both stopSession variants just before System.exit.
     */
    private boolean sessionStopped = false;
    /**
     * Completors taken off the reader by stopCompletion, kept here so startCompletion can add them
     * back.
     */
    private Collection<?> completors;

    /**
     * Set through setPromptString and shown by promptForInput; it stays null until it is set.
     */
    private String currentPrompt;

    private static final Logger log = Logger.getLogger(XcliConnectJLine.class);

    /**
     * Instance fields initialise in textual order, so this listener already exists when
     * sessionTimer is built below.
     */
    XivSessionTimer.TimeoutActionListener timerAction = new XivSessionTimer.TimeoutActionListener() {
        protected boolean shouldTimeoutActionPerformed() {
            // The timeout fires only once a system name is set; before that, an idle session stays
            // open.
            return XcliConnectJLine.this.systemName != null;
        }

        protected void performTimeoutAction() {
            XcliConnectJLine.this.print("Session timed out.\n");
            // The no-argument stopSession exits with status 1, so a timed-out session ends as a
            // failure.
            stopSession();
        }
    };

    /**
     * The timeout is read under the key "session_timeout" from the general properties file under
     * the user properties path, with the constant as the default.
     */
    XivSessionTimer sessionTimer = new XivSessionTimer(
            XIVProperties.userPropertiesPath + "xiv-general.properties",
            XIVProperties.getInstance(),
            "session_timeout",
            XcliConstants.SESSION_TIMEOUT_DEFAULT_VALUE,
            timerAction);

    public XcliConnectJLine(String[] args) {

        log.info("XcliConnectJLine open");

        // Without JLine there is no console to read from, so the session ends.
        try {
            // On failure stopSession calls System.exit, so argument parsing below never runs
            // without a console reader.
            initJLine();
        } catch (Exception e1) {
            log.error("Failed to init JLine - exiting", e1);
            stopSession(XcliConstants.STATUS_INTERNAL_ERROR);
        }

        // parse initial arguments

        try {
            // parse command arguments
            String[] onlyArgs;
            if (args.length > 0) {
                // Math.max(0, args.length) equals args.length here, so onlyArgs is a full copy of
                // every argument.
                onlyArgs = new String[Math.max(0, args.length)];
                System.arraycopy(args, 0, onlyArgs, 0, onlyArgs.length);
            } else {
                onlyArgs = new String[0];
            }

            // The second string is the option specification handed to CommandObject for parsing
            // these arguments.
            CommandObject defultCommandObject = new CommandObject(onlyArgs, "Dlxswef:m:c:u:p:");

            // no command can be run from command line here. If exists exit.
            if (defultCommandObject.hasArgs()) {
                XcliUtils.printInnerError(this, "Bad Command", "To run a command without session use Xcli");
                stopSession(8);
            }

            // Recorded before the command objects are stored and the session starts.
            startTime = System.currentTimeMillis();
            this.defultCommandObject = defultCommandObject;
            this.commandObject = defultCommandObject;

            startSession();

        } catch (CommandObject.ArgumentWithoutEqualSighnException e) {
            printError("Invalid argument", "Missing \"=\" after Argument: " + e.arg);
            stopSession(8);
        } catch (CommandLineParser.argumentStartWithMinusException e) {
            printError("Bad Command", "Unrecognized option: " + e.arg);
            stopSession(8);
        } catch (CommandLineParser.optionArgStartWithMinusException e) {
            printError("Bad Command", "Option: " + e.option + " needs an argument. Argument supplied " + e.arg);
            stopSession(8);
        } catch (CommandLineParser.optionArgMissingException e) {
            printError("Bad Command", "Option: " + e.option + " needs an argument.");
            stopSession(8);
        } catch (IllegalArgumentException e) {
            printError("Bad Command", "Option cannot start with space.");
            stopSession(8);
        }
    }

    private void initJLine() throws IOException {
        consoleReader = new ConsoleReader();
        consoleReader.setBellEnabled(true);
        // Sets the threshold passed to the reader's autoprint setting.
        consoleReader.setAutoprintThreshhold(50);

        // Candidate display is left to this handler, while the completors below only choose
        // candidates and a start position.
        consoleReader.setCompletionHandler(new XIVCandidateListCompletionHandler());

        List<Completor> completors = getCompletors();
        for (Completor completor : completors) {
            consoleReader.addCompletor(completor);
        }
    }

    /**
     * Completors are returned in the order they are added, and initJLine registers them on the
     * reader in that order.
     */
    protected List<Completor> getCompletors() {
        List<Completor> completors = new ArrayList<Completor>();

        // Add other completors here
        // Standard completors that come with JLine: ArgumentCompletor, CandidateListCompletionHandler, FileNameCompletor, MultiCompletor, NullCompletor, SimpleCompletor, StringsCompletor
        completors.add(new SimpleCompletor("") {
            // This completor is intented to complete simple commands like Connect
            public int complete(final String buffer, final int cursor, final List clist) {
                // return -1 if no completion should take place, use -1 in other completors logically
                if (Util.isEmpty(buffer) || buffer.indexOf(' ') != -1) {
                    // A buffer with a space already holds a command name, so this completor leaves
                    // it to the argument completors.
                    return -1;
                }

                // Candidates are rebuilt on every Tab, so the command set is read afresh each
                // time.
                setCandidateStrings(getAllCommands());

                return super.complete(buffer, cursor, clist);
            }
        });

        completors.add(new SimpleCompletor("") {
                           public int complete(final String buffer, final int cursor, final List clist) {
                               // return -1 if no completion should take place, use -1 in other completors logically
                               if (Util.isEmpty(buffer) || buffer.indexOf(' ') == -1) {
                                   // Needs at least one space, so a command name has been typed
                                   // before argument names are offered.
                                   return -1;
                               }

                               String fullText = buffer;
                               // The command is the text before the first space, and the fragment
                               // to complete is the text after the last space. With "cmd a b",
                               // command is "cmd" and the fragment is "b".
                               String command = fullText.substring(0, fullText.indexOf(' '));
                               int argumentStartIndex = fullText.lastIndexOf(' ');
                               String typedTextForCompletion = "";
                               if (argumentStartIndex != -1) {
                                   typedTextForCompletion = fullText.substring(argumentStartIndex + 1);
                               }
                               setCandidateStrings(completeArguments(fullText, command, typedTextForCompletion));
                               // Only the last fragment is matched against the candidates, not the
                               // whole buffer.
                               int complete = super.complete(typedTextForCompletion, cursor, clist);
                               if (clist.size() == 1) {
                                   String string = (String) clist.get(0);
                                   // A lone match is trimmed so no stray whitespace follows the
                                   // inserted argument name.
                                   clist.set(0, string.trim());
                               }
                               // The returned value is the buffer position where the replacement
                               // starts. With buffer "cmd po" and cursor 6, the fragment "po" has
                               // length 2, so 4 is returned.
                               return (complete == -1) ? -1 : cursor - typedTextForCompletion.length();
                           }
                       }

        );

        completors.add(new SimpleCompletor("") {
            public int complete(final String buffer, final int cursor, final List clist) {
                // return -1 if no completion should take place, use -1 in other completors logically
                int lastEqualsIndex = getEqualsSignAfterLastSpace(buffer);
                if (Util.isEmpty(buffer) || lastEqualsIndex == -1) {
                    return -1;
                }

                String fullText = buffer;
                String command = fullText.substring(0, fullText.indexOf(' '));
                int argumentStartIndex = fullText.lastIndexOf(' ');
                String typedTextForCompletion = "";
                if (argumentStartIndex != -1) {
                    typedTextForCompletion = fullText.substring(argumentStartIndex + 1);
                }

                String argName = "";
                int argNameEndIndex = typedTextForCompletion.indexOf('=');
                if (argNameEndIndex != -1) {
                    // The fragment splits at its first '='. For "cmd pool=my", argName is "pool"
                    // and the value text is "my".
                    argName = typedTextForCompletion.substring(0, argNameEndIndex);
                    typedTextForCompletion = typedTextForCompletion.substring(argNameEndIndex + 1);
                }

                setCandidateStrings(completeArgVals(fullText, command, argName, typedTextForCompletion));

                // The value alone is matched against the candidates, so the returned offset points
                // just after the '='. In the example above, with the cursor at 11, the result is
                // 9.
                int complete = super.complete(typedTextForCompletion, cursor, clist);
                if (clist.size() == 1) {
                    String string = (String) clist.get(0);
                    String trim = string.trim();
                    // A lone value with an inner space is quoted and followed by a space so the
                    // finished argument stays a single token.
                    if (trim.contains(" ")) {
                        clist.set(0, Util.addQuoteToName(trim) + " ");
                    }
                }
                return (complete == -1) ? -1 : cursor - typedTextForCompletion.length();
            }

            // Returns -1 when the buffer has no space, so a first word containing '=' never
            // triggers value completion.
            private int getEqualsSignAfterLastSpace(String buffer) {
                int lastIndexOf = buffer.lastIndexOf(' ');
                if (lastIndexOf > -1) {
                    lastIndexOf = buffer.indexOf('=', lastIndexOf);
                }
                return lastIndexOf;
            }
        });

        // There are 4 levels of commands.
        // 1. no arguments given, needs to return all possible command options
        // 2. arguments without "=", need to return only the unused commands
        // 3. argument without a value, need to return the value options only if possible (like users=, return all users)
        // 4. argument with value that needs to be value-verified (like users=someuser, return someuser3 as an option)
        // If a command was given and then an arguement like pool= is entered, you just need to return the options of this argument
        // If a second command argument is given, for example le=(new pool)( needs to return a list (in returned object somehow)
        // The completer handler has access to the buffer and the cursor, can look for the current command (verify using manager) and then the argguemnt (verify using manager as well)
        // Problem: How do you return the text to be replaced, so that users= would work when size is still not complete?
        return completors;
    }

    protected void startSession() {

        try {
            // The flag is reset so a restarted session is not marked as stopped.
            sessionStopped = false;

            // Autoflush is on, so println output appears at once; print flushes itself.
            out = new PrintWriter(System.out, true);

            // Completion and history are turned off before the start-up logic runs. The completors
            // are saved and can be restored with startCompletion.
            stopCompletion();
            stopHistory();

            printWelcomeMessage();

            checkForStartUp();


        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            printError("Error occured", ex.getMessage());
            // Any failure during start-up ends the process with status 1.
            stopSession(1);
        }
    }

    protected void stopSession() {
        log.info("closing session");

        this.sessionStopped = true;
        // Always exits with status 1, whatever caused the stop.
        System.exit(1);
    }

    private void stopSession(int exitStatus) {
        log.info("closing session");

        this.sessionStopped = true;
        // The end-of-input sentinel becomes a normal exit with status 0, after a notice on a fresh
        // line.
        if (USER_EXIT_CODE == exitStatus) {
            printNewLine();
            println("User Exited");
            exitStatus = 0;
        }
        System.exit(exitStatus);
    }

    protected boolean setPromptString(String prompt) {
        currentPrompt = prompt;
        return true;
    }

    private String[] completeValuesForArg(String typedArg, String typedvalue, String commandName, boolean hasQuotations) {
        // Default values come first; the listing lookup runs only when there are none, and only
        // for arguments that can be listed.
        String[] values = getDefualtvalues(typedArg, commandName, typedvalue);
        if (values == null || values.length <= 0) {
            if (argCanBeListed(typedArg)) {
                values = getListValuesForArg(typedArg, typedvalue, hasQuotations);
            }
            if (values == null || values.length <= 0 ) {
                // Callers treat null as having no candidates.
                return null;  // no resources, nothing to show
            }
        }
        for (String val : values) {
            if (values != null && (hasQuotations || !containSpase(val)) ){
                val = typedArg + "=" + (hasQuotations ? "\"" : "") + val;
            }
        }
        return values;
    }

    private String[] completeValuesForArg(String fullTypedArg, String commandName) {
        // split drops trailing empty strings, so "pool=" yields just ["pool"], giving an empty
        // typed value and hasQuotations false.
        String[] splittedCommand = fullTypedArg.split("=");
        String typedArg = splittedCommand[0];
        boolean hasQuotations = splittedCommand.length > 1 ? XcliUtils.hasOpenQuotations(splittedCommand[1]) : false;
        String typedvalue = XcliUtils.removeQuotationsIfExist((splittedCommand.length > 1) ? splittedCommand[1] : "");
        return completeValuesForArg(typedArg, typedvalue, commandName, hasQuotations);
    }

    private String[] completeArgs(String syntax, String commandTyped, String typedTextForCompletion) {
        String[] syntaxArgs = getAllSyntaxArgs(syntax);
        String[] typedArgs = getTypedArgs(commandTyped);
        String[] unUsedArgs = getUnUsedArgs(syntaxArgs, typedArgs);
        String[] UsedArgs = getUsedArgs(syntaxArgs, typedArgs);
        // The syntax arguments are the fallback; the inherited possiableArgsList replaces them
        // when getPossibleArgs returns STATUS_COMMAND_OK.
        String[] possiableArgs = syntaxArgs;
        if (getPossibleArgs(getCommandName(commandTyped), UsedArgs) == XcliConstants.STATUS_COMMAND_OK)
            possiableArgs = possiableArgsList;


        // Branches are tried in order: repairing the last typed fragment, adding a space after a
        // quoted value, the list from getPossibleArgs, and finally the arguments not yet used.
        if (tryedToFixlastArg(typedTextForCompletion)) {
            // A fragment ending in "==" gets no candidates.
            if (typedTextForCompletion.endsWith("==")) {
                return null;
            }
            String strippedArg = getTypedArg(typedTextForCompletion);
            if (tryToCompleteArg(typedTextForCompletion)) {
                if (argNeedToBeFixed(syntaxArgs, commandTyped, strippedArg)) {
                    if (possiableArgs == null) {
                        return null;
                    }
                    return findArgumentFixes(possiableArgs, strippedArg);

                } else {
                    // The fragment needs no change and is returned as is; completeArguments then
                    // appends '=' to it.
                    return new String[]{typedTextForCompletion};
                }

            } else {
                return null;
            }
        } else if (lastArgWithoutSpaceAfterQuotations(typedTextForCompletion)) {
            return new String[]{addspaceToArg(commandTyped)};

        } else if (getPossibleArgs(getCommandName(commandTyped), UsedArgs) == XcliConstants.STATUS_COMMAND_OK) {
            if (possiableArgsList != null) {
                if (possiableArgsList.length == 1) {
                    return new String[]{possiableArgsList[0]};
                }
                return possiableArgsList;
            } else {
                return null;    // no resources at all
            }
        }
        return unUsedArgs;
    }

    private String getCommandSyntax(String commandName) {
        CommandDetail command = new CommandDetail();
        command.setName(commandName);
        // floor returns the greatest element not above the probe, which may be a different command
        // when the name is unknown. The name check keeps another command's syntax from being
        // returned.
        CommandDetail found = commandDetails.floor(command);
        if (found != null && found.getName().equals(commandName)) {
            return found.getSyntax();
        }
        return null;
    }

    private String[] completeValuesForArg(String typed_text, String command, String commandSyntax, String arg, String tryToComplete) {
        String[] syntaxArgs = getAllSyntaxArgs(commandSyntax);
        if (checkIfExist(arg, syntaxArgs)) {
            // Rebuilds the "arg=value" text so the two-argument overload can split it and detect
            // quotes.
            return completeValuesForArg(arg + "=" + tryToComplete, command);
        }

        return null;
    }

    private String[] getAllCommands() {
        // The array is sized to the set and filled in the set's iteration order.
        String[] allCommands = new String[commandDetails.size()];
        int index = 0;
        for (CommandDetail comm : commandDetails) {
            allCommands[index++] = comm.getName();
        }
        return allCommands;
    }

    private String[] completeArguments(String typedText, String commandName,
                                       String typedTextForCompletion) {

        String[] arguments = new String[] {};
        String commandSyntax = getCommandSyntax(commandName);

        if (commandSyntax != null) {
            String[] args = completeArgs(commandSyntax, typedText, typedTextForCompletion);
            if (args != null) {
                arguments = new String[args.length];
                int index=0;
                for(String arg : args){
                    // Each argument name gets '=' appended so a selected candidate is ready for
                    // its value. With syntax args "pool" and "size", the candidates are "pool="
                    // and "size=".
                    arguments[index++] = arg+"=";
                }
            }
        }
        // An unknown command, or completeArgs returning null, gives an empty array, so the
        // completor finds no match.
        return arguments;
    }

    private String[] completeArgVals(String typedText, String commandName, String argName,
                                     String typedTextForCompletion) {
        String[] results = new String[] {};
        String commandSyntax = getCommandSyntax(commandName);

        if (commandSyntax != null) {
            String[] args = completeValuesForArg(typedText, commandName, commandSyntax, argName,
                    typedTextForCompletion);
            if(args != null) {
                // Results pass through filterResults with the typed value before being copied into
                // the returned array.
                args = filterResults(args, typedTextForCompletion);
                results = new String[args.length];
                int index =0;
                for(String arg : args){
                    results[index++] = arg;
                }
            }
        }
        return results;
    }


    protected String promptForInput() {
        // The timer is reset before the prompt and again after the line arrives in askQuestion.
        sessionTimer.init(false);
        return askQuestion(currentPrompt, null);
    }

    private String promptForPass() {
        return askQuestion("Password: ", PASSWORD_MASK_CHAR);
    }

    protected boolean startCompletion() {

        try {


            // Completors are added back only when some are saved and the reader has none, so
            // repeated calls never register them twice.
            if (completors.size() > 0 && (consoleReader.getCompletors().size() == 0)) {
                for (Object completor : completors) {
                    consoleReader.addCompletor((Completor) completor);

                }
                return true;
            }

            return false;

        } catch (Exception e) {
            e.printStackTrace();
            return false;

        }
    }

    protected boolean stopCompletion() {
        try {
            // The reader's completors are copied first, so removing them does not change the
            // collection being iterated.
            completors = new LinkedList<Object>(consoleReader.getCompletors());

            for (Object completor : completors) {
                consoleReader.removeCompletor((Completor) completor);
            }

            return true;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }


    protected boolean startHistory() {

        try {
            // Reports false even when history is turned on.
            consoleReader.setUseHistory(true);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return false;
    }

    protected boolean stopHistory() {
        try {
            consoleReader.setUseHistory(false);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return false;
    }

    protected String getUser() {
        return askQuestion("User name: ", null);
    }


    public String getPass() {
        return promptForPass();
    }

    public String getMachine() {
        return askQuestion("Machine IP/Hostname: ", null); // prompt for IP
    }

    public String askQuestion(String question, Character mask) {
        String line = null;
        try {
            // A null mask echoes input normally. A character mask hides it, as the password prompt
            // does.
            line = consoleReader.readLine(question, mask);
            sessionTimer.init(false);
            // readLine returns null at end of input, which ends the whole process as a user exit.
            if (line != null) {
                return line;
            } else {
                // User exit
                stopSession(USER_EXIT_CODE);
                return "";
            }

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            printNewLine();
            // A read error is logged and returns an empty answer on a new line, so the session
            // keeps running.
            return "";

        }

    }

    public void print(String string) {
        // Before startSession creates the writer, text goes to the log instead of the console.
        if (out == null)
        	log.info(string);       // should not be necessary
        else {
        	out.print(string);
        	out.flush();
        }
    }

    public void println(String string) {
        // The writer is created on first use, so println works even before startSession.
        if (out == null) out = new PrintWriter(System.out,true);
        out.println(string);
    }

    private void printNewLine() {
        println("");
    }

    public int getStringWidth(String string) {
        // Width is the character count.
        return string.length();
    }

    public boolean promptYNQuestion(String string) {

        printNewLine();
        print ( string + " y/n: ");
        // Stays 'n' if the read fails, so a failed read is taken as a no.
        int ans = 'n';
        try {
            ans = consoleReader.readCharacter(YES_NO_CHARS_ALLOWED);
        } catch (IOException e) {
            // read failed, treat as 'n'
        }
        printNewLine();
        // Only 'y' or 'Y' returns true; readCharacter allows just the four keys in
        // YES_NO_CHARS_ALLOWED.
        return (ans == 'y' || ans == 'Y' ? true : false);
    }

    public void reConnectState() {
        print("Trying to reconnect.");
        log.info("Trying to reconnect.");
        // The inherited waiting flag is set before the callback is scheduled with -1.
        waitingForConnectionToEstablish = true;
        callBackAfterTimeout(-1);
    }

    // Erases the last character on the console line.
    protected void eraseChar() {
        try {
            consoleReader.backspace();
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
    }

    public static void main(String[] args) {
        // Logging is configured before the constructor runs, since the constructor logs straight
        // away and may exit.
        XIVAppender.configureLogger("Xcli", "log4j-xcli.lcf");
        new XcliConnectJLine(args);
    }
}
