/*
 * Keeps the list of managed system configurations, along with a list of hidden systems, a list of
 * systems to be shown and the user views, and rebuilds all of them from a systems XML document.
 * Loading goes from buildSystemsFromXML through getXMLDocument, which can fall back to a backup
 * file, into a full rebuild. The rebuild clears all state, reads the systems and the hidden
 * systems, places the first view's top-level systems and groups, drops systems the views never
 * placed, and switches to the default view. The edit methods write the whole state back through
 * storeSystems and getXMLContent, unless writes are turned off with toggleWriteToFile. Names
 * wrapped in "~~~" are kept out of view placement, the shared-IP checks and view serialization.
 */
package com.obtaren.xcli.state;

import com.obtaren.xcli.XcliConstants;
import com.obtaren.xcli.XcliUtils;
import com.obtaren.xcli.common.XIVProperties;
import com.obtaren.xcli.common.XIVUserHomeDir;
import com.obtaren.xcli.common.logging.XIVLogMessage;
import com.obtaren.xcli.common.util.FileUtil;
import com.obtaren.xcli.common.util.Util;
import com.obtaren.xcli.common.xml.XMLParser;
import com.obtaren.xcli.common.xml.XMLParserFactory;
import com.obtaren.xcli.manager.SystemsManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Vector of SystemConfiguration, each represents a managed machine with its connection parameters,
 * together with the hidden systems and the user views.
 */
public class XIVSystems extends Vector<SystemConfiguration> {
  
  /**
   * Element names used when reading and writing the XML. Top-level systems carry their name under
   * "name" and their addresses under management/ip, while references inside a view or group use
   * systemName and ip.
   */
  private static final String SYSTEM = "system";
  private static final String VIEW = "view";
  private static final String LAYOUT_INDEX = "layoutIndex";
  private static final String GROUP_ID = "groupId";
  private static final String GROUP = "group";
  private static final String SYSTEM_NAME = "systemName";
  private static final String SYS_IP = "ip";
  private static final String VIEW_ID = "viewId";
  private static final String STATUS = "status";
  private static final String PLAY = "play";
  private static final String PAUSE = "pause";
  private static final String HIDDEN_SYSTEMS_TAG = "hidden_systems";
  private static final String NEW_SYSTEM_FROM_SERVER = "new_system";
  private static final long serialVersionUID = 12l;
  private static final Logger log = Logger.getLogger(XIVSystems.class);
  public static final int DEFAULT_MAX_ELEMENTS_PER_SCREEN = 12;
  /**
   * This mutable static limit caps top-level systems plus groups per view and systems per group
   * while loading. It also drives the split into auto-created groups. Changing it affects every
   * instance.
   */
  public static int MAX_SYSTEMS_PER_SCREEN = DEFAULT_MAX_ELEMENTS_PER_SCREEN;
  public static int MAX_GROUPS_PER_SCREEN = DEFAULT_MAX_ELEMENTS_PER_SCREEN;
  public static int MAX_SYSTEMS_IN_GROUP = DEFAULT_MAX_ELEMENTS_PER_SCREEN;
  
  /**
   * xmlParser to use
   */
  public static final XMLParser myParser = XMLParserFactory.getXMLParser(1);
  
  /**
   * Holds the document of the last build; it is null when nothing loaded.
   */
  private Object xmlDoc = null;
  private List<UserView> userViews = new ArrayList<UserView>();
  
  // systems that are kept out of the views
  private List<SystemConfiguration> hiddenSystemsList = new LinkedList<SystemConfiguration>();
  /**
   * This class clears the list on every build and reads it for lookups and group collection, but
   * nothing in this class adds to it.
   */
  private List<SystemConfiguration> systemsToBeShownList = new LinkedList<SystemConfiguration>();
  
  /**
   * Set only by switchToView. It is null between the clearing at the start of a build and the
   * final view switch.
   */
  private UserView currentView;
  
  /**
   * Recomputed by updatePortingMode on every view switch.
   */
  boolean portingMode = false;
  /**
   * Set to true when createAndSwitchToDefaultView has to split systems into auto-created groups;
   * nothing in this class resets it.
   */
  boolean shouldShowPortingTip = false;
  
  
  /**
   * When true, storeSystemsToXML returns without writing. toggleWriteToFile sets it to the inverse
   * of its argument.
   */
  private boolean ignoreWriteToFile = false;
  
  /**
   * Cleared by switchToView the first time the default view is shown.
   */
  private boolean shouldShowAutoCreateGroupTip = false;
  public void setShouldShowAutoCreateGroupTip(boolean shouldShowAutoCraeteGroupTip) {
    shouldShowAutoCreateGroupTip = shouldShowAutoCraeteGroupTip;
  }
  
  public boolean shouldShowAutoCraeteGroupTip() {
    return shouldShowAutoCreateGroupTip;
  }
  
  /**
   * whether loading from a file also saves a backup copy of that file
   */
  private boolean shouldCreateBackupFile = false;

  /**
   * Constructor
   */
  public XIVSystems() {
  }

  /**
   * Used only by the singleton holder, so only the shared instance backs up the file it loads.
   * Instances made with the public constructor never do.
   */
  private XIVSystems(boolean createBackupFile) {
    shouldCreateBackupFile = createBackupFile;
  }
  
  /**
   * The holder class is initialised on the first getInstance call, so the shared instance is
   * created lazily and exactly once under the JVM's class-initialisation rules.
   */
  private static class SingletonHolder {
    private static final XIVSystems INSTANCE = new XIVSystems(true);
  }

  public static XIVSystems getInstance() {
    return SingletonHolder.INSTANCE;
  }
  
  public List<UserView> getUserViews() {
    return userViews;
  }
  
  /**
   * Currently getting the first one.
   * 
   * @return the default view..
   */
  public UserView getDefaultUserView() {
    // Throws IndexOutOfBoundsException when no view exists, which is the case until a build has
    // run.
    return userViews.get(0);
  }
  
  /**
   * @return true if the default view has groups or the current view is automatic
   */
  public boolean isAdvancedUser() {
    // Guards the call below, because getDefaultUserView throws on an empty list.
    if (userViews.isEmpty())  {
      return false;
    }
    
    return getDefaultUserView().getGroupCount() > 0 || getCurrentView().isAutomaticView();
  }
  
