/*
 * Contract for converting a request and its reply between two XML formats.
 */
package com.symetor.wlpt.message;

public abstract class XmlProcessor {
	
	// 转换请求报文
	public abstract String processRequest( String sRequest ) throws Exception;
	
	// 转换响应报文
	public abstract String processResponse( String sResponse ) throws Exception;

}
