package com.zalneno.extension.util;

import java.util.regex.Pattern;

/**
 * 报文写入日志的形式：PASSWORD 的内容一律以 ******** 代替。
 * gerReqAll 为完整请求（跟踪日志）；gerReqFrm、gerRespFrm 为报文框架（流水日志），
 * 不含 TX_INFO 中的业务明细。
 */
public class HiddenWriter {
	/**
	 * Reluctant matching with DOTALL masks each element separately, even across line breaks,
	 * instead of one match running from the first opening tag to the last closing tag.
	 */
	private static final Pattern PASSWORD = Pattern.compile("<PASSWORD>.*?</PASSWORD>", Pattern.DOTALL);
	private static final Pattern TX_INFO = Pattern.compile("<TX_INFO>.*?</TX_INFO>", Pattern.DOTALL);

	public static String gerReqAll(String reqMessage) {
		return PASSWORD.matcher(reqMessage).replaceAll("<PASSWORD>********</PASSWORD>");
	}

	public static String gerReqFrm(String reqMessage) {
		// Masking runs first, so a password outside TX_INFO is hidden as well.
		return TX_INFO.matcher(gerReqAll(reqMessage)).replaceAll("<TX_INFO></TX_INFO>");
	}

	public static String gerRespFrm(String respMessage) {
		return gerReqFrm(respMessage);
	}
}
