/*
 * Keeps an ordered list of system configurations under one group id and layout index. Group
 * equality depends only on the id, while membership checks use SystemConfiguration.equals, and
 * removal falls back to matching by name or first address. updateSysConfGroupIds copies the
 * group's id into every member, so members show a new id only after it is called again following
 * setGroupId or added members.
 */
package com.obtaren.xcli.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SystemGroup {

	private String groupId;
	private int layoutIndex;
	protected List<SystemConfiguration> sysConfigs = new ArrayList<SystemConfiguration>();
	
	public SystemGroup(String groupId, int layoutIndex) {
		super();
		this.groupId = groupId;
		this.layoutIndex = layoutIndex;
	}

	public String getGroupId() {
		return groupId;
	}
	
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	
	public int getLayoutIndex() {
		return layoutIndex;
	}

	public void setLayoutIndex(int layoutIndex) {
		this.layoutIndex = layoutIndex;
	}

	/**
	 * Hash and equality use groupId only; layoutIndex and the members are ignored.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((groupId == null) ? 0 : groupId.hashCode());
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
		SystemGroup other = (SystemGroup) obj;
		if (groupId == null) {
			if (other.groupId != null)
				return false;
		} else if (!groupId.equals(other.groupId))
			return false;
		return true;
	}
	
	/**
	 * Duplicates are not rejected, so the same configuration can be added twice.
	 */
	public boolean addSysConfig(SystemConfiguration sysConfig) {
		boolean add = sysConfigs.add(sysConfig);
		
		return add;
	}
	
	public void addAllSysConfigs(List<SystemConfiguration> sysConfs) {
		for (SystemConfiguration systemConfiguration : sysConfs) {
			addSysConfig(systemConfiguration);
		}
	}
	
	public boolean removeSysConfig(SystemConfiguration sysConfig) {
		boolean remove = sysConfigs.remove(sysConfig);
		
		if(!remove) {
			// Fallback for when no element is equal by name and addresses, for instance after an
			// address was changed.
			remove = removeSysConfig(sysConfig.getFirstIP(), sysConfig.getMachineName());
		}
		
		return remove;
	}
	
	/*this should be used only in case of removing a system from systemGroup, 
	  including the case in which that system is of unknown version 
	  and thus the equals method of SystemConfiguration returns false*/
	private boolean removeSysConfig(String firstIp, String sysName) {
		for (int i = 0; i < sysConfigs.size(); i++) {
			SystemConfiguration systemConfiguration = sysConfigs.get(i);
			// Matches on name or on first address, whichever holds, and removes only the first
			// matching element.
			if(sysName.equals(systemConfiguration.getMachineName()) ||
			   systemConfiguration.getFirstIP().equals(firstIp)) {
				sysConfigs.remove(i);
				return true;
			}
		}
		
		return false;
	}

	@Override
	public String toString() {
		return "SystemGroup " + getGroupId() + " layoutIndex = " + getLayoutIndex();
	}

	public void updateSysConfGroupIds() {
		for (SystemConfiguration sysConf : sysConfigs) {
			sysConf.setGroupId(getGroupId());
		}		
	}

	public boolean contains(SystemConfiguration sysConf) {
		for (SystemConfiguration currentSysConf : sysConfigs) {
			if (currentSysConf.equals(sysConf)) {
				return true;
			}
		}
		return false;
	}

	public List<SystemConfiguration> getSysConfigs() {
		// A read-only view backed by the live list, so later adds and removes show through it.
		return Collections.unmodifiableList(sysConfigs);
	}

	public boolean contains(String sysName) {
		for (SystemConfiguration currentSysConf : sysConfigs) {
			// Compares names only, unlike contains(SystemConfiguration), which also compares
			// addresses.
			if (currentSysConf.getMachineName().equals(sysName)) {
				return true;
			}
		}
		return false;
	}
	
	public int getSysConfigsCount() {
		return sysConfigs.size();
	}

}
