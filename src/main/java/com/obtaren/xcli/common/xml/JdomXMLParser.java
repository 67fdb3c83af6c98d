/*
 * Parses XML into JDOM documents and answers lookups on them through the XMLParser interface,
 * which passes documents, elements and attributes around as plain Object. File parses are kept in
 * a static table shared by every instance, while stream and reader parses are built fresh each
 * time. Every parse creates its own SAXBuilder with external entity loading turned off before
 * building. The lookup methods cast their Object arguments to Document, Element or Attribute, so
 * passing the wrong kind fails with ClassCastException, and some lookups throw while others return
 * null when an element is missing.
 */
package com.obtaren.xcli.common.xml;

import com.obtaren.xcli.XcliUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;

public class JdomXMLParser implements XMLParser {
    private static final Logger log = Logger.getLogger(JdomXMLParser.class);
    /**
     * Shared cache of parsed documents keyed by file path, reused across all parser instances
     * until reparse is requested.
     */
    private static Hashtable<String, Document> xmlDocs = new Hashtable<String, Document>();

    // Keeps the parser from resolving external entities and DTDs.
    private static void disableExternalEntities(SAXBuilder parser) {
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // This Xerces feature only applies when the underlying SAX parser supports it; otherwise
        // setFeature makes the build fail.
        parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }

    /**
     * Creates a new builder on each call, so builders share no state across threads. A relative
     * path resolves against the process working directory.
     */
    private static Document parseXMLFile(String filePath) throws IOException, JDOMException {
        // Instantiate a new JDOM builder.
        SAXBuilder parser = new SAXBuilder();
        disableExternalEntities(parser);
        return parser.build(new File(filePath));
    }

    /**
     * The stream is not closed here, so the caller keeps ownership of it.
     */
    private static Document parseXMLFile(InputStream inputStream) throws IOException, JDOMException {
        // Instantiate a new JDOM builder.
        SAXBuilder parser = new SAXBuilder();
        disableExternalEntities(parser);
        return parser.build(inputStream);
    }

    private static Document parseXMLFile(StringReader stringReader) throws IOException, JDOMException {
        // Instantiate a new JDOM builder.
        SAXBuilder parser = new SAXBuilder();
        disableExternalEntities(parser);
        return parser.build(stringReader);
    }

    /**
     * The first call for a path parses the file and stores it, and later calls with reparse false
     * return that same Document instance, so changes made through setElementAttributeValue are
     * seen by every later caller. Hashtable locks each call, but the containsKey, put and get
     * sequence is not atomic, so two threads may both parse one file and the last put wins. A null
     * filePath makes containsKey throw NullPointerException, which is not caught.
     */
    public Object getXMLDoc(String filePath, boolean reparseXMLFile) {
        Document xmlDoc = null;
        try {
            // A failed parse leaves any earlier cached document in place but still returns null,
            // because the get is skipped after the exception.
            if (reparseXMLFile || !xmlDocs.containsKey(filePath)) {
                xmlDocs.put(filePath, parseXMLFile(filePath));
            }
            xmlDoc = xmlDocs.get(filePath);
        } catch (org.jdom.JDOMException e) {
            // File parse errors are logged only in debug mode; otherwise null is returned
            // silently.
            if (XcliUtils.DEBUG_MODE) {log.error("jdom: " + e.getClass() + ": " + e.getMessage());}
        } catch (IOException e) {
            if (XcliUtils.DEBUG_MODE) {log.error("io: " + e.getClass() + ": " + e.getMessage());}
        }
        return xmlDoc;
    }

    /**
     * Unlike the cached file variant, parse errors here are logged whatever the debug mode, and
     * nothing is cached.
     */
    public Object getXMLDoc(InputStream inputStream) {
        Document xmlDoc = null;
        try {
            xmlDoc = parseXMLFile(inputStream);
        } catch (org.jdom.JDOMException e) {
            log.error("jdom: " + e.getClass() + ": " + e.getMessage());
        } catch (IOException e) {
            log.error("io: " + e.getClass() + ": " + e.getMessage());
        }
        return xmlDoc;
    }

