/*
 * Console text area for a ConsoleSession that caps how many lines it keeps and accepts a dropped
 * .pem file as quoted text. The constructor reads the cap from XIVProperties and installs a
 * transfer handler. Each append first cuts the oldest lines once the count passes the cap, then
 * tells the session where the text now ends. A drop passes canImport, which checks for a file
 * list, then importData, which reads one .pem file and inserts it at the caret.
 */
package com.obtaren.xcli;

import com.obtaren.xcli.common.XIVProperties;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import javax.swing.JTextArea;
import javax.swing.TransferHandler;
import javax.swing.text.BadLocationException;

import org.apache.log4j.Logger;

public class ConsoleSessionTextArea extends JTextArea {

	private static final Logger log = Logger.getLogger(ConsoleSessionTextArea.class);
	private static final long serialVersionUID = 1L;

	private static final int DEFAULT_MAX_ROWS = 9999;
	private ConsoleSession consoleSession;
	private int maxRowsLimit;
	/**
	 * Cleared through setMaxRowsLimitEnabled to stop append from trimming.
	 */
	private boolean maxRowsLimitEnabled = true;

	public ConsoleSessionTextArea(ConsoleSession consoleSession)
	{
		super();
		this.consoleSession = consoleSession;
		try
		{
			// A value that is not an int makes parseInt throw, and the catch falls back to the
			// 9999 default.
			maxRowsLimit = Integer.parseInt(XIVProperties.getInstance().getProperty("xcli_session_max_rows", Integer.toString(DEFAULT_MAX_ROWS)));
		}
		catch(Exception ex)
		{
			log.error(ex.getMessage(), ex);
			maxRowsLimit = DEFAULT_MAX_ROWS;
		}

		initializeDND();
	}

	private void initializeDND() {
		setDragEnabled(true);
		TransferHandler handler =  new TransferHandler() {

			private static final long serialVersionUID = 1L;

			// Only a flavor of the Java file list type counts, so text or other drops are refused.
			private boolean checkFileDrop(TransferHandler.TransferSupport info) {
				for(DataFlavor df : info.getDataFlavors())
					if (df.isFlavorJavaFileListType())
						return true;
				return false;
			}

			@SuppressWarnings("resource")
			private String getPEMContents(File aFile) {
				StringBuilder contents = new StringBuilder();
				try {
					//use buffering, reading one line at a time
					//FileReader always assumes default encoding is OK!
					BufferedReader input =  new BufferedReader(new FileReader(aFile));
					try {
						String line = null; //not declared within while loop
						/*
						 * readLine is a bit quirky :
						 * it returns the content of a line MINUS the newline.
						 * it returns null only for the END of the stream.
						 * it returns an empty String if two newlines appear in a row.
						 */
						while (( line = input.readLine()) != null){
							// Each line ends with '*' in place of its line break, so a two-line
							// file becomes 'a*b*' on one line.
							contents.append(line);
							contents.append("*");
						}
					}
					finally {
						input.close();
					}
				}
				catch (IOException ex){
					log.error("Failed to read certificate file", ex);
					return null;
				}
				return contents.toString();
			}
			@SuppressWarnings("unchecked")
			private List<File> getFileListFromDropInfo(TransferHandler.TransferSupport info) {
				if (!checkFileDrop(info))
					return null;

				Transferable t = info.getTransferable();
				List<File> files;
				try {
					files = (List<File>)t.getTransferData(DataFlavor.javaFileListFlavor);
				} catch (UnsupportedFlavorException | IOException e) {
					return null;
				}
				return files;
			}

			/*
			 * Get the extension of a file.
			 */
			private String getFileExtension(File f) {
				String ext = "";
				String path = f.getPath();
				// idx > 0 ignores a dot at the very start of the path, and the result is
				// lowercased so 'KEY.PEM' matches 'pem'.
				int idx = path.lastIndexOf('.');
				if (idx > 0)
					ext = path.substring(idx + 1);
				return ext.toLowerCase();
			}

			@Override public boolean canImport(TransferHandler.TransferSupport info) {
				if (!checkFileDrop(info))
					return false;

				return true;
			}

			@Override public boolean importData(TransferHandler.TransferSupport info) {
				if (!info.isDrop())
					return false;

				List<File>files = getFileListFromDropInfo(info);
				if (files == null)
					return false;

				// Only a drop of exactly one file is taken; zero or several files are refused.
				if (files.size() != 1)
					return false;

				File dFile = files.get(0);
				if (!getFileExtension(dFile).equals("pem"))
					return false;

				String pemContent = getPEMContents(dFile);
				if (pemContent == null)
					return false;

				int caretPos = getCaretPosition();
				boolean leftQ;
				try {
					// At caret 0 the offset -1 throws BadLocationException, which counts as no
					// quote.
					leftQ = getText(caretPos-1, 1).equals("\"");
				} catch (BadLocationException e) {
					leftQ = false;
				}
				boolean rightQ;
				try {
					rightQ = getText(caretPos, 1).equals("\"");
				} catch (BadLocationException e) {
					rightQ = false;
				}
				// Quotes are added only on sides where the caret is not already next to one, so
				// dropping between two existing quotes adds none.
				if (!leftQ)
					pemContent = "\"" + pemContent;
				if (!rightQ)
					pemContent = pemContent + "\"";
				insert(pemContent, caretPos);
				return true;
			}
		};
		setTransferHandler(handler);
	}

	@Override
	public void append(String str)
	{
		int lines = getLineCount();
		int max = maxRowsLimit;

		if(maxRowsLimitEnabled && lines > max){
			// Example: with a cap of 9999 and 10002 lines, three lines go; getLineStartOffset(3)
			// gives where the fourth line begins, and everything before it is cut.
			int linesToRemove = lines - max;
			int lengthToRemove = 0;

			try
			{
				// If this throws, lengthToRemove stays 0 and the text is reset unchanged.
				lengthToRemove = getLineStartOffset(linesToRemove);
			}
			catch(BadLocationException e)
			{
			}
			setText(getText().substring(lengthToRemove));
			// After the cut, the session's first editable index is moved to the end of the
			// remaining text.
			consoleSession.setFirstEditableIndex(getText().length());
		}

		// The line count was taken before str is added, so the area can hold more than the cap
		// until the next append.
		super.append(str);
	}
	public void setMaxRowsLimitEnabled(boolean isEnabled)
	{
		this.maxRowsLimitEnabled = isEnabled;
	}
}
