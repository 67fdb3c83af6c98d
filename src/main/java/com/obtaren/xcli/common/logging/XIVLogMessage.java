/*
 * Pairs a log message with the name of the system it belongs to; XIVAppender reads that name to
 * pick the log file.
 */
package com.obtaren.xcli.common.logging;

public class XIVLogMessage
{
    private String _systemName = null;
    private String _message = null;

    public XIVLogMessage(String systemName, String message)
    {
        _systemName = systemName;
        _message = message;
    }

    public String getSystemName()
    {
        return _systemName;
    }

    public String getMessage()
    {
        return _message;
    }
    
    /**
     * Layouts print only the text, not the system name.
     */
    public String toString() 
    {
    	return _message;
    }
}
