/*
 * Rebuilds a queued log4j event with a given timestamp and keeps a Throwable from the original
 * logging call. The location the layout prints is then worked out from that saved stack instead of
 * from the writer thread.
 */
package com.obtaren.xcli.common.logging;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;

public class XIVLoggingEvent extends LoggingEvent
{
    private static final long serialVersionUID = 1L;
    private static Logger log = Logger.getLogger(XIVLoggingEvent.class);

    protected LocationInfo locationInfo;

    protected Throwable stackTrace;

    public XIVLoggingEvent(LoggingEvent event, long timeStamp, Throwable stackTrace)
    {
        // Naming Category as the caller class makes LocationInfo take the first frame after the
        // log4j logging calls, which is the code that did the logging.
        super(Category.class.getName(), log, timeStamp, event.getLevel(), event.getMessage(), getException(event));

        this.stackTrace = stackTrace;
    }

    public LocationInfo getLocationInformation()
    {
        if (locationInfo == null)
        {
            // Built once, on first use; with no saved stack a new Throwable is used, which points
            // into the writer thread.
            locationInfo = new LocationInfo(this.stackTrace == null ? new Throwable() : stackTrace, fqnOfCategoryClass);
        }
        return locationInfo;
    }

    private static Throwable getException(LoggingEvent event)
    {
        Throwable exception = null;

        // Null when the original event carried no throwable.
        if (event.getThrowableInformation() != null)
            exception = event.getThrowableInformation().getThrowable();

        return exception;
    }
}
