package com.obtaren.xcli;

import com.obtaren.xcli.common.CommonImages;
import com.obtaren.xcli.common.XIVProperties;
import com.obtaren.xcli.common.XivSessionTimer;
import com.obtaren.xcli.common.util.Util;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * <code>ConsoleSession</code> is used as an frame mechanism for the XCLI
 * Session
 * 
 */
public class ConsoleSession extends JFrame implements Console
{

/**
 * System clipboard is shared with other applications; copy, cut, selection release and paste all
 * go through it.
 */
private Clipboard clipboard = Toolkit.getDefaultToolkit()
                                  .getSystemClipboard();
private String prompt = ">> ";
private XcliConsole xcliConsole;

/** Version ID **/
private static final long serialVersionUID = 1L;
/** Index of first editable character in console **/
private int firstEditableIndex = 0;
/** Code of the last pressed key **/
private int lastPressed = -1;
/** A text area object for the console **/
private ConsoleSessionTextArea textArea = new ConsoleSessionTextArea(this);

/** Password typed so far (the console shows asterisks instead) **/
private String pass = "";

/** Key log for debugging **/
@SuppressWarnings("unused")
private String keyLog = "";

/**
 * Caret offset recorded on the last mouse press inside the editable region; insertString moves the
 * caret back here when typing starts from locked text.
 */
private int lastEditableCaretPosition;

/** Resets the session timeout on user activity; removed when the window closes */
private AWTEventListener activityListener;

@Override
public String
getArgBeforeCarser(String commandTyped)
{
	// Only the part of the command left of the caret is split, so completion works on the argument
	// being typed even when text follows the caret.
	String beforeC =
	                 commandTyped.substring(0,
	                                        getCaretIndexInCommand());
	String[] beforeAndAfter =
	                          XcliUtils.splitArgs(beforeC);

	// A single token means only the command name has been typed, so there is no argument yet.
	if (beforeAndAfter.length == 1) return "";
	if (beforeC.endsWith(" "))
	{
		// A trailing space ends the last argument unless it is inside an unclosed quote, e.g.
		// 'name="a b ' is still one open argument.
		if (!XcliUtils.hasOpenQuotations(beforeAndAfter[beforeAndAfter.length - 1]))
		{
			return "";
		}
		else
		{
			if (XcliUtils.hasOpenAndCloseQuotations(beforeAndAfter[beforeAndAfter.length - 1]))
			{
				return "";
			}
		}
	}
	// Returns the last token, which may still hold an opening quote.
	return beforeAndAfter[beforeAndAfter.length - 1];
}

@Override
public int
getStringWidth(String string)
{
	// getGraphics is null until the text area is displayable, so this must only run after the
	// frame is shown.
	return textArea.getGraphics()
	               .getFontMetrics()
	               .stringWidth(string);
}

@Override
public boolean
lastPressedIsTab()
{
	return (lastPressed == KeyEvent.VK_TAB);
}

/**
 * Returns the index of the beginning of the last text line
 * 
 * @return index
 */
private int
getStartIndexOFLastLine()
{
	return firstEditableIndex;
}

public void
setFirstEditableIndex(int firstEditableIndex)
{
	this.firstEditableIndex = firstEditableIndex;
}

/**
 * Checks if caret is located in the editable (non-locked) section of the
 * text area
 * 
 * @return true if caret is located in an editable section, false
 *         otherwise
 */
private boolean
caretIsInEditablePlace()
{
	int caretPosition = textArea.getCaretPosition();
	int StartIndexOFLastLine = getStartIndexOFLastLine();
	return caretPosition >= StartIndexOFLastLine;
}

/**
 * Returns the index of the caret inside the editable section of the
 * console
 * 
 * @return caretIndex
 */
@Override
public
int getCaretIndexInCommand()
{
	// Offset of the caret relative to the start of the command, e.g. caret 15 with the command
	// starting at 3 gives 12.
	return textArea.getCaretPosition() - getStartIndexOFLastLine();
}

/**
 * Checks if the caret can go a location back or it reached the beginning
 * of the editable section
 * 
 * @return true if caret can be moved backwards, false otherwise
 */
private boolean
caretCanGoBack()
{
	int caretPosition = textArea.getCaretPosition();
	int StartIndexOFLastLine = getStartIndexOFLastLine();
	return caretPosition > StartIndexOFLastLine;
}

/**
 * Returns the text string found after the caret position till the end of
 * the console
 * 
 * @return editable string after the caret position, null if caret is in an
 *         uneditable section
 */
private String
getAfterCaretString()
{
	int caretPosition = textArea.getCaretPosition();
	if (caretIsInEditablePlace())
		return textArea.getText()
		               .substring(caretPosition);
	else
	{
		// A caret found in locked text is moved to the end as a side effect, and null is returned;
		// callers must check editability first or they will dereference null.
		textArea.setCaretPosition(textArea.getText()
		                                  .length());
		return null;
	}
}

/**
 * Returns the text string found before the caret position
 * 
 * @return string before the caret, null if caret is in an uneditable
 *         section
 */
private String
getBeforeCaretString()
{
	int caretPosition = textArea.getCaretPosition();
	int StartIndexOFLastLine = getStartIndexOFLastLine();

	if (caretIsInEditablePlace())
	{
		String beforeCaret = textArea.getText()
		                             .substring(0, caretPosition);
		return beforeCaret.substring(StartIndexOFLastLine);
	}
	else
	{
		textArea.setCaretPosition(textArea.getText()
		                                  .length());
		return null;
	}
}

@Override
public
void eraseLastCharFromConsole()
{
	// Drops the final character of the whole text without checking the editable boundary; an empty
	// text throws here.
	textArea.setText(textArea.getText()
	                         .substring(0,
	                                    (textArea.getText()
	                                             .length() - 1)));
	textArea.setCaretPosition(textArea.getText()
	                                  .length());

}

/**
 * Returns the locked text found before the editable section
 * 
 * @return uneditable text of the console
 */
private String
getUnEditableText()
{
	return textArea.getText()
	               .substring(0,
	                          getStartIndexOFLastLine());
}

/**
 * Handles the removal of the character located before the caret position.
 * Supports console clearing and acting accordingly if the console is
 * waiting for password input
 */
private void
removeCharBeforeCaret()
{
	int caretPos = textArea.getCaretPosition();
	String textBefore = getBeforeCaretString();
	String textAfter = getAfterCaretString();
	// Caller guarantees caretCanGoBack, so textBefore holds at least one character.
	textBefore =
	             textBefore.substring(0,
	                                  textBefore.length() - 1);

	// user can use backspace while waiting for passwoard input
	// and we need to erase charectors from pass string as well

	if (waitForPass)
		pass =
		       pass.substring(0,
		                      textBefore.length()) +
		       pass.substring(textBefore.length() + 1);
	// The text is rebuilt from locked text plus the edited command, so firstEditableIndex stays
	// valid.
	textArea.setText(getUnEditableText() + textBefore + textAfter);
	textArea.setCaretPosition(caretPos - 1);

}

/**
 * Handles backspace pressed, supports selection deletion and limited
 * cart-moving according to edit box intervals
 */
private void
erase()
{
	int caretPosition = textArea.getCaretPosition();
	if (textArea.getSelectedText() != null)
	{
		// A selection lying wholly in locked text is ignored; one that straddles the boundary is
		// clipped to start at the first editable index.
		if (isPartOfselectionEditable())
		{
			if (!selectionEditable())
				textArea.setSelectionStart(getStartIndexOFLastLine());
			caretPosition = textArea.getSelectionStart();
			deleteSelection();
			textArea.setCaretPosition(caretPosition);
		}
	}
	else if (caretCanGoBack()) removeCharBeforeCaret();

}

/**
 * Handles the removal of the character located after the caret position.
 * Supports console clearing and acting accordingly if the console is
 * waiting for password input
 */
private void
removeCharAfterCaret()
{
	int caretPos = textArea.getCaretPosition();
	String textBefore = getBeforeCaretString();
	String textAfter = getAfterCaretString();
	// Caller guarantees the caret is editable and not at the end, so at least one character
	// follows it.
	textAfter = textAfter.substring(1);
	if (waitForPass)
		pass =
		       pass.substring(0,
		                      textBefore.length()) +
		       pass.substring(textBefore.length() + 1);

	textArea.setText(getUnEditableText() + textBefore + textAfter);
	textArea.setCaretPosition(caretPos);

}

/**
 * Handles "delete" pressed, supports selection deletion and limited
 * cart-moving according to edit box intervals
 */
private void
delete()
{
	int caretPosition = textArea.getCaretPosition();
	if (textArea.getSelectedText() != null)
	{
		if (isPartOfselectionEditable())
		{
			if (!selectionEditable())
				textArea.setSelectionStart(getStartIndexOFLastLine());
			caretPosition = textArea.getSelectionStart();
			deleteSelection();
			textArea.setCaretPosition(caretPosition);
		}
	}
	else if (!caretIsAtTheEnd() && caretIsInEditablePlace()) removeCharAfterCaret();

}

/**
 * Checks if caret is located at the very end of the console
 * 
 * @return true if caret is located at the very end o fthe console, false
 *         otherwise
 */
private boolean
caretIsAtTheEnd()
{
	return textArea.getCaretPosition() == textArea.getText()
	                                              .length();
}

/**
 * Returns the last editable string in the console (command string)
 * 
 * @return command string found at the end of the console
 */
private String
getLastCommand()
{
	return textArea.getText()
	               .substring(getStartIndexOFLastLine());
}

/**
 * Deletes the section of the selected text
 */
private void
deleteSelection()
{

	// Selection offsets are converted to command-relative indices so the hidden password is cut at
	// the same span as the asterisks; this relies on the selection already being clipped to the
	// editable region.
	if (waitForPass)
		pass =
		       pass.substring(0,
		                      textArea.getSelectionStart() -
		                                      getStartIndexOFLastLine()) +
		       pass.substring(textArea.getSelectionEnd() -
		                      getStartIndexOFLastLine());

	textArea.setText(textArea.getText()
	                         .substring(0,
	                                    textArea.getSelectionStart()) +
	                 textArea.getText()
	                         .substring(textArea.getSelectionEnd()));

}

/**
 * Checks if the selected section is entirely located inside the limited
 * edit box
 * 
 * @return true if entire selection resides inside the edit box intervals,
 *         false otherwise
 */
private boolean
selectionEditable()
{
	return textArea.getSelectionStart() >= getStartIndexOFLastLine();
}

/**
 * Checks if any part of the selected section is located inside the limited
 * edit box
 * 
 * @return true if the selection ends inside the edit box intervals, false
 *         otherwise
 */
private boolean
isPartOfselectionEditable()
{
	// True when the selection ends after the editable start, i.e. it overlaps the command at least
	// partly.
	return getStartIndexOFLastLine() < textArea.getSelectionEnd();
}

/**
 * Adds typed character to the console
 * 
 * @param key
 *        character to be added in the position of the caret
 */
private void
insertKey(char key)
{
	insertString("" + key);
}

/**
 * Adds typed string to the console
 * 
 * @param string
 *        string to be added in the position of the caret
 */
private void
insertString(String string)
{
	int caretPosition = textArea.getCaretPosition();
	// Typing over a selection replaces it, clipped to the editable region, before the new text is
	// inserted.
	if (textArea.getSelectedText() != null && isPartOfselectionEditable())
	{

		if (!selectionEditable())
			textArea.setSelectionStart(getStartIndexOFLastLine());
		caretPosition = textArea.getSelectionStart();
		deleteSelection();
		textArea.setCaretPosition(caretPosition);
	}
	// Text is never inserted into locked output; the caret jumps back to the last remembered
	// editable position.
	if (!caretIsInEditablePlace())
	{
		textArea.setCaretPosition(lastEditableCaretPosition);
		// A position from before the current prompt is stale: typing goes on at the end.
		if (!caretIsInEditablePlace()) textArea.setCaretPosition(textArea.getText()
		                                                           .length());
		caretPosition = textArea.getCaretPosition();
	}
	if (!caretIsAtTheEnd())
	{
		String beforeCaretText = getBeforeCaretString();
		String afterCaretText = getAfterCaretString();
		if (waitForPass)
		{
			pass =
			       pass.substring(0,
			                      beforeCaretText.length()) +
			       string + pass.substring(beforeCaretText.length());

			// Only asterisks reach the text area while a password is typed; the real characters go
			// to pass at the matching offset.
			string = XcliUtils.pruduceAsterisksString(string);
		}

		textArea.setText(getUnEditableText() + beforeCaretText + string +
		                 afterCaretText);

		textArea.setCaretPosition(caretPosition + string.length());
	}
	else
	{
		if (waitForPass)
		{
			pass +=
			       string;
			string = XcliUtils.pruduceAsterisksString(string);
		}

		// Appending goes through the row-limited append, which may trim old lines and move
		// firstEditableIndex.
		textArea.append(string + "");

	}

}

/**
 * Erases all the currently editable text on the console
 */
private void
eraseCommandLine()
{
	textArea.setText(getUnEditableText());

}

/**
 * Saves the string parameter as the selected text's clipboard
 * 
 * @param string
 *        clipboard string
 */
private void
setClipboard(String string)
{
	StringSelection data =
	                       new StringSelection(string);
	clipboard.setContents(data, data);
}

/**
 * Gets clipboard string for paste operation
 * 
 * @return clipboard string
 */
private String
getClipboard()
{
	if (clipboard != null)
	{
		try
		{
			if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor))
			{
				String data =
				              (String) clipboard.getData(DataFlavor.stringFlavor);
				return data;
			}
			else
				return "";
		}
		catch (UnsupportedFlavorException ufe)
		{
			return "";
		}
		catch (IOException ioe)
		{
			return "";
		}
	}
	return "";
}

