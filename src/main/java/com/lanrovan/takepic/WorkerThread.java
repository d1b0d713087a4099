/*
 * Thread that records itself as the manager's running thread, then calls runTasks on it.
 */
package com.lanrovan.takepic;

final class WorkerThread extends Thread {
	private UiTaskManager owner;

	WorkerThread(UiTaskManager manager) {
		owner = manager;
	}

	@Override
	public final void run() {
		owner.runningThread = Thread.currentThread();
		owner.runTasks();
	}
}
