package com.caltelix.msg.transaction;

import java.util.ArrayList;

/**
 * Subject side of the observer pattern used by the scheduled-message transactions: each attached
 * Observer is told once when the transaction finishes, and may detach itself from its callback.
 */
public abstract class Observable {
    private final ArrayList<Observer> mObservers = new ArrayList<Observer>();

    /**
     * An observer attached twice is kept once, so it is notified once.
     */
    public void attach(Observer observer) {
        // attach and detach may come from different threads, so the list is guarded.
        synchronized (mObservers) {
            // contains uses equals, so an equal observer also counts as already attached.
            if (!mObservers.contains(observer)) {
                mObservers.add(observer);
            }
        }
    }

    public void detach(Observer observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }

    /**
     * Notifies a copy of the list, so an observer may detach inside update().
     */
    public void notifyObservers() {
        ArrayList<Observer> observers;
        synchronized (mObservers) {
            // The copy is made under the lock and the callbacks run outside it. An observer
            // detached during the loop still gets this round's update.
            observers = new ArrayList<Observer>(mObservers);
        }
        for (Observer observer : observers) {
            observer.update(this);
        }
    }
}
