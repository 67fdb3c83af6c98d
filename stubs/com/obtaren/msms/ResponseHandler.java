/*
 * Stand-in for the outside library com.obtaren.msms (not available): reads one reply from the
 * stream of a connection.
 */
package com.obtaren.msms;

import java.io.IOException;
import java.io.InputStream;

public interface ResponseHandler<T>
{
	T handleResponse(InputStream stream) throws IOException;
}
