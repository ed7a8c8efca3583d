/* Stand-in for the message-broker host's API: only the members this project calls. */
package com.zalneno.swiftlet.trace;

import com.zalneno.mgmt.Configuration;
import com.zalneno.swiftlet.Swiftlet;

import java.util.HashMap;
import java.util.Map;

public class TraceSwiftlet extends Swiftlet {
	private final Map spaces = new HashMap();

	public synchronized TraceSpace getTraceSpace(String name) {
		TraceSpace space = (TraceSpace) spaces.get(name);
		if (space == null) {
			space = new TraceSpace(name);
			spaces.put(name, space);
		}
		return space;
	}

	protected void startup(Configuration config) {
	}

	protected void shutdown() {
	}
}