  /**
   * Checks a system against the systems already in the vector at positions 0 to index-1. The name
   * must be non-blank and not too long. Each non-empty IP slot must be a valid IP or DNS name and
   * must not appear in any of those earlier systems, unless that earlier system is tilde-named.
   * The three slots must also differ from each other when non-empty.
   */
  private boolean systemIntegrityOK(SystemConfiguration oneSystem, int index) {
    if (Util.isNameTooLong(oneSystem.getMachineName()))
      return false;

    if (Util.isEmpty(oneSystem.getMachineName().trim()))
      return false;

    // There are three management IP slots; empty slots are skipped and do not count as duplicates.
    for (int k = 0; k < 3; k++) {
      if (Util.isEmpty(oneSystem.getMachineIP(k)))
        continue;

      if (!Util.isValidIP(oneSystem.getMachineIP(k), true) &&
          !Util.isValidDNS(oneSystem.getMachineIP(k)))
        return false;

      // make sure manager IPs are not duplicated in other systems
      for (int i = 0; i < index; i++) {
        SystemConfiguration oldSystem = this.get(i);
        for (int j = 0; j < 3; j++) {
          if (oldSystem.getMachineIP(j).equals(oneSystem.getMachineIP(k))) {
            // Tilde-named earlier systems may share an IP, so only a clash with a normal system
            // fails the check.
            if (!oldSystem.getMachineName().startsWith("~~~")) {
              return false;
            }
          }
        }
      }
    }

    // the same IP may not appear twice in one system

    if (!Util.isEmpty(oneSystem.getMachineIP(0)) && (oneSystem.getMachineIP(0).equals(oneSystem.getMachineIP(1))))
      return false;

    if (!Util.isEmpty(oneSystem.getMachineIP(0)) && (oneSystem.getMachineIP(0).equals(oneSystem.getMachineIP(2))))
      return false;

    if (!Util.isEmpty(oneSystem.getMachineIP(1)) && (oneSystem.getMachineIP(1).equals(oneSystem.getMachineIP(2))))
      return false;


    return true;
  }

  /*
   * Appends the xml extension to the standard and demo systems file names; other names are returned as is.
   */
  public String getFileName(String fileName) {
	  
    // For example, "/data/xiv-systems" becomes "/data/xiv-systems.xml", while "a.xml" and
    // "xiv-systems.xml" are returned unchanged. Calling it twice therefore gives the same result.
    if (fileName.endsWith("xiv-systems") || fileName.endsWith("xiv-demo-systems")) {      
      return fileName + ".xml";
    }
    return fileName;
  }
  
  
  /**
   * This is appended after the full .xml name, so the backup of xiv-systems.xml is
   * xiv-systems.xml.lastGood.xml.
   */
  private String getBackupFilePostfix() {
    return ".lastGood.xml";
  }
  
  /**
   * Copies the systems file to its backup name with an operating-system copy command. The process
   * is started but never waited for, so the copy can finish after this method returns and its exit
   * status is never seen.
   */
  private void createSystemsFileCopy(String fullPathXML) {
    
    if (XcliUtils.DEBUG_MODE) {
      log.debug(new XIVLogMessage("Main", "Going to save a backup of the systems file ..."));
    }
    // The paths go to the copy as arguments of their own, so spaces in them need no quoting.
    String backupPathXML = getFileName(fullPathXML) + getBackupFilePostfix();
    // On Windows, copy is a cmd.exe builtin, so it runs through "cmd.exe /c". Both /Y and cp -f
    // overwrite an existing backup without prompting.
    String[] osCmd = XIVUserHomeDir.isWindowsOS ? new String[] { "cmd.exe", "/c", "copy", "/Y", fullPathXML, backupPathXML }
        : new String[] { "cp", "-f", fullPathXML, backupPathXML };
    Runtime r = Runtime.getRuntime();
    try {
      if (XcliUtils.DEBUG_MODE) {
        log.debug(new XIVLogMessage("Main",
            "Going to run command: " + String.join(" ", osCmd)));
      }
      // An IOException means only that the process could not be started; a copy that starts and
      // then fails goes unnoticed.
      r.exec(osCmd);
    } catch (IOException e) {
      // ignore...
      if (XcliUtils.DEBUG_MODE) {
        log.warn(new XIVLogMessage("Main", "Couldn't create a copy to the systems xml file: " + fullPathXML));
      }
    }
  }

  /**
   * build system xml..
   *
   *  
   * @param xmlContentOrPath
   * @param isStringIsXMLContent
   */
  public boolean buildSystemsFromXML(String xmlContentOrPath, boolean isStringIsXMLContent) {
    // In the content branch, a null string leaves the document null, so the build creates an empty
    // default view and returns false. This branch never makes a backup and never trims views to
    // the limit.
    if (isStringIsXMLContent) {      
      Object loadedXML = null;
      if (xmlContentOrPath != null) {
        InputStream is = new ByteArrayInputStream(xmlContentOrPath.getBytes());
        loadedXML = myParser.getXMLDoc(is);
      }
      
      return buildSystemsFromXML(loadedXML, null, false);
    } else {
      // Only a main file that loads is backed up: when the last good copy is loaded instead, it is
      // not overwritten by the corrupt file.
      Object loadedXML = getXMLDocument(xmlContentOrPath, false, true);
      // The retry asks getXMLDocument to read the main file once more and then the .lastGood.xml
      // copy. The null path passed on stops that copy from being backed up over itself.
      if (loadedXML == null) {
        return buildSystemsFromXML(getXMLDocument(xmlContentOrPath, true, true), null, true);
      }
      return buildSystemsFromXML(loadedXML, xmlContentOrPath);
    }
  }
  
  public boolean buildSystemsFromXML(String fullPathXML) {
    return buildSystemsFromXML(fullPathXML, false);
  }
  
  public boolean buildSystemsFromXML(Object loadedXML, String fullPathXML) {
    return buildSystemsFromXML(loadedXML, fullPathXML, true);
  }
  
