package com.obtaren.xcli;

/**
 * Every terminal front end implements this to handle prompting, caret tracking, tab detection and
 * output; callers read the caret index and argument under it to offer tab completion.
 */
public abstract interface Console
{

    /**
     * This function says if last key pressed is the TAB key.
     * 
     * @return If last key pressed was the tab key, or not.
     */
    public abstract boolean lastPressedIsTab();

    /**
     * From a command, this function returns the word that the
     * cursor is on, currently.<br />
     * Example: if full command is "this test is BOOM", and the
     * caret is before the 'i' int is, this function will return
     * "is".<br />
     * Example: if full command is "this test is BOOM", and the
     * caret is before the ' ' (space) after is, this function
     * will return "".<br />
     * Example: if full command is "this test is BOOM", and the
     * caret is before the 'B' in BOOM, this function will
     * return "BOOM".<br />
     * Example: if full command is "this test is BOOM", and the
     * caret is before the 'M' in BOOM, this function will
     * return "BOOM".
     * 
     * @param fullCommand
     *            The command.
     * @return The argument that the caret is on.
     */
    public abstract String getArgBeforeCarser(String fullCommand);

    /**
     * Prompts for the machine to connect to and returns the answer.
     */
    public abstract String askForMachine();

    /**
     * Prompts for the user name and returns the answer.
     */
    public abstract String askForUser();

    /**
     * Prompts for the password and returns the answer.
     */
    public abstract String askForPass();

    /**
     * This function returns the index in the command where the
     * caret is.
     * 
     * @return The index in the command where the caret is.
     */
    public abstract int getCaretIndexInCommand();

    /**
     * This function asks the user a warning question.
     * 
     * @return Returns true if the answer is yes and false if
     *         the answer is no.
     */
    public abstract boolean getWarningYNAns(String question);

    /**
     * Prints the given string to the console.
     * 
     * @param input
     *            - the String to print.
     */
    public abstract void print(String input);

    /**
     * Prints the given string to the console, followed by a
     * line break.
     * 
     * @param input
     *            - the String to print.
     */
    public abstract void println(String input);

    /**
     * This function deletes one char from the end of the
     * command line that is shown in the console.
     */
    public abstract void eraseLastCharFromConsole();

    /**
     * This function makes the prompt symbol viewed in the
     * console.
     */
    public abstract void insertPrompt();

    /**
     * This function gets the console ready for input.
     */
    public abstract void startWatingForInput();

    /**
     * This function gets a string and returns the number of
     * character on its line it wants<br />
     * 
     * Example: for the string "Prompt: ", its line is "PROMPT:
     * " (depending on system prompt), so the number of chars
     * is 8.<br />
     * Example: for the string "HOST MyHost", its line is
     * "HOST MyHost>.+ " (depending on system prompt), so the
     * number of chars is 8 + the length of myHost (may be more
     * than 15).
     * 
     * @param basicString
     *            the string to add to its line and t will
     *            search for the number of chars.
     * @return the number of chars this function found in the
     *         resulted string (the basicString + its line)
     */
    public abstract int getStringWidth(String basicString);

    /**
     * Blocks until the connection reaches its state.
     */
    public abstract void waitForConnectionState();

    /**
     * Updates the prompt text from the given command; the result tells whether it was accepted.
     */
    public abstract boolean setPromptString(String cmdToSend);

    /**
     * This function shows the prompt, and then waits
     * for the user to input a command, and then
     * returns it.
     * 
     * @return The command that the user wrote.
     */
    String promptForInput();

    /**
     * This function returns the width of the system, or
     * return a default value if there is no supported
     * system.
     * 
     * @return The width of the system.
     */
    int getConsoleWidth();

}
