/*
 * Drives the client core end to end through a small login project and checks the order of its
 * work. ProjectManager starts a LoginProject, whose onStart runs a task that yields EsRegister.
 * The launcher added there turns that event into a login task yielding EsLogin or, when refusing,
 * EeLogin. The handlers record each event, and the login outcome finishes the project, so onStop
 * releases the waiting test. The project's events also reach its .ui uri, where a Recorder
 * collects them, and each test uses its own action and uri on the shared Core and ProjectManager
 * instances.
 */
package client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;

import client.core.model.Event;
import client.core.model.EventHandler;
import client.core.model.EventListener;
import client.core.model.Notifiers;
import client.core.model.Task;
import client.core.model.project.Launcher;
import client.core.model.project.Project;

import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.cloud.event.EeLogin;
import com.caltelix.msg.cloud.event.EsLogin;
import com.caltelix.msg.cloud.event.EsRegister;

@RunWith(AppTestRunner.class)
public class CoreTest {

    /** Registers, then logs in through a launcher added in onStart, as the cloud login does. */
    static class LoginProject extends Project {
        /**
         * mCreated counts registration tasks and numbers each uid after the count; mLoggedIn
         * counts login tasks. mHandled keeps handler calls in order, in a thread-safe list because
         * callbacks fill it and the test thread reads it.
         */
        final AtomicInteger mCreated = new AtomicInteger();
        final AtomicInteger mLoggedIn = new AtomicInteger();
        final List<String> mHandled = new CopyOnWriteArrayList<String>();
        final boolean mRefuse;
        /**
         * volatile because the test swaps in a fresh latch before a second run, while onStop may
         * read it from another thread.
         */
        volatile CountDownLatch mStopped = new CountDownLatch(1);

        LoginProject(String uiUri, boolean refuse) {
            super("login");
            mRefuse = refuse;
            // Events the project's tasks produce are also sent to uiUri, where runProject has a
            // Recorder listening.
            addTo(uiUri);
            addEventHandler(EsRegister.class, new EventHandler() {
                public void onHandleEvent(Event event) {
                    mHandled.add("registered " + ((EsRegister) event).getUid());
                }
            });
            addEventHandler(EsLogin.class, new EventHandler() {
                public void onHandleEvent(Event event) {
                    mHandled.add("logged in");
                    // finish ends the run and leads to onStop; both outcome handlers call it, so
                    // either path releases mStopped.
                    finish();
                }
            });
            addEventHandler(EeLogin.class, new EventHandler() {
                public void onHandleEvent(Event event) {
                    mHandled.add("refused");
                    finish();
                }
            });
        }

        @Override
        protected void onStart() {
            // Added on each start rather than in the constructor; the reuse test expects exactly
            // two login tasks after two runs, so each run's EsRegister must launch just one.
            addLauncher(new Launcher(EsRegister.class) {
                public Task tryLaunch(Event event) {
                    return new Task() {
                        protected Event process() {
                            mLoggedIn.incrementAndGet();
                            return mRefuse ? new EeLogin("login failed") : new EsLogin();
                        }
                    };
                }
            });
            exec(new Task() {
                protected Event process() {
                    // The first run gives uid1, and a second run of the same project gives uid2.
                    return new EsRegister("uid" + mCreated.incrementAndGet(), "pw");
                }
            });
        }

        @Override
        protected void onStop() {
            mStopped.countDown();
        }
    }

    static class Recorder implements EventListener {
        final List<Event> mEvents = new CopyOnWriteArrayList<Event>();
        /**
         * Counts down once per event, and await fails the test if fewer than the expected number
         * arrive within 5 seconds.
         */
        final CountDownLatch mLatch;

        Recorder(int expected) {
            mLatch = new CountDownLatch(expected);
        }

        public void onEvent(Event event) {
            mEvents.add(event);
            mLatch.countDown();
        }

        void await() throws InterruptedException {
            assertTrue("events delivered", mLatch.await(5, TimeUnit.SECONDS));
        }
    }

    private static LoginProject runProject(String action, boolean refuse, Recorder ui) throws Exception {
        LoginProject p = new LoginProject(action + ".ui", refuse);
        // The listener is added before the project runs, so none of the project's events can be
        // missed.
        Core.getInstance().addListener(action + ".ui", ui);
        ProjectManager.getInstance().register(action, p);
        ProjectManager.getInstance().exec(action);
        // Waits first for the project to stop, then for the UI events, each for up to 5 seconds.
        assertTrue(p.mStopped.await(5, TimeUnit.SECONDS));
        ui.await();
        return p;
    }

    @Test
    public void projectRunsTaskLauncherAndHandlersAndTellsItsUri() throws Exception {
        Recorder ui = new Recorder(2);
        LoginProject p = runProject("test.LOGIN", false, ui);

        assertEquals(1, p.mCreated.get());
        assertEquals(1, p.mLoggedIn.get());
        assertEquals("[registered uid1, logged in]", p.mHandled.toString());
        assertTrue(ui.mEvents.get(0) instanceof EsRegister);
        assertTrue(ui.mEvents.get(1) instanceof EsLogin);
    }

    @Test
    public void errorEventTakesTheErrorPath() throws Exception {
        Recorder ui = new Recorder(2);
        LoginProject p = runProject("test.LOGIN_REFUSED", true, ui);

        assertEquals("[registered uid1, refused]", p.mHandled.toString());
        assertTrue(ui.mEvents.get(1) instanceof EeLogin);
    }

    @Test
    public void reusedProjectRunsEachTaskOncePerRun() throws Exception {
        LoginProject p = runProject("test.LOGIN_TWICE", false, new Recorder(2));
        // A fresh latch, because the first run already counted the old one down to zero.
        p.mStopped = new CountDownLatch(1);
        ProjectManager.getInstance().exec("test.LOGIN_TWICE");
        assertTrue(p.mStopped.await(5, TimeUnit.SECONDS));

        assertEquals(2, p.mCreated.get());
        assertEquals(2, p.mLoggedIn.get());
        assertEquals("[registered uid1, logged in, registered uid2, logged in]", p.mHandled.toString());
    }

    @Test
    public void removedListenerHearsNothing() throws Exception {
        Recorder kept = new Recorder(2);
        // Its latch is never awaited; only its empty event list is checked.
        Recorder removed = new Recorder(1);
        Core.getInstance().addListener("test.update", kept);
        Core.getInstance().addListener("test.update", removed);
        Core.getInstance().removeListener("test.update", removed);

        Event pushed = new Event("test");
        pushed.setTo(new Notifiers("test.update"));
        // The pushed event goes straight to the uri's listeners, and the task's result is sent to
        // the uri given by addTo.
        Core.getInstance().push(pushed);
        Task task = new Task() {
            protected Event process() {
                return new EsLogin();
            }
        };
        task.addTo("test.update");
        Core.getInstance().exec(task);
        kept.await();

        // kept must get exactly these two events: the pushed event object itself first, then the
        // task's result.
        assertEquals(pushed, kept.mEvents.get(0));
        assertTrue(kept.mEvents.get(1) instanceof EsLogin);
        assertEquals(0, removed.mEvents.size());
    }
}
