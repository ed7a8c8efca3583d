/*
 * Accepts TCP connections on one port and hands each socket to a pooled task that reads one
 * request, works out its encoding and message kind from its closing tag, checks the client IP, and
 * optionally decrypts it. The task then unwraps a browser form parameter, converts the message
 * through a processor, forwards it to SocketAdapterBridge under a unique id, and writes the reply
 * either raw or inside a minimal HTTP 200 response. The static URL-encoded end tags are filled in
 * by the constructor and read by every task. Construct the server first, then call listen, which
 * blocks, and call destroy to close the listener and the pool.
 */
package com.zalneno.adapter.socket;

import com.symetor.wlpt.encrypt.DESedeCoder;
import com.symetor.wlpt.encrypt.LogEncrypt;
import com.symetor.wlpt.message.GSXmlProcessor;
import com.symetor.wlpt.message.SvcXmlProcessor;
import com.symetor.wlpt.message.XmlProcessor;
import com.symetor.wlpt.util.GlobalConfigInfo;
import com.symetor.wlpt.util.StringUti;
import com.zalneno.adapter.httpsadapter.WebBrowserHttpsAdapter;
import com.zalneno.extension.socketadapter.CreateUniqueId;
import com.zalneno.extension.socketadapter.SocketAdapterBridge;
import com.zalneno.extension.util.CustomerConfigXML;
import com.zalneno.extension.util.HiddenWriter;
import com.zalneno.extension.util.TimeUti;
import com.zalneno.swiftlet.SwiftletManager;
import com.zalneno.swiftlet.log.LogSwiftlet;
import com.zalneno.swiftlet.threadpool.AsyncTask;
import com.zalneno.swiftlet.threadpool.ThreadPool;
import com.zalneno.swiftlet.threadpool.ThreadpoolSwiftlet;
import com.zalneno.swiftlet.trace.TraceSpace;
import com.zalneno.swiftlet.trace.TraceSwiftlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;

public class SocketServer {
	
	/**
	 * Used for error reports in the catch blocks and on close failures; the detailed request and
	 * response text goes to the static trace log instead.
	 */
	private LogSwiftlet           logSwiftlet;
    private TraceSwiftlet         traceSwiftlet;
    private TraceSpace            traceSpace;
    private String                tracePrefix;
    private ThreadpoolSwiftlet    threadpoolSwiftlet = null;
    /**
     * Pool that runs every ScoketProcess; destroy closes it.
     */
    private ThreadPool            myPool             = null;
    private SocketAdapterBridge socketAdapterBridge;
    private ServerSocket serverSocket;
    /**
     * Gets short request and response summaries built by HiddenWriter, while trace gets the full
     * encrypted text.
     */
    private Logger                log                = Logger.getLogger(this.getClass()
                                                                                   .getName());
    
    private static Log trace = LogFactory
            .getLog("trace");
    
    /**
     * Default encoding for decoding requests; outputResponse rewrites the XML declaration only
     * when a request switched away from it.
     */
    public static final String    sWlptEncoding		= "GB18030";	// 物通标准编码
    private static final String   sTxEnd            = "</TX>";
    /**
     * Filled by the constructor with the URL-encoded form of sTxEnd; static, so every task
     * compares against the same value.
     */
    private static String   sTxUrlEnd            = "";
    private static final String	  sGsEnd             = "</root>";    // 国税外联报文
    private static String	  sGsUrlEnd          = "";    // 国税外联报文
    private static final String	  sSvcEnd                	= "</Transaction>";				// 物通标准SVC报文
    private static String	  sSvcUrlEnd          	= "";    // 物通标准SVC报文