  /**
   * build our system tree (vector, hidden system, views..) from the xml systems file
   * @param fullPathXML
   * @return
   */
  public boolean buildSystemsFromXML(Object loadedXML, String fullPathXML, boolean trimOverLimit) {
    // All state is reset before the document is checked, so a failed load leaves no systems and a
    // single empty default view, and the method returns false.
    clear();
    clearViews();
    hiddenSystemsList.clear();
    systemsToBeShownList.clear();
    currentView = null;
    
    xmlDoc = loadedXML;
    if (xmlDoc == null) {
      createAndSwitchToDefaultView();
      return false;
    }
    
    // Only the shared instance makes backups, and only for a build from a file path, so the copy
    // is of a file that has just parsed.
    if (shouldCreateBackupFile && fullPathXML != null) {
      String fileToBackup = getFileName(fullPathXML);
      createSystemsFileCopy(fileToBackup);
    }
    
    List<?> systems = myParser.getAllRootElements(xmlDoc, XIVSystems.SYSTEM);
   
    
    // we save systems indexes for making sure everybody reside in only one view in the end...
    HashSet<SystemConfiguration> unUsedSystemsInViews = new HashSet<SystemConfiguration>(systems.size());
    extractSystemsDataFromXML(systems, unUsedSystemsInViews, null); // adding all the systems from the xml file..
    
    // pushing hidden systems to hidden systems list
    final List<?> hiddenSystemsData = myParser.getAllRootElements(xmlDoc, HIDDEN_SYSTEMS_TAG);
    if (!Util.isEmpty(hiddenSystemsData)) {
      // Only the first hidden_systems element is read. Hidden systems go to their own list and
      // never enter the vector or the tracking set.
      final List<?> hiddenSystemsDataList = myParser.getAllSonElements(hiddenSystemsData.get(0), XIVSystems.SYSTEM); 
      extractSystemsDataFromXML(hiddenSystemsDataList, null, hiddenSystemsList);
    }
    
    // Only the first views element is used.
    List<?> xmlViews = myParser.getAllRootElements(xmlDoc, "views");  // meanwhile one view..
    if (xmlViews.size() == 0) {
      createAndSwitchToDefaultView();
    } else {
        Object viewsElement = xmlViews.get(0);
        List<?> viewsList = myParser.getAllSonElements(viewsElement, VIEW);
          if (viewsList != null) {
            Iterator<?> iterator = viewsList.iterator();
            while (iterator.hasNext()) {
              Object viewEllement = iterator.next();
              String viewId = myParser.getElementSonValueAtt(viewEllement, VIEW_ID);
              // The replacements work on substrings, so "User View" alone becomes "USER_VIEW",
              // while "User View 2" becomes "USER_VIEW 2".
              viewId = viewId.replace("User View", "USER_VIEW");
              viewId = viewId.replace("View By Your Groups", "USER_VIEW");
              viewId = viewId.replace("View By My Groups", "USER_VIEW");
              
              UserView view = new UserView(viewId);

              List<?> viewSystems = myParser.getAllSonElements(viewEllement, SYSTEM);
              if (viewSystems != null) {
                // Top-level systems are placed before any group, so a system listed both at the
                // top and inside a group stays at the top level.
                parseAndAddSystems(view, viewSystems, unUsedSystemsInViews, trimOverLimit);
              } 
                           
              List<?> groupsElems = myParser.getAllSonElements(viewEllement, GROUP);
              // Top-level systems and groups share one count against MAX_SYSTEMS_PER_SCREEN. With
              // a limit of 12 and 10 top-level systems, only the first 2 distinct groups are kept
              // when trimming.
              int elementsInView = view.getSysConfigsCount();
              
              if (groupsElems != null) {
                  Iterator<?> groupIte = groupsElems.iterator();
                  Set<String> alreadyExistGroups = new HashSet<String>();
                  
                  while (groupIte.hasNext()) {                  
                    Object groupElem = groupIte.next();
                    String groupId = myParser.getElementSonValueAtt(groupElem, GROUP_ID);
                    
                    // If a group id repeats, the first occurrence wins and later ones are skipped.
                    if (alreadyExistGroups.contains(groupId)) {
                      continue;
                    }
                    if (trimOverLimit && elementsInView >= MAX_SYSTEMS_PER_SCREEN) {
                        log.warn("Not adding groupId " + groupId + " because limit (" + MAX_SYSTEMS_PER_SCREEN + ") was reached");
                        continue;
                    }
                    
                    alreadyExistGroups.add(groupId);
                    // A layout index of -1 means none is set, and getXMLContent writes one back
                    // only when it is not -1.
                    SystemGroup group = new SystemGroup(groupId, -1);
                    
                    String layoutIndex = myParser.getElementSonValueAtt(groupElem, LAYOUT_INDEX);
                    if (layoutIndex != null) {                    
                      int iLayoutIndex = -1;
                      try {
                        // A value that is not a number leaves the index at -1.
                        iLayoutIndex = Integer.parseInt(layoutIndex);
                      } catch(Exception e) {              
                      }
                      group.setLayoutIndex(iLayoutIndex);
                    }
                    
                    List<?> groupSystems = myParser.getAllSonElements(groupElem, SYSTEM);
                    if (groupSystems != null) {
                      // Each group is limited on its own by MAX_SYSTEMS_PER_SCREEN inside
                      // parseAndAddSystems.
                      parseAndAddSystems(group, groupSystems, unUsedSystemsInViews, trimOverLimit);
                    }
                    
                    
                    view.addGroup(group);
                    elementsInView++;
                }
              }
              userViews.add(view);
            }
            
            removeAll(unUsedSystemsInViews);    
            
            // only one view is kept
            if (userViews.size() > 1) {
              userViews = userViews.subList(0, 1);
            }
            
            if (userViews.isEmpty()) {
              createAndSwitchToDefaultView();
            } else {
              switchToDefaultView(); // should replace currentView pointer
            }
          } else {
            // With no view list, nothing was pruned, so the default view receives every non-tilde
            // system.
            createAndSwitchToDefaultView();
          }
    }
    
    if (XcliUtils.DEBUG_MODE) {
    }
    return true;
  }

