/*
 * Stand-in for the outside library com.obtaren.msms (not available): the handler an element
 * event comes from.
 */
package com.obtaren.msms.flatclient;

public interface IElementHandler
{
}
