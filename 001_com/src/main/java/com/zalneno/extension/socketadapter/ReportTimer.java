/*
 * Periodically builds a status report from shared transaction counters and local configuration,
 * posts it to a monitoring web server and applies the commands in the reply. The constructor picks
 * the interval, start registers with the timer swiftlet, and each tick runs
 * communicationWithWebServer. That method takes an empty element skeleton from makeRequestXml,
 * fills it, sends it through the HTTPS adapter, and on a reply containing <MSG> resets
 * SocketAdapterBridge.summaryInfo under its lock. State carried between rounds lives in statics:
 * tips, getClientConfig, g_nSendTime, SocketAdapterBridge.logContent and WILL_SHUT_DOWN.
 */
package com.zalneno.extension.socketadapter;

import com.symetor.wlpt.encrypt.LogEncrypt;
import com.symetor.wlpt.util.ClientSystemInfo;
import com.symetor.wlpt.util.CompressUtil;
import com.symetor.wlpt.util.FileUtil;
import com.symetor.wlpt.util.GlobalConfigInfo;
import com.symetor.wlpt.util.ServerUrl;
import com.symetor.wlpt.util.StringUti;
import com.zalneno.adapter.httpsadapter.HttpsAdapter;
import com.zalneno.adapter.httpsadapter.WebBrowserHttpsAdapter;
import com.zalneno.extension.httpsadapter.AbstractBridge;
import com.zalneno.extension.httpsadapter.HttpsAdapterSink;
import com.zalneno.extension.httpsadapter.HttpsAdapterSwiftlet;
import com.zalneno.extension.httpsadapter.SignXMLMessage;
import com.zalneno.extension.util.CustomerConfigXML;
import com.zalneno.extension.util.LuceneObject;
import com.zalneno.extension.util.Tray;
import com.zalneno.extension.util.XMLBuilder;
import com.zalneno.router.swiftlets.SwiftletManagerImpl;
import com.zalneno.swiftlet.SwiftletManager;
import com.zalneno.swiftlet.timer.TimerSwiftlet;
import com.zalneno.swiftlet.timer.event.TimerEvent;
import com.zalneno.swiftlet.timer.event.TimerListener;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;

public class ReportTimer implements TimerListener{
	private TimerSwiftlet timerSwiftlet;
	/**
	 * Timer period in milliseconds; when it is zero or negative, start never registers the
	 * listener.
	 */
	private long intervalTime = 0;
	/**
	 * Makes close idempotent, so removeTimerListener runs at most once.
	 */
	boolean closed;
	/**
	 * Stays false until a reply containing <MSG> arrives. While false, every request carries the
	 * start-up elements (CLIENT_VER, DRIVER_VER and so on) and fills them.
	 */
	boolean hasMonitorInit = false;
	/**
	 * TIPS2 values from replies, joined with commas and sent as TIPS in every round; nothing in
	 * this class shortens it.
	 */
	public static String tips = "";
	public static String notips = "";
	//返回上报机标识
	private static String getClientConfig = "";
	
	/* 上报信息配置 
	 * */
	//基本配置项
	private static final String sNormalItems = "CUST_ID;OPER_ID;PORT;LAS_TIME;LAST_SUCC_TIME;TRAN_COUNT;" +
			"TRAN_SUCC_COUNT;REPORT_TIME;ESB_URL;SW_URL;NOTIPS;TIPS;CLIENT_SYSINFO;CMD_XML;TRAN_DETAIL;SUCC_TRAN_DETAIL;CLIENT_CONFIG_CONTENT;CONFIG_XML_CONTENT";
	//启动时配置项
	private static final String sStartSendItems = "CLIENT_VER;DRIVER_VER;SIGNDLL_VER;THREAD_CNT;NOTIPS;TIPS;P1_TXCODE"; 
	//进桩上报使用的配置项
	private static final String sImpClientSendItems = "QUE_OVER_FLAG;ERR_RATE_FLAG;OVERTIME_COUNT;QUE_AVE;OVERTIME_AVE;ERR_RATE";
		
	//原系统日志
	private Logger log = Logger.getLogger(this.getClass().getName());
	//交易日志
	private Log trace = LogFactory.getLog("trace");
	private Log warning = LogFactory.getLog("warning");
	
