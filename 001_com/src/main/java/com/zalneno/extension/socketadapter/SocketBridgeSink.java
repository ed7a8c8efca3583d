/*
 * Acts as a bridge sink that hands each non-null JMS message to
 * SocketAdapterBridge.notifySocketEntity, keyed by its correlation ID with its text body;
 * persistence, commit, rollback and destroy do nothing.
 */
package com.zalneno.extension.socketadapter;

import javax.jms.Message;
import javax.jms.TextMessage;

public class SocketBridgeSink implements BridgeSink{
	
	private SocketAdapterBridge socketAdapterBridge = null;
	
	SocketBridgeSink(SocketAdapterBridge socketAdapterBridge) throws Exception {
		this.socketAdapterBridge = socketAdapterBridge;
	}

	public void setPersistenceMode(String preMode) throws Exception {
	}

	public void putMessage(Message msg) throws Exception {
		if(null != msg){
			// A message that is not a TextMessage throws ClassCastException back to the caller.
			SocketAdapterBridge.notifySocketEntity(msg.getJMSCorrelationID(),((TextMessage)msg).getText());
		}
	}

	
	public void commit() throws Exception {

	}

	public void rollback() throws Exception {
	}

	public void destroy() {

	}

}
