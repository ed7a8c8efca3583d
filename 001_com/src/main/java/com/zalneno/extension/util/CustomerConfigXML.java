/*
 * Loads the customer configuration file once into a shared instance, then reads, changes, adds and
 * writes back its child nodes by name. Changes live in memory until outElementToFile writes the
 * root back to the same path. getInstanceNew then replaces the shared instance with a fresh read,
 * while objects obtained earlier keep their old document.
 */
package com.zalneno.extension.util;

import java.io.File;
import java.io.IOException;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * 客户配置 ../conf/config.xml（相对于工作目录 bin/）：根节点 &lt;MSG&gt;，每项配置一个子节点。
 * 单例，保存后用 getInstanceNew() 重新读入。
 * 
 * 文件中的节点按 NODE_NAMES 的顺序排列（8、9、42 只出现在监控中心的返回报文中），其余配置在后。
 * 监控上报（ReportTimer）只上报 SIGN_LIST 之后、UPLOAD_LIST 之前的节点，并填写其中的 LOG_INFO。
 */
public class CustomerConfigXML extends XMLBuilder {

	/** 配置文件；包内可改，测试时指向临时文件 */
	static String CONFIG_FILE_NAME = "../conf/config.xml";

	/** 按下标取的配置名 */
	public static final String[] NODE_NAMES = {
			"CUST_ID", // 0 客户号
			"OPER_ID", // 1 操作员号
			"PASSWORD", // 2 交易密码（CAST5密文）
			"SIGN_LIST", // 3 需签名的交易
			"REJECT_LIST", // 4 拒绝的交易
			"SMARTWARE_CONN", // 5 智能终端连接状态 1/0
			"EBS_URL", // 6 交易地址
			"LOG_INFO", // 7 上报的日志内容
			"REBOOT", // 8 监控指令：重启
			"SHUTDOWN", // 9 监控指令：关闭
			"PORT", // 10 侦听端口
			"WEB_URL", // 11 监控中心地址
			"UPLOAD_LIST", // 12 小文件上传交易
			"DOWNLOAD_LIST", // 13 小文件下载交易
			"UPLOAD_URL", // 14
			"BIG_DOWNLOAD_LIST", // 15 大文件下载交易
			"BIG_DOWNLOAD_URL", // 16
			"CUST_TYPE", // 17 客户类型 VIP/COMMON
			"MAC_LIST", // 18 加MAC的交易
			"RETURN_CODE_6BIT", // 19 1：返回码改为6位
			"TRADE_ROAD", // 20 B2B/B2C
			"BIG_UPLOAD_LIST", // 21 大文件上传交易
			"BIG_UPLOAD_URL", // 22
			"QUE_MAX", // 23 最大队列数
			"TIME_MAX", // 24 交易超时（数字）
			"CUST_FLAG", // 25 1：进桩客户，统计并记录警告日志
			"ERR_MAX", // 26 最大错误率（数字）
			"THREAD_CNT", // 27 最大工作线程数
			"SPECIAL_LINE", // 28 使用专线 TRUE/FALSE
			"SPECIAL_IP", // 29
			"RESTART_FLAG", // 30 收到重启指令时置1
			"OPER_NAME", // 31
			"TEL", // 32
			"MAIL", // 33
			"NOTIPS", // 34 不再提示的通知id，逗号分隔
			"SPECIAL_PORT", // 35
			"P1_TXCODE", // 36 走P1地址的交易
			"P1_EBS_URL", // 37
			"P1_WEB_URL", // 38
			"P1_UPLOAD_URL", // 39
			"P1_BIG_DOWNLOAD_URL", // 40
			"P1_BIG_UPLOAD_URL", // 41
			"NEW_CMD", // 42 监控指令：NAME=VALUE;...
			"IS_NEW_CUST", // 43 TRUE/FALSE
			"NEC_EBS_URL", // 44
			"NEC_WEB_URL", // 45
			"NEC_UPLOAD_URL", // 46
			"NEC_BIG_DOWNLOAD_URL", // 47
			"NEC_BIG_UPLOAD_URL" // 48
	};

	/**
	 * Guarded by the class lock of the two synchronized accessors.
	 */
	private static CustomerConfigXML instance = null;

	/**
	 * The relative path is resolved against the process working directory when the instance is
	 * constructed.
	 */
	private CustomerConfigXML() throws JDOMException, IOException {
		super(new File(CONFIG_FILE_NAME));
	}

	public static synchronized CustomerConfigXML getInstance() {
		if (instance == null) {
			instance = load();
		}
		return instance;
	}

	/**
	 * 重新读入配置文件
	 */
	public static synchronized CustomerConfigXML getInstanceNew() {
		// Parses the file again even when an instance already exists.
		instance = load();
		return instance;
	}

	private static CustomerConfigXML load() {
		try {
			return new CustomerConfigXML();
		} catch (Exception e) {
			// Parse and read failures become an unchecked exception naming the file, so callers of
			// getInstance need no checked-exception handling.
			throw new IllegalStateException("读取客户配置文件出错：" + CONFIG_FILE_NAME, e);
		}
	}

	/**
	 * 没有该节点时返回null
	 */
	public String getCustomerNodeText(String name) {
		// Looks only at direct children of the root, not at deeper nodes.
		return getRootElement().getChildText(name);
	}

	/**
	 * 节点必须已存在（否则抛出NullPointerException），新节点用addCustomerNodeText
	 */
	public void setCustomerNodeText(String name, String value) {
		getRootElement().getChild(name).setText(value);
	}

	/**
	 * 在末尾增加一个节点
	 */
	public void addCustomerNodeText(String name, String value) {
		// Does not check for an existing node of the same name, so calling it twice leaves two
		// nodes, and getCustomerNodeText returns the first.
		getRootElement().addContent(new Element(name).setText(value));
	}

	/**
	 * 写回配置文件
	 */
	public void outElementToFile(Element element, String indent, String encoding) throws IOException {
		// Always targets the configuration path, whatever element is passed.
		outElementToFile(element, indent, encoding, CONFIG_FILE_NAME);
	}
}
