/* Stand-in for the message-broker host's API: only the members this project calls. */
package com.zalneno.swiftlet.threadpool;

public interface AsyncTask extends Runnable {
	boolean isValid();

	boolean isLongRunner();

	String getDispatchToken();

	String getDescription();

	void stop();
}
