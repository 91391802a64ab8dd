package com.caltelix.msg.transaction;

import static org.junit.Assert.assertEquals;

import com.caltelix.msg.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class ObservableTest {
    /**
     * A schedule transaction attaches its service twice (TimeTransaction and its subclass), and
     * the service detaches inside update(): it must hear each transaction end once.
     */
    @Test
    public void observerAttachedTwiceIsToldOnceAndMayDetachInUpdate() {
        final Observable transaction = new Observable() {
        };
        final int[] calls = new int[1];
        Observer service = new Observer() {
            public void update(Observable observable) {
                calls[0]++;
                observable.detach(this);
            }
        };
        transaction.attach(service);
        // The second attach of the same observer must not make it heard twice.
        transaction.attach(service);
        transaction.notifyObservers();
        transaction.notifyObservers();
        // One call in all: the double attach gives a single update, and the detach inside it
        // leaves the second notify with no observer.
        assertEquals(1, calls[0]);
    }
}
