/*
 * Runs the script engine as a swiftlet. On startup it looks up the log, trace and threadpool
 * swiftlets and builds a ScriptletContainer from the "allScripts" list and the three path and mode
 * properties. It then starts a TimerScriptletBridge that works over that container and the
 * "timerScripts" list. Shutdown stops only the bridge. Failures while creating or stopping the
 * bridge are traced, logged and printed rather than thrown.
 */
package com.zalneno.extension.scriptengine;

import com.zalneno.mgmt.Configuration;
import com.zalneno.mgmt.Entity;
import com.zalneno.mgmt.EntityList;
import com.zalneno.swiftlet.Swiftlet;
import com.zalneno.swiftlet.SwiftletException;
import com.zalneno.swiftlet.SwiftletManager;
import com.zalneno.swiftlet.log.LogSwiftlet;
import com.zalneno.swiftlet.threadpool.ThreadpoolSwiftlet;
import com.zalneno.swiftlet.trace.TraceSpace;
import com.zalneno.swiftlet.trace.TraceSwiftlet;

public class ScriptEngineSwiftlet extends Swiftlet
{
	final static String TP_SVRMGR = "extension/xt$scriptengine/mgr";

	private Configuration config;
	private LogSwiftlet logSwiftlet;
	private TraceSwiftlet traceSwiftlet;
	private TraceSpace traceSpace;
	private ThreadpoolSwiftlet threadpoolSwiftlet;
	
	/**
	 * Both fields are public and stay null until startup assigns them; the bridge can stay null if
	 * its constructor throws.
	 */
	public TimerScriptletBridge timerScriptletBridge = null;
	public ScriptletContainer scriptletContainer = null;

	// 服务启动时调用，初始化脚本容器和定时脚本桥。
	protected void startup(Configuration config) throws SwiftletException
	{
		// 初始化变量；
		this.config = config;
		logSwiftlet = (LogSwiftlet) SwiftletManager.getInstance()
				.getSwiftlet("sys$log");
		traceSwiftlet = (TraceSwiftlet) SwiftletManager.getInstance()
				.getSwiftlet("sys$trace");
		// Shutdown also reads traceSpace, so shutdown depends on startup having run first.
		traceSpace = traceSwiftlet.getTraceSpace("swiftlet");

		threadpoolSwiftlet = (ThreadpoolSwiftlet) SwiftletManager.getInstance()
				.getSwiftlet("sys$threadpool");


		if (traceSpace.enabled) {
			traceSpace.trace(getName(), "startup ...");
		}

		// The container must exist before the bridge is created, because the bridge constructor
		// receives it.
		initScriptletContainer(config);
		createTimerScriptletBridge(config);
		if (traceSpace.enabled) {
			traceSpace.trace(getName(), "startup done.");
		}
	}

	// 这个方法返回configuration模板实例
	public Configuration getConfigurationTemplate()
	{
		return ConfigFactory
				.createTemplate();
	}

	// 当这个服务终止的时候调用的方法
	protected void shutdown() throws SwiftletException
	{
		if (traceSpace.enabled) {
			traceSpace.trace(getName(), "shutdown ...");
		}

		destroyTimerScriptletBridge();

		if (traceSpace.enabled) {
			traceSpace.trace(getName(), "shutdown done.");
		}
	}

	// 初始化ScriptletContainer对象
	private void initScriptletContainer(Configuration config)
	{
		// The entity and property names looked up here must match those defined in
		// ConfigFactory.createTemplate, or the lookups fail.
		scriptletContainer = new ScriptletContainer(
				(EntityList) config.getEntity("allScripts"));
		scriptletContainer.setScriptPath((String) config
				.getProperty("script-classpath").getValue());
		scriptletContainer.setDevelopeMode((Boolean) config
				.getProperty("script-developemode").getValue());
		scriptletContainer.setScriptConfPath((String) config
				.getProperty("script-confpath").getValue());
		scriptletContainer.setTracePrefix(getName()
				+ "/ScriptletContainer");
		scriptletContainer
				.setTraceSpace(traceSpace);
		scriptletContainer
				.setLogSwiftlet(logSwiftlet);
		scriptletContainer.initialize();
	}

	public ScriptletContainer getScriptletContainer()
	{
		return scriptletContainer;
	}

	// 创建TimerScriptletBridge对象；
	private void createTimerScriptletBridge(Configuration config)
	{
		try {
			timerScriptletBridge = new TimerScriptletBridge(scriptletContainer,
					(EntityList) config.getEntity("timerScripts"));
			timerScriptletBridge.startup();
		} catch (Exception e) {
			String exceptionstring = "createTimerScriptletBridge (): Exception : "
					+ e;
			if (traceSpace.enabled) {
				traceSpace.trace(getName(), exceptionstring);
			}
			logSwiftlet.logError(getName(), exceptionstring);
			e.printStackTrace(System.out);
		}
	}

	// 清除TimerScriptletBridge对象；
	private void destroyTimerScriptletBridge()
	{
		try {
			// The bridge is null if its constructor threw during startup.
			if (null != timerScriptletBridge) {
				timerScriptletBridge.shutdown();
			}
		} catch (Exception e) {
			String exceptionstring = "destroyTimerScriptletBridge() : Exception : "
					+ e;
			if (traceSpace.enabled) {
				traceSpace.trace(getName(), exceptionstring);
			}
			logSwiftlet.logError(getName(), exceptionstring);
			e.printStackTrace(System.out);
		}
	}
}
