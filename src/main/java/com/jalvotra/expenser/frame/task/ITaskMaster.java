/*
 * Receives status text about current work and a completion signal.
 */
package com.jalvotra.expenser.frame.task;

public interface ITaskMaster {

	public void notifyNowDoing(String doingSth);

	public void onFinish();
}
