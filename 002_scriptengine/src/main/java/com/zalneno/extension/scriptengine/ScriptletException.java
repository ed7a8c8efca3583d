package com.zalneno.extension.scriptengine;

/**
 * An exception to be thrown by a scriptlet.
 */
public class ScriptletException extends Exception
{
	/**
	 * Creates a new ScriptletException.
	 * 
	 * @param s
	 *            the exception message
	 */
	public ScriptletException (String s) {
		// Callers see only this message; no cause is chained.
		super (s);
	}
}
