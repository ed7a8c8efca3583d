/*
 * Response for message-filter scriptlets, through which a script sets a JMS message.
 */
package com.zalneno.extension.scriptengine;

import javax.jms.Message;

public interface MsgFilterScriptletResponse extends ScriptletResponse 
{
	public void setMessage(Message message);
}
