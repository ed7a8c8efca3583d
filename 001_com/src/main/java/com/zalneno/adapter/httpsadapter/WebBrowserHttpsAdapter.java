/*
 * Starts the client's connection to the trading server and then relays requests to it. The first
 * init call in the process does the startup, guarded by a static flag. It reads the plus and
 * customer configuration, queries server info and checks for updates, and sends a connect message
 * whose return code it checks. It then stores a trimmed copy of the reply, starts the signing
 * thread and test-signs the connect message; any failure ends the program after a 30 second pause.
 * The three-argument process routes by flag to file upload, download, large-file upload or
 * upload-status lookup, and otherwise forwards to the monitoring centre. Static fields carry
 * startup results to other classes.
 */
package com.zalneno.adapter.httpsadapter;

import com.symetor.wlpt.encrypt.LogEncrypt;
import com.symetor.wlpt.jni.WlptComm;
import com.symetor.wlpt.util.BigFileUpload;
import com.symetor.wlpt.util.CheckUpdate;
import com.symetor.wlpt.util.DownloadFile;
import com.symetor.wlpt.util.GlobalConfigInfo;
import com.symetor.wlpt.util.RequestManager;
import com.symetor.wlpt.util.ServerUrl;
import com.symetor.wlpt.util.StringUti;
import com.symetor.wlpt.util.UploadFile;
import com.develop.jawin.COMException;
import com.zalneno.extension.httpsadapter.HttpsAdapterSink;
import com.zalneno.extension.httpsadapter.SignMessageThread;
import com.zalneno.extension.httpsadapter.SignXMLMessage;
import com.zalneno.extension.socketadapter.ReportTimer;
import com.zalneno.extension.socketadapter.SocketAdapterBridge;
import com.zalneno.extension.socketadapter.SocketAdapterSwiftletImpl;
import com.zalneno.extension.socketadapter.SocketEntity;
import com.zalneno.extension.util.CustomerConfigXML;
import com.zalneno.extension.util.PlusConfigXML;
import com.zalneno.extension.util.SendLeftFile;
import com.zalneno.extension.util.Tray;
import com.zalneno.extension.util.UploadZipSeparateFile;
import com.zalneno.extension.util.XMLBuilder;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import jet.encrypt.CAST5;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;
import org.jdom.Element;

public class WebBrowserHttpsAdapter implements HttpsAdapter {

	/**
	 * Startup status text; replaced with the failure reason when init fails.
	 */
	public static String START_LOG = "启动服务器成功！";

	/**
	 * Last large-file response built by the three-argument process; static, so it is shared by
	 * every instance and cleared to null by destroy.
	 */
	public static String uploadString = "";

	/**
	 * Process-wide guard: only the first init call of any instance performs startup; later calls
	 * only read their timeout and become valid.
	 */
	private static boolean webIsInitial = false;

	public static String ERR_CODE = "";

	/**
	 * certType and clientVer are filled from the plus config during the first init; clientVer is
	 * also passed to the update check.
	 */
	public static String certType = "";

	public static String clientVer = "";

	public static String cust_flag = "";

	/**
	 * Parsed with Float.parseFloat from the customer config; a non-numeric value throws and aborts
	 * startup.
	 */
	public static float tran_timeout = 0;

	/**
	 * Per-instance timeout from HttpsAdapter.timeout (default 0), handed to the left-file sender
	 * and the large-file uploader.
	 */
	private long timeout;

	/**
	 * Set at the end of init and cleared by destroy; isValid reports it.
	 */
	private boolean valid;

	SocketEntity socketEntity = new SocketEntity();

	/**
	 * Signing thread started after a successful connect; destroy drops this reference.
	 */
	SignMessageThread smt = null;

	/**
	 * 日志记录对象
	 */
	private Logger log = Logger.getLogger(this.getClass().getName());

	/**
	 * Shared "trace" logger for request traffic and non-fatal errors, separate from the
	 * per-instance log.
	 */
	private static Log trace = LogFactory.getLog("trace");

