/*
 * Encrypts and decrypts credential strings through the shared CryptoUtil instance. In protection
 * mode it also prompts on the console for a user name and password, validates them and saves both,
 * encrypted, in XIVProperties. The interactive path is makeCredentialsFile: it reads and checks
 * the user, then reads, checks and confirms the password, then calls storeCredentials and ends the
 * process. Validation accepts only 7-bit ASCII, and decode rejects decrypted text that is not
 * ASCII. The console helpers assume System.console() is non-null, which validateInteractive
 * ensures before they run.
 */
package com.obtaren.xcli;

import com.obtaren.xcli.common.XIVProperties;
import com.obtaren.xcli.common.util.CryptoUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;

public class CredentialsUtils
{
	private static List<String> badMac = new LinkedList<String>();
	
	static
	{
		badMac.add(null);
		badMac.add("");
		badMac.add("00-00-00-00-00-00-00-E0");
	}
	
	public static void main(String[] args)
	{
		try
		{
			test("check encryption");
		}
		catch(Exception e)
		{
			
		}
	}

	private static void test(String str)throws Exception
	{
		String coded = encode(str);
		String decoded = decode(coded);
		println(decoded + (decoded != null ? ":(" + decoded.length() + ")" : ""));
	}
	
	/**
	 * Builds the key from the user.name property followed by the host name, so user "ops" on host
	 * "node1" gives the chars of "opsnode1". If the host cannot be resolved, it uses the text
	 * before the first colon of the exception message.
	 */
	public static char[] getKey() throws IOException
	{
		String userName =System.getProperty("user.name");
		StringBuffer result = new StringBuffer(userName);
		
		// append machine name
		String hostName = null;
		try
		{
			hostName = InetAddress.getLocalHost().getHostName();
		}
		catch(UnknownHostException e)
		{
			String[] parts = e.getMessage().split(":");
			hostName = (parts.length > 0 ? parts[0] : "loclhost");
		}

		return result.append(hostName).toString().toCharArray(); 
	}
	
	/**************************************************************************/
	/*                          5.  Decrypting passwords                      */
	/**************************************************************************/
	
