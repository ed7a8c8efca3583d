/*
 * Sends requests over HTTPS with a client certificate loaded from a PKCS12 file and turns each
 * outcome into a string: the response body, a fixed success tag, or an error text built by
 * StringUti.errMsg1 with a WLPTErr code. sendPost, downloadFile and uploadFile each open a new
 * connection but take their socket factory from getSSLContext, which builds one TLS context on
 * first use and keeps it in sslContext. Building it calls getkeyStore, the only code that fills
 * pfxCert and sCertNo, so getInvalidDate returns null until a request has reached that step.
 * Checked I/O and certificate failures come back as returned text rather than exceptions.
 */
package com.symetor.wlpt.httpcomm;

import com.symetor.wlpt.util.RequestManager;
import com.symetor.wlpt.util.StringUti;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Enumeration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpsComm {

	/**
	 * One static logger shared by all instances; each request method writes its error stack traces
	 * here.
	 */
	private static Log trace = LogFactory.getLog("trace");

	/**
	 * Path of the PKCS12 file; it is first read when the first request builds the TLS context.
	 */
	private String KEY_STORE_FILE = null;

	/**
	 * Serves as both the store password and the key password; an empty string makes getkeyStore
	 * load the store without a password.
	 */
	private String KEY_STORE_PASS = null;

	/**
	 * Written by getCertNO; if the subject holds no "CN=" it keeps its previous value, starting
	 * from "".
	 */
	private String sCertNo="";
	
	/**
	 * Once set, it is reused for the life of the instance.
	 */
	private SSLContext sslContext = null;

	private X509Certificate pfxCert = null;

	/**
	 * Only stores the values; a wrong path or password first shows up as WLPTErr_C000 on the first
	 * request.
	 */
	public HttpsComm(String sCertFile, String sCertPassword) {

		KEY_STORE_FILE = sCertFile;
		KEY_STORE_PASS = sCertPassword;

	}

	/**
	 * 发送POST请求
	 * 
	 * @param url
	 *            发送请求的URL
	 * @param param
	 *            请求参数,应该是key1=value1&key2=value2的形式。
	 * @return
	 */
	public String sendPost(String url, String param) {

		PrintWriter out = null;
		BufferedReader in = null;
		String sResponseXml = "";

		try {

			URL realUrl = new URL(url);
			// 以HTTPS协议的方式,打开到应用程序所引用的URL的连接，
			HttpsURLConnection conn = (HttpsURLConnection) realUrl.openConnection();

			// 用于设置连接工厂
			try {
				// Any failure while building the context, such as a missing file or a wrong
				// password, maps to C000; in this method it is not logged, while the other two
				// request methods log it.
				conn.setSSLSocketFactory(getSSLContext().getSocketFactory());
			} catch (Exception e) {
				sResponseXml = StringUti.errMsg1("", "WLPTErr_C000", "初始化网络连接异常，请检查证书信息是否正确。(" + e.getMessage() + ")");
				return sResponseXml;
			}
			conn.setHostnameVerifier(new MyHostnameVerifier());

			// 设置通用的请求属性
			conn.setConnectTimeout(20000);
			// Timeouts are in milliseconds: 20 s to connect and 130 s to wait for data.
			conn.setReadTimeout(130000);
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");
			conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");

			// 发送POST请求必须设置如下两行
			conn.setDoOutput(true);
			conn.setDoInput(true);

			// 请求的方法是POST
			conn.setRequestMethod("POST");

			try {
				// The request body is written as GB18030, the charset responses are read in.
				out = new PrintWriter(new OutputStreamWriter(conn.getOutputStream(), "GB18030"));
			} catch (IOException e) {
				trace.error("处理异常：" + StringUti.printStackTraceToString(e));
				sResponseXml = StringUti.errMsg1("", "WLPTErr_C001", "连接服务器失败，请核查网络情况。(" + e.getMessage() + ")");
				return sResponseXml;
			}

			// 发送请求参数
			out.print(param);
			// param is written exactly as given, without URL encoding; the flush pushes it out
			// before getResponseCode sends the request and waits for the status.
			out.flush();

			// 判断交易请求返回的状态
			int nHttpStatusCode = conn.getResponseCode();
			// 请求成功
			if (nHttpStatusCode == 200) {
				// 定义BufferedReader输入流来读取URL的响应,按GB18030编码读取返回报文
				in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "GB18030"));
				String sLine = null;

				StringBuffer sb = new StringBuffer();

				// readLine drops line ends, so a two-line reply "<a>" and "<b>" comes back as
				// "<a><b>".
				while ((sLine = in.readLine()) != null) {
					sb.append(sLine);
				}
				sResponseXml = sb.toString();
			} else { // 请求失败
				// Only status 200 counts as success; any other code, including other 2xx codes,
				// becomes C002 with the number in the text.
				sResponseXml = StringUti.errMsg1("", "WLPTErr_C002", "服务端返回异常（HTTP状态码：" + String.valueOf(nHttpStatusCode) + "）（如果该笔交易为帐务交易，则处理结果不确定，请先核对明细！）");
			}

		} catch (IOException e) {
			trace.error("处理异常：" + StringUti.printStackTraceToString(e));
			sResponseXml = StringUti.errMsg1("", "WLPTErr_C003", "请求处理异常，如果该笔交易为帐务交易，则处理结果不确定，请先核对明细！(" + e.getMessage() + ")");
		} finally {
			// The finally block also runs after the early returns above; a failure while closing
			// replaces whatever result was already set, including a good response body.
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				trace.error("处理异常：" + StringUti.printStackTraceToString(e));
				sResponseXml = StringUti.errMsg1("", "WLPTErr_C004", "请求处理异常，如果该笔交易为帐务交易，则处理结果不确定，请先核对明细！(" + e.getMessage() + ")");
			}
		}

		return sResponseXml;
	}

	/**
	 * 文件下载时的HTTP请求处理
	 * 
	 * @param url
	 *            HTTP请求的URL
	 * @param sFileName
	 *            保存文件在本地的完整目录和文件名
	 * @return
	 */
	public String downloadFile(String url, String sFileName) {

		
		String sResponseXml = "";

		FileOutputStream fileOutStream = null;

		try {
			// Opened in append mode, so an existing file is extended rather than replaced; because
			// it is opened before connecting, a later failure can leave an empty or partly written
			// file.
			fileOutStream = new FileOutputStream(new File(sFileName), true);
		} catch (FileNotFoundException eFile) {
			sResponseXml = StringUti.errMsg1("", "WLPTErr_DF01", eFile.getMessage());
			return sResponseXml;
		}

		BufferedOutputStream bufferedOutStream = new BufferedOutputStream(fileOutStream);
		BufferedInputStream bufferedInput = null;

		try {

			// Encoding runs inside the try, so an UnsupportedEncodingException, which is an
			// IOException, ends in C003.
			url = encoderUrlParam(url);
			URL realUrl = new URL(url);
			// 以HTTPS协议的方式,打开到应用程序所引用的URL的连接，
			HttpsURLConnection conn = (HttpsURLConnection) realUrl.openConnection();

			// 用于设置连接工厂
			try {
				conn.setSSLSocketFactory(getSSLContext().getSocketFactory());
			} catch (Exception e) {
				trace.error("处理异常：" + StringUti.printStackTraceToString(e));
				sResponseXml = StringUti.errMsg1("", "WLPTErr_C000", "初始化网络连接异常，请检查证书信息是否正确。(" + e.getMessage() + ")");
				return sResponseXml;
			}
			conn.setHostnameVerifier(new MyHostnameVerifier());

			// 设置通用的请求属性
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(130000);
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");
			conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");

			// GET请求只读取响应，不输出请求体
			conn.setDoOutput(false);
			conn.setDoInput(true);

			// 请求的方法是GET
			conn.setRequestMethod("GET");

			try {
				// The explicit connect lets a connection failure return C001 instead of falling
				// through to the general C003.
				conn.connect();
			} catch (IOException e) {
				trace.error("处理异常：" + e);
				sResponseXml = StringUti.errMsg1("", "WLPTErr_C001", "连接服务器失败，请核查网络情况。(" + e.getMessage() + ")");
				return sResponseXml;
			}

			// 判断交易请求返回的状态
			int nHttpStatusCode = conn.getResponseCode();
			// 请求成功
			if (nHttpStatusCode == 200) {

				// 读取响应内容并写入本地文件
				bufferedInput = new BufferedInputStream(conn.getInputStream());

				int count;
				byte[] in_data = new byte[8192];
				// Copies in blocks of up to 8192 bytes; count is the number actually read, often
				// smaller in the last block.
				while ((count = bufferedInput.read(in_data)) != -1) {
					bufferedOutStream.write(in_data, 0, count);
				}
				bufferedOutStream.flush();

				// On success the caller gets this fixed tag, not any server text; the data itself
				// is in the file.
				sResponseXml = "<RETURN_CODE>000000</RETURN_CODE>";

			} else { // 请求失败
				sResponseXml = StringUti.errMsg1("", "WLPTErr_C002", "服务端返回异常（HTTP状态码：" + String.valueOf(nHttpStatusCode) + "）（如果该笔交易为帐务交易，则处理结果不确定，请先核对明细！）");
			}

		} catch (IOException e) {
			trace.error("处理异常：" + StringUti.printStackTraceToString(e));
			sResponseXml = StringUti.errMsg1("", "WLPTErr_C003", "请求处理异常，如果该笔交易为帐务交易，则处理结果不确定，请先核对明细！(" + e.getMessage() + ")");
		} finally {
			try {
				if (bufferedInput != null) {
					bufferedInput.close();
				}
				if (bufferedOutStream != null) {
					bufferedOutStream.close();
				}
				if (fileOutStream != null) {
					fileOutStream.close();
				}
			} catch (IOException e) {
				trace.error("处理异常：" + StringUti.printStackTraceToString(e));
				sResponseXml = StringUti.errMsg1("", "WLPTErr_C004", "请求处理异常，如果该笔交易为帐务交易，则处理结果不确定，请先核对明细！(" + e.getMessage() + ")");
			}
		}

		return sResponseXml;
	}

	/**
	 * 文件上载时的HTTP请求处理
	 * 
	 * @param url
	 *            HTTP请求的URL
	 * @param sFileName
	 *            要读取的文件在本地的完整目录和名称
	 * @return
	 */
	public String uploadFile(String url, String sFileName) {

		PrintWriter out = null;
		BufferedReader in = null;
		String sResponseXml = "";

		FileInputStream fileInputStream = null;
		BufferedInputStream bufferedInputStream = null;
		try {
			// The local file is opened before any network work, so a missing file returns UF01
			// without contacting the server.
			fileInputStream = new FileInputStream(new File(sFileName));
			bufferedInputStream = new BufferedInputStream(fileInputStream);
		} catch (FileNotFoundException eFile) {
			sResponseXml = StringUti.errMsg1("", "WLPTErr_UF01", eFile.getMessage());
			return sResponseXml;
		}

		try {

			URL realUrl = new URL(url);
			// 以HTTPS协议的方式,打开到应用程序所引用的URL的连接，
			HttpsURLConnection conn = (HttpsURLConnection) realUrl.openConnection();

			// 用于设置连接工厂
			try {
				conn.setSSLSocketFactory(getSSLContext().getSocketFactory());
			} catch (Exception e) {
				trace.error("处理异常：" + StringUti.printStackTraceToString(e));
				sResponseXml = StringUti.errMsg1("", "WLPTErr_C000", "初始化网络连接异常，请检查证书信息是否正确。(" + e.getMessage() + ")");
				return sResponseXml;
			}
			conn.setHostnameVerifier(new MyHostnameVerifier());

			// 设置通用的请求属性
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(130000);
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");
			conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");

			// 发送POST请求必须设置如下两行
			conn.setDoOutput(true);
			conn.setDoInput(true);

			// 请求的方法是POST
			conn.setRequestMethod("POST");

			// MIME Base64 as sun.misc.BASE64Encoder wrote it: 76-character lines ending in "\n".
			Base64.Encoder encoder = Base64.getMimeEncoder(76, new byte[] {'\n'});
			// The whole encoded file builds up in memory before anything is sent, about four
			// thirds of the file size plus the tags.
			StringBuffer sbUploadData = new StringBuffer();

			int nReadUnit = 1024 * 10;
			byte[] in_data = new byte[nReadUnit];
			int nReadIndex = 0;
			int nReadLen = 0;
			long nTotalRead = 0;
			// Each read fills the buffer from index 0 with up to 10240 bytes, and each chunk
			// becomes its own uploadcontent element; a 25000-byte file read in full chunks gives
			// elements for 10240, 10240 and 4520 bytes, and an empty file gives none and a size of
			// 0.
			while ((nReadLen = bufferedInputStream.read(in_data, nReadIndex, nReadUnit)) != -1) {
				byte[] readData = new byte[nReadLen];
				System.arraycopy(in_data, 0, readData, 0, nReadLen);

				// encode() also ended a last line of exactly 57 bytes with "\n".
				String sBase64Encoder = encoder.encodeToString(readData) + (nReadLen % 57 == 0 ? "\n" : "");
				// The sum of all chunk lengths is sent as uploadfilesize.
				nTotalRead += nReadLen;

				sbUploadData.append("<uploadcontent xmlns:dt=\"urn:schemas-microsoft-com:datatypes\" dt:dt=\"bin.base64\">" + sBase64Encoder + "</uploadcontent>");
			}

			// sFileName is the full local path as passed in, escaped as XML text.
			String sSendParam = "<?xml version=\"1.0\"?>" + "<root>" + "<uploadfilename>" + RequestManager.escapeXmlText(sFileName) + "</uploadfilename>" + "<uploadfilesize>" + String.valueOf(nTotalRead) + "</uploadfilesize>" + sbUploadData.toString() + "</root>";

			try {
				// Base64 text and tags are ASCII, so only characters in the file name depend on
				// GB18030.
				out = new PrintWriter(new OutputStreamWriter(conn.getOutputStream(), "GB18030"));
			} catch (IOException e) {
				trace.error("处理异常：" + StringUti.printStackTraceToString(e));
				sResponseXml = StringUti.errMsg1("", "WLPTErr_C001", "连接服务器失败，请核查网络情况。(" + e.getMessage() + ")");
				return sResponseXml;
			}

			// 发送请求参数(base64编码后的文件内容)
			out.print(sSendParam);
			out.flush();

			// 判断交易请求返回的状态
			int nHttpStatusCode = conn.getResponseCode();
			// 请求成功
			if (nHttpStatusCode == 200) {
				// 定义BufferedReader输入流来读取URL的响应,按GB18030编码读取返回报文
				in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "GB18030"));
				String sLine = null;

				StringBuffer sb = new StringBuffer();

				while ((sLine = in.readLine()) != null) {
					sb.append(sLine);
				}
				sResponseXml = sb.toString();
			} else { // 请求失败
				sResponseXml = StringUti.errMsg1("", "WLPTErr_C002", "服务端返回异常（HTTP状态码：" + String.valueOf(nHttpStatusCode) + "）（如果该笔交易为帐务交易，则处理结果不确定，请先核对明细！）");
			}

		} catch (IOException e) {
			trace.error("处理异常：" + StringUti.printStackTraceToString(e));
			sResponseXml = StringUti.errMsg1("", "WLPTErr_C003", "请求处理异常，如果该笔交易为帐务交易，则处理结果不确定，请先核对明细！(" + e.getMessage() + ")");
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
				if (bufferedInputStream != null) {
					bufferedInputStream.close();
				}
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (IOException e) {
				// Besides the log, the stack trace also goes to standard error here.
				e.printStackTrace();
				trace.error("处理异常：" + StringUti.printStackTraceToString(e));
				sResponseXml = StringUti.errMsg1("", "WLPTErr_C004", "请求处理异常，如果该笔交易为帐务交易，则处理结果不确定，请先核对明细！(" + e.getMessage() + ")");
			}
		}

		return sResponseXml;

	}

	/**
	 * 如果url中有中文时，该方法用于处理url中的中文字符
	 * 
	 * @param url
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	private String encoderUrlParam(String url) throws UnsupportedEncodingException {
		String sResult = url;

		// Without "?" the URL is returned unchanged; otherwise only the part after the first "?"
		// is rebuilt.
		int index = url.indexOf("?");
		if (index != -1) {
			sResult = url.substring(0, index + 1);

			String paramStr = url.substring(index + 1);

			// Keys are copied as is and only values are encoded; "p?name=a b&flag" becomes
			// "p?name=a+b", because a pair without "=" is dropped.
			String[] paramPairList = paramStr.split("&");
			for (String param : paramPairList) {
				int equalIndex = param.indexOf("=");
				// A value containing "=" is split at the first one, so "k=a=b" sends the value
				// "a=b" with its "=" encoded.
				if (equalIndex != -1) {
					String key = param.substring(0, equalIndex);
					String value = param.substring(equalIndex + 1);
					sResult = sResult + key + "=" + URLEncoder.encode(value, "GB18030") + "&";
				}
			}

			// Removes the "&" left after the last kept pair; if no pair was kept the result ends
			// in "?".
			if ('&' == sResult.charAt(sResult.length() - 1))
				sResult = sResult.substring(0, sResult.length() - 1);

		}

		return sResult;
	}

	private SSLContext getSSLContext() throws Exception {
		// A context built earlier is returned at once; the certificate file is read only on the
		// first successful build.
		if (sslContext != null) {
			return sslContext;
		}

		try {

			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");

			// getkeyStore runs here, loading the file and filling pfxCert and sCertNo as a side
			// effect.
			kmf.init(getkeyStore(), KEY_STORE_PASS.toCharArray());

			KeyManager[] keyManagers = kmf.getKeyManagers();

			// 使用系统默认信任库校验服务端证书
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the JRE's default trust store for the server
			// certificate.
			tmf.init((KeyStore) null);
			TrustManager[] trustManagers = tmf.getTrustManagers();

			// Cached only once initialised, so a failed init is tried again on the next call.
			SSLContext context = SSLContext.getInstance("TLS");

			context.init(keyManagers, trustManagers, new SecureRandom());
			sslContext = context;

		} catch (NoSuchAlgorithmException e) {
			// Each of these is rethrown as a plain Exception carrying only the message, which the
			// request methods put into the C000 text.
			throw new Exception(e.getMessage());
		} catch (UnrecoverableKeyException e) {
			throw new Exception(e.getMessage());
		} catch (KeyStoreException e) {
			throw new Exception(e.getMessage());
		} catch (KeyManagementException e) {
			throw new Exception(e.getMessage());
		}

		return sslContext;
	}

	/**
	 * 获取证书信息
	 * 
	 * @return
	 * @throws Exception
	 */
	private KeyStore getkeyStore() throws Exception {

		KeyStore keyStore = null;
		FileInputStream fis = null;

		try {

			// 以PKCS12的方式获取证书
			keyStore = KeyStore.getInstance("PKCS12");
			// The file is reopened on every build attempt and closed in the finally block.
			fis = new FileInputStream(new File(KEY_STORE_FILE));

			// 加载证书，需要使用证书密码
			if (!"".equals(KEY_STORE_PASS)) {
				keyStore.load(fis, KEY_STORE_PASS.toCharArray());
			} else {
				keyStore.load(fis, null);
			}

			// 获取证书别名
			Enumeration<String> enumas = keyStore.aliases();
			String alias = "";
			// Only the first alias the store lists is used for pfxCert; any other entries are
			// ignored here.
			if (enumas.hasMoreElements()) {
				alias = enumas.nextElement();
			}

			// 获取X509证书对象
			pfxCert = (X509Certificate) keyStore.getCertificate(alias);
			// Fills sCertNo from the certificate just loaded.
			sCertNo=getCertNO();

		} catch (Exception e) {
			throw e;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return keyStore;
	}

	/**
	 * 取证书密码
	 * 
	 * @param sCertFileName
	 * @return
	 */
	public String getCertPassword(String sCertFileName) {
		// 直接使用构造方法传入的密码
		if (sCertFileName.equals(KEY_STORE_FILE) && KEY_STORE_PASS != null) {
			// Returns the password only when the path matches the stored one exactly; any other
			// path gives null.
			return KEY_STORE_PASS;
		}
		return null;
	}

	/**
	 * 获取证书有效期
	 * 
	 * @return
	 */
	public String getInvalidDate() {

		if (pfxCert == null) {
			return null;
		}

		// 获取X509证书信息
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Formats the certificate's end of validity as yyyy-MM-dd in the JVM's default time zone.
		String sCurrentTime = sdf.format(pfxCert.getNotAfter());
		return sCurrentTime;
	}

	/**
	 * 获取证书持有人的证件号码
	 * @return
	 */
	public String getCertNO() {

		if (pfxCert == null) {
			return null;
		}

		
		String sUserInfo = pfxCert.getSubjectDN().getName();

		// Takes the text after the last "CN=" up to the next comma, so "CN=AB12, OU=Unit, O=Org"
		// yields "AB12".
		int nIndex = sUserInfo.lastIndexOf("CN=");
		if (nIndex != -1) {
			sCertNo = sUserInfo.substring(nIndex + 3);
			nIndex = sCertNo.indexOf(",");
			if (nIndex != -1) {
				sCertNo = sCertNo.substring(0, nIndex);
			}
		}
		
		
		return sCertNo;
	}

	public String getKEY_STORE_FILE() {
		return KEY_STORE_FILE;
	}

	public void setKEY_STORE_FILE(String kEY_STORE_FILE) {
		// Changing the path does not clear sslContext, so after the first successful request the
		// old certificate stays in use.
		KEY_STORE_FILE = kEY_STORE_FILE;
	}

	public String getKEY_STORE_PASS() {
		return KEY_STORE_PASS;
	}

	public void setKEY_STORE_PASS(String kEY_STORE_PASS) {
		// Like the file setter, this does not rebuild an already cached context.
		KEY_STORE_PASS = kEY_STORE_PASS;
	}

}