    /**
     * Looks up the log, trace and thread pool swiftlets by name, so those swiftlets must already
     * be registered. The IOException covers the UnsupportedEncodingException that
     * URLEncoder.encode can throw.
     */
    public SocketServer(SocketAdapterBridge socketAdapterBridge) throws IOException {
    	logSwiftlet = (LogSwiftlet) SwiftletManager.getInstance().getSwiftlet(
        "sys$log");
        traceSwiftlet = (TraceSwiftlet) SwiftletManager.getInstance().getSwiftlet(
        "sys$trace");
        traceSpace = traceSwiftlet.getTraceSpace("swiftlet");
        tracePrefix = "SocketAdapterSwiftletImpl/ScoketServer";
        
        threadpoolSwiftlet = (ThreadpoolSwiftlet) SwiftletManager.getInstance().getSwiftlet(
        "sys$threadpool");
        myPool = threadpoolSwiftlet.getPool("sys$jndi/listener");
        this.socketAdapterBridge = socketAdapterBridge;
        // With GB18030, "</TX>" becomes "%3C%2FTX%3E", so a form-posted request is recognised
        // without decoding it first.
        sTxUrlEnd = URLEncoder.encode(sTxEnd,sWlptEncoding);
        sGsUrlEnd = URLEncoder.encode(sGsEnd,sWlptEncoding);
        sSvcUrlEnd = URLEncoder.encode(sSvcEnd,sWlptEncoding);
    }
    
    /**
     * One task per accepted connection. It reads one request, writes one reply, and closes the
     * socket in its finally block.
     */
    private class ScoketProcess implements AsyncTask {
    	/**
         * 线程唯一ID
         */
        private String uniqueId;
        private Socket socket;
        InputStream input;
        PrintWriter output;

        // 客户端IP
        private String sClientIpAddress="";

        /**
         * Records the peer address for the IP check. Dispatching to the pool is the last step, so
         * every field is set before run can start on a pool thread.
         */
        public ScoketProcess(String uniqueId, Socket socket) {
        	this.uniqueId = uniqueId;
            this.socket = socket;
            sClientIpAddress = this.socket.getInetAddress().getHostAddress();
            try {
            	input = this.socket.getInputStream();
            } catch (IOException e) {
            	System.out.println(e.getMessage());
                trace.error("启动线程侦听指定端口，发生异常：", e);
            }
            myPool.dispatchTask(this);
        }

        /**
         * AsyncTask callbacks for the pool. Every task reports itself valid and short-running, and
         * all tasks share tracePrefix as their dispatch token.
         */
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
            return tracePrefix + "/" + "ScoketProcess ,id=";
        }

        /**
         * Has no body, so a call from the pool does not interrupt a task that is blocked in read.
         */
        public void stop() {
        }