  // reads the systems from the xml elements; they are added to this vector, or to the given hidden list if there is one
  private void extractSystemsDataFromXML(List<?> systems,
      HashSet<SystemConfiguration> unUsedSystemsInViews, List<SystemConfiguration> saveToHiddenList) {
    
    // Each system element becomes a new SystemConfiguration. Elements without a name are skipped
    // with a warning.
    for (int i = 0; i < systems.size(); i++) {
      Object system = systems.get(i);
      String systemName = myParser.getElementSonValueAtt(system, "name");
      if (systemName == null) {
        log.warn("System name is null - problem loading xml...");
      } else {
        if (XcliUtils.DEBUG_MODE) {
          log.debug(new XIVLogMessage("Main", "Configuration System no " + i + " is " + systemName));
        }

        SystemConfiguration oneSystem = new SystemConfiguration();        
        oneSystem.setMachineName(systemName);
        
        String status = myParser.getElementSonValueAtt(system, STATUS);
        // A missing status counts as play; any other value except "play" (ignoring case) pauses
        // the system.
        boolean isPlayStatus = (status == null || status.equalsIgnoreCase(PLAY));
        oneSystem.setPlayStatus(isPlayStatus);
        
        // managments
        List<?> managements = myParser.getAllSonElements(system, "management");
        if (XcliUtils.DEBUG_MODE) {
          log.debug(new XIVLogMessage("Main", "System " + systemName + " has " + managements.size() + " managements"));
        }
        // At most three management elements are read. The port is always set to
        // REMOTE_SOCKET_PORT[1]; the stored port value is never read back.
        for (int j = 0; j < Math.min(managements.size(), 3); j++) {
          oneSystem.setMachineIP(j, myParser.getElementSonValueAtt(managements.get(j), SYS_IP));
          oneSystem.setListenPort(j, XcliConstants.REMOTE_SOCKET_PORT[1]);
        }
        
        // A value here that is not a number makes Integer.parseInt throw NumberFormatException.
        // Nothing in this method catches it, so it propagates out of the build, and the same holds
        // for noRacks, utilizationP and the proxy port.
        oneSystem.setActiveManager(Integer.parseInt(myParser.getElementSonValueAtt(system, "active")));
        oneSystem.setMachineSerial(myParser.getElementSonValueAtt(system, "serial")); 
        // last stuff
        Object lastState = myParser.getFirstChildElement(system, "last");
        if (lastState != null) {
          oneSystem.setLastKnownNoRacks(Integer.parseInt(myParser.getElementSonValueAtt(lastState, "noRacks")));
          oneSystem.setLastKnownUtilizationPercentage(Integer.parseInt(myParser.getElementSonValueAtt(lastState, "utilizationP")));
        }
        
        
        // proxy stuff
        Object useProxy = myParser.getFirstChildElement(system, "proxy");
        if (useProxy != null) {
          oneSystem.setProxyIP(myParser.getElementSonValueAtt(useProxy, SYS_IP));
          oneSystem.setProxyPort(Integer.parseInt(myParser.getElementSonValueAtt(useProxy, "port")));
        }
        
        
        Object targetObj = myParser.getFirstChildElement(system, "targets");
        if (targetObj != null) {
          List<?> targets = myParser.getAllSonElements(targetObj, "target");
          Iterator<?> targetsIt = targets.iterator();
          
          while(targetsIt.hasNext()) {
            Object ite = targetsIt.next();
            // Targets are read from the element's own value attribute, not from a child element as
            // the other fields are.
            oneSystem.addTarget(myParser.getElementAttributeValue(ite, "value"));
          }
        }
        
        
        Object visualDataObj = myParser.getFirstChildElement(system, "visualData");
        if (visualDataObj != null) {
        
          String layoutIndex = myParser.getElementSonValueAtt(visualDataObj, LAYOUT_INDEX);
          if (layoutIndex != null) {                    
            int iLayoutIndex = -1;
            try {
              iLayoutIndex = Integer.parseInt(layoutIndex);
            } catch(Exception e) {              
            }
            oneSystem.setLayoutIndex(iLayoutIndex);
          }

          String groupId = myParser.getElementSonValueAtt(visualDataObj, "groupId");
          oneSystem.setGroupId(groupId);
        }
      
        String isNew = myParser.getElementSonValueAtt(system, NEW_SYSTEM_FROM_SERVER);
        // A missing new_system value counts as false.
        oneSystem.setNewFromServer(isNew == null ? false : Boolean.parseBoolean(isNew));
        
        boolean systemIntegrityOK = false;
        try {
          // size() is the number of systems added so far, so the check compares against all of
          // them. Any exception from the check is logged and leaves the flag false.
          systemIntegrityOK = systemIntegrityOK(oneSystem, size());
        } catch(Exception e) {
          log.error(e);
        }
        
        if (saveToHiddenList == null) {
          add(oneSystem);
          if (!systemName.startsWith("~~~")) {
            unUsedSystemsInViews.add(oneSystem);
          }
        } else {
          String groupId = myParser.getElementSonValueAtt(system, GROUP_ID);  
          // The writer stores a null group as "", and this maps "" back to null, so the value
          // survives a save and reload.
          oneSystem.setGroupId(Util.isEmpty(groupId) ? null : groupId);
          saveToHiddenList.add(oneSystem);
        }
      }
    }
  }
  
  /**
   * parse xml systems data and add to group or view
   * @param groupOrView
   * @param elementSystems
   * @param unUsedSystemsInViews
   * @param trimOverLimit
   */
  private void parseAndAddSystems(SystemGroup groupOrView, List<?> elementSystems,
      HashSet<SystemConfiguration> unUsedSystemsInViews, boolean trimOverLimit) {
    
    // Each reference is resolved with getSystem using its first IP and name. Tilde-named
    // references, references that match no system, and systems already placed in another container
    // are skipped.
    Iterator<?> systemsIt = elementSystems.iterator();
    Set<SystemConfiguration> alreadyAddedSysConfigs = new HashSet<SystemConfiguration>();
    
    while (systemsIt.hasNext()) { // add systems elements        
       Object systemElem = systemsIt.next();
       String sysName = myParser.getElementSonValueAtt(systemElem, SYSTEM_NAME);
       
       if (sysName.startsWith("~~~")) {
         continue;
       }
       String sysFirstIp = myParser.getElementSonValueAtt(systemElem, SYS_IP);
       
       SystemConfiguration sysConf = getSystem(sysFirstIp, sysName);
       if (sysConf == null)
         continue;
       
       // The tracking set shrinks only at the end of this method, so a repeat within the same list
       // passes this check. The alreadyAddedSysConfigs check below catches it.
       if (!unUsedSystemsInViews.contains(sysConf)) {
         log.info("Building xivSystems: Skipping duplicate system " + sysName);
         continue; // duplicate
       }
       
       // layout index
       String sysLayoutIndex = myParser.getElementSonValueAtt(systemElem, LAYOUT_INDEX);
        
       // The layout index is applied before the limit check, so a system dropped for being over
       // the limit still gets its index updated.
       if (sysLayoutIndex != null) {               
         int iLayoutIndex = -1;
         try{
           iLayoutIndex = Integer.parseInt(sysLayoutIndex);
         } catch(Exception e) {              
         }
         sysConf.setLayoutIndex(iLayoutIndex);
       }
       
       if (!alreadyAddedSysConfigs.contains(sysConf)) {
         // The limit counts the systems already in this group or view; for a view, this happens
         // before any groups are added.
         if (trimOverLimit && groupOrView.getSysConfigsCount() >= MAX_SYSTEMS_PER_SCREEN) {
           log.warn("Not adding system " + sysConf.getMachineName() + " because limit (" + MAX_SYSTEMS_PER_SCREEN + ") was reached");
           continue;
         }
         
         groupOrView.addSysConfig(sysConf);
         alreadyAddedSysConfigs.add(sysConf);
       }
    }
    
    // removing all added systems from the unused set
    unUsedSystemsInViews.removeAll(alreadyAddedSysConfigs);
  }

