package com.obtaren.xcli.state;

import org.apache.log4j.Logger;

/**
 * Associates a thread with a system and tracks whether it is the current system
 */
public class SystemThread
{
	// logger
	private static final Logger log = Logger.getLogger( SystemThread.class );

	/** the system state associated with this thread */
	private SystemState systemState = null;

	/** this system configuration associated with this thread */
	private SystemConfiguration sysConfig = null;

	/** Indicates if this thread belongs to the current system */
	private boolean isCurrentSystem = false;

	/**
	 * @param systemState the system state associated with this thread, and so its configuration
	 */
	public SystemThread( SystemState systemState )
	{
		this.systemState = systemState;
		this.sysConfig = systemState.getSysConfig();
	}

	/**
	 * Change the current system flag to the new value given
	 * @param isCurrentSystem the new value, true if the system becomes active and false if not.
	 */
	public void setCurrentSystem( boolean isCurrentSystem )
	{
		// The flag is cleared locally only. Passing false does not change the global current
		// system in XIVState.
		this.isCurrentSystem = isCurrentSystem;

		if ( isCurrentSystem )
		{
			// Making this system current also moves the old current system into the
			// previous-system slot.
			XIVState.setCurrentSystem( systemState );
		}
	}

	/**
	 * Return the current system flag.
	 * 
	 * @return {@link #isCurrentSystem} 
	 */
	public boolean isCurrentSystem()
	{
		return isCurrentSystem;
	}

	/**
	 * 
	 * @return {@link #sysConfig}
	 */
	public SystemConfiguration getSysConfig()
	{
		return sysConfig;
	}

	/**
	 * @return the system state associated with this thread
	 */
	public SystemState getSystem()
	{
		return systemState;
	}
}
