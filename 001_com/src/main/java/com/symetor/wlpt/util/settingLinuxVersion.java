/*
 * Command-line setup for a Linux client: it collects customer, operator, password, port and
 * dedicated-line settings, either interactively or from four arguments, stores them through
 * GlobalConfigInfo and writes the CustomerConfigXML tree to file. main picks the path.
 * inputSetting drives the prompts with getInputValue, validates the dedicated-line address with
 * checkIp and hands the chosen IP and port to setSpecialAddressInfo. setSpecialAddressInfo
 * rewrites the host part of each configured service URL, found with getIp, according to TRADE_ROAD
 * (B2B or B2C). The interactive path finally patches the router name and listen port in
 * ../conf/server.properties.
 */
package com.symetor.wlpt.util;

import com.zalneno.extension.util.CustomerConfigXML;

import java.io.BufferedInputStream;
import java.io.Console;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Properties;
import java.util.Scanner;

import jet.encrypt.CAST5;

/** 
 * settingLinuxVersion
 * <p>
 * 描述：<br/>   
 * 		Linux版本客户端的命令行配置工具
 */
public class settingLinuxVersion {
	
	/**  
	 *  
	 * getInputValue(获得键盘录入数据)
	 * <p>
	 * 描述：<br/>
	 *		自动录入或者输入key对应的内容.
	 *    
	 * @param in 输入扫描器
	 * @param sKeyName 录入key值名
	 * @param sDefaultKeyValue 默认录入值
	 * @param isAllowEmpty 是否允许空值为true允许为空false不能为空
	 * @return 录入值，未录入时为默认值
	 */
	public static String getInputValue(Scanner in, String sKeyName, String sDefaultKeyValue, boolean isAllowEmpty){
		// The default is returned when the user just presses Enter and the loop may end; typed
		// input replaces it after trimming.
		String sResult = sDefaultKeyValue;
		String sTipMessage = "请输入" + sKeyName;
		// The default appears in brackets only when it is non-empty: key 端口号 with default 8080
		// prompts 请输入端口号[8080]:, while an empty default prompts with no brackets and no colon.
		if(sDefaultKeyValue !=null && !"".equals(sDefaultKeyValue)){
			sTipMessage += "[" +sDefaultKeyValue + "]:";
		}
		while (true) {
			System.out.print(sTipMessage);
			// Scanner.nextLine throws NoSuchElementException once standard input is exhausted,
			// which ends this loop with an exception.
			String sInput = in.nextLine();
			if(sInput == null || "".equals(sInput.trim())){
				// A blank line is accepted only if empty answers are allowed or a non-blank
				// default exists; otherwise the prompt repeats, so a required field with no stored
				// value forces an answer.
				if(isAllowEmpty || !"".equals(sDefaultKeyValue.trim())){
					break;
				}
			}else {
				sResult = sInput.trim();
				break;
			}
		} 
		
		return sResult;
	}
	
	/**  
	 *  
	 * getIp(获得url地址)
	 * <p>
	 * 描述：<br/>
	 *		获得url的主机地址（有端口时含端口）
	 *    
	 * @param requestUrl 地址URL
	 * @return 主机地址 
	 */
	public static String getIp(String requestUrl) {
		try {
			URL url = new URL(requestUrl);
			
			String ip = url.getHost();
            if(url.getPort() != -1){
            	ip += ":" + url.getPort();
            }
            
            return ip;
        } catch (MalformedURLException e) {
            // A malformed URL prints the stack trace and yields an empty string instead of
            // throwing.
            e.printStackTrace();
            return "";
        }
	}
	
	/**  
	 *  
	 * checkIp(验证地址)
	 * <p>
	 * 描述：<br/>
	 *		验证IP格式是否正确
	 *    
	 * @param ip IP地址
	 * @return  校验结果
	 */
	public static boolean checkIp(String ip) {
		
		String[] itemList = ip.split("\\.");
		if(itemList.length != 4){//格式错误
			return false;
		}else {
			for(int i=0;i< itemList.length;++i){
				String item = itemList[i];
				try {
					int value = Integer.parseInt(item);
					if(value <0 || value > 255){
						return false;
					}
				} catch (NumberFormatException ex) {
					return false;
				}
			}
		}
				
		return true;
	}

