/*
 * Stand-in for the outside library com.obtaren.core (not available): a parameter value parsed
 * from a reply.
 */
package com.obtaren.core.common.util;

public interface IMsmsParameterValue
{
	Object getValue();
}