  /**
   * Builds the single default view from the non-tilde systems. Up to MAX_SYSTEMS_PER_SCREEN of
   * them go straight to the top level; past that they are split into auto-created groups. For
   * example, with a limit of 12 and 30 systems: 2 groups, 10 systems at the top, then groups of 11
   * and 9.
   */
  private void createAndSwitchToDefaultView() {
    UserView groupsView = new UserView("USER_VIEW");
    
    addView(groupsView);
    // there is no stored view, so all the valid systems are added to it
    List<SystemConfiguration> sysConfs = getValidSysConfs();
    if (sysConfs.size() <= MAX_SYSTEMS_PER_SCREEN) {
      groupsView.addAllSysConfigs(sysConfs);
    } else {
      int sysCount = sysConfs.size();
      
      // At most the limit squared can be placed, which is 144 for a limit of 12, and systems past
      // that are left out of the view.
      if (sysCount > MAX_SYSTEMS_PER_SCREEN * MAX_SYSTEMS_PER_SCREEN) {
        sysCount = MAX_SYSTEMS_PER_SCREEN * MAX_SYSTEMS_PER_SCREEN;
      }
      
      int gropusToCreate = 1;
      // Finds the smallest group count g for which the (limit - g) top-level slots plus g full
      // groups can hold every system. With a limit of 12 and 30 systems, 23 < 30 moves g to 2, and
      // 34 < 30 stops the loop.
      while (MAX_SYSTEMS_PER_SCREEN-gropusToCreate + gropusToCreate * MAX_SYSTEMS_PER_SCREEN < sysCount) {
        gropusToCreate++;
      }
      
      int systemsInTopLevel = MAX_SYSTEMS_PER_SCREEN - gropusToCreate;
      
      // top level systems
      if (systemsInTopLevel > 0) {
        List<SystemConfiguration> viewSysConfs = sysConfs.subList(0, systemsInTopLevel);
        groupsView.addAllSysConfigs(viewSysConfs);
      }
      
      // groups
      int avgSystemsPerGrp = ((sysCount - systemsInTopLevel) / gropusToCreate) + 1;
  
      if (avgSystemsPerGrp > MAX_SYSTEMS_PER_SCREEN) {
        avgSystemsPerGrp = MAX_SYSTEMS_PER_SCREEN;
      }
      
      int systemsAdded = systemsInTopLevel;
      
      for (int gID = 0; gID < gropusToCreate; gID++) {
        SystemGroup group = new SystemGroup(String.format("Auto-Created-Group-%d",gID+1), -1);
        List<SystemConfiguration> groupList;
        
        if (gID == gropusToCreate-1) { // last one
          groupList = sysConfs.subList(systemsAdded, sysCount);
        } else {
          groupList = sysConfs.subList(systemsAdded, systemsAdded+avgSystemsPerGrp);
          systemsAdded += avgSystemsPerGrp;
        }
        
        group.addAllSysConfigs(groupList);      
        groupsView.addGroup(group);
      }
      
      // Set only on the grouping path.
      shouldShowPortingTip = true;
    }
    
    // The switch also updates the systems' group ids and the porting mode.
    switchToView(groupsView);    
  }

  /**
   * Returns the systems whose names do not start with "~~~", in vector order.
   */
  private List<SystemConfiguration> getValidSysConfs() {
    ArrayList<SystemConfiguration> list = new ArrayList<SystemConfiguration>();
    
    for (int sysConfIndex = 0; sysConfIndex < size(); sysConfIndex++) {
      SystemConfiguration sysConf = get(sysConfIndex);
      if (!sysConf.getMachineName().startsWith("~~~")) {
        list.add(sysConf);
      }
    }
    
    return list;
  }

  private void addView(UserView groupsView) {
    userViews.add(groupsView);
    
  }

  private void clearViews() {
    userViews.clear();
  }

  /**
   * Allows the caller to send boolean flag for loading backup
   * @param fullPathXML
   * @param loadBackup
   * @param validateFileName
   * @return the loaded document, or null
   */
  public Object getXMLDocument(String fullPathXML, boolean loadBackup, boolean validateFileName) {    
    Object loadedXML = null;
    
    String fileName = validateFileName ? getFileName(fullPathXML) : fullPathXML;
    
    if (XcliUtils.DEBUG_MODE) {
    }
    try {      
      loadedXML = myParser.getXMLDoc(fileName, true);
    } catch(Exception e) {      
      if (XcliUtils.DEBUG_MODE) {
        log.error(new XIVLogMessage("Main", "Couldn't load systems file: " + fileName + ". Error: " + e.getMessage()));
      }
    }
    
    if ((loadedXML == null) && loadBackup) {
      if (XcliUtils.DEBUG_MODE) {
        log.info(new XIVLogMessage("Main", "Going to build systems from backup XML file: " + (fileName + getBackupFilePostfix())));
      }
      try {
        loadedXML = myParser.getXMLDoc(fileName + getBackupFilePostfix(), false);
      } catch(Exception e) {
        if (XcliUtils.DEBUG_MODE) {
          log.error(new XIVLogMessage("Main", "Couldn't load backup systems file: " + (fileName + getBackupFilePostfix()) + ". Error: "+ e.getMessage()));
        }
      }
    }
    
    return loadedXML;
  }
    
  public String removeTildas(String systemName) {
    // A name is stripped only when wrapped at both ends: "~~~lab1~~~" becomes "lab1", while
    // "~~~lab1" is returned unchanged.
    if (systemName.startsWith("~~~") && systemName.endsWith("~~~")) {
      return systemName.substring("~~~".length(), systemName.length()-"~~~".length());
    }
    
    return systemName;
  }

  /**
   * Print out to std out the systems we now know about
   */
  public void printSystems() {
    // The name column is at least 8 wide, or the longest displayed name plus 2. For example,
    // "~~~storage01~~~" is shown as "storage01", which makes the column 11 wide.
    int nameColumnWidth = 8;
    for (int i = 0; i < size(); i++) {
      SystemConfiguration oneSystem = getSystem(i);
      if (removeTildas(oneSystem.getMachineName()).length()+2 > nameColumnWidth) {
        nameColumnWidth = removeTildas(oneSystem.getMachineName()).length()+2;
      }
    }
    
    System.out.println(Util.addFollowingChar("System", nameColumnWidth, " ") + "Managements IPs");
    for (int i = 0; i < size(); i++) {
      SystemConfiguration oneSystem = getSystem(i);
      String systems = "";
      
      for (int j = 0; j < 3; j++) {
        String machineIP = oneSystem.getMachineIP(j);
      
        // Empty IP slots are left out, and the trailing ", " is cut off after the loop.
        if (machineIP.length() > 0) {
          systems += machineIP + ", ";
        }
      }
      if (systems.length() > 0) {
        systems = systems.substring(0, systems.length()-2);
      }
      System.out.println(Util.addFollowingChar(removeTildas(oneSystem.getMachineName()), nameColumnWidth, " ") + systems);
    }
  }
  
