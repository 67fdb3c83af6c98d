/*
 * Runs a long-lived command server in its own JVM. Without "-start", main spawns a background copy
 * of this class with that argument. With it, a server thread binds a loopback socket on a free
 * port, records the port in a marker file name, and serves one client at a time. Each line a
 * client sends runs on a thread pool as an Xcli command, with System.out routed to that client and
 * "END_OF_CALL" written after. A timer ends the process once a whole timeout period passes with no
 * finished command and none running.
 */
package com.obtaren.xcli;

import com.obtaren.xcli.common.XIVProperties;
import com.obtaren.xcli.common.XIVUserHomeDir;
import com.obtaren.xcli.manager.SystemsManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class XCLIServer {
	
	private static final String SPACE = " ";
	private static final String WINDOWES_RUN_IN_BACKGROUND = "cmd /c START /B \"\" ";
	private static final String NON_WINDOWES_RUN_IN_BACKGROUND = "&";
	private static final String CLASSPATH = "-classpath";
	private static final String XMX256M = "-Xmx256M";

	/**
	 * Starts true, so the first timer tick only clears it. An idle server therefore exits on the
	 * second tick, about 130.9 seconds after start with the default 65432 ms.
	 */
	private boolean isCommandExecuted = true;
	
	private Object runnigClientsLock = new Object();
	/**
	 * Number of commands inside processInput; guarded by runnigClientsLock and read by the timer
	 * task.
	 */
	private int runnigClients = 0;
	
	private Socket clientSocket = null;
	private ServerSocket serverSocket = null;
	
	private boolean isServerAlive = true;
	public static boolean isUp = false;
	
	private final static int TIMEOUT_IN_MILISECONDS = 65432;	// 65.432 seconds
	
	private ExecutorService threadPool = Executors.newCachedThreadPool();
	private Timer t = null;
	private static TimerTask timerTask=null;

	private static Logger log = Logger.getLogger(XCLIServer.class);
	
	private static XCLIServer instance = null;
	
	private XCLIServer() 
	{
		
	}
	private static XCLIServer getInstance()
	{
		if (instance == null)
		{
			instance = new XCLIServer();
		}
		
		return instance;
	}

	public void runServer()
	{
		isUp = true;
		log.info("Launching XCLI Server");
		
		Thread serverThread = runServerThread();
		
		if (serverThread != null && serverThread.isAlive())
		{
			// Integer division, so the default 65432 ms is logged as 65 seconds.
			log.info("Launching XCLI Server timer, timeout is: " + getTimeoutInMiliseconds() / 1000 + " seconds." );
			runTimoutTimer();
		}
		
	}

	private int getTimeoutInMiliseconds()
	{
		int timeoutVal = TIMEOUT_IN_MILISECONDS; 
		
		try
		{
			// The property overrides the default in milliseconds. A value that does not parse as
			// an int, or any lookup failure, leaves the default.
			String timeout = XIVProperties.getInstance().getProperty("xcliServerTimeoutNew", Integer.toString(TIMEOUT_IN_MILISECONDS));
			
			if (timeout != null)
			{
				timeoutVal = Integer.parseInt(timeout);
			}
			
		} catch (Exception e)
		{
		}

		return timeoutVal;
	}
	
	public static void main (String args[])
	{
		startXcli.configureLogger("XcliServer", "log4j-xcli.lcf");
		if (args.length > 0 && args[0].equals("-start"))
		{
			
			getInstance().runServer();
			
		} else
		{
			startProcess();
		}
	}

	private void runTimoutTimer()
	{
		if (t == null)
		{
			// A daemon timer thread, so on its own it does not keep the JVM alive.
			t = new Timer(true);
		}

		// A TimerTask can be scheduled only once, so initTimer cancels the timer and clears both
		// fields before this method builds fresh ones.
		if (timerTask == null)
		{
			timerTask = new TimerTask()
			{
	
				@Override
				public void run() 
				{
					// Exits only if no command finished since the previous tick and none is
					// running. Otherwise it clears the flag and reschedules, opening a new window
					// of one timeout.
					if (!isCommandExecuted && getRunningClients() == 0)
					{
						log.info("No command executed the server will now kill itself");
						// Cleared first so the accept loop stops once closeAll makes accept fail.
						isServerAlive = false;
						closeAll();
						System.exit(0);
					} else
					{
						isCommandExecuted = false;
						initTimer();
					}
				}
			};
		}
		
		t.schedule(timerTask, getTimeoutInMiliseconds());
		
	}
	

	private Thread runServerThread()
	{
		Thread t = new Thread(new Runnable()
		{
			
			public void run()
			{
				// On failure the port is -1 and this thread ends without serving.
				int port = initServerSocket();
				
				if (port != -1)
				{
					savePort(port);
					
					// From here System.out is a PrintStreamRouter, which the pool tasks cast to
					// and hand each client's stream.
					System.setOut(new PrintStreamRouter(System.out));
					
					while(isServerAlive)
					{
						handleClient();
					}	
				}
			}
			
		});
		
		t.start();
		
		return t;
	}

	protected void savePort(int port) {
		log.info("saving port: " + port);
		String dirPath = XcliConstants.userPropertiesPath;
		File dir = new File(dirPath);
		File[] listFiles = dir.listFiles(new FileFilter() {
			
			public boolean accept(File pathname) {
				// Every older port marker is deleted, so port 51234 leaves one file: the prefix
				// followed by "51234".
				return pathname.getName().startsWith(XcliConstants.XCLI_SERVER_PORT_PREFIX);
			}
		});
		for (File f : listFiles) {
			f.delete();
		}
		final File f = new File(dirPath + XcliConstants.XCLI_SERVER_PORT_PREFIX + port);
		try {
			f.createNewFile();
		} catch (IOException e) {
			log.info("Failed to save port, server is useless");
		}
	}

	protected int initServerSocket()
	{
		try {
			// Port 0 lets the system pick a free port, and the loopback bind accepts local
			// connections only; 50 is the backlog.
			serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			return serverSocket.getLocalPort();
		} catch (IOException e) {
			log.error("Failed to create server socket", e);
			return -1;
		}
	}

	protected void handleClient()
	{
		// Wait for client to connect
		try
		{
			// Blocks until a client connects. When closeAll closes the server socket this throws
			// and returns, so the loop rechecks isServerAlive.
			getInstance().clientSocket = getInstance().serverSocket.accept(); // This is a blocking call
		}
		catch (IOException e)
		{
			log.info("Accept failed, Server probably killed itself.");
			return;
		}
		
		
		BufferedReader in = null;
		PrintStream out = null;
		try {
			in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
			out = new PrintStream(clientSocket.getOutputStream());
			final PrintStream clientOut = out;
			String inputLine;
			// Reads until the client closes. Each line goes to the pool at once, so one client's
			// commands may run concurrently, and the next client is accepted only after this one
			// disconnects.
			while ((inputLine = in.readLine()) != null)
			{
				final String cmd = inputLine;
				threadPool.execute(
						new Runnable() {
		
							public void run() {
								((PrintStreamRouter)System.out).addStream(clientOut);
								processInput(cmd);
								// Lets the client see where this command's output ends.
								System.out.println("END_OF_CALL");
								((PrintStreamRouter)System.out).removeStraem();
							}
					});
			}
			
			in.close();
			out.close();
		} catch (Exception e) {
			log.error("Failed to comunicate with client.");
		} finally {
			if (out != null) {
				out.close();
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (clientSocket != null) {
				try {
					clientSocket.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	public synchronized void commandExecuted()
	{
		// Marks activity for the next tick, undoes processInput's running-count increment, and
		// replaces the pending timer with a fresh full timeout.
		isCommandExecuted = true;
		removeRunningClient();
		initTimer();
	}

	private synchronized void initTimer() {
		if (t != null)
		{
			t.cancel();
			t=null;
			timerTask=null;
		}
		runTimoutTimer();
	}
	
	protected void closeAll() {
		deletePortFile();
		if (clientSocket != null) {
			try {
				clientSocket.close();
			} catch (IOException e) {
				
			}
		}
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				
			}
		}
	}

	private void deletePortFile() {
		String dirPath = XcliConstants.userPropertiesPath;
		// Rebuilds the same marker name that savePort created from the listening port.
		final File file = new File(dirPath + XcliConstants.XCLI_SERVER_PORT_PREFIX + serverSocket.getLocalPort());
		file.delete();
	}
	
	protected void processInput(String cmd) {
		addRunningClient();
		try {
			// Each command starts from the saved systems and settings, as it would in a process of its own.
			XIVProperties.getInstance().reload();
			XIVProperties.getInstance().buildSystemsFromFile(XIVProperties.getInstance().getSystemsPath(), SystemsManager.getInstance().getSystemFile());
			// Arguments arrive joined by "~,~", so "a~,~b" becomes "a" and "b".
			Xcli.getInstance().startNewXcli(cmd.split("~,~"), false, false);
		} finally {
			// A command that fails still ends, so the idle timeout counts from it.
			commandExecuted();
		}
	}

	public static void startProcess() {
		new Thread(new Runnable()
		{
			public void run()
			{
				String command = null;
				String separator = System.getProperty("file.separator");
				
				try
				{ 
					
					if (XIVUserHomeDir.isWindowsOS)
					{
						final String doubleQuotesForJava = "\"";
						
						// Java path and classpath are quoted for paths with spaces, and START /B
						// with an empty title runs the new JVM in the background.
						StringBuilder launchServerCommand = new StringBuilder()
						.append(doubleQuotesForJava).append(getJavaExecutable(separator)).append(doubleQuotesForJava)
						.append(SPACE).append(XMX256M)
						.append(SPACE).append(CLASSPATH)
						.append(SPACE).append(doubleQuotesForJava).append(getClasspath()).append(doubleQuotesForJava)
						.append(SPACE).append(XCLIServer.class.getName())
						.append(SPACE).append("-start");
						
						//Run in background.
						command = WINDOWES_RUN_IN_BACKGROUND + launchServerCommand.toString();
						//Start process.
						Runtime.getRuntime().exec(command);
						log.debug("command : " + command);
					} else
					{
						// The server gets this process's JVM options too: its user home, install
						// folder and module exports.
						List<String> commandList = new ArrayList<String>(Arrays.asList(getJavaExecutable(separator), XMX256M));
						// This process's JVM options sit before -classpath, so the new JVM takes
						// them as its own options.
						commandList.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
						commandList.addAll(Arrays.asList(CLASSPATH, getClasspath(), XCLIServer.class.getName(), "-start", NON_WINDOWES_RUN_IN_BACKGROUND));
						String commandArr[] = commandList.toArray(new String[0]);
						// exec with an array runs no shell; the new main receives "-start" as
						// args[0].
						Runtime.getRuntime().exec(commandArr);
						if (log.isDebugEnabled())
						{
							log.debug("command : " + Arrays.toString(commandArr));
						}
					}

				}
				catch(Exception ex)
				{
					log.error("Could not start xcli server.", ex);
					log.error("XIVUserHomeDir.isWindowsOS = " + XIVUserHomeDir.isWindowsOS + ", command = " +command);
				}
			}

			public String getJavaExecutable(String separator)
			{
				return getJavaHome() + separator + "bin" + separator + "java";
			}
		}).start();
	}
	
	private static String getJavaHome() 
	{
		return System.getProperty("java.home");
	}

	private static String getClasspath() 
	{
		return System.getProperty("java.class.path");
	}
	
	private void addRunningClient()
	{
		// A separate lock, so counting does not contend with the synchronized commandExecuted and
		// initTimer.
		synchronized (runnigClientsLock) 
		{
			runnigClients++;
		}
	}
	
	private void removeRunningClient()
	{
		synchronized (runnigClientsLock) 
		{
			runnigClients--;
		}
	}
	
	private int getRunningClients()
	{
		synchronized (runnigClientsLock) 
		{
			return runnigClients;
		}
	}

}
