/*
 * Holds the client's settings as one shared Properties object whose own entries mirror
 * xiv-general.properties in a per-user directory, taken from the XIV_HOME environment variable or
 * else the user's XIV home. A second, separate Properties object holds xiv-constants.properties
 * and xiv-version.properties from the install directory. getProperty consults that object first,
 * so the general file cannot override its keys. The first getInstance call runs the whole startup
 * in a fixed order: resolve the directory, set certificate system properties, load the files,
 * create folders, log versions, build the systems list, copy settings into XIVState, write the
 * file back and redirect standard error. Saved login credentials live in a separate, owner-only
 * file.
 */
package com.obtaren.xcli.common;

import com.obtaren.xcli.CredentialsUtils;
import com.obtaren.xcli.XcliConstants;
import com.obtaren.xcli.XcliUtils;
import com.obtaren.xcli.common.logging.LoggingOutputStream;
import com.obtaren.xcli.common.logging.XIVLogMessage;
import com.obtaren.xcli.common.util.JWS.JwsResourcesUtil;
import com.obtaren.xcli.manager.SystemsManager;
import com.obtaren.xcli.state.XIVState;
import com.obtaren.xcli.state.XIVSystems;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class XIVProperties extends Properties
{
	private static final long serialVersionUID = 12L;
	
    protected final Logger log = Logger.getLogger(XIVProperties.class);
    private static XIVProperties m_Instance;
    /**
     * Loaded only from the install directory and never written back; its keys shadow this object's
     * own entries in getProperty.
     */
    private static Properties staticProperties;
    /**
     * Stays null until savePath runs, and also stays null when System.getenv fails.
     */
    private static Map<String, String> envProperties;
    public static Date guiStartingTime;

    private final static String relativePropertiesPath = "properties" + XcliConstants.RESOURCE_DELIMITER;
    public final static String installPropertiesPath = XcliConstants.USER_DIR + XcliConstants.RESOURCE_DELIMITER
            + relativePropertiesPath;
    public final static String userPropertiesPath = XIVUserHomeDir.USER_XIV_HOME + relativePropertiesPath;
    public final static String userLogsPath = XIVUserHomeDir.USER_XIV_HOME + "logs" + XcliConstants.OS_DELIMITER;
    public final static String userDefaultCredentialsPath = userPropertiesPath + "credentials.properties";
	private static String envPropertiesPath = null;
	/**
	 * Directory for xiv-general.properties and the systems file; it is null until the first
	 * getInstance call runs savePath.
	 */
	private static String dynamicPropertiesPath = null;
	private static final String clientPredefinedTrustedCertsPath = installPropertiesPath + "TrustedCerts" + XcliConstants.OS_DELIMITER; 
	private static final String clientTrustedCertsFile = userPropertiesPath + "xivclient.truststore";
	public static final String serverUpgradeKitFilePath = installPropertiesPath + "serverUpgradeKit" + XcliConstants.OS_DELIMITER + "upgradeKit.tar.gz";
	private static final String xcliWelcomeMessageFilePath = userPropertiesPath + "xcli_welcome"; 

	/**
	 * Runs before logging is configured, which is why failures go to printStackTrace instead of
	 * log.
	 */
	private static void savePath()
	{
		// get HOME PATH from environment variable
		try {
			envProperties = System.getenv();
        } catch (Throwable t) {
        	// should ignore this exception.
            // logger should not be used because logger has not been started yet.
        	// Passing on to error stream.
        	t.printStackTrace();
        }
		
        boolean pathFromArgument = false;

	    try {
	    	// If getenv failed, envProperties is null and this line throws; the catch below
	    	// swallows that and leaves envPropertiesPath null. Example: XIV_HOME "/opt/xiv"
	    	// becomes "/opt/xiv" plus OS_DELIMITER.
	    	envPropertiesPath = envProperties.get("XIV_HOME");

		    if(envPropertiesPath != null && !envPropertiesPath.endsWith(XcliConstants.OS_DELIMITER)) {
		    	envPropertiesPath += XcliConstants.OS_DELIMITER;
		    }
		} catch (Exception e) {
			// should ignore this exception.
	    }

		if(!pathFromArgument)
	    {
	    	// Without XIV_HOME the per-user properties directory is used; in either case the
	    	// directory is created if it is missing.
	    	if (envPropertiesPath != null)	{
	    		createDirectoriesIfNeeded(envPropertiesPath);
	    		dynamicPropertiesPath = envPropertiesPath;	
	    	} else {
	    		createDirectoriesIfNeeded(userPropertiesPath);
	    		dynamicPropertiesPath = userPropertiesPath;	
	   		}	        
	    }
	}
	
	private static boolean createDirectoriesIfNeeded(String path) {
		File propertiesPath = new File(path);
		// mkdirs also creates any missing parent directories; the result is true when the
		// directory already existed or was created.
		return propertiesPath.exists() || propertiesPath.mkdirs();
	}
	
    public String getSystemsPath() {
        return dynamicPropertiesPath;
    }
    
    public static String getDemoP10Path() {
        return XcliConstants.USER_DIR + XcliConstants.OS_DELIMITER + "properties" + XcliConstants.OS_DELIMITER + "DemoModeP10" + XcliConstants.OS_DELIMITER;
    }
    
    public String getLogsPath()
    {
        return userLogsPath;
    }

    private static void loadProperties(Properties props, String fileName) {
    	loadProperties(props, installPropertiesPath, fileName);
    }
    
    /**
     * If the file is missing under path, the install-directory copy is read instead. So on a first
     * run xiv-general.properties comes from the install defaults, and store() later writes it to
     * the user directory. A read failure is ignored and leaves props as it was.
     */
    private static void loadProperties(Properties props, String path, String fileName) {
        File propertiesPath = new File(path + fileName);
        if (!propertiesPath.exists()) {
        	path = installPropertiesPath;
        }
        try {
        	JwsResourcesUtil.loadPropertiesByPath(props, path + fileName);
        } catch (IOException ioe) {
        }
        
    }
    
    public static boolean isInitiated() {
    	return m_Instance != null;
    }

    /**
     * Static synchronized, so it shares the class lock with buildSystems and only one thread runs
     * the startup.
     */
    public static synchronized XIVProperties getInstance() {
        if (m_Instance == null) {
        	savePath();
        	setCertManagamentProperties();
            // m_Instance is assigned before setup finishes, so the nested getInstance calls below
            // return this same, partly loaded object instead of recursing; isInitiated is true
            // from here on.
            m_Instance = new XIVProperties();
            
            // Must exist before any getProperty call, because the overridden getProperty reads it
            // unconditionally.
            staticProperties = new Properties();
            
            loadProperties(staticProperties, "xiv-constants.properties");
            
            // Create the Update folder if it doesn't exist
            createDirectoriesIfNeeded(XcliConstants.UPDATE_DIR);
            
            // Create the 'Logs' folder if it doesn't exist
            createDirectoriesIfNeeded(userLogsPath);

            guiStartingTime = new Date();
            String jreVer = " Java Version: " + System.getProperty("java.version") + " from "
                         + System.getProperty("java.vendor");
            m_Instance.log.info(jreVer);
            m_Instance.log.info("Java install dir: " + System.getProperty("java.home")) ;

            //save the gui version (will be saved in the log file)
            loadProperties(staticProperties, "xiv-version.properties");

            // build and version are read from staticProperties, which getProperty checks first.
            String guiBuild = " build " + getInstance().getProperty("build");
            m_Instance.log.info("GUI version: " + getInstance().getProperty("version") + guiBuild +"\n");
            
            // Defaults go in before the file is loaded, so a value in the file replaces them.
            m_Instance.setDefaults();
            
            /** Load the general properties file into our prop object */
            loadProperties(m_Instance, dynamicPropertiesPath, "xiv-general.properties");

            // Depends on dynamicPropertiesPath from savePath; load errors are swallowed inside
            // buildSystems.
            buildSystems(dynamicPropertiesPath, SystemsManager.getInstance().getSystemFile());         
            try
            {
            	// All three assignments share one try. If utilization is missing, parseInt(null)
            	// throws, and the update interval and log folder size keep their previous XIVState
            	// values. A stored utilization of 3 is replaced by 1.
            	XIVState.s_storageIndicator = Integer.parseInt(m_Instance.getProperty("utilization"));
            	if (XIVState.s_storageIndicator == 3) {
            		XIVState.s_storageIndicator = 1;
            	}
            	
            	XIVState.s_checkForUpdatesInterval = Integer.parseInt(m_Instance.getProperty("checkUpdatesInterval"));
            	XIVState.setS_logFolderSize(getValidLogFolderSize(m_Instance.getProperty("logFolderSize", String.valueOf(100))));
            }
            catch (Exception ex)
            {
            	if (XcliUtils.DEBUG_MODE)
                    m_Instance.log.error(new XIVLogMessage("Main", "XIVProperties exception. Couldn't set indicators: " + ex.getMessage()));
            }

            // Writes the merged result back, so after the first run the properties directory holds
            // its own xiv-general.properties with the defaults included.
            m_Instance.store();
            
            // Redirect the error stream to the root logger
            System.setErr(new PrintStream(new LoggingOutputStream(Logger.getRootLogger(), Level.WARN), true));
        }
        return m_Instance;
    }

    
    /**
     * Set needed parameters related to Certificates management  
     */
    public static void setCertManagamentProperties() {
		// set default JRE certificates truststore
		String cacertsPath = System.getProperty("java.home") + XcliConstants.OS_DELIMITER + "lib" + XcliConstants.OS_DELIMITER + "security" + XcliConstants.OS_DELIMITER + "cacerts";
		// flag indicates we should skip certificate trusting phase (not from secure channel)
        System.setProperty("msms_ssl.is_trust_all", "false");
		// Set default JRE trusted certificates truststore file path
        System.setProperty("msms_ssl.global_truststore_path", cacertsPath);
        // Set default JRE trusted certificates truststore file password
        System.setProperty("msms_ssl.global_truststore_password", "changeit");
        // Set private xcli default truststore file path
        System.setProperty("msms_ssl.private_truststore_path", clientTrustedCertsFile);
        // Set private xcli default truststore file password
        System.setProperty("msms_ssl.private_truststor_password", "<TRUSTSTORE_PASSWORD>");
        // Set xcli default predefined trusted certificates location (that should be added to xcli private truststore)
        System.setProperty("msms_ssl.predefined_certificates_folder", clientPredefinedTrustedCertsPath);
	}
    /** 
     * Calculates a valid log folder size according to the given String
     * according to the following logic:
     * If the given string is 'zero' than log folder size restriction not in use.
     * If the given string is not a number, 100 is used.
     * If the given string is less than 100 we use 100, otherwise we use the integer value of the result
     * @param logFolderSize
     * @return valid size
     */
    public static int getValidLogFolderSize(String logFolderSize) {
    	try {
    		// Examples: "50" gives 100, "-5" gives 100, "250" gives 250 and "0" gives 0, while
    		// "abc", " 100" or null give 100 through NumberFormatException.
    		int size = Integer.valueOf(logFolderSize);
    		if (size == 0) return 0;
    		return size < 100 ? 100 : size; // if the size is not zero, 100 is the minimum
    	} catch (NumberFormatException nfe) {
    		return 100; // default value
    	}
	}

	public void buildSystemsFromFile(String fullPath)
    {
        // The file name is empty, so path + fileName in buildSystems is just fullPath.
        buildSystemsFromFile(fullPath, "");
    }
    
    public void buildSystemsFromFile(String path, String fileName)
    {
    	if (XcliUtils.DEBUG_MODE)
            log.debug(new XIVLogMessage("Main", "Going to build systems from file: " + path + fileName));
        // Clearing first makes this a replacement of the known systems; buildSystems alone, as
        // called at startup, does not clear them.
        XIVSystems.getInstance().clear();
        buildSystems(path, fileName);
    }
    
    /**
     * Uses m_Instance.log in its error path; getInstance assigns m_Instance before it calls this
     * method.
     */
    public synchronized static void buildSystems(String path, String fileName) {
        try {
            if (!XIVSystems.getInstance().buildSystemsFromXML(path + fileName))
            {
            }

        } catch (Exception e) {
            if (XcliUtils.DEBUG_MODE)
                m_Instance.log.error(new XIVLogMessage("Main", "Error while loading systems configurations. Please check the integrity of file " + fileName + ".xml."));
        }
    }
    
    private void setDefaults() {
    	// Called by getInstance and reload, each time before the general file is read.
    	m_Instance.setProperty("xcli_welcome_msg_file_path", xcliWelcomeMessageFilePath);
    }

    /** Reads the general properties file again, so that a long-lived process sees it as it is now. */
    public void reload() {
    	// clear() removes only this object's own entries, so staticProperties keeps its values;
    	// the file is read after the defaults, so its values win.
    	clear();
    	setDefaults();
    	loadProperties(this, dynamicPropertiesPath, "xiv-general.properties");
    }

    
    @Override
    public String getProperty(String key) {
    	// Static values win even over setProperty on this object, because they are checked first.
    	String staticProperty = (staticProperties.getProperty(key));
    	if (staticProperty != null) {
    		return staticProperty;
    	}
    	else {
    		return super.getProperty(key);
    	}
    }
    
    @Override
    public String getProperty(String key, String defaultValue) {
    	// Goes through the overridden one-argument getProperty, so the static layer applies here
    	// too.
    	String property = getProperty(key);
    	if (property != null) {
    		return property;
    	}
    	else {
    		return defaultValue;
    	}
    }
    
    /**
     * The technician address that "direct connect" goes to; the property direct_connect_ip
     * points it elsewhere.
     */
    public static String getTechnicianIP() {
        // Calls getInstance, so a first call here runs the full startup sequence.
        return getInstance().getProperty("direct_connect_ip", "203.0.113.250");
    }

    public String getEnvironmentVariable(String name) {
    	// envProperties is only set by savePath during the first getInstance call; the
    	// System.getenv map returns null for an unset name.
    	return envProperties.get(name);
    }

    public void store(String name) {
    	
    	// Before the first getInstance there is nothing loaded, so nothing is written.
    	if (m_Instance != null) {
    		store();
    	}
    }

    public synchronized void store() {
    	if (XcliUtils.DEBUG_MODE)
    		log.debug(new XIVLogMessage("Main", "Going to store properties at " + dynamicPropertiesPath));
        
        if(m_Instance != null)
        {
            // Overwrites the whole file with this object's own entries only; staticProperties is a
            // separate object and is not written. try-with-resources closes the stream even when
            // store fails.
            try (FileOutputStream out = new FileOutputStream(dynamicPropertiesPath + "xiv-general.properties"))
            {
                m_Instance.store(out, "xiv-general.properties");
                if (XcliUtils.DEBUG_MODE)
                    log.debug(new XIVLogMessage("Main", "save properties - done."));
            }
            catch (IOException e)
            {
                if (XcliUtils.DEBUG_MODE)
                    log.error(new XIVLogMessage("Main", "XIVProperties exception. Couldn't save properties: " + e.getMessage()));
            }
        }
    }
    
    public void storeToCache() {
    }


    /**
     * Gets the credentials that are saved to the 'credentials.properties' file.
     * @return the saved credentials, or null if there are none or they can't be read
     */
    public CredentialsUtils.Credentials getCredentials() {
    	// The file is read from disk on every call and nothing is cached; a key absent from the
    	// file gives a null field, and any read error is logged and gives null.
    	File f = new File(userDefaultCredentialsPath);
        if (f.exists()) {
            Properties props = new Properties();
            try {
                props.load(new FileReader(f));
                String user = props.getProperty(CredentialsUtils.Credentials.USERNAME);
                String password = props.getProperty(CredentialsUtils.Credentials.PASSWORD);
                String managerAccessCode = props.getProperty(CredentialsUtils.Credentials.MANAGER_ACCESS_CODE);
                return new CredentialsUtils.Credentials(user, password, managerAccessCode);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                return null;
            }
        }
        return null;
    }

    /**
     * Saves the user name and password to the 'credentials.properties' file.
     * @param user
     * @param pwd
     */
    public void setCredentials(String user, String pwd) throws IOException {
        Properties props = new Properties();
        File f = new File(userDefaultCredentialsPath);
        // On first use the file is created empty, so restrictToOwner below has a file to act on
        // before anything is written.
        if (!f.exists()) {
        	f.createNewFile();
        } else {
        	// If we overwrite an existing credentials file - carry over existing Managed Access Code (if any)
        	CredentialsUtils.Credentials credentials = getCredentials();
        	// The manager access code is carried over because props.store below rewrites the whole
        	// file; any other keys in the file are dropped.
        	if (credentials != null && credentials.getManagerAccessCode() != null) {
        		props.setProperty(CredentialsUtils.Credentials.MANAGER_ACCESS_CODE, credentials.getManagerAccessCode());
        	}
        }
        props.setProperty(CredentialsUtils.Credentials.USERNAME, user);
        props.setProperty(CredentialsUtils.Credentials.PASSWORD, pwd);
        // Permissions are set before the credentials are written into the file.
        restrictToOwner(f);
        props.store(new FileOutputStream(userDefaultCredentialsPath), "");
    }

    /**
     * Limits access to the given file to its owner.
     * @param f
     */
    private static void restrictToOwner(File f) {
        // Order matters: the calls with owner false clear access for everyone, then the calls with
        // owner true grant it back to the owner only; in reverse order nobody could read or write.
        f.setReadable(false, false);
        f.setReadable(true, true);
        f.setWritable(false, false);
        f.setWritable(true, true);
        f.setExecutable(false, false);
    }
}
