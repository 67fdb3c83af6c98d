package com.obtaren.xcli.common.xml;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Wrapper interface that handles parsing XML file.
 * We created this interface for being free of XML parsing  library and to supply high level xml manipulation
 *
 */
public interface XMLParser {

    /**
     * This function gets an XML file path and return a "document"(box) object
     * that holds whole xml structure.
     * this object is different based on the used xml library
     * when we use JDOM lib, the document is an object of org.jdom.Document
     *
     * @param filePath              the file path
     * @param reparseXMLFile            indicates whether to parse the XML file or reuse oldest document of the same file
     * @return returns "document"(box) object that holds whole xml structure
     */
    public Object getXMLDoc(String filePath, boolean reparseXMLFile);

    /**
     * This function gets an XML stream and return a "document"(box) object
     * that holds whole xml structure.
     * this object is different based on the used xml library
     * when we use JDOM lib, the document is an object of org.jdom.Document
     *
     * @param inputStream input Stream
     * @return returns "document"(box) object that holds whole xml structure
     */
    public Object getXMLDoc(InputStream inputStream);

    /**
     * This function gets an XML stream and return a "document"(box) object
     * that holds whole xml structure.
     * this object is different based on the used xml library
     * when we use JDOM lib, the document is an object of org.jdom.Document
     *
     * @param stringReader reader
     * @return returns "document"(box) object that holds whole xml structure
     */
    public Object getXMLDoc(StringReader stringReader);

    /**
     * This function gets an xml document object an elements name and returns a list
     * of all elements with the given name
     *
     * @param xmlDoc      xml document
     * @param elementName name of the elements
     * @return a list of elements sharing the same name
     */

    public List getAllRootElements(Object xmlDoc, String elementName);

    /**
     * This function returns a list of all of a given element son elements with a specific name
     *
     * @param parentElement The element object that holds the parent element
     * @param elementName   The name of the elements to retriev
     * @return a list of element sons objects that share the same name
     */
    public List getAllSonElements(Object parentElement, String elementName);

    /**
     * This function returns a list of all of a given element son elements, and ignores specific name
     *
     * @param parentElement The element object that holds the parent element
     * @return a list of all of a given element son elements
     */
    public List getAllSonElements(Object parentElement);

    /**
     * This function gets an xml document object (e.g. response) and returns the first occurance in root level
     * of  the name that is asked for
     *
     * @param xmlDoc      xml document
     * @param elementName name of the elements to return
     * @return first occurance of the name that is asked for
     */
    public Object getFirstRootElements(Object xmlDoc, String elementName);

    /**
     * This function gets an xml document object (e.g. response) and returns the last occurance in root level
     * of this given name
     *
     * @param xmlDoc      xml document
     * @param elementName name of the elements to return
     * @return last occurance of the name that is asked for
     */
    public Object getLastRootElements(Object xmlDoc, String elementName);

    /**
     * This function gets a father element and the name (c0ulc be blank) of the needed element then return the need element or null
     *
     * @param parentElement The element object that holds the parent element
     * @param elementName   The name of the element we want to return
     * @return Object that hold the child element
     */
    public Object getFirstChildElement(Object parentElement, String elementName);

    /**
     * Walks all nested levels, not only direct children, and yields only elements with the given
     * name.
     */
    public Iterator getAllDescendantElements(Object parentElement, String elementName);

    /**
     * This function gets an xml element object and returns this element name
     *
     * @param elementObj The element object
     * @return a string of the element name
     */
    public String getElementName(Object elementObj);

    /**
     * This function gets an xml document object and the name of the desired element.
     * The function returns a list of the attrinutes of this element
     *
     * @param xmlDoc      xml document
     * @param elementName name of the element to return
     * @return List of attributes objects
     */
    public List getAllElementAttributes(Object xmlDoc, String elementName);

    /**
     * This function returns a list of the attrinutes of a given element
     *
     * @param elementObj The element to scan
     * @return a list of attributes objects represting this element's attributes
     */
    public List getAllElementAttributes(Object elementObj);