	//发送次数计数器
	private static long g_nSendTime = 0;

	/**
	 * The configured value is read as milliseconds, so "300000" gives five minutes and overrides
	 * both defaults.
	 */
	public ReportTimer(){
		// Looks up the timer by the name "sys$timer" and casts it; the cast assumes that swiftlet
		// is a TimerSwiftlet.
		timerSwiftlet = (TimerSwiftlet)SwiftletManager.getInstance().getSwiftlet("sys$timer");
		intervalTime = 10*60*1000;
		if ("1".equals(WebBrowserHttpsAdapter.cust_flag)){
			intervalTime = 5*60*1000;
		}
		try{
			String sIntervalTime = GlobalConfigInfo.getServerInfoInterval();
			intervalTime = Integer.parseInt(sIntervalTime);	
		}catch(Exception e){
			// no interval configured: the one above stays (5 minutes with CUST_FLAG 1, else 10)
		}
		
	}
	public void start(){
		// A configured "0" or a negative value turns reporting off entirely.
		if(intervalTime > 0){
			timerSwiftlet.addTimerListener(intervalTime,this,true);
		}
	}
	public void close(){
		if(closed) return;
		closed = true;
		timerSwiftlet.removeTimerListener(intervalTime,this);
	}
	/**
	 * Each tick runs one whole report round on the thread that delivers the event. That round can
	 * block for seconds while a pending restart waits for sockets to close.
	 */
	public void performTimeAction(TimerEvent event) 
	{
		communicationWithWebServer();
	}

	/*根据需要设置请求报文
	 *isInital 初次链接监控中心
	 *isImportantClient true使用了进桩终端
	*/
	public String makeRequestXml(boolean isInital,boolean isImportantClient){
		// Produces only empty elements, such as <MSG><CUST_ID></CUST_ID>...</MSG>, so that
		// setElementValue later has nodes to fill. The element names come from the three semicolon
		// lists above, in their listed order.
		StringBuilder sbResult = new StringBuilder("");
		sbResult.append("<MSG>");
		
		String[] itemList = sNormalItems.split(";");
		if(itemList!=null) {
			for(int i=0;i<itemList.length;i++){
				sbResult.append("<"+itemList[i]+">");
				sbResult.append("</"+itemList[i]+">");       
			}
		}
		
		// The caller passes hasMonitorInit here, so the start-up elements are added while the
		// monitor has not yet answered with <MSG>.
		if(!isInital){
			itemList = sStartSendItems.split(";");
			if(itemList!=null) {
				for(int i=0;i<itemList.length;i++){
					sbResult.append("<"+itemList[i]+">");
					sbResult.append("</"+itemList[i]+">");       
				}
			}
		}
		
		// The caller passes true when cust_flag is "1", adding the queue, timeout and error-rate
		// elements.
		if(isImportantClient){
			itemList = sImpClientSendItems.split(";");
			if(itemList!=null) {
				for(int i=0;i<itemList.length;i++){
					sbResult.append("<"+itemList[i]+">");
					sbResult.append("</"+itemList[i]+">");       
				}
			}
		}
		sbResult.append("</MSG>");
		return sbResult.toString();
	}
	
