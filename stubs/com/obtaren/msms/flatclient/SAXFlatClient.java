/*
 * Stand-in for the outside library com.obtaren.msms (not available): parses one reply from the
 * open stream of a connection, hands its status values to a BaseResponseHandler and the children
 * of its return part (and of each registered path) to an ISAXEventHandler. It stops at the end of
 * the root element and leaves the stream open, so the connection can carry the next command.
 */
package com.obtaren.msms.flatclient;

import com.obtaren.msms.BaseResponseHandler;

import java.io.FilterReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXFlatClient extends DefaultHandler
{
	public enum OBJECT_HANDLER_TYPE
	{
		DELEGATE
	}

	private static final String COMMAND_PATH = "./command/administrator/command";
	private static final String RETURN_PATH = COMMAND_PATH + "/return";
	private static final String ASERVER_PATH = "./command/aserver";

	private final Map<String, ISAXEventHandler> handlers = new HashMap<String, ISAXEventHandler>();
	private final ElementPath path = new ElementPath();
	private BaseResponseHandler responseHandler;

	/** Thrown at the end of the root element to stop the parser before it reads on. */
	private static class ReplyEnd extends SAXException
	{
		private static final long serialVersionUID = 1L;
	}

	/** The names of the open elements, shown as "./a/b/c". */
	public static class ElementPath
	{
		private final LinkedList<String> names = new LinkedList<String>();

		public boolean containes(String xpath)
		{
			return toString().contains(xpath);
		}

		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder(".");
			for (String name : names)
			{
				sb.append('/').append(name);
			}
			return sb.toString();
		}
	}

	public SAXFlatClient(boolean isRemoteTarget, boolean isCompress)
	{
	}

	public boolean init(OBJECT_HANDLER_TYPE type, Object objectIdHandler, Object keyHandler, ISAXEventHandler handler)
	{
		handlers.clear();
		handlers.put(RETURN_PATH, handler);
		return true;
	}

	public void addObjectHandlers(OBJECT_HANDLER_TYPE type, String xpath, String tag, Object keyHandler, ISAXEventHandler handler)
	{
		handlers.put(xpath, handler);
	}

	public ElementPath getPath()
	{
		return path;
	}

	public boolean parse(Reader reader, BaseResponseHandler handler)
	{
		responseHandler = handler;
		path.names.clear();
		// The parser closes its input when it stops; the connection must stay open.
		Reader unclosable = new FilterReader(reader)
		{
			@Override
			public void close()
			{
			}
		};
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(new InputSource(unclosable), this);
			return true;
		}
		catch (ReplyEnd end)
		{
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
	{
		String parent = path.toString();
		path.names.add(localName);
		if (parent.equals(COMMAND_PATH) && atts.getValue("value") != null)
		{
			responseHandler.setStatusValue(localName, atts.getValue("value"));
		}
		else if (path.toString().equals(ASERVER_PATH))
		{
			responseHandler.setStatusValue("aserver", atts.getValue("status"));
		}
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (int i = 0; i < atts.getLength(); i++)
		{
			values.put(atts.getLocalName(i), atts.getValue(i));
		}
		for (Map.Entry<String, ISAXEventHandler> handler : handlers.entrySet())
		{
			int level = levelUnder(handler.getKey());
			if (level >= 0)
			{
				handler.getValue().startElement(null, level, localName, values);
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		for (Map.Entry<String, ISAXEventHandler> handler : handlers.entrySet())
		{
			int level = levelUnder(handler.getKey());
			if (level >= 0)
			{
				handler.getValue().endElement(null, level, localName);
			}
		}
		path.names.removeLast();
		if (path.names.isEmpty())
		{
			throw new ReplyEnd();
		}
	}

	/**
	 * The depth of the current element below the given path, 0 for a direct child, or -1 when it
	 * is not inside it.
	 */
	private int levelUnder(String xpath)
	{
		String current = path.toString();
		if (!current.startsWith(xpath + "/"))
		{
			return -1;
		}
		return current.substring(xpath.length() + 1).split("/").length - 1;
	}
}
