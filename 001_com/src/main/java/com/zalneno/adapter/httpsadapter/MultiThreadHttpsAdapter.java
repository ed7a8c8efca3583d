/*
 * Pools several HttpsAdapter instances of a configurable class and hands each request to one idle
 * instance, so requests run concurrently up to the pool size. init builds the pool and must run
 * before process or isValid. Each process call moves an adapter from freeList to busyList under
 * this object's lock, runs it outside the lock, then returns it in a finally block. When no
 * adapter is idle the call does not wait; it answers at once with a GB18030-encoded XML error
 * reply.
 */
package com.zalneno.adapter.httpsadapter;

import com.symetor.wlpt.util.StringUti;
import com.zalneno.extension.httpsadapter.AbstractAdapter;
import com.zalneno.extension.httpsadapter.HttpsAdapterSink;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;

public class MultiThreadHttpsAdapter extends AbstractAdapter implements HttpsAdapter{
	/**
	 * Pool size is the configured thread count plus 2, so "10" gives 12 adapters.
	 */
	private int count;

	private List freeList;

	private List busyList;

	private HttpsAdapter[] adapterArray;
	
	private static Logger log = Logger.getLogger(HttpsAdapterSink.class.getName());
	private static Log trace = LogFactory.getLog("trace");
	/**
	 * Counts calls to the single-argument process across all instances, guarded by objSyn rather
	 * than this.
	 */
	public static int iCount = 0;
	private static Object objSyn = new Object();

	public void init(Properties prop) throws HttpsAdapterException {
		try{
		String max = prop.getProperty(HttpsAdapter.THREAD_COUNT,"10");

		if (max == null || "".equals(max)) {
			max = "10";
		}
		// A non-numeric value throws NumberFormatException, which the catch below wraps in
		// HttpsAdapterException.
		count = Integer.parseInt(max);
		count += 2;
		freeList = new ArrayList(count);
		busyList = new ArrayList(count);
		adapterArray = new HttpsAdapter[count];

		String cls = prop.getProperty(HttpsAdapter.CLASS, "com.zalneno.adapter.httpsadapter.WebBrowserHttpsAdapter");

		HttpsAdapter adapter = null;
		for (int i = 0; i < count; i++) {
			// Each adapter is a fresh instance of the configured class, initialised with the same
			// Properties; any failure aborts init.
			adapter = (HttpsAdapter) Class.forName(cls).newInstance();
			adapter.init(prop);
			freeList.add(adapter);
		}
		
		// adapterArray is sized to count, so toArray fills it in place; it keeps every adapter,
		// idle or busy, for isValid.
		freeList.toArray(adapterArray);
		}catch(Exception e){
			trace.error("初始化MultiThreadHttpsAdapter异常:", e);
			throw new HttpsAdapterException("初始化MultiThreadHttpsAdapter异常:"+e.getMessage(),e);
		}
	}

	public byte[] process(byte[] request) throws HttpsAdapterException {
		HttpsAdapter adapter = null;
		synchronized (objSyn) {
			iCount++;
		}
		synchronized (this) {

			int index = freeList.size();

			if (index == 0) {				
				String resp = "";
				try {
					String req = new String(request, "GB18030");
				
				// The REQUEST_SN is taken from the request text so the caller can match the
				// rejection to its request; [2] marks this overload and [3] the other.
				resp = "<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"yes\" ?>"
						+ "<TX><REQUEST_SN>"
						+ StringUti.getSN(req)
						+ "</REQUEST_SN><RETURN_CODE>"
						+ "0130Z9999999"
						+ "</RETURN_CODE><RETURN_MSG>外联平台客户端处理线程超限，请稍后再试[2]!</RETURN_MSG></TX>";
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// If decoding failed, resp is still empty and an empty array is returned.
				return resp.getBytes(Charset.forName("GB18030"));
			}
			// Takes from the end of the list, so the most recently returned adapter is reused
			// first.
			adapter = (HttpsAdapter) freeList.remove(index - 1);
			busyList.add(adapter);
		}

		try {
			return adapter.process(request);
		} finally {
			synchronized (this) {
				// Once destroy has set freeList to null, an adapter finishing its request is
				// dropped instead of returned.
				if (freeList != null) {
					freeList.add(adapter);
					busyList.remove(adapter);
				}
			}
		}
	}

	
	public byte[] process(String consoleUrl, byte[] request, int flag) throws HttpsAdapterException {
		HttpsAdapter adapter = null;

		synchronized (this) {

			int index = freeList.size();

			if (index == 0) {
				String resp = "";
				try {
					String req = new String(request, "GB18030");
					resp = "<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"yes\" ?>"
							+ "<TX><REQUEST_SN>"
							+ StringUti.getSN(req)
							+ "</REQUEST_SN>"
							+ "<RETURN_CODE>"
							+ "0130Z9999999"
							+ "</RETURN_CODE><RETURN_MSG>外联平台客户端处理线程超限，请稍后再试[3]!</RETURN_MSG></TX>";
					return resp.getBytes("GB18030");
				} catch (Exception e) {
					// Falls back to the platform default charset; resp is still empty if the
					// failure came before it was built.
					return resp.getBytes();
				}
			}
			adapter = (HttpsAdapter) freeList.remove(index - 1);
			busyList.add(adapter);
		}

		try {
			return adapter.process(consoleUrl, request, flag);
		} finally {
			synchronized (this) {
				if (freeList != null) {
					freeList.add(adapter);
					busyList.remove(adapter);
				}
			}
		}
	}

	/**
	 * Destroys idle and busy adapters alike. Afterwards both lists are null, so process must not
	 * be called again; a request still running on a busy adapter keeps its result.
	 */
	public synchronized void destroy() {
		HttpsAdapter adapter = null;
		Iterator itr = freeList.iterator();
		while (itr.hasNext()) {
			adapter = (HttpsAdapter) itr.next();
			adapter.destroy();
		}

		// Busy adapters are destroyed without waiting for their running request, since process
		// holds this lock only while moving adapters out and back in.
		itr = busyList.iterator();
		while (itr.hasNext()) {
			adapter = (HttpsAdapter) itr.next();
			adapter.destroy();
		}

		freeList.clear();
		busyList.clear();

		freeList = null;
		busyList = null;
	}

	public boolean isValid() {
		for (int i = 0; i < adapterArray.length; i++) {
			if (adapterArray[i].isValid() == false)
				return false;
		}
		return true;
	}
}
