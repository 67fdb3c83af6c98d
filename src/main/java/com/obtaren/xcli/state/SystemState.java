package com.obtaren.xcli.state;

import com.obtaren.xcli.common.logging.XIVLogMessage;

import org.apache.log4j.Logger;

/**
 * A system state representation for the TUI. Holds state/system data for our view, and provides methods
 * for accessing that data.
 * 
 */
public class SystemState {
	
	private static final Logger log = Logger.getLogger( SystemState.class );

    /** Holds static information about the system, such as: IP address, name, telnet port, etc. */
    private final SystemConfiguration sysConfig;
    /** Most recent system version */
    private String systemVersionStr;

    /**
     * Ctor.
     * @param sysConfig Holds static information about the system, such as: IP address, name, telnet port, etc.
     */
    public SystemState( SystemConfiguration sysConfig )
    {
        this.sysConfig = sysConfig;
        // The version is reset before the manager address is updated, so the state is set up even
        // when the address update returns early for an unnamed system.
        resetSystemVersion();
        // Passing 0 keeps the stored active manager, but still checks it against the range 1 to 3
        // and skips managers that have no address.
        updateManagerAddress( 0 );
    }

    /**
     * Retrieves static information about the system, such as: IP address, name, telnet port, etc.
     * @return {@link #sysConfig}
     */
    public SystemConfiguration getSysConfig()
    {
        return sysConfig;
    }

    /**
     * Update the manager address that we should try to connect, it can be either the active manager
     * or the manager after the active manager. The new active manager is then stored.
     * 
     * @param firstManagerAddress negative to start from the first manager, 0 to keep the active manager,
     *                            positive to move to the next manager
     */
    public void updateManagerAddress( int firstManagerAddress )
    {
        // A system with an empty machine name is left untouched, and its active manager is neither
        // read nor stored.
        if ( sysConfig.getMachineName().equals( "" ) )
        {
            return;
        }
        log.debug( new XIVLogMessage( getMachineName(), sysConfig.getMachineName() + ": Set parameter for determining manager address is " + firstManagerAddress ) );

        // Manager numbers run from 1 to 3, while the index passed to getMachineIP starts at 0.
        // That is why the loop below subtracts one.
        int lastManager = 1;

        try
        {
            if ( firstManagerAddress < 0 )
            {
                lastManager = 1;
            }
            else
            {
                if ( firstManagerAddress == 0 )
                {
                    lastManager = sysConfig.getActiveManager();
                }
                else
                {
                    // A positive argument moves on to the next manager. Moving past 3 lands on 4,
                    // which the range check below turns back into 1.
                    lastManager = 1 + sysConfig.getActiveManager();
                }
            }

            // An out-of-range value from the configuration falls back to the first manager. For
            // example, a stored 0 or 4 both become 1.
            if ( ( lastManager < 1 ) || ( lastManager > 3 ) )
            {
                lastManager = 1;
            }

        }
        catch ( Exception e )
        {
            // If reading the active manager throws, lastManager keeps whatever value it had
            // reached, which starts at 1, and the address search goes on from there.
            log.error( new XIVLogMessage( getMachineName(), "lastManager is missing from the properties file for system " + sysConfig.getMachineName() ) );
        }
        try
        {
            String managerAddress;

            // skip managers without an address, wrapping around to the first one
            while ( ( managerAddress = sysConfig.getMachineIP( lastManager - 1 ) ).equals( "" ) )
            {
                // The loop stops at manager 1 even when its address is empty, so it cannot spin
                // forever. In that case manager 1 is still stored as active.
                if ( lastManager == 1 )
                {
                    log.error( new XIVLogMessage( getMachineName(), "Properties file doesn't have the first manager address for system " + sysConfig.getMachineName() ) );
                    break;
                }
                // An empty address at manager 2 leads to 3, then wraps to 1. For example, with
                // addresses only for 1 and 3, starting at 2 ends on 3.
                if ( ++lastManager > 3 )
                {
                    lastManager = 1;
                }
            }

            // The chosen manager is written back and all systems are persisted, so the selection
            // survives the next load. Any exception here is swallowed silently.
            sysConfig.setActiveManager( lastManager );
            XIVSystems.getInstance().storeSystems();
        }
        catch ( Exception e )
        {
        }

    }

    /**
     * Retrieves the system machine name
     */
    public String getMachineName()
    {
    	// from the static system configuration
        return sysConfig.getMachineName();
    }

    /**
     * Get the most recent system version for this system, see for valid values {@link #systemVersionStr}.
     */
    public String getSystemVersion()
    {
        return systemVersionStr;
    }
    

    /**
     * Reset the system version indicating we don't know anything about the system version
     */
    public void resetSystemVersion()
    {
        // "0" means the version is unknown. toString shows it as, for example, "name 0".
        this.systemVersionStr = "0";
    }    

    /**
     * @return <code>true</code> 
     *          if the system is playing,
     *         <code>false</code> otherwise
     */
    public boolean isPlayStatus()
    {
    	// from the static system configuration
        return getSysConfig().isPlayStatus();
    }

    /**
     * Set the monitored property of this system to the new value given
     * @param isMonitored new value of the monitored property
     */
    public void setMonitored( boolean isMonitored )
    {
        getSysConfig().setMonitored( isMonitored );
    }

    /**
     * A String representation of the system, shows it's name and version
     */
    public String toString()
    {
        return getMachineName() + " " + getSystemVersion();
    }

    /**
     * Returns unique id
     */
    public String getUniqueId()
    {
        return getSysConfig().getUniqueId();
    }

    /**
     * Equality and hashing depend only on the configuration, so two states wrapping equal
     * configurations count as the same system.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ( ( sysConfig == null ) ? 0 : sysConfig.hashCode() );
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        if ( this == obj )
        {
            return true;
        }
        if ( obj == null )
        {
            return false;
        }
        if ( getClass() != obj.getClass() )
        {
            return false;
        }
        SystemState other = (SystemState) obj;
        if ( sysConfig == null )
        {
            if ( other.sysConfig != null )
            {
                return false;
            }
        }
        else if ( !sysConfig.equals( other.sysConfig ) )
        {
            return false;
        }
        return true;
    }

}