	public static String decode(String coded)
	{
		// Null passes through as null, matching encode.
		if(coded == null)
			return null;
		
		try
		{
			// A result counts only if it is one or more chars, all below 128. An empty decryption,
			// any higher char, or any exception from decrypt yields null.
			String decrypted = decrypt(coded);
			
			// validate decrypted content
			if(decrypted.matches("(\\p{ASCII})+"))
				return decrypted;
			
			// invalid content
			return null;
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	private static String decrypt(String encrypted) throws Exception
	{
		CryptoUtil crypto = CryptoUtil.getInstance();
		return crypto.decrypt(encrypted);
	}
	
	private static String encrypt(String plainText) throws Exception
	{
		CryptoUtil crypto = CryptoUtil.getInstance();
		return crypto.encrypt(plainText);
	}
	
	public static String encode(String string)throws Exception
	{
		// Null stays null. Anything else, even an empty string, goes to CryptoUtil, and its
		// exceptions reach the caller.
		return (string == null ? null : encrypt(string));
	}
	// Store encrypted credentials in the local properties
	public static void storeCredentials(
			String user,
			String password) throws Exception
	{
		// Only encrypted text reaches setCredentials, and a failure in either encode call stops
		// before anything is stored.
		password = encode(password);
		user = encode(user);
				
		XIVProperties prop = XIVProperties.getInstance();
		prop.setCredentials(user, password);
	}
	
	/**
	 * Mutable holder for a user name, password and manager access code; the access code is fixed
	 * at construction since it has no setter.
	 */
	public static class Credentials
	{
		public static String USERNAME = "username";
		public static String PASSWORD = "password";
		public static String MANAGER_ACCESS_CODE = "managerAccessCode";
		
		private String userName = null;
		private String password = null;
		private String managerAccessCode = null;
		
		public Credentials(String userName, String password, String managerAccessCode)
		{
			this.userName = userName;
			this.password = password;
			this.managerAccessCode = managerAccessCode;
		}
		
		public String getUserName()
		{
			return userName;
		}
		public void setUserName(String userName)
		{
			this.userName = userName;
		}

		public String getPassword()
		{
			return password;
		}
		public void setPassword(String password)
		{
			this.password = password;
		}

		public String getManagerAccessCode()
		{
			return managerAccessCode;
		}
	}
	
	/**************************************************************************/
	/*                         6.  Protecting password                        */
	/**************************************************************************/
	
	public static boolean isProtectionMode(String[] args)
	{
		// True only when args[0] is exactly "--protect"; null or empty arrays give false.
		return (args != null && (args.length > 0) && 
				(args[0].equals("--protect")));
	}
	
	private static void validateInteractive()
	{
		// The prompts below need a console, so without one the process exits with status 0 after
		// the message.
		if(System.console() == null)
		{
			println("This operation is available only in interactive mode.");
			System.exit(0);
		}
	}
	
	public static void makeCredentialsFile()
	{
		XIVProperties.getInstance();
		
		validateInteractive();
		
		// Both readers keep prompting until their input validates, and they end the process on end
		// of input.
		String user		= readUser();
		String password	= readPassword();
		
		if(user == null || password == null)
			return;
		
		// The process exits with status 0 whether saving succeeded or failed; only the printed
		// message differs.
		try
		{
			storeCredentials(user, password);
			println("Credentials saved locally.");
		}
		catch(Exception e)
		{
			println("Error while saving credentials.");
		}
		
		// exit protection mode
		System.exit(0);
		return;
	}

	private static boolean confirmPassword(String password)
	{
		java.io.Console cons = System.console();
		
		char[] passwd = new char[0];
		// On mismatch the caller restarts from the first password prompt.
		passwd =  cons.readPassword("Confirm password: ");
		
		// 'CTRL+D' pressed
		if(passwd == null)
			System.exit(0);
		
		// compare passwords
		if(new String(passwd).equals(password))
			return true;
		
		println("Confirm password failed, please try again.");
		return false;
	}

	private static String readUser()
	{
		java.io.Console cons = System.console();
		
		String user	= cons.readLine("User name: ");
		
		// 'CTRL+D' pressed
		if(user == null)
			System.exit(0);
		
		// A rejected name prints its reason and prompts again by recursion, adding one stack frame
		// per attempt.
		if (validateUserName(user))
		{
			return user;
		}else
		{
			return readUser();
		}
	}
	
	private static boolean validateUserName(String user)
	{
			if(user.length() == 0)
			{
				println("Empty user name is invalid.");
				return false;
			}

			// Accepts 1 to 63 chars, each below 128, so a 64-char name fails. The blanking in
			// isValidXMLContent hits only the copy made by toCharArray, not the string.
			if (!(isValidXMLContent(user.toCharArray()) && user.length() <= 63))
			{
				println("Invalid user name, Please try again.");
				return false;
			}

		return true;
	}
	
	private static String readPassword()
	{
		java.io.Console cons = System.console();
		
		char[] passwd = new char[0];
		passwd =  cons.readPassword("Password: ");
		
		// 'CTRL+D' pressed
		if(passwd == null)
			System.exit(0);
		
		String pwd = new String(passwd);
		// The password must validate and then match its confirmation; failing either step repeats
		// both prompts.
		if (validatePassword(pwd))
		{
			if (confirmPassword(pwd))
			{
				return pwd;
			}
		}
		
		return readPassword();
	}
	
	
	private static boolean validatePassword(String password)
	{
			if(password.length() == 0)
			{
				println("Empty password is invalid.");
				return false;
			}
			
			if (!isValidPassword(password))
			{
				println("Invalid password, Please try again.");
				return false;
			}

		return true;
	}
	
	private static void println(String string)
	{
		System.out.println(string);
	}
	
	  public static boolean isValidPassword(String passString)
	  {
	    char[] pass = passString.toCharArray();
	    
	    return isValidXMLContent(pass);
	  }

	 
	  // Validates each character and blanks the array as it goes
	  public static boolean isValidXMLContent(char[] pass)
	  {
	    // An empty array is invalid, while the String overload returns true for an empty string.
	    // At the first invalid char it returns false and leaves that char and the rest unblanked.
	    if (pass.length == 0) {
	      return false;
	    }
			for (int i = 0; i < pass.length; i++) {
				if (!isValidXMLContent(pass[i] + "")) {
					return false;
				}
				pass[i] = ' ';
			}
		return true;
	  }

	  private static boolean isValid7BitASCII(char c)
	  {
	    // Values 0 to 127 pass, so 'A' (65) passes and 'é' (233) fails.
	    return c < 128;
	  }

	  private static boolean isValidXMLContent(char c)
	  {
		  return isValid7BitASCII(c);
	  }

	  public static boolean isValidXMLContent(String string)
	  {
	    char[] content = string.toCharArray();
	    for (char c : content) {
	      if (!isValidXMLContent(c)) {
	        return false;
	      }
	    }
	    return true;
	  }

}