    /**
     * This function retrieves the value of an elements attribute
     *
     * @param xmlDoc        xml document
     * @param elementName   name of the element holding the attribute
     * @param attributeName name of the attribute
     * @return a string of the attribute value
     */
    public String getElementAttributeValue(Object xmlDoc, String elementName, String attributeName);

    /**
     * This function returns the value of an element according to name
     *
     * @param xmlDoc      xml document
     * @param elementName The element's name
     * @return the value of the given element
     */

    public String getElementText(Object xmlDoc, String elementName);

    /**
     * This function returns the value of an element given in object
     *
     * @param elementObj The element to get the value from
     * @return The value of the given element
     */
    public String getElementText(Object elementObj);

    /**
     * This function returns the value of an element given in object and his son's name
     *
     * @param elementObj  The element to return the son's value from
     * @param elementName The name of the son that his value is to be returned
     * @return The value of the given element
     */
    public String getElementSonText(Object elementObj, String elementName);

    /**
     * This function gets an element object and the name of the desired attribute.
     * The function returns the value of this attribute
     *
     * @param elementObj    xml element
     * @param attributeName name of the attribute
     * @return string of the attribute value
     */
    public String getElementAttributeValue(Object elementObj, String attributeName);

    /**
     * Adds the attribute or overwrites an existing value of the same name.
     */
    public void setElementAttributeValue(Object elementObj, String attributeName, String value);

    /**
     * This function gets an element object (e.g. some son of root)
     * and the name of the desired son element. The function returns a the value
     * (of the value attribute) of that son element
     *
     * @param elementObj  xml element
     * @param elementName name of the son element
     * @return return attribute value of the "value" attribute of the named element
     */
    public String getElementSonValueAtt(Object elementObj, String elementName);

    /**
     * This function gets an xml attribute object and returns this attribute value
     *
     * @param attributeObj The attribute object
     * @return a string of the attribute value
     */
    public String getAttributeValue(Object attributeObj);

    /**
     * This function gets an xml attribute object and returns this attribute name
     *
     * @param attributeObj The attribute object
     * @return a string of the attribute name
     */
    public String getAttributeName(Object attributeObj);


    /**
     * This function gets an xml document object, an elements name (that have sons) and an attribute name
     * and returns a collecion containing the value of this attribute for every sons of this element
     *
     * @param xmlDoc        xml document
     * @param elementName   name of the element holding the attribute
     * @param attributeName name of the attribute
     * @return a collecion containing the value of this attribute for every sons of this element
     */
    public Collection getElementChildrenAttributeNameValues(Object xmlDoc, String elementName, String attributeName);

    /**
     * This function gets an element object (that have sons) and an attribute name
     * and returns a collecion containing the value of this attribute for every sons of this element
     *
     * @param elementObj    xml element
     * @param attributeName name of the attribute
     * @return a collecion containing the value of this attribute for every sons of this element
     */
    public Collection getElementChildrenAttributeNameValues(Object elementObj, String attributeName);

    /**
     * like getElementChildrenAttributeNameValues method only returning the values of sons whose attribute
     * equals the given value
     *
     * @param elementObj     xml element
     * @param attributeName  name of the attribute
     * @param attributeValue the required value
     * @return collection of his son attrivute values
     */
    public Collection getElementChildrenBasedAttributeValue(Object elementObj, String attributeName, String attributeValue);


    /**
     * like getElementChildrenAttributeNameValues method only returning son's objects whose attribute
     * equals the given value
     *
     * @param elementObj     xml element
     * @param attributeName  son's attribute name
     * @param attributeValue the son's required value
     * @return collection of his son objects that meet the criteria
     */
    public Collection getElementChildrenObjectsBasedAttributeValue(Object elementObj, String attributeName, String attributeValue);

    /**
     * like getElementChildrenObjectsBasedAttributeValue method , only returnin the first son meeting criteria
     *
     * @param elementObj     xml element
     * @param attributeName  son's attribute name
     * @param attributeValue the son's required value
     * @return the first his son object that meet the criteria
     */
    public Object getElementChildObjectBasedAttributeValue(Object elementObj, String attributeName, String attributeValue);



    /**
     * Returns the top element of a document produced by getXMLDoc.
     */
    public Object getRootElement(Object xmlDoc);
}