	/**  
	 *  
	 * setSpecialAddressInfo(设置专线信息)
	 * <p>
	 * 描述：<br/>
	 *		设置专线信息
	 *    
	 * @param speIPAd 专线IP地址
	 * @param spePorts 专线端口
	 * @throws Exception 异常
	 */
	public static void setSpecialAddressInfo(String speIPAd, String spePorts) throws Exception {
		
		// The dedicated line counts as off only when both IP and port are empty strings;
		// inputSetting passes two empty strings to switch it off.
		String speWay = "TRUE";
		if(("".equals(speIPAd))&&("".equals(spePorts))){
			speWay = "FALSE";
		}
		// Changes made through this instance are written out by the outElementToFile call at the
		// end of the method.
		CustomerConfigXML ccx=CustomerConfigXML.getInstance(); 
		//获取商户版本（B2B/B2C）
		if("B2B".equals(ccx.getCustomerNodeText("TRADE_ROAD"))){
			// The B2B branch handles fifteen URL keys: the main group plus the P1_ and NEC_
			// groups, five in each.
			ccx.setCustomerNodeText("SPECIAL_LINE", speWay.toUpperCase());
			String oldDomains = ccx.getCustomerNodeText("OLD_DOMAINS");
			String newDomains = ccx.getCustomerNodeText("NEW_DOMAINS");
			
			String EBS_URL = ccx.getCustomerNodeText("EBS_URL");
			String WEB_URL = ccx.getCustomerNodeText("WEB_URL");
			String UPLOAD_URL = ccx.getCustomerNodeText("UPLOAD_URL");
			String BIG_DOWNLOAD_URL = ccx.getCustomerNodeText("BIG_DOWNLOAD_URL");
			String BIG_UPLOAD_URL = ccx.getCustomerNodeText("BIG_UPLOAD_URL");
			
			String P1_EBS_URL = ccx.getCustomerNodeText("P1_EBS_URL");
			String P1_WEB_URL = ccx.getCustomerNodeText("P1_WEB_URL");
			String P1_UPLOAD_URL = ccx.getCustomerNodeText("P1_UPLOAD_URL");
			String P1_BIG_DOWNLOAD_URL = ccx.getCustomerNodeText("P1_BIG_DOWNLOAD_URL");
			String P1_BIG_UPLOAD_URL = ccx.getCustomerNodeText("P1_BIG_UPLOAD_URL");

			String NEC_EBS_URL = ccx.getCustomerNodeText("NEC_EBS_URL");
			String NEC_WEB_URL = ccx.getCustomerNodeText("NEC_WEB_URL");
			String NEC_UPLOAD_URL = ccx.getCustomerNodeText("NEC_UPLOAD_URL");
			String NEC_BIG_DOWNLOAD_URL = ccx.getCustomerNodeText("NEC_BIG_DOWNLOAD_URL");
			String NEC_BIG_UPLOAD_URL = ccx.getCustomerNodeText("NEC_BIG_UPLOAD_URL");
			if("TRUE".equals(speWay.toUpperCase())){
				
				String newRequstIp = speIPAd.trim() + ":" + spePorts.trim();
	
				ccx.setCustomerNodeText("EBS_URL", EBS_URL.replaceAll(getIp(EBS_URL), newRequstIp));
				ccx.setCustomerNodeText("WEB_URL", WEB_URL.replaceAll(getIp(WEB_URL), newRequstIp));
				ccx.setCustomerNodeText("UPLOAD_URL", UPLOAD_URL.replaceAll(getIp(UPLOAD_URL), newRequstIp));
				ccx.setCustomerNodeText("BIG_DOWNLOAD_URL", BIG_DOWNLOAD_URL.replaceAll(getIp(BIG_DOWNLOAD_URL), newRequstIp));
				ccx.setCustomerNodeText("BIG_UPLOAD_URL", BIG_UPLOAD_URL.replaceAll(getIp(BIG_UPLOAD_URL), newRequstIp));
				
				ccx.setCustomerNodeText("P1_EBS_URL", P1_EBS_URL.replaceAll(getIp(P1_EBS_URL), newRequstIp));
				ccx.setCustomerNodeText("P1_WEB_URL", P1_WEB_URL.replaceAll(getIp(P1_WEB_URL), newRequstIp));
				ccx.setCustomerNodeText("P1_UPLOAD_URL", P1_UPLOAD_URL.replaceAll(getIp(P1_UPLOAD_URL), newRequstIp));
				ccx.setCustomerNodeText("P1_BIG_DOWNLOAD_URL", P1_BIG_DOWNLOAD_URL.replaceAll(getIp(P1_BIG_DOWNLOAD_URL), newRequstIp));
				ccx.setCustomerNodeText("P1_BIG_UPLOAD_URL", P1_BIG_UPLOAD_URL.replaceAll(getIp(P1_BIG_UPLOAD_URL), newRequstIp));
				
				ccx.setCustomerNodeText("NEC_EBS_URL", NEC_EBS_URL.replaceAll(getIp(NEC_EBS_URL), newRequstIp));
				ccx.setCustomerNodeText("NEC_WEB_URL", NEC_WEB_URL.replaceAll(getIp(NEC_WEB_URL), newRequstIp));
				ccx.setCustomerNodeText("NEC_UPLOAD_URL", NEC_UPLOAD_URL.replaceAll(getIp(NEC_UPLOAD_URL), newRequstIp));
				ccx.setCustomerNodeText("NEC_BIG_DOWNLOAD_URL", NEC_BIG_DOWNLOAD_URL.replaceAll(getIp(NEC_BIG_DOWNLOAD_URL), newRequstIp));
				ccx.setCustomerNodeText("NEC_BIG_UPLOAD_URL", NEC_BIG_UPLOAD_URL.replaceAll(getIp(NEC_BIG_UPLOAD_URL), newRequstIp));
				
				ccx.setCustomerNodeText("SPECIAL_IP", speIPAd.trim());
				ccx.setCustomerNodeText("SPECIAL_PORT", spePorts.trim());
			}else{
				// The previous dedicated-line address is read before SPECIAL_IP and SPECIAL_PORT
				// are cleared below; when both are empty the result is just ":" and the URLs are
				// left as they are.
				String newRequstIp = ccx.getCustomerNodeText("SPECIAL_IP") + ":" + ccx.getCustomerNodeText("SPECIAL_PORT");
				
				if(!":".equals(newRequstIp)){
					// When switching off, the main URLs get OLD_DOMAINS as their host and the P1_
					// and NEC_ URLs get NEW_DOMAINS.
					ccx.setCustomerNodeText("EBS_URL", EBS_URL.replaceAll(getIp(EBS_URL), oldDomains));
					ccx.setCustomerNodeText("WEB_URL", WEB_URL.replaceAll(getIp(WEB_URL), oldDomains));
					ccx.setCustomerNodeText("UPLOAD_URL", UPLOAD_URL.replaceAll(getIp(UPLOAD_URL), oldDomains));
					ccx.setCustomerNodeText("BIG_DOWNLOAD_URL", BIG_DOWNLOAD_URL.replaceAll(getIp(BIG_DOWNLOAD_URL), oldDomains));
					ccx.setCustomerNodeText("BIG_UPLOAD_URL", BIG_UPLOAD_URL.replaceAll(getIp(BIG_UPLOAD_URL), oldDomains));
					
					ccx.setCustomerNodeText("P1_EBS_URL", P1_EBS_URL.replaceAll(getIp(P1_EBS_URL), newDomains));
					ccx.setCustomerNodeText("P1_WEB_URL", P1_WEB_URL.replaceAll(getIp(P1_WEB_URL), newDomains));
					ccx.setCustomerNodeText("P1_UPLOAD_URL", P1_UPLOAD_URL.replaceAll(getIp(P1_UPLOAD_URL), newDomains));
					ccx.setCustomerNodeText("P1_BIG_DOWNLOAD_URL", P1_BIG_DOWNLOAD_URL.replaceAll(getIp(P1_BIG_DOWNLOAD_URL), newDomains));
					ccx.setCustomerNodeText("P1_BIG_UPLOAD_URL", P1_BIG_UPLOAD_URL.replaceAll(getIp(P1_BIG_UPLOAD_URL), newDomains));
					
					ccx.setCustomerNodeText("NEC_EBS_URL", NEC_EBS_URL.replaceAll(getIp(NEC_EBS_URL), newDomains));
					ccx.setCustomerNodeText("NEC_WEB_URL", NEC_WEB_URL.replaceAll(getIp(NEC_WEB_URL), newDomains));
					ccx.setCustomerNodeText("NEC_UPLOAD_URL", NEC_UPLOAD_URL.replaceAll(getIp(NEC_UPLOAD_URL), newDomains));
					ccx.setCustomerNodeText("NEC_BIG_DOWNLOAD_URL", NEC_BIG_DOWNLOAD_URL.replaceAll(getIp(NEC_BIG_DOWNLOAD_URL), newDomains));
					ccx.setCustomerNodeText("NEC_BIG_UPLOAD_URL", NEC_BIG_UPLOAD_URL.replaceAll(getIp(NEC_BIG_UPLOAD_URL), newDomains));
				}
				ccx.setCustomerNodeText("SPECIAL_IP", "");
				ccx.setCustomerNodeText("SPECIAL_PORT", "");
				
			}	
		}
		// TRADE_ROAD is checked again here; neither branch changes it, so at most one of the two
		// blocks runs, and with any other value no URL is touched but the file is still written.
		if("B2C".equals(ccx.getCustomerNodeText("TRADE_ROAD"))){
			ccx.setCustomerNodeText("SPECIAL_LINE", speWay.toUpperCase());
			// The B2C branch rewrites EBS_URL, BIG_DOWNLOAD_URL, the three NEW_B2C_ keys,
			// B2C_FIRST_URL_LIST, P1_WEB_URL and NEC_WEB_URL.
			String old_b2c_domains = ccx.getCustomerNodeText("OLD_B2C_DOMAINS");
			String new_b2c_domains = ccx.getCustomerNodeText("NEW_B2C_DOMAINS");
			
			String EBS_URL = ccx.getCustomerNodeText("EBS_URL");
			String NEW_B2C_URL = ccx.getCustomerNodeText("NEW_B2C_URL");
			String BIG_DOWNLOAD_URL = ccx.getCustomerNodeText("BIG_DOWNLOAD_URL");
			String NEW_B2C_BIG_DOWNLOAD_URL = ccx.getCustomerNodeText("NEW_B2C_BIG_DOWNLOAD_URL");
			String NEW_B2C_BIG_UPLOAD_URL = ccx.getCustomerNodeText("NEW_B2C_BIG_UPLOAD_URL");
			String B2C_FIRST_URL_LIST = ccx.getCustomerNodeText("B2C_FIRST_URL_LIST");
			String P1_WEB_URL = ccx.getCustomerNodeText("P1_WEB_URL");
			String NEC_WEB_URL = ccx.getCustomerNodeText("NEC_WEB_URL");
			String newDomains = ccx.getCustomerNodeText("NEW_DOMAINS");
			if("TRUE".equals(speWay.toUpperCase())){
				String newRequstIp = speIPAd.trim() + ":" + spePorts.trim();
				ccx.setCustomerNodeText("EBS_URL", EBS_URL.replaceAll(getIp(EBS_URL), newRequstIp));
				ccx.setCustomerNodeText("BIG_DOWNLOAD_URL", BIG_DOWNLOAD_URL.replaceAll(getIp(BIG_DOWNLOAD_URL), newRequstIp));
				ccx.setCustomerNodeText("NEW_B2C_URL", NEW_B2C_URL.replaceAll(getIp(NEW_B2C_URL), newRequstIp));
				ccx.setCustomerNodeText("NEW_B2C_BIG_DOWNLOAD_URL", NEW_B2C_BIG_DOWNLOAD_URL.replaceAll(getIp(NEW_B2C_BIG_DOWNLOAD_URL), newRequstIp));
				ccx.setCustomerNodeText("NEW_B2C_BIG_UPLOAD_URL", NEW_B2C_BIG_UPLOAD_URL.replaceAll(getIp(NEW_B2C_BIG_UPLOAD_URL), newRequstIp));
				ccx.setCustomerNodeText("B2C_FIRST_URL_LIST", B2C_FIRST_URL_LIST.replaceAll(getIp(B2C_FIRST_URL_LIST), newRequstIp));
				ccx.setCustomerNodeText("SPECIAL_IP", speIPAd.trim());
				ccx.setCustomerNodeText("SPECIAL_PORT", spePorts.trim());
				ccx.setCustomerNodeText("P1_WEB_URL", P1_WEB_URL.replaceAll(getIp(P1_WEB_URL), newRequstIp));
				ccx.setCustomerNodeText("NEC_WEB_URL", NEC_WEB_URL.replaceAll(getIp(NEC_WEB_URL), newRequstIp));
			}else {
				// Switching off here restores hosts without checking for a stored dedicated-line
				// address: EBS_URL and BIG_DOWNLOAD_URL get OLD_B2C_DOMAINS, the NEW_B2C_ keys and
				// B2C_FIRST_URL_LIST get NEW_B2C_DOMAINS, and P1_WEB_URL and NEC_WEB_URL get
				// NEW_DOMAINS.
				ccx.setCustomerNodeText("EBS_URL", EBS_URL.replaceAll(getIp(EBS_URL), old_b2c_domains));
				ccx.setCustomerNodeText("BIG_DOWNLOAD_URL", BIG_DOWNLOAD_URL.replaceAll(getIp(BIG_DOWNLOAD_URL), old_b2c_domains));
				ccx.setCustomerNodeText("NEW_B2C_URL", NEW_B2C_URL.replaceAll(getIp(NEW_B2C_URL), new_b2c_domains));
				ccx.setCustomerNodeText("NEW_B2C_BIG_DOWNLOAD_URL", NEW_B2C_BIG_DOWNLOAD_URL.replaceAll(getIp(NEW_B2C_BIG_DOWNLOAD_URL), new_b2c_domains));
				ccx.setCustomerNodeText("NEW_B2C_BIG_UPLOAD_URL", NEW_B2C_BIG_UPLOAD_URL.replaceAll(getIp(NEW_B2C_BIG_UPLOAD_URL), new_b2c_domains));
				ccx.setCustomerNodeText("B2C_FIRST_URL_LIST", B2C_FIRST_URL_LIST.replaceAll(getIp(B2C_FIRST_URL_LIST), new_b2c_domains));
				ccx.setCustomerNodeText("SPECIAL_IP", "");
				ccx.setCustomerNodeText("SPECIAL_PORT", "");
				ccx.setCustomerNodeText("P1_WEB_URL", P1_WEB_URL.replaceAll(getIp(P1_WEB_URL), newDomains));
				ccx.setCustomerNodeText("NEC_WEB_URL", NEC_WEB_URL.replaceAll(getIp(NEC_WEB_URL), newDomains));
			}
		}
		// Writes the root element with four-space indentation in UTF-8, after whichever branch
		// ran.
		ccx.outElementToFile(ccx.getRootElement(),"    ","utf-8"); 
		
	}
	
