/*
 * Plain record of one request and its reply, with a volatile reply field so that a waiting thread
 * sees the value written by another thread.
 */
package com.zalneno.extension.socketadapter;

/**
 * 一笔请求的记录，同时是等待应答的监视器：请求线程在本对象上 wait，直到应答线程
 * setRespMessage 后 notify。respMessage 初始为 null，表示尚无应答。
 */
public class SocketEntity {
	/**
	 * Only respMessage is volatile; the other fields have no visibility guarantee between threads
	 * unless the callers synchronize on the entity.
	 */
	private String uniqueId;
	private String reqMessage;
	private String requestSN;
	private String txCode;
	private String requestTime;
	private String responseTime;
	private String returnCode;
	private String returnMessage;
	// The signing thread sets it outside the lock before notifying, so it is volatile.
	private volatile String respMessage = null;

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getReqMessage() {
		return reqMessage;
	}

	public void setReqMessage(String reqMessage) {
		this.reqMessage = reqMessage;
	}

	public String getRequestSN() {
		return requestSN;
	}

	public void setRequestSN(String requestSN) {
		this.requestSN = requestSN;
	}

	public String getTxCode() {
		return txCode;
	}

	public void setTxCode(String txCode) {
		this.txCode = txCode;
	}

	public String getRequestTime() {
		return requestTime;
	}

	public void setRequestTime(String requestTime) {
		this.requestTime = requestTime;
	}

	public String getResponseTime() {
		return responseTime;
	}

	public void setResponseTime(String responseTime) {
		this.responseTime = responseTime;
	}

	public String getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(String returnCode) {
		this.returnCode = returnCode;
	}

	public void setReturnMessage(String returnMessage) {
		this.returnMessage = returnMessage;
	}

	public String getRespMessage() {
		return respMessage;
	}

	/**
	 * Only stores the reply and does not call notify, so a thread waiting on this entity wakes
	 * only when the caller notifies it while holding the entity's monitor.
	 */
	public void setRespMessage(String respMessage) {
		this.respMessage = respMessage;
	}
}
