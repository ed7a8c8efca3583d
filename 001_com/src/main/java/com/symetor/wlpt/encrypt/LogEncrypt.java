/*
 * Encrypts trace log text with password-based encryption and decrypts whole log files back to
 * plaintext. When log encryption is on, encrypt recovers the operator password from its
 * CAST5-protected config value. It then encrypts with a salt taken from the customer ID,
 * Base64-encodes the result and wraps it in begin and end markers. decryptLogFile reads the
 * password from the console and runs decryptFile on two fixed log files. decryptFile finds each
 * marked segment with getRealEncryptData and replaces it with its plaintext.
 */
package com.symetor.wlpt.encrypt;

import com.symetor.wlpt.util.GlobalConfigInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Console;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import jet.encrypt.CAST5;

import org.apache.commons.codec.binary.Base64;

/**
 * @Filename: LogEncrypt.java
 * @Description: 外联客户端请求/应答报文跟踪日志加密解密类.
 *
 */
public class LogEncrypt {

	/**
	 * 跟踪日志加密开始标识
	 */
	private static final String sBeginMark = "##encrypt data begin##";
	/**
	 * 跟踪日志加密结束标识
	 */
	private static final String sEndMark = "##encrypt data end##";

	public static byte[] getSalt() {

		// 获得客户号
		String sCustId = GlobalConfigInfo.getCustId();

		// The salt depends on the configured customer ID, so logs decrypt only where the same
		// customer ID is configured.
		return PBEEncrypt.initSalt(sCustId);
	}

	/**
	 * 获取没有加密开始和结束标记的加密数据
	 * 
	 * @param sEncryptData
	 * @return
	 */
	public static String getRealEncryptData(String sEncryptData) {

		String sResult = "";
		int nBegin = sEncryptData.indexOf(sBeginMark);
		int nEnd = sEncryptData.indexOf(sEndMark);
		if (nBegin != -1 && nEnd != -1) {
			// Only the first begin marker and the first end marker count. If the end marker comes
			// before the begin marker, substring throws.
			sResult = sEncryptData.substring(nBegin + sBeginMark.length(), nEnd);
		}

		return sResult;
	}

	/**
	 * PBE加密（跟踪日志场景） 返回带有加密开始加密结束标记的加密数据
	 * 
	 * @param sPlainText
	 * @return String
	 * @throws Exception
	 */
	public static String encrypt(String sPlainText) throws Exception {

		if (GlobalConfigInfo.isEncryptLog()) {
			String sPassword = GlobalConfigInfo.getPassword();

			CAST5 cast5 = new CAST5();
			sPassword = cast5.decrypt(sPassword); // 还原密码原文

			byte encryptData[] = Base64.encodeBase64(PBEEncrypt.encrypt(sPlainText.getBytes(), sPassword, getSalt()));

			return sBeginMark + new String(encryptData) + sEndMark;

		}
		
		return sPlainText;
	}

	/**
	 * PBE解密
	 * 
	 * @param encryptData
	 * @param sPassword
	 * @return String
	 * @throws Exception
	 */
	public static String decrypt(String encryptData, String sPassword) throws Exception {
		byte decryptData[] = PBEEncrypt.decrypt(Base64.decodeBase64(encryptData.getBytes()), sPassword, getSalt());
		return new String(decryptData);
	}

	/**
	 * 解密外联客户端跟踪日志文件，输出明文日志文件
	 */
	public static void decryptLogFile() throws Exception {
		String sPassword = "";
		// 键盘终端下，输入密码不会被显示
		Console cons;
		char[] passwd;
		// If there is no console, or the input ends, the password stays empty and decryption is
		// attempted with it.
		if ((cons = System.console()) != null && (passwd = cons.readPassword("[%s]", "请输入外联操作员交易密码:")) != null) {
			sPassword = new String(passwd);
			// Overwrites the char array, so the password stays only in the String copy.
			Arrays.fill(passwd, ' ');
		}

		System.out.println("正在解密日志，请稍候...");

		decryptFile(sPassword, "../log/trace.log", "../log/trace_plain.log");
		decryptFile(sPassword, "../log/wlpt.log", "../log/wlpt_plain.log");
	}

	private static boolean decryptFile(String sPassword, String sTraceLogFile, String sReultFile) throws IOException {
		// 构造输出字符串保存日志
		StringBuffer sbFileContent = new StringBuffer();

		FileReader reader = null;
		BufferedReader in = null;
		int nDecryptCount = 0;
		try {
			reader = new FileReader(sTraceLogFile);
			in = new BufferedReader(reader);

			String sLine = "";
			while ((sLine = in.readLine()) != null) {
				// 判断数据是否加密
				String sEncryptData = getRealEncryptData(sLine);
				if (!"".equals(sEncryptData)) {
					// Only the first marked segment in a line is decrypted. replace then swaps out
					// every identical copy of that segment in the same line.
					sbFileContent.append(sLine.replace(sBeginMark + sEncryptData + sEndMark, decrypt(sEncryptData, sPassword)));
					nDecryptCount++;
				} else
					sbFileContent.append(sLine);
				sbFileContent.append("\r\n");
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// Any failure, including a wrong password, abandons the whole file: nothing is written
			// and false is returned.
			System.out.println("[ERR] 日志解密失败，请核实操作员密码是否输入正确.");
			return false;
		} finally {
			if (in != null)
				in.close();
			if (reader != null)
				reader.close();
		}
		
		//如果解密全过程中，没有一处需要被解密则直接退出
		if(nDecryptCount == 0) {
			// When there are no marked segments, no output file is created, even if reading
			// stopped on an IOException.
			System.out.println(sTraceLogFile+"处理完成，日志文件没有加密内容.");
			return true;
		}

		FileWriter writer = null;
		BufferedWriter out = null;

		try {
			File resultFile = new File(sReultFile);
			if (!resultFile.exists()) {
				resultFile.createNewFile();
			}

			// FileWriter without append overwrites any existing result file. Every line has been
			// rejoined with \r\n.
			writer = new FileWriter(resultFile.getAbsoluteFile());
			out = new BufferedWriter(writer);
			out.write(sbFileContent.toString());
			out.flush();

			System.out.println("[OK] 日志解密完成，明文日志保存在：" + sReultFile);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null)
				out.close();
			if (writer != null)
				writer.close();
		}
		
		return true;
	}

	public static void main(String[] args) throws Exception {
		LogEncrypt.decryptLogFile();
	}
}
