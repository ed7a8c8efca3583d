/*
 * Contract for a pluggable request processor. Call init with Properties before process, call
 * destroy to release it, and use isValid to check its health. The string constants are the
 * Properties keys an implementation reads.
 */
package com.zalneno.adapter.httpsadapter;

import java.util.Properties;

public interface HttpsAdapter {

	public void init(Properties prop) throws HttpsAdapterException;

	public byte[] process(byte[] req) throws HttpsAdapterException;
	
	public byte[] process(String consoleUrl, byte[] req, int flag) throws HttpsAdapterException;

	public void destroy();
	
	/**
	 * 得到线程池大小。
	 */
	public static final String THREAD_COUNT = "HttpsAdapter.threadcount";

	/**
	 * 请求处理类
	 */
	public static final String CLASS = "HttpsAdapter.class";
	
	/**
	 * 处理请求url。
	 */
	public static final String URL = "HttpsAdapter.url";

	/**
	 * Url连接超时时间。
	 */
	public static final String TIMEOUT = "HttpsAdapter.timeout";

	public boolean isValid();
}
