/*
 * Builds XML transaction requests from the customer configuration, sends them through WlptComm and
 * flattens the TX_INFO children of XML replies into string tables. Callers build a message with
 * makeRequestXml and add a "txXml=" prefix. process(String) encodes it as GB18030. process(byte[],
 * String) reads TX_CODE, picks a server URL from ServerUrl when none is given, URL-encodes the
 * body, appends errcode12 and sends it. The discovery methods try bootstrap URLs in order and stop
 * at the first usable reply. They copy the results into static ServerUrl fields and the
 * CustomerConfigXML singleton, then save the file and reload the singleton.
 */
package com.symetor.wlpt.util;

import com.symetor.wlpt.encrypt.LogEncrypt;
import com.symetor.wlpt.jni.WlptComm;
import com.zalneno.adapter.httpsadapter.HttpsAdapterException;
import com.zalneno.extension.util.CustomerConfigXML;
import com.zalneno.extension.util.PlusConfigXML;
import com.zalneno.extension.util.ReturnCode;
import com.zalneno.extension.util.XMLBuilder;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import jet.encrypt.CAST5;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;
import org.jdom.Element;

public class RequestManager {
	private static Log trace = LogFactory.getLog("trace");
	/**
	 * Log4j logger, used only by getEncryptKey; every other method writes to the commons-logging
	 * "trace" log.
	 */
	private static Logger log = Logger.getLogger(RequestManager.class.getName());

