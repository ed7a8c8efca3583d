/*
 * Reads and writes named settings held by the shared CustomerConfigXML instance, keeping no state
 * of its own and fetching that instance on every call. Two read paths exist: getKeyValue swallows
 * any exception and replaces a null or empty value with a caller-given default, while the other
 * getters call getCustomerNodeText directly with no default and no exception handling. The is*
 * flags go through getKeyValue and count as on only for the exact text "1". setKeyValue is the one
 * writer and reports success as a boolean instead of throwing.
 */
package com.symetor.wlpt.util;

import com.zalneno.extension.util.CustomerConfigXML;

/**
 * 
 * Comments：系统配置信息获取
 */
public class GlobalConfigInfo {
	/**
	 * 获取配置文件里的关键字的值
	 * @param sKeyName	关键字名称
	 * @param sDefaultValue 默认值
	 * @return 关键字值，如获取失败则返回默认值
	 */
	public static String getKeyValue(String sKeyName, String sDefaultValue) {
		// The empty start value is always overwritten, either by the read or by the default in the
		// catch block.
		String sKeyValue = "";
		try {
			// Any exception here, including one from getInstance itself, sends control to the
			// default.
			sKeyValue = CustomerConfigXML.getInstance().getCustomerNodeText(sKeyName);
		} catch (Exception e) {
			sKeyValue = sDefaultValue;
		}

		// A key that exists but holds blank text is treated like a missing one, e.g. getCommType
		// with COMM_TYPE set to "" returns "0". The default is returned as given, so a null
		// default yields null.
		if (sKeyValue == null || "".equals(sKeyValue)) {
			sKeyValue = sDefaultValue;
		}
		return sKeyValue;
	}
	
	/**
	 * 保存关键字值
	 * @param sKeyName
	 * @param sValue
	 * @return 保存成功返回true，失败返回false
	 */
	public static boolean setKeyValue(String sKeyName, String sValue){
		// Stays false unless setCustomerNodeText returns without throwing; the exception is
		// dropped, so callers learn only that the write failed, not why.
		boolean result = false;
		try {
			CustomerConfigXML.getInstance().setCustomerNodeText(sKeyName, sValue);
			result = true;
		} catch (Exception e) {
		}
		return result;
	}
	
	public static String getCommType () {
		// Defaults to "0" when COMM_TYPE is absent, blank or unreadable; the next two getters
		// follow the same rule for their keys.
		return getKeyValue("COMM_TYPE", "0");
	}
	
	public static String getMessageType() {
		return getKeyValue("MESSAGE_TYPE", "0");
	}
	
	public static String getConnectType() {
		return getKeyValue("CONNECT_TYPE", "0");
	}
	
	public static boolean isLinuxVersion() {
		// Because the default "0" is non-null, sLinuxVersion is never null and equals can be
		// called on it. Only the exact text "1" gives true, so values such as "true", " 1" or "01"
		// give false.
		String sLinuxVersion = getKeyValue("LINUX_VERSION", "0");
		return sLinuxVersion.equals("1");
	}
	
	public static boolean isEncryptLog() {
		// Same "1"-only rule as isLinuxVersion; an unreadable config means logging is treated as
		// unencrypted.
		String sEncryptLog = getKeyValue("ENCRYPT_LOG", "0");
		return sEncryptLog.equals("1");
	}
	
	public static boolean isCheckUpdate() {
		// Same "1"-only rule; an unreadable config leaves update checking off.
		String sCheckUpdate = getKeyValue("CHECK_UPDATE", "0");
		return sCheckUpdate.equals("1");
	}
	
	public static boolean isEncryptMessage() {
		// Same "1"-only rule; an unreadable config leaves message encryption off.
		String sEncryptMessage = getKeyValue("ENCRYPT_MESSAGE", "0");
		return sEncryptMessage.equals("1");
	}
	
