/* Stand-in for the message-broker host's API: only the members this project calls. */
package com.zalneno.mgmt;

/** The configuration of one swiftlet. */
public class Configuration extends Entity {
	MetaData metaData;
	boolean extension;
	byte[] imageArray;

	public Configuration(MetaData metaData) {
		super(metaData.name, metaData.displayName, metaData.description, null);
		this.metaData = metaData;
	}

	public void setExtension(boolean extension) {
		this.extension = extension;
	}

	public void setImageArray(byte[] imageArray) {
		this.imageArray = imageArray;
	}
}