/**
 * Handles "delete" key being pressed.
 * 
 * @param shiftDowen
 *        If shift key is being pressed
 */
private void
handleDelPressed(boolean shiftDowen)
{
	// Shift+Delete copies the selection before deleting it, acting as cut.
	if (shiftDowen) setClipboard(textArea.getSelectedText());
	delete();
}

/**
 * Handles "insert" key being pressed
 * 
 * @param shiftDown
 *        If shift key is being pressed
 * @param ctrlDown
 *        If control key is being pressed
 */
private void
handleInsertPressed(boolean shiftDown, boolean ctrlDown)
{
	if (shiftDown)
	{
		performPaste();
	}
	else if (ctrlDown)
		setClipboard(textArea.getSelectedText());
}

/**
 * Handles the tab button being pressed during console input. Used to
 * invoke auto complete, unless expecting a password
 */
private void
handleTabPressed()
{
	// Completion is disabled during username, password and machine prompts so those values are
	// never sent to completeCommand.
	if (waitForPass || waitForUserName || waitForMachine) return;
	String command = null;
	if (getLastCommand().length() == 0) command = null;
	else
		command =
		          xcliConsole.completeCommand(getLastCommand());

	if (command != null)
	{
		textArea.setText(getUnEditableText() + command);
	}

}

