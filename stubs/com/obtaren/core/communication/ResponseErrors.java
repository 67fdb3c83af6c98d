/*
 * Stand-in for the outside library com.obtaren.core (not available): how reading a reply ended.
 */
package com.obtaren.core.communication;

public enum ResponseErrors
{
	OK, INVALID_XML, NO_STATUS, BAD_STATUS
}
