package com.zalneno.extension.scriptengine;

/**
 * The interface identifying all <i>ScriptletResponse objects</i>.
 * 
 */
public interface ScriptletResponse {

}
