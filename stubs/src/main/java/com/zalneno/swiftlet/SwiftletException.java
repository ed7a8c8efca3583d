/* Stand-in for the message-broker host's API: only the members this project calls. */
package com.zalneno.swiftlet;

public class SwiftletException extends Exception {
	public SwiftletException(String message) {
		super(message);
	}
}
