package com.obtaren.xcli;

import com.obtaren.xcli.common.XIVProperties;

import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

import org.apache.log4j.Logger;

public class ConsoleSessionTextArea extends JTextArea
{
	private static final Logger log = Logger.getLogger(ConsoleSessionTextArea.class);
	private static final long serialVersionUID = 1L;
	private static final int DEFAULT_MAX_ROWS = 9999;

	private ConsoleSession consoleSession;
	private int maxRowsLimit;
	private boolean maxRowsLimitEnabled = true;


	public ConsoleSessionTextArea(ConsoleSession cs)
	{
		consoleSession = cs;
		
		// Read max rows limit
		try
		{
			// A missing or unparsable xcli_session_max_rows falls back to 9999.
			String props = XIVProperties.getInstance().getProperty("xcli_session_max_rows",
			                                                       Integer.toString(DEFAULT_MAX_ROWS));
			maxRowsLimit = Integer.parseInt(props);
		}
		catch (Exception ex)
		{
			log.error(ex.getMessage(), ex);			
			maxRowsLimit = DEFAULT_MAX_ROWS;
		}
	}

	@Override
	public void append(String str)
	{
		int lines = getLineCount();
		int max = maxRowsLimit;

		// Trimming happens before the append, so the text can briefly exceed the limit by the
		// appended lines.
		if (maxRowsLimitEnabled && lines > max)
		{
			int linesToRemove = lines - max;

			int lengthToRemove = 0;
			try
			{
				// The offset where line number linesToRemove starts equals the total length of the
				// lines before it; if it fails, nothing is removed.
				lengthToRemove = getLineStartOffset(linesToRemove);
			}
			catch (BadLocationException e)
			{
			}

			setText(getText().substring(lengthToRemove));
			// After trimming, everything left is locked, so callers must set the editable start
			// again once they add a prompt.
			consoleSession.setFirstEditableIndex(getText().length());
		}

		super.append(str);
	}
	
	public void setMaxRowsLimitEnabled(boolean isEnabled)
	{
		this.maxRowsLimitEnabled = isEnabled;
	}

}
