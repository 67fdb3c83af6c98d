/*
 * Finds out which host the client runs on and logs it, checks for a development marker file, finds
 * a shared prefix across a list of strings, and holds shared constants: attribute-name keys for
 * system limits, plus fixed size and hardware counts. Everything is static. load() fills
 * HOST_COMPUTER by calling getHost(), so HOST_COMPUTER stays null until load() has run. getHost()
 * picks how to look up the host by operating system. isDevelopmentTeam() depends only on an
 * environment variable, not on anything load() sets.
 */
package com.obtaren.xcli.state;

import com.obtaren.xcli.XcliConstants;
import com.obtaren.xcli.XcliUtils;
import com.obtaren.xcli.common.XIVProperties;
import com.obtaren.xcli.common.XIVUserHomeDir;
import com.obtaren.xcli.common.util.Util;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * @description: Holds static members about user and host machine. log in
 *               manner, etc
 * 
 */
public class MachineConfiguration {

    private static final String DEVELOPMENT_ENV_VAR = "XIV_DATA_DEVELOPMENT";
    private static final String LOGIN_TXT = "login.txt";

    /**
     * Shared log4j logger; getHost writes its per-address probing at debug level and its lookup
     * failures at error level.
     */
    private static final Logger log = Logger.getLogger(MachineConfiguration.class);
    /**
     * Null until load() runs; after that it holds whatever getHost() returned: a host with its
     * address, the host name alone, or the text Unknown.
     */
    public static String HOST_COMPUTER;
    
    public static String GUI_LATEST_VERSION = "0";
//_______________________________ xml Attributes _______________________________
    
    public static final String MAX_USERS_ATT = "MAX_USERS";
    /**
     * Like the other ATT constants, this is the name of a limit attribute used as a key, not the
     * limit value itself.
     */
    public static final String MAX_LIVE_USERS_ATT = "MAX_LIVE_USER";
    
    //user group, max number of user-groups
    public static final String MAX_USER_GROUPS_ATT = "MAX_USER_GROUPS";
    public static final String MAX_USERS_IN_GROUP_ATT = "MAX_USERS_IN_GROUP";

	public static final String MAX_SUPPORT_CENTERS_ATT = "MAX_SUPPORT_CENTERS";
	
	
//???????????????????????????????  general configuration  ????????????????????????????????????????????????????
	
    public static final String MAX_MANAGEMENT_ATT = "MAX_MGMT_NODES";
    public static final String MAX_INTERFACE_ATT = "MAX_IF_NODES";
    public static final String MAX_GATEWAY_ATT = "MAX_GW_NODES";
    public static final String MAX_CACHE_ATT = "MAX_CACHE_NODES"; 
    
//______________________________ for Disks ______________________________________

    public static final String  MAX_DISKS_NODE_ATT = "MAX_DISKS_PER_NODE"; 
//_______________________________ for cg/ismd ___________________________________
 
    public static final String MAX_CG_ATT = "MAX_CONS_GROUPS";
    public static final String MAX_VOLS_IN_CG_ATT = "MAX_VOLUMES_IN_CG";
    public static final String MAX_MIRROR_ATT = "MAX_MIRRORED_VOLUMES";

//_______________________________ for pools & volume LS ______________________
 
    public static final String MAX_POOL_ATT = "MAX_USER_POOLS";

    public static final String MAX_VOLUMES_ATT = "MAX_USER_VOLUMES";

    
//_______________________________ for host/cluster Lun-Map____________________________

    public static final String MAX_HOST_ATT = "MAX_USER_HOSTS";
    public static final String MAX_CLUSTER_ATT = "MAX_CLUSTERS";
    
    public static final String MAX_LUNS_ATT_P10_0 = "MAX_EXTERNAL_LUNS";
    public static final String MAX_LUNS_ATT_P10_1 = "MAX_EXPOSED_LUNS";
    /**
     * Holds both LUN-limit keys in declaration order: index 0 is the external key and index 1 the
     * exposed key.
     */
    public static final String[] MAX_LUNS_ATT ={MAX_LUNS_ATT_P10_0, MAX_LUNS_ATT_P10_1};
    
    public static final String MAX_MAPS_ATT = "MAX_MAPS";
    
    public static final String MAX_LDAP_SERVERS_ATT = "MAX_LDAP_SERVERS";

    public static final String  MAX_SLICES_ATT = "NUM_SLICES";
	public static final String MAX_GATEWAY_SMTP_ATT ="MAX_GATEWAYS";
	public static final String MAX_GATEWAY_SMS_ATT ="MAX_GATEWAYS";

