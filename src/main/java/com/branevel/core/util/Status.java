package com.branevel.core.util;

/**
 * The status of an operation.
 *
 */
public enum Status {
    Initialize, // Use this state when the Status object is created and the work hasn't started yet.
    Pending, // Use this state when the Status object is created but the work hasn't started yet.
    Running, // Use this state to do some work.
    FinishedSuccessfully, // Use this state to indicate a successful finish of the work.
    FinishedWithError; // Use this state to indicate an error occured while doing the work.

}
