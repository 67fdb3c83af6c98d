/*
 * Declares the callback that maps one system state to the value used to group it.
 */
package com.obtaren.xcli.state;

public interface SystemValueExtractor
{
    public Object getValue(SystemState system);
}