	public static final String MAX_DESTINATIONS_ATT   = "MAX_EVENT_DESTINATIONS";
	public static final String MAX_DEST_GROUPS_ATT    = "MAX_DEST_GROUPS"; //  for group dests
	public static final String MAX_DESTS_IN_GROUPS_ATT= "MAX_DESTS_IN_GROUP"; 
	public static final String MAX_RULES_ATT          = "MAX_EVENT_RULES";
	public static final String MAX_TARGETS_ATT        = "MAX_REMOTE_TARGETS";
	public static final String MAX_PORTSETS_IN_ATT    = "MAX_INTERFACES_IN_TARGET";
	public static final String MAX_PORTS_IN_ATT       = "MAX_PORTS_IN_INTERFACE";
	
	public static final String MAX_PORTS_ATT       = "MAX_PORTS";
	public static final String MAX_PORTS_IN_T_ATT  = "MAX_PORTS_IN_TARGET";
    public static final String  MAX_IP_INTERFACES_ATT = "MAX_IP_INTERFACES";
	public static final String PARTITION_ATT = "PARTITION_SIZE";
	public static final String MANAGER_ID_ATT = "MANAGER_ID";
	public static final String MANAGEMENT_FIRST_ATT = "MGMT_BEG";
	public static final String INTERFACE_FIRST_ATT = "IF_BEG";
	public static final String GATEWAY_FIRST_ATT = "GW_BEG";
	public static final String CACHE_FIRST_ATT = "CACHE_BEG";
	
	    // Performance classes
    public static final String PERF_CLASS_MAX_IO_RATE_ATT = "PERF_CLASS_MAX_IO_RATE";
    public static final String PERF_CLASS_MAX_BW_RATE_ATT = "PERF_CLASS_MAX_BW_RATE";
    public static final String MAX_PERFORMANCE_CLASSES_ATT = "MAX_PERFORMANCE_CLASSES";

    public static final String MAX_CERTIFICATE_LENGTH = "MAX_CERTIFICATE_LENGTH";
    public static final String MAX_CERTIFICATE_NAME_LENGTH = "MAX_CERTIFICATE_NAME_LENGTH";
    public static final String MAX_CERTIFICATE_SUBJECT_LENGTH = "MAX_CERTIFICATE_SUBJECT_LENGTH";
    public static final String MAX_CERTIFIFICATE_SIGNING_REQUEST_LENGTH = "MAX_CERTIFIFICATE_SIGNING_REQUEST_LENGTH";
    public static final String MAX_SAVED_CERTIFICATES = "MAX_SAVED_CERTIFICATES";
    public static final String MAX_SIGNED_CERTIFICATE_LENGTH = "MAX_SIGNED_CERTIFICATE_LENGTH";

    public static final String MAX_ISCSI_CONNECTIONS_PER_MODULE = "REMOTE_CONNECTIVITY_MAX_ISCSI_PER_GW";
    
	/**
	 * Starts true, so isReloadNeeded reports true before anything else has touched it;
	 * setReloadNeeded takes no argument and can only raise the flag.
	 */
	private static boolean reloadNeeded = true;

    public static boolean isReloadNeeded() {
		return reloadNeeded;
	}


	public static void setReloadNeeded() {
		reloadNeeded = true;
	}


	/**
	 * Must run before HOST_COMPUTER is read; it resolves the host once, stores it, then logs the
	 * last_user property with the home directory, working directory and OS name.
	 */
	public static void load() {
		HOST_COMPUTER = getHost();
		log.info("GUI is running by " + XIVProperties.getInstance().getProperty("last_user")
				+ " from Computer " + HOST_COMPUTER);
		log.info("User home " + XIVUserHomeDir.USER_HOME + " current dir " + XcliConstants.USER_DIR + " OS "
				+ XIVUserHomeDir.OS_NAME);
    }
    
    /**
     * This method return the user machine host and IP Address in the following way if machine can be identified - Host ||
     * Host + IP Address if machine can not be identified - Unknown
     * @return String - (local) host + IP Address || Unknown
     */
    public static String getHost() {
    	

    	// Returned as is when the Windows lookup throws, because the assignment below then never
    	// happens.
    	String host="Unknown";
    	try {
    		if(XIVUserHomeDir.isWindowsOS) {
    		    
			    // InetAddress.toString gives the host name and address joined by a slash, so on
			    // Windows the result already carries the address without any interface scan.
			    host= InetAddress.getLocalHost().toString();
    		    
			    
    		}  else {
    		    // get host Name
    		     host = XIVProperties.getInstance().getEnvironmentVariable("HOSTNAME"); 
    		     // When Util.isEmpty reports the variable empty, localhost is used instead, and
    		     // that text becomes the prefix matched against canonical names below.
    		     if (Util.isEmpty(host))
    		         host = "localhost";
    		         
    		     // get IP address, according to host Name
     		
           	  log.debug("Host Name = " + host);

           	 String canonicalHostName;
              // Scans every address of every interface and returns at the first one whose
              // canonical name starts with the host name. For example, host node1 with canonical
              // name node1.lab gives node1, then OS_DELIMITER, then that address's text. If no
              // address matches, the loops end and the bare host name is returned.
              Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
              while (interfaces.hasMoreElements()) {
                  NetworkInterface nif = (NetworkInterface)interfaces.nextElement();
                  Enumeration addresses = nif.getInetAddresses();
                  while(addresses.hasMoreElements())
                  {
                      InetAddress inetAddress = (InetAddress)addresses.nextElement();
                      log.debug("Inet Address: " + inetAddress.getCanonicalHostName() + ", " + inetAddress.getHostAddress());

                      canonicalHostName = inetAddress.getCanonicalHostName();
                      if  (canonicalHostName.startsWith(host)) {
                          log.debug("Found IP: " + inetAddress.getHostAddress());

                          host += XcliConstants.OS_DELIMITER  + inetAddress.getHostAddress();
                          return host;
                      }
                  }
              }
    		}
    	}
    	catch (UnknownHostException e){
    		// Only getLocalHost in the Windows branch throws this, so host is still Unknown here.
    		log.error("Error getting user IP Address - Windows");
    	}
    	catch (SocketException s){
    		// Thrown by getNetworkInterfaces; host already holds the name taken from HOSTNAME, so
    		// that name is returned without an address.
    		log.error("Error getting user IP Address - Linux");
    	}
    	
	    return host;
    }
    

