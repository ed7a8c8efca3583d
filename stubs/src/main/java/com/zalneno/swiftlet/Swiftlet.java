/* Stand-in for the message-broker host's API: only the members this project calls. */
package com.zalneno.swiftlet;

import com.zalneno.mgmt.Configuration;

/** A part of the router, started and stopped by the SwiftletManager. */
public abstract class Swiftlet {
	String name;

	public String getName() {
		return name;
	}

	public Configuration getConfigurationTemplate() {
		return null;
	}

	protected abstract void startup(Configuration config) throws SwiftletException;

	protected abstract void shutdown() throws SwiftletException;
}
