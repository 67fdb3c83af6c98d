/*
 * Exposes the inherited closed flag of the log4j appender, which is set once close has run.
 */
package com.obtaren.xcli.common.logging;

import org.apache.log4j.RollingFileAppender;

/**
 * Rolling file appender of one system's log that tells whether it was closed.
 */
public class XIVRollingFileAppender extends RollingFileAppender
{
	public boolean isClosed()
	{
		return closed;
	}
}
