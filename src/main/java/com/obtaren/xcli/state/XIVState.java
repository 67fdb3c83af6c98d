package com.obtaren.xcli.state;

/**
 *  Singleton that contains information such as the XCLI password and TOP password.
 *  Also it holds the current system information.
 *  Other pages can write or read from this object using the getInstance() method.
 *  It also contains default values.
 */
public class XIVState
{

    public static final int SHOW_USED = 1;
    public static final int SHOW_SPARE = 3;

    /**
     * Unit not shown here. The default is 100.
     */
    private static int s_logFolderSize = 100;
    public static int s_storageIndicator = SHOW_USED;

    /**
     * Interval is in seconds.
     */
    public static int s_checkForUpdatesInterval = 60; // check for update every <code>s_checkForUpdatesInterval</code> seconds.

    /** previous selected {@link SystemState machine} */
    public static SystemState s_previousSystemState = null;

    /** currently selected {@link SystemState machine} */
    public static SystemState s_currentSystemState = null;

    // user passwords
    public static String s_userPass = null;
    public static String s_userTopPass = null;

    /**
     * Singleton holder pattern
     */
    private static class SingletonHolder
    {
        private static final XIVState INSTANCE = new XIVState();
    }

    /**
     * Return an instance of this class.
     * 
     * @return the singleton instance for this class
     */
    public static XIVState getInstance()
    {
        return SingletonHolder.INSTANCE;
    }

    /** Gets the current selected {@link SystemState system} for this session. */
    public static SystemState getCurrentSystem()
    {
        return s_currentSystemState;
    }

    /** Sets the current system to the new given value */
    public static void setCurrentSystem( SystemState systemState )
    {
        // Every call shifts the old current system into the previous slot, even when the same
        // system is set again.
        s_previousSystemState = s_currentSystemState;
        s_currentSystemState = systemState;
    }
    
    public static void setS_logFolderSize( int s_logFolderSize )
    {
        XIVState.s_logFolderSize = s_logFolderSize;
    }
    
    public static int getS_logFolderSize()
    {
        return s_logFolderSize;
    }
}
