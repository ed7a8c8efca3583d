package com.zalneno.extension.scriptengine;

/**
 * Logger interface for scriptlets.
 */
public interface ScriptletLogger {
	/**
	 * Log an information message.
	 * @param msg The message.
	 */
	public void logInformation (String msg);
	
	/**
	 * Log an warning message.
	 * @param msg The message.
	 */
	public void logWarning (String msg);
	
	/**
	 * Log an error message.
	 * @param msg The message.
	 */
	public void logError (String msg);
}
