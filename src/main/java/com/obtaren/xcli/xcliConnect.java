package com.obtaren.xcli;

import com.obtaren.xcli.common.CommandLineParser;
import com.obtaren.xcli.common.logging.XIVAppender;
import com.obtaren.xcli.manager.CommandObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

/** 
 * This class is activated as a java process that is
 * responsible for the UI parts.
 * It connects to the Main Xcli java process on the port given as the first argument
 * and talks with it using a socket protocol.
 *
 */
public class xcliConnect extends AbstractXcliCnosole{
	
	//Phrases to send to Xcli
	private static final String EXIT_COMMAND_INDEX = "0";
	private static final String CHANGE_PROMPT_COMMAND_INDEX = "1";
	private static final String PROMPT_FOR_INPUT_COMMAND_INDEX = "2";
	private static final String PRINT_COMMAND_INDEX = "3";
	private static final String START_COMPLITION_COMMAND_INDEX = "4";
	private static final String STOP_COMPLITION_COMMAND_INDEX = "5";
	private static final String START_HISTORY_COMMAND_INDEX = "6";
	private static final String STOP_HISTORY_COMMAND_INDEX = "7";
	private static final String PROMPT_FOR_PASSWORD_COMMAND_INDEX = "8";
	private static final String PROMPT_FOR_QUESTION_COMMAND_INDEX = "9";
	//Pharases from Xcli
	private static final String RECIVE_MESSAGE = "1";
	private static final String GET_ALL_COMMANDS = "2";
	private static final String GET_ARGS = "3";
	private static final String GET_VALUES = "4";
	
	private  InputStream in = null; /* read from server */
	private  OutputStream out = null; /* send to server*/
	private  static final int BUFSIZE = 511;
	private  static Socket clntSock; /* socket to the Xcli java process */
	private static final Logger log = Logger.getLogger(xcliConnect.class);
	@Override
	protected void startSession() {
		// Completion and history are turned off before the welcome message is printed.
		stopCompletion();
		stopHistory();
		printWelcomeMessage();
		checkForStartUp();
	}
	
	@Override
	protected void stopSession() {
		try {
			log.info("closing socket");
			closeConsole();
			// closeConsole sends the exit index and waits for "OK" before the socket is closed.
			clntSock.close();
		} catch (IOException e) {
			//xcliConnect process will just exit (le=1)
			System.exit(1);
		}
	}
	
