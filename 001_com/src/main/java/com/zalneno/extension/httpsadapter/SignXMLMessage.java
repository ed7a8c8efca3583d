/*
 * Signs a message with either a file certificate or a JNI signing component, as chosen by
 * WebBrowserHttpsAdapter.certType, and returns the signature and certificate wrapped in SIGN_INFO
 * and SIGNCERT tags. The signing objects, the CSP version and the version strings are created
 * lazily on first use and cached in static fields for later calls. getMergeSignedXMLMessage is
 * synchronized, so concurrent callers use that shared state one at a time. File-certificate setup
 * picks a .pfx file under ../cert, obtains its password and verifies it before any signing.
 */
package com.zalneno.extension.httpsadapter;

import cn.com.ccb.wlptsoftsign.MD5SoftSign;
import cn.com.infosec.netsign.agent.jni.WLPTJNINetSign;

import com.symetor.wlpt.httpcomm.HttpsCommFactory;
import com.symetor.wlpt.util.GlobalConfigInfo;
import com.develop.jawin.COMException;
import com.develop.jawin.DispatchPtr;
import com.zalneno.adapter.httpsadapter.WebBrowserHttpsAdapter;
import com.zalneno.extension.util.XMLBuilder;

import java.io.Console;
import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import jet.encrypt.CAST5;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;

public class SignXMLMessage {

	private static DispatchPtr dispatchPtr;
	private static WLPTJNINetSign netsign = null;
	private static int cspVer = -1;
	public static String signDllVer = "";
	public static String driverVer = "";
	private static MD5SoftSign ms = null;

	public static Hashtable requestSignMap = null; // 待签名队列
	public static boolean signStatus = true; // 签名组件状态

	private static Logger log = Logger.getLogger(SignXMLMessage.class.getName());
	private static Log trace = LogFactory.getLog("trace");
	
