package com.obtaren.xcli;

import com.obtaren.xcli.common.XIVProperties;
import com.obtaren.xcli.common.util.TimeFunctions;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * This is a logger that saves client information.
 * 
 */
public class CliLogger
{	
	//configuration.
	private static long LOG_MAX_SPACE = 1024 * 1; // 1 KB.
	/**
	 * Every file path below is this prefix joined directly to the name, so the prefix must end
	 * with a separator.
	 */
	private static String LOG_PATH = XIVProperties.getInstance().getLogsPath();
	private static String	LOG_NAME	   = "xcliLog";
	private static String	LOG_NAME_EXTENTION	   = ".log";
	private static int LOG_FILES_NUM       = 10;
	
	//log members.
	private static File log = new File(LOG_PATH + LOG_NAME + LOG_NAME_EXTENTION);
	/**
	 * Shared by every CliLogger instance; null until the first instance opens it and again during
	 * rotation.
	 */
	private static Writer output = null;
	
	/**
	 * Rotate log.
	 */
	private static void replaceLogs()
	{
		// A failed rename or create is only printed, so rotation continues with whatever files
		// remain.
		try {
			//close output.
			if(output != null) {
				output.close();
				output = null;
			}
			
			//rotate log files.
			for (int i = LOG_FILES_NUM-2; i >= 0; i--) {
				// Runs from the highest index down so each file moves into a slot already emptied,
				// e.g. xcliLog8 to xcliLog9 before xcliLog7 to xcliLog8; index 0 is the
				// unnumbered current log. The oldest, xcliLog9, is deleted first, so LOG_FILES_NUM
				// files are kept.
				File log = new File(LOG_PATH + LOG_NAME + (i > 0?Integer.toString(i):"") + LOG_NAME_EXTENTION);
				if(log.exists()) {
					File toLog = new File(LOG_PATH + LOG_NAME + Integer.toString(i + 1) + LOG_NAME_EXTENTION);
					toLog.delete();
					log.renameTo(toLog);
				}
			}
			
			//create new log.
			CliLogger.log.createNewFile();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Initiate log file.
	 */
	private static void initialLog() throws IOException
	{
		//initiate log if there is none.
		if(!log.exists()) {
			log.createNewFile();
		}
		
		//end log if it is too long.
		else if(log.length()>LOG_MAX_SPACE)
		{    	
			// Size is checked only when a logger is constructed, so one logger can keep writing
			// past the limit.
			replaceLogs();
		}
		
		//creat output stream.
		if(output == null)
		{
			// Append mode keeps lines already in the file across runs.
			output = new BufferedWriter(new FileWriter(log, true));
		}
	}

	//class members.
	private String className = "";
	
	/**
	 * This is the constructor for the logger.
	 * 
	 * @param classname The name of the class that the logger is invoked from.
	 */
	public CliLogger(String classname)
	{    	
		// This name is written into every line this instance logs.
		this.className = classname;

		//initiate log file.
		try {
			initialLog();
		} catch (IOException ex) {
			//unable to write to log.
		}
	}

	/**
	 * This function logs a message into the cli log.
	 * 
	 * @param string The message to log.
	 */
	public void log(String string)
	{
		//write line.
		try {
			// Each line reads as "time: class: message"; if the file could not be opened, output
			// is null and the line is dropped silently.
			output.append(TimeFunctions.getTime() + ": " + className + ": " + string + "\n");
			output.flush();
		} catch (Exception e) {
			//unable to write to log.
		}
	}
}