/**
 * Handles the "Up" arrow being pressed during console input. Used to
 * restore the last command from the command history
 */
private void
handleUpArrowPressed()
{
	// The first Up press saves the partly typed command as a history entry so Down can bring it
	// back; later presses only update that entry.
	if (xcliConsole.currentCommandAdded())
		xcliConsole.updateHistoryCommand(getLastCommand());
	else
	{
		xcliConsole.addToHistory(getLastCommand());
		xcliConsole.setCurrentCommandAdded(true);
	}

	String previousCommand =
	                         xcliConsole.getPreviousCommand();
	if (previousCommand != null)
	{
		eraseCommandLine();

		textArea.append(previousCommand);

	}
	textArea.setCaretPosition(textArea.getText()
	                                  .length());

}

/**
 * Handles the "Down" arrow being pressed during console input. Used to
 * restore the next command from the command history
 */
private void
handleDownArrowPressed()
{

	// Edits made to a recalled command are written back to history before moving on.
	if (!xcliConsole.CurrentHistoreyRestored())
		xcliConsole.updateHistoryCommand(getLastCommand());
	String nextCommand =
	                     xcliConsole.getNextCommand();
	if (nextCommand != null)
	{
		eraseCommandLine();

		textArea.append(nextCommand);
	}
	textArea.setCaretPosition(textArea.getText()
	                                  .length());

}

