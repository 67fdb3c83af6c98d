package com.obtaren.xcli.common.util.Thread;

/**
 * Interface for classes who wish to get notified during the waiting that timeout expired
 * and wish to have a validation on the timeout.
 */
public interface CallBackTimeWithValidationInterface extends CallBackTimeInterface {
    /**
     * getting the callback from time thread.
     * @param callBackFrom calling object
     * @return the validation result
     */
    boolean callBackValidation(Object callBackFrom);
}