	/**
	 * Builds the whole message by string concatenation and returns it without the "txXml=" prefix.
	 * Customer nodes 0 to 2 supply CUST_ID, USER_ID and the stored password, and each call gets a
	 * fresh REQUEST_SN. Each htInput entry becomes one TX_INFO child. The children follow
	 * Hashtable iteration order, not insertion order.
	 */
	public static String makeRequestXml(String sTxCode, Hashtable htInput) {
		String REQUEST_SN = StringUti.makeRequestSn();
		CustomerConfigXML ccx = CustomerConfigXML.getInstance();
		String CUST_ID = ccx.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[0]);
		String USER_ID = ccx.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[1]);
		String PASSWORD = ccx.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[2]);
		// 配置中保存的密码为密文，需先解密
		CAST5 cast5 = new CAST5() ;
		// The password must be decrypted before it is escaped and placed into the PASSWORD
		// element.
		PASSWORD=cast5.decrypt(PASSWORD);
		
		String reqStr = "<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"yes\" ?><TX><REQUEST_SN></REQUEST_SN><CUST_ID></CUST_ID>"
				+ "<USER_ID></USER_ID><PASSWORD></PASSWORD><TX_CODE>";
		reqStr += escapeXmlText(sTxCode);
		reqStr += "</TX_CODE><LANGUAGE>CN</LANGUAGE><TX_INFO>";

		// The placeholders are filled after TX_CODE is appended; because the escaped TX_CODE
		// contains no raw '<', it can never match an empty placeholder pair.
		reqStr = reqStr.replace("<REQUEST_SN></REQUEST_SN>", "<REQUEST_SN>" + escapeXmlText(REQUEST_SN) + "</REQUEST_SN>");
		reqStr = reqStr.replace("<CUST_ID></CUST_ID>", "<CUST_ID>" + escapeXmlText(CUST_ID) + "</CUST_ID>");
		reqStr = reqStr.replace("<USER_ID></USER_ID>", "<USER_ID>" + escapeXmlText(USER_ID) + "</USER_ID>");
		reqStr = reqStr.replace("<PASSWORD></PASSWORD>", "<PASSWORD>" + escapeXmlText(PASSWORD) + "</PASSWORD>");

		if (htInput != null) {
			Set keys = htInput.keySet();
			for (String sKey : (Set<String>) keys) {
				// Only the value is escaped; the key is used verbatim as the element name, so keys
				// must already be valid XML names.
				reqStr += "<" + sKey + ">" + escapeXmlText(String.valueOf(htInput.get(sKey))) + "</" + sKey + ">";
			}
		}
		reqStr += "</TX_INFO></TX>";
		return reqStr;
	}

	/**
	 * Escapes only the three characters that matter in element text; quotes are left alone. '&'
	 * goes first so later entities are not escaped twice: "a<b&c" becomes "a<b&amp;c" and then
	 * "a&lt;b&amp;c".
	 */
	public static String escapeXmlText(String s) {
		if (s == null)
			return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Maps each direct child of the first TX_INFO under the root to its trimmed text, and a later
	 * duplicate name overwrites an earlier one. Any failure, such as malformed XML, a missing
	 * TX_INFO or null input, is logged, and the empty or partly filled table is returned instead
	 * of null.
	 */
	public static Hashtable processResponseXml(String sXmlResponse) {
		Hashtable<String, String> htResponse = new Hashtable<String, String>();
		try {
			Reader r = new StringReader(sXmlResponse);
			XMLBuilder xml = new XMLBuilder(r);
			r.close();
			Element e = xml.getRootElement();
			Element txInfo = (Element) e.getChildren("TX_INFO").get(0);
			List txContent = txInfo.getChildren();
			for (int i = 0; i < txContent.size(); i++) {
				Element item = (Element) txContent.get(i);
				htResponse.put(item.getName(), item.getTextTrim());
			}
		} catch (Exception e) {
			trace.error("解析服务器返回报文异常：" + e.getMessage());
		}
		return htResponse;
	}

	public static void queryB2BServerUrl() {
		CustomerConfigXML ccx = CustomerConfigXML.getInstance();
		String CUST_ID = GlobalConfigInfo.getCustId();
		String OPER_ID = GlobalConfigInfo.getOperId();
		String sFristTxcode = ServerUrl.sB2BFirstTxcode;

		String sDefaultUlr = "https://b2bm.bank.example/gateway/PubQuery_W;" + "https://b2b.bank.example/gateway/PubQuery_W;"
				+ "https://b2b2.bank.example/gateway/PubQuery_W;" + "https://b2b3.bank.example/gateway/PubQuery_W";// 最初的服务器地址
		String sFirstUrlList = GlobalConfigInfo.getKeyValue("B2B_FIRST_URL_LIST", sDefaultUlr);// 最初的服务器地址列表，每个地址间使用;分开
		// Bootstrap URLs are tried in list order; a URL that throws or gives an unusable reply
		// moves the loop on to the next one.
		String[] firstUrlList = sFirstUrlList.split(";");
		String sEncoding = "UTF-8";
		for (int i = 0; i < firstUrlList.length; i++) {
			String sServerUrl = firstUrlList[i];
			trace.info("[" + i + "]查询服务器地址：" + sServerUrl);
			try {
				String reqStr = sServerUrl + "?";
				// Customer and operator IDs come from GlobalConfigInfo here, not from the customer
				// XML. A null ID makes URLEncoder throw, which the catch below turns into trying
				// the next URL.
				reqStr += "CCB_IBSVersion=V6&PT_LANGUAGE=CN&PT_STYLE=6&resType=jsp&colorCSS=&TXCODE=" + sFristTxcode + "&USERID=" + URLEncoder.encode(OPER_ID, sEncoding) + "&CUSTOMERID="
						+ URLEncoder.encode(CUST_ID, sEncoding);
				byte[] reqByte = reqStr.getBytes(sEncoding);
				byte[] respByte = WlptComm.sendRequest(reqByte, reqByte.length, 1);
				String sResponse = new String(respByte, sEncoding);
				if (sResponse == null || "".equals(sResponse)) {
					trace.error("[" + i + "]查询服务器地址返回失败：" + sResponse);
					continue;
				}
				// The payload lies between "success::" and "end::". If "end::" comes before
				// "success::", substring throws and the next URL is tried.
				int beginIndex = sResponse.indexOf("success::");
				int endIndex = sResponse.indexOf("end::");
				if (beginIndex == -1 || endIndex == -1) {
					trace.error("[" + i + "]查询服务器地址返回：" + sResponse);
					continue;
				}
				// Only an encrypted copy of the text from "success::" to the end of the reply is
				// logged.
				String encryptString = LogEncrypt.encrypt(sResponse.substring(beginIndex));
				trace.info("[" + i + "]查询服务器地址返回：" + encryptString);
				sResponse = sResponse.substring(beginIndex + "success::".length(), endIndex);

				// Line breaks are removed so that items split on "##" carry no CR or LF. For
				// example, "success::A=x##B=yend::" yields A mapped to x and B mapped to y.
				sResponse = sResponse.replaceAll("\r", "").replaceAll("\n", "");
				String[] sItemList = sResponse.split("##");
				Hashtable<String, String> htResponse = new Hashtable<String, String>();
				if (sItemList != null && sItemList.length > 0) {
					for (int j = 0; j < sItemList.length; j++) {
						// An item is kept only if it splits into exactly two parts, so a value
						// that contains '=' is dropped, and so is "A=" (the trailing empty string
						// is discarded, leaving one part).
						String[] itemDef = sItemList[j].split("=");
						if (itemDef != null && itemDef.length == 2) {
							htResponse.put(itemDef[0], itemDef[1]);
						}
					}
				}
				Enumeration<String> enumParam = htResponse.keys();
				boolean bUpdate = false;
				while (enumParam.hasMoreElements()) {
					String sUrlName = enumParam.nextElement();
					String sUrlValue = htResponse.get(sUrlName);
					if (sUrlValue == null || "".equals(sUrlValue.trim()))
						continue;
					// Only names found in ServerUrl.g_sB2BServerUrlList go into the in-memory URL
					// map, but every non-blank item is still written to the customer config.
					if (ServerUrl.g_sB2BServerUrlList.indexOf(sUrlName) != -1) {
						ServerUrl.g_hsB2BServerUrl.put(sUrlName, sUrlValue);
					}
					// A config node is updated when its value differs and added when it is absent;
					// either change marks the file for saving.
					String sLocalUrlValue = ccx.getCustomerNodeText(sUrlName);
					if (sLocalUrlValue != null) {
						if (!sUrlValue.equals(sLocalUrlValue)) {
							ccx.setCustomerNodeText(sUrlName, sUrlValue);
							bUpdate = true;
						}
					} else {
						ccx.addCustomerNodeText(sUrlName, sUrlValue);
						bUpdate = true;
					}

					if ("TXCODE_URL".equals(sUrlName)) {
						String[] vsItemList = sUrlValue.split(";");
						if (vsItemList != null && vsItemList.length > 0) {
							for (int k = 0; k < vsItemList.length; k++) {
								String[] vsItemPair = vsItemList[k].split("\\|");
								if (vsItemPair != null && vsItemPair.length == 2) {
									String[] vsTxcodeList = vsItemPair[0].split(",");
									String sUrl = vsItemPair[1];
									if (vsTxcodeList != null && vsTxcodeList.length > 0) {
										for (int j = 0; j < vsTxcodeList.length; j++) {
											ServerUrl.g_txServerUrl.put(vsTxcodeList[j], sUrl);
										}
									}
								}
							}
						}
					}
				}

				// The file is written at most once per reply, and the singleton is then reloaded
				// so later getInstance calls read the saved values.
				if (bUpdate) {
					// 保存xml文件
					ccx.outElementToFile(ccx.getRootElement(), "    ", "utf-8");
					CustomerConfigXML.getInstanceNew();
				}
				// The first URL whose reply has both markers ends the search, even if no items
				// were parsed. If every URL fails, the method returns quietly and ServerUrl keeps
				// its earlier contents.
				return;
			} catch (Exception e) {
				trace.error("查询服务器地址异常：" + e.getMessage());
			}
		}
	}

	/**
	 * B2C variant of the discovery. The customer ID comes from config node 0 and USERID is sent
	 * empty.
	 */
	public static void queryB2CBServerUrl() {
		CustomerConfigXML ccx = CustomerConfigXML.getInstance();
		String CUST_ID = ccx.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[0]);
		String sFristTxcode = ServerUrl.sB2CFirstTxcode;

		String sFirstUrlList = GlobalConfigInfo.getKeyValue("B2C_FIRST_URL_LIST", "https://merchant.bank.example/gateway/MainPlat");// 最初的服务器地址列表，每个地址间使用;分开
		String[] firstUrlList = sFirstUrlList.split(";");
		String sEncoding = "UTF-8";
		String sReqUrl = null;
		String sResponse = null;
		for (int i = 0; i < firstUrlList.length; i++) {
			try {
				sReqUrl = firstUrlList[i];
				String reqStr = sReqUrl + "?";
				reqStr += "CCB_IBSVersion=V6&PT_LANGUAGE=CN&PT_STYLE=M&resType=jsp&colorCSS=&TXCODE=" + sFristTxcode + "&USERID=&CUSTOMERID=" + URLEncoder.encode(CUST_ID, sEncoding);
				trace.info("查询服务器地址发送：" + reqStr);
				byte[] reqByte = reqStr.getBytes(sEncoding);
				byte[] respByte = WlptComm.sendRequest(reqByte, reqByte.length, 1);
				sResponse = new String(respByte, sEncoding);
				trace.info("查询服务器地址返回：" + sResponse);

				if (sResponse == null || "".equals(sResponse.trim()))
					continue;

				int nIndexStart = sResponse.indexOf("success::");
				// The reply must contain "##" as well as "success::". The text after "success::"
				// is split on "##" into servlet, download and upload URLs.
				int nIndexEnd = sResponse.indexOf("##");
				if (nIndexStart < 0 || nIndexEnd < 0)
					continue;

				String[] sItemList = sResponse.substring(nIndexStart + "success::".length()).split("##");
				if (sItemList.length > 0 && !"".equals(sItemList[0].trim())) {
					ServerUrl.g_B2CServlet = sItemList[0].trim();
				}
				if (sItemList.length > 1 && !"".equals(sItemList[1].trim())) {
					ServerUrl.g_B2CDownloadUrl = sItemList[1].trim();
				} else {
					ServerUrl.g_B2CDownloadUrl = ServerUrl.g_B2CServlet;
				}
				if (sItemList.length > 2 && !"".equals(sItemList[2].trim())) {
					ServerUrl.g_B2CUploadUrl = sItemList[2].trim();
				} else {
					ServerUrl.g_B2CUploadUrl = ServerUrl.g_B2CServlet;
				}
				boolean bUpdate = false;
				// Only values that contain "http" are written to the config file.
				if (ServerUrl.g_B2CServlet.indexOf("http") != -1) {
					ccx.setCustomerNodeText("NEW_B2C_URL", ServerUrl.g_B2CServlet);
					bUpdate = true;
				}
				if (ServerUrl.g_B2CDownloadUrl.indexOf("http") != -1) {
					ccx.setCustomerNodeText("NEW_B2C_BIG_DOWNLOAD_URL", ServerUrl.g_B2CDownloadUrl);
					bUpdate = true;
				}
				if (ServerUrl.g_B2CUploadUrl.indexOf("http") != -1) {
					ccx.setCustomerNodeText("NEW_B2C_BIG_UPLOAD_URL", ServerUrl.g_B2CUploadUrl);
					bUpdate = true;
				}
				if (bUpdate) {
					// 保存xml文件
					ccx.outElementToFile(ccx.getRootElement(), "    ", "utf-8");
					CustomerConfigXML.getInstanceNew();
				}
				return;
			} catch (Exception e) {
				trace.error("查询服务器地址异常：" + e.getMessage());
			}
		}
	}

	/**
	 * Runs only when customer node 43 is "TRUE". If node 20 is "B2B", it calls the NWCL01
	 * transaction; any other trade road runs only the B2C discovery.
	 */
	public static void queryServerInfo(boolean isInital) throws Exception {
		CustomerConfigXML ccx = CustomerConfigXML.getInstance();
		String CUST_ID = ccx.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[0]);
		String TRADE_ROAD = ccx.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[20]);
		String IS_NEW_CUST = ccx.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[43]);
		String sTxcode = "";
		boolean isB2B = false;
		if (!"TRUE".equals(IS_NEW_CUST))
			return;
		if ("B2B".equals(TRADE_ROAD)) {
			sTxcode = "NWCL01";
			isB2B = true;
		} else {
			sTxcode = "NWWL02";
		}

		if (isB2B) {
			String sSpecialLine = GlobalConfigInfo.getKeyValue("SPECIAL_LINE", "FALSE");

			// With SPECIAL_LINE other than "FALSE", discovery is skipped and process routes
			// through whatever ServerUrl already holds.
			if ("FALSE".equals(sSpecialLine)) // sSpecialLine=FALSE,才能调用queryB2BServerUrl
			{
				queryB2BServerUrl();
			}

			Hashtable<String, String> htInput = new Hashtable<String, String>();
			if (isInital) {
				// START_SEND tells the server whether this is the initial call (1) or a later one
				// (0).
				htInput.put("START_SEND", "1");
			} else {
				htInput.put("START_SEND", "0");
			}
			String sRequest = makeRequestXml(sTxcode, htInput);
			sRequest = "txXml=" + sRequest;
			String sResponse = process(sRequest);
			if (sResponse == null || "".equals(sResponse)) {
				trace.info("查询服务器信息返回：" + LogEncrypt.encrypt(sResponse));
				return;
			}
			// Success is found by literal text match, so a RETURN_CODE element with spaces or a
			// different layout counts as failure and nothing is stored.
			if (sResponse.indexOf("<RETURN_CODE>000000</RETURN_CODE>") != -1) {
				try {
					// 处理返回的数据
					boolean bUpdate = false;
					Hashtable<String, String> htResponse = processResponseXml(sResponse);
					Enumeration<String> enumParam = htResponse.keys();
					while (enumParam.hasMoreElements()) {
						String sParamName = enumParam.nextElement();
						String sServerParamValue = htResponse.get(sParamName);
						if (sServerParamValue == null || "".equals(sServerParamValue.trim()))
							continue;
						String sLocalParamValue = ccx.getCustomerNodeText(sParamName);
						if (sLocalParamValue != null) {
							// An existing value is replaced only if it differs and is not shorter.
							// With local "abcd", the server value "abc" is ignored and "abce"
							// replaces it.
							if (!sServerParamValue.equals(sLocalParamValue) && sServerParamValue.length() >= sLocalParamValue.length()) {
								ccx.setCustomerNodeText(sParamName, sServerParamValue);
								bUpdate = true;
							}
						} else {
							ccx.addCustomerNodeText(sParamName, sServerParamValue);
							bUpdate = true;
						}
					}
					if (bUpdate) {
						// 保存xml文件
						ccx.outElementToFile(ccx.getRootElement(), "    ", "utf-8");
						CustomerConfigXML.getInstanceNew();
					}
				} catch (Exception e) {
					trace.info("处理服务器返回信息异常：" + e.getMessage());
				}
			}
			// The encrypted reply is logged whether or not the return code was 000000.
			trace.info("查询服务器信息返回：" + LogEncrypt.encrypt(sResponse));
		} else {
			queryB2CBServerUrl();
		}
	}

	/**
	 * Returns the whole TX_INFO table of a successful NWCL03 reply. It returns null when node 43
	 * is not "TRUE", when the reply is empty or when the code is not 000000.
	 */
	public static Hashtable<String, String> queryNewClientVersion(String sOldVersion) throws Exception {
		CustomerConfigXML ccx = CustomerConfigXML.getInstance();
		String IS_NEW_CUST = ccx.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[43]);
		if (!"TRUE".equals(IS_NEW_CUST))
			return null;

		Hashtable<String, String> htInput = new Hashtable<String, String>();
		htInput.put("CLIENT_VERSION", sOldVersion);
		String sRequest = makeRequestXml("NWCL03", htInput);
		sRequest = "txXml=" + sRequest;
		String sResponse = process(sRequest);
		trace.info("检查客户端版本更新返回：" + sResponse);
		if (sResponse == null || "".equals(sResponse))
			return null;
		if (sResponse.indexOf("<RETURN_CODE>000000</RETURN_CODE>") != -1) {
			try {
				return processResponseXml(sResponse);
			} catch (Exception e) {
				trace.info("查询客户端版本返回异常：" + e.getMessage());
				return null;
			}
		} else
			return null;
	}

	public static boolean downloadNewClient(String sDownloadFrom, String sDownloadUrl, String sDownloadFileName, String sDownloadPath) throws Exception {
		String appPath = System.getProperty("user.dir");
		// The save folder is "update" under the parent of the working directory; for example,
		// /opt/app/bin gives /opt/app/update. A working directory with no separator makes
		// substring throw.
		appPath = appPath.substring(0, appPath.lastIndexOf(File.separator));
		String sSavePath = appPath + File.separator + "update";
		File updateDir = new File(sSavePath);
		if (!updateDir.exists()) {
			// mkdir creates only the last level, and its result is not checked.
			updateDir.mkdir();
		}
		// "0" means a plain web download. Any other value sends a 6W0111 request through
		// DownloadFile.downloadFileFromWlptMon, which is passed the XML without a "txXml=" prefix
		// and uses the file name and remote path instead of the URL.
		if ("0".equals(sDownloadFrom)) {
			return DownloadFile.downloadFileFromWeb(sDownloadUrl, sDownloadFileName, sSavePath);
		} else {
			Hashtable<String, String> htInput = new Hashtable<String, String>();
			htInput.put("SOURCE", sDownloadFileName);
			htInput.put("FILEPATH", sDownloadPath);
			htInput.put("LOCAL_REMOTE", "0");
			String sRequest = makeRequestXml("6W0111", htInput);
			String sResponse = DownloadFile.downloadFileFromWlptMon(sRequest, sSavePath);
			trace.info("下载客户端版本返回：" + sResponse);
			if (sResponse == null || "".equals(sResponse))
				return false;
			if (sResponse.indexOf("<RETURN_CODE>000000</RETURN_CODE>") != -1) {
				return true;
			} else
				return false;
		}
	}

	public static String process(String sRequest) throws HttpsAdapterException, UnsupportedEncodingException {
		// An empty URL makes the byte version resolve the server from the request's TX_CODE.
		byte[] bResult = process(sRequest.getBytes("GB18030"), "");
		if (bResult == null)
			return null;
		return new String(bResult, "GB18030");
	}

	public static String process(String sRequest, String sServerUrl) throws HttpsAdapterException, UnsupportedEncodingException {
		byte[] bResult = process(sRequest.getBytes("GB18030"), sServerUrl);
		if (bResult == null)
			return null;
		return new String(bResult, "GB18030");
	}

	/**
	 * The request must contain REQUEST_SN and TX_CODE elements. If either is missing, indexOf
	 * returns -1 and substring throws, and the exception is rethrown as HttpsAdapterException.
	 */
	public static byte[] process(byte[] request, String sServerUrl) throws HttpsAdapterException {
		try {
			String rqS = new String(request, "GB18030");
			String queryId = rqS.substring(rqS.indexOf("<REQUEST_SN>") + ("<REQUEST_SN>").length(), rqS.indexOf("</REQUEST_SN>"));
			String tx_code = rqS.substring(rqS.indexOf("<TX_CODE>") + ("<TX_CODE>").length(), rqS.indexOf("</TX_CODE>"));
			if (sServerUrl == null || "".equals(sServerUrl.trim())) {
				sServerUrl = ServerUrl.getConnUrl(tx_code);
			}

			// 对请求报文中txXml=后的内容进行url encode编码（SIGN_INFO、SIGNCERT部分除外）
			int idx = rqS.indexOf("txXml=");
			if (idx >= 0) {
				// The body is cut at the prefix length, so the "txXml=" prefix is expected at the
				// very start, as the callers here build it.
				String all = rqS.substring("txXml=".length());
				int idx1 = all.indexOf("<SIGN_INFO>");
				int idx2 = all.indexOf("</SIGN_INFO>");
				// SIGN_INFO content and SIGNCERT content are sent raw while everything else is
				// encoded; the closing tags belong to the encoded parts. For example,
				// "<A>x</A><SIGN_INFO>s</SIGN_INFO>" becomes encode("<A>x</A>") + "<SIGN_INFO>s" +
				// encode("</SIGN_INFO>").
				if (idx1 >= 0) {
					String before = all.substring(0, idx1);
					String mid1 = all.substring(idx1, idx2);
					String after = all.substring(idx2);
					int idx3 = after.indexOf("<SIGNCERT>");
					int idx4 = after.indexOf("</SIGNCERT>");
					// SIGNCERT is searched for only after SIGN_INFO, so a SIGNCERT without
					// SIGN_INFO is encoded along with the rest (the branch at 424).
					if (idx3 >= 0) {
						String before2 = after.substring(0, idx3);
						String mid2 = after.substring(idx3, idx4);
						String after2 = after.substring(idx4);
						all = URLEncoder.encode(before, "GB18030") + mid1 + URLEncoder.encode(before2, "GB18030") + mid2 + URLEncoder.encode(after2, "GB18030");
					} else {
						all = URLEncoder.encode(before, "GB18030") + mid1 + URLEncoder.encode(after, "GB18030");
					}
				} else {
					all = URLEncoder.encode(all, "GB18030");
				}
				rqS = "txXml=" + all;
			}

			// 生成errcode12 联机返回码密文
			PlusConfigXML plusConfigXML = new PlusConfigXML();
			// The configuration is parsed again on every request, and its result is appended as
			// errcode12 without URL encoding.
			String ERR_CODE = plusConfigXML.parseXml();

			String reqStr = sServerUrl + "?" + rqS + "&errcode12=" + ERR_CODE;
			byte[] reqByte = reqStr.getBytes("GB18030");
			byte[] respByte = WlptComm.sendRequest(reqByte, reqByte.length, 1);
			String response = (new String(respByte, "GB18030"));
			if (response == null || "".equals(response))
				return null;
			else {
				// The return code is passed through ReturnCode.changeReturnCode. After trimming,
				// every "- <" collapses to "<" so such markers do not reach XML parsing.
				response = ReturnCode.changeReturnCode(response);
				response = response.trim();

				response = response.replaceAll("- <", "<");

				return response.getBytes("GB18030");
			}
		} catch (Exception e) {
			// Every failure, including missing tags, encoding errors and send errors, is logged
			// and rethrown with the original exception kept as its cause.
			trace.error("发送请求异常:", e);
			throw new HttpsAdapterException("发送请求异常:" + e.getMessage(), e);
		}
	}

	/**
	 * 密文传输获取返回KEY
	 */
	public static String getEncryptKey(String sTradeType, String sPassword) throws Exception {
		Hashtable<String, String> htInput = new Hashtable<String, String>();
		htInput.put("TRADE_TYPE", sTradeType);
		String sRequest = makeRequestXml("NWCL04", htInput);
		// A caller-supplied password replaces the one makeRequestXml took from the config; a null
		// or empty argument keeps the config value.
		if (sPassword != null && !"".equals(sPassword)) {
			sRequest = StringUti.setElement(sRequest, "PASSWORD", sPassword);
		}
		sRequest = "txXml=" + sRequest;
		String sResponse = process(sRequest);
		// The key is returned only for a successful reply with a non-blank ENCRYPT_KEY; every
		// other outcome returns null, and a failed call is logged through log4j.
		if (sResponse != null && !"".equals(sResponse) && sResponse.indexOf("<RETURN_CODE>000000</RETURN_CODE>") != -1) {
			String sEncryptKey = StringUti.getElement(sResponse, "ENCRYPT_KEY");
			if (sEncryptKey == null || "".equals(sEncryptKey.trim())) {
				return null;
			} else {
				return sEncryptKey;
			}
		} else {
			log.error("获取报文处理信息失败：" + sResponse);
			return null;
		}
	}
}
