package com.symetor.wlpt.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 通过gzip压缩/解压字符串
 *
 */
public class CompressUtil {

	/**
	 * 将字符串压缩
	 * @param sData 要压缩的字符串
	 * @return BASE64编码的压缩后的字符串
	 * @exception IOException 压缩过程中的任何异常
	 */
	public static String compressData(String sData) throws IOException {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		GZIPOutputStream zipOut = new GZIPOutputStream(byteOut);
		zipOut.write(sData.getBytes("GB18030"));
		zipOut.finish();
		zipOut.flush();
		zipOut.close();
		// MIME Base64 as sun.misc.BASE64Encoder.encodeBuffer wrote it: 76-character lines, each ending in "\n".
		String sCompressResult = Base64.getMimeEncoder(76, new byte[] {'\n'}).encodeToString(byteOut.toByteArray()) + "\n";
		byteOut.close();
		return sCompressResult;
	}

	/**
	 * 解压缩字符串
	 * @param sCompressData BASE64编码压缩后的字符串
	 * @return 解压缩前的字符串
	 * @exception IOException 解压缩过程中的任何异常
	 */
	public static String uncompressData(String sCompressData) throws IOException {
		byte[] byteData = Base64.getMimeDecoder().decode(sCompressData);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayInputStream in = new ByteArrayInputStream(byteData);
		GZIPInputStream unzip = new GZIPInputStream(in);
		byte[] buff = new byte[1024]; 
		int count = 0;
		while ((count = unzip.read(buff)) >= 0) {
			out.write(buff, 0, count); 
		}
		unzip.close();
		in.close();
		String result = out.toString("GB18030");
		out.close(); 
		return result;
	}

	/**
	 * Easy tests.
	 * @param args
	 */
	public static void main(String[] args) throws IOException {
		String sData = "我是一个IT开发工程师";
		String sCompress = compressData(sData);
		System.out.println(sCompress);
		System.out.println(uncompressData(sCompress));
	}
	
	
}
