/*
 * Stand-in for the outside library com.obtaren.core (not available): a plain text value.
 */
package com.obtaren.core.common.util;

public class MsmsStringValue implements IMsmsParameterValue
{
	private final String value;

	public MsmsStringValue(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}
}