/**
 * Handles the "Back" arrow being pressed during console input. Used to
 * move caret a position back
 */
private void
handleBackArrowPressed()
{
	if (caretCanGoBack()) textArea.setCaretPosition(textArea.getCaretPosition() - 1);
}

/**
 * Handles the "Forward" arrow being pressed during console input. Used to
 * move caret a position forward
 */
private void
handleForwardArrowPressed()
{
	if (caretIsInEditablePlace() && !caretIsAtTheEnd()) textArea.setCaretPosition(textArea.getCaretPosition() + 1);
}

/**
 * Directs any key pressed on the keyboard to the relevant action
 * 
 * @param e
 *        Key event object
 */
private void
handlekeyPressedBasedOnPast(KeyEvent e)
{
	int keyCode = e.getKeyCode();

	if (Util.isCtrlOrMetaDown(e))
		switch (keyCode)
		{
			case KeyEvent.VK_C:
				setClipboard(textArea.getSelectedText());
				return;
			case KeyEvent.VK_D:
				// Ctrl+D posts a close request.
				doClose();
				return;
			case KeyEvent.VK_V:
				performPaste();
				return;
			case KeyEvent.VK_X:
				setClipboard(textArea.getSelectedText());
				delete();
				return;
			case KeyEvent.VK_R:
				// Ctrl+R clears the whole console and redraws the prompt, only while a command is
				// awaited.
				if (waitForInput)
				{
					textArea.setText("");
					insertPrompt();
				}
				return;
			default:
				break;
		}

	switch (keyCode)
	{
		// Alt+F4 has to be handled here because every key event is consumed by the text area
		// listener.
		case KeyEvent.VK_F4:
		{
			if (e.isAltDown()) doClose();
			break;
		}
		case KeyEvent.VK_BACK_SPACE:
		{
			erase();
			break;
		}
		case KeyEvent.VK_DELETE:
		{
			handleDelPressed(e.isShiftDown());
			break;
		}
		case KeyEvent.VK_SHIFT:
		{
			break;
		}
		case KeyEvent.VK_INSERT:
		{
			handleInsertPressed(e.isShiftDown(),
			                    Util.isCtrlOrMetaDown(e));
			break;
		}
		case KeyEvent.VK_TAB:
		{
			handleTabPressed();
			break;
		}
		case KeyEvent.VK_HOME:
		{
			textArea.setCaretPosition(getStartIndexOFLastLine());
			break;
		}
		case KeyEvent.VK_END:
		{
			textArea.setCaretPosition(textArea.getText()
			                                  .length());
			break;
		}
		case KeyEvent.VK_UP:
		{
			handleUpArrowPressed();
			break;
		}
		case KeyEvent.VK_DOWN:
		{
			handleDownArrowPressed();
			break;
		}
		case KeyEvent.VK_RIGHT:
		{
			handleForwardArrowPressed();
			break;
		}
		case KeyEvent.VK_LEFT:
		{
			handleBackArrowPressed();
			break;
		}
		case KeyEvent.VK_ENTER:
		{
			processInput(getLastCommand());
			break;
		}
		default:
		{
			// Any other key is inserted only if it is a printable character, so other control keys
			// do nothing.
			if (XcliUtils.isChar(e.getKeyChar()))
				insertKey(e.getKeyChar());
		}
	}
}

