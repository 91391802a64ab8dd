/*
 * Abstract base that keeps a retry count, set once by the constructor and readable by subclasses.
 */
package com.caltelix.msg.transaction;

public abstract class AbstractRetryScheme {
    protected int mRetriedTimes;

    public AbstractRetryScheme(int retriedTimes) {
        mRetriedTimes = retriedTimes;
    }
}
