/*
 * Parses an XML command response with a SAX flat client and prints the result as XML, CSV or a
 * space-padded table through a Printer. The call order is fixed: construct, then init (sets format
 * and command, registers this object as delegate handler, resets the parameter stack), then
 * handleResponse. handleResponse parses, checks the delivery status, prints any error, renders the
 * collected result with handlePrintResultByFormat and flushes the printer. During parsing,
 * startElement and endElement rebuild nested parameter maps on a stack. They take column
 * definitions from the header part and store each later top-level object as one gzip-compressed
 * row, widening the column widths as they go.
 */
package com.obtaren.xcli.common.xml;

import com.obtaren.core.common.util.IMsmsParameterValue;
import com.obtaren.core.common.util.MsmsCollectionValue;
import com.obtaren.core.common.util.MsmsStringValue;
import com.obtaren.core.communication.ResponseErrors;
import com.obtaren.msms.BaseResponseHandler;
import com.obtaren.msms.MishmashError;
import com.obtaren.msms.ResponseHandler;
import com.obtaren.msms.flatclient.IElementHandler;
import com.obtaren.msms.flatclient.ISAXEventHandler;
import com.obtaren.msms.flatclient.ISAXResponseHandler;
import com.obtaren.msms.flatclient.SAXFlatClient;
import com.obtaren.xcli.XcliManager;
import com.obtaren.xcli.XcliUtils;
import com.obtaren.xcli.common.util.Util;
import com.obtaren.xcli.manager.CommandObject.OutputFormat;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XCLIResultSAXHandler extends BaseResponseHandler implements ResponseHandler<ResponseErrors>, ISAXResponseHandler, ISAXEventHandler {

	private static final String COMMAND_NOT_VALID_SUFFIX = "' isn't valid.";
	private static final String COMMAND_NOT_VALID_PERFIX = "Command '";
	private static final String COMMAND_ISNT_VALID_CODE = "Command isn't valid";
	private static final String COLUMN_TAG = "column";
	private static final String DOUBLE_SPACE = "  ";
	public static final String ERROR_DETAILS_PERFIX = "Details: ";
	public static final String ERROR_PREFIX = "Error:   ";
	private static final String CLOSE_RETURN_TAG = "</XCLIRETURN>\n";
	private static final String END_OUTPUT_TAG = "\t</OUTPUT>\n";
	private static final String START_OUTPUT_TAG = "\t<OUTPUT>\n";
	private static final String CLOSE_TAG_NEW_LINE = "\">\n";
	private static final String COMMAND_LINE_ATT = "\" COMMAND_LINE=\"";
	private static final String OPEN_RETURN_TAG = "<XCLIRETURN STATUS=\"";

	private static final String PASSWORD_FILLER = " ****** ";
	private static final String PASSWORD_PARAMETER = "-p ";

	private static final String OPEN_END_TAG = "</";
	private static final String COLUMN_DISPLAY_NAME_ATT = "name";
	private static final String COLUMN_FIELD_NAME_ATT = "field";
	private static final String EMPTY_STRING = "";
	private static final String VALUE_ATT = "value";
	private static final String OK = "OK";
	private static final String EQUAL_SIGN = "=";
	private static final String CLOSE_TAG = ">\n";
	private static final String CLOSE_END_TAG = "/>\n";
	private static final String OPEN_TAG = "<";
	private static final String TAB = "\t";

	private static final String ID_TAG = "id";
	private static final String SPACE = " ";
	/**
	 * Ends every stored column value, the last one included, so the row "a\0b\0" holds exactly two
	 * cells.
	 */
	public static final String VALUES_SEPARATOR = "\0";
	private static final String COMMA = ",";
	public static final String NEW_LINE = "\n";
	private static final String END_DESCRIPTION_TAG = "</DESCRIPTION>\n";
	private static final String START_DESCRIPTION_TAG = "\t\t<DESCRIPTION>";
	private static final String HEADER_TAG = "header";
	/**
	 * Elements under this path define columns; until the parser leaves it, isHeaderCompleted stays
	 * false and nothing is printed for them.
	 */
	private static final String HEADER_XPATH = "./command/administrator/command/header";
	private static final String QUOTE = "\"";
	private static final int SUCCESS = 0;

	private SAXFlatClient saxClient = null;
	/**
	 * Stays null until setAServerStatus is called during parsing; handleResponse treats null as a
	 * reply without any status.
	 */
	private String aserverStatus = null;
	private MishmashError returnCode = new MishmashError();
	private boolean isWarning = false;
	private String emptyListMsg = null;
	private OutputFormat format = OutputFormat.TABLE;
	private List<ColumnMetaData> columnsMetaData = new LinkedList<ColumnMetaData>();
	/**
	 * One gzip-compressed row per level-0 object, filled only in CSV or TABLE format.
	 */
	private List<byte[]> values = new LinkedList<byte[]>();
	private Printer printer = null;
	private String fullCommand = null;
	private boolean isAnyObjectReturned = false;
	private boolean isHeaderCompleted = false;
	/**
	 * Top entry is the map that receives the element being parsed; init pushes one empty root map
	 * as the bottom entry.
	 */
	private Stack<Map<String, IMsmsParameterValue>> params = new Stack<Map<String,IMsmsParameterValue>>();
	/**
	 * Element whose start tag was seen but not yet resolved: an end event next makes it a leaf, a
	 * start event next makes it a container.
	 */
	private String lastElementName = null;
	private Map<String, String> lastAtts = new HashMap<String, String>();
	/**
	 * Tells XML output whether the previous start tag is still open and needs ">" before the next
	 * element.
	 */
	private boolean isLastHandledElementIsStartingTag = false;

	/**
	 * Builds the inner client subclass that watches for warning and empty-message elements; init
	 * must run before handleResponse.
	 */
	public XCLIResultSAXHandler(boolean isRemoteTarget, boolean isCompress) {
		saxClient = new InteractiveSAXFlatClient(isRemoteTarget, isCompress);
	}

	/**
	 * Returns false if the client fails to initialise, in which case the printer and parameter
	 * stack are left untouched.
	 */
	public boolean init(String fullCommand, OutputFormat format, Printer printer) {
		setFormat(format);
		setFullCommand(fullCommand);

		if(!saxClient.init(SAXFlatClient.OBJECT_HANDLER_TYPE.DELEGATE, null, null, this)) {
			return false;
		}
		saxClient.addObjectHandlers(SAXFlatClient.OBJECT_HANDLER_TYPE.DELEGATE, HEADER_XPATH, HEADER_TAG, null, this);

		this.printer = printer;
		params.clear();
		// A fresh root map on a cleared stack, so parsing starts from a single bottom entry.
		params.push(new HashMap<String, IMsmsParameterValue>());
		
		aserverStatus = null;
		return true;
	}

	@Override
	public ResponseErrors handleResponse(InputStream stream) {
		// A parse failure returns at once without printing anything.
		if(!saxClient.parse(new InputStreamReader(stream), this)) {
			return ResponseErrors.INVALID_XML;
		}

		if (aserverStatus == null) {
			// Handle the case that the server didn't reply with status at all.
			printAServerError(stream);
			return ResponseErrors.NO_STATUS;
		}

		// Only this exact status string counts as delivered; any other value prints the generic
		// invalid-command error.
		boolean isAServerStatusOk = "DELIVERY_SUCCESSFUL".equals(aserverStatus);

		if (!isAServerStatusOk) {
			// Handle the case that the server responded with bad status - can't print result.
			printAServerError(null);
			return ResponseErrors.BAD_STATUS;
		}

		ResponseErrors rc;
		// A non-zero status prints the server error unless the reply was a warning, but the result
		// is still rendered below and BAD_STATUS is returned.
		if (getReturnCode().getStatus() != SUCCESS) {
			if (!isWarning) {
				printError(getReturnCode().getCode(), getReturnCode().getStatus_str());
			}
			rc = ResponseErrors.BAD_STATUS;
		} else {
			rc = ResponseErrors.OK;
		}

		// Handle the case where the server responded with good status
		// the return code can be SUCCESS or other return code.
		handlePrintResultByFormat();

		printer.flush();
		return rc;
	}
	
	private void clearStream(InputStream stream) {
		if (stream != null) {
			BufferedReader br = new BufferedReader(new InputStreamReader(stream));
			// Drain the remaining stream content
			try {
				for (String line = br.readLine(); line != null; line = br.readLine()) {         			
				}
			} catch (IOException e) { // nothing to do
			}
		}
	}

	/**
	 * Discards whatever was buffered during parsing, then prints a generic error naming the
	 * command; in XML, printError opened the root, so the closing tags are added here.
	 */
	private void printAServerError(InputStream stream) {
		clearStream(stream);
		printer.clear();
		String description = COMMAND_NOT_VALID_PERFIX + fullCommand + COMMAND_NOT_VALID_SUFFIX;
		printError(COMMAND_ISNT_VALID_CODE, description);
		if (getFormat().equals(OutputFormat.XML)) {
			printXMLRootEnd();
		}
		printer.flush();
	}
	

	/**
	 * isEmptyListReturned needs success, no warning, defined columns, no object after the header
	 * and an empty-list message. isSuccessAndNoReturnPart needs success with neither columns nor
	 * objects.
	 */
	public void handlePrintResultByFormat() {
		boolean isEmptyListReturned = !isWarning && getReturnCode().getStatus() == SUCCESS && 
										!columnsMetaData.isEmpty() && !isAnyObjectReturned && emptyListMsg != null;
		boolean isSuccessAndNoReturnPart = returnCode.getStatus() == SUCCESS && columnsMetaData.isEmpty() && !isAnyObjectReturned;
		switch(getFormat()) {
			case XML:
				// The root was not opened yet in these two cases; otherwise handleStartObjectXML
				// or printError already printed it.
				if (isEmptyListReturned || isSuccessAndNoReturnPart) {
					printXMLRootStart();
				}

				// Success with an empty list: print the empty table message
				if (isEmptyListReturned) {
					printer.print(START_DESCRIPTION_TAG);  
					printer.print(emptyListMsg);
					printer.print(END_DESCRIPTION_TAG);
				}
            
				// On a warning the root is not closed here.
				if (!isWarning) {
					printXMLRootEnd();
				}
				break;
			case CSV:
				if (isSuccessAndNoReturnPart) {
					printSuccessMessageIfNeeded();            	  
				}

				// Success with an empty list: print the empty table message
				if (isEmptyListReturned) {
					// An empty list prints only the quoted message, with no header line.
					printWithQuote(printer, emptyListMsg);
					printer.print(NEW_LINE);
            		break;
				}

				// Print column's names (Headers)
				if (columnsMetaData.size() > 0) {
					// Counts down so commas go only between names: with 3 columns, a comma follows
					// the first and second names.
					int columnCount = columnsMetaData.size();
					for (ColumnMetaData column: columnsMetaData) {
						printWithQuote(printer, column.display);
						if (--columnCount > 0) {
							printer.print(COMMA);
						}
					}
					printer.print(NEW_LINE);
				}

				// Print column's values
				for (byte[] object: getValues()) {
					// Each pass cuts the text before the next separator, prints it quoted, then
					// deletes it with its separator. For "a\0b\0" this prints "a","b"; after b the
					// buffer is empty, so no trailing comma.
					StringBuilder objectValues = decompress(object);
					while (objectValues.length() > 0) {
						printWithQuote(printer, objectValues.substring(0, objectValues.indexOf(VALUES_SEPARATOR)));
						objectValues.delete(0, objectValues.indexOf(VALUES_SEPARATOR) + 1); //Update Buffer
						if (objectValues.length() > 0) {
							printer.print(COMMA);
						}
					}
					printer.print(NEW_LINE);
				}

				break;
			case TABLE:
				if (isSuccessAndNoReturnPart && !isEmptyListReturned) {
					printSuccessMessageIfNeeded();            	  
				}

				if (isEmptyListReturned) {			
					printer.print(emptyListMsg);
					printer.print(NEW_LINE);
            		break;
				}            

				final String space = SPACE;

				// Print column's names (Headers)
				if (columnsMetaData.size() > 0) {
					for (ColumnMetaData column: columnsMetaData) {
						printer.print(column.display);
						// width starts at the display length and only grows, so at least 3 spaces
						// follow; width 10 with "Name" gives 9 spaces.
						for (int i=0; i < (column.width - column.display.length()) + 3; i++) {
							printer.print(space);
						}
					}
					printer.print(NEW_LINE);
				}

				// Print column's values
				for (byte[] object: getValues()) {
					StringBuilder objectValues = decompress(object);
					// Walks the columns in step with the values; each row holds one value per
					// column because handleEndObjectCsvOrTable appends one for every column.
					Iterator<ColumnMetaData> colIt = columnsMetaData.iterator();

					while (objectValues.length() > 0) {
						final ColumnMetaData col = colIt.next();	
						final String value = objectValues.substring(0, objectValues.indexOf(VALUES_SEPARATOR));
						printer.print(value);
						// width is at least every value's length, so each cell gets 3 or more
						// spaces: width 7 with "abc" gives 7 spaces, keeping columns aligned.
						for (int i=0; i < (col.width - value.length()) + 3; i++) {
							printer.print(space);
						}
						objectValues.delete(0, objectValues.indexOf(VALUES_SEPARATOR) + 1); //Update Buffer
					}
					printer.print(NEW_LINE);
				}

				break;
		}  
	}

	/**
	 * Prints s between two double-quote characters exactly as given.
	 */
	private void printWithQuote(final Printer p, final String s) {
		printer.print(QUOTE);
		printer.print(s);
		printer.print(QUOTE);  
	}

	/**
	 * A pending element that gets a child becomes a container: a new map holding only its id
	 * attribute is added under its name in the parent. The element's stack entry is replaced by
	 * that map, which is pushed again as the child's entry. Trace: [root] then start A gives
	 * [root, root], and start B gives [root, A, A].
	 */
	@Override
	public boolean startElement(IElementHandler elementHandler, int level, String elementName, Map<String, String> atts) {
		Map<String, IMsmsParameterValue> current = params.peek();
		if (lastElementName != null) {
			Map<String, IMsmsParameterValue> newMap = new HashMap<String, IMsmsParameterValue>();
			String id = lastAtts.get(ID_TAG);
			if (id != null) {
				newMap.put(ID_TAG, new MsmsStringValue(id));
			}
			addMapToMap(current, lastElementName, newMap);
			params.pop();
			params.push(newMap);
			params.push(newMap);
			lastAtts.clear();
		} else {
			params.push(current);
		}

		lastElementName = elementName;
		lastAtts.putAll(atts);
		
		if (!isHeaderCompleted) {
			// Once the client's path no longer contains the header path, the flag stays true for
			// the rest of the parse.
			isHeaderCompleted = !saxClient.getPath().containes(HEADER_XPATH);
		}
		
		if (isHeaderCompleted) {
			// Only elements after the header count as returned objects and reach the output.
			handleStartObjectByFormat(level, elementName, atts);
		}
		isLastHandledElementIsStartingTag = true;
		return true;
	}

	private void handleStartObjectByFormat(int level, String elementName, Map<String, String> atts) {
		isAnyObjectReturned = true; // got an object
		switch(getFormat()) {
			case XML:
				handleStartObjectXML(level, elementName, atts);
				break;
			default:
				handleStartObjectCsvOrTable(level, elementName, atts);
				break;
		}
	}

	/**
	 * Prints elements only when no columns were defined, as an indented name=value list; with
	 * columns, rows are built at element end instead.
	 */
	private void handleStartObjectCsvOrTable(int level, String elementName, Map<String, String> atts) {
		if (columnsMetaData.isEmpty()) {
			printSuccessMessageIfNeeded();
			printIndentation(level, DOUBLE_SPACE);
			boolean isValueExist = atts.get(VALUE_ATT) != null;
			printer.print(elementName);
			if (isValueExist) {
				printer.print(EQUAL_SIGN);
				printer.print(atts.get(VALUE_ATT));	    	  
			}
			if (getFormat().equals(OutputFormat.CSV)) {
				printer.print(COMMA);
			}
			printer.print(NEW_LINE);
		}
	}

	/**
	 * Prints level + 2 separators: level 1 with double spaces gives 6 spaces.
	 */
	private void printIndentation(int level, final String separator) {
		for (int i = 0; i < level + 2; i++) {
			printer.print(separator);
		}
	}

	/**
	 * With the printer from buildHandler, isDirty is true only while nothing has been printed, so
	 * the message can only lead the output.
	 */
	private void printSuccessMessageIfNeeded() {
		//Print 'Command executed successfully.' if needed
		if (printer.isDirty() && getReturnCode().getStatus() == SUCCESS) {
			final String success_message = getFormat().equals(OutputFormat.TABLE) ? "Command executed successfully." : QUOTE + OK + QUOTE;
			printer.print(success_message);   
			printer.print(NEW_LINE);
		}
	}

	/**
	 * The start tag is left without ">" so that endElement can close a leaf with "/>" or the next
	 * start tag can add ">"; attribute values go through Util for XML special characters.
	 */
	private void handleStartObjectXML(int level, String elementName, Map<String, String> atts) {
		if (printer.isDirty()) {
			printXMLRootStart();
		}
		if (isLastHandledElementIsStartingTag) {
			printer.print(CLOSE_TAG);
		}
		printIndentation(level, TAB);
		printer.print(OPEN_TAG);
		printer.print(elementName);
		for (Map.Entry<String, String> entry: atts.entrySet()) {
			printer.print(SPACE);
			printer.print(entry.getKey());
			printer.print(EQUAL_SIGN);
			printWithQuote(printer, Util.convertStringToSupportXMLSpecialChars(entry.getValue()));
		}        
	}

	@Override
	public void endElement(IElementHandler elementHandler, int level, String elementName) {
		// The popped entry is the parent map for a leaf, or the element's own map for a container.
		// A leaf whose only attribute is value is stored as a plain string; any other leaf becomes
		// a map of all its attributes added under its name.
		Map<String, IMsmsParameterValue> last = params.pop();
		if (lastElementName != null) {
			String value = lastAtts.get(VALUE_ATT);
			if ((lastAtts.size() == 1) && (value != null)) {
				if (lastElementName.equals(ID_TAG)) {
					handleIdInnerElement(last, value);
				}
				else {
					last.put(lastElementName, new MsmsStringValue(value));
				}
			} else {
				Map<String, IMsmsParameterValue> newParams = new HashMap<String, IMsmsParameterValue>();
				for (String key: lastAtts.keySet()) {
					newParams.put(key, new MsmsStringValue(lastAtts.get(key)));
				}
				addMapToMap(last, lastElementName, newParams);
			}
			lastElementName = null;
			lastAtts.clear();
			// An XML leaf is closed here with "/>".
			if (isHeaderCompleted) {
				handleEndInnerObjectByFormat();
			}
			
		} else {
			// A second pop reaches the parent map of the container just ended; it is pushed back
			// below, so the stack depth stays consistent.
			Map<String, IMsmsParameterValue> object = params.pop();	
			if (!isHeaderCompleted && elementName.equals(COLUMN_TAG)) {
				
				// Takes the first map stored under "column"; it needs both field and name entries,
				// or the cast chain throws.
				Map<String, IMsmsParameterValue> column = ((MsmsCollectionValue) object.get(elementName)).getValue().iterator().next();
				columnsMetaData.add(new ColumnMetaData((String)column.get(COLUMN_FIELD_NAME_ATT).getValue(),
													   (String)column.get(COLUMN_DISPLAY_NAME_ATT).getValue()));
			} else {
				handleEndObjectByFormat(level, elementName, object);
			}
			// Clearing the root after each level-0 object means the next object's map is again the
			// first entry under its name.
			if (level == 0) {
				object.clear();
			}
			params.push(object);
		}
		isLastHandledElementIsStartingTag = false;
	}
	
  @SuppressWarnings("unchecked")
	private void handleEndObjectByFormat(int level, String elementName, Map<String, IMsmsParameterValue> object) {
		// First entry stored under the element name; for level-0 objects the parent was cleared
		// before, so this is the object just ended.
		Map<String, IMsmsParameterValue> singleObject = ((MsmsCollectionValue) object.get(elementName)).getValue().iterator().next();
		switch(getFormat()) {
			case XML:
				handleEndObjectXML(level, elementName);
				break;
			default:
				handleEndObjectCsvOrTable(level, singleObject);
				break;
		}
  }

	private void handleEndObjectXML(int level, String elementName) {
		printIndentation(level, TAB);
		printer.print(OPEN_END_TAG);
		printer.print(elementName);
		printer.print(CLOSE_TAG);
	}

	/**
	 * Only level-0 objects make rows: one value per column, an empty string when missing, each
	 * followed by the separator, and each length widens its column.
	 */
	private void handleEndObjectCsvOrTable(int level, Map<String, IMsmsParameterValue> singleObject) {
		
		StringBuilder sb = new StringBuilder();
		if (level == 0) {
			for (ColumnMetaData columnData: columnsMetaData) {
				
				IMsmsParameterValue columnValue = getColumnValue(singleObject, columnData);

				String value = getColumnDisplayValue(columnValue);
				columnData.updateWidth(value.length());
				sb.append(value).append(VALUES_SEPARATOR);
			}
		}
		// Stays empty only when no columns are defined, so such objects store no row.
		if (sb.length() > 0) {
			getValues().add(compress(sb.toString()));
		}
	}

	private String getColumnDisplayValue(IMsmsParameterValue columnValue) {
		String value = null;
		if (columnValue != null) {
			value = (String)columnValue.getValue();
		} else {
			value = EMPTY_STRING;
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	private IMsmsParameterValue getColumnValue(
			Map<String, IMsmsParameterValue> singleObject, ColumnMetaData columnData) {
		IMsmsParameterValue columnValue = null;
		Map<String, IMsmsParameterValue> tempObject = singleObject;
		
		// Walks the dotted path, e.g. "a.b" gives "a", then "b". When a step is not a key of the
		// map, the step is matched against the "id" of entries in the last collection, and that
		// entry's "value" is used; a step that matches nothing gives no value. A string value ends
		// the walk.
		for (String att : columnData.getPathToValue()) {
			if (tempObject.get(att) == null) {
				IMsmsParameterValue collectionValue = columnValue;
				columnValue = null;
				if (collectionValue != null && collectionValue.getValue() != null && collectionValue instanceof MsmsCollectionValue) {
					for (Map<String, IMsmsParameterValue> elementAttributes: ((MsmsCollectionValue)collectionValue).getValue()) {
						IMsmsParameterValue idMsmsParameterValue = elementAttributes.get(ID_TAG);
						if (idMsmsParameterValue != null) {
							Object id = idMsmsParameterValue.getValue();
						
							if (att.equals(id)) {
								columnValue = elementAttributes.get(VALUE_ATT);
								break;
							}
						}
					}					
				}
			} else {
				columnValue = tempObject.get(att);
			}
			// A string value ends the walk and later path steps are ignored; a non-empty
			// collection moves the walk into its first map. For "disk.size", "disk" gives a
			// collection and "size" is then looked up in its first entry.
			if (columnValue instanceof MsmsStringValue) {
				break;
			} else if (columnValue != null && columnValue.getValue() != null && ((MsmsCollectionValue)columnValue).getValue().size() > 0) {
			  tempObject = ((MsmsCollectionValue)columnValue).getValue().iterator().next(); 
					
			}
		}
		return columnValue;
	}

	/**
	 * In XML, an element that got no child is closed as an empty tag; other formats print nothing
	 * here.
	 */
	private void handleEndInnerObjectByFormat() {
		switch(getFormat()) {
			case XML:
				printer.print(CLOSE_END_TAG);
				break;
			default:
				break;    
		}    
	}

	/**
	 * Gzip-decodes a stored row, then decodes the whole row with the platform charset, so a
	 * character split between two reads stays whole. An IOException yields an empty builder, which
	 * prints as an empty row.
	 */
	public StringBuilder decompress(byte[] compressed) {
		try {
			int BUFFER_SIZE = 32;
			ByteArrayInputStream is = new ByteArrayInputStream(compressed);
			GZIPInputStream gis = new GZIPInputStream(is, BUFFER_SIZE);

			ByteArrayOutputStream string = new ByteArrayOutputStream();
			byte[] data = new byte[BUFFER_SIZE];
			int bytesRead;
			// Reads 32-byte chunks until -1 marks the end of the gzip data.
			while ((bytesRead = gis.read(data)) != -1) {
				string.write(data, 0, bytesRead);
			}
			gis.close();
			is.close();

			return new StringBuilder(string.toString()); 
		} catch (IOException e) { //nothing to do
		}

		return new StringBuilder();
	}

	/**
	 * Gzips the platform-charset bytes. On any exception the raw bytes are stored instead, and
	 * decompress then fails on them and yields an empty row.
	 */
	private static byte[] compress(String string) {
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream(string.length()); 
			GZIPOutputStream gos = new GZIPOutputStream(os);
			gos.write(string.getBytes());
			gos.close();
			byte[] compressed = os.toByteArray();
			os.close();
			return compressed;  
		} catch(Exception e) {
			return string.getBytes();
		}
	}

	@Override
	public String getKey(String elementName, String idAtt, String valueAtt, int level) {
		return null;
	}

	@Override
	public String getKeyForObjectId() {
		return null;
	}

	@Override
	public String getObjectId(String elementName, String idAtt, String valueAtt) {
		return null;
	}

	@Override
	public void addObject(String objectId, Map<String, String> values) {
	}

	@Override
	protected void setCode(String value) {
		getReturnCode().setCode(value);
	}

	@Override
	protected void setMachineSessionId(String value) {
	}

	@Override
	protected void setLastChangeIndex(String value) {
	}

	@Override
	protected void setAServerStatus(String value) {
		aserverStatus = value;
	}

	@Override
	protected void setStatus(String value) {
		// A non-numeric status makes Integer.parseInt throw NumberFormatException.
		getReturnCode().setStatus(Integer.parseInt(value));
	}

	@Override
	protected void setStatus_str(String value) {
		getReturnCode().setStatus_str(value);
	}

	@Override
	protected void setRemoteAServerStatus(String value) {
	}

	/**
	 * An id child element is always kept under the backup key, and as id only when the parent has
	 * no id from its own attribute.
	 */
	private void handleIdInnerElement(Map<String, IMsmsParameterValue> parent, String idValue) {
		parent.put("msms_backup_id_attr", new MsmsStringValue(idValue));
		if (!parent.containsKey(ID_TAG)) {
			parent.put(ID_TAG, new MsmsStringValue(idValue));
		}
	}

	@SuppressWarnings("unchecked")
	private void addMapToMap(Map<String, IMsmsParameterValue> objects, String key, Map<String, IMsmsParameterValue> value) {
		if (objects.containsKey(key)) {
			if ((objects.get(key) instanceof MsmsCollectionValue)) {
				MsmsCollectionValue msmsValue = (MsmsCollectionValue)objects.get(key);
				msmsValue.getValue().add(value);
			} else {
				objects.put(key, value.get(VALUE_ATT));
			}
		} else {
			MsmsCollectionValue msmsValue = new MsmsCollectionValue();
			msmsValue.addObjectMap(value);

			((Map)objects).put(key, msmsValue);
		}
	}


	/**
	 * name is the dotted field path, split into steps for getColumnValue; width starts at the
	 * display length and is raised by each row value.
	 */
	private class ColumnMetaData {
		/**
		 * A regex, since String.split takes one; the escape makes the dot literal.
		 */
		private static final String DOT = "\\.";
		private String[] pathToValue = null;
		private String name = null;
		private String display = null;
		private int width = 0;

		public ColumnMetaData(String name, String display) {
			this.name = name;
			this.pathToValue = name.split(DOT);
			this.display = display;
			updateWidth(display.length());
		}

		/**
		 * Keeps the maximum, so widths never shrink.
		 */
		public void updateWidth(int  width) {
			this.width = Math.max(this.width, width);
		}

		protected String[] getPathToValue() {
			return pathToValue;
		}
	}
	
	public static XCLIResultSAXHandler buildHandler(final XcliManager xcliManager, final boolean withOutput) {
		// Defaults to compressed transfer.
		return buildHandler(xcliManager, withOutput, true);
	}
	
	public static XCLIResultSAXHandler buildHandler(final XcliManager xcliManager, final boolean withOutput, final boolean isCompressed) {
		OutputFormat format = OutputFormat.getFormat(xcliManager.commandObject.getFormat());
		String fullCommand = xcliManager.commandObject.getFullCommand();
		// Buffers all output; flush hands it to the manager only when withOutput is set and always
		// empties the buffer. isDirty returns true while nothing has been printed, and clear does
		// not reset that.
		Printer printer = new Printer() {
			private StringBuilder result = new StringBuilder();
			private boolean isBufferEmpty = true;
			
			@Override
			public void print(String s) {
				isBufferEmpty = false;
				result.append(s);
			}

			@Override
			public void flush() {
				if (withOutput) {
					xcliManager.print(result.toString());
				}
				clear();
			}

			@Override
			public boolean isDirty() {
				return isBufferEmpty;
			}

			@Override
			public void clear() {
				result =  new StringBuilder();
			}
		};

		return buildHandler(fullCommand, format, printer, isCompressed);
	}
	
	public static XCLIResultSAXHandler buildHandler(String fullCommand, final OutputFormat format, final Printer printer, final boolean isCompressed) {
		// Always builds a non-remote client.
		XCLIResultSAXHandler h = new XCLIResultSAXHandler(false, isCompressed);
		h.init(fullCommand, format, printer);
		return h;
	}
	
	private void setFullCommand(String fullCommand) {
		this.fullCommand = fullCommand;
	}
	private void setFormat(OutputFormat format) {
		this.format = format;
	}
	
	public OutputFormat getFormat() {
		return format;
	}
	
	/**
	 * Masks the value after "-p " before writing the command line. "cmd -p secret x=1" becomes
	 * "cmd -p ****** x=1". With no space after the value, indexOf gives -1, the rest is dropped,
	 * and "cmd -p secret" becomes "cmd -p ******".
	 */
	private void printXMLRootStart(String status) {
		String command = fullCommand;
		String passArgument = PASSWORD_PARAMETER;
		int passPos = XcliUtils.getStartIndexOfPasswordArgument(command, passArgument);
		if (passPos >= 0) {
			// hide the password value
			String leftPart = command.substring(0, passPos + passArgument.length());
			command = command.substring(passPos + passArgument.length());
			command = command.trim();
			passPos = Math.min(command.indexOf(SPACE), command.length());
			if (passPos >= 0) {
				command = command.substring(passPos).trim();
			}
			else {
				command = EMPTY_STRING;
			}
			command = leftPart.trim() + PASSWORD_FILLER + command;
			command = command.trim();
		}

		printer.print(OPEN_RETURN_TAG);
		printer.print(status);
		printer.print(COMMAND_LINE_ATT);
		printer.print(command.trim());
		printer.print(CLOSE_TAG_NEW_LINE);
		printer.print(START_OUTPUT_TAG);
	}
	
	private void printXMLRootStart() {
		printXMLRootStart(getReturnCode().getCode());
	}
	
	private void printXMLRootEnd() {
		printer.print(END_OUTPUT_TAG);
		printer.print(CLOSE_RETURN_TAG);
	}
	
	/**
	 * In XML the root is opened with the error code as status and left open; callers add the
	 * closing tags.
	 */
	private void printError(String errorCode, String description) {
		switch(getFormat()) {
			case XML:
				printXMLRootStart(errorCode);
				printer.print(START_DESCRIPTION_TAG);
				printer.print(description);
				printer.print(END_DESCRIPTION_TAG);
				break;
			case CSV:
				printWithQuote(printer, errorCode);
				printer.print(COMMA);
				printWithQuote(printer, description);
				printer.print(NEW_LINE);
				break;
			default:
				// Handle error on table format
				printer.print(ERROR_PREFIX);
				printer.print(errorCode);
				printer.print(NEW_LINE);
				printer.print(ERROR_DETAILS_PERFIX);
				printer.print(description);
				printer.print(NEW_LINE);
				break;
		}
	}

	public boolean isWarning() {
		return isWarning;
	}
	
	public MishmashError getReturnCode() {
		return returnCode;
	}

	public List<byte[]> getValues() {
		return values;
	}

	/**
	 * Maps each column field path to its position in the column order.
	 */
	public Map<String, Integer> getCoulmnMappingByFieldName() {
		Map<String, Integer> coulmnMappingByFieldName = new HashMap<String, Integer> ();
		for (ColumnMetaData col: columnsMetaData) {
			coulmnMappingByFieldName.put(col.name, columnsMetaData.indexOf(col));
		}
		return coulmnMappingByFieldName;
	}

	/**
	 * Sets the warning flag and the empty-list message from their elements before the normal
	 * handling runs; the warning flag is true only for the value "yes".
	 */
	private class InteractiveSAXFlatClient extends SAXFlatClient {
		public InteractiveSAXFlatClient(boolean isRemoteTarget, boolean isCompress) {
			super(isRemoteTarget, isCompress);
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
			if (localName.equals("warning")) {
				XCLIResultSAXHandler.this.isWarning = "yes".equals(atts.getValue(VALUE_ATT));
			} else {
				if (localName.equals("empty_table_message")) {
					XCLIResultSAXHandler.this.emptyListMsg = atts.getValue(VALUE_ATT);
				}
			}
			super.startElement(uri, localName, qName, atts);
		}
	}

	public Printer getPrinter() {
		return printer;
	}

  public SAXFlatClient getSaxClient() {
    return saxClient;
  }
}
