/* Stand-in for the message-broker host's API: only the members this project calls. */
package com.zalneno.swiftlet.timer;

import com.zalneno.mgmt.Configuration;
import com.zalneno.swiftlet.Swiftlet;
import com.zalneno.swiftlet.timer.event.TimerEvent;
import com.zalneno.swiftlet.timer.event.TimerListener;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Calls each listener every interval (ms) until it is removed or the timer shuts down. */
public class TimerSwiftlet extends Swiftlet {
	private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(4);
	private final Map tasks = new IdentityHashMap();

	public synchronized void addTimerListener(long interval, final TimerListener listener, boolean threadpool) {
		tasks.put(listener, timer.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				try {
					listener.performTimeAction(new TimerEvent(TimerSwiftlet.this));
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}, interval, interval, TimeUnit.MILLISECONDS));
	}

	public synchronized void removeTimerListener(long interval, TimerListener listener) {
		ScheduledFuture task = (ScheduledFuture) tasks.remove(listener);
		if (task != null)
			task.cancel(false);
	}

	protected void startup(Configuration config) {
	}

	protected void shutdown() {
		timer.shutdown();
	}
}
