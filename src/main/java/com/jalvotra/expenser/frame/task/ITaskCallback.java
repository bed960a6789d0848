/*
 * Callback told when a task starts and when it finishes.
 */
package com.jalvotra.expenser.frame.task;

public interface ITaskCallback {
	public void onStart(Task task);

	public boolean onFinish(Task task, Response result);
}