  public boolean updateSystemActiveManager(String systemName, int activeManager) {     
    // Looks up by name only, and the system must exist. The change is saved to the default systems
    // file, and the method always returns true.
    this.getSystem(null, systemName).setActiveManager(activeManager);
    storeSystems();
    return true;
  }

  /**
   * add a machine to the configuration
   * 
   * @param machine
   *          machine name
   * @param managerIPs
   *          manager IPs
   * @param proxyIP
   *          proxy IP
   * @param fileName
   *          file to store to, or null for the default one
   * @return boolean if success
   */
  public boolean addSystem(String machine, Vector<?> managerIPs, String proxyIP, String fileName) {
    // checking to see if ip is used
    String firstIp = (managerIPs != null && managerIPs.size() > 0) ? (String)managerIPs.get(0) : null;
    // A tilde-named system is looked up by name alone. getSystem also matches the wrapped and
    // unwrapped forms, so "x" and "~~~x~~~" count as the same system.
    if (machine != null && machine.startsWith("~~~")) {
      firstIp = null;
    }
    
    SystemConfiguration oneSystem = getSystem(firstIp, removeTildas(machine));
    
    // If a match is found, nothing is added or saved.
    if (oneSystem != null)  {
      return false;
    }

    oneSystem = new SystemConfiguration();
    
    oneSystem.setMachineName(machine);
    // managerIPs must be non-null here, even though the first-IP line above allows null.
    for (int i = 0; i < managerIPs.size(); i++) {
      oneSystem.setMachineIP(i, (String) managerIPs.get(i));
    }

    oneSystem.setProxyIP(proxyIP);
    this.add(oneSystem);
    // A null fileName saves to the default systems file.
    storeSystems(fileName);
    
    return true;
  }
  
  public boolean deleteSystem(String firstIp, String machine, String fileName) {
    // When no system matches, the method returns false and does not save.
    int systemIndex = this.getSystemIndex(firstIp, machine);
    if (systemIndex < 0)
      return false;
    
    return deleteSystem(systemIndex, fileName);
  }
  
  /**
   * delete system (by all keys) in a loop until not exist anymore
   * @param machine
   */
  public boolean deleteSystemUntilNotExist(String firstIp, String machine) { 
    // Every system matching the IP or the name is removed, and each removal saves the file. The
    // result is true if at least one system was deleted.
    int systemIndex = this.getSystemIndex(firstIp, machine);
    boolean deleted = false;
    while (systemIndex >= 0) {
      deleted = deleteSystem(systemIndex, null);
      systemIndex = this.getSystemIndex(firstIp, machine);
    }
    
    return deleted;
  }  

  public boolean deleteSystem(int systemIndex) {
    return deleteSystem(systemIndex, null);
  }

  /**
   * delete system by system index
   * @param systemIndex
   */
  public boolean deleteSystem(int systemIndex, String fileName) {
    // Each user view's removeSysConfig is called before the entry leaves the vector, and then the
    // whole state is saved.
    SystemConfiguration sysConf = get(systemIndex);
    for (UserView view : userViews) {
      view.removeSysConfig(sysConf);
    }
    
    this.remove(systemIndex);
    storeSystems(fileName);
    
    return true;
  }
  
  public boolean isSystemHidden(String firstIp, String systemName) {
    return getHiddenSystem(firstIp, systemName) != null;
  }
  
  public boolean isSystemWaitingToBeShown(String firstIp, String systemName) {
    for (SystemConfiguration oneSystem : systemsToBeShownList) {
      // A match on either the first IP or the name counts.
      if (oneSystem.getFirstIP().equals(firstIp) || oneSystem.getMachineName().equals(systemName)) {
        return true;
      }
    }
    return false;
  }
  
  public Set<SystemConfiguration> getHiddenSystems(String groupId) {
    Set<SystemConfiguration> hiddenSystemsInGroup = new HashSet<SystemConfiguration>();
    
    for (SystemConfiguration oneSystem : hiddenSystemsList) {
      String currentGroupId = oneSystem.getGroupId();
      // A null groupId returns the hidden systems that belong to no group.
      if (currentGroupId == null) {
        if (groupId == null) {
          hiddenSystemsInGroup.add(oneSystem);
        }
      } else if (currentGroupId.equals(groupId)) {
        hiddenSystemsInGroup.add(oneSystem);
      }
    }
    
    return hiddenSystemsInGroup;
  }
  
  public SystemConfiguration getHiddenSystem(String firstIp, String systemName) {
    for (SystemConfiguration oneSystem : hiddenSystemsList) {
      if (oneSystem.getFirstIP().equals(firstIp) || oneSystem.getMachineName().equals(systemName)) {
        return oneSystem;
      }
    }
    return null;
  }

  /**
   * Only hidden systems are checked for the new-from-server flag.
   */
  public List<SystemConfiguration> getNewSystemsFromServerList() { 
    
    LinkedList<SystemConfiguration> newSystems = new LinkedList<SystemConfiguration>();
    for (SystemConfiguration hiddenSys : hiddenSystemsList) {      
      if (hiddenSys.isNewFromServer()) {
        newSystems.add(hiddenSys);
      }
    }
       
    return newSystems;
  }
  
  public List<SystemConfiguration> getHiddenSystemsList() {
    // Both getters return copies, so changes made by callers do not reach the internal lists.
    return new LinkedList<SystemConfiguration>(hiddenSystemsList);
  }
  
  public List<SystemConfiguration> getSystemsToBeShownList() {
    return new LinkedList<SystemConfiguration>(systemsToBeShownList);
  }
  
  /**
   * Collects the distinct non-null group ids from the hidden list and the to-be-shown list.
   */
  public Set<String> getGroupsContainingHiddenSystems() {
    Set<String> groups = new HashSet<String>();
    
    for (SystemConfiguration hidden : hiddenSystemsList) {
      if (hidden.getGroupId() != null){
        groups.add(hidden.getGroupId());
      }
    }
    
    for (SystemConfiguration hidden : systemsToBeShownList) {
      if (hidden.getGroupId() != null){
        groups.add(hidden.getGroupId());
      }
    }
    
    return groups;
  }
  
  public void setHiddenSystemGroupId(String firstIp, String systemName, String groupId) {
    SystemConfiguration hiddenConf = getHiddenSystem(firstIp, systemName);
    // If the system is unknown, nothing changes and nothing is written.
    if (hiddenConf != null) {
      hiddenConf.setGroupId(groupId);
      storeSystems();
    }
  }
  
