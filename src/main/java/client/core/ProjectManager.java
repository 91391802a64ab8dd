/*
 * Keeps one process-wide map from action to Project and starts a project by its action. register
 * replaces any project already under that action, and exec hands the project's start() to a Core
 * worker thread.
 */
package client.core;

import client.core.model.Event;
import client.core.model.Task;
import client.core.model.project.Project;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Projects by the action that starts them; exec starts one on a Core worker thread.
 */
public class ProjectManager {
	private static final String TAG = "ProjectManager";

	private static final ProjectManager sInstance = new ProjectManager();

	private final ConcurrentHashMap<String, Project> mProjects = new ConcurrentHashMap<String, Project>();

	public static ProjectManager getInstance() {
		return sInstance;
	}

	public void register(String action, Project project) {
		mProjects.put(action, project);
	}

	public Project getProject(String action) {
		return mProjects.get(action);
	}

	public void exec(String action) {
		final Project project = mProjects.get(action);
		if (project == null) {
			Core.LOG.d(TAG, "no project for " + action);
			return;
		}
		Core.getInstance().exec(new Task() {
			@Override
			protected Event process() {
				project.start();
				// Returning null makes Core skip delivery, since this task has no event of its
				// own.
				return null;
			}
		});
	}
}
