/*
 * Decodes Base64 text and writes the resulting bytes to a file.
 */
package com.zalneno.extension.util;

import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.codec.binary.Base64;

public class DownloadFileFromXML {
	/**
	 * 生成下载文件：sContent 为应答报文 CONTENT 节点中 Base64 编码的文件内容。
	 */
	public void createDownloadFile(String sFileName, String sContent) throws IOException {
		// An existing file of that name is truncated and overwritten; the stream is closed even if
		// the write fails.
		FileOutputStream out = new FileOutputStream(sFileName);
		try {
			out.write(Base64.decodeBase64(sContent));
		} finally {
			out.close();
		}
	}
}
