/* Stand-in for the message-broker host's API: only the members this project calls. */
package com.zalneno.swiftlet.trace;

/** A trace space, enabled by the system property swiftlet.trace=true. */
public class TraceSpace {
	public boolean enabled = Boolean.getBoolean("swiftlet.trace");
	String name;

	TraceSpace(String name) {
		this.name = name;
	}

	public void trace(String source, String message) {
		System.out.println("[" + name + "] " + source + ": " + message);
	}
}
