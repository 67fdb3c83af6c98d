package com.obtaren.xcli;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 
 * Runs a single xcli command: a running XCLIServer runs it (one is started on demand),
 * else this process does.
 * Also holds helpers for passing the input to an XCLIServer process
 *
 */
public class xcliSingle {
	private static Logger log;
	public static void main(String[] args) {
		long  startTime = System.currentTimeMillis();
		startXcli.configureLogger("Xcli","log4j-xcli.lcf");
		log = Logger.getLogger(xcliSingle.class);
		boolean protectionMode = CredentialsUtils.isProtectionMode(args);
		// Protection mode or a local-only option runs the command in this process without
		// contacting a server.
		if(protectionMode || isLocalOperation(args))
		{
			log.info("Local command, run standalone");
			Xcli.getInstance().startNewXcli(args, false,true);
		}
		else{
			// A running XCLIServer runs the command; without one it runs here.
			Socket socket = connectToServer(startTime, args);
			if (socket != null) {
				forwardCommandToXcliServer(socket, args, startTime);
			}
			else {
				runAsStandAlone(startTime, args);
			}
		} 
	}

	private static Socket connectToServer(long startTime, String[] args) {
		Socket socket = null;
		//try to connect to a running server
		socket = tryToConnectServer();
		if (socket == null){
			//no server is running in this session. activate a new one
			socket = runNewServer();
		}
		return socket;
	}

	private static boolean forwardCommandToXcliServer(Socket socket,
			String[] args, long startTime) {
		PrintWriter out = null;
		BufferedReader in  =null;
		int rc = 0;
		try{
			//synchronize some stream between the 2 process
			out = new PrintWriter(socket.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			
			StringBuffer message = new StringBuffer();
			for(String arg:args){
				// "~,~" separates the arguments on one line; the trailing separator is removed
				// before the line is sent.
				message.append(arg).append("~,~");
			}
			PrintStream originalOut = System.out;
			List<String> output = new LinkedList<String>();
			String fromServer;
			if (message.toString().endsWith("~,~")){
				out.println(message.toString().substring(0, message.length()-"~,~".length()));
			}else{
				out.println(message.toString());
			}
			//loop first reads the values from the server until "END_OF_CALL"
			//and then writes the values to this process stdout 
			while ((fromServer = in.readLine()) != null) {
				// "return code:" sets this process's exit status and is not printed; output that
				// ended without a new line comes before it on its line. "END_OF_CALL" ends the reply.
				int rcIndex = fromServer.indexOf("return code:");
				if(rcIndex >= 0){
					if(rcIndex > 0){
						output.add(fromServer.substring(0, rcIndex));
					}
					rc = Integer.parseInt(fromServer.substring(rcIndex + "return code:".length()));
					continue;
				}
				if(fromServer.equals("END_OF_CALL")){
					break;
				}
				output.add(fromServer);
			}
			// All server lines are buffered first and printed only after the reply is complete,
			// then the process exits with the server's code.
			for(String s:output){
				originalOut.println(s);
			}
			// System.exit here stops the process, so the finally block and the return after it
			// never run on this path.
			System.exit(rc);
		}
		catch (IOException e) {
			log.error(e.getMessage(), e);
		//any failure that has occurred in this session, 
		//call the System.exit() and rerun xcli command
			System.exit(XcliConstants.STATUS_CONNECTION_FAILED);
			return false;
		}
		finally {
			if (out != null) {
				out.close();
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if(socket != null){
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}
		return true;
	}

	private static void runAsStandAlone(long startTime, String[] args) {
		//run the command in this process
		log.info("No server, run standalone");
		Xcli.getInstance().startNewXcli(args, false,true);
		log.debug(System.currentTimeMillis()-startTime);
	}

	public static boolean isLocalOperation(String[] args){
		// With two or fewer arguments the help or listing is shown, and it is run locally.
		if (args.length<=2)//if no command, display help/ls (will be thrown to local operation) 
			return true;
		for(String s:args){
			String arg = s.trim();
			// Only two-character options such as "-C" are checked, and any one of the listed
			// letters makes the whole call local.
			if(arg.startsWith("-") && arg.length()==2){
				int c = arg.toCharArray()[1];
				switch (c)
				{
				case 'C':
				case 'L':
				case 'a':
				case 'd':
				case 'h':
				case 'r':
				case 'v':
					return true;
				}
			}
		}
		return false;
	}
	
	private static Socket runNewServer(){
		XCLIServer.startProcess();
		//wait for server to run
		for(int i=0;i<10;i++){
			Socket s = tryToConnectServer();
			if (s!=null){
				return s;
			}
		}
		return null;
	}
	
	private static Socket tryToConnectServer() {
		//use socket to communicate between the process
		Socket socket=null;
		try {
			int port = getPort();
			if(port > -1){
				socket = new Socket("127.0.0.1",port);
			}
			else{
				return null;
			}
		} catch (Exception e) {
			log.error("Failed to initiate socket to xcli server");
			return null;
		}
		return socket;
	}
	
	private static int getPort(){
		try{
			String dirPath=XcliConstants.userPropertiesPath;
			File dir = new File(dirPath);
			File[] files = dir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.getName().startsWith(XcliConstants.XCLI_SERVER_PORT_PREFIX);
				}
			});
			// Only the first file whose name has the port prefix is used; the rest of its name
			// must be the port number.
			for (File file : files) {
				return Integer.parseInt(file.getName().substring(XcliConstants.XCLI_SERVER_PORT_PREFIX.length()));
			}
		}
		catch(Exception e){
			// A missing directory makes listFiles return null, which throws here, and that ends up
			// as -1, meaning no server port.
			return -1;
		}
		return -1;
	}
}
