/*
 * Receives status text, byte progress against total, and the final Response.
 */
package com.jalvotra.expenser.frame.task;

public interface ITaskManagerMaster {

	public void notifyDoing(String doingSth);

	public void process(int bytesCount, int totalSize);

	public void finish(Response result);
}
