package com.obtaren.xcli.common.xml;

import com.obtaren.xcli.XcliUtils;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class XMLMachine {
	private static final Logger log = Logger.getLogger(XMLMachine.class);	
    /**
     * Built once at class load; all static helpers share this parser and its document cache.
     */
    public static final XMLParser xmlParser = XMLParserFactory.getXMLParser(XMLParserFactory.JDOM_PARSER);
    //JDOM's outputter
    static XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
    
    /**
     * the xml return code of the command from the admnistrator.
     * @param commandElement command
     * @return the xml rc of the command
     */
    public static int getXMLrc(Object commandElement){
    	int rc = -1;
    	try{
            // decode accepts hex like 0x1F as well as decimal; a missing status gives null and
            // fails into the catch, leaving -1.
            rc = Integer.decode(xmlParser.getElementSonValueAtt(commandElement, "status"));
    	}catch (Exception e) {
            if (XcliUtils.DEBUG_MODE) {log.error("Couldn't get RC from XML Doc. " + e.getMessage());}
		}
    	return rc;
    }
    
    /**
     * @param commandElement
     * @return returns the "empty_table_message"
     */
    public static String getXMLemptyTableMsg(Object commandElement){
    	String msg = "";
    	try{
            // A missing element returns null, not the empty default, because lookup misses do not
            // throw.
            msg = xmlParser.getElementSonValueAtt(commandElement, "empty_table_message");
    	}catch (Exception e) {
            if (XcliUtils.DEBUG_MODE) {log.error("Couldn't get Empty Table MESSAGE from XML Doc. " + e.getMessage());}
            // Only an exception, such as a non-element argument, yields this placeholder text.
            msg="Error while parsing result";
		}
    	return msg;
    }

    /**
     * @param commandElement Command XML
     * @return returns is there was a warning in the command
     */
    public static boolean getIfXMLWarning(Object commandElement){
        boolean isWarning = false;
        try{
            // Only the exact lowercase "yes" counts as a warning.
            isWarning = "yes".equals(xmlParser.getElementSonValueAtt(commandElement, "warning"));
        }catch (Exception e) {
            if (XcliUtils.DEBUG_MODE) {log.error("Couldn't Warning from XML Doc. " + e.getMessage());}
        }
        return isWarning;
    }

    /**
     * @param commandElement Command XML
     * @return code of command
     */
    public static String getXMLCommandCode(Object commandElement){
        try{
            return xmlParser.getElementSonValueAtt(commandElement, "code");
        }catch (Exception e) {
            if (XcliUtils.DEBUG_MODE) {log.error("Couldn't Warning from XML Doc. " + e.getMessage());}
        }
        return null;
    }


    /**
     * @param commandElement
     * @return the status_str message of the command
     */
    public static String getXMLmsg(Object commandElement){
    	String msg = "";
    	try{
            msg = xmlParser.getElementSonValueAtt(commandElement, "status_str");
    	}catch (Exception e) {
            if (XcliUtils.DEBUG_MODE) {log.error("Couldn't get MESSAGE from XML Doc. " + e.getMessage());}
            msg="Error while parsing result";
		}
    	return msg;
    }
    
   
    
    
    /** 
     * @param commandElement
     * @return the xml return code of the command from the engineer.
     */
    public static String getXMLcode(Object commandElement){
    	String code = "";
    	try{
            code = xmlParser.getElementSonValueAtt(commandElement, "code");
    	}catch (Exception e) {
            if (XcliUtils.DEBUG_MODE) {log.error("Couldn't get CODE from XML Doc. " + e.getMessage());}
            code = "Parsing Error";
		}
        return code;
    }
    
    public static class MultipleCommandBadResult {
    	/**
    	 * -1 marks that no bad result has been recorded.
    	 */
    	public int badRC = -1;
    	public int badRCIndex = -1;
    }
    
    /**
     * Returns command element
     * @param root
     * @return command element
     */    
    public static Object getCommandElement(Object root) {
        Object adminElement = null;
        // An exact class check: a Document is searched from its root, anything else is treated as
        // an element.
        if (root.getClass() == Document.class) {
        	adminElement = xmlParser.getFirstRootElements(root, "administrator");
        } else {
        	adminElement = xmlParser.getFirstChildElement(root, "administrator");
        }
        Object commandElement = null;
        if (adminElement == null) {
        	// Without an administrator wrapper the command is looked up at document root level, or
        	// among the children of an element.
        	commandElement = root.getClass() == Document.class ? xmlParser.getFirstRootElements(root, "command") : xmlParser.getFirstChildElement(root, "command");
        } else {
        	commandElement = xmlParser.getFirstChildElement(adminElement, "command");
        }
        return commandElement;
    }
}
