/*
 * Declares a contract for printing statements, flushing them, checking a dirty state and clearing.
 */
package com.obtaren.xcli.common.xml;

public interface Printer {
    void print(String statement);
    
    void flush();

	boolean isDirty();

	void clear();
}
