/* Stand-in for the message-broker host's API: only the members this project calls. */
package com.zalneno.swiftlet.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs each dispatched task that is still valid on a thread of its own pool. */
public class ThreadPool {
	private final ExecutorService executor = Executors.newCachedThreadPool();

	public void dispatchTask(final AsyncTask task) {
		executor.execute(new Runnable() {
			public void run() {
				if (task.isValid())
					task.run();
			}
		});
	}

	public void close() {
		executor.shutdown();
	}

	boolean isClosed() {
		return executor.isShutdown();
	}
}
