/*
 * Runs submitted tasks on a fixed set of worker threads started at construction. The shared queue
 * doubles as the monitor: execute enqueues and wakes one waiting worker, and each worker loops
 * forever, waiting while the queue is empty, then running one task outside the lock.
 */
package com.qualevik.identityx.api.util;

public class ThreadQueue {

	private final Worker[] workers;
	private final Queue queue = new Queue();

	public ThreadQueue(int numThreads) {
		this.workers = new Worker[numThreads];
		for (int i = 0; i < numThreads; ++i) {
			this.workers[i] = new Worker();
			this.workers[i].start();
		}
	}

	public void execute(Runnable task) {
		synchronized (this.queue) {
			this.queue.enqueue(task);
			this.queue.notify();
		}
	}

	public Thread[] getThreads() {
		return this.workers;
	}

	/**
	 * Drops only queued tasks; a task already taken by a worker still runs.
	 */
	public void cancel() {
		synchronized (this.queue) {
			while(!queue.isEmpty()) {
				this.queue.dequeue();
			}
		}
	}

	final class Worker extends Thread {

		public Worker() {
			super("worker");
		}

		@Override
		public final void run() {
			while (true) {
				Runnable task;

				synchronized (queue) {
					while (queue.isEmpty()) {
						try {
							queue.wait();
						} catch (Exception ex) {
							Log.error(ex.getMessage());
						}
					}
					task = (Runnable)queue.dequeue();
				}

				try {
					task.run();
				} catch (Exception ex) {
					Log.error(ex.getMessage());
				}

			}
		}

	}

}
