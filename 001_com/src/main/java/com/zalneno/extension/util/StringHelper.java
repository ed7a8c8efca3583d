/*
 * Computes MD5 digests as hex text.
 */
package com.zalneno.extension.util;

import java.security.MessageDigest;

public class StringHelper {
	/**
	 * MAC 用：字符串 GB18030 字节的 MD5，32 位小写十六进制。
	 */
	public String MD5Hash(String sData) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(sData.getBytes("GB18030"));
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < digest.length; i++) {
			// OR-ing 0x100 forces three hex digits, so substring(1) keeps a leading zero: byte
			// 0x0a gives 10a, then 0a.
			sb.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
		}
		return sb.toString();
	}
}
