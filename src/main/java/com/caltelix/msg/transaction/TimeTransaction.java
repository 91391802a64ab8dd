package com.caltelix.msg.transaction;

import android.content.Context;
import android.net.Uri;

/**
 * This class represents a transaction that is processed at a given time.
 */
public abstract class TimeTransaction extends Observable {
    /**
     * A transaction scheduled to run no earlier than mSendTime.
     */
    protected final int  mServiceId;          // the service id
    protected Uri        mUri;
    protected long       mSendTime;           // the time send the transaction
    protected Context    mContext;            // refer to the instance of context

    /**
     * Initialize the common fields in a transaction object.
     * 
     * @param context the context, which must also be an Observer
     * @param serviceId the service id
     * @param uri message uri
     * @param sendingTime the send time; a past one lets ScheduleSendTransaction tell a late alarm
     */
    public TimeTransaction(Context context, int serviceId, Uri uri, long sendingTime) {
        mContext = context;
        mServiceId = serviceId;
        mUri = uri;
        mSendTime = sendingTime;

        // Register the context as an observer of this transaction.
        attach((Observer) context);
    }

    /**
     * Get the service id of this transaction.
     * 
     * @return the service id associated with this transaction
     */
    public int getServiceId() {
        return mServiceId;
    }

    public Uri getUri() {
        return mUri;
    }

    /**
     * The same kind of transaction for the same message and time: ScheduleService drops such a
     * duplicate while one is pending or running.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        TimeTransaction t = (TimeTransaction) o;
        return mSendTime == t.mSendTime && (mUri == null ? t.mUri == null : mUri.equals(t.mUri));
    }

    @Override
    public int hashCode() {
        return (mUri == null ? 0 : mUri.hashCode()) ^ (int) mSendTime;
    }

    public abstract boolean process();
}
