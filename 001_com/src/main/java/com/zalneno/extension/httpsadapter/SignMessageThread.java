/*
 * Runs an endless worker loop that batches pending signing requests from
 * SocketAdapterBridge.signMsgMap and signs each batch with one call to
 * SignXMLMessage.getMergeSignedXMLMessage. Each pass drains the shared map under its own lock and
 * joins one fragment from every request. It then splices the returned SIGN_INFO and SIGNCERT tags
 * back into each request and wakes each waiter through HttpsAdapterSink.notifySocketEntity, keyed
 * by the request's unique id.
 */
package com.zalneno.extension.httpsadapter;

import com.zalneno.extension.socketadapter.SocketAdapterBridge;
import com.zalneno.extension.socketadapter.SocketEntity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;

/**
 * 
 * @todo 批量签名服务线程
 */
public class SignMessageThread extends Thread{
	
	private Logger	log = Logger.getLogger(this.getClass().getName());
	private static Log trace = LogFactory.getLog("trace");
	
	public void run(){
		
		while (true) {
			
			int mapsize = 0;
			if(SocketAdapterBridge.signMsgMap!=null){
				mapsize = SocketAdapterBridge.signMsgMap.size();
			}
			
			// An absent or empty map means there is nothing to sign, so the loop sleeps 100 ms and
			// polls again.
			if (mapsize <= 0) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ex) {
					trace.error("签名线程睡眠异常1："+ex.toString());
					ex.printStackTrace();
				} 
				continue;
			}
			
			List listValues = new ArrayList();
			try {
				
				int msgcount = 0;
				
				// Copying the values and clearing the map under the map's lock takes one
				// consistent snapshot, so entries put after the clear wait for the next pass.
				synchronized (SocketAdapterBridge.signMsgMap) {					
					listValues.addAll(SocketAdapterBridge.signMsgMap.values());
					msgcount = listValues.size();
					SocketAdapterBridge.signMsgMap.clear();
				}
				
				//合并后的签名标签内容
				String mergeSign = "";
				//待签名及签名后生成的报文
				String[] mergeRequest = new String[msgcount];
				String[] mergeUniqueId = new String[msgcount];
				
				for(int i=0;i<msgcount;i++){
					SocketEntity socketEntity = (SocketEntity)listValues.get(i);
					mergeRequest[i] = socketEntity.getReqMessage();
					mergeUniqueId[i]= socketEntity.getUniqueId();
					// The signed text is each request's span from <REQUEST_SN> through the end of
					// </TX_INFO>, and the +10 is that closing tag's length, so an index of 40
					// gives an end of 50. If either tag is missing, substring throws and the whole
					// batch goes to the catch.
					mergeSign = mergeSign + mergeRequest[i].substring(mergeRequest[i].indexOf("<REQUEST_SN>"), mergeRequest[i].indexOf("</TX_INFO>")+10);
					
					log.info(socketEntity.getRequestSN()+" 联合签名笔数："+msgcount);
				}
				
				//访问签名JNI获取签名标签
				String signMessage = SignXMLMessage.getMergeSignedXMLMessage(mergeSign);
				
				SocketAdapterBridge.signStatusMap.put("STATUS", "1");
				//提取签名标签SIGN_INFO
				String SIGN_INFO = signMessage.substring(signMessage.indexOf("<SIGN_INFO>"), signMessage.indexOf("</SIGN_INFO>")+12);
				//提取签名标签SIGNCERT
				String SIGNCERT = signMessage.substring(signMessage.indexOf("<SIGNCERT>"), signMessage.indexOf("</SIGNCERT>")+11);
				
				for(int i =0;i<msgcount;i++){
					// A batch of one gets only the two signature tags before </TX>. Larger batches
					// also embed the full concatenated fragment string in MERGER_SIGN, because the
					// one signature covers all of it.
					if(msgcount == 1){
						mergeRequest[i] = mergeRequest[i].substring(0,mergeRequest[i].indexOf("</TX_INFO>")+10)+SIGN_INFO+SIGNCERT+"</TX>";
					}else{
						mergeRequest[i] = mergeRequest[i].substring(0,mergeRequest[i].indexOf("</TX_INFO>")+10)+SIGN_INFO+SIGNCERT+"<MERGER_SIGN>"+mergeSign+"</MERGER_SIGN>"+"</TX>";
					}
					
					SocketEntity socketEntity = (SocketEntity)listValues.get(i);
					if(socketEntity!=null){
						socketEntity.setRespMessage(mergeRequest[i]);
					}
					
					HttpsAdapterSink.notifySocketEntity(mergeUniqueId[i], socketEntity);		
				}
							
			} catch (Exception ex) {
				trace.error("签名线程异常：",ex);
				ex.printStackTrace();
				// the batch is out of the map: wake its callers, who find no signed message
				for (Object socketEntity : listValues) {
					synchronized (socketEntity) {
						socketEntity.notify();
					}
				}
			}
		} 
	}

	public static void main(String[] args) {
		 Thread thread = new SignMessageThread();
		 thread.start();
	}
}
