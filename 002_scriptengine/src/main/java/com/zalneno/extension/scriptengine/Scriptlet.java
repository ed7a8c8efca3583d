package com.zalneno.extension.scriptengine;

/**
 * Script lifecycle contract: init with a context, runScript on a request and response, then
 * destroy.
 */
public interface Scriptlet
{
	public void init(ScriptletContext scriptletContext) 
			throws ScriptletException;
	
	public void runScript(ScriptletRequest scriptletRequest, 
			ScriptletResponse scriptletResponse) throws ScriptletException;
	
	public void destroy() throws ScriptletException;
}
