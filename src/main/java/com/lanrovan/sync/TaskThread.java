/*
 * Thread whose whole body passes its TaskManager to TaskManager.runTasks.
 */
package com.lanrovan.sync;

final class TaskThread extends Thread {

	private TaskManager manager;
	
	TaskThread(TaskManager manager) {
		super();
		this.manager = manager;
	}
	
	@Override
	public final void run() {
		TaskManager.runTasks(manager);
	}

}
