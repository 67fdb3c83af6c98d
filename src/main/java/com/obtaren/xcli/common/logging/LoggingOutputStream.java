/*
 * Collects written bytes into a line and logs each finished line as one message. A new line or a
 * flush ends the line, carriage returns are dropped, and an empty line logs nothing.
 */
package com.obtaren.xcli.common.logging;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Stands in for System.err: collects the bytes written to it and logs each line, ended by a new
 * line or a flush, to the logger at the given level.
 */
public class LoggingOutputStream extends OutputStream
{
	private final Logger logger;
	private final Level level;
	private final ByteArrayOutputStream line = new ByteArrayOutputStream();

	public LoggingOutputStream(Logger logger, Level level)
	{
		this.logger = logger;
		this.level = level;
	}

	@Override
	public synchronized void write(int b)
	{
		if (b == '\n')
		{
			flush();
		}
		else if (b != '\r')
		{
			line.write(b);
		}
	}

	@Override
	public synchronized void flush()
	{
		if (line.size() > 0)
		{
			// Bytes are decoded only here, with the platform charset, so a multi-byte character
			// written byte by byte arrives whole.
			String text = line.toString();
			line.reset();
			logger.log(level, text);
		}
	}
}