	/**
	 * True only when login.txt exists in the folder named by XIV_DATA_DEVELOPMENT; the file's
	 * contents are never read.
	 */
	public static boolean isDevelopmentTeam() {
		File file = getDevelopmentTeamFile();
		return file.exists();
	}
	
	private static File getDevelopmentTeamFile() {
		Map<String, String> env = System.getenv();
        String devFolder = env.get(DEVELOPMENT_ENV_VAR);
        // If the variable is unset, get returns null and string concatenation turns it into the
        // text null, so the path checked becomes a relative one starting with null.
        return new File(devFolder + XcliConstants.OS_DELIMITER + LOGIN_TXT);
	}
	
	/**
	 * Starts from the first element and applies XcliUtils.LCP to the running result and each
	 * element in turn, the first element included, so a one-element list is combined with itself
	 * once. An empty list throws IndexOutOfBoundsException from get(0).
	 */
	public static String findLcp(ArrayList<String> strings) {
		String lcp = strings.get(0);
		for(String str : strings) {
			lcp = XcliUtils.LCP(str, lcp);
		}
		
		return lcp;
	}
	

//___________________ values  ___________________________________________________________

    public static final int BLOCK_SIZE = 512;
    /**
     * KILO_BYTE, MEGA_BYTE and GIGA_BYTE are powers of 1000, while the DECIMAL_ pair are powers of
     * two: DECIMAL_MEGA_BYTE is 1,048,576 and DECIMAL_GIGA_BYTE is 1,073,741,824.
     */
    public static final long KILO_BYTE = 1000;
    public static final long MEGA_BYTE = 1000 * 1000;
    public static final long DECIMAL_MEGA_BYTE = 1 << 20;
    /**
     * The shift is done in int arithmetic before widening to long; 1 << 30 still fits, but a shift
     * of 31 would become negative before widening.
     */
    public static final long DECIMAL_GIGA_BYTE = 1 << 30;
    /**
     * The product 1,000,000,000 is computed as int and stays within int range, so it widens to
     * long unchanged; a larger product written this way would overflow first.
     */
    public static final long GIGA_BYTE = 1000 * 1000 * 1000;
    public static final int MAX_NO_RACK_IN_SYSTEM = 4;
    public static final int RPS_PER_R_IN_SYSTEM = 1;
    public static final int CHEWBACCA_PER_R_IN_SYSTEM = 1;
    public static final int SWITCH_PER_R_IN_SYSTEM = 2;
    public static final int MANAFACE_PER_R_IN_SYSTEM = 3; 
    public static final int MANAGEMENT_PER_R_IN_SYSTEM = 3;
    public static final int INTERFACE_PER_R_IN_SYSTEM = 3;
    public static final int CACHE_PER_R_IN_SYSTEM = 8;
    public static final int UPS_PER_R_IN_SYSTEM = 3;
    public static final int MAX_DISKS_NODE_IN_SYSTEM = 12;
    public static final int MAX_FANS_IN_CACHE = 10;
    public static final int MAX_CARDS_IN_CACHE = 5;
    public static final int MAX_SERVICES_IN_CACHE = 3;
    public static final int MAX_PSU_IN_CACHE = 2;
    public static final int MAX_SYSTEMS = 512;
    public static final int MAX_BATTERIES_IN_UPS = 2;
    public static final int MAX_FANS_IN_MANAFACE  = 4;
    public static final int MAX_PS_IN_MANAFACE = 2;
    
    public static final int MODULE_PER_R_IN_SYSTEM = 15;
    public static final int COMPONENT_PER_R_IN_SYSTEM = 17;
    public static final int MAX_SSD_IN_CACHE = 1;
    public static final int NUM_PRIORITIES = 5;

}
