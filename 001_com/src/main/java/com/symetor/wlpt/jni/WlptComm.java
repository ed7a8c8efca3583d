package com.symetor.wlpt.jni;

import com.symetor.wlpt.httpcomm.JavaComm;
import com.symetor.wlpt.util.GlobalConfigInfo;

public class WlptComm
{
	private static boolean isInitialed = false;
	private static CCBComm httpComm = null;
	private static CCBCommInet inetComm = null;
	private static String sCommType = "0";
	
	/**
	 * The Linux check comes after reading the config, so it always overrides the configured type.
	 */
	public static void init()
	{
		if( isInitialed == false )
		{
			sCommType = GlobalConfigInfo.getCommType();
			if( GlobalConfigInfo.isLinuxVersion() == true )
			{
				// On Linux no native object is created, so forcing type "2" keeps every call on
				// JavaComm; httpComm and inetComm stay null.
				sCommType = "2";
			}
			else
			{
				httpComm = new CCBComm();
				inetComm = new CCBCommInet();
			}
			isInitialed = true;
		}
	}

	/**
	 * 
	 * 发送请求报文
	 * @param requestByte 请求报文byte[]
	 * @param nRequestByteLen 请求报文byte[] 长度
	 * @param nSslType SLL类型， 0：没有SLL  1： 1-way SLL  2：2-way SLL
	 * @return 返回的报文
	 * @throws Exception 
	 */
	public static byte[] sendRequest(byte[] requestByte, int nRequestByteLen, int nSslType) throws Exception
	{
		// Every entry point calls init first so the native objects exist before dispatch.
		init();
		
		if ("1".equals(sCommType))
		{
			return inetComm.sendRequest(requestByte, nRequestByteLen, nSslType);
		}
		else if ("2".equals(sCommType))
		{
			return JavaComm.sendRequest(requestByte, nRequestByteLen, nSslType);
		}
		else
		{
			// Any type other than "1" or "2", a null from config included, goes to CCBComm.
			return httpComm.sendRequest(requestByte, nRequestByteLen, nSslType);
		}
	}
	
	/**
	 * 
	 * 上传文件
	 * 示例：uploadFile(_upload_file_info.getBytes(), _upload_file_info.length(), m_sPath.getBytes(), m_sPath.length());
	 * @param requestByte 请求报文byte[]
	 * @param nRequestByteLen 请求报文长度
	 * @param filenameByte 文件名byte[]
	 * @param nFlleNameByteLen  文件名长度
	 * @return  返回的报文
	 */
	public static byte[] uploadFile(byte[] requestByte, int nRequestByteLen, byte[] filenameByte, int nFlleNameByteLen)
	{
		init();
		
		if ("1".equals(sCommType))
		{
			return inetComm.uploadFile(requestByte, nRequestByteLen, filenameByte, nFlleNameByteLen);
		}
		else if ("2".equals(sCommType))
		{
			return JavaComm.uploadFile(requestByte, nRequestByteLen, filenameByte, nFlleNameByteLen);
		}
		else
		{
			return httpComm.uploadFile(requestByte, nRequestByteLen, filenameByte, nFlleNameByteLen);
		}
	}
	
	/**
	 * 
	 * 下载文件
	 * @param requestByte 请求报文byte[]
	 * @param nRequestByteLen 请求报文byte[] 长度
	 * @param filenameByte 文件名byte[]
	 * @param nFlleNameByteLen  文件名长度
	 * @param nStartPos 起始位置
	 * @return  返回的报文
	 */
	public static byte[] downloadFile(byte[] requestByte, int nRequestByteLen, byte[] filenameByte, int nFlleNameByteLen, 
			int nStartPos, int nDownloadSize)
	{
		init();
		
		if ("1".equals(sCommType))
		{
			// The native Inet call takes no size, so nDownloadSize is dropped on this path only.
			return inetComm.downloadFile(requestByte, nRequestByteLen, filenameByte, nFlleNameByteLen, nStartPos);
		}
		else if ("2".equals(sCommType))
		{
			return JavaComm.downloadFile(requestByte, nRequestByteLen, filenameByte, nFlleNameByteLen, nStartPos, nDownloadSize);
		}
		else
		{
			return httpComm.downloadFile(requestByte, nRequestByteLen, filenameByte, nFlleNameByteLen, nStartPos, nDownloadSize);
		}
	}
	
	//获取延期时间
	public static byte[] getInvalidDate()
	{
		init();
		
		if ("1".equals(sCommType))
		{
			return inetComm.getInvalidDate();
		}
		else if ("2".equals(sCommType))
		{
			return JavaComm.getInvalidDate();
		}
		else
		{
			return httpComm.getInvalidDate();
		}
	}
	
}