    /**
     * The extra catch-all turns runtime exceptions into a logged null as well, which the stream
     * variant lets propagate.
     */
    public Object getXMLDoc(StringReader stringReader) {
        Document xmlDoc = null;
        try {
            xmlDoc = parseXMLFile(stringReader);
        } catch (org.jdom.JDOMException e) {
            log.error("jdom: " + e.getClass() + ": " + e.getMessage());
        } catch (IOException e) {
            log.error("io: " + e.getClass() + ": " + e.getMessage());
        } catch (Exception e) {
            log.error("other: " + e.getClass() + ": " + e.getMessage());
        }
        return xmlDoc;
    }

    /**
     * Looks only at direct children of the root whose name matches, and returns an empty list when
     * none match.
     */
    public List getAllRootElements(Object xmlDoc, String elementName) {
        Element xmlRoot = ((Document) xmlDoc).getRootElement();
        return xmlRoot.getChildren(elementName);
    }

    public List getAllSonElements(Object parentElement, String elementName) {
        return ((Element) parentElement).getChildren(elementName);
    }

    public List getAllSonElements(Object parentElement) {
        return ((Element) parentElement).getChildren();
    }

    /**
     * Returns the first matching direct child of the root, or null, which several callers below
     * cast and use without checking.
     */
    public Object getFirstRootElements(Object xmlDoc, String elementName) {
        Element xmlRoot = ((Document) xmlDoc).getRootElement();
        return xmlRoot.getChild(elementName);
    }

    public Object getLastRootElements(Object xmlDoc, String elementName) {
        Element xmlRoot = ((Document) xmlDoc).getRootElement();
        List childs = xmlRoot.getChildren(elementName);
        // An empty child list makes index -1 and throws IndexOutOfBoundsException.
        return childs.get(childs.size() - 1);
    }

    public Object getFirstChildElement(Object parentElement, String elementName) {
        return ((Element) parentElement).getChild(elementName);

    }

    /**
     * Walks every nested level below the parent, not only its direct children, yielding only
     * elements with the given name.
     */
    public Iterator getAllDescendantElements(Object parentElement, String elementName) {
        return ((Element) parentElement).getDescendants(new ElementFilter(elementName));
    }

    public String getElementName(Object elementObj) {
        return ((Element) elementObj).getName();
    }

    public List getAllElementAttributes(Object xmlDoc, String elementName) {
        // Throws NullPointerException when the root has no such child element.
        Element elementObj = (Element) getFirstRootElements(xmlDoc, elementName);
        return elementObj.getAttributes();
    }

    public List getAllElementAttributes(Object elementObj) {
        return ((Element) elementObj).getAttributes();
    }


    /**
     * A missing element under the root throws NullPointerException, while a present element that
     * lacks the attribute returns null.
     */
    public String getElementAttributeValue(Object xmlDoc, String elementName, String attributeName) {
        Element elementObj = (Element) getFirstRootElements(xmlDoc, elementName);
        return getElementAttributeValue(elementObj, attributeName);
    }

    /**
     * Returns the element's text as stored, without trimming whitespace.
     */
    public String getElementText(Object xmlDoc, String elementName) {
        Element elementObj = (Element) getFirstRootElements(xmlDoc, elementName);
        return getElementText(elementObj);
    }

    public String getElementText(Object elementObj) {
        return ((Element) elementObj).getText();
    }

    public String getElementSonText(Object elementObj, String elementName) {
        // A missing child passes null and fails with NullPointerException in getElementText.
        return getElementText(getFirstChildElement(elementObj, elementName));
    }

    public String getElementAttributeValue(Object elementObj, String attributeName) {
        return ((Element) elementObj).getAttributeValue(attributeName);
    }