	/**  
	 *  
	 * inputSetting(录入配置)
	 * <p>
	 * 描述：<br/>
	 *		录入配置并设置到配置文件
	 *    
	 * @throws Exception 异常
	 */
	public static void inputSetting() throws Exception{
		
		// Only a TRADE_ROAD of B2C changes the first prompt from customer number to merchant
		// number; any other value is treated as B2B.
		boolean isB2BVersion = true;
		if("B2C".equals(GlobalConfigInfo.getTradeRoad())){
			isB2BVersion = false;
		}
		// One Scanner on System.in serves every prompt, so answers are consumed line by line in
		// the order asked: customer, operator, trade password, certificate password, port,
		// dedicated line.
		Scanner in = new Scanner(System.in);
		String sTitle = "提示：外联客户端服务设置，按回车保持不变。";
		System.out.println(sTitle);
		String sCustId = GlobalConfigInfo.getCustId();
		String sTipMsg = "客户号";
		if(!isB2BVersion){
			sTipMsg = "商户号";
		}
		sCustId = getInputValue(in, sTipMsg, sCustId, false);
		GlobalConfigInfo.setKeyValue("CUST_ID", sCustId);
		
		String sOperId = GlobalConfigInfo.getOperId();
		sOperId = getInputValue(in, "操作员号", sOperId, false);
		GlobalConfigInfo.setKeyValue("OPER_ID", sOperId);
		
		String sPassword = "";
		Console cons;
		CAST5 cast5 = new CAST5();
		while (true) {
			char[] passwd;
			// readPassword does not echo input and returns null at end of input. Clearing the char
			// array afterwards keeps the plain password in that array only briefly. Without a
			// console, or at its end of input, the line is read from the scanner like the other
			// answers, which throws at the end of input.
			if ((cons = System.console()) != null && (passwd = cons.readPassword("[%s]","请输入操作员交易密码:")) != null) {
                sPassword = new String(passwd);
                Arrays.fill(passwd, ' ');
            } else {
                sPassword = in.nextLine();
            }
			// An empty answer repeats the password prompt; a line of spaces passes this check and
			// is then trimmed to empty before encryption.
			if(!"".equals(sPassword)){
				break;
			}
		}
		// Only the CAST5-encrypted text is stored under PASSWORD, never the plain password.
		sPassword = cast5.encrypt(sPassword.trim());
		GlobalConfigInfo.setKeyValue("PASSWORD", sPassword);
			
		String certPwd = "";
		while(true){
			char[] passwd;
			certPwd = "";
			if ((cons = System.console()) != null && (passwd = cons.readPassword("[%s]","请输入操作员证书密码:")) != null) {
                certPwd = new String(passwd);
                Arrays.fill(passwd, ' ');
            } else {
                certPwd = in.nextLine();
            }
			
			if(!"".equals(certPwd)){
				break;
			}
		}
		// The certificate password, unlike the trade password, is encrypted without trimming, so
		// surrounding spaces stay part of it.
		certPwd=cast5.encrypt(certPwd);
		GlobalConfigInfo.setKeyValue("CERTPWD", certPwd);
		
		String sListenPort = GlobalConfigInfo.getPort();
		// The listen port is stored as typed, without numeric checks, and reused below when
		// patching server.properties.
		sListenPort = getInputValue(in, "端口号", sListenPort, false);
		GlobalConfigInfo.setKeyValue("PORT", sListenPort);

		System.out.print("是否使用专线 [N/Y]:");
		String sInput = in.nextLine();
		// Y and N are compared after trimming and upper-casing, so y and n work too; any other
		// answer, including an empty line, leaves the dedicated-line settings as they are.
		if(sInput !=null && "Y".equals(sInput.trim().toUpperCase())){
			String sSpecialIP = GlobalConfigInfo.getKeyValue("SPECIAL_IP", "");
			while(true){
				// With no stored SPECIAL_IP the default is empty and empty input is not allowed,
				// so getInputValue keeps asking until something is typed; this loop then repeats
				// until checkIp accepts it.
				String sInputIp = getInputValue(in, "专线IP地址:", sSpecialIP, false);
				if(checkIp(sInputIp)){
					sSpecialIP = sInputIp;
					break;
				}
			}
			GlobalConfigInfo.setKeyValue("SPECIAL_IP", sSpecialIP);
			
			String sSpecialPort = GlobalConfigInfo.getKeyValue("SPECIAL_PORT", "");
			while(true){
				String sInputPort = getInputValue(in, "专线端口号:", sSpecialPort, false);
				try {
					// The only check on the port is that it parses as an int.
					Integer.parseInt(sInputPort);
					sSpecialPort = sInputPort;
					break;
				} catch (NumberFormatException ex) {
					// 端口号不是数字时重新录入
				}
			}
			GlobalConfigInfo.setKeyValue("SPECIAL_PORT", sSpecialPort);
			GlobalConfigInfo.setKeyValue("SPECIAL_LINE", "TRUE");
			// Rewrites the service URLs for the chosen address and writes the XML file.
			setSpecialAddressInfo(sSpecialIP, sSpecialPort);
			
		}else if(sInput !=null && "N".equals(sInput.trim().toUpperCase())){
			String SPECIAL_LINE = GlobalConfigInfo.getKeyValue("SPECIAL_LINE", "");
			// Switching off does work only when the line is currently TRUE; setSpecialAddressInfo
			// then reads the old SPECIAL_IP and SPECIAL_PORT before clearing them, which in the
			// B2B case decides whether URLs are restored.
			if("TRUE".equals(SPECIAL_LINE)){
				GlobalConfigInfo.setKeyValue("SPECIAL_LINE", "FALSE");
				setSpecialAddressInfo("", "");
			}
		}
		
		GlobalConfigInfo.setKeyValue("COMM_TYPE", "2");
		GlobalConfigInfo.setKeyValue("LINUX_VERSION", "1");
		// Written here whether or not setSpecialAddressInfo already wrote the file during this
		// run.
		CustomerConfigXML ccx=CustomerConfigXML.getInstance(); 
		ccx.outElementToFile(ccx.getRootElement(),"    ","utf-8");
		
		// The path is relative, so it resolves against the process working directory.
		String sConfigFile = "../conf/server.properties";
		Properties prop=new Properties();
		try {
			InputStream fis = new BufferedInputStream(new FileInputStream(sConfigFile));
			prop.load(fis);
			fis.close();
			String propertiesContent = FileUtil.readFile(sConfigFile, true);
			// The current routername value, found through Properties, is replaced as a regular
			// expression throughout the file text with the customer number, each # becoming _;
			// customer A#01 becomes A_01.
			String rounterName = prop.getProperty("routername");
			propertiesContent = propertiesContent.replaceAll(rounterName, sCustId.replaceAll("#", "_"));
			// Only a listen.port line with four or five digits matches: listen.port=8080 becomes
			// listen.port=9090 when 9090 was entered, and other lines stay as read.
			propertiesContent = propertiesContent.replaceAll("listen.port=[0-9]{4,5}", "listen.port="+sListenPort);
			FileUtil.writeFile(sConfigFile, propertiesContent);
		} catch (IOException e) {
			// An I/O failure is printed, and the completion message still follows.
			e.printStackTrace();
		}
		
		System.out.println("设置完成.");
	}
	
