/*
 * Holds one log4j event together with the system state that was current when it was queued. The
 * constructor also captures a Throwable and the time, so the writer thread can later log the event
 * as of the moment of the call.
 */
package com.obtaren.xcli.common.logging;

import com.obtaren.xcli.state.SystemState;

import org.apache.log4j.spi.LoggingEvent;

class QueueMessage
{
    private LoggingEvent _event = null;
    private SystemState _currentSystem = null;
    private Throwable _stackTrace = null;
    private long _timeStamp = 0;

    public QueueMessage(LoggingEvent event, SystemState currentSystem)
    {
        _event = event;
        _currentSystem = currentSystem;

        // Created on the logging thread, so its stack shows the original caller.
        _stackTrace = new Throwable();
        _timeStamp = System.currentTimeMillis();
    }

    public LoggingEvent getEvent()
    {
        return _event;
    }

    public SystemState getCurrentSystem()
    {
        return _currentSystem;
    }

    public Throwable getStackTrace()
    {
        return _stackTrace;
    }

    public long getTimeStamp()
    {
        return _timeStamp;
    }
}