private void
performCommands(final String[] commands, final int commandIndexToPerform,
                final boolean shouldExecuteLastCommand)
{
	// Each pasted line is typed in and submitted; the last line is submitted only if the clipboard
	// text ended with a newline.
	insertString(commands[commandIndexToPerform]);
	if (shouldExecuteLastCommand || commandIndexToPerform < commands.length - 1) processInput(getLastCommand());
	// wait until the command has been handled, answering "no" to any question; a prompt for the
	// machine, user name or password waits for the keys the user types
	while (!waitForInput && !waitForMachine && !waitForUserName && !waitForPass)
	{
		if (waitForYNAns) processYNAns('n');
		waitForAns();
	}

	if (commandIndexToPerform < commands.length - 1)
	{
		// The next line is scheduled on the event queue instead of recursing, so events can run
		// between commands.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void
			run()
			{
				performCommands(commands, commandIndexToPerform + 1,
				                shouldExecuteLastCommand);
			}
		});
	}
}

private void
performPaste()
{

	if (waitForInput)
	{
		// Computed before the split, since splitting on line breaks drops the trailing newline.
		boolean shouldExecuteLastCommand =
		                                   getClipboard().endsWith("\n");

		performCommands(getClipboard()
		                               .split("\\r?\\n"),
		                0, shouldExecuteLastCommand);

	}
	else if (waitForYNAns)
		processYNAns(getClipboard());
	else
		insertString(getClipboard());
}

/**
 * Closes console session, used when trying for example to press close the
 * console by pressing alt+f4
 */
private void
doClose()
{
	WindowEvent wev =
	                  new WindowEvent(this,
	                                  WindowEvent.WINDOW_CLOSING);
	// Posting WINDOW_CLOSING runs the same path as the close button, including the windowClosed
	// cleanup.
	Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(wev);
}

/**
 * Uses the keyPressed function to direct key to action if console is not
 * waiting for initiation connection with system
 * 
 * @param e
 *        Key event object
 */
