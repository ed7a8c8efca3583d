/*
 * Extension swiftlet that runs the HTTPS adapter. On startup it reads its configuration, starts an
 * HttpsBridge with the configured retry interval, then starts two reporting timers. shutdown stops
 * them in the same order and drops its references.
 */
package com.zalneno.extension.httpsadapter;

import com.symetor.wlpt.util.GetServerInfoTimer;
import com.zalneno.extension.socketadapter.ReportTimer;
import com.zalneno.mgmt.Configuration;
import com.zalneno.swiftlet.Swiftlet;
import com.zalneno.swiftlet.SwiftletException;
import com.zalneno.swiftlet.SwiftletManager;
import com.zalneno.swiftlet.log.LogSwiftlet;
import com.zalneno.swiftlet.trace.TraceSpace;
import com.zalneno.swiftlet.trace.TraceSwiftlet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;

/**
 * HTTPS适配器
 */		
public class HttpsAdapterSwiftlet extends Swiftlet {

	public static final String KEY_CLASS = "adapter-class";
	public static final String KEY_THREAD_COUNT = "thread-count";
	public static final String KEY_URL = "url";
	public static final String KEY_TIMEOUT = "timeout";
	public static final String KEY_REQ_QUEUE = "request-queue";
	public static final String KEY_RESP_QUEUE = "response-queue";
	public static final String KEY_ERR_QUEUE = "error-queue";
	public static final String KEY_RETRY = "retry-interval";
	public static final String KEY_SIGNMESSAGE = "signMessage";

	private Logger log = Logger.getLogger(this.getClass().getName());
	private static Log trace = LogFactory.getLog("trace");

	Configuration config = null;
	LogSwiftlet logSwiftlet = null;
	TraceSwiftlet traceSwiftlet = null;
	TraceSpace traceSpace = null;
	ReportTimer reportTimer = null;
	GetServerInfoTimer getServerInfoTimer = null;
	/**
	 * Static, so the current bridge is shared across instances; each constructor call resets it to
	 * null.
	 */
	public static AbstractBridge bridge = null;
	/**
	 * Signing mode from the signMessage property, kept as text in a static field.
	 */
	public static String signMassage = null;

	public HttpsAdapterSwiftlet() {
		bridge = null;
	}

	public Configuration getConfigurationTemplate() {
		return ConfigFactory.createTemplate();
	}

	/** (non-Javadoc)
	 * @see com.zalneno.swiftlet.Swiftlet#startup(com.zalneno.mgmt.Configuration)
	 */
	protected void startup(Configuration config) throws SwiftletException
	{
		this.config = config;
		logSwiftlet = (LogSwiftlet) SwiftletManager.getInstance().getSwiftlet("sys$log");
		traceSwiftlet = (TraceSwiftlet) SwiftletManager.getInstance().getSwiftlet("sys$trace");
		traceSpace = traceSwiftlet.getTraceSpace("swiftlet");
	
		// The retry-interval value must be a Number. It is passed to the bridge, which sets a
		// reconnect timer only when the value is positive.
		long retryInterval = ((Number) config.getProperty(KEY_RETRY).getValue()).longValue();
		signMassage = config.getProperty(KEY_SIGNMESSAGE).getValue().toString();
		bridge = new HttpsBridge("HttpsBridge", this, config, retryInterval);
		trace.info("开始启动 ...");
		// Bridge startup logs its own failures instead of throwing, so the timers start even if
		// the bridge did not connect.
		bridge.startup();
		//定时上报
		reportTimer = new ReportTimer();
		reportTimer.start();
		getServerInfoTimer = new GetServerInfoTimer();
		getServerInfoTimer.start();
		trace.info("启动完成.");
	}

	/** (non-Javadoc)
	 * @see com.zalneno.swiftlet.Swiftlet#shutdown()
	 */
	protected void shutdown() throws SwiftletException {
		trace.info("开始关闭 ...");
		// Assumes startup ran, since bridge and both timers are used without null checks.
		bridge.shutdown();
		reportTimer.close();
		getServerInfoTimer.close();
		trace.info("关闭完成.");
		config = null;
		logSwiftlet = null;
		traceSwiftlet = null;
		traceSpace = null;
		bridge = null;
	}
}
