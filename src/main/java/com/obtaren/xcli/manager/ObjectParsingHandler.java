/*
 * Declares an empty public class in the manager package, with no members.
 */
package com.obtaren.xcli.manager;

public class ObjectParsingHandler
{
}