private void
handlekeyPressed(KeyEvent e)
{
	// Keys are ignored while a connection is being made or a log file is awaited.
	if (xcliConsole.waitingForConnectionToEstablish ||
	    xcliConsole.waitingForLogFile)
		return;
	int keyCode = e.getKeyCode();

	// During a y/n question a key press is consumed as the answer; anything other than y or n is
	// ignored and the question stays open.
	if (waitForYNAns)
	{
		processYNAns(e.getKeyChar());
		return;
	}
	handlekeyPressedBasedOnPast(e);

	keyLog +=
	          " " + keyCode + " ";
	lastPressed = keyCode;
}

private void
processYNAns(String ans)
{
	// Pasted answers count only when the clipboard holds exactly one character.
	if (ans == null || ans.length() != 1) return;
	processYNAns(ans.toCharArray()[0]);
}

/**
 * Records the Yes/No answer chosen by the user during a question
 * 
 * @param ans
 *        Char pressed by the user
 */
private void
processYNAns(char ans)
{
	if ((ans == 'Y') || (ans == 'y'))
	{
		textArea.append(ans + "\n");

		YNAns = true;
		waitForYNAns = false;
	}

	if ((ans == 'N') || (ans == 'n'))
	{
		textArea.append(ans + "\n");

		YNAns = false;
		waitForYNAns = false;
	}

}

/**
 * Detrmines the propper action to be taken according to the input stream
 * used
 * 
 * @param command
 *        Command to be executed
 */
private void
processInput(String command)
{
	// The newline goes in before dispatch, so the submitted line stays in the locked output.
	textArea.append("\n");

	// Prompt states are checked in order username, password, machine, command; the first one set
	// takes the line.
	if (waitForUserName)
	{
		processUserName(command);
		return;
	}

	if (waitForPass)
	{
		processPass();
		return;
	}

	if (waitForMachine)
	{
		processMachine(command);
		return;
	}

	if (waitForInput)
	{
		processCommand(command);
		return;
	}

}

/**
 * Processes a commad chosen by the user
 * 
 * @param command
 *        Command to be executed
 */
private void
processCommand(String command)
{
	// An empty command is not run: its placeholder history entry is dropped and a fresh prompt is
	// shown.
	if (Util.isEmpty(command))
	{
		if (xcliConsole.currentCommandAdded()) xcliConsole.removeCurrentCommand();
		insertPrompt();
		return;
	}
	input = command;
	// Row trimming is switched off while a command runs, so the first editable index is not moved
	// under its output; promptForInput switches it back on.
	textArea.setMaxRowsLimitEnabled(false);
	// Clearing the flag releases the thread blocked in waitForInput.
	waitForInput = false;
}

/**
 * Saves the machine argument
 * 
 * @param command
 *        Command to be executed
 */
private void
processMachine(String command)
{
	machineName = command;
	waitForMachine = false;
}

/**
 * Saves the password argument for the session proccess
 */
private void
processPass()
{
	waitForPass = false;
	// The masked buffer is handed over and reset; the command text holds only asterisks.
	password = pass;
	pass = "";
}

/**
 * Saves the user name argument for the session proccess
 * 
 * @param command
 *        Command to be executed
 */
private void
processUserName(String command)
{
	userName = command;
	waitForUserName = false;
}

/**
 * Prints a string into the console window text area
 * 
 * @param string
 *        String to be inserted into the console
 */
public void
print(String string)
{
	textArea.append(string);
	textArea.setCaretPosition(textArea.getText()
	                                  .length());
}

/**
 * Prints a string in a new line into the console window text area
 * 
 * @param string
 *        String to be inserted into the console
 */
public void
println(String string)
{
	textArea.append(string + "\n");

}

/**
 * Asks the user to write a name of a machine to be passed as an argument
 * when trying to connect to a system
 */
public String
askForMachine()
{
	print("Machine IP/Hostname: ");
	waitForMachine = true;
	// Everything printed so far, including the label, becomes locked.
	firstEditableIndex = textArea.getText()
	                             .length();
	textArea.setCaretPosition(firstEditableIndex);
	return waitForMachine();
}

private boolean
waitForYNInput()
{
	// Blocks the calling thread, polling every 100 ms until the event thread records an answer, so
	// it must not run on the event dispatch thread.
	while (waitForYNAns)
	{
		waitForAns();
	}

	return YNAns;
}

/**
 * Presents the console window user with a warning and two answer options
 * (Yes/No). Returns the choice made.
 * 
 * @param warning
 *        Warning to be shown
 * @return If Yes button was pressed
 */
public boolean
getWarningYNAns(String warning)
{
	print("\n" + warning + " y/n: ");
	waitForYNAns = true;
	return waitForYNInput();

}

