/*
 * Runs the socket adapter as a Swiftlet. startup stores the configuration, reads the queue names,
 * listen port, retry interval and two log status values, attaches change listeners, then builds
 * and starts a SocketAdapterBridge from the stored configuration. Each listener rejects null and,
 * only when its value really differs, stops the current bridge and starts a new one from that same
 * configuration, so a change takes effect through a full bridge restart. The two queue-name
 * listeners also refuse a value equal to the other queue's current name. shutdown stops the
 * current bridge if one exists.
 */
package com.zalneno.extension.socketadapter;

import com.zalneno.mgmt.Configuration;
import com.zalneno.mgmt.Entity;
import com.zalneno.mgmt.Property;
import com.zalneno.mgmt.PropertyChangeAdapter;
import com.zalneno.mgmt.PropertyChangeException;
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
 * 
 * @comments : socket adapter
 * 
 */
@SuppressWarnings("unused")
public class SocketAdapterSwiftletImpl extends Swiftlet {
	/**
	 * Property names looked up in the configuration entity by createAdapterPropertyListener; the
	 * two log status keys are read once and get no change listener.
	 */
	final static String SOCKET_LISTEN_PORT = "socket.listen.port";// 监听端口

	final static String SOCKET_FROM_QUEUE_NAME = "socket.from.queue.name";

	final static String SOCKET_TO_QUEUE_NAME = "socket.to.queue.name";

	final static String SERVER_RETRY_INTERVAL = "server.retry.interval";

	final static String JMS_DELIVERY_MODE = "jms.delivery.mode";

	final static String LOG_CONTENT_SIZE = "log.content.size";
	
	final static String SEND_LOG_STATUE = "socket.sendlog.statue";
	
	final static String UPLOAD_LOG_STATUE = "socket.uploadlog.statue";
	
	public static String DOWNLOAD_RESPONSE_MESSAGE = "";

	private LogSwiftlet logSwiftlet = null;

	private TraceSwiftlet traceSwiftlet = null;

	private TraceSpace traceSpace = null;

	private String tracePrefix = null;

	/**
	 * Kept so the listeners can rebuild the bridge later with the same configuration that startup
	 * received.
	 */
	Configuration config = null;
	/**
	 * These fields hold the current values and are the baseline each listener compares a new value
	 * against.
	 */
	String fromQueueName = null;
	String toQueueName = null;
	String port = null;
	long interval = 0;
	String webConsoleUrl = null;
	/**
	 * Static, so every instance shares them; they are set at startup and not re-read when the
	 * property changes.
	 */
	static String sendlogStatue = null;
	static String uploadlogStatue = null;
	

	/**
	 * Replaced by each restart; shutdown reaches only the bridge referenced here.
	 */
	private SocketAdapterBridge socketAdapterBridge = null;

	private Logger log = Logger.getLogger(getClass().getName());
	private static Log trace = LogFactory.getLog("trace");

	/**
	 * Both swiftlets are looked up while the object is built, and traceSwiftlet is dereferenced at
	 * once, so a null lookup for sys$trace fails construction with a NullPointerException.
	 */
	public SocketAdapterSwiftletImpl() {
		logSwiftlet = (LogSwiftlet) SwiftletManager.getInstance().getSwiftlet(
				"sys$log");
		traceSwiftlet = (TraceSwiftlet) SwiftletManager.getInstance()
				.getSwiftlet("sys$trace");
		traceSpace = traceSwiftlet.getTraceSpace("swiftlet");
		tracePrefix = "SocketAdapterSwiftletImpl";
	}

	public Configuration getConfigurationTemplate() {
		return ConfigFactory.createTemplate();
	}

