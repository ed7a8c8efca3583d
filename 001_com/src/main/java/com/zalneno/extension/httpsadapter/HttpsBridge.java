/*
 * Ties a bridge to a multi-threaded HTTP/HTTPS adapter. connectAdapter creates the adapter if
 * absent and initialises it from bridge configuration plus a URL from the customer config XML.
 * createSourceSink then wraps whatever adapter the field holds in an HttpsAdapterSink, stored in
 * the static reqSink, so connectAdapter must run first for the sink to get an initialised adapter.
 * The destroy methods release each object and null it, so a repeat call does nothing and a later
 * connect starts fresh.
 */
package com.zalneno.extension.httpsadapter;

import com.zalneno.adapter.httpsadapter.HttpsAdapter;
import com.zalneno.adapter.httpsadapter.HttpsAdapterException;
import com.zalneno.adapter.httpsadapter.MultiThreadHttpsAdapter;
import com.zalneno.extension.util.CustomerConfigXML;
import com.zalneno.mgmt.Configuration;
import com.zalneno.swiftlet.Swiftlet;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 动态桥接的http/https适配器接入通道java实现类
 */
public class HttpsBridge extends AbstractBridge {

	//适配器对象
	private HttpsAdapter adapter;
	
	//数据入队列类
	public static BridgeSink reqSink = null;
	
	//日志
	private static Log trace = LogFactory.getLog("trace");

	/**
	 * All arguments, including the retry interval, are handed unchanged to AbstractBridge.
	 */
	public HttpsBridge(String name, Swiftlet swiftlet, Configuration conf,
			long retryInterval) {
		super(name, swiftlet, conf, retryInterval);
	}

	@Override
	protected void createAdapter(Configuration conf) throws BridgeException {
		try {
			trace.info("创建HttpsAdapter");
			// Any exception while constructing is logged to the swiftlet log and rethrown as
			// BridgeException.
			adapter = new MultiThreadHttpsAdapter();
		} catch (Exception e) {
			logSwiftlet.logError(tracePrefix, new StringBuilder("创建MultiThreadHttpsAdapter失败: ").append(e.toString()).toString());
			throw new BridgeException("创建MultiThreadHttpsAdapter失败", e);
		}		
	}

	@Override
	protected void connectAdapter(Configuration conf) throws BridgeException {
		try {
			trace.info("正在连接HttpsAdapter...");
			// Recreates the adapter when destroyAdapter has nulled it, so reconnecting after a
			// destroy needs no separate create call.
			if (adapter == null) {
				//创建adapter
				createAdapter(conf);
			}
			
			//adapter配置信息
			String clz = conf.getProperty("adapter-class").getValue().toString();
			CustomerConfigXML ccx = CustomerConfigXML.getInstance();
			// The URL is read from the customer configuration XML, picked by index into
			// NODE_NAMES, not from the bridge Configuration.
			String url =ccx.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[6]);
			String timeout = conf.getProperty("timeout").getValue().toString();
			String thread_count = conf.getProperty("thread-count").getValue().toString();
			
			trace.info(new StringBuilder("HttpsAdapter: url=").append(url).append("; ")
								.append("timeout").append("=").append(timeout).append("; ")
								.append("adapter-class").append("=").append(clz).append("; ")
								.append("thread-count").append("=").append(thread_count).toString());
			
			
			Properties prop = new Properties();
			prop.setProperty("HttpsAdapter.class", clz);
			prop.setProperty("HttpsAdapter.url", url);
			prop.setProperty("HttpsAdapter.timeout", timeout);
			prop.setProperty("HttpsAdapter.threadcount", thread_count);
			
			// Only HttpsAdapterException is caught and wrapped; other exceptions from the property
			// lookups above leave this method unwrapped.
			adapter.init(prop);
			
			trace.info("成功连接HttpsAdapter!");
		} catch (HttpsAdapterException e) {
			logSwiftlet.logError(tracePrefix, new StringBuilder("连接HttpsAdapter失败: ").append(e.toString()).toString());
			trace.error("连接HttpsAdapter失败: ",  e);
			throw new BridgeException("连接HttpsAdapter失败", e);
		}
	}

	@Override
	protected void createSourceSink(Configuration conf) throws BridgeException {
		try {
			trace.info("正在创建桥连接...");
			
			// reqSink is static, so a sink built by a second HttpsBridge replaces the first one's,
			// and destroySourceSink on either instance clears it for both.
			reqSink = new HttpsAdapterSink(adapter, null, null, swiftlet.getName(), conf);
			
			trace.info("成功创建桥连接!");
		} catch (Exception e) {
			logSwiftlet.logError(tracePrefix, new StringBuilder("创建桥连接失败: ").append(e.toString()).toString());
			trace.error("创建桥连接失败: ",  e);
			throw new BridgeException("创建桥连接失败", e);
		}		
	}

	@Override
	public HttpsAdapter getHttpsAdapter() {
		return this.adapter;
	}
	
	@Override
	protected void destroyAdapter() throws BridgeException {
		trace.info("销毁HttpsAdapter");
		if (adapter != null) {
			adapter.destroy();
			adapter = null;
		}
	}

	@Override
	protected void destroySourceSink() throws BridgeException {
		trace.info("销毁桥连接");
		if (reqSink != null) {
			reqSink.destroy();
			reqSink = null;
		}
	}
}
