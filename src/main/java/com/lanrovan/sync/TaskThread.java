package com.lanrovan.sync;

final class TaskThread extends Thread {

	private TaskManager task;
	
	TaskThread(TaskManager task) {
		super();
		this.task = task;
	}
	
	@Override
	public final void run() {
		TaskManager.access$000(task);
	}

}
