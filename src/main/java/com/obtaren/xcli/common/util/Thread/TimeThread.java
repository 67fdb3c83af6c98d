package com.obtaren.xcli.common.util.Thread;

import com.obtaren.xcli.XcliUtils;

import org.apache.log4j.Logger;

/**
 * Thread to handle a time before interruption.
 * 
 */
public class TimeThread extends Thread {
    private static final Logger log = Logger.getLogger(TimeThread.class);
    // timeFraction and timeMS is mili seconds.
    // If timeFraction is negative time then don't handle fractions
    private CallBackTimeInterface receiver;
    private int timeMS;
    private long timeFraction;

    /**
     * needed parameters for operating.
     * @param timeMS the time to wait
     * @param timeFraction fraction time to notify callback or -1
     * @param receiver callback
     */
    public TimeThread(int timeMS, long timeFraction, CallBackTimeInterface receiver) {
        this.timeMS = timeMS;
        this.timeFraction = timeFraction;
        this.receiver = receiver;
    }

    public void run(){
        super.run();
        if (XcliUtils.DEBUG_MODE) {log.debug("TimeThread started. Going to sleep "+ timeMS +" Milli Seconds with fractions of "+timeFraction +" Milli Seconds");}

        try {
            // A negative fraction means a single sleep and one callback with -1 at the end.
            if (timeFraction < 0)
            {
                // means handle whole time
                Thread.sleep(timeMS);
                receiver.callBackAfterTimeout(-1);
            } else {
                int i = 0;
                // Integer division: timeMS 1000 with fraction 300 gives 3 steps, callbacks 0,1,2
                // before sleeps and 3 at the end, so about 900 ms pass, not 1000. A fraction of
                // zero throws ArithmeticException.
                for (i = 0; i < timeMS/timeFraction; i++) {
                    receiver.callBackAfterTimeout(i);
                    Thread.sleep(timeFraction);
                }
                receiver.callBackAfterTimeout(i);
                
            }
        } catch (InterruptedException e) {
            if (XcliUtils.DEBUG_MODE) {
            if (XcliUtils.DEBUG_MODE) {log.debug("TimeThread Interrupted !!!");}
            }
        }

        if (XcliUtils.DEBUG_MODE) {log.debug("TimeThread terminated normally.");}
    }
}
