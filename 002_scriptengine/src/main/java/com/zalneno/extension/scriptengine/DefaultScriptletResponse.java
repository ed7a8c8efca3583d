/*
 * Empty response type that adds no members to ScriptletResponse.
 */
package com.zalneno.extension.scriptengine;

public class DefaultScriptletResponse implements ScriptletResponse
{
	
}