private
String waitForInput()
{
	while (waitForInput)
	{
		waitForAns();
	}
	return input;
}

/**
 * Displays a prompt sign, starts waiting keStroke
 * 
 * @return String object containing the input entered by the user
 */
public String
promptForInput()
{
	// Each new prompt restarts the idle timeout.
	getXivSessionTimer().init();
	updateTitle();
	insertPrompt();
	textArea.setMaxRowsLimitEnabled(true);

	
	waitForInput = true;
	return waitForInput();

}

/**
 * Thread's sleep function
 */
private void
waitForAns()
{
	try
	{
		// Poll interval shared by all blocking waits.
		Thread.sleep(100);
	}
	catch (InterruptedException e)
	{
		// silently don't acknowledge
	}
}

/** Used while recieving a command input from the user **/
private volatile boolean waitForInput = false;
/** String that contains entered input **/
private volatile String input = null;
/** Used while recieving an answer from a question asked to the user **/
private volatile boolean waitForYNAns = false;
/** The answer that was chosen out of two answer option provided **/
private volatile boolean YNAns = false;
/** Used while waiting for the user to enter his user name **/
private volatile boolean waitForUserName = false;
/** The user name entered **/
private volatile String userName = null;
/** Used while waiting for the user to enter his password **/
private volatile boolean waitForPass = false;
/** The password entered **/
private volatile String password = null;
/** Used while waiting for the user to enter the machine name **/
public volatile boolean waitForMachine = false;
/** The machine name entered **/
private volatile String machineName = null;

private String
waitForUserName()
{
	while (waitForUserName)
	{
		waitForAns();
	}
	return userName;
}

/**
 * Recieves String containing a machine name for the connection with a
 * remote system
 * 
 * @return Machine IP\Host name
 */
private String
waitForMachine()
{
	while (waitForMachine)
	{
		waitForAns();
	}
	setTitle("XCLI Session - " + machineName);
	return machineName;
}

public void
updateTitle()
{
	if (xcliConsole.systemName != null)
		setTitle("XCLI Session - " + xcliConsole.systemName);
	else
	{
		Vector<String> managerIPs =
		                            xcliConsole.defultCommandObject.getManagerIPs();
		setTitle("XCLI Session" +
		         (managerIPs.size() > 0 ? " - " + managerIPs.get(0) : ""));
	}

}

private String
waitForPass()
{

	while (waitForPass)
	{
		waitForAns();
	}
	return password;
}

/**
 * Recieves String containing user name for the connection with a remote
 * system
 * 
 * @return User name
 */
public String
askForUser()
{
	print("User name: ");
	waitForUserName = true;
	firstEditableIndex = textArea.getText()
	                             .length();
	textArea.setCaretPosition(firstEditableIndex);
	return waitForUserName();
}

/**
 * Recieves String containing password for the connection with a remote
 * system
 * 
 * @return password
 */
public String
askForPass()
{
	print("Password: ");
	waitForPass = true;
	firstEditableIndex = textArea.getText()
	                             .length();
	textArea.setCaretPosition(firstEditableIndex);
	return waitForPass();
}

/**
 * Not needed by this console; does nothing
 */
public void
waitForConnectionState()
{
}

XivSessionTimer.TimeoutActionListener timerAction =
                                    new XivSessionTimer.TimeoutActionListener()
                                    {
	                                    @Override
	                                    protected boolean
	                                    shouldTimeoutActionPerformed()
	                                    {
		                                    // Timing out only applies once connected to a named
		                                    // system.
		                                    return xcliConsole.systemName != null;
	                                    }

	                                    @Override
	                                    protected void
	                                    performTimeoutAction()
	                                    {
		                                    // Timeout submits "logout" as if typed and releases
		                                    // the waiting prompt.
		                                    input = "logout";
		                                    print("Session timed out.\n");
		                                    waitForInput = false;
	                                    }

                                    };

XivSessionTimer sessionTimer = null;

/**
 * Initializes console window for usage
 * 
 * @param xcliConsole
 *        xcliConsole to be allocated with the console window
 */
