/*
 * Accepts an XML request tied to a unique id and checks it. It parks the request as a SocketEntity
 * in a shared static map and forwards the original text through a source/sink pair to the send
 * queue. The calling thread then blocks until notifySocketEntity delivers the reply or three
 * minutes pass. The reply is then rewritten: return codes are shortened, the customer id is
 * masked, download transactions are written to disk, and TX_INFO is dropped unless detail is
 * enabled. Statistics are updated on a pool thread. startup and destroy build and tear down the
 * listener and the source/sink, and a timer retries them with destroy followed by startup.
 */
package com.zalneno.extension.socketadapter;

import com.symetor.wlpt.fileconnect.FileConnectProcessor;
import com.symetor.wlpt.util.GlobalConfigInfo;
import com.symetor.wlpt.util.StringUti;
import com.zalneno.adapter.httpsadapter.WebBrowserHttpsAdapter;
import com.zalneno.adapter.socket.SocketServer;
import com.zalneno.extension.httpsadapter.HttpsAdapterSink;
import com.zalneno.extension.util.CustomerConfigXML;
import com.zalneno.extension.util.DownloadFileFromXML;
import com.zalneno.extension.util.ReturnCode;
import com.zalneno.extension.util.XMLBuilder;
import com.zalneno.mgmt.Configuration;
import com.zalneno.mgmt.Property;
import com.zalneno.swiftlet.SwiftletManager;
import com.zalneno.swiftlet.log.LogSwiftlet;
import com.zalneno.swiftlet.threadpool.AsyncTask;
import com.zalneno.swiftlet.threadpool.ThreadPool;
import com.zalneno.swiftlet.threadpool.ThreadpoolSwiftlet;
import com.zalneno.swiftlet.timer.TimerSwiftlet;
import com.zalneno.swiftlet.timer.event.TimerEvent;
import com.zalneno.swiftlet.timer.event.TimerListener;
import com.zalneno.swiftlet.trace.TraceSpace;
import com.zalneno.swiftlet.trace.TraceSwiftlet;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;

/**
 * 创建Socket提供者和SockeConsumer，连接Server消息服务器
 */
public class SocketAdapterBridge implements TimerListener, ErrorListener, SocketAdapter
{

	/**
	 * Read in the constructor and again by each startup; the casts need server.retry.interval and
	 * log.content.size to hold Long values, and the port and queue names to hold String values.
	 */
	private Configuration conf;
	
	private LogSwiftlet logSwiftlet;
	private TraceSwiftlet traceSwiftlet;
	private TraceSpace traceSpace;
	private String tracePrefix; 
	/**
	 * Static so the static notifySocketEntity can log through it as well.
	 */
	private static Log trace = LogFactory.getLog("trace"); 
	private ThreadpoolSwiftlet threadpoolSwiftlet = null;
	/**
	 * Runs the ListenPort and ConstrutSummaryInfo tasks; startup fetches it again and shutdown
	 * closes it.
	 */
	private ThreadPool myPool = null;
	private TimerSwiftlet timerSwiftlet;

	// 以秒为单位
	public static long retryInterval; 
	
	/**
	 * Overwritten in the constructor by log.content.size, with the Long narrowed to int.
	 */
	public static int logSize = 102400;
	
	/**
	 * True only while destroy runs, so onError does not start a second destroy.
	 */
	volatile boolean destroyInProgress = false;
	/**
	 * Set by ListenPort and createSocketServer; performTimeAction reads this flag together with
	 * sourceSinkConnected to decide on a reconnect.
	 */
	volatile boolean socketServerConnected = false;
	volatile boolean sourceSinkConnected = false;
	// 保存服务类请求的socketEntity
	public static Hashtable socketEntityMap = null;
	
	/**
	 * The constructor seeds STATUS as "1", but destroy clears the map and no shown code puts the
	 * entry back.
	 */
	public static Hashtable signStatusMap = null;
	
	public static Hashtable signMsgMap = null;
//	 sockect连接
	private SocketServer socketServer = null;
	
	// 连接数据通道的组件
	private SocketBridgeSource socketBridgeSource = null;
	private LocalQueueBridgeSink localSink = null;
	private SocketBridgeSink socketSink = null;
	
	// 端口侦听状态
	public static boolean LISTEN_PORT_STATUS = true;
	// 停机标志位
	public static boolean WILL_SHUT_DOWN = false;
	
