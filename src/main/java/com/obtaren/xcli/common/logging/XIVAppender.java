/*
 * Routes log4j events into one rolling log file per system and writes them on a single background
 * thread. append only queues each event along with the current system state. The daemon thread
 * started in the constructor takes the events in order, decides which system each belongs to and
 * writes it to a lazily created XIVRollingFileAppender for that system. configureLogger is a
 * separate static setup step that names the log files, loads a log4j configuration and redirects
 * System.err.
 */
package com.obtaren.xcli.common.logging;

import com.obtaren.xcli.common.XIVProperties;
import com.obtaren.xcli.common.util.JWS.JwsResourcesUtil;
import com.obtaren.xcli.common.util.Util;
import com.obtaren.xcli.state.XIVState;

import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

public class XIVAppender extends FileAppender implements Runnable
{
    private static final Logger _logger = Logger.getLogger(XIVAppender.class);
    /**
     * Set by each constructor call, so getInstance returns the newest instance, or null before any
     * exists.
     */
    private static XIVAppender _instance = null;

    private final String SYSTEM_THREAD_PREFIX = "system-";
    private final String DEFAULT_PATTERN = "%d %-5p (%F:%M.%L) - %m%n";
    private final String DEFAULT_MAX_FILE_SIZE = "5MB";
    private final int DEFAULT_MAX_BACKUP_INDEX = 100;

    /**
     * Keyed by the system name from extractCurrentSystem; handleQueueMessage adds entries and
     * never removes them.
     */
    public Map<String, XIVRollingFileAppender> _appendersBySystem = null;

    private BlockingQueue<QueueMessage> _queue = null;
    private static boolean _isPaused = false;
    private static QueueMessage _lastQueueMessage = null;

	public XIVAppender()
	{
	    _instance = this;
        _appendersBySystem = new HashMap<String, XIVRollingFileAppender>();
        _queue = new LinkedBlockingQueue<QueueMessage>();
        _lastQueueMessage = null;

        // Starts the consumer thread that drains the queue; it never ends, since run loops
        // forever, so it is a daemon that does not keep the JVM alive.
        Thread thread = new Thread(this);
        thread.setName("xivlogger-XIVAppender");
        thread.setDaemon(true);
        thread.start();
	}

    public static XIVAppender getInstance()
    {
        return _instance;
    }

    /**
     * A log4j method that is called each time a line is logged
     */
    public void append(LoggingEvent event)
    {
        try
        {
            // Only queues the event, so the logging thread does no file work; the current system
            // is read now, on the caller's thread.
            _queue.put(new QueueMessage(event, XIVState.getCurrentSystem()));
        }
        catch (InterruptedException ie)
        {
            // The queue has no bound, so the event is queued without waiting, and the
            // interrupt is kept for the caller.
            Thread.currentThread().interrupt();
            _queue.offer(new QueueMessage(event, XIVState.getCurrentSystem()));
        }
    }

	private String getNewLogNameBySystem(String system)
	{
	    StringBuilder sb = new StringBuilder();
        // For logs path L and system "XIV 1" this gives LxivGUI_<date>_XIV_1.log, with the date
        // text coming from Util.getDefaultDateFormatAsString.
        sb.append(XIVProperties.getInstance().getLogsPath()).append("xivGUI").append("_").append(Util.getDefaultDateFormatAsString(null)).append("_").append(spacesToUnderscoresString(system)).append(".log");

        return sb.toString();
	}

	private XIVRollingFileAppender createAppender(String system, String fileName) throws IOException
	{
	    XIVRollingFileAppender appender = new XIVRollingFileAppender();
	    appender.setFile(fileName == null ? getNewLogNameBySystem(system) : fileName);
	    appender.setLayout(new PatternLayout(DEFAULT_PATTERN));

	    appender.setMaxFileSize(DEFAULT_MAX_FILE_SIZE);
	    appender.setMaxBackupIndex(DEFAULT_MAX_BACKUP_INDEX);
	    // Opens the file with the settings above; an appender built without this call has no file
	    // open.
	    appender.activateOptions();

        return appender;
	}

