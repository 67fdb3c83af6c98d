package com.obtaren.xcli.common.util.Thread;

/**
 * Interface for classes who wish to get notified that time is expired.
 *
 */
public interface CallBackTimeInterface {
    /**
     * method for timeout callback.
     * @param secondsElapsed negative value then end of time occurred,
     * otherwise the index of the elapsed fraction of the timeout.
     */
    public void callBackAfterTimeout(int secondsElapsed);    
}