	// 剩余未处理完成的事务数
	public static long REMAINING_TRANSACTION = 0;
	// 是否显示明细
	public static boolean WILL_SHOW_DETAIL = false;
	int ThreadCount = 0;
	// 统计记录
	public static SummaryInfo summaryInfo = null;
	public static String logContent = "";
	private Logger log = Logger.getLogger(this.getClass().getName());
	/**
	 * Created only when the connect type is "2", and stopped by destroy.
	 */
	FileConnectProcessor fileConnectProcessor =null;
	
	 /**
	  * 构造方法
	  * @param conf
	  */
	public SocketAdapterBridge(Configuration conf) {
		this.conf = conf;

		logSwiftlet = (LogSwiftlet) SwiftletManager.getInstance().getSwiftlet("sys$log");
		traceSwiftlet = ((TraceSwiftlet) SwiftletManager.getInstance().getSwiftlet("sys$trace")); 
		traceSpace = traceSwiftlet.getTraceSpace("swiftlet"); 
		tracePrefix = "SocketAdapterSwiftletImpl" + "/" + "SocketAdapterBridge"; 
		threadpoolSwiftlet = (ThreadpoolSwiftlet) SwiftletManager.getInstance().getSwiftlet("sys$threadpool"); 
		myPool = threadpoolSwiftlet.getPool("sys$jndi/listener"); 
		timerSwiftlet = (TimerSwiftlet) SwiftletManager.getInstance().getSwiftlet("sys$timer");
		socketEntityMap = new Hashtable();
		// The period is in seconds; a value of 0 or below leaves the timer unregistered, and
		// shutdown skips removing it for the same reason.
		retryInterval = ((Long)this.conf.getProperty("server.retry.interval").getValue()).longValue();
		if (retryInterval > 0) {
			// The period passed is in milliseconds, so a setting of 30 gives 30000.
			timerSwiftlet.addTimerListener(retryInterval * 1000L, this, true);
		}
		logSize = ((Long)conf.getProperty("log.content.size").getValue()).intValue();
		summaryInfo = new SummaryInfo();
		// These maps are static, so each construction replaces the maps seen by every other
		// instance.
		signStatusMap = new Hashtable();
		signStatusMap.put("STATUS","1");
		signMsgMap = new Hashtable();
	}
	