	// 启动报文模板：客户号、操作员号、端口、启动标志、免打扰、操作员姓名、电话、邮箱
	private static String REQUEST_XML = "<MSG>"
			+ "<CUST_ID>x</CUST_ID>" + "<OPER_ID>x</OPER_ID>"
			+ "<PORT>x</PORT>" + "<START>x</START>" 
			+ "<NOTIPS>x</NOTIPS>" + "<OPER_NAME>x</OPER_NAME>"
			+ "<TEL>x</TEL>" + "<MAIL>x</MAIL>" + "</MSG>";

	/**
	 * Nothing is set up here; all work happens in init.
	 */
	public WebBrowserHttpsAdapter() throws COMException {

	}

	/**
	 * 首次调用时读取配置、连接交易服务器并完成启动；失败时退出程序。
	 */
	public void init(Properties prop) throws HttpsAdapterException {
		// valid stays false until startup finishes, so isValid reports false while init is running
		// or after it throws.
		valid = false;

		// 网银连接初始化
		String url = prop.getProperty("HttpsAdapter.url", "about:blank");
		// Read before the guard so every instance gets its own timeout even when startup already
		// ran; parseLong throws on a non-number before any startup work.
		timeout = Long
				.parseLong(prop.getProperty("HttpsAdapter.timeout", "0"));
		if (webIsInitial) {
			valid = true;
			return;
		}
		// Set before any work, so a failed startup is not retried by another instance.
		webIsInitial = true;
		// Cleared on paths that already printed their own message, so the catch block does not
		// print START_LOG a second time.
		boolean bPrintErrMsg = true;
		try {
			PlusConfigXML plusConfigXML = new PlusConfigXML();
			ERR_CODE = plusConfigXML.parseXml();
			/*
			 * 证书类型
			 */
			certType = plusConfigXML.getCertTypeFromConfig();

			/*
			 * 获取外联平台的版本号
			 */
			clientVer = plusConfigXML.getVersion();
			log.info("外联客户端版本信息："+clientVer);

			CustomerConfigXML ccx = CustomerConfigXML.getInstance();
			cust_flag = ccx
					.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[25]);
			tran_timeout = Float
					.parseFloat(ccx
							.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[24]));
			ReportTimer.notips = ccx.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[34]);
			ccx.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[1]);
			String PASSWORD = ccx.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[2]);
			CAST5 cast5 = new CAST5();
			// The password is stored encrypted in the config; its decrypted form is used only to
			// mask it in the logged request below.
			PASSWORD = cast5.decrypt(PASSWORD);
		
			String IS_NEW_CUST = ccx.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[43]);

			String TRADE_ROAD = ccx
					.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[20]);
			// 查询服务器信息
			RequestManager.queryServerInfo(true);
			/*
			 * 检查更新
			 */
			try {
				// Update-check failures are logged and ignored so they never stop startup.
				CheckUpdate.checkUpdate(clientVer, false);
			} catch (Exception e) {
				trace.error("检查客户端更新失败："+e.getMessage());
			}

			// 连接报文
			String  reqStr = "";
			String  SignMsg = ""; 
			String  resp = "";
			// The exact value "B2C" selects 5W1001 and its connect URL; any other trade road keeps
			// 6W9101.
			String tx_code = "6W9101";
			if("B2C".equals(TRADE_ROAD)){
				tx_code = "5W1001";
			}
			url = ServerUrl.getConnUrl(tx_code);
			System.out.println(TRADE_ROAD+":"+url);
			//连接5W1001 还是 6W9101
			Hashtable<String, String> ht = new Hashtable<String, String>();
		    ht.put("REM1","REMARK1");
		    ht.put("REM2","REMARK2");
			reqStr = RequestManager.makeRequestXml(tx_code,ht);
			
			/*
			 * 保留原始报文，供后面签名
			 */
			SignMsg = reqStr;
			// SignMsg was copied before this point, so the later signature covers the untrimmed
			// message while the server receives the trimmed one.
			if (TRADE_ROAD.indexOf("B2C") > -1) {
				System.out.println("将要连接B2C服务器");
				// 新客户的B2C用户编号只取最后三位
				if (TRADE_ROAD.indexOf("B2C") > -1) {
					// New B2C customers send only the last three characters of USER_ID, e.g.
					// "123456" becomes "456"; IDs of three characters or fewer are left as they
					// are.
					if ("TRUE".equals(IS_NEW_CUST)) {
						String sReqUserId = StringUti.getElement(reqStr, "USER_ID");
						if(sReqUserId!=null && sReqUserId.length()>3){
							sReqUserId = sReqUserId.substring(sReqUserId.length()-3);
							reqStr = StringUti.setElement(reqStr, "USER_ID", sReqUserId);
						}
					}
				}
			} else {
				System.out.println("将要连接B2B服务器");
			}

			// 后台处理的xml需要加参数
			reqStr = "txXml=" + reqStr;
			// The message goes out as the form parameter txXml; this prefixed string is also what
			// SendLeftFile receives below.
			resp = process(reqStr);
			if (resp==null) resp = "";
			resp = resp.trim();
			// 去掉"- <"中的"- "前缀
			resp = resp.replaceAll("- <", "<");
			// Every occurrence of the decrypted password is replaced by asterisks before the
			// request is encrypted for the log.
			log.info("连接请求报文：\r\n"+LogEncrypt.encrypt(reqStr.replace(PASSWORD, "******"))+"\r\n");
			log.info("服务器返回连接报文：\r\n"+LogEncrypt.encrypt(resp)+"\r\n");
			
			// Success needs the exact text <RETURN_CODE>000000</RETURN_CODE> somewhere in the
			// reply. Any other code, extra spaces inside the tag or an empty reply go to the
			// failure branch, which flags socket shutdown and throws into the catch below.
			if (resp.indexOf("<RETURN_CODE>000000</RETURN_CODE>") > -1) {
			} else {
				// 客户端停止监听 和 关闭
				SocketAdapterBridge.WILL_SHUT_DOWN = true;
				bPrintErrMsg = false;
				String sErrMsg = "连接服务器失败，出现如下错误原因："+resp;
				System.out.println(sErrMsg);
				System.out.println("......连接服务器失败，请检查系统配置参数，重新初始化，再连接！.........");
				throw new Exception(sErrMsg);
			}

			/*
			 * B2B客户端启动时，从返回报文取出时间戳，生成TIMESTAMP标签
			 */
			if (TRADE_ROAD.indexOf("B2B") >= 0) {
				Reader rd = null;
				try {
					rd = new StringReader(resp);
					XMLBuilder xml = new XMLBuilder(rd);
					Element el = xml.getRootElement().getChild("TX_INFO")
							.getChild("TIMESTAMP");
					// The value is cut into fixed slices of a 14-character run; for example
					// 12345678901234 becomes 1234-56-78 90:12:34 inside TIMESTAMP tags. A missing
					// element or a shorter value throws, which is only logged, and
					// HttpsAdapterSink.timestmp is then not set here.
					String times = el.getTextTrim();
					String year = times.substring(0, 4);
					String month = times.substring(4, 6);
					String day = times.substring(6, 8);
					String hour = times.substring(8, 10);
					String minute = times.substring(10, 12);
					String sec = times.substring(12, 14);
					StringBuffer sb = new StringBuffer("");
					sb = sb.append(year).append("-").append(month).append("-")
							.append(day).append(" ").append(hour).append(":")
							.append(minute).append(":").append(sec);

					String timeBegin = "<TIMESTAMP>";
					String timeEnd = "</TIMESTAMP>";
					StringBuffer sbff = new StringBuffer("");
					sbff = sbff.append(timeBegin).append(sb).append(timeEnd);

					HttpsAdapterSink.timestmp = sbff.toString();
					rd.close();
				} catch (Exception ex) {
					trace.error("原始报文增加时间戳标签出错：", ex);
					// 关闭reader对象
					if(rd!=null){
							rd.close();
					}
				}
			}

			/*
			 * 侦听端口被占用时停止启动
			 */
			if (!SocketAdapterBridge.LISTEN_PORT_STATUS) {
				// 客户端停止监听 和 关闭
				SocketAdapterBridge.WILL_SHUT_DOWN = true;
				// The socket listener reports its bind result through LISTEN_PORT_STATUS; a port
				// already in use stops startup even though the connect has already succeeded.
				String sErrMsg = "服务器侦听socket端口出错,端口已经被占用！";
				System.out.println(sErrMsg);
				System.out.println("............连接服务器失败，请更改侦听端口，重新初始化，再连接！............");
				throw new Exception(sErrMsg);
			}
			// 去掉换行和多余空格，截去<TX_INFO>及之后部分，补上</TX>
			resp = resp.replaceAll("[\n\r]", "").replaceAll(" {2,}", "");
			// After line breaks and runs of two or more spaces are removed, everything from
			// <TX_INFO> on is cut off and </TX> appended, e.g. "<TX><A>1</A><TX_INFO>..." becomes
			// "<TX><A>1</A></TX>". A reply without TX_INFO makes substring throw, and startup
			// fails.
			resp = resp.substring(0, resp.indexOf("<TX_INFO>")) + "</TX>";

			/*
			 * 保存连接响应报文
			 */
			SocketAdapterSwiftletImpl.DOWNLOAD_RESPONSE_MESSAGE = resp;

			/*
			 * 存在大文件上传记录时，连接成功后继续处理
			 */
			File f = new File("../download/uploadfile.xml");
			// An existing ../download/uploadfile.xml holds earlier large-file upload records;
			// SendLeftFile gets the connect request in GB18030 plus the timeout.
			if (f.exists()) {
				// 连接完成将失败的文件上传
				SendLeftFile sendleftfile = new SendLeftFile(reqStr
						.getBytes("GB18030"), this.timeout);
				sendleftfile.start();
			}
			/*
			 * 客户端启动成功，开启报文签名线程，
			 * 
			 */
			smt = new SignMessageThread();
			// The signing thread is started before the test signature, so it is already running
			// when a signing failure aborts startup.
			smt.start();
			// Signing the untouched connect message checks that a usable certificate is present; a
			// failure stops startup with a certificate hint.
			try {
				// 交易签名
				SignMsg = SignXMLMessage.getMergeSignedXMLMessage(SignMsg);
			} catch (Exception e) {
				/*
				 * 签名失败时停止启动
				 */
				e.printStackTrace();
				// 客户端停止监听 和 关闭
				SocketAdapterBridge.WILL_SHUT_DOWN = true;
				bPrintErrMsg = false;
				String sErrMsg = "......签名失败，可能证书有问题！请插入有效证书后，再启动！.........";
				System.out.println(sErrMsg);
				throw new Exception(sErrMsg);
			}

			System.out.println("............连接交易服务器成功！............");
			System.out.println("***************************************************************");
			System.out.println("*                                                             *");
			System.out.println("*                                                             *");
			System.out.println("*.....................启动外联平台成功！......................*");
			System.out.println("*                                                             *");
			System.out.println("*                                                             *");
			System.out.println("***************************************************************");

		} catch (Exception e) {
			// Any startup exception lands here: the reason is logged, printed unless already
			// printed, and after 30 seconds the process exits with status 0.
			START_LOG = "启动外联平台失败，出现如下错误原因："+e.getMessage();
			log.error(START_LOG, e);
			if (bPrintErrMsg)
			System.out.println(START_LOG);
			System.out.println("***************************************************************");
			System.out.println("*                                                             *");
			System.out.println("*                                                             *");
			System.out.println("*.............启动外联平台失败，正在关闭外联平台！............*");
			System.out.println("*                                                             *");
			System.out.println("*                                                             *");
			System.out.println("***************************************************************");
			try {
				Thread.sleep(30000);
				System.exit(0);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
		
		/*
		 * linux版本不弹出提示
		 */
		if (!GlobalConfigInfo.isLinuxVersion()) {
			// Outside the Linux build, old tips are cleared and the startup notice is sent to the
			// monitoring centre before valid is set.
			XMLBuilder builder = new XMLBuilder();
			builder.clearXmlTips();
			
			this.sendOperInfoAndGetNotifications();
		}

		// 更新标志
		valid = true;
	}

	// 向监控中心发送操作员启动信息，并显示返回的通知
	private void sendOperInfoAndGetNotifications() {

		CustomerConfigXML ccx = CustomerConfigXML.getInstance();
		// 监控中心地址
		String WEB_URL = ServerUrl.getMonitorUrl("6WMONI");

		try {

			Reader r = null;
			// The REQUEST_XML template is parsed afresh on each call, so the static string keeps
			// its placeholder values.
			r = new StringReader(REQUEST_XML);
			XMLBuilder xml = null;

			xml = new XMLBuilder(r);
			if (r != null) {
				r.close();
				r = null;
			}

			// Customer, operator, port and contact fields come from fixed customer-config nodes.
			// START is always 1, and NOTIPS comes from the value init stored in ReportTimer.
			xml.setElementValue(xml.getRootElement(), "CUST_ID", ccx
					.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[0]));
			xml.setElementValue(xml.getRootElement(), "OPER_ID", ccx
					.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[1]));
			xml.setElementValue(
					xml.getRootElement(),
					"PORT",
					ccx
							.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[10]));

			xml.setElementValue(
					xml.getRootElement(),
					"OPER_NAME",
					ccx
							.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[31]));
			xml.setElementValue(
					xml.getRootElement(),
					"TEL",
					ccx
							.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[32]));
			xml.setElementValue(
					xml.getRootElement(),
					"MAIL",
					ccx
							.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[33]));

			xml.setElementValue(xml.getRootElement(), "START", "1");
			xml.setElementValue(xml.getRootElement(), "NOTIPS", ReportTimer.notips);
			
			// The element is serialized in GB18030 and sent as the msg parameter.
			String reqMessage = "msg="
					+ xml.outElementToString(xml.getRootElement(), "", "GB18030");

			// 去除CDATA标签
			reqMessage = reqMessage.replaceAll("\\<\\!\\[CDATA\\[", "")
					.replaceAll("\\]\\]\\>", "");
			// The CDATA markers were stripped just above, so the values go out as plain text.
			trace.info("发送到监控中心启动报文： " + WEB_URL + "?" + reqMessage);

			// Flag 1 takes the default branch of the three-argument process, which sends to the
			// monitoring-centre URL regardless of WEB_URL.
			String result = new String(this.process(WEB_URL, reqMessage
					.getBytes("GB18030"),1), "GB18030");
			trace.info("监控中心返回的报文：" + result);
			
			XMLBuilder builer = new XMLBuilder();
			// The reply's notices are saved to ../tip/tip.xml and shown in the tray; any exception
			// in this method is only logged, so startup still completes.
			List notes = builer.saveXmlnodeToMap(result);
			builer.saveListToXmlFile(notes, "../tip/tip.xml");
			Tray.showTips(notes);

		} catch (Exception e) {
			trace.error("catch error in sendOperInfoAndGetNotifications()："
					, e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalneno.adapter.httpsadapter.HttpsAdapter#process(byte[])
	 */
	public byte[] process(byte[] request) throws HttpsAdapterException {
		// Both single-argument forms pass straight to RequestManager; the byte form adds an empty
		// second argument.
		return RequestManager.process(request,"");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalneno.adapter.httpsadapter.HttpsAdapter#process(java.lang.String)
	 */
	public String process(String sRequest) throws UnsupportedEncodingException, HttpsAdapterException {
		return RequestManager.process(sRequest);
	}

	/**
	 * 按标志处理请求：flag = 2 上传文件，flag = 3 下载文件，flag = 4 大文件上传，
	 * flag = 5 查询大文件上传状态，其他发往监控中心
	 * 
	 * @param consoleUrl
	 *            服务器URL
	 * @param request
	 *            请求的报文
	 * @param flag
	 *            报文标志
	 * @return 返回
	 * @throws HttpsAdapterException
	 */
	public byte[] process(String consoleUrl, byte[] request, int flag)
			throws HttpsAdapterException {
		// Every branch decodes the request as GB18030 first, so XML elements can be read from it
		// as text.
		try {
			String rqS = new String(request, "GB18030");
			// 请求报文的交易代码
			String tx_code = StringUti.getElement(rqS, "TX_CODE");
			CustomerConfigXML ccx = CustomerConfigXML.getInstance();
			// 上传文件
			if (2 == flag) {
				return UploadFile.uploadFileToServer(request);
				// 大文件上传
			} else if (4 == flag) {
				String TX_CODE = StringUti.getElement(rqS, "TX_CODE");
				String LOCAL_REMOTE = StringUti.getElement(rqS, "LOCAL_REMOTE");
				String FILEPATH = StringUti.getElement(rqS, "FILEPATH");
				String REQUEST_SN = StringUti.getElement(rqS, "REQUEST_SN");

				String CUST_ID = GlobalConfigInfo.getCustId();
				// 待上传的文件名
				String sendFile = consoleUrl.substring(consoleUrl
						.indexOf("SEND_FILE=") + "SEND_FILE=".length());
				// The local path is everything in consoleUrl after SEND_FILE=, e.g.
				// "...?A=1&SEND_FILE=/tmp/a.zip" gives /tmp/a.zip. A missing file returns
				// WLPT_Err1010 without contacting the server.
				File f = new File(sendFile);
				if (!f.exists()) {
					String strReturn = StringUti.errMsg(rqS, "WLPT_Err1010",
							"要上传的文件不存在");
					return strReturn.getBytes("GB18030");
				}

				// 上传大文件
				try {
					// The query from the first ? of consoleUrl is moved onto the large-file upload
					// URL for this TX_CODE. A URL without ? throws here, and the method returns
					// WLPT_Err1009.
					consoleUrl = ServerUrl.getBigUploadFileUrl(tx_code)
							+ consoleUrl.substring(consoleUrl.indexOf("?"));

					UploadZipSeparateFile uploadSeparateFile = new UploadZipSeparateFile(
							this.timeout, consoleUrl, rqS.getBytes("GB18030"));
					// A status of 1 from checkFileUploadStatus marks this request as already
					// uploading, so a second send is refused with WLPT_Err1010.
					if (BigFileUpload.checkFileUploadStatus(rqS) == 1) {
						String strReturn = StringUti.errMsg(rqS,
								"WLPT_Err1010", "文件上传正在处理中，不要重复发送。");
						return strReturn.getBytes("GB18030");
					}
					uploadSeparateFile.separateZipFile(consoleUrl);
					// The reply below is built once start returns; the upload's later state is
					// looked up separately with flag 5.
					uploadSeparateFile.start();
				} catch (Exception ex) {
					trace.error("大文件上传异常：",ex);
					String res = StringUti.errMsg(rqS, "WLPT_Err1009", "文件上传异常");
					return res.getBytes("GB18030");
				}
				// SEND_FILE in the reply is REQUEST_SN.CUST_ID, e.g. REQUEST_SN 77 and customer C1
				// give 77.C1. CUST_ID here comes from the global config, not the request.
				uploadString = "<?xml version=\"1.0\" encoding=\"GB2312\"?><TX>"
						+ "<REQUEST_SN>"
						+ REQUEST_SN
						+ "</REQUEST_SN>"
						+ "<CUST_ID>"
						+ CUST_ID
						+ "</CUST_ID>"
						+ "<TX_CODE>"
						+ TX_CODE
						+ "</TX_CODE>"
						+ "<RETURN_CODE>000000</RETURN_CODE>"
						+ "<RETURN_MSG>文件已经发往后台</RETURN_MSG>"
						+ "<LANGUAGE>CN</LANGUAGE>"
						+ "<TX_INFO>"
						+ "<SEND_FILE>"
						+ REQUEST_SN
						+ "."
						+ CUST_ID
						+ "</SEND_FILE>"
						+ "<FILEPATH>"
						+ FILEPATH
						+ "</FILEPATH>"
						+ "<LOCAL_REMOTE>"
						+ LOCAL_REMOTE
						+ "</LOCAL_REMOTE>"
						+ "</TX_INFO>"
						+ "</TX>";
				return uploadString.getBytes("GB18030");
				// 查询大文件的状态
			} else if (5 == flag) {
				String CUST_ID = StringUti.getElement(rqS, "CUST_ID");
				String TX_CODE = StringUti.getElement(rqS, "TX_CODE");
				String LOCAL_REMOTE = StringUti.getElement(rqS, "LOCAL_REMOTE");
				String FILEPATH = StringUti.getElement(rqS, "FILEPATH");
				String REQUEST_SN = StringUti.getElement(rqS, "REQUEST_SN");
				String SEND_FILE = StringUti.getElement(rqS, "SEND_FILE");
				// Only the part after the last slash is compared, e.g. a/b/77.C1 becomes 77.C1.
				if (SEND_FILE.lastIndexOf("/") != -1) {
					SEND_FILE = SEND_FILE.substring(SEND_FILE.lastIndexOf("/") + 1);
				}

				XMLBuilder xml = null;
				xml = new XMLBuilder(new File("../download/uploadfile.xml"));

				Element root = xml.getRootElement();
				List children = root.getChildren();

				boolean bFound = false;
				boolean bSuccess = false;
				Element e = null;
				// Records are scanned from the last child back, so the newest entry matching
				// fileName, LOCAL_REMOTE, FILEPATH and custid wins. Entries missing any of these
				// attributes are skipped.
				for (int i = children.size() - 1; i >= 0; i--) {
					e = (Element) children.get(i);
					String sendfile = e.getAttributeValue("fileName");
					if (sendfile == null)
						continue;
					String local_remote = e.getAttributeValue("LOCAL_REMOTE");
					if (local_remote == null)
						continue;
					String filepath = e.getAttributeValue("FILEPATH");
					if (filepath == null)
						continue;
					String custid = e.getAttributeValue("custid");
					if (custid == null || !custid.equals(CUST_ID))
						continue;
					if (!sendfile.equals(SEND_FILE)
							|| !local_remote.equals(LOCAL_REMOTE)
							|| !filepath.equals(FILEPATH))
						continue;

					bFound = true;
					String status = e.getAttributeValue("status");
					if (status != null && "UploadSuccess".equals(status)) {
						bSuccess = true;
					}
					break;
				}

				// No match gives WLPT_Err2222. A match starts as RETURN_CODE 111111 (still
				// uploading) and becomes 000000 only when its status attribute is UploadSuccess.
				if (!bFound) {
					// 没有找到上传文件记录
					uploadString = StringUti.errMsg(rqS, "WLPT_Err2222",
							"未找到该文件上传记录");
				} else if (bFound) {
					uploadString = "<?xml version=\"1.0\" encoding=\"GB2312\"?><TX>"
							+ "<REQUEST_SN></REQUEST_SN>"
							+ "<CUST_ID></CUST_ID>"
							+ "<TX_CODE></TX_CODE>"
							+ "<RETURN_CODE>111111</RETURN_CODE>"
							+ "<RETURN_MSG>文件正在上传</RETURN_MSG>"
							+ "<LANGUAGE>CN</LANGUAGE>"
							+ "<TX_INFO>"
							+ "<SEND_FILE></SEND_FILE>"
							+ "<FILEPATH></FILEPATH>"
							+ "<LOCAL_REMOTE></LOCAL_REMOTE>"
							+ "</TX_INFO>" + "</TX>";

					uploadString = StringUti.setElement(uploadString,
							"REQUEST_SN", REQUEST_SN);
					uploadString = StringUti.setElement(uploadString, "CUST_ID",
							CUST_ID);
					uploadString = StringUti.setElement(uploadString, "TX_CODE",
							TX_CODE);
					// SEND_FILE is rebuilt from the matched record's REQUEST_SN attribute, not the
					// request's.
					uploadString = StringUti.setElement(uploadString,
							"SEND_FILE", e.getAttributeValue("REQUEST_SN")
									+ "." + CUST_ID);
					uploadString = StringUti.setElement(uploadString,
							"FILEPATH", FILEPATH);
					uploadString = StringUti.setElement(uploadString,
							"LOCAL_REMOTE", LOCAL_REMOTE);

					if (bSuccess) {
						uploadString = StringUti.setElement(uploadString,
								"RETURN_CODE", "000000");
						uploadString = StringUti.setElement(uploadString,
								"RETURN_MSG", "文件已经上传成功");
					}
				}

				return uploadString.getBytes("GB18030");
			} else if (3 == flag) {
				// 下载文件
				String strTradeType = ccx.getCustomerNodeText("TRADE_ROAD");
				// 本地下载路径
				String sDownloadPath = "../download";
				String sResponse = "";
				// A trade road containing B2B downloads TX_CODE 6W0108 from the B2B server and
				// every other code from the monitoring side. Any other trade road uses the B2C
				// server. All three save under ../download.
				if(strTradeType.indexOf("B2B")>-1){
					if("6W0108".equals(tx_code)) {
						sResponse = DownloadFile.downloadFileFromB2BServer(rqS,sDownloadPath);
					}else{
						sResponse = DownloadFile.downloadFileFromWlptMon(rqS,sDownloadPath);
					}
				}else{
					sResponse = DownloadFile.downloadFileFromB2CServer(rqS,sDownloadPath);
				}
				return sResponse.getBytes("GB18030");
			}
			// 请求网址+ ?+ 报文请求
			String reqStr = consoleUrl + "?" + new String(request, "GB18030");
			// 改用监控中心地址，保留请求参数
			reqStr = ServerUrl.getMonitorUrl("6WMONI")+ reqStr.substring(reqStr.indexOf("?"));
			// 请求的字节流
			byte[] reqByte = reqStr.getBytes("GB18030");
			// The part before the first ? is replaced by the monitoring URL, and everything from
			// that ? is kept. If consoleUrl has its own query, its ? is the one used.
			byte[] respByte = WlptComm.sendRequest(reqByte, reqByte.length, 1);
			// 响应结果字符串
			String response = new String(respByte, "GB18030");
			// Escaped angle brackets in the reply are restored, then "- <" prefixes are removed,
			// leaving plain XML.
			response = response.replaceAll("&lt;", "<");
			response = response.replaceAll("&gt;", ">");

			if (response==null) response = "";
			// 去掉"- <"中的"- "前缀
			response = response.replaceAll("- <", "<");
			return response.getBytes("GB18030");
		} catch (COMException e) {
			// Every failure is logged with its stack trace and rethrown as HttpsAdapterException,
			// with separate message prefixes for COM and IO errors.
			trace.error("发送请求异常："+StringUti.printStackTraceToString(e));
			throw new HttpsAdapterException("发送请求异常:" + e.getMessage(), e);
		} catch (IOException e) {
			trace.error("文件IO错误："+StringUti.printStackTraceToString(e));
			throw new HttpsAdapterException("文件IO错误:" + e.getMessage(), e);
		} catch (Exception e) {
			trace.error("发送请求异常："+StringUti.printStackTraceToString(e));
			throw new HttpsAdapterException("发送请求异常:" + e.getMessage(), e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalneno.adapter.httpsadapter.HttpsAdapter#destroy()
	 */
	public void destroy() {
		// uploadString is static, so clearing it affects every instance; only the signing thread
		// reference is dropped here.
		valid = false;
		uploadString = null;
		smt = null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalneno.adapter.httpsadapter.HttpsAdapter#isValid()
	 */
	public boolean isValid() {
		// True after init returns on this instance, including the quick path when startup already
		// ran, until destroy is called.
		return valid;
	}

}
