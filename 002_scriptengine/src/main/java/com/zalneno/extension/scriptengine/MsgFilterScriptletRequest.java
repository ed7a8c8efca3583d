/*
 * Request for message-filter scriptlets, exposing the JMS message being filtered.
 */
package com.zalneno.extension.scriptengine;

import javax.jms.Message;

public interface MsgFilterScriptletRequest extends ScriptletRequest
{
	public Message getMessage();
}
