package com.zalneno.extension.scriptengine;

/**
 * The interface identifying all <i>ScriptletRequest objects</i>.
 * 
 */
public interface ScriptletRequest {

}
