/* Stand-in for the message-broker host's API: only the members this project calls. */
package com.zalneno.mgmt;

public class MetaData {
	String displayName, vendor, version, description, name, className;

	public MetaData(String displayName, String vendor, String version, String description) {
		this.displayName = displayName;
		this.vendor = vendor;
		this.version = version;
		this.description = description;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setClassName(String className) {
		this.className = className;
	}
}