    /**
     * Changes the element in place; on a cached document this also changes what later getXMLDoc
     * calls return.
     */
    public void setElementAttributeValue(Object elementObj, String attributeName, String value) {
        ((Element) elementObj).setAttribute(attributeName,value);
    }
    public String getElementSonValueAtt(Object elementObj, String elementName) {
        Element sonElement = (Element) getFirstChildElement(elementObj, elementName);
        // Unlike the text lookups, a missing son yields null instead of an exception.
        return sonElement == null ? null : sonElement.getAttributeValue("value");
    }

    public String getAttributeValue(Object attributeObj) {
        return ((Attribute) attributeObj).getValue();
    }

    public String getAttributeName(Object attributeObj) {
        return ((Attribute) attributeObj).getName();
    }


    /**
     * Throws NullPointerException if the root has no child with this name, because the null
     * element is cast and then read for its children.
     */
    public Collection getElementChildrenAttributeNameValues(Object xmlDoc, String elementName, String attributeName) {
        Element elementObj = (Element) getFirstRootElements(xmlDoc, elementName);
        return getElementChildrenAttributeNameValues(elementObj, attributeName);
    }

    public Collection getElementChildrenAttributeNameValues(Object elementObj, String attributeName) {
        return getElementChildren(elementObj, attributeName, null);
    }

    public Collection getElementChildrenBasedAttributeValue(Object elementObj, String attributeName, String attributeValue) {
        return getElementChildren(elementObj, attributeName, attributeValue);
    }

    /**
     * Reads the named attribute from each direct child in document order. For children <a n="x"/>,
     * <b/> and <c n="y"/> with attributeName n, a null filter gives [x, null, y], and the filter
     * "y" gives [y]. With a filter the result holds only copies of attributeValue, one per
     * matching child, so its size is what carries the information.
     */
    private Collection getElementChildren(Object elementObj, String attributeName, String attributeValue) {
        List elementChildren = ((Element) elementObj).getChildren();
        Vector<String> namesArray = new Vector<String>();
        for (int i = 0; i < elementChildren.size(); i++) {
            // A null attributeValue means no filter, so every child contributes a value, including
            // null for children lacking the attribute.
            if (attributeValue == null || attributeValue.equals(((Element) elementChildren.get(i)).getAttributeValue(attributeName)))
            {
                namesArray.add(((Element) elementChildren.get(i)).getAttributeValue(attributeName));
            }
        }
        return namesArray;
    }

    public Collection getElementChildrenObjectsBasedAttributeValue(Object elementObj, String attributeName, String attributeValue) {
        return getElementChildrenObjects(elementObj, attributeName, attributeValue, false);
    }
    public Object getElementChildObjectBasedAttributeValue(Object elementObj, String attributeName, String attributeValue) {
        // When nothing matches the vector is empty and get(0) throws
        // ArrayIndexOutOfBoundsException.
        return ((Vector) getElementChildrenObjects(elementObj, attributeName, attributeValue, true)).get(0);        
    }

    /**
     * Uses the same match rule as getElementChildren but collects the child elements themselves,
     * which suits callers that need further lookups on the matches.
     */
    private Collection getElementChildrenObjects(Object elementObj, String attributeName, String attributeValue, boolean justFirst) {
        List elementChildren = ((Element) elementObj).getChildren();
        Vector<Object> objectArray = new Vector<Object>();
        for (int i = 0; i < elementChildren.size(); i++) {
            if (attributeValue == null || attributeValue.equals(((Element) elementChildren.get(i)).getAttributeValue(attributeName)))
            {
                objectArray.add((Element) elementChildren.get(i));
                // Stops at the first match so at most one element is returned.
                if (justFirst) return objectArray;
            }
        }
        return objectArray;
    }

    /**
     * Casts without checking, so an element passed here instead of a Document throws
     * ClassCastException.
     */
    public Object getRootElement(Object xmlDoc) {
        return ((Document) xmlDoc).getRootElement();
    }
}
