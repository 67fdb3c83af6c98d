/*
 * Stand-in for the outside library com.obtaren.msms (not available): receives the elements of a
 * reply part; level 0 is a direct child of that part.
 */
package com.obtaren.msms.flatclient;

import java.util.Map;

public interface ISAXEventHandler
{
	boolean startElement(IElementHandler elementHandler, int level, String elementName, Map<String, String> atts);

	void endElement(IElementHandler elementHandler, int level, String elementName);
}
