/* Stand-in for the message-broker host's API: only the members this project calls. */
package com.zalneno.swiftlet.log;

import com.zalneno.mgmt.Configuration;
import com.zalneno.swiftlet.Swiftlet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** The router log, handed on to the logger "swiftlet". */
public class LogSwiftlet extends Swiftlet {
	private static Log log = LogFactory.getLog("swiftlet");

	public void logInformation(String source, String message) {
		log.info(source + ": " + message);
	}

	public void logWarning(String source, String message) {
		log.warn(source + ": " + message);
	}

	public void logError(String source, String message) {
		log.error(source + ": " + message);
	}

	protected void startup(Configuration config) {
	}

	protected void shutdown() {
	}
}