  public synchronized void storeSystems() {
    storeSystems(null);
  }

  public synchronized void storeSystems(String fullFileName) {
    // A null name builds the default path by joining the systems path and the file name from
    // SystemsManager. storeSystemsToXML then adds ".xml" when needed.
    if (fullFileName == null) {
      storeSystemsToXML(XIVProperties.getInstance().getSystemsPath() + 
          SystemsManager.getInstance().getSystemFile());
    } else {
      storeSystemsToXML(fullFileName);
    }
  }

  /**
   * Store the systems we know about in XML file
   */
  public synchronized void storeSystemsToXML(String fullPathXML) {
    if (ignoreWriteToFile) {
      return;
    }
    
    if (XcliUtils.DEBUG_MODE) {
    	log.info(new XIVLogMessage("Main", "Going to store systems to XML file: " + getFileName(fullPathXML))); 
    }

    StringBuffer xmlContent = getXMLContent();
    // A failed save prints a message to standard output and does not throw.
    if (!FileUtil.saveFile(getFileName(fullPathXML), xmlContent.toString(), false)) {
      System.out.println("Couldn't save the systems file: " + getFileName(fullPathXML));
    }
  }
  
  public StringBuffer getXMLContent() {
    return getXMLContent(false);
  }
  
  /**
   * Writes all systems, then the hidden_systems block, then the default view unless onlySystems is
   * set. References in the view carry only the name and first IP that parseAndAddSystems resolves
   * on load.
   */
  public StringBuffer getXMLContent(boolean onlySystems) {

    StringBuffer xmlContent = new StringBuffer();
    
    xmlContent.append("<systems>\n");
    
    // Counts the systems whose names do not contain "~~~", for comparison with the number placed
    // in the view.
    int viewableSystems = 0;
    for (int i = 0; i < size(); i++) {
      SystemConfiguration oneSystem = getSystem(i);
      viewableSystems += insertOneSystemDataToXML(xmlContent, oneSystem, false);
    }
    
    xmlContent.append("<" + HIDDEN_SYSTEMS_TAG + ">\n");
    for (SystemConfiguration oneSystem : hiddenSystemsList) {
      insertOneSystemDataToXML(xmlContent, oneSystem, true);
    }
    xmlContent.append("</" + HIDDEN_SYSTEMS_TAG + ">\n");
    
    
    if (!onlySystems) {
      xmlContent.append("<views>\n");
  
        // Requires at least one view, which means a build must have run.
        UserView userView = getDefaultUserView();
        
        int systemsWithLocation = 0;
        xmlContent.append("<view>");
        xmlContent.append("<viewId value=\"" + userView.getViewId() + "\"/>\n");
        List<SystemConfiguration> viewSysConfs = userView.getSysConfigs();
        appendSystemsWithNoDuplicates(xmlContent, viewSysConfs, "  ");
        
        // This counts list sizes, including entries that appendSystemsWithNoDuplicates and
        // appendSystem leave out.
        systemsWithLocation += viewSysConfs.size();
        List<SystemGroup> groups  = userView.getGroups();
        for (SystemGroup sysGroup : groups) {
          xmlContent.append("\n  <group>");
          
          xmlContent.append("<groupId value=\"" + sysGroup.getGroupId() + "\"/>\n");
          if (sysGroup.getLayoutIndex() != -1) {
            xmlContent.append("<layoutIndex value=\"" + sysGroup.getLayoutIndex() + "\"/>\n");
          }
          
          List<SystemConfiguration> sysConfigs = sysGroup.getSysConfigs();
          systemsWithLocation += sysConfigs.size();
          
          appendSystemsWithNoDuplicates(xmlContent, sysConfigs, "    ");
          
          xmlContent.append("  </group>\n");
        }
        
        xmlContent.append("</view>\n");
    
      
      xmlContent.append("</views>\n");
    
      
      
      
      try {
        // A mismatch is only logged, and the content is returned anyway. For example, 5 viewable
        // systems with 4 placed logs "5 systems were added but only 4 have groups".
        if (systemsWithLocation != viewableSystems) {
          log.warn(new XIVLogMessage("Main", "Error: " + viewableSystems + " systems were added but only " + systemsWithLocation + " have groups." ));
        }
      } catch (Exception e) {
        log.warn(new XIVLogMessage("Main", "Error dumping bad systems/groups state"));
      }
    }
    
    xmlContent.append("</systems>");
    
    return xmlContent;
  }
  
  /**
   * Returns 1 when the name does not contain "~~~" and 0 otherwise; this test uses contains, while
   * most checks elsewhere use startsWith.
   */
  private int insertOneSystemDataToXML(StringBuffer xmlContent, SystemConfiguration oneSystem, boolean isHidden) {
    xmlContent.append("<system>");
    xmlContent.append("<name value=\"" + oneSystem.getMachineName() + "\"/>");
    
    int viewableSystem = 0;
    if (!oneSystem.getMachineName().contains("~~~")) {
      viewableSystem++; // counts systems that should be placed in a view
    }
    
    xmlContent.append("<status value=\"" + (oneSystem.isPlayStatus() ? PLAY : PAUSE) + "\"/>");
    
    // Writes one management element per IP, numbered from 1, together with that slot's listen
    // port.
    for (int j = 0; j < oneSystem.getMachineIPsCount(); j++) {
      xmlContent.append("<management id=\"" + (j + 1) + "\">");
      xmlContent.append("<ip value=\"" + oneSystem.getMachineIP(j) + "\"/>");
      xmlContent.append("<port value=\"" + oneSystem.getListenPort(j)+ "\"/>");
      xmlContent.append("</management>");
    }
    
    xmlContent.append("<active value=\"" + oneSystem.getActiveManager() + "\"/>");
    xmlContent.append("<serial value=\"" + oneSystem.getMachineSerial() + "\"/>");
    
    xmlContent.append("<last>");
    xmlContent.append("<noRacks value=\"" + oneSystem.getLastKnownNoRacks() + "\"/>");
    xmlContent.append("<utilizationP value=\"" + oneSystem.getLastKnownUtilizationPercentage() + "\"/>");
    xmlContent.append("</last>");
    
    String proxy = oneSystem.getProxyIP();
    
    // A proxy block is written only for a non-empty proxy IP, and getProxyIP must not return null.
    if (proxy.length() > 0) {
      xmlContent.append("<proxy>");
        xmlContent.append("<ip value=\"" + oneSystem.getProxyIP() + "\"/>");
        xmlContent.append("<port value=\"" + oneSystem.getProxyPort() + "\"/>");
      xmlContent.append("</proxy>");
    }
    
    List<String> targets = oneSystem.getTargets();
    if (targets != null && targets.size() > 0) {
      xmlContent.append("<targets>");
      for (String target : targets) {
        xmlContent.append("<target value=\"" + target + "\"/>");
      }
      xmlContent.append("</targets>");
    }
    
    
    
    // The visualData block is written only when a layout index is set. It holds no groupId; only
    // hidden systems get one, as a direct child below.
    if (oneSystem.getLayoutIndex() != -1) {
      xmlContent.append("<visualData>");
      
      if (oneSystem.getLayoutIndex() != -1) {
        xmlContent.append("<layoutIndex value=\"" + Integer.toString(oneSystem.getLayoutIndex()) + "\"/>");
      }
      
      xmlContent.append("</visualData>");
    }
    
    String isNew = oneSystem.isNewFromServer() ? "true" : "false"; 
    xmlContent.append("<new_system value=\"" + isNew + "\"/>");
    
    if (isHidden) {
      // Only hidden systems store a group id, and a null id is written as "" so that the reader
      // can restore it as null.
      String groupId = (oneSystem.getGroupId() == null) ? "" : oneSystem.getGroupId(); // no nulls allowed in the xml..
      xmlContent.append("<groupId value=\"" + groupId +"\"/>");
    }
    
    xmlContent.append("</system>\n");
    
    return viewableSystem;
  }
 
