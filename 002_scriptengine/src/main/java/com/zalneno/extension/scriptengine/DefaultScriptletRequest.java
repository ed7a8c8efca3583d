/*
 * Empty request type that adds no members to ScriptletRequest.
 */
package com.zalneno.extension.scriptengine;

public class DefaultScriptletRequest implements ScriptletRequest
{
	
}
