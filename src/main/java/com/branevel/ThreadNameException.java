package com.branevel;

/** Reports a job run skipped because it came too soon; the message is the job's thread name. */
final class ThreadNameException extends Exception {
    ThreadNameException(String threadName) {
        super(threadName);
    }
}