	public static String spacesToUnderscoresString(String str)
	{
		return str.replace(' ', '_');
	}

	/**
	 * Picks the system in priority order: the name inside an XIVLogMessage; then a thread name
	 * such as system-A, which gives A; then the machine name of the state stored at queue time;
	 * and finally Main.
	 */
	private String extractCurrentSystem(QueueMessage message)
	{
		String system, currentThreadName = message.getEvent().getThreadName();

	    if (message.getEvent().getMessage() != null && message.getEvent().getMessage() instanceof XIVLogMessage)
	        system = ((XIVLogMessage) message.getEvent().getMessage()).getSystemName();
	    else if (currentThreadName.startsWith(SYSTEM_THREAD_PREFIX))
	        system = currentThreadName.substring(SYSTEM_THREAD_PREFIX.length());
	    else
	        if (message.getCurrentSystem() != null)
	            system = message.getCurrentSystem().getMachineName();
	        else
	            system = "Main";

	    return system;
	}

    public void run()
    {
        while (true)
        {
            if (!_isPaused)
            {
                try
                {
                    _lastQueueMessage = _queue.take();

                    // Checked again after take, since take may block while a pause gets set; a
                    // message taken at that point is not written here and stays in
                    // _lastQueueMessage.
                    if (!_isPaused)
                    {
                        handleQueueMessage(_lastQueueMessage);
                        _lastQueueMessage = null;
                    }
                }
                catch (InterruptedException ie)
                {
                }
            }
        }
    }

    private void handleQueueMessage(QueueMessage message)
    {
        String system = extractCurrentSystem(message);

        try
        {
            // Called only from run, so appenders are created on the consumer thread, one per
            // system name, and reused for later messages.
            if (!_appendersBySystem.containsKey(system))
            {
                XIVRollingFileAppender appender = createAppender(system, null);
                _appendersBySystem.put(system, appender);
            }

            XIVRollingFileAppender appender = _appendersBySystem.get(system);

            // A closed appender stays in the map, so later events for that system are dropped.
            if (!appender.isClosed())
            {
                // Rewraps the event with the time and stack captured at queue time, so the written
                // time and location are those of the original call, not of this thread.
                XIVLoggingEvent event = new XIVLoggingEvent(message.getEvent(), message.getTimeStamp(), message.getStackTrace());
                appender.append(event);
            }
        }
        catch (IOException ioe)
        {
            // Tagged Main so that, if this error reaches this appender, it goes to the Main file
            // rather than the failing system's file.
            _logger.error(new XIVLogMessage("Main", "XIVLogger - couldn't create an appender for system " + system + "..."));
        }
    }

	public static void configureLogger(String prefix, String configurationFile)
	{
		StringBuilder sb = new StringBuilder();
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

		sb.append(XIVProperties.userLogsPath).append(prefix).append("_")
				.append(dateFormat.format(new Date())).append(".log");
		// Set before the configuration is loaded so that file can refer to ${logFile.fullName};
		// prefix P gives <userLogsPath>P_yyyy-MM-dd_HH-mm-ss.log in local time.
		System.setProperty("logFile.fullName", sb.toString());

		StringBuilder sb2 = new StringBuilder();
		sb2.append(XIVProperties.userLogsPath).append("server.log");
		System.setProperty("serverlogFile.fullName", sb2.toString());

		JwsResourcesUtil
				.configurePropertyConfigurator(XIVProperties.installPropertiesPath
						+ configurationFile);
		// From here on, anything written to System.err is logged by the root logger at WARN, with
		// autoflush on.
		System.setErr(new PrintStream(new LoggingOutputStream(Logger.getRootLogger(),Level.WARN),true));
	}
}
