/*
 * Describes one storage system as the client sees it: its name, its serial, up to three management
 * addresses with their listen ports, proxy settings, which address slot is the active manager, and
 * runtime display flags. setActiveManagerByLastSuccessfulAddress maps an address back to a slot
 * and caches name lookups in dnsToIpMap. equals and hashCode use only the address array and the
 * name, and SystemGroup relies on them when it looks up and removes configurations.
 */
package com.obtaren.xcli.state;

import com.obtaren.xcli.XcliConstants;
import com.obtaren.xcli.common.util.Util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @description: A holder of System Configuration. Represents a Machine with its managements and configurations.
 */
public class SystemConfiguration
{
	
	/* Persistent fields ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~*/
	private String machineName;
	private String machineSerial;
	/**
	 * Always three slots; the constructor fills empty slots with the empty string, not null, and
	 * getMachineIPsCount depends on that.
	 */
	private String[] machineIPs; //Management 1 2 3 
	/**
	 * Maps each configured address string to its resolved address text; a name that failed to
	 * resolve maps to itself, so it is not looked up again.
	 */
	private Map<String, String> dnsToIpMap;
	private int[] listenPorts ;
	private String proxyIP;
	private int proxyPort;
	/**
	 * One-based slot number: 1 means machineIPs[0], matching the i + 1 used when it is set from an
	 * address.
	 */
	private int activeManager;
	private int lastKnownNoRacks;
	private int lastKnownUtilizationPercentage;
	private List<String> targets; // remote targets
	
	/* Runtime fields ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~*/
	private int layoutIndex;
	private boolean isPlayStatus; // use for resume and pause mechanism 
	private boolean isMonitored; // use for show/hide feature (the monitored is the current status; hidden is historical)
	private boolean isNewFromServer;
	
	// Multi SystemGroups (SystemGroupManagers section)
	private HashMap<String, String> groupIdByViewId;
	private String groupId; // for SystemGroup feature
	private String msmsId;
	
	/* CONSTRUCTORS ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~*/
	public SystemConfiguration()
	{
		dnsToIpMap = new HashMap<String, String>();
		this.listenPorts = new int[3];
		this.targets = new ArrayList<String>();
		this.machineIPs = new String[3];
		this.layoutIndex = -1;
		this.groupIdByViewId = new HashMap<String, String>();
		this.machineName = "";
		this.machineSerial = "";
		activeManager=1;
		
		for (int i = 0; i < machineIPs.length; i++)
		{
			machineIPs[i] = "";
			// Each of the three slots gets the same default port, element 1 of
			// XcliConstants.REMOTE_SOCKET_PORT; the loop bound relies on both arrays having length
			// 3.
			listenPorts[i] = XcliConstants.REMOTE_SOCKET_PORT[1];
		}
		
		this.proxyIP = "";
		this.proxyPort = XcliConstants.PROXY_PORT;
		this.lastKnownNoRacks=1;
		this.lastKnownUtilizationPercentage=0;
		this.isPlayStatus=true;
		this.isMonitored = true;
		this.isNewFromServer = false;
	}

	/* PUBLIC METHODS ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~*/
	/**
	 * setters
	 */
	
	public void setMachineName(String machineName)
	{
		this.machineName = machineName;
	}
	public void setMachineSerial(String machineSerial)
	{
		this.machineSerial = machineSerial;
	}
	public void setActiveManager(int activeManager)
	{
		this.activeManager = activeManager;
	}
	public void setMachineIP(int index, String machineIP)
	{
	    // There is no bounds check, so an index outside 0 to 2 throws
	    // ArrayIndexOutOfBoundsException; a null stored here makes getMachineIPsCount throw
	    // NullPointerException when it reaches that slot.
	    this.machineIPs[index] = machineIP;
	}
	
	public void setActiveManagerByLastSuccessfulAddress(String ipAddress)
	{
		// Null or empty input leaves the active manager unchanged.
		if (ipAddress == null || ipAddress.length() == 0) return;
		
		// When the input is a literal IP, each slot is resolved to address text before comparing;
		// otherwise slots are compared as plain strings.
		boolean isIP = Util.isValidIP(ipAddress);
		
		// Slots are checked in order and the first match wins; if none matches, activeManager
		// keeps its previous value.
		for (int i = 0; i < machineIPs.length; i++) {
			if (machineIPs[i] == null || machineIPs[i].isEmpty()) {
				continue;
			}
			if (isIP) {
				try {
					String hostAddress = null;
					// A cached result skips the lookup. For example, if slot index 1 holds a host
					// name that resolves to the given address, the active manager becomes 2.
					if(dnsToIpMap.containsKey(machineIPs[i])) {
						hostAddress = dnsToIpMap.get(machineIPs[i]);
					}
					else {
						InetAddress currIpAddress = InetAddress.getByName(machineIPs[i]);
						hostAddress = currIpAddress.getHostAddress();
						dnsToIpMap.put(machineIPs[i], hostAddress);						
					}
					
					if (hostAddress.equals(ipAddress)) {
						setActiveManager(i + 1);
						return;
					}
					
				} catch (UnknownHostException e) {
					dnsToIpMap.put(machineIPs[i], machineIPs[i]); // so that next time will not have to do it again
				}

			} else if (machineIPs[i].equals(ipAddress)) {
				setActiveManager(i + 1);
				return;
			}
		}
	}

