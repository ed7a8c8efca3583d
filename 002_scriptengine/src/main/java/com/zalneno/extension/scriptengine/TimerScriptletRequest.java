package com.zalneno.extension.scriptengine;

/**
 * The interface identifying all <i>TimerScriptletRequest objects</i>.
 * 
 */
public interface TimerScriptletRequest extends ScriptletRequest {
	
}