	/**
	 * Rejects empty, shutdown-time or malformed requests with error XML before any entry enters
	 * the map. It then registers the entity, forwards the request and waits for the reply. The
	 * returned string is the reply after return-code rewriting; the masked and trimmed copy goes
	 * only to the entity and the statistics.
	 */
	public String putSocketEntityIntoMap(String uniqueId, String reqMessage) {
		if (reqMessage == null || "".equals(reqMessage.trim())) {
			//报文为空或者XML报文格式有误
			return StringUti.errMsg(reqMessage,
					"WLPT_Err1009", "请求报文为空或者XML格式有误1");
		}
		//判断停机状态
		if (WILL_SHUT_DOWN) {
			//监控中心正在重启或者启动失败，请稍后再试
			return StringUti.errMsg(reqMessage,
					"WLPT_Err1006", "监控中心正在重启或者启动失败，请稍后再试");
		}
		//检查xml请求报文的格式和必须字段
		if (! isReqXmlStringValid(reqMessage)) {
			// Validation here only checks that field names appear somewhere; the XMLBuilder parse
			// below is what rejects text that is not well formed.
			return StringUti.errMsg(reqMessage,
					"WLPT_Err1009", "请求报文格式有误，请检查xml报文头字段是否有缺失");
		}
		SocketEntity socketEntity = new SocketEntity();
		socketEntity.setUniqueId(uniqueId);
		socketEntity.setReqMessage(reqMessage);
		socketEntity.setRequestTime(StringUti.getCurTime());
		String txCode = null;
		Reader r = new StringReader(reqMessage);
		XMLBuilder xmlReq = null;
		try {
			xmlReq = new XMLBuilder(r);
			r.close();
			// If parsing fails, the method returns Err1009 before any map entry exists, so nothing
			// needs to be removed.
			socketEntity.setRequestSN(xmlReq.getFirstElementValue(xmlReq.getRootElement(), "REQUEST_SN"));
		} catch (Exception e) {
			logSwiftlet.logError(tracePrefix,"请求报文出错："+e.toString());            
			trace.error("请求报文解析出错：", e);
			return StringUti.errMsg(reqMessage,
					"WLPT_Err1009", "请求报文为空或者XML格式有误2");
		} 
		//保存的请求报文不含密码
		xmlReq.setElementValue(xmlReq.getRootElement(), "PASSWORD", "********");
		// The stored copy is the one with the masked password; the unmasked reqMessage is still
		// what gets forwarded below.
		socketEntity.setTxCode(xmlReq.getFirstElementValue(xmlReq.getRootElement(), "TX_CODE"));
		socketEntity.setReqMessage((xmlReq.outElementToString(xmlReq.getRootElement(), "", "GB18030")));
		// cust_flag为1时进行队列统计
		if ("1".equals(WebBrowserHttpsAdapter.cust_flag)) {
			synchronized(summaryInfo) {				
				// que_sum adds the number of requests already pending at each arrival and que_cnt
				// counts arrivals. For example, three arrivals that find 0, 2 and 1 pending give a
				// sum of 3 and a count of 3, from which an average can be derived.
				int sum = summaryInfo.getQue_sum() + socketEntityMap.size();
				int cnt = summaryInfo.getQue_cnt() + 1;
				summaryInfo.setQue_sum(sum);
				summaryInfo.setQue_cnt(cnt);				
			}
		}
		// socketEntityMap.size大于最大事务数
		if (socketEntityMap.size() > HttpsAdapterSink.maxCount) {
			if ("1".equals(WebBrowserHttpsAdapter.cust_flag)) {
				// 1表示超出最大队列数目
				synchronized(summaryInfo) {
					summaryInfo.setIsQueOver("1");
				}
			}
			//外联平台客户端处理线程超限，请稍后再试[1]!
			return StringUti.errMsg(reqMessage,
					"0130Z9999999", "外联平台客户端处理线程超限，请稍后再试[1]!");
		}	
		// 判断该交易是否还处于开通状态
		txCode = socketEntity.getTxCode();
		CustomerConfigXML ccx = CustomerConfigXML.getInstance();
		// NODE_NAMES[4] holds the refused transaction codes; the match is a plain substring search
		// on that node's text.
		String tx_codes = ccx.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[4]);
		//如果不允许执行交易，则拒绝提交后台，直接返回WLPT_Err1004
		if (tx_codes != null && !"".equals(txCode)){
			if (tx_codes.indexOf(txCode) > -1) {
				trace.info("交易被拒绝，要开通请联系银行！请求报文的交易码为:"+txCode);
				//交易未开通，请求被拒绝，请联系银行!
				return StringUti.errMsg(reqMessage,
						"WLPT_Err1004", "交易未开通，请求被拒绝，请联系银行!");
			}
		}
		// The entry is added only after every rejection check, so a refused request never becomes
		// visible to notifySocketEntity.
		socketEntityMap.put(uniqueId, socketEntity);
		String respMessage = "";
		try {
			
			//把侦听到的请求报文，构成message，传到后台指定队列
			socketBridgeSource.processSocket(uniqueId, reqMessage);
			// The null check and the wait share the lock that notifySocketEntity takes. A reply
			// that lands before the wait is therefore seen and no wait happens; without a reply,
			// the wait ends after 180000 ms (three minutes).
			synchronized (socketEntity) {
				try {
					if (socketEntity.getRespMessage() == null) {
						socketEntity.wait(180000);
					}
				} catch (InterruptedException e) {
					logSwiftlet.logError(tracePrefix,"socketEntity等待错误："+ e.toString());
					trace.error("socketEntity等待错误：", e);
				}
			} 
			respMessage = socketEntity.getRespMessage();
			if (respMessage == null || "".equals(respMessage)) {
				respMessage = StringUti.errMsg(reqMessage,
						"WLPT_Err1002", "服务器返回数据为空或等待超时");
			}
		} catch (Exception e) {
			trace.error("把侦听到的报文，构造成message，传到后台指定队列时错误:", e);
		} finally {
			// The entry is removed whether a reply came or not, so a reply arriving after this
			// point finds no entity and is logged as undeliverable.
			socketEntityMap.remove(socketEntity.getUniqueId());
		}
		log.info("完成任务:" + socketEntity.getRequestSN() + ";当前队列数量:" + socketEntityMap.size());
		socketEntity.setResponseTime(StringUti.getCurTime());
		