	public void communicationWithWebServer(){
		// Counted before any early return, so skipped rounds still advance the every-third-round
		// schedule for CONFIG_XML_CONTENT.
		g_nSendTime++;
		try{
			AbstractBridge bridge = HttpsAdapterSwiftlet.bridge;
			if(bridge == null){
				trace.error("Web适配器启动有错误! ");
				return;
			}
			HttpsAdapter adapter = bridge.getHttpsAdapter();
			if(adapter == null){
				return;
			}
			// The skeleton is parsed into an XMLBuilder, and the reader is no longer needed after
			// parsing.
			Reader r = new StringReader(makeRequestXml(hasMonitorInit, "1".equals(WebBrowserHttpsAdapter.cust_flag)));
			XMLBuilder xml = new XMLBuilder(r);
			if(r!=null){r.close();r=null;}
			
			String[] sumInfos = new String[13]; 
			// Copies the counters under the same lock that the reset after a successful reply
			// uses, so all values come from one consistent moment. Slot 1 is left unused.
			synchronized(SocketAdapterBridge.summaryInfo){
				sumInfos[0] = SocketAdapterBridge.summaryInfo.getCustId();
				sumInfos[2] = SocketAdapterBridge.summaryInfo.getLastTime();
				sumInfos[3] = SocketAdapterBridge.summaryInfo.getLastSuccTime();
				sumInfos[4] = SocketAdapterBridge.summaryInfo.getTranCount();
				sumInfos[5] = SocketAdapterBridge.summaryInfo.getTranSuccCount();
				sumInfos[6] = SocketAdapterBridge.summaryInfo.getIsQueOver();
				sumInfos[7] = String.valueOf(SocketAdapterBridge.summaryInfo.getTimeout_cnt());
				sumInfos[8] = String.valueOf(SocketAdapterBridge.summaryInfo.getQue_sum());
				sumInfos[9] = String.valueOf(SocketAdapterBridge.summaryInfo.getQue_cnt());
				sumInfos[10] = String.valueOf(SocketAdapterBridge.summaryInfo.getTimeout_sum());
				sumInfos[11] = SocketAdapterBridge.summaryInfo.getTranCountDetail();
				sumInfos[12] = SocketAdapterBridge.summaryInfo.getSuccTranCountDetail();
			}
			
			CustomerConfigXML ccx = CustomerConfigXML.getInstance();
			// Read before any reply is applied, so this round posts to the URL configured when the
			// round began.
			String WEB_URL = ccx
					.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[11]);
			//********The summary information*********
			xml.setElementValue(xml.getRootElement(), "CUST_ID",ccx
					.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[0]));
			xml.setElementValue(xml.getRootElement(), "OPER_ID", ccx
			.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[1]));
			xml.setElementValue(xml.getRootElement(), "PORT", ccx
					.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[10]));
			String lst =  sumInfos[2];
			String lsst =  sumInfos[3];
			// Keeps the first 19 characters, the length of "yyyy-MM-dd HH:mm:ss". A non-empty
			// value shorter than 19 characters throws, and the outer catch ends the round.
			if( lst != null && ! "".equals(lst)){
				lst = sumInfos[2].substring(0,19);
			}
			if( lsst != null && ! "".equals(lsst)){
				lsst = sumInfos[3].substring(0,19);
			}
			xml.setElementValue(xml.getRootElement(), "LAS_TIME",lst);
			xml.setElementValue(xml.getRootElement(), "LAST_SUCC_TIME",lsst);
			xml.setElementValue(xml.getRootElement(), "TRAN_COUNT",sumInfos[4]);
			xml.setElementValue(xml.getRootElement(), "TRAN_SUCC_COUNT",sumInfos[5]);
			// REPORT_TIME is always sent empty.
			xml.setElementValue(xml.getRootElement(), "REPORT_TIME","");
			xml.setElementValue(xml.getRootElement(), "TRAN_DETAIL",sumInfos[11]);
			xml.setElementValue(xml.getRootElement(), "SUCC_TRAN_DETAIL",sumInfos[12]);
	    	xml.setElementValue(xml.getRootElement(), "ESB_URL", GlobalConfigInfo.getNecwebUrl());
	    	xml.setElementValue(xml.getRootElement(), "SW_URL", GlobalConfigInfo.getKeyValue("SW_URL",""));	
	    	xml.setElementValue(xml.getRootElement(), "P1_TXCODE", ccx
					.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[36]));
			if("1".equals(WebBrowserHttpsAdapter.cust_flag)){
				// 进桩配置的最大错误率
				String err_max_cfg = ccx
						.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[26]);
				String clientWarningInfo = "";
				// Integer average, truncated, for example a sum of 25 over a count of 4 gives 6.
				// The "0" test avoids dividing by zero.
				if("0".equals(sumInfos[9])){
					xml.setElementValue(xml.getRootElement(), "QUE_AVE",String.valueOf(0));
					clientWarningInfo += (0);
				}else{
					int cnt = Integer.parseInt(sumInfos[9]);
					int sum = Integer.parseInt(sumInfos[8]);
					int avg = sum / cnt;
					xml.setElementValue(xml.getRootElement(), "QUE_AVE",String.valueOf(avg));
					clientWarningInfo += avg;
				}
				xml.setElementValue(xml.getRootElement(), "QUE_OVER_FLAG",sumInfos[6]);
				clientWarningInfo += (";"+sumInfos[6]+" ## ");
				
				// Two fixed decimals; values below 1 format without a leading zero, for example
				// 0.5 becomes ".50".
				DecimalFormat df = new DecimalFormat("###.00");
				//err_rate 进桩终端为要求的百分率
				float tran_cnt = Float.parseFloat(sumInfos[4]);
				float tran_succ_cnt = Float.parseFloat(sumInfos[5]);
				//可能超时单笔流水tran_cnt为0
				if(tran_cnt  <= 0 || tran_succ_cnt < 0){
					xml.setElementValue(xml.getRootElement(), "ERR_RATE_FLAG",String.valueOf(0));
					xml.setElementValue(xml.getRootElement(), "ERR_RATE","0.00");
					clientWarningInfo += ("0.00"+";0 ## ");
				}else{
					// The failure fraction is rounded to hundredths before scaling, so the rate
					// has whole-percent precision. For example, 1 failure in 3 gives 0.333, then
					// "0.33", then about 33.
					float rate = Float.parseFloat(df.format((tran_cnt - tran_succ_cnt)/(tran_cnt))) * 100;
					
					xml.setElementValue(xml.getRootElement(), "ERR_RATE",String.valueOf(rate));
					clientWarningInfo += (rate);
					
					// Compared with the configured maximum percentage. With a maximum of "30" and
					// a rate of 33, the flag is 1. A missing or non-numeric maximum throws and
					// ends the round.
					if(rate >= Float.parseFloat(err_max_cfg)){
						xml.setElementValue(xml.getRootElement(), "ERR_RATE_FLAG",String.valueOf(1));
						clientWarningInfo += (";1 ## ");
					}else{
						xml.setElementValue(xml.getRootElement(), "ERR_RATE_FLAG",String.valueOf(0));
						clientWarningInfo += (";0 ## ");
					}
				}
											
				
				xml
						.setElementValue(xml.getRootElement(),
								"OVERTIME_COUNT", sumInfos[7]);
				// Average timeout, for example a sum of 9 over a count of 4 gives "2.25". With no
				// timeouts, 0 is sent with flag 0.
				int cnt = Integer.parseInt(sumInfos[7]);
				if (cnt > 0) {
					float sum = Float.parseFloat(sumInfos[10]);
					float avg = sum / cnt;
					xml.setElementValue(xml.getRootElement(), "OVERTIME_AVE",df.format(avg));
					clientWarningInfo += (df.format(avg)+";1 ##");
				} else {
					xml.setElementValue(xml.getRootElement(), "OVERTIME_AVE",String.valueOf(0));
					clientWarningInfo += ("0;0 ##");
				}
				//all tran count 
				clientWarningInfo += (" "+sumInfos[4]+" ## ");		
				//all tran succ count
				clientWarningInfo += (sumInfos[5]+" ##");
				// Writes one line of the form "queAvg;queOver ## rate;flag ## timeoutAvg;flag ##
				// total ## succ ##".
				warning.info(clientWarningInfo);	
			}
						
			//1. send client baseinfo info to server;
			if(!hasMonitorInit){

				// Version suffixes are added only before the first successful reply, because only
				// then does the skeleton hold CLIENT_VER.
				String TRADE_ROAD = ccx.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[20]);
				String IS_NEW_CUST = ccx.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[43]);
				String sClientVer = WebBrowserHttpsAdapter.clientVer;
				if("B2C".equals(TRADE_ROAD) && "TRUE".equals(IS_NEW_CUST) && ServerUrl.g_B2CServlet != null){
					String sChannelNo = ServerUrl.g_B2CServlet.toUpperCase();
					try{
						// Takes "MER0" plus the next character, for example "...MER01..." gives
						// "MER01". If there is no such character, substring throws and "NEW" is
						// used. Without "MER0", the whole upper-cased servlet address is appended.
						int nIndex = sChannelNo.indexOf("MER0");
						if(nIndex != -1){
							sChannelNo = sChannelNo.substring(nIndex, nIndex + 5); 
						}
					}catch(Exception e){
						sChannelNo = "NEW";
					}
					sClientVer += "_" + sChannelNo;
				}else if("B2B".equals(TRADE_ROAD) && "TRUE".equals(GlobalConfigInfo.getGsVersion())){
					sClientVer += "_GSWL";
				}
		    	if(GlobalConfigInfo.isLinuxVersion()){
		    		sClientVer += "_Linux";
				}	

				// Caps the version at 100 characters, which also bounds a long servlet address
				// appended above.
				if(sClientVer.length() > 100){
					sClientVer = sClientVer.substring(0, 100);
				}
				
		    	xml.setElementValue(xml.getRootElement(), "CLIENT_VER", sClientVer);
		    	xml.setElementValue(xml.getRootElement(), "DRIVER_VER", SignXMLMessage.driverVer);
		    	xml.setElementValue(xml.getRootElement(), "SIGNDLL_VER", SignXMLMessage.signDllVer);
		    	xml.setElementValue(xml.getRootElement(), "THREAD_CNT", String.valueOf(HttpsAdapterSink.maxCount));
			}
	        
			//2.send TIPS,NOTIPS
        	xml.setElementValue(xml.getRootElement(), "NOTIPS", notips);
        	xml.setElementValue(xml.getRootElement(), "TIPS", tips);
	        
        	//3.send config.xml information
	        String cmdXml = ccx
				.outElementToString(ccx.getRootElement(),
						"", "GB2312");
	        int cutBegin = cmdXml.indexOf("<CUST_ID>");
	        // 12 is the length of "</SIGN_LIST>", so the cut runs from <CUST_ID> through the end
	        // of the last </SIGN_LIST>. The code relies on both tags being present.
	        int cutEnd = (cmdXml.lastIndexOf("</SIGN_LIST>")+12);
	        cmdXml = cmdXml.substring(0, cutBegin) + cmdXml.substring(cutEnd);
	        // An optional second cut drops everything from <UPLOAD_LIST> up to, but not including,
	        // </MSG>.
	        cutBegin = cmdXml.indexOf("<UPLOAD_LIST>");
	        cutEnd = cmdXml.lastIndexOf("</MSG>");
	        if(cutBegin > -1 && cutEnd > -1){
	        	cmdXml = cmdXml.substring(0, cutBegin) + cmdXml.substring(cutEnd);
	        }
        	// The URLs in the copy are overwritten with the current global values rather than the
        	// values stored in the file.
        	cmdXml = StringUti.setElement(cmdXml, "EBS_URL",GlobalConfigInfo.getNecwebUrl());
        	cmdXml = StringUti.setElement(cmdXml, "WEB_URL",GlobalConfigInfo.getNecwebMonitorUrl());
        	//根据要求上报上报机标识位
        	if(getClientConfig != null && !"".equals(getClientConfig)){
        		String sClientConfigContent = "";
        		String[] configList = getClientConfig.split(";");
        		for (int i = 0; i < configList.length; i++) {
					String sKey = configList[i];
					if(sKey != null && !"".equals(sKey.trim())){
						String sValue = GlobalConfigInfo.getKeyValue(sKey, "");
						sClientConfigContent += (sKey + "=" + sValue + ";");
					}
				}
        		
        		xml.setElementValue(xml.getRootElement(), "CLIENT_CONFIG_CONTENT", sClientConfigContent);
        		getClientConfig="";//发完就得清空
        	}
	        // System information is sent only on non-Linux builds.
	        if(!GlobalConfigInfo.isLinuxVersion()){
	        	xml.setElementValue(xml.getRootElement(), "CLIENT_SYSINFO", ClientSystemInfo.getSummaryInfo());	
	        }
	        
	        //4.send Log info
	        if(!"".equals(SocketAdapterBridge.logContent)){
	        	cmdXml = cmdXml.replace("<LOG_INFO></LOG_INFO>", "<LOG_INFO>" + SocketAdapterBridge.logContent + "</LOG_INFO>");
	        	SocketAdapterBridge.logContent = "";
	        }
			// CMD_XML is stored as CDATA, but the CDATA markers are stripped from the final string
			// below, so the config markup ends up nested as raw XML.
			xml.setElementCDATAValue(xml.getRootElement(),"CMD_XML",cmdXml);			
			
			//每三次上报附带一次压缩后的config.xml
			if(g_nSendTime%3 == 1 ){
				String sConfigContent = FileUtil.readFile("../conf/config.xml", true);
				try{
					sConfigContent = CompressUtil.compressData(sConfigContent);
				}catch(Exception e){
					sConfigContent = null;
				}
				if(sConfigContent != null && !"".equals(sConfigContent.trim())){
					sConfigContent = URLEncoder.encode(sConfigContent, "GB18030");
					xml.setElementCDATAValue(xml.getRootElement(),"CONFIG_XML_CONTENT",sConfigContent);
					trace.info("config.xml压缩后报文长度： " + sConfigContent.length());
				}
			}
			
			//5.log send data
			String reqMessage = "msg=";
			reqMessage += xml.outElementToString(xml.getRootElement(),"", "GB18030");
			reqMessage = reqMessage.replaceAll("\\<\\!\\[CDATA\\[", "").replaceAll("\\]\\]\\>", "");
			// The report text is logged only in encrypted form; the plain log gets just a marker
			// line.
			trace.info("发送到监控中心的log报文： " + LogEncrypt.encrypt(reqMessage));
			log.info("发送到监控中心的log报文\r\n");
			//6.send to web server
			String result = new String(adapter.process(WEB_URL,reqMessage.getBytes("GB18030"),1), "GB18030");
			trace.info("监控中心返回的指令报文： " + LogEncrypt.encrypt(result));
			log.info("监控中心返回的指令报文："+ "\r\n" + LogEncrypt.encrypt(result));
			
			//7. request time stamp from webserver
			if(result.indexOf("<TIMESTAMP>") != -1){
				HttpsAdapterSink.timestmp = result.substring(result.indexOf("<TIMESTAMP>"),result.indexOf("</TIMESTAMP>")+12);
				result = result.replaceAll(HttpsAdapterSink.timestmp,"");
			}else{
				Date currentTime = new Date();        
		        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
			    HttpsAdapterSink.timestmp = formatter.format(currentTime);
		    }
			// Any reply containing <MSG> counts as delivered: the start-up elements are no longer
			// sent and the counters start again from zero.
			if(result != null && result.indexOf("<MSG>") > -1) {
				hasMonitorInit = true;
				
				//send info reset
				synchronized(SocketAdapterBridge.summaryInfo){
					SocketAdapterBridge.summaryInfo.setTranCount("0");
					SocketAdapterBridge.summaryInfo.setTranSuccCount("0");
					SocketAdapterBridge.summaryInfo.setIsQueOver("0");
					SocketAdapterBridge.summaryInfo.setTimeout_cnt(0);
					SocketAdapterBridge.summaryInfo.setQue_cnt(0);
					SocketAdapterBridge.summaryInfo.setQue_sum(0);
					SocketAdapterBridge.summaryInfo.setTimeout_sum(0);
					SocketAdapterBridge.summaryInfo.resetSuccTranCount();
					SocketAdapterBridge.summaryInfo.resetTranCount();
				}
				
				// Removes line breaks and runs of two or more spaces before parsing, so "<A>
				// x</A>" becomes "<A>x</A>". Single spaces are kept.
				result = result.replaceAll("\n\r", "");
				result = result.replaceAll("\n", "");
				result = result.replaceAll("\r", "");
				result = result.replaceAll(" {2,}", "");
				r = new StringReader(result);
				XMLBuilder xmlResult = null;
				xmlResult = new XMLBuilder(r);
				if(r!=null){r.close();r=null;}	
				//1. PROT or config change
				if(result.toUpperCase().indexOf("<FLAG>1") > 0){
					// When this node is true, EBS and WEB URLs sent by the server are ignored.
					boolean isSepWay = Boolean.valueOf(ccx.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[28]));
					trace.info("有新指令，要修改config.xml配置文件");
					String reject_list = xmlResult.getFirstElementValue(xmlResult.getRootElement(),CustomerConfigXML.NODE_NAMES[4]);
					if(reject_list!=null){
						ccx.setCustomerNodeText(CustomerConfigXML.NODE_NAMES[4], reject_list);
					}
					String ebs_url = xmlResult.getFirstElementValue(xmlResult.getRootElement(),CustomerConfigXML.NODE_NAMES[6]);
					if(ebs_url!=null && !isSepWay){
						ccx.setCustomerNodeText(CustomerConfigXML.NODE_NAMES[6], ebs_url);
					}
					String log_info = xmlResult.getFirstElementValue(xmlResult.getRootElement(),CustomerConfigXML.NODE_NAMES[7]);
					//日志请求“开始时间;结束时间”（yyyy-MM-dd HH:mm）：检索该时段的wlpt.log记录，随下次上报发送
					String[] logTime = log_info == null ? new String[0] : log_info.split(";");
					if(logTime.length == 2){
						// Rebuilds the index in ./temp/ from ../log/ on each log request. The
						// search result waits in logContent until step 4 of the next round.
						LuceneObject lucene = new LuceneObject();
						lucene.index(new File("./temp/"), new File("../log/"));
						SocketAdapterBridge.logContent = lucene.search(new File("./temp/"),
								"wlpt&&&wlpt" + logTime[0] + " OR wlpt&&&wlpt" + logTime[1], logTime[0], logTime[1]);
					}
					//reboot or shutdown when set to 1
					String reboot = xmlResult.getFirstElementValue(xmlResult.getRootElement(),CustomerConfigXML.NODE_NAMES[8]);
					String shutdown = xmlResult.getFirstElementValue(xmlResult.getRootElement(),CustomerConfigXML.NODE_NAMES[9]);
					// Either flag only marks the pending action; it runs after the updated config
					// has been saved.
					if("1".equals(reboot)|| "1".equals(shutdown)){
						SocketAdapterBridge.WILL_SHUT_DOWN = true;
					}
					//status of smartware connection 1:on 0:off
					
					String smartWareConn = xmlResult.getFirstElementValue(xmlResult.getRootElement(),CustomerConfigXML.NODE_NAMES[5]);
					if(smartWareConn!=null){
						// Anything other than "1" or "0" is stored as "0".
						if(!"1".equals(smartWareConn)&&!"0".equals(smartWareConn)){
							smartWareConn= "0";
						}
						ccx.setCustomerNodeText(CustomerConfigXML.NODE_NAMES[5], smartWareConn);
					}
					String web_url = xmlResult.getFirstElementValue(xmlResult.getRootElement(),CustomerConfigXML.NODE_NAMES[11]);
					if(web_url!=null && !isSepWay){
						ccx.setCustomerNodeText(CustomerConfigXML.NODE_NAMES[11],web_url);
					}
					
//************************************QUE_MAX***********************************
					
					String que_max = xmlResult.getFirstElementValue(xmlResult.getRootElement(),CustomerConfigXML.NODE_NAMES[23]);
					// Only non-empty values overwrite the stored limit, and the same holds for the
					// limits below.
					if(que_max!=null && !"".equals(que_max)){
						ccx.setCustomerNodeText(CustomerConfigXML.NODE_NAMES[23],que_max);
					}
					
//**************************************TIME_MAX********************************
										
					String time_max = xmlResult.getFirstElementValue(xmlResult.getRootElement(),CustomerConfigXML.NODE_NAMES[24]);
					if(time_max!=null && !"".equals(time_max)){
						ccx.setCustomerNodeText(CustomerConfigXML.NODE_NAMES[24],time_max);
					}
					
//**************************************CUST_FLAG*******************************
					
					String cust_flag = xmlResult.getFirstElementValue(xmlResult.getRootElement(),CustomerConfigXML.NODE_NAMES[25]);
					if(cust_flag!=null && !"".equals(cust_flag)){
						ccx.setCustomerNodeText(CustomerConfigXML.NODE_NAMES[25],cust_flag);
					}
//**************************************ERR_MAX*********************************
					
					String err_max = xmlResult.getFirstElementValue(xmlResult.getRootElement(),CustomerConfigXML.NODE_NAMES[26]);
					if(err_max!=null && !"".equals(err_max)){
						ccx.setCustomerNodeText(CustomerConfigXML.NODE_NAMES[26],err_max);
					}
					
//**************************************THREAD_MAX******************************
					
					String thread_cnt = xmlResult.getFirstElementValue(xmlResult.getRootElement(),CustomerConfigXML.NODE_NAMES[27]);
					// The new thread count takes effect at once through maxCount. A non-integer
					// value throws after the node is set, which skips saving the file.
					if(thread_cnt != null && !"".equals(thread_cnt)){
						ccx.setCustomerNodeText(CustomerConfigXML.NODE_NAMES[27],thread_cnt);
						HttpsAdapterSink.maxCount = Integer.parseInt(thread_cnt);
					}
					
//*********************************新指令的修改*********************************					
					String newCmd = xmlResult.getFirstElementValue(xmlResult.getRootElement(),CustomerConfigXML.NODE_NAMES[42]);
					// The value has the form "NAME=value;NAME2=value2", and each pair writes a
					// config node. An entry without "=" throws and ends the round.
					if(newCmd != null  && !"".equals(newCmd)){
						String[] newCmdArr = newCmd.split("\\;");
						for (int i = 0; i < newCmdArr.length; i++) {
							String newCmdName = newCmdArr[i].substring(0,newCmdArr[i].indexOf("="));
							String newCmdValue = newCmdArr[i].substring(newCmdArr[i].indexOf("=")+1);
							ccx.setCustomerNodeText(newCmdName, newCmdValue);
						}
					}
					
//*********************************p1_txcode*********************************					
					String p1_txcode = xmlResult.getFirstElementValue(xmlResult.getRootElement(),CustomerConfigXML.NODE_NAMES[36]);
					if(p1_txcode != null && !"".equals(p1_txcode)){
						ccx.setCustomerNodeText(CustomerConfigXML.NODE_NAMES[36], p1_txcode);
					}
					
//*********************************GET_CLIENT_CONFIG*****************************
					getClientConfig = xmlResult.getFirstElementValue(xmlResult.getRootElement(), "GET_CLIENT_CONFIG");
					
//******************************Refresh the config XML(static variable) **************
					ccx.outElementToFile(ccx.getRootElement(), "    ", "utf-8");
					// The updated config is written to file as utf-8 and the singleton is
					// reloaded, so later reads, including this round's, see the saved values.
					ccx = CustomerConfigXML.getInstanceNew();
					//等待所有连接结束后再重启或关闭
					while(SocketAdapterBridge.WILL_SHUT_DOWN && SocketAdapterBridge.socketEntityMap.size() > 0 ){
						Thread.sleep(1000L);
					}
					
					if(SocketAdapterBridge.WILL_SHUT_DOWN){
						trace.info("重启或者关闭客户端！");
						// When both flags are set, reboot wins. The pending flag is cleared
						// afterwards, so the action runs once.
						if("1".equals(reboot)){
							SwiftletManagerImpl.getInstance().shutdown();
							SwiftletManagerImpl.getInstance().initSwiftlets();
						}else if("1".equals(shutdown)){
							SwiftletManagerImpl.getInstance().shutdown();
						}
						SocketAdapterBridge.WILL_SHUT_DOWN = false;
					}
				}
				
				//TIPS2
				String rtips = xmlResult.getFirstElementValue(xmlResult.getRootElement(),"TIPS2");

				// Applies to every reply with <MSG>, whether or not it has FLAG 1. For example,
				// tips "a" plus TIPS2 "b" gives "a,b".
				if(rtips!=null && !"".equals(rtips.trim()) ){
					if(tips.equals("")){
						tips = rtips;
					}else{
						tips+=","+rtips;
					}
				}
				xmlResult = null;
				XMLBuilder builer = new XMLBuilder();
				// The cleaned reply is parsed into a list of nodes, saved to ../tip/tip.xml and
				// shown in the tray.
				List notes = builer.saveXmlnodeToMap(result);
				builer.saveListToXmlFile(notes, "../tip/tip.xml");
				Tray.showTips(notes); 
			}	
			xml = null;

		}
		catch(Exception e)
		{
			// Any failure ends only this round: changes already made stay, and the timer keeps
			// firing.
			trace.error("线程向Web Server发送log和接收配置信息出错:",e);
		}
}
}
