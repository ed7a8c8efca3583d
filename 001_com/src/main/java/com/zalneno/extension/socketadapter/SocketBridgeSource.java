/*
 * Turns a socket request into a JMS TextMessage and hands it to the static HttpsBridge.reqSink.
 * processSocket sets a generated message ID, the request ID as correlation ID, the text, a
 * timestamp and one boolean property. Any failure is logged to both logs and swallowed, so the
 * caller gets no signal.
 */
package com.zalneno.extension.socketadapter;

import com.zalneno.extension.httpsadapter.HttpsBridge;
import com.zalneno.jms.TextMessageImpl;
import com.zalneno.swiftlet.SwiftletManager;
import com.zalneno.swiftlet.log.LogSwiftlet;
import com.zalneno.swiftlet.trace.TraceSpace;
import com.zalneno.swiftlet.trace.TraceSwiftlet;

import javax.jms.TextMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * @comments : 把串换成jms
 * 
 */
public class SocketBridgeSource implements BridgeSource {

	String clientId = null;

	// Trace
	String tracePrefix = null;
	TraceSwiftlet traceSwiftlet = null;
	TraceSpace traceSpace = null;

	// Log
	LogSwiftlet logSwiftlet = null;

	// Message Sink
	BridgeSink sink = null;

	String msgIdPrefix = null;

	long msgInc = 0;

	private Log trace = LogFactory.getLog("trace");

	public SocketBridgeSource() {
		// Init Trace
		traceSwiftlet = (TraceSwiftlet) SwiftletManager.getInstance()
				.getSwiftlet("sys$trace");
		traceSpace = traceSwiftlet.getTraceSpace("swiftlet");
		tracePrefix = "SocketBridgeSource";

		logSwiftlet = (LogSwiftlet) SwiftletManager.getInstance().getSwiftlet(
				"sys$log");

		// Example with a router named r1: IDs look like r1-socket$bridge-<millis>-0.
		msgIdPrefix = SwiftletManager.getInstance().getRouterName()
				+ "-socket$" + "bridge-";
		msgInc = 0;
	}

	public void processSocket(String requestId, String message) {
		try {

			TextMessage textMessage = new TextMessageImpl();
			// The counter grows by one per message, so two messages built in the same millisecond
			// still get different IDs.
			textMessage.setJMSMessageID(msgIdPrefix
					+ System.currentTimeMillis() + "-" + (msgInc++));
			// SocketBridgeSink reads this same header when it hands a message to
			// notifySocketEntity.
			textMessage.setJMSCorrelationID(requestId);
			textMessage.setText(message);
			textMessage.setJMSTimestamp(System.currentTimeMillis());
			textMessage.setBooleanProperty("JMS_SWIFTMQ_BC", true);

			HttpsBridge.reqSink.putMessage(textMessage);

		} catch (Exception e) {
			// Errors are logged here and not rethrown.
			logSwiftlet.logError(tracePrefix, "Source message exception :" + e);
			trace.error("Source message exception :", e);
		}
	}

	public void setBridgeSink(BridgeSink r_sink) {
		sink = r_sink;

	}

	public void setErrorListener(ErrorListener el) {
	}

	public void startDelivery() throws Exception {
	}

	public synchronized void destroy() {
	}
}
