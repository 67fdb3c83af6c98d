/*
 * Works out once, at class load, which operating system the JVM reports. From the user's home
 * folder it then builds the per-user directory where the GUI keeps its files. All values are
 * static constants taken from the os.name and user.home system properties, so they stay fixed
 * while the program runs.
 */
package com.obtaren.xcli.common;

import java.io.File;

public class XIVUserHomeDir
{

    public final static String USER_HOME           = System
                                                           .getProperty("user.home");

    public final static String OS_DELIMITER        = File.separator;

    /**
     * Part of the directory name, so a different value gives a separate per-user folder.
     */
    public final static int	   GUI_VERSION			= 12;

    public final static String	OS_NAME             = System
                                                           .getProperty("os.name");
    public final static boolean isWindowsOS        = OS_NAME
                                                           .startsWith("Windows");
    /**
     * Only an os.name ending in Vista counts here. Any other Windows name, Windows 7 included,
     * takes the Application Data branch below.
     */
    public final static boolean isWindowsVista     = isWindowsOS
                                                           && (OS_NAME
                                                                   .endsWith("Vista"));
    public final static boolean isWin2003          = isWindowsOS
                                                           && (OS_NAME
                                                                   .contains("Windows 2003"));
    public final static boolean isWin7             = isWindowsOS
                                                           && (OS_NAME
                                                                   .contains("Windows 7"));

    public final static boolean isMacOS            = OS_NAME.startsWith("Mac");

    public final static boolean isLinuxOrUnixOS    = !isMacOS && !isWindowsOS;

    /**
     * Always ends with a separator. With home <home> and separator \, Vista gives
     * <home>\AppData\Local\XIV\GUI12\ and other Windows names give <home>\Application
     * Data\XIV\GUI12\. With / on Mac or Linux it is <home>/.xiv/GUI12/.
     */
    public final static String  USER_XIV_HOME       = USER_HOME
                                                           + OS_DELIMITER
                                                           + (isWindowsOS ? ((isWindowsVista ? "AppData"
                                                                   + OS_DELIMITER
                                                                   + "Local"
                                                                   : "Application Data")
                                                                   + OS_DELIMITER + "XIV")
                                                                   : ".xiv")

                                                           + OS_DELIMITER
                                                           + "GUI" + GUI_VERSION
                                                           + OS_DELIMITER;
}