	//处理命令行输入文件密码
	private static String inputPassword(String sCertFileName,String sTipInfo){		
		String sPassword = "";
		if(GlobalConfigInfo.isLinuxVersion()){
		    sPassword = GlobalConfigInfo.getKeyValue("CERTPWD", "");
		    if("".equals(sPassword)){
		    	Console cons;
			    char[] passwd;
			    if ( (cons = System.console()) != null &&
			        (passwd = cons.readPassword("[%s]", sTipInfo+":")) != null) {
			         sPassword = new String(passwd);
			        // 清空char[]中的密码内容
			        Arrays.fill(passwd, ' ');
			    }	
		    }else{
		    	CAST5 cast5 = new CAST5();
		    	sPassword = cast5.decrypt(sPassword);
		    }	    
		}else{
			JPasswordField PWD = new JPasswordField();
		    if (JOptionPane.showConfirmDialog(null, PWD, sTipInfo, JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
		    	sPassword = PWD.getText();
		}
		return sPassword;
	}
	
	//处理文件证书方式
	public static void dealFileCert() throws Exception{
		File file = new File("../cert/");  //获取其file对象
	    String[] filelist = file.list();     //遍历path下的文件和目录，放在String数组中
	    JPasswordField pfd = new JPasswordField();

	    int ipfxFileCount = 0;
	    List listpfxFiles = new ArrayList();
        for(int i=0;i<filelist.length;i++){
            if(filelist[i].endsWith(".pfx")){
            	ipfxFileCount = ipfxFileCount + 1;
            	listpfxFiles.add(filelist[i]);
            }
        }
        //判断pfx文件个数
        if(ipfxFileCount == 0){
        	throw new Exception("请检查目录/cert是否含有文件证书");
        }            

        if(ipfxFileCount == 1){
        	if(((String) listpfxFiles.get(0)).endsWith(".pfx")){      		   					
				String sCertFileName = "../cert/" + listpfxFiles.get(0); 
				
				ms = new MD5SoftSign("../cert/" + listpfxFiles.get(0));
                String sCertPassword = inputPassword(sCertFileName,"请输入文件证书密码");
				ms.setPSWD(sCertPassword);
				
				// A result of -6 is treated as a wrong password. The first entry plus four retries
				// allows five attempts: iCount runs 0 to 3 while re-prompting, and a fifth failure
				// with iCount at 4 throws.
				int iCount = 0;
				while (ms.verifyPWD() == -6) {
					if (iCount >= 4) {
						if(GlobalConfigInfo.isLinuxVersion()){
							throw new Exception("文件证书密码错误！");
						}else{
							throw new Exception("文件密码输入出错次数达到5次！");
						}
					}
					sCertPassword = inputPassword(sCertFileName,"密码错误，请重新输入文件证书密码");
					ms.setPSWD(sCertPassword);
					iCount = iCount + 1;
				}

				//支持HTTPS通讯双向认证方式
				if("2".equals(GlobalConfigInfo.getCommType())){
					HttpsCommFactory.initial(sCertFileName,sCertPassword);
				}				
				
        	}
        }else if(ipfxFileCount > 1){
        	// On Linux there is no chooser, so index 0, the first .pfx name in listing order, is
        	// used.
        	int iIndex = 0;
        	if(!GlobalConfigInfo.isLinuxVersion()){
        		iIndex = JOptionPane.showOptionDialog(null,
					"请选择正确的文件证书",
					"文件证书选择",
					JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.INFORMATION_MESSAGE,
					null,
					listpfxFiles.toArray(),
					null);
        	}
			   			
			String sCertFileName = "../cert/" + listpfxFiles.get(iIndex); 
			ms = new MD5SoftSign(sCertFileName);
			String sCertPassword = inputPassword(sCertFileName,"请输入文件证书密码");
			ms.setPSWD(sCertPassword);
			
			int iCount = 0;
			while (ms.verifyPWD() == -6) {
				if (iCount >= 4) {
					if(GlobalConfigInfo.isLinuxVersion()){
						throw new Exception("文件证书密码错误！");
					}else{
						throw new Exception("文件密码输入出错次数达到5次！");
					}
				}
				sCertPassword = inputPassword(sCertFileName,"密码错误，请重新输入文件证书密码");
				ms.setPSWD(sCertPassword);
				iCount = iCount + 1;
	        }
			if("2".equals(GlobalConfigInfo.getCommType())){
				HttpsCommFactory.initial(sCertFileName,sCertPassword);
			}
        }
	}
	
	/**
	 * 
	 * @todo 设置待签名队列
	 */
	public SignXMLMessage(){
		requestSignMap = new Hashtable();	
	}
	
	/**
	 * 
	 * @todo 批量业务签名方法
	 */
	public static synchronized String getMergeSignedXMLMessage(String mergeSignMessage)throws Exception{
		String strSignError = "";
		try {
			if (mergeSignMessage == null || "".equals(mergeSignMessage)) {
				mergeSignMessage = "报文为空";
				trace.error("待签名报文为空");
				throw new Exception("报文为空！");
			} else {
				// The signer receives the text encoded as GB18030, so callers must pass it as a
				// String, not bytes.
				byte[] signBytes = mergeSignMessage.getBytes("GB18030");
				if ("1".equals(HttpsAdapterSwiftlet.signMassage)) {

					String signedData = null;

					String userSignCert = null;

					int result = -1;
					if("1".equals(WebBrowserHttpsAdapter.certType)){
					    if (ms == null) {
				           dealFileCert();	
					    }
					    result = ms.signMsg(signBytes, 1);
					}else{
						if (netsign == null) {
							 netsign = new WLPTJNINetSign();
						}

						// -1 marks the CSP version as not yet read, so the JNI lookup runs only
						// once.
						if (cspVer == -1) {
							cspVer = WLPTJNINetSign.getCSPVersion();
						}
						
						result = netsign.signMsg(signBytes, cspVer);
						
						// Both version strings are read only while still "", with the "Version : "
						// prefix removed and any "&" turned into "##". If the driver version call
						// has no native link, it is set to "NONE", so the lookup is not retried.
						if ("".equals(signDllVer)) {
							signDllVer = WLPTJNINetSign.getVersion();
							if (signDllVer.indexOf("Version : ") > -1) {
								signDllVer = signDllVer.replaceFirst("Version : ", "");
							}
							log.info("签名通版本:" + signDllVer);
						}
						
						if ("".equals(driverVer)) {
							try {
									                            
								driverVer = WLPTJNINetSign.getDriverVersion();
								log.info("U盾驱动版本:" + driverVer);
								if (driverVer.indexOf("&") > -1) {
									driverVer = driverVer.replaceAll("&", "##");
								}
							
							} catch (UnsatisfiedLinkError e) {
								driverVer = "NONE";
								trace.error("获取U盾驱动版本出错：", e);
							}
						}
					}					

					// Any non-zero result from either signer is a failure, and its code goes into
					// the exception text.
					if (result != 0) {
						mergeSignMessage = "签名失败，可能证书有问题！Code:"+ Integer.toString(result);
						strSignError = mergeSignMessage;
						throw new Exception(strSignError);
					}else{
						if("1".equals(WebBrowserHttpsAdapter.certType)){
							signedData = ms.getSignedData();
						}else{
							signedData = netsign.getSignedData();
						}
					}
					
					// Each "+" in the signature and certificate becomes %2B, so "ab+c" turns into
					// "ab%2Bc".
					signedData = signedData.replaceAll("\\+","%2B");
					
					if("1".equals(WebBrowserHttpsAdapter.certType)){
						userSignCert = ms.getUserSignCert();
					}else{
						userSignCert = netsign.getSignCert();
					}
					
					userSignCert = userSignCert.trim();					
					userSignCert = userSignCert.replaceAll("\\+","%2B");

					mergeSignMessage = "<SIGN_INFO>" + signedData+ "</SIGN_INFO><SIGNCERT>" + userSignCert+ "</SIGNCERT>";
					// This strips the carriage-return character reference "&#xD;".
					mergeSignMessage = mergeSignMessage.replaceAll("&#xD;","");
				}
							
				return mergeSignMessage;
			}

		} catch (Exception ex) {
			System.out.println(strSignError);
			ex.printStackTrace();
			mergeSignMessage = "签名出错";
			trace.error("签名出错:", ex);
			throw new Exception(ex);
		}
	}
	
	/**
	 * Returns "" for null or empty XML. Otherwise it parses the text with XMLBuilder and returns
	 * the first value of the named element under the root. A COMException from the parser is
	 * logged and rethrown wrapped.
	 */
	public static String getElementValue(String reqXMLMessage, String elementName) throws Exception {
		try {
			if (reqXMLMessage == null || "".equals(reqXMLMessage))
				return "";
			Reader reader = new StringReader(reqXMLMessage);
			XMLBuilder xmlBuilder = new XMLBuilder(reader);
			reader.close();
			return xmlBuilder.getFirstElementValue(xmlBuilder.getRootElement(),elementName);
		} catch (COMException e) {
			trace.error("getElementValue() exception:", e);
			throw new Exception(e);
		}
	}

}