  private void appendSystemsWithNoDuplicates(StringBuffer xmlContent,
      List<SystemConfiguration> viewSysConfs, String indent) {
    // Duplicates are matched by SystemConfiguration equality within this one list; a system can
    // still be written in both the top level and a group.
    Set<SystemConfiguration> writtenSysConfigs = new HashSet<SystemConfiguration>();
    
    for (SystemConfiguration systemConfiguration : viewSysConfs) {
      // only the first occurrence is written, so duplicates are dropped
      if (!writtenSysConfigs.contains(systemConfiguration)) {
        appendSystem(xmlContent, systemConfiguration, indent);
        writtenSysConfigs.add(systemConfiguration);
      }
      
    }
  }

  private void appendSystem(StringBuffer xmlContent,
      SystemConfiguration systemConfiguration, String indent) {
    // Tilde-named systems are never written into a view, matching the loader, which skips them.
    if (systemConfiguration.getMachineName().startsWith("~~~")) {
      return;
    }
    
    xmlContent.append(indent+ "<" + SYSTEM + ">");
    xmlContent.append(indent+ "<"+ SYSTEM_NAME + " value=\"" + systemConfiguration.getMachineName() + "\" />");
    xmlContent.append(indent+ "<"+ SYS_IP + " value=\"" + systemConfiguration.getFirstIP() + "\" />");
    xmlContent.append(indent+ "</" + SYSTEM + ">\n");
  }
  
  public void switchToDefaultView() {
    // Throws when no view exists.
    switchToView(userViews.get(0));
  }

  public void switchToView(UserView view) {
    if (shouldShowAutoCreateGroupTip && getDefaultUserView().equals(view)) {
      shouldShowAutoCreateGroupTip = false;  // viewed
    }
    
    // A view whose display name is USER_VIEW is swapped for the default view at index 0.
    if (view.getDisplayName().equals("USER_VIEW")) {
      view = getDefaultUserView();
    }
    // currentView must be set before the next call, because updateSysConfsGroupIds reads it
    // through getCurrentView.
    currentView = view;
    
    updateSysConfsGroupIds();
    updatePortingMode();
  }
  
  
  /**
   * Updates the group ids of the systems in the current view.
   */
  private void updateSysConfsGroupIds() {
    getCurrentView().updateSysConfGroupIds();
    
  }

  public UserView getCurrentView() {
    return currentView;
  }

  public SystemConfiguration getSystem(String firstIp, String systemName) {
    // The IP pass matches non-tilde systems by first IP. It matches tilde systems only when the
    // requested name itself starts with "~~~".
    if (firstIp != null) {
      for (int i = 0; i < size(); i++) {
        SystemConfiguration oneSystem = getSystem(i);
        
        boolean hasXCLIPrefix = (systemName != null && systemName.startsWith("~~~"));
        if (firstIp.equals(oneSystem.getFirstIP()) && (!oneSystem.getMachineName().startsWith("~~~") || hasXCLIPrefix)) {
          return oneSystem;
        }
      }
    }
    
    if (systemName != null) {
      
      // The name pass accepts the exact name, the wrapped name, or the name with every "~~~"
      // removed. Asking for "lab1" finds "lab1" or "~~~lab1~~~", and this pass does not exclude
      // tilde systems.
      String nameWithPrefix = "~~~" + systemName + "~~~";
      String nameWithoutPrefix = systemName.replaceAll("~~~", "");
      
      for (int i = 0; i < size(); i++) {
        SystemConfiguration oneSystem = getSystem(i);
        if (oneSystem.getMachineName().equals(systemName) || oneSystem.getMachineName().equals(nameWithPrefix)
            || oneSystem.getMachineName().equals(nameWithoutPrefix)) {
          return oneSystem;
        }
      }
    }
    return null;
  }

  public SystemConfiguration getSystem(int index) {
    return get(index);
  }

  /**
   * Unlike getSystem, the IP pass here also matches tilde systems. The name pass compares both
   * names after removeTildas, so systemName must be non-null whenever the IP finds no match.
   */
  public int getSystemIndex(String firstIp, String systemName) {
    if (firstIp != null) {
      for (int i = 0; i < size(); i++) {
        SystemConfiguration oneSystem = getSystem(i);
        if (firstIp.equals(oneSystem.getFirstIP())) {
          return i;
        }
      }
    }
    
    for (int i = 0; i < size(); i++) {
      SystemConfiguration oneSystem = getSystem(i);
      if (removeTildas(oneSystem.getMachineName()).equals(removeTildas(systemName))) {
        return i;
      }
    }
    
    return -1;
  }

  public boolean isPortingMode() {
    return portingMode;
  }

  public void updatePortingMode() {
    // porting mode is when the default view holds more elements than it allows
    UserView userView = getDefaultUserView();
    // For example, if getMaxAllowedElements returns 12, a view with 3 groups and 10 top-level
    // systems has 13 elements and turns porting mode on.
    portingMode = (userView.getGroupCount()  + userView.getSysConfigsCount() > userView.getMaxAllowedElements());
  }

  public boolean shouldShouldShowPortingTip() {
    return shouldShowPortingTip;
  }
  
  public void toggleWriteToFile(boolean isOn) {
    // The argument has the opposite sense of the field: toggleWriteToFile(false) stops all writes
    // to the file.
    ignoreWriteToFile = !isOn;
  }
}