	/**
	 * 软件序列号
	 * @return
	 */
	public static String getCustId() {
		// From here on the getters apply no default and catch nothing, so a failure in the store
		// reaches the caller, and whatever the store returns for a missing node, possibly null, is
		// passed through unchanged.
		return CustomerConfigXML.getInstance().getCustomerNodeText("CUST_ID");
	}
	/**
	 * 操作员号
	 * @return
	 */
	public static String getOperId() {
		return CustomerConfigXML.getInstance().getCustomerNodeText("OPER_ID");
	}
	
	/**
	 * 商户密码
	 * @return
	 */
	public static String getPassword() {
		return CustomerConfigXML.getInstance().getCustomerNodeText("PASSWORD");
	}
	/**
	 * 端口号
	 * @return
	 */
	public static String getPort() {
		return CustomerConfigXML.getInstance().getCustomerNodeText("PORT");
	}
	
	/**
	 * 交易签名列表
	 * @return
	 */
	public static String getSignList(){
		return CustomerConfigXML.getInstance().getCustomerNodeText("SIGN_LIST");
	}
	
	/**
	 * 交易不签名列表
	 * @return
	 */
	public static String getRejectList() {
		return CustomerConfigXML.getInstance().getCustomerNodeText("REJECT_LIST");
	}
	
	/**
	 * 旧服务器交易地址
	 * @return
	 */
	public static String getOldTradeUrl(){
		return CustomerConfigXML.getInstance().getCustomerNodeText("EBS_URL");
	}
	
	/**
	 * 旧服务器监控地址
	 * @return
	 */
	public static String getOldMonitorUrl() {
		return CustomerConfigXML.getInstance().getCustomerNodeText("WEB_URL");
	}
	
	/**
	 * 小文件上传列表
	 * @return
	 */
	public static String getUploadList() {
		return CustomerConfigXML.getInstance().getCustomerNodeText("UPLOAD_LIST");
	}
	
	/**
	 * 小文件下载列表
	 * @return
	 */
	public static String getDownloadList() {
		return CustomerConfigXML.getInstance().getCustomerNodeText("DOWNLOAD_LIST");
	}
	
	/**
	 * 上传地址
	 * @return
	 */
	public static String getOldUploadUrl() {
		return CustomerConfigXML.getInstance().getCustomerNodeText("UPLOAD_URL");
	}
	
	/**
	 * 大文件下载列表
	 * @return
	 */
	public static String getBigDownloadList() {
		return CustomerConfigXML.getInstance().getCustomerNodeText("BIG_DOWNLOAD_LIST");
	}
	
	/**
	 * 大文件下载地址
	 * @return
	 */
	public static String getOldBigDownloadUrl() {
		return CustomerConfigXML.getInstance().getCustomerNodeText("BIG_DOWNLOAD_URL");
	}
	
	/**
	 * 交易线路
	 * @return
	 */
	public static String getTradeRoad() {
		return CustomerConfigXML.getInstance().getCustomerNodeText("TRADE_ROAD");
	}
	
	/**
	 * 大文件上传列表
	 * @return
	 */
	public static String getBigUploadList() {
		return CustomerConfigXML.getInstance().getCustomerNodeText("BIG_UPLOAD_LIST");
	}
	
	/**
	 * 大文件上传地址
	 * @return
	 */
	public static String getOldBigUploadUrl() {
		return CustomerConfigXML.getInstance().getCustomerNodeText("BIG_UPLOAD_URL");
	}
	
	/**
	 * 旧主机连接池线程数
	 * @return
	 */
	public static String getMaxThreadCount() {
		// The count comes back as text, so converting it to a number, and handling text that is
		// not numeric, is left to the caller.
		return CustomerConfigXML.getInstance().getCustomerNodeText("THREAD_CNT");
	}
	
	public static String getNewTradeTxcode() {
		return CustomerConfigXML.getInstance().getCustomerNodeText("P1_TXCODE");
	}
	
	public static String getIsNewCust() {
		return CustomerConfigXML.getInstance().getCustomerNodeText("IS_NEW_CUST");
	}
	