		// 将返回报文里12位的成功返回码替换为6位
		if (respMessage != null && respMessage.indexOf("RETURN_CODE")>=0 
				&&(respMessage.indexOf("REQUEST_SN")>=0 || respMessage.indexOf("ERR_LEVEL")>=0)) {
			respMessage = respMessage.replaceAll("<RETURN_CODE>000000000000</RETURN_CODE>",
			"<RETURN_CODE>000000</RETURN_CODE>");
			// NODE_NAMES[19] set to "1" turns on shortening of the other long codes; +13 skips the
			// length of the opening tag.
			String RETURN_CODE_6BIT = ccx.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[19]);
			
			if ("1".equals(RETURN_CODE_6BIT)) {
				int rcBegin = respMessage.indexOf("<RETURN_CODE>")+13;
				int rcEnd = respMessage.indexOf("</RETURN_CODE>");
				String returnCode = respMessage.substring(rcBegin,rcEnd);
				
				// Codes longer than six characters are handled here. A code ending in six zeros
				// becomes Err1008, and any other long code keeps its last six characters, so
				// ABCDEF123456 becomes 123456. Codes of six characters or fewer are left as they
				// are.
				if (returnCode.length() > 6 && "000000".equals(returnCode.substring(returnCode.length()-6)))
				{
					respMessage = respMessage.substring(0,rcBegin)+"Err1008"+respMessage.substring(rcEnd);										
				} else if (returnCode.length() > 6) {					
					respMessage = respMessage.substring(0,rcBegin)+returnCode.substring(returnCode.length()-6)+respMessage.substring(rcEnd);														
				} 
			}  
			// 主要是为写概要和写明细准备
			String respTemp = respMessage.replaceAll("\n\r", "");
			respTemp = respTemp.replaceAll("\n", "");
			respTemp = respTemp.replaceAll("\r", "");
			respTemp=respTemp.replaceAll(" {2,}", "");
			StringBuffer sb = null;
			String tmpStr = "";
			int tmpB = 0;
			int tmpE = 0;
			try {				
				sb = new StringBuffer(respTemp);
				// A missing start tag still gives 12 (-1 + 13), so tmpB is never negative. The
				// tmpE >= tmpB test is what skips a missing end tag.
				tmpB = sb.indexOf("<RETURN_CODE>") + 13;
				tmpE = sb.indexOf("</RETURN_CODE>");
				if (tmpB > -1 && tmpE >= tmpB) {
					tmpStr = sb.substring(tmpB, tmpE);
				} 			
				//获取返回码
				socketEntity.setReturnCode(tmpStr);
				
				// Only an exact 000000 counts as success; any other code takes its text from
				// RETURN_MSG.
				if ("000000".equals(socketEntity.getReturnCode())){
					socketEntity.setReturnMessage("成功");
				} else {
					tmpB = sb.indexOf("<RETURN_MSG>") + 12;
					tmpE = sb.indexOf("</RETURN_MSG>");
					if (tmpB > -1 && tmpE >= tmpB) {
						tmpStr = sb.substring(tmpB, tmpE);
					} else {
						tmpStr = "";
					}
					//获取返回信息
					socketEntity.setReturnMessage(tmpStr);
				}
				// 加密客户号进行显示
				tmpB = sb.indexOf("<CUST_ID>") + 9;
				tmpE = sb.indexOf("</CUST_ID>");
				if (tmpB > -1 && tmpE >= tmpB) {
					tmpStr = sb.substring(tmpB, tmpE);
				} else {
					tmpStr = "" ;
				}
				if (tmpStr != null && tmpStr.length() > 3) {
					tmpStr  = tmpStr.substring(0, tmpStr.length()-4) + "****";
					sb.replace(tmpB, tmpE, tmpStr);
				}
				
			} catch (Exception e) {
				trace.error("处理响应报文出错：", e);
				logSwiftlet.logError(tracePrefix,"处理响应报文出错："+e.toString());  
				trace.info("服务器返回报文为：\r\n" + respMessage + "\r\n");

				// Builds an Err1003 reply with the request's serial number; correctInfo then adds
				// the request's CUST_ID and TX_CODE before RETURN_CODE.
				respMessage = "<?xml version=\"1.0\" encoding=\"" + "GB2312"
						+ "\" standalone=\"yes\" ?>" + "<TX>" +
						"<REQUEST_SN>" + socketEntity.getRequestSN() + "</REQUEST_SN>" +
						"<RETURN_CODE>" + "Err1003" + "</RETURN_CODE>" +
						"<RETURN_MSG>" + "解析服务器返回数据出错" + "</RETURN_MSG>" +
						"</TX>";
				respMessage = ReturnCode.changeReturnCode(respMessage);
				trace.info("响应报文为：\r\n" + respMessage + "\r\n");
				return correctInfo(reqMessage, respMessage);
			}
			
