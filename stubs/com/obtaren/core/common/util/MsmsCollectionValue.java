/*
 * Stand-in for the outside library com.obtaren.core (not available): a value holding several
 * objects, each a map of its parameters; getValue returns the live collection.
 */
package com.obtaren.core.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class MsmsCollectionValue implements IMsmsParameterValue
{
	private final Collection<Map<String, IMsmsParameterValue>> objects = new ArrayList<Map<String, IMsmsParameterValue>>();

	public void addObjectMap(Map<String, IMsmsParameterValue> objectMap)
	{
		objects.add(objectMap);
	}

	public Collection<Map<String, IMsmsParameterValue>> getValue()
	{
		return objects;
	}
}