	public void setListenPort(int index, int listenPort)
	{
        listenPorts[index] = listenPort; 
	}
	public void setProxyIP(String proxyIP)
	{
		this.proxyIP = proxyIP;
	}
	public void setProxyPort(int proxyPort)
	{
		this.proxyPort = proxyPort;
	}
	public void setLastKnownNoRacks(int lastKnownNoRacks)
	{
		this.lastKnownNoRacks = lastKnownNoRacks;
	}
	public void setLastKnownUtilizationPercentage(int lastKnownUtilizationPercentage)
	{
		this.lastKnownUtilizationPercentage = lastKnownUtilizationPercentage;
	}
	

	/**
	 * getters
	 */
	
	public String getMachineName()
	{
		return machineName;
	}
	
	public String getMachineSerial()
	{
		return machineSerial; 
	}
   
	public String getMachineIP(int index)
	{
		return machineIPs[index];
	}

	public int getListenPort(int index)
	{
		return listenPorts[index];
	}

	public String [] getMachineIPs()
	{
		// Returns the internal array itself, so writing into it changes this configuration,
		// including its equals and hashCode results.
		return machineIPs;
	}
	
    public String getFirstIP() {
        return machineIPs[0];
    }   

	public int getMachineIPsCount()
	{
		int counter = 0;
        
        // Counts only the leading non-empty slots and stops at the first empty one, so slots a,
        // empty, c give a count of 1.
        for (int i=0;i<machineIPs.length && !machineIPs[i].equals("");i++)
        {
            counter++;
        }
		return counter;
	}
	public String getProxyIP()
	{
		return proxyIP;
	}
	public int getProxyPort()
	{
		return proxyPort;
	}
	public int getActiveManager()
	{
		return activeManager;
	}
	public int getLastKnownNoRacks()
	{
		return lastKnownNoRacks;
	}
	public int getLastKnownUtilizationPercentage()
	{
	    	return lastKnownUtilizationPercentage; 
	}
	
	
	
	/**
	 * Get string for display.
	 */
	@Override
	public String toString()
	{
		// Joins the name, the three addresses and the active manager with commas; with only the
		// first address set it reads name,addr,,,1.
		String toStr = getMachineName();
		
		for (int i = 0; i < 3; i++) {
			toStr += "," + getMachineIP(i);		// Do not hide IPs - have to set to "" when not available 
		}
		
		toStr += "," + getActiveManager();

		return toStr;
	}
	
	
	public void addTarget(String targetName) 
	{
		this.targets.add(targetName);
	}
	
	public List<String> getTargets()
	{
		return this.targets;
	}
	
	public void setLayoutIndex(int layoutIndex) 
	{
		this.layoutIndex = layoutIndex;
	}
	
	public int getLayoutIndex() 
	{
		return this.layoutIndex;
	}
	
	public String getGroupId() {
		return groupId;
	}

	/**
	 * Protected so that SystemGroup, in the same package, can stamp its group id onto members
	 * through updateSysConfGroupIds.
	 */
	protected void setGroupId(String gid) {
		this.groupId = gid;
	}

	public void setPlayStatus(boolean isPlayStatus)
	{
		this.isPlayStatus = isPlayStatus;
	}
	
	public boolean isPlayStatus()
	{
		return this.isPlayStatus;
	}

	public void setMonitored(boolean isMonitored) {
		this.isMonitored = isMonitored;		
	}

	public void setNewFromServer(boolean isNewFromServer)
	{
		this.isNewFromServer = isNewFromServer;
	}
	
	public boolean isNewFromServer()
	{
	    return this.isNewFromServer;
	}

	public String getUniqueId() {
		// Uses msmsId when it is set and falls back to the machine name when it is null.
		return msmsId == null ? getMachineName() : msmsId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same fields as equals, so equal configurations hash alike; changing an address
		// or the name after adding to a hash-based collection changes the hash.
		result = prime * result + Arrays.hashCode(machineIPs);
		result = prime * result + ((machineName == null) ? 0 : machineName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SystemConfiguration other = (SystemConfiguration) obj;
		// Serial, ports, proxy and flags are ignored, so two configurations with the same name and
		// the same three addresses are equal.
		if (!Arrays.equals(machineIPs, other.machineIPs))
			return false;
		if (machineName == null) {
			if (other.machineName != null)
				return false;
		} else if (!machineName.equals(other.machineName))
			return false;
		return true;
	}


}