	/**
	 * 
	 * @param port
	 * @return True if we successes to connect to the Xcli java process
	 */
	private boolean connectToConsole(int port){
		int i = 0;
		// SyncWithServerShell either returns true or exits the process, so only the first try
		// really happens and the 10 ms sleeps are never reached.
		while(!SyncWithServerShell(port)){
			if(i++>15){
				//Not able to create a connection to Xcli java process
				return false;
			}
			//wait a bit before retry
			try{
				Thread.currentThread();
				Thread.sleep(10);
			}
			catch (InterruptedException e1) {
				//Do nothing
			}
		}
		
		try {
			in = clntSock.getInputStream();
			out = clntSock.getOutputStream();
		} catch (IOException e) {
			//Not able to create a connection to Xcli java process
			return false;
		}
		
		//We were not able to create a connection to Xcli java process
		if (in == null && out == null){
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * 
	 * @param args the port to connect to, followed by the command options
	 */
	public xcliConnect(String[] args){
		log.info("xcliConnect open");
		if (args.length == 0){//if port wasn't specified
			log.error("xcliConnect exit - no port");
			System.exit(1);
		}
		String port = args[0];
		// A port that is not a number throws NumberFormatException from here; it is not caught in
		// this constructor.
		if (!connectToConsole(Integer.valueOf(port))){
			log.error("xcliConnect exit - no connection");
			System.exit(1);
		}
		
		try {
			/*The first argument is the port
			 * we wish to remove it and parse the rest of the command
			 */
			String[] onlyArgs = new String[args.length-1];//args without port
			System.arraycopy(args, 1, onlyArgs, 0, onlyArgs.length);
			CommandObject defultCommandObject = new CommandObject(onlyArgs, "Dlxswef:m:c:u:p:");
			
			// Only options are accepted in this mode, so any command argument ends the process
			// with exit code 8.
			if(defultCommandObject.hasArgs()){//commands parameters as input is not allowed
				XcliUtils.printInnerError(this, "Bad Command", "To run a command without session use Xcli");
				stopSession();
				System.exit(XcliConstants.STATUS_BAD_COMMAND);
			}
			startTime=System.currentTimeMillis();
			this.defultCommandObject = defultCommandObject;
			commandObject = defultCommandObject;
			
			// startSession and the rest of the session run inside this constructor, so main
			// returns only when the session is over.
			startSession();	
			
		} catch (CommandObject.ArgumentWithoutEqualSighnException e) {
			printError("Invalid argument","Missing \"=\" after Argument: " + e.arg );
			stopSession();
			System.exit(XcliConstants.STATUS_BAD_COMMAND);
		} catch (CommandLineParser.argumentStartWithMinusException e) {
			printError("Bad Command","Unrecognized option: " + e.arg );
			stopSession();
			System.exit(XcliConstants.STATUS_BAD_COMMAND);
		} catch (CommandLineParser.optionArgStartWithMinusException e) {
			printError("Bad Command","Option: " + e.option + " needs an argument. Argument supplied " + e.arg );
			stopSession();
			System.exit(XcliConstants.STATUS_BAD_COMMAND);
		} catch (CommandLineParser.optionArgMissingException e) {
			printError("Bad Command","Option: " + e.option + " needs an argument." );
			stopSession();
			System.exit(XcliConstants.STATUS_BAD_COMMAND);
		}catch (IllegalArgumentException e) {
			printError("Bad Command", "Option cannot start with space." );
			stopSession();
			System.exit(XcliConstants.STATUS_BAD_COMMAND);
		}
		
		
	}
	
	
	/** 
	 * @param port Use it to connect to java runing in Xcli.
	 * @return if we success to create socket 
	 */
	private static boolean SyncWithServerShell(int port)  {
		try {
			// A null host name resolves to the loopback address, so only a process on this machine
			// can be reached.
			clntSock = new Socket(InetAddress.getByName(null), port);
			
			
		} catch (IOException e) {
			// java console ind can not open
			System.out.println("exception");
			System.exit(1);
			return false;
		}

		return true;
	}
	
	/**
	 * Prints a String to the Xcli java process.
	 * The string is sent in chunks of BUFSIZE bytes; a full chunk carries
	 * a trailing flag byte of 1 to mark that more chunks follow
	 * (to make sure the messages are seperated)
	 * @param output The value to send
	 * @throws IOException
	 */
	public void printToConsole(String output) throws IOException {
		
		// The text is encoded with the platform default charset, while getInput turns each byte
		// back into a char, so the two sides match only for single-byte text.
		byte[] outputBuffer = output.getBytes();
		
		/* make a buffer of the necessary length */
		byte [] output_To_Send = new byte[BUFSIZE+1];
		
		// An empty string goes out as a lone zero byte, which getInput reads back as "".
		if (outputBuffer.length == 0) {
			out.write(0);
		}
		
		// With BUFSIZE 511, a 1200-byte string goes out as 512 bytes (511 plus flag 1), another
		// 512 bytes, then the last 178 bytes with no flag byte.
		for( int i=0; i<outputBuffer.length; i+=BUFSIZE )
		{
			// Check if there is one more iteration
			if ( (outputBuffer.length-i)>BUFSIZE ){
				System.arraycopy(outputBuffer, i, output_To_Send, 0, BUFSIZE);
				output_To_Send[BUFSIZE]=1;
				out.write(output_To_Send, 0, (BUFSIZE+1));
			}
			else{
				// The last chunk is written without its flag byte, so a short chunk tells the
				// reader the message is complete.
				output_To_Send[BUFSIZE]=0;
				System.arraycopy(outputBuffer, i, output_To_Send, 0, outputBuffer.length-i);
				out.write(output_To_Send, 0, (outputBuffer.length-i));
			}
		}
	}
	
	/**
	 * Read string from socket<br>
	 * The read goes on while a full chunk ends with the flag byte 1
	 * 
	 * @return The input from Xcli
	 * @throws IOException
	 */
	private  String getInput() throws IOException{
		/* read from socket and print on shell */
		byte [] byteBuffer_in = new byte [BUFSIZE+1];
		// Starting the size at BUFSIZE+1 and the flag byte at 1 makes the loop body run at least
		// once; after that it repeats only while a full 512-byte chunk ended with flag 1.
		int recvMsgSize = BUFSIZE+1; /* Size of received message */
		String input = "";
		byteBuffer_in[BUFSIZE]=1;
		
		
		while ((byteBuffer_in[BUFSIZE]==1)&&(recvMsgSize==(BUFSIZE+1))){
			if ((recvMsgSize = in.read(byteBuffer_in)) != -1){
				// A lone zero byte as the first read means the peer sent an empty string, which
				// comes back as "" instead of being taken for a lost socket.
				if (input.equals("") && recvMsgSize==1 && byteBuffer_in[0]==0) //if no message was send
					return "";
				// The flag byte at index BUFSIZE is never copied into the text; each byte is cast
				// to a char, so only single-byte characters come through unchanged.
				for (int i=0;((i<recvMsgSize) && (i<BUFSIZE));i++)
					input += (char)byteBuffer_in[i];
			}
		}//end while
		
		// An empty result here means the stream hit end of file before any data arrived, so the
		// lost connection is reported as an IOException.
		if (input.equals("")) // If socket was lost
			throw new IOException();
		else
			return input;
	}
	
	/**
	 * Checks if message send was accepted, by veryfing that the Xcli java process respoded with "OK" 
	 * @return
	 * @throws IOException
	 */
	private boolean getOK() throws IOException {
		return getInput().equals("OK");//OK is hard coded in Xcli
	}

	/**
	 * Sends a message to the java Xcli process using the socket
	 * and expect an "OK" in response
	 * @param output
	 * @return
	 */
	private boolean sendMessage(String output) {
		
		// Every message waits for "OK" from the peer, so both processes move in lockstep; a
		// missing reply blocks this call on the read.
		boolean ok = false;
		
		try {
			printToConsole(output);
			ok = getOK();
		} catch (IOException e) {
			// Any socket failure ends this process with exit code 1 instead of returning false to
			// the caller.
			System.exit(1);
		}
		
		return ok;
	}
	
	/**
	 * Prompt for message and responding with "OK"
	 * @return The message
	 */
	private String getMessage() {
		String message = "";
		
		try {
			message = getInput();
			// The "OK" reply keeps the sender of this message, which is waiting in getOK, in step
			// with this side.
			printToConsole("OK"); // Used as a hand shake
		} catch (IOException e) {
			System.exit(1);
		}
		
		return message;
		
	}
	
	@Override
	protected boolean setPromptString(String prompt) {
		// The command index must be acknowledged before the prompt text is sent; && skips the text
		// when the index was not accepted.
		return sendMessage(CHANGE_PROMPT_COMMAND_INDEX) && sendMessage(prompt);	
	}
	
	/**
	 * Sets new prompt to question
	 * @param prompt The new question
	 * @return Success
	 */
	private boolean setQuestionString(String prompt){
		return sendMessage(prompt);
	}
	
	/**
	 * Gets values for completing the value of an argument.
	 * @param typedArg The Argument name
	 * @param typedvalue the value typed so far
	 * @param commandName the command name
	 * @param hasQuotations whether the typed value has an open quotation
	 * @return list of possible values for the given piece of typed command
	 */	
	private String[] completeValuesForArg(String typedArg,String typedvalue, String commandName, boolean hasQuotations){
		
		//first try to get the default values
		String[] values = getDefualtvalues(typedArg, commandName, typedvalue);
		
		if (values == null || values.length <= 0){
			if(argCanBeListed(typedArg)){
				values =  getListValuesForArg(typedArg, typedvalue,hasQuotations);
			}
			if (values == null || values.length <= 0) {
				return null;
			}
		}
		//add arg prefix 
		for (String val : values) {
			if (values != null && (hasQuotations || !containSpase(val))) {
				val = typedArg + "=" + (hasQuotations ? "\"" : "") + val;
			}
		}
		return values;
	}

	
	private String[] completeValuesForArg(String fullTypedArg, String commandName) {
		// "arg=value" splits into the name and the typed value; with no "=" the value is taken as
		// empty and no open quotation is assumed.
		String[] splittedCommand = fullTypedArg.split("=");
		String typedArg = splittedCommand[0];
		boolean hasQuotations = splittedCommand.length > 1 ? XcliUtils.hasOpenQuotations(splittedCommand[1]): false;
		
		String typedvalue = XcliUtils.removeQuotationsIfExist(splittedCommand.length > 1 ? splittedCommand[1] : "");
		return completeValuesForArg(typedArg, typedvalue, commandName, hasQuotations);
	}
	
	private String[] completeArgs(String syntax, String commandTyped, String typedTextForCompletion ) {
		String[] syntaxArgs = getAllSyntaxArgs(syntax);
		String[] typedArgs = getTypedArgs(commandTyped);
		String[] unUsedArgs = getUnUsedArgs(syntaxArgs, typedArgs);
		String[] UsedArgs = getUsedArgs(syntaxArgs, typedArgs);
		String[] possiableArgs = syntaxArgs;
		// When getPossibleArgs returns 0, possiableArgsList takes the place of the syntax
		// arguments as the candidates for fixing an argument.
		if (getPossibleArgs(getCommandName(commandTyped), UsedArgs) == XcliConstants.STATUS_COMMAND_OK) {
			possiableArgs = possiableArgsList;
		}
		if (tryedToFixlastArg(typedTextForCompletion)) {
			// A text ending in "==" gets no completion at all.
			if (typedTextForCompletion.endsWith("==")) {
				return null;
			}
			
			String strippedArg= getTypedArg(typedTextForCompletion);
			if (tryToCompleteArg(typedTextForCompletion)) {
					if (argNeedToBeFixed(syntaxArgs,commandTyped, strippedArg)) {
						if (possiableArgs == null)
							return null;
						return findArgumentFixes(possiableArgs, strippedArg);
					}
					else
						return new String[] {typedTextForCompletion};
				}
				else 
					return null;
		}
		else if (lastArgWithoutSpaceAfterQuotations(typedTextForCompletion)) {
			return new String[] {addspaceToArg(commandTyped)};
		}
		else {
			if (getPossibleArgs(getCommandName(commandTyped), UsedArgs) == XcliConstants.STATUS_COMMAND_OK) {
				if(possiableArgsList != null){
					if(possiableArgsList.length == 1){
						return new String[] { possiableArgsList[0] };
					}
					return possiableArgsList;
				}
				return null;
			}
		}
		
		return unUsedArgs;
	}
	
	private String getCommandSyntax(String commandName){
		CommandDetail command = new CommandDetail();
		command.name = commandName;
		// floor returns the greatest entry that is not above the key, so the name check is what
		// tells an exact match from a neighbouring command.
		CommandDetail found = commandDetails.floor(command);
		if(found!=null && found.name.equals(commandName)){
			return found.syntax;
		}
		return null;
	}
	
	private String[] completeValuesForArg(String typed_text, String command,
			String commandSyntax, String arg, String tryToComplete) {
		String[] syntaxArgs = getAllSyntaxArgs(commandSyntax);
		if(checkIfExist(arg, syntaxArgs)){
			return completeValuesForArg(arg + "=" + tryToComplete, command);
		}
		return null;
	}
	
	private void SendAllCommands() {
		String allCommands ="";
		for (CommandDetail comm : commandDetails) {
			allCommands += comm.name+",";
		}
		sendMessage(allCommands);
	}
	
	private void completeArgs() {
		String typed_text = getMessage();
		String commandName = getMessage();
		String typedTextForCompletion = getMessage();
		String commandSyntax = getCommandSyntax(commandName);
		if(commandSyntax != null) {
			String[] args = completeArgs(commandSyntax,typed_text ,typedTextForCompletion);
			if(args != null && args.length > 0){
				StringBuilder argsBuiler = new StringBuilder();
				// The count goes first so the peer knows how many values to expect. A count of "0"
				// is the only reply when there is nothing to offer.
				sendMessage(args.length+"");
				for (String arg : args) {
					argsBuiler.append(arg).append("=").append(",");
				}
				sendMessage(argsBuiler.substring(0, argsBuiler.length()-1));
			}
			else
				sendMessage("0");
		}
		else
			sendMessage("0");
	}
	
	private void completeArgVals() {
		String typed_text = getMessage();
		String commandName = getMessage();
		String argName = getMessage();
		String typedTextForCompletion = getMessage();
		String commandSyntax = getCommandSyntax(commandName);
		if(commandSyntax != null) {
			String[] args = completeValuesForArg(typed_text, commandName, commandSyntax, argName,typedTextForCompletion);
			if(args != null)
				args = filterResults(args, typedTextForCompletion);
			if(args != null && args.length > 0){
				StringBuilder argsBuiler = new StringBuilder();
				sendMessage(args.length+"");
				for (String arg : args) {
					argsBuiler.append(arg).append(",");
				}
				sendMessage(argsBuiler.substring(0, argsBuiler.length()-1));
			}
			else
				sendMessage("0");
		}
		else
			sendMessage("0");
	}
	
	private String waitForInput(String op) {
		// Ops 2 to 4 are completion requests that can arrive while input is awaited; each is
		// served and then the next op is read, until op 1 brings the actual input. Any other op
		// gives null.
		if (op.equals(RECIVE_MESSAGE)) {
			return getMessage();
		}
		if (op.equals(GET_ALL_COMMANDS)) {
			SendAllCommands();
			return waitForInput(getMessage());
		}
		if (op.equals(GET_ARGS)) {
			completeArgs();
			return waitForInput(getMessage());
		}
		if (op.equals(GET_VALUES)) {
			completeArgVals();
			return waitForInput(getMessage());
		}
		return null;
	}
	
	/**
	 * Queries Xcli for direction 
	 * @return The direction
	 */
	@Override
	protected String promptForInput() {
		if( sendMessage(PROMPT_FOR_INPUT_COMMAND_INDEX) ){
			return waitForInput(getMessage());
		}
		return null;
	}
	
	/**
	 * Prompt for password from user
	 * @return
	 */
	private String promptForPass() {
		if( sendMessage(PROMPT_FOR_PASSWORD_COMMAND_INDEX) ) {
			setQuestionString("Password: ");
			return waitForInput(getMessage());
		}
		return null;
	}
	
	/**
	 * Sends a closing message to Xcli
	 * @return Success
	 */
	public boolean closeConsole( ) {
		try {
			return sendMessage(EXIT_COMMAND_INDEX);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Queries Xcli to StartCompletion
	 * @return Success
	 */
	@Override
	protected boolean startCompletion() {
		try {
			return sendMessage(START_COMPLITION_COMMAND_INDEX);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Queries Xcli to StopCompletion
	 * @return Success
	 */
	@Override
	protected boolean stopCompletion() {
		try {
			return sendMessage(STOP_COMPLITION_COMMAND_INDEX);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Queries Xcli to StartHistory
	 * @return Success
	 */
	@Override
	protected boolean startHistory() {
		try {
			return sendMessage(START_HISTORY_COMMAND_INDEX);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Queries Xcli to StopHistory
	 * @return Success
	 */
	@Override
	protected boolean stopHistory() {
		try {
			return sendMessage(STOP_HISTORY_COMMAND_INDEX);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
	@Override
	protected String getUser(){
		return askQuestion("User name: ");
	}
	
	@Override
	public String getPass(){
		return promptForPass();
	}
	
	
	@Override
	public String getMachine(){
		return askQuestion("Machine IP/Hostname: ");
	}
	
	public String askQuestion(String question){
		sendMessage(PROMPT_FOR_QUESTION_COMMAND_INDEX);
		setQuestionString(question);
		return waitForInput(getMessage());
	}
	
	@Override
	public void print(String string) {
		// Until both streams are open, output goes to this process's standard out instead of the
		// socket.
		if ( (in != null) && (out != null) ){
			sendMessage(PRINT_COMMAND_INDEX);
			sendMessage(string);
		}
		else{
			System.out.println(string);
		}
	}
	
	@Override
	public void println(String string) {
		print(string+"\n");
	}
	
	@Override
	public int getStringWidth(String string) {
		return string.length();
	}
	
	@Override
	public boolean promptYNQuestion(String string) {
		String ans = askQuestion(string);
		// Only "y" or "Y" count as yes; any other answer counts as no.
		return ans.equals("y")||ans.equals("Y");
	}
	
	@Override
	public void reConnectState() {
		print("Trying to reconnect.");
		log.info("Trying to reconnect.");
		waitingForConnectionToEstablish = true;
		// -1 is passed here as the timeout value.
		callBackAfterTimeout(-1);
	}

	@Override
	protected void eraseChar() {
		print("\b");		
	}
	
	/**
	 * main() function to run the xcliConnect process
	 * @param args for the xcliConnect process
	 */
	public static void main( String args[] ){
		XIVAppender.configureLogger("Xcli","log4j-xcli.lcf");
		new xcliConnect(args);//xcliConnect waits here until completing the job
		//args[0] should be port to connect to
	}
}