			// NODE_NAMES[13] lists the download transaction codes, matched by substring in the
			// same way as the refused list.
			tx_codes = ccx.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[13]);
			if(tx_codes != null && !"".equals(txCode)) {
				if (tx_codes.indexOf(txCode) > -1) {
					trace.info("交易属于下载文件交易！请求报文的交易码为:"+txCode);
					try {
						String fileName="";
						String fileContent="";
						
						tmpB = sb.indexOf("<FILENAME>") + 10;
						tmpE = sb.indexOf("</FILENAME>");
						if (tmpB > -1 && tmpE >= tmpB) {
							tmpStr = sb.substring(tmpB, tmpE);
						} else {
							tmpStr = "" ;
						}
						fileName = tmpStr;
						// Names that resolve outside ../download throw here, and the catch below
						// turns that into Err1003.
						if (!isInsideFolder("../download", fileName)) {
							throw new IOException("文件名无效: " + fileName);
						}
						
						tmpB = sb.indexOf("<CONTENT>") + 9;
						tmpE = sb.indexOf("</CONTENT>");
						if (tmpB > -1 && tmpE >= tmpB) {
							tmpStr = sb.substring(tmpB, tmpE);
						} else {
							tmpStr = "" ;
						}
						fileContent = tmpStr;
						
						//生成下载文件
						DownloadFileFromXML dffx = new DownloadFileFromXML();
						String appPath=System.getProperty("user.dir"); 	
						// The working directory is cut back to its parent at the last separator.
						appPath=appPath.substring(0,appPath.lastIndexOf(File.separator));
						// 文件全路径方便读
						String realFullPaht = appPath+File.separator+"download"+File.separator + fileName;
						// 方便core下处理
						fileName = "../download/" + fileName;
					
						// The file is written through the relative ../download path. The client is
						// told the absolute path built above.
						dffx.createDownloadFile(fileName, fileContent);									
						
						// Keeps respMessage up to and including <FILENAME>, adds the absolute path
						// and closes TX_INFO and TX; everything after the original FILENAME,
						// CONTENT included, is dropped from the reply.
						respMessage = respMessage.substring(0, respMessage.indexOf("<FILENAME>") + 10)+realFullPaht+"</FILENAME>"+"\n</TX_INFO>\n</TX>";

					} catch (Exception e) {
						trace.error("处理下载文件出错：", e);
						logSwiftlet.logError(tracePrefix,"处理下载文件出错："+e.toString());  
						trace.info("服务器返回报文为：\r\n" + respMessage + "\r\n");
						respMessage = StringUti.errMsg(reqMessage, "WLPT_Err1003", "解析服务器返回数据出错2");
						trace.info("响应报文为：\r\n" + respMessage + "\r\n");
						return respMessage;
					}							
				}
			}
			//不显示明细时去掉TX_INFO
			if (respTemp.indexOf("<TX_INFO>") > -1 && !WILL_SHOW_DETAIL) {
				tmpB = sb.indexOf("<TX_INFO>");
				tmpE = sb.indexOf("</TX_INFO>") + 10;
				sb.delete(tmpB,tmpE);
			}
			try {
				socketEntity.setRespMessage(sb.toString());
			} catch (RuntimeException e){
				socketEntity.setRespMessage(respTemp);
			}
			// The constructor hands the task to myPool itself, so no reference has to be kept
			// here.
			new ConstrutSummaryInfo(socketEntity);
			xmlReq = null;
			sb = null;
			r = null;
		} else {
			trace.info("服务器返回报文: \r\n" + respMessage);
			respMessage = StringUti.errMsg(reqMessage, "WLPT_Err1003", "解析服务器返回数据出错1");
		}
		
		return respMessage;
	}
	
	/**
	 * Called by the reply path with the same uniqueId used at registration. notify wakes the one
	 * thread waiting on that entity.
	 */
	public static void notifySocketEntity(String uniqueId, String respMessage) throws Exception {
		SocketEntity socketEntity = null;
		socketEntity = (SocketEntity)socketEntityMap.get(uniqueId);
		if (socketEntity != null) {
			synchronized (socketEntity) {
				socketEntity.setRespMessage(respMessage);
				socketEntity.notify();
			}
		} else {
			trace.error("不能返回相应的客户端 ");
		}
	}
		
	/**
	 * Counts one transaction per finished request and, on success, one success. The counters are
	 * kept as strings, so each one is parsed, incremented and stored back under the summaryInfo
	 * lock.
	 */
	private class ConstrutSummaryInfo implements AsyncTask {
		
		SocketEntity socketEntity;
		
		/**
		 * 构造方法
		 */
		public ConstrutSummaryInfo(SocketEntity socketEntity) {
			this.socketEntity = socketEntity;
			myPool.dispatchTask(this);			
		}
		
	    public boolean isValid() {
	        return true;
	    }

	    public boolean isLongRunner() {
	        return false;
	    }

	    public String getDispatchToken() {
	        return tracePrefix;
	    }

	    public String getDescription() {
	        return tracePrefix + "/ConstrutSummaryInfo ," + "id=";
	    }

	    public void  stop() {
	    }

	    public void  run() {
	    	try {
	    		String sTxcode = socketEntity.getTxCode();
	        	// 统计概要信息
        		synchronized(summaryInfo) {
        			// Checks the stored copy, which has already had 000000000000 turned into
        			// 000000, so both forms count as success.
        			if (socketEntity.getRespMessage().indexOf("<RETURN_CODE>000000</RETURN_CODE>") > -1) {
        				summaryInfo.setLastSuccTime(socketEntity.getResponseTime());
        				summaryInfo.setTranSuccCount(Long.parseLong(summaryInfo.getTranSuccCount())+1 + "");
        				summaryInfo.addSuccTranCount(sTxcode,1); 
        			}
        			summaryInfo.setLastTime(socketEntity.getResponseTime());
        		    summaryInfo.setTranCount(Long.parseLong(summaryInfo.getTranCount())+1 + "");
        		    summaryInfo.addTranCount(sTxcode,1);
        		}
	    		
	    	} catch (Exception e) {
	    		logSwiftlet.logError(tracePrefix, "写概要信息出错： " + e.getMessage());
	    		trace.error("写概要信息出错： ", e);
	    	} finally {	   
	    		socketEntity = null;
	    	}		
	    }

	}
	
	/**
	 * 启动过程
	 */
	public synchronized void startup() {
		// Synchronized like destroy, so a timer-driven restart cannot interleave with a teardown.
		try {
			// destroy closed the listener pool (SocketServer.destroy); a restart takes it again
			myPool = threadpoolSwiftlet.getPool("sys$jndi/listener");
			// 启动Socketserver、source、sink
			createSocketServer(conf);
			createSourceSink(conf);
			
			// A connect type of "2" also starts file-based processing, which calls back into this
			// bridge.
			String isFileConnect=GlobalConfigInfo.getConnectType();
			if ("2".equals(isFileConnect)) {
				fileConnectProcessor = new FileConnectProcessor(this);
				fileConnectProcessor.start();
			}
			
		} catch (Exception e) {
			logSwiftlet.logError(tracePrefix, "启动错误: "+e.toString());
			trace.error("启动错误: ", e);
		}		
	}
	
	/**
	 * Calls listen on a pool thread. Both flags become true only if listen returns without
	 * throwing, and false if it throws.
	 */
	private class ListenPort implements AsyncTask {
		
		private SocketServer socketServer;
//		侦听端口
		private int port;
		
		public ListenPort(SocketServer socketServer, int port) {
			this.socketServer = socketServer;
			this.port = port;
			myPool.dispatchTask(this);			
		}
		
	    public boolean isValid() {
	        return true;
	    }

	    public boolean isLongRunner() {
	        return false;
	    }

	    public String getDispatchToken() {
	        return tracePrefix;
	    }

	    public String getDescription() {
	        return tracePrefix + "/ListenPort ," + "id=";
	    }

	    public void  stop() {
	    }

	    public void  run() {
//			listen on port
			try {
				socketServer.listen(port);
				LISTEN_PORT_STATUS = true;
				socketServerConnected = true;
			} catch (Exception e) {
				LISTEN_PORT_STATUS = false;
				socketServerConnected = false;
				logSwiftlet.logError(tracePrefix, "服务器侦听socket端口'" + port
						+ "'出错,详细信息如下: " + e);
			}  	
	    }

	}
	
	/**
	 * The port is stored as a String; a value that is not a number throws inside the try and
	 * leaves socketServerConnected false.
	 */
	private void createSocketServer(Configuration conf) {
		Property property = conf.getProperty("socket.listen.port");
		try {
			socketServer = new SocketServer(this);	
//			listen on port
			new ListenPort(socketServer, Integer.parseInt((String) property.getValue()));
			trace.info("启动SocketServer成功！");
		} catch (Exception e) {
			e.printStackTrace();
			socketServerConnected = false;
			trace.error("启动SocketServer发生错误：", e);
			logSwiftlet.logError(tracePrefix,"启动SocketServer发生错误："+e.toString());
		} 		
	}
			
	/**
	 * Links the socket source to a local queue sink for the send queue, using the configured JMS
	 * delivery mode.
	 */
	private void createSourceSink(Configuration conf) {
//		获取侦听队列名称
		Property property = conf.getProperty("socket.from.queue.name"); 
		String listenQueueName = (String) property.getValue(); 
		// 发送队列名称
		property = conf.getProperty("socket.to.queue.name");
		String sendQueueName = (String) property.getValue();
		
		property = conf.getProperty("jms.delivery.mode");
		String JMSDeliveryMode = (String) property.getValue();
		
		try {
			socketBridgeSource = new SocketBridgeSource();
			localSink = new LocalQueueBridgeSink(sendQueueName);
			localSink.setPersistenceMode(JMSDeliveryMode);
			socketBridgeSource.setBridgeSink(localSink);
			sourceSinkConnected = true;
			trace.info("启动SocketServer成功！");
		} catch (Exception e) {
			e.printStackTrace();
			sourceSinkConnected = false;
			trace.error("启动SocketServer发生错误：", e);
			logSwiftlet.logError(tracePrefix, "启动SocketServer发生错误："+e.toString());
		}		
	}

	/**
	 * 定时器超时方法，用于连接尝试
	 */
	@Override
	public void performTimeAction(TimerEvent event) {
		// SocketServer为空或者两者都未连接时，需要重新连接
		if (socketServer == null || (!socketServerConnected && !sourceSinkConnected)) {
			trace.info("performTimeAction, 尝试连接 ...");
			try {
				destroy();
				startup();
			} catch (Exception e) {
				trace.info("重连接错误: ", e);
			}
		}
	}

	/**
	 * 返回destroyInProgress
	 */
	public boolean isDestroyInProgress() {
		return destroyInProgress;
	}

		
	/**
	 * 处理SourceSink或者SourceSender发生的错误
	 * @param exception
	 */
	public void onError(Exception exception) {
		trace.error("发生异常，停止SocketAdapter，异常信息：", exception);
		if (!isDestroyInProgress()) {
			destroy();
		}
	}
	
	/**
	 * Each field is nulled after being destroyed, so repeated calls, such as from onError and then
	 * the timer, skip parts already closed.
	 */
	private void destroySourceSink() {
		if (socketBridgeSource != null) {
			socketBridgeSource.destroy();
			socketBridgeSource = null;
		}
		
		if (localSink != null) {
			localSink.destroy();
			localSink = null;
		}
		
		if (socketSink != null) {
			socketSink.destroy();
			socketSink = null;
		}
			
	}
	
	/**
	 * socket错误信息系统规范改造
	 * @param strReq
	 * @param strResp
	 * @return
	 */
	public  String correctInfo(String strReq, String strResp) {
		try {
			int index1 = strReq.indexOf("<REQUEST_SN>")+12;
			int index2 = strReq.indexOf("</REQUEST_SN>");
			String strRequestSn = "";
			if (index1 > 11) {
				strRequestSn = strReq.substring(index1,index2);	
			}
			index1 = strReq.indexOf("<CUST_ID>")+9;
			index2 = strReq.indexOf("</CUST_ID>");
			String txCustid = "";
			if (index1 > 8) {
				txCustid = strReq.substring(index1, index2);
			}
			index1 = strReq.indexOf("<TX_CODE>")+9;
			index2 = strReq.indexOf("</TX_CODE>");
			String txCode = "";
			if (index1 > 8) {
				txCode = strReq.substring(index1, index2);							
			}
			
			index1 = strResp.indexOf("<RETURN_CODE>")+13;
			index2 = strResp.indexOf("</RETURN_CODE>");
			String returnCode = "";
			if (index1 > 12) {
				returnCode = strResp.substring(index1, index2);	
				index1 = strResp.indexOf("<REQUEST_SN>");
				index2 = strResp.indexOf("<RETURN_CODE>");
				if (returnCode.indexOf("Err") > -1 && index1 > -1 && index2 > -1) {
					String strbf = strResp.substring(0,index1);
					String straf = strResp.substring(index2);
					strResp = strbf + "<REQUEST_SN>" + strRequestSn + "</REQUEST_SN>" +
					"<CUST_ID>" + txCustid + "</CUST_ID>" +
					"<TX_CODE>" + txCode + "</TX_CODE>" +
					straf;
				}
			}		
			return strResp;
		}catch(Exception e){
			trace.error("correctInfo() exception:",e);
			e.printStackTrace();
			return strResp;
		}
	}
	
	private void destroySocketServer() {
		if (socketServer == null) {
			return;
		}
		socketServer.destroy();
		socketServer = null;
	}

	/**
	 * 关闭消息服务器连接等
	 */
	public synchronized void destroy() {
		
		destroyInProgress = true;
		
		try {
			
			destroySourceSink();
			destroySocketServer();
			// The maps are emptied but kept: only the constructor makes them, and the retry timer
			// runs startup again on this bridge.
			socketEntityMap.clear();
			signStatusMap.clear();
			signMsgMap.clear();
			//停止文件连接处理
			if (fileConnectProcessor!=null)
				fileConnectProcessor.stopService();
			
		} finally {
			destroyInProgress = false;
		}
	}
	
	/**
	 * 关闭定时器监听
	 */
	public void shutdown() {
		try {
			destroy();
			if (myPool != null) {
				try {
					myPool.close();
				} catch (RuntimeException re) {
				}
				trace.info("SocketAdapterBridge/close myPool! ");
			}
		} finally {
			if (retryInterval > 0) {
				timerSwiftlet.removeTimerListener(retryInterval * 1000, this);
			}
		}
	}

	public String dispatchClientXML(String requestXML) {
		return null;
	}

	/**
	 * Canonical paths resolve .. and symbolic links. The trailing separator stops a sibling such
	 * as downloadX from matching. The base itself also fails, because its path lacks that
	 * separator; ../x.txt is rejected and a/b.txt is accepted.
	 */
	private static boolean isInsideFolder(String baseDir, String fileName) throws IOException {
		File base = new File(baseDir).getCanonicalFile();
		File target = new File(base, fileName).getCanonicalFile();
		String basePath = base.getPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return target.getPath().startsWith(basePath);
	}

	public String dispatchServerXML(String responseXML) {
		return null;
	}
	
	
	/**
	 * Checks only that each field name appears somewhere in the text, not that it forms a tag.
	 * MERCHANTID or CUST_ID must appear, and every other name is required.
	 */
	private boolean isReqXmlStringValid(String reqXmlStr) {
		boolean isValid = true;
		try {
			//v_request_sn is not null
			if (reqXmlStr.indexOf("REQUEST_SN") < 0) {
				isValid = false;
			}
			//v_merchant_id is not null
			if ((reqXmlStr.indexOf("MERCHANTID") < 0) && (reqXmlStr.indexOf("CUST_ID") < 0)){
				isValid = false;
			}
			//v_userid 用户id
			if (reqXmlStr.indexOf("USER_ID") < 0) {
				isValid = false;
			}
			//v_password is not null
			if (reqXmlStr.indexOf("PASSWORD") < 0) {
				isValid = false;				
			}
			//v_txcode交易码 is not null 
			if (reqXmlStr.indexOf("TX_CODE") < 0) {
				isValid = false;
			}
			//v_tx_info 交易所属信息 is not null
			if (reqXmlStr.indexOf("TX_INFO") < 0) {
				isValid = false;				
			}			
			
		} catch (Exception e) {
			logSwiftlet.logError(tracePrefix,"检查请求报文合法性出错："+e.toString());            
			trace.error("检查请求报文合法性出错!", e);
			return false;
		} 
		return isValid;

	}

}