	/**  
	 *  
	 * main(程序入口)
	 * <p>
	 * 描述：<br/>
	 *		无参数时交互录入配置；有4个参数时按顺序设置客户号、操作员号、操作员交易密码、证书密码
	 *    
	 * @param args 参数
	 * @throws Exception 异常
	 */
	public static void main(String[] args) throws Exception {
		
		// No arguments starts the interactive setup, exactly four set the values directly, and any
		// other count clears both stored passwords, writes the file and prints the usage message.
		if(args == null || args.length == 0){
			inputSetting();
		}else if(args.length != 4){
			GlobalConfigInfo.setKeyValue("PASSWORD", "");
			GlobalConfigInfo.setKeyValue("CERTPWD", "");
			CustomerConfigXML ccx=CustomerConfigXML.getInstance(); 
			ccx.outElementToFile(ccx.getRootElement(),"    ","utf-8");
			System.out.println("参数输入错误：客户号（商户号）、操作员号、操作员交易密码、文件证书密码按顺序必输，以空格分隔。");
		}else{
			// Arguments are trimmed; this path changes neither the port, the dedicated line nor
			// server.properties.
			String custId = args[0].trim();
			GlobalConfigInfo.setKeyValue("CUST_ID", custId);
			
			String operId = args[1].trim();
			GlobalConfigInfo.setKeyValue("OPER_ID", operId);

			String password = args[2].trim();
			CAST5 cast5 = new CAST5();
			// Both passwords are CAST5-encrypted before storing; the trade password is trimmed
			// twice, which has no further effect.
			password = cast5.encrypt(password.trim());
			GlobalConfigInfo.setKeyValue("PASSWORD", password);

			String certPassword = args[3].trim();
			certPassword = cast5.encrypt(certPassword);
			GlobalConfigInfo.setKeyValue("CERTPWD", certPassword);
			
			// Writes the XML configuration after the four values are set.
			CustomerConfigXML ccx=CustomerConfigXML.getInstance(); 
			ccx.outElementToFile(ccx.getRootElement(),"    ","utf-8");
			
		}
	}

}
