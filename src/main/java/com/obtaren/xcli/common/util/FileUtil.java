/*
 * Writes strings to files as UTF-8, reads a file back byte by byte into a string, and loads the
 * welcome message from the file named by the xcli_welcome_msg_file_path property. Write failures
 * give false and read failures give null, so callers check the return value rather than catching
 * exceptions.
 */
package com.obtaren.xcli.common.util;

import com.obtaren.xcli.common.XIVProperties;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.apache.log4j.Logger;

public class FileUtil {

	private static final Logger log = Logger.getLogger(FileUtil.class);
	protected static boolean shouldStopRetrievingFile = false;
	protected static volatile boolean finished = false;
	/**
	 * Equals 307200 bytes (300 * 1024).
	 */
	public final static int CHUNK_SIZE = 300 * 1024;

	/**
	 * Saves the given fileContent to the given fileToSave.
	 * 
	 * @return false when the file could not be written
	 */
	public static boolean saveFile(String fileToSave, String fileContent, boolean append) {
		return saveFile(fileToSave, fileContent, append, true);
	}

	/**
	 * Saves the given fileContent to the given fileToSave, always as UTF-8.
	 * 
	 * @return false when the file could not be written
	 */
	public static boolean saveFile(String fileToSave, String fileContent, boolean append, boolean isUnicode) {
		BufferedWriter out = null;
		try {
			String charSet = "UTF-8";
			// When append is false, FileOutputStream truncates an existing file before writing; a
			// missing file is created.
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileToSave, append), charSet));
			out.write(fileContent);
			out.flush();
		} catch (Exception e) {
			// Any failure, such as a missing directory, ends here; the finally block still flushes
			// and closes the writer before false is returned.
			return false;
		} finally {
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return true;
	}

	public static String getFileContent(File file) {
		DataInputStream dataIn = null;
		try {
			StringBuffer sb = new StringBuffer();
			dataIn = new DataInputStream(new FileInputStream(file));
			int byteRead = 1;
			// Each byte value from 0 to 255 becomes the char with the same code, so one byte
			// always yields exactly one char.
			while ((byteRead = dataIn.read()) != -1) {
				char charValue = (char) byteRead;
				sb.append(charValue);
			}

			return sb.toString();
		} catch (FileNotFoundException e) {
			log.debug("File not found. Error: " + e.getMessage());
		} catch (IOException e) {
			log.debug("cant Read from file. Error: " + e.getMessage());
		} finally {
			if (dataIn != null) {
				try {
					dataIn.close();
				} catch (IOException e) {
					log.debug("Failed closing the file. Error: " + e.getMessage());
				}
			}
		}
		// Reached only after a logged FileNotFoundException or IOException.
		return null;
	}

	public static String getWelocmeMessage() {
		String filePath = XIVProperties.getInstance().getProperty("xcli_welcome_msg_file_path");
		String welcomeMessage = null;
		try {
			File welcomeFile = new File(filePath);
			if (welcomeFile.exists()) {
				// A file over 4000 bytes is logged and skipped, so it yields null just like a
				// missing file; a null property value makes new File throw, which the catch logs.
				if (welcomeFile.length() > 4000) {
					log.error("The Welcome message file is too big.");
				} else {
					welcomeMessage = FileUtil.getFileContent(welcomeFile);
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return welcomeMessage;
	}

}