	// 同步socket属性
	private void createAdapterPropertyListener(Entity entity)
			throws Exception {
		// Both queue names are read before either listener is attached, because each listener
		// checks a new name against the other queue's current value.
		Property property = entity.getProperty(SOCKET_FROM_QUEUE_NAME);
		fromQueueName = (String) property.getValue();
		property = entity.getProperty(SOCKET_TO_QUEUE_NAME);
		toQueueName = (String) property.getValue();
		// The rejection thrown inside the try below is caught by the same catch, so it is logged a
		// second time and rethrown as a PropertyChangeException with the same message.
		property
				.setPropertyChangeListener(new PropertyChangeAdapter(null) {
					public void propertyChanged(Property property,
							Object oldValue, Object newValue)
							throws PropertyChangeException {
						if (newValue == null)
							throw new PropertyChangeException(
									"Null Value not allowed.");
						else {
							// Here this is the anonymous listener, so the lock serializes changes
							// through this listener only; the other listeners hold their own
							// locks.
							synchronized (this) {
								try {
									String name = (String) newValue;
									if (fromQueueName.equals(name)) {
										String info = "update property error:消息发往服务端队列不可以跟消息来自服务端队列相同";
										logSwiftlet.logError(tracePrefix, info);
										throw new PropertyChangeException(info);
									}
									// The field is updated before the restart so later checks,
									// including the from-queue listener's, see the new name; if
									// the restart throws, the field still holds the new name.
									if (!toQueueName.equals(name)) {
										toQueueName = name;
										shutdownSocketAdapteBridge();
										startupSocketAdapterBridge(config);
									}

								} catch (Exception s) {
									trace.error("update property error:", s);
									logSwiftlet.logError(tracePrefix,
											"update property error:" + s);
									throw new PropertyChangeException(s
											.getMessage());
								}
							}
						}
					}
				});
		// Mirror of the to-queue listener. Example with to = "A" and from = "B": setting from to
		// "A" is refused, setting it to "B" changes nothing, and setting it to "C" restarts the
		// bridge.
		property = entity.getProperty(SOCKET_FROM_QUEUE_NAME);
		property
				.setPropertyChangeListener(new PropertyChangeAdapter(null) {
					public void propertyChanged(Property property,
							Object oldValue, Object newValue)
							throws PropertyChangeException {
						if (newValue == null)
							throw new PropertyChangeException(
									"Null Value not allowed.");
						else {
							synchronized (this) {
								try {
									String name = (String) newValue;
									if (toQueueName.equals(name)) {
										String info = "update property error:消息来自服务端队列不可以跟消息发往服务端队列相同";
										trace.info(info);
										logSwiftlet.logError(tracePrefix, info);
										throw new PropertyChangeException(info);
									}

									if (!fromQueueName.equals(name)) {
										fromQueueName = name;
										shutdownSocketAdapteBridge();
										startupSocketAdapterBridge(config);
									}

								} catch (Exception s) {
									trace.error("update property error:", s);
									logSwiftlet.logError(tracePrefix,
											"update property error:" + s);
									throw new PropertyChangeException(s
											.getMessage());
								}
							}
						}
					}
				});

		property = entity.getProperty(SOCKET_LISTEN_PORT);
		port = (String) property.getValue();
		
		// A separate variable is used so that property still points at the listen port when its
		// listener is attached below.
		Property statueProperty = entity.getProperty(SEND_LOG_STATUE);
		sendlogStatue = (String) statueProperty.getValue();
		
		statueProperty = entity.getProperty(UPLOAD_LOG_STATUE);
		uploadlogStatue = (String) statueProperty.getValue();

		property
				.setPropertyChangeListener(new PropertyChangeAdapter(null) {
					public void propertyChanged(Property property,
							Object oldValue, Object newValue)
							throws PropertyChangeException {
						if (newValue == null) {
							throw new PropertyChangeException(
									"Null Value not allowed.");
						} else {
							synchronized (this) {
								try {
									String newPort = (String) newValue;
									// The port is kept as a String, so the comparison is textual.
									if (!port.equals(newPort)) {
										port = newPort;
										shutdownSocketAdapteBridge();
										startupSocketAdapterBridge(config);
									}

								} catch (Exception s) {
									trace.error(
											"pdate socket.listen.port error:",
											s);
									logSwiftlet.logError(tracePrefix,
											"update socket.listen.port error:"
													+ s);
									throw new PropertyChangeException(s
											.getMessage());
								}
							}
						}
					}
				});

		property = entity.getProperty(SERVER_RETRY_INTERVAL);
		// The value is cast to Long and unboxed, so a null retry interval throws here and aborts
		// startup.
		interval = (Long) property.getValue();
		property
				.setPropertyChangeListener(new PropertyChangeAdapter(null) {
					public void propertyChanged(Property property,
							Object oldValue, Object newValue)
							throws PropertyChangeException {
						if (newValue == null) {
							throw new PropertyChangeException(
									"Null Value not allowed.");
						} else {
							synchronized (this) {
								try {
									long newInterval = (Long) newValue;
									if (interval != newInterval) {
										interval = newInterval;
										shutdownSocketAdapteBridge();
										startupSocketAdapterBridge(config);
									}

								} catch (Exception s) {
									trace.error(
											"update socket.listen.port error:",
											s);
									logSwiftlet.logError(tracePrefix,
											"update socket.listen.port error:"
													+ s);
									throw new PropertyChangeException(s
											.getMessage());
								}
							}
						}
					}
				});

	}

	/**
	 * config is stored first because the listeners and the bridge both use it; on any failure the
	 * swiftlet shuts down and rethrows only the message, while listeners already attached stay
	 * attached.
	 */
	public void startup(Configuration config) throws SwiftletException {

		trace.info("startup AdapterSwiftlet...");
		this.config = config;
		try {
			createAdapterPropertyListener(config);
			trace.info("开始启动 ...");
			startupSocketAdapterBridge(this.config);
			trace.info("启动完成.");
		} catch (Exception ex) {
			trace.error("startup AdapterSwiftlet error:", ex);
			logSwiftlet.logError(tracePrefix, "startup AdapterSwiftlet error:"
					+ ex);
			shutdown();
			throw new SwiftletException(ex.getMessage());
		}

	}

	/**
	 * The bridge reference is not cleared, so a second shutdown calls shutdown on the same bridge
	 * again.
	 */
	public void shutdown() throws SwiftletException {
		trace.info("开始关闭 ...");
		
		shutdownSocketAdapteBridge();
		
		trace.info("关闭完成.");
	}

	private void startupSocketAdapterBridge(Configuration config) {

		// The reference is assigned before startup, so if startup throws, a later shutdown still
		// reaches this bridge.
		socketAdapterBridge = new SocketAdapterBridge(config);
		socketAdapterBridge.startup();
	}
	
	/**
	 * This stops whichever bridge the last startupSocketAdapterBridge call created, if any.
	 */
	private void shutdownSocketAdapteBridge() {
		if (socketAdapterBridge != null)
			socketAdapterBridge.shutdown();
	}
	
	
}
