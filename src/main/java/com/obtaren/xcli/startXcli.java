/*
 * Program entry point: it starts logging, parses the arguments against the combined option spec,
 * then passes the unchanged arguments to the single-command runner, the GUI session or the
 * interactive console. Each argument error caught in main is reported as a two-line "Bad Command"
 * message and passed to XcliUtils.handleReturnCode with STATUS_BAD_COMMAND. configureLogger also
 * removes older log files that share its prefix, first by age and then by count, when the XIV
 * properties set a positive retention value.
 */
package com.obtaren.xcli;

import com.obtaren.xcli.common.CommandLineParser;
import com.obtaren.xcli.common.XIVProperties;
import com.obtaren.xcli.common.logging.LoggingOutputStream;
import com.obtaren.xcli.common.util.JWS.JwsResourcesUtil;
import com.obtaren.xcli.jline.XcliConnectJLine;
import com.obtaren.xcli.manager.CommandObject;

import java.io.File;
import java.io.FileFilter;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class startXcli
{
	private static Logger log = Logger.getLogger(startXcli.class);

	private static void println(String message)
	{
		System.out.println(message);
	}

	private static void printInnerError(String str_header, String details)
	{
		println("Error:   " + str_header);
		println("Details: " + details);
	}

	private static void runConsoleSession(String[] args)
	{

		// here, run in CUI mode
		new XcliConnectJLine(args);

	}

	/**
	 * Help, version, script file, system list management and certificate management count as local
	 * operations, so they take the single-command route even when hasArgs is false.
	 */
	private static boolean isLocalOperation(CommandObject co)
	{
		return (co.isShowHelp() || co.isShowVersion() || co.isScriptFile() || co.isAddSystem() || co.isDeleteSystem() || co.isListSystems() || co.isCertificateManagement());

	}

	public static void main(String[] args)
	{
		// start the logger
		configureLogger(XcliConstants.LOG_XCLI_SYSTEM, "log4j-xcli.lcf");

		// Concatenating all three spec strings accepts the options of every mode at this stage,
		// for example "Dlsxeyot:m:u:p:" followed by "hvr:CLa:d:f:c:" and "Swf:c:".
		String optionsForFlags = XcliConstants.BASIC_FLAGS + XcliConstants.FLAGS_ONLY_FOR_SINGLE + XcliConstants.FLAGS_ONLY_FOR_SESSION;

		CommandObject defultCommandObject;
		try
		{
			if (CredentialsUtils.isProtectionMode(args))
			{
				xcliSingle.main(args);
			}

			defultCommandObject = new CommandObject(args, optionsForFlags);

			// A literal "-w" argument blocks the single-command route even when arguments are
			// present. The GUI branch then tests the flag parsed into the object, and anything
			// else falls through to the console.
			if ((defultCommandObject.hasArgs() || isLocalOperation(defultCommandObject)) && !isGuiMode(args))
			{
				xcliSingle.main(args);
			}
			else if (defultCommandObject.getGuiMode()){
				xcliSession.main(args);
			}
			else
			{	// here, run in CUI mode				
				runConsoleSession(args);
			}
		}
		catch (CommandObject.ArgumentWithoutEqualSighnException e)
		{
			printInnerError("Bad Command", "To run a command without session use Xcli");
			XcliUtils.handleReturnCode(XcliConstants.STATUS_BAD_COMMAND, !XCLIServer.isUp);
		}
		catch (CommandObject.invalidIpException e)
		{
			printInnerError("Bad Command", "Ip is not valid: " + e.ip);
			XcliUtils.handleReturnCode(XcliConstants.STATUS_BAD_COMMAND, !XCLIServer.isUp);
		}catch (CommandLineParser.argumentStartWithMinusException e)
		{
			printInnerError("Bad Command", "Unrecognized option: " + e.arg);
			XcliUtils.handleReturnCode(XcliConstants.STATUS_BAD_COMMAND, !XCLIServer.isUp);
		}
		catch (CommandLineParser.optionArgStartWithMinusException e)
		{
			printInnerError("Bad Command", "Option: " + e.option + " needs an argument. Argument supplied " + e.arg);
			XcliUtils.handleReturnCode(XcliConstants.STATUS_BAD_COMMAND, !XCLIServer.isUp);
		}
		catch (CommandLineParser.optionArgMissingException e)
		{
			printInnerError("Bad Command", "Option: " + e.option + " needs an argument.");
			XcliUtils.handleReturnCode(XcliConstants.STATUS_BAD_COMMAND, !XCLIServer.isUp);
		}
		catch (CommandObject.invalidUserNameException e)
		{
			printInnerError("Bad Command", e.message);
			XcliUtils.handleReturnCode(XcliConstants.STATUS_BAD_COMMAND, !XCLIServer.isUp);
		}catch (IllegalArgumentException e)
		{
			printInnerError("Bad Command", "Option cannot start with space.");
			XcliUtils.handleReturnCode(XcliConstants.STATUS_BAD_COMMAND, !XCLIServer.isUp);
		}
	}

	private static boolean isGuiMode(String[] args)
	{
		// Only an argument that trims to exactly "-w" counts; a grouped form such as "-Dw" does
		// not.
		for(String line:args)
			if(line.trim().equals(XcliConstants.GUI_MODE_FULL_FLAG))
				return true;
		return false;
	}

	public static void configureLogger(String logPrefix, String configLogFileName)
	{

		StringBuilder fn = new StringBuilder();

		// create date format for the logfile name
		DateFormat dateFormat = new SimpleDateFormat(XcliConstants.LOG_DEFAULT_DATE_FORMAT);
		// append suffix i.e. date time timestamp to log file name - before it is created.


		fn.append(XcliConstants.userLogsPath).append(logPrefix).append("_").append(dateFormat.format(new Date())).append(".log");

		// The name is the prefix, an underscore, a LOG_DEFAULT_DATE_FORMAT timestamp and ".log",
		// for example Xcli_<timestamp>.log from main. Both paths are set as system properties
		// before the log4j configuration is loaded, so that configuration can refer to them.
		System.setProperty("logFile.fullName", fn.toString());

		StringBuilder fn2 = new StringBuilder();
		// the server log file
		fn2.append(XcliConstants.userLogsPath).append("server").append(".log");
		System.setProperty("serverlogFile.fullName", fn2.toString());
		
		JwsResourcesUtil.configurePropertyConfigurator(XcliConstants.installPropertiesPath + configLogFileName);

		// From here on, anything written to System.err goes to the root logger at WARN level; the
		// true argument turns on auto-flush.
		System.setErr(new PrintStream(new LoggingOutputStream(Logger.getRootLogger(), Level.WARN), true));
        
        int keepLogDays = 0;
        int keepLogCount = 0;
        
        try
        {
            // A missing key gives the "0" default, and text that is not a number leaves the value
            // at 0; in either case that purge is skipped below.
            keepLogDays = Integer.parseInt(XIVProperties.getInstance().getProperty(XcliConstants.XCLI_KEEP_LOGS_DAYS, "0"));
        }
        catch (NumberFormatException e)
        {
        }
        
        try
        {
            keepLogCount = Integer.parseInt(XIVProperties.getInstance().getProperty(XcliConstants.XCLI_KEEP_LOGS_COUNT, "0"));
        }
        catch (NumberFormatException e)
        {
        }
        
        // Both purges can run. The age purge goes first, then the count purge lists the folder
        // again and works on the files that remain.
        if (keepLogDays > 0)
        {
        	purgeLogsByDays(logPrefix, keepLogDays);
        }
        
        if (keepLogCount > 0)
        {
        	purgeLogsByCount(logPrefix, keepLogCount);
        }
	}
	
    public static void purgeLogsByDays(String logPrefix, int keepLogDays)
    {
		File logsFolder = new File(XcliConstants.userLogsPath);
		
		if (logsFolder.exists() == false)
			return;
		
		// Every file whose name starts with the prefix is a candidate. With the "Xcli" prefix,
		// server.log is not matched.
		File[] logsToDelete = logsFolder.listFiles(new PrefixFileFilter(logPrefix));
		
		// The cast to long keeps the product in long arithmetic: 30 days is 2,592,000,000 ms,
		// which is past the int maximum of 2,147,483,647.
		long expirationThreshold = System.currentTimeMillis() - ((long) keepLogDays * 24L * 60L * 60L * 1000L);
		
		for (File logToDelete : logsToDelete)
		{
			if (logToDelete.lastModified() < expirationThreshold)
			{
				if (logToDelete.delete() == false)
					log.info("Unable to delete file: " + logToDelete);
			}
		}
    }

    public static void purgeLogsByCount(String logPrefix, int keepLogCount)
    {
		File logsFolder = new File(XcliConstants.userLogsPath);
		
		if (logsFolder.exists() == false)
			return;
		
		File[] logsToDelete = logsFolder.listFiles(new PrefixFileFilter(logPrefix));
		
		// Sort newest files first
		Arrays.sort(logsToDelete, new Comparator<File>()
		{
			public int compare(File f1, File f2)
			{
				// Negating Long.compare reverses the ascending order, so the newest files come
				// first.
				return -1 * Long.compare(f1.lastModified(), f2.lastModified());
			}
		});
		
		// Keeping only the newest x files
		for (File logToDelete : logsToDelete)
		{
			// The post-decrement keeps the first keepLogCount files. With 3 and five files, the
			// counter reads 3, 2 and 1 for the three newest, which are kept, then 0 and -1, so the
			// two oldest are deleted.
			if (keepLogCount-- <= 0)
			{
				if (logToDelete.delete() == false)
					log.info("Unable to delete file: " + logToDelete);
			}
		}
    }

	private static class PrefixFileFilter implements FileFilter
    {
    	String prefix;
    	
    	public PrefixFileFilter(String prefix)
    	{
    		this.prefix = prefix;
    	}
    	
		public boolean accept(File file)
		{
			// Case-sensitive test on the bare file name, without its directory.
			return file.getName().startsWith(prefix);
		}
    }
}
