/* Stand-in for the message-broker host's API: only the members this project calls. */
package com.zalneno.swiftlet.threadpool;

import com.zalneno.mgmt.Configuration;
import com.zalneno.swiftlet.Swiftlet;

import java.util.HashMap;
import java.util.Map;

public class ThreadpoolSwiftlet extends Swiftlet {
	private final Map pools = new HashMap();

	/** The pool of that name; a closed one is replaced by a new one. */
	public synchronized ThreadPool getPool(String name) {
		ThreadPool pool = (ThreadPool) pools.get(name);
		if (pool == null || pool.isClosed()) {
			pool = new ThreadPool();
			pools.put(name, pool);
		}
		return pool;
	}

	protected void startup(Configuration config) {
	}

	protected synchronized void shutdown() {
		for (Object pool : pools.values())
			((ThreadPool) pool).close();
	}
}
