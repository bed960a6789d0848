/*
 * Task contract with state codes idle 0, running 1, aborted 2.
 */
package com.jalvotra.expenser.frame.task;

public interface ITask {
	public static final int IDLE = 0;
	public static final int RUNNING = 1;
	public static final int ABORTED = 2;

	public boolean action();

	public void abort();
}