public
ConsoleSession(XcliConsole xcliConsole)
{
	// The logger is configured before anything else in the constructor.
	startXcli.configureLogger("Xcli", "log4j-xcli.lcf");
	// Closing disposes only this frame; windowClosed then releases console objects.
	setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	this.xcliConsole = xcliConsole;

	Vector<String> managerIPs =
	                            this.xcliConsole.defultCommandObject.getManagerIPs();
	setTitle("XCLI Session" +
	         (managerIPs.size() > 0 ? " - " + managerIPs.get(0) : ""));
	//add the console to the window
	
	 textArea.setRows(30);
	 textArea.setColumns(105);
	 
	setLocationRelativeTo(null);
	textArea.setBackground(new Color(0, 0, 0));
	textArea.setForeground(new Color(
			255,
			255,
			255));
	textArea.setCaretColor(new Color(255, 255, 255));
	textArea.addKeyListener(new KeyListener()
	{
		public void
		keyPressed(KeyEvent e)
		{
			handlekeyPressed(e);
			// Every key event is consumed so the text area's own editing never runs; all editing
			// goes through handlekeyPressed.
			e.consume();
		}

		public void
		keyTyped(KeyEvent e)
		{
			e.consume();
		}

		public void
		keyReleased(KeyEvent e)
		{
			e.consume();
		}
	});

	textArea.addMouseListener(new MouseAdapter()
	{
		public void
		mousePressed(MouseEvent e)
		{

			// Remembers where the user clicked inside the command so typing can resume there.
			if (caretIsInEditablePlace()) lastEditableCaretPosition =
			                                textArea.getCaretPosition();
			// Middle or right click pastes, in the style of a terminal.
			if (e.getButton() == MouseEvent.BUTTON2 || e.getButton() == MouseEvent.BUTTON3)
			{
				if (getClipboard() != null)
				{
					performPaste();
				}
			}
		}

		public void
		mouseReleased(MouseEvent e)
		{
			String selectedText = textArea.getSelectedText();
			if (selectedText != null)
			{
				// Releasing a selection copies it at once.
				setClipboard(selectedText);
			}
		}
	});

	CommonImages.getInstance().load();
	setIconImages(CommonImages.xcliSessionList);
	getContentPane().add(new JScrollPane(textArea), BorderLayout.CENTER);

	setMinimumSize(new Dimension(250, 70));

	pack();
	setLocationRelativeTo(null);
	setVisible(true);
	// Font is set after the frame is shown; updateUI refreshes the text area with it.
	setFont();

	addWindowListener(new WindowAdapter()
	{
		public void
		windowOpened(WindowEvent e)
		{
			Xcli.windowOpened();
		}

		public void
		windowClosed(WindowEvent e)
		{

			xcliConsole.releaseUnusedObjects();
			Toolkit.getDefaultToolkit().removeAWTEventListener(activityListener);
			Xcli.windowClosed();
		}

	});

	// any user activity resets the session timeout while connected
	Toolkit.getDefaultToolkit().addAWTEventListener(activityListener = new AWTEventListener()
	{

		@Override
		public void
		eventDispatched(AWTEvent e)
		{

			if (xcliConsole.systemName != null)
			{
				getXivSessionTimer().init();
			}

		}
	}, AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK
	   | AWTEvent.MOUSE_WHEEL_EVENT_MASK);

}

private void
setFont()
{
	textArea.setFont(new Font(
			"Monospaced",
			Font.PLAIN,
			14));

	textArea.updateUI();
}

/**
 * Inserts prompt to the console
 */
public void
insertPrompt()
{
	// The prompt always starts on its own line.
	if (textArea.getText()
	            .length() > 0 &&
	    !textArea.getText()
	             .endsWith("\n"))
		textArea.append("\n");
	textArea.append(prompt);
	firstEditableIndex = textArea.getText()
	                             .length();
	textArea.setCaretPosition(firstEditableIndex);

}

/**
 * Does nothing...
 */
public void
startWatingForInput()
{

}

/**
 * Set prompt text, support the "prompt" command
 * 
 * @param prompt
 *        The default prompt text >>
 */
public boolean
setPromptString(String prompt)
{
	this.prompt = prompt;
	return true;
}

public int
getConsoleWidth()
{
	return (int) textArea.getVisibleRect().getWidth();
}

protected
XivSessionTimer getXivSessionTimer()
{
	// Created lazily, on the first prompt or activity; the timeout is read from the user
	// properties file, with a default.
	if (sessionTimer == null) sessionTimer =
	                                         new XivSessionTimer(XIVProperties.userPropertiesPath +
	                                                             "xiv-general.properties",
	                                                             XIVProperties.getInstance(),
	                                                             "session_timeout",
	                                                             XcliConstants.SESSION_TIMEOUT_DEFAULT_VALUE,
	                                                             timerAction);
	return sessionTimer;
}
}