        public void run() {
        	String sOutResult = null; // 回复报文
            XmlProcessor xmlProcessor = null;
            CustomerConfigXML ccx = CustomerConfigXML.getInstance();
            
            // Read for each request. sMessageType is a local copy, so the detection below changes
            // only this request. The values the code handles are "-1" (detect), "0" (TX), "1" (GS
            // root) and "2" (SVC Transaction).
            String sMessageType = GlobalConfigInfo.getMessageType();
            boolean bEncryptLog = GlobalConfigInfo.isEncryptLog();
            boolean bEncryptMessage = GlobalConfigInfo.isEncryptMessage();
            
            // in_data accumulates the whole request and b holds one read of at most 4096 bytes.
            byte[] in_data = new byte[8192];
            byte[] b = new byte[4096];
            int num = -1;
            int index = 0;
            byte[] tmp = null;
            String reqMessage = "";
            String respMessage = "";
            String sTempRequest = "";
            String sRequestEncoding = sWlptEncoding;			// 报文的编码
            
            
            try {
                // Ciphertext has no readable end tag, so this branch reads until end of stream.
                // The client must shut down its output before a reply can be sent.
                if (bEncryptMessage) {
                    // 加密报文读到流结束为止
                    while ((num = input.read(b)) != -1) {
                        // 超过8192字节的数据
                        if ((index + num) > in_data.length) {
                            // One doubling is always enough: index never exceeds the length and
                            // num is at most 4096. For example, index 8000 plus num 4096 gives
                            // 12096, which is more than 8192, so the buffer becomes 16384 bytes.
                            tmp = new byte[in_data.length * 2];
                            System.arraycopy(in_data, 0, tmp, 0, index);
                            in_data = null;
                            in_data = tmp;
                            tmp = null;
                        }
                        System.arraycopy(b, 0, in_data, index, num);
                        index += num;
                    }
                    // Trims the buffer to the bytes actually read so the unused zero bytes at the
                    // end are not decoded into the string.
                    tmp = new byte[index];
                    System.arraycopy(in_data, 0, tmp, 0, index);
                    in_data = null;
                    in_data = tmp;
                    reqMessage = new String(in_data,sRequestEncoding);
                } else {
                    // 读到报文结束标签或流结束为止
                    while ((num = input.read(b)) != -1) {
                        // 超过8192字节的数据
                        if ((index + num) > in_data.length) {
                            tmp = new byte[in_data.length * 2];
                            System.arraycopy(in_data, 0, tmp, 0, index);
                            in_data = null;
                            in_data = tmp;
                            tmp = null;
                        }
                        System.arraycopy(b, 0, in_data, index, num);
                        index += num;

                        // Re-decodes the whole buffer after each chunk so an end tag split across
                        // two reads is still found.
                        sTempRequest = new String(in_data,sRequestEncoding);
                        // Checks for a UTF-8 declaration in plain form or URL-encoded form. Once
                        // found, sRequestEncoding stays UTF-8 for the later chunks, for decryption
                        // logging, and for the response writer.
                        if (sTempRequest.toUpperCase().indexOf("ENCODING=\"UTF-8\"") != -1
                        		|| sTempRequest.toUpperCase().indexOf(
                        			"ENCODING%3D%22UTF-8%22") != -1
                        ) {
                            sRequestEncoding = "UTF-8";
                            sTempRequest = new String(in_data,sRequestEncoding);
                        }
                        
                        // In detect mode, the first end tag found fixes the type in the order TX,
                        // GS root, SVC. If none is seen yet, continue keeps reading; otherwise the
                        // loop stops, because the tag just found is the end of the message.
                        if ("-1".equals(sMessageType)) {
                        	if (sTempRequest.lastIndexOf(sTxEnd)>-1
                                || sTempRequest.lastIndexOf(sTxUrlEnd)>-1) {
                        		sMessageType = "0"; 
                        	}
                        	else if (sTempRequest.lastIndexOf(sGsEnd)>-1
                                    || sTempRequest.lastIndexOf(sGsUrlEnd)>-1) {
                        		sMessageType = "1"; 
                        	}
                        	else if (sTempRequest.lastIndexOf(sSvcEnd)>-1
                                    || sTempRequest.lastIndexOf(sSvcUrlEnd)>-1) {
                        		sMessageType = "2"; 
                        	}
                        	else continue;
                        	break;
                    	}
                    	else if ("1".equals(sMessageType)) {
                    		if (sTempRequest.lastIndexOf(sGsEnd)>-1
                                    || sTempRequest.lastIndexOf(sGsUrlEnd)>-1) {
                    			break;
                        	}
                    	}
                    	else if ("2".equals(sMessageType)) {
                    		if (sTempRequest.lastIndexOf(sSvcEnd)>-1
                                    || sTempRequest.lastIndexOf(sSvcUrlEnd)>-1) {
                    			break;
                        	}
                    	}
                    	if (sTempRequest.lastIndexOf(sTxEnd)>-1
                                || sTempRequest.lastIndexOf(sTxUrlEnd)>-1) {
                    		break;
                    	}
                    }
                    // Same trim as in the encrypted branch, now using the encoding that detection
                    // may have switched.
                    tmp = new byte[index];
                    System.arraycopy(in_data, 0, tmp, 0, index);
                    in_data = null;
                    in_data = tmp;
                    reqMessage = new String(in_data,sRequestEncoding);
                }

                
                
                // The reply is written in the encoding the request was decoded with. Autoflush
                // only fires on println, so outputResponse flushes explicitly after its print
                // calls.
                OutputStreamWriter writer = new OutputStreamWriter(socket
                        .getOutputStream(),sRequestEncoding);
                
                output = new PrintWriter(writer, true);

                /**
                 * 检查ERP客户的IP地址
                 */

                if (!checkErpIpAddress(sClientIpAddress)) {

                    log.info("非法客户请求，交易拒绝。\r\n");
                    String result = StringUti.errMsg("", "WLPT_Err3000",
                            "非法客户IP地址，请求拒绝。");
                    output.println(result);
                    output.flush();
                    return;
                }

                // The whole payload is decrypted. The ciphertext is logged only after decryption
                // succeeds; a failure sends WLPT_Err3001 and ends the task.
                if (bEncryptMessage) {
                    String sOrgReqMessage = reqMessage;
                    try {
                        reqMessage = DESedeCoder.decrypt(reqMessage);
                    } catch (Exception e) {
                        log.info("解密报文失败: " + e.getMessage());
                        String result = StringUti.errMsg("", "WLPT_Err3001",
                                "解密报文失败，请核实报文加密是否正确。");
                        output.println(result);
                        output.flush();
                        return;
                    }
                    trace.info("收到请求密文：" + sOrgReqMessage);
                }
                // A non-empty url marks a browser request. parseUri returns the text after the
                // first "HTTP/1", so requestXml is searched in the headers and body after the
                // request line, as in a POST body "requestXml=%3CTX%3E...".
                String url = parseUri(reqMessage);
                if (url == null)
                    url = "";
                /**
                 * 说明是web浏览器请求，参数形式为：requestXml=<TX><IC-0001>...
                 */
                if (url.length() > 0) {
                    if (url.indexOf("requestXml=") > -1) {
                        int nStart = url.indexOf("requestXml=");
                        // Skips the 11 characters of "requestXml=" and cuts the value at the next
                        // parameter separator.
                        reqMessage = url.substring(nStart + 11);
                        int end = reqMessage.indexOf("&");
                        if (end > -1) {
                            reqMessage = reqMessage.substring(0, end);
                        }
                        // URL编码的报文需要解码
                        if (reqMessage.lastIndexOf(sTxUrlEnd) > -1 
                        		|| reqMessage.lastIndexOf(sGsUrlEnd) > -1
                        		|| reqMessage.lastIndexOf(sSvcUrlEnd) > -1
                        )
                        	reqMessage = URLDecoder.decode(reqMessage,sRequestEncoding);
                        
                        //将交易报文中的%20和%23处理成空格和#
                        reqMessage = reqMessage.replaceAll("%20"," ");
                        reqMessage = reqMessage.replaceAll("%23","#");
                    } else {
                        log.info("客户端是Web浏览器但是没有请求报文\r\n");
                        String result = StringUti.errMsg("", "WLPT_Err1009",
                                "找不到请求参数（使用HTTP协议时，请将XML请求报文放在requestXml参数中发送）");
                        output.println(result);
                        output.flush();
                        return;
                    }
                }
                
                // Encrypted requests skip tag detection, so their type comes only from
                // configuration. The qyczymm element is masked before logging, and xmlProcessor is
                // kept so the response can be converted back the same way.
                if ("1".equals(sMessageType)) {
                	if (bEncryptLog) {
                		trace.info("收到国税外联报文：\r\n" + LogEncrypt.encrypt(StringUti.setElement(reqMessage, "qyczymm", "******")));
                	}
                	else {
                		trace.info("收到国税外联报文：\r\n" + StringUti.setElement(reqMessage, "qyczymm", "******"));
                	}
                	xmlProcessor = new GSXmlProcessor();
                	try {
                		reqMessage = xmlProcessor.processRequest(reqMessage);
            		} catch (Exception ex) {
            			String result = StringUti.errMsg("", "WLPT_GS_Err0001",ex.getMessage());
                        output.println(result);
                        output.flush();
                        return;
            		}
                }
                else if ("2".equals(sMessageType)) {
                	// Masks PASSWORD before logging.
                	if (bEncryptLog) {
                		trace.info("收到SVC直连报文：\r\n" + LogEncrypt.encrypt(StringUti.setElement(reqMessage, "PASSWORD", "******")));
                	}
                	else {
                		trace.info("收到SVC直连报文：\r\n" + StringUti.setElement(reqMessage, "PASSWORD", "******"));
                	}
                	// Given both the standard encoding and the request's encoding; processRequest
                	// failures are returned to the client as WLPT_SVC_Err0001.
                	xmlProcessor = new SvcXmlProcessor(sWlptEncoding,sRequestEncoding);
                	try {
                		reqMessage = xmlProcessor.processRequest(reqMessage);
            		} catch (Exception ex) {
            			String result = StringUti.errMsg("", "WLPT_SVC_Err0001",ex.getMessage());
                        output.println(result);
                        output.flush();
                        return;
            		}
                }
                
                // The serial number from StringUti.getSN tags the log lines so this request can be
                // matched with its response below.
                String sn = StringUti.getSN(reqMessage);
                log.info("收到请求报文：" + sn + "\r\n"
                        + LogEncrypt
                        .encrypt(HiddenWriter.gerReqFrm(reqMessage)));
                
                trace.info("收到请求报文：" + sn + "\r\n"
                        + LogEncrypt.encrypt(HiddenWriter.gerReqAll(reqMessage)));
                
                
                /**
                 * 如果是本机发来的重启指令，则应答后退出程序
                 */
                if (reqMessage.indexOf("<RESTARTFLAG>*&^%$#@</RESTARTFLAG>") > -1
                        && socket.getInetAddress().isLoopbackAddress()) {
                    String resp = "<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"yes\" ?>"
                            + "<TX>"
                            + "<RESTARTFLAG>*&^%$#@</RESTARTFLAG>"
                            + "<RESTART-RESPONSE>ok</RESTART-RESPONSE>"
                            + "</TX>" + "";
                    output.println(resp);
                    output.flush();
                    trace.info("客户端程序收到重启指令，将退出！");
                    ccx.setCustomerNodeText(
                            CustomerConfigXML.NODE_NAMES[30], "1");
                    try {
                        ccx.outElementToFile(ccx.getRootElement(),
                                "    ", "utf-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    socket.close();
                    System.exit(-1);
                    return;
                }
                
                // The status query is answered from any address and is not forwarded. It reports
                // failed once SocketAdapterBridge.WILL_SHUT_DOWN is set.
                if (reqMessage.indexOf("<QUERYSTATUS>*&^%$#@</QUERYSTATUS>") > -1) {
                    trace.info("客户端程序收到查询状态指令！");
                    String resp = "<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"yes\" ?>"
                            + "<TX>"
                            + "<QUERYSTATUS>*&^%$#@</QUERYSTATUS>";
                    if (!SocketAdapterBridge.WILL_SHUT_DOWN) {
                        resp += "<CLIENTSTATUS>ok</CLIENTSTATUS>"
                                + "</TX>" + "";
                    } else {
                        resp += "<CLIENTSTATUS>failed</CLIENTSTATUS>"
                                + "</TX>" + "";
                    }
                    output.println(resp);
                    output.flush();
                    return;
                }
                
                // 开始运行
                String begintime = TimeUti.getCurTime();

                // Hands the converted request to the bridge under this task's unique id; the
                // string returned is treated as the response message.
                respMessage = socketAdapterBridge
                        .putSocketEntityIntoMap(uniqueId,reqMessage);
                
                // 返回以下错误码时，处理结果不确定，补充提示信息

				String retCode = StringUti.getRetCode(respMessage);
				String retMsg = StringUti.getRetMsg(respMessage);
				// For the listed return codes, the error is rebuilt with a note that an accounting
				// transaction may or may not have been applied.
				if ("WLPT_Err1001,WLPT_Err1002,WLPT_Err1003,WLPT_Err1005,WLPT_Err1008,WLPT_Err1010,WLPT_Err1011,WLPT_Err1012,WLPT_Err1013,WLPT_Err1014,WLPT_Err1015,WLPT_Err1016,WLPT_Err1017,WLPT_Err1018,WLPT_Err1020".indexOf(retCode) > -1) {
					respMessage = StringUti.errMsg(reqMessage,retCode, retMsg + "（如果该笔交易为帐务交易，则处理结果不确定，请先核对明细！）");
				}
                
				// Falls back to the request's serial number so the response log line can still be
				// matched with the request.
				String respsn = StringUti.getSN(respMessage);
				if (respsn==null || "".equals(respsn)) {
					respsn = StringUti.getSN(reqMessage);
				}
                trace.info("服务端返回响应报文：" + respsn + "\r\n"
                        + LogEncrypt.encrypt(respMessage));

                // Outgoing steps run in the reverse order of incoming ones: processor conversion,
                // then encryption, then HTTP framing, to mirror decryption, unwrapping and
                // conversion on the way in.
                sOutResult = respMessage;
                if (xmlProcessor != null)
                	sOutResult = xmlProcessor.processResponse(respMessage);
                
                if (bEncryptMessage) {
                	sOutResult = DESedeCoder.encrypt(sOutResult);
                }
                
                // The return value is the text sent, including any HTTP headers, and is used only
                // for logging.
                sOutResult = outputResponse(output, url, sOutResult, sRequestEncoding);
                
                String endtime = TimeUti.getCurTime();
                trace.info("返回给客户端的响应报文：" + respsn + "\r\n"
                        + LogEncrypt.encrypt(sOutResult));
                log.info("返给客户端响应报文：" + respsn + ";总耗时:"
                        + TimeUti.getTimeinMill(begintime, endtime)
                        + "\r\n"
                        + LogEncrypt
                        .encrypt(HiddenWriter.gerRespFrm(respMessage)));

                // When cust_flag is "1", requests slower than tran_timeout are counted. The lock
                // on the shared summaryInfo keeps the read and update of count and sum atomic
                // across pool threads.
                if ("1".equals(WebBrowserHttpsAdapter.cust_flag)) {
                    if (Float.parseFloat(TimeUti.getTimeinMill(begintime,
                            endtime)) > WebBrowserHttpsAdapter.tran_timeout) {
                        synchronized (SocketAdapterBridge.summaryInfo) {
                            int cnt = SocketAdapterBridge.summaryInfo
                                    .getTimeout_cnt();
                            float sum = SocketAdapterBridge.summaryInfo
                                    .getTimeout_sum();
                            cnt = cnt + 1;
                            sum = sum
                                    + Float.parseFloat(TimeUti.getTimeinMill(
                                            begintime, endtime));
                            SocketAdapterBridge.summaryInfo.setTimeout_cnt(cnt);
                            SocketAdapterBridge.summaryInfo.setTimeout_sum(sum);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                logSwiftlet.logError(tracePrefix, "线程侦听或写socket出错: "
                        + e);
                respMessage = StringUti.errMsg(reqMessage,
                        "WLPT_Err1005",
                        "客户服务器启动出错，侦听端口重复使用");
                trace.error("线程侦听或写socket出错: ", e);
                try {
                    output.println(respMessage);
                } catch (Exception e1) {
                    logSwiftlet.logError(tracePrefix,
                            "返回客户端，写socket出错: " + e1);
                    trace.error("返回客户端，写socket出错: ", e1);
                }
            } finally {
            	// Runs on every exit, including the early returns after error replies, so each
            	// connection is closed once its reply is written.
            	try {
                    socket.close();
                } catch (IOException e) {
                    logSwiftlet.logError(tracePrefix,
                            "关闭socket输入流错误: " + e);
                    trace.error("关闭socket输入流错误: ", e);
                }
            }
        }
        
        /**
         * 取出URI中的请求参数
         * 
         * @param requestString
         * @return
         */
        private String parseUri(String requestString) {
            // Adding 6 skips "HTTP/1". For "POST / HTTP/1.1\r\n..." the result starts with
            // ".1\r\n" and contains the headers and body.
            int index = requestString.indexOf("HTTP/1");
            if (index != -1)
                return requestString.substring(index + 6);
            return null;
        }
        
        /**
         * Writes resp bare for socket clients, or after a status line, Content-Type and
         * Content-Length for browser requests. Content-Length counts bytes in sRequestEncoding,
         * the same encoding the writer uses.
         */
        String outputResponse(PrintWriter outs, String url, String resp, String sRequestEncoding)
                throws UnsupportedEncodingException {
        	
        	// The returned copy keeps the response as it was before the declaration rewrite below.
        	String sOutResult = resp;
        	
        	// For a UTF-8 request, everything up to the first "?>" is replaced by a declaration
        	// naming UTF-8, so the text matches the bytes actually sent.
        	if (!sWlptEncoding.equals(sRequestEncoding)) {
        		int nIndex = resp.toLowerCase().indexOf("?>");
        		if (nIndex != -1) {
        			resp = "<?xml version=\"1.0\" encoding=\"" + 
        					sRequestEncoding + "\"?>" + 
        					resp.substring(nIndex+2);
        		}
        	}
        	
            if (url == null || url.length() <= 0) {
                outs.println(resp);
            } else {
                String CRLF = "\r\n";
                String status = "HTTP/1.1 200 OK" + CRLF;
                String type = "Content-Type: TEXT/HTML" + CRLF;

                String length = "Content-Length: " + resp.getBytes(sRequestEncoding).length
                        + CRLF;

                outs.print(status);
                outs.print(type);
                outs.print(length);
                outs.print(CRLF);
                outs.print(resp);
                outs.print(CRLF);
                
                sOutResult = status + type + length + CRLF + sOutResult + CRLF;
            }
            outs.flush();
            
            return sOutResult;
        }

        /**
         * An empty ACCEPT_ERP_IP allows every client; otherwise the peer address must equal one
         * entry exactly.
         */
        boolean checkErpIpAddress(String sErpIpAddress) {
            String sAcceptErpIp = GlobalConfigInfo.getKeyValue("ACCEPT_ERP_IP",
                    "");
            if ("".equals(sAcceptErpIp)) {
                // 如果没有在配置文件中指定ERP的IP地址，则不进行验证
                return true;
            }
            if (sErpIpAddress == null || "".equals(sErpIpAddress)) {
                return false;
            }
            // 列表中的地址逐个比较（以逗号、分号或空格分隔），不按子串匹配
            if (Arrays.asList(sAcceptErpIp.split("[^\\w.:%]+")).contains(sErpIpAddress)) {
                return true;
            }
            return false;
        }
    }
    
	 /**
     * 侦听指定端口
     * 
     * @param port
     */
    public void listen(int port) throws IOException {
    	// The loop never returns normally; only an exception from accept ends it, for example
    	// after destroy closes the socket. Each connection gets a fresh id, and the task
    	// dispatches itself, so accepting resumes at once.
    	serverSocket = new ServerSocket(port);
        trace.info("开始侦听端口: " + port);
        Socket requestSocket;//客户端负责连接的Socket
        while(true) {    	
            requestSocket = serverSocket.accept();// 造成阻塞，一直等待客户端连接
            trace.info("侦听到数据Socket通信");
            new ScoketProcess(CreateUniqueId.getUniqueMessageId(), requestSocket);
	    }
    }
    
    /**
     * Closing the listener makes a blocked accept in listen throw. Pool close errors are ignored
     * so the closing message is still logged.
     */
    public void destroy() {
        try {
        	serverSocket.close();
        	serverSocket = null;
        } catch (IOException e) {
            logSwiftlet.logError(tracePrefix, "关闭ServerSocket错误: " + e);
        }
        if (myPool != null) {
        	try { myPool.close(); } catch (RuntimeException e) {;}
        	trace.info(" close myPool! ");
        }
    }
    
    /**
     * Performs the same shutdown as destroy but keeps the serverSocket reference.
     */
    protected void finallize() {
        try {
        	serverSocket.close();
        } catch (IOException e) {
            logSwiftlet.logError(tracePrefix, "关闭ServerSocket错误: " + e);
        }
        if (myPool != null) {
        	try { myPool.close(); } catch (RuntimeException e) {;}
        	trace.info(" close myPool! ");
        }
    }

}
