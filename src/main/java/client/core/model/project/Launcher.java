package client.core.model.project;

import client.core.model.Event;
import client.core.model.Task;

/**
 * Gives the follow-up task of a project for each event of one class.
 */
public abstract class Launcher {
	private Class<? extends Event> mEventClass;

	public Launcher(Class<? extends Event> eventClass) {
		mEventClass = eventClass;
	}

	public abstract Task tryLaunch(Event event);

	Task launch(Event event) {
		// The class must match exactly, so events of a subclass of mEventClass get no task.
		return (event.getClass() == mEventClass) ? tryLaunch(event) : null;
	}
}
