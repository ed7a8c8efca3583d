/* Stand-in for the message-broker host's API: only the members this project calls. */
package com.zalneno.router.swiftlets;

import com.zalneno.swiftlet.SwiftletManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** The router's SwiftletManager, configured by a property file. */
public class SwiftletManagerImpl extends SwiftletManager {

	/** The router's values become those of this file alone. */
	public void loadProperties(String file) throws IOException {
		properties.clear();
		InputStream in = new FileInputStream(file);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
	}
}
