/*
 * Stand-in for the outside library com.obtaren.msms (not available): keys and stores the objects
 * of a reply.
 */
package com.obtaren.msms.flatclient;

import java.util.Map;

public interface ISAXResponseHandler
{
	String getKey(String elementName, String idAtt, String valueAtt, int level);

	String getKeyForObjectId();

	String getObjectId(String elementName, String idAtt, String valueAtt);

	void addObject(String objectId, Map<String, String> values);
}