	/**
	 * The P1_ keys and the NEC_ keys further down name parallel sets of endpoints; each getter
	 * reads exactly one key, so adding a route means adding one getter per endpoint.
	 */
	public static String getP1webUrl() {
		return CustomerConfigXML.getInstance().getCustomerNodeText("P1_EBS_URL");
	}
	
	public static String getP1webMonitorUrl() {
		return CustomerConfigXML.getInstance().getCustomerNodeText("P1_WEB_URL");
	}
	
	public static String getP1webUploadUrl() {
		return CustomerConfigXML.getInstance().getCustomerNodeText("P1_UPLOAD_URL");
	}
	
	public static String getP1webBigDownloadUrl() {
		return CustomerConfigXML.getInstance().getCustomerNodeText("P1_BIG_DOWNLOAD_URL");
	}
	
	public static String getP1webDownloadUrl() {
		return CustomerConfigXML.getInstance().getCustomerNodeText("P1_DOWNLOAD_URL");
	}
	
	public static String getP1webBigDownloadFileSizeUrl() {
		return CustomerConfigXML.getInstance().getCustomerNodeText("P1_BIG_DOWNLOAD_FILE_SIZE_URL");
	}
	
	public static String getP1webBigUploadUrl() {
		return CustomerConfigXML.getInstance().getCustomerNodeText("P1_BIG_UPLOAD_URL");
	}
	
	public static String getNecwebUrl() {
		return CustomerConfigXML.getInstance().getCustomerNodeText("NEC_EBS_URL");
	}
	
	public static String getNecwebMonitorUrl() {
		return CustomerConfigXML.getInstance().getCustomerNodeText("NEC_WEB_URL");
	}
	
	public static String getNecwebUploadUrl() {
		return CustomerConfigXML.getInstance().getCustomerNodeText("NEC_UPLOAD_URL");
	}
	
	public static String getNecwebBigDownloadUrl() {
		return CustomerConfigXML.getInstance().getCustomerNodeText("NEC_BIG_DOWNLOAD_URL");
	}
	
	public static String getNecwebDownloadUrl() {
		return CustomerConfigXML.getInstance().getCustomerNodeText("NEC_DOWNLOAD_URL");
	}
	
	public static String getNecwebBigDownloadFileSizeUrl() {
		return CustomerConfigXML.getInstance().getCustomerNodeText("NEC_BIG_DOWNLOAD_FILE_SIZE_URL");
	}
	
	public static String getNecwebBigUploadUrl() {
		return CustomerConfigXML.getInstance().getCustomerNodeText("NEC_BIG_UPLOAD_URL");
	}
	
	public static String getGsVersion() {
		return CustomerConfigXML.getInstance().getCustomerNodeText("GS_VERSION");
	}
	
	public static String getGsTxcodeConfig() {
		return CustomerConfigXML.getInstance().getCustomerNodeText("GS_TXCODE_CONFIG");
	}
	
	public static String getB2CSepecialTrade() {
		return CustomerConfigXML.getInstance().getCustomerNodeText("B2C_SPECIAL_TRADE");
	}
	
	/**
	 * The NEW_B2C_ getters read their own keys and do not fall back to the old or P1_ addresses
	 * when these are empty.
	 */
	public static String getNewB2CUrl() {
		return CustomerConfigXML.getInstance().getCustomerNodeText("NEW_B2C_URL");
	}
	
	public static String getNewB2CDownloadUrl() {
		return CustomerConfigXML.getInstance().getCustomerNodeText("NEW_B2C_BIG_DOWNLOAD_URL");
	}
	
	public static String getNewB2CUploadUrl() {
		return CustomerConfigXML.getInstance().getCustomerNodeText("NEW_B2C_BIG_UPLOAD_URL");
	}
	
	/**
	 * 获取服务器信息的间隔
	 * @return
	 */
	public static String getServerInfoInterval() {
		// The interval is returned as raw text; its unit and any parsing are not set in this
		// class.
		return CustomerConfigXML.getInstance().getCustomerNodeText("GET_SERVER_INFO_INTERVAL");
	}
}
