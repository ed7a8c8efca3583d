/*
 * Declares calls into the native CCBComm library, which the first constructed instance loads;
 * create an instance before any native call.
 */
package com.symetor.wlpt.jni;

public class CCBComm
{
	private static boolean isLoaded = false;

	public CCBComm()
	{
		if (isLoaded == false)
		{
			// If the library is not on java.library.path this throws UnsatisfiedLinkError, and
			// isLoaded stays false.
			System.loadLibrary("CCBComm");	
			isLoaded = true;	
		}		
	}
	
	public native byte[] sendRequest(byte[] requestByte, int nRequestByteLen, int nSslType);
	public native byte[] uploadFile(byte[] requestByte, int nRequestByteLen, byte[] filenameByte, int nFlleNameByteLen);
	public native byte[] downloadFile(byte[] requestByte, int nRequestByteLen, byte[] filenameByte, int nFlleNameByteLen, int nStartPos, int nDownloadSize);
	public native byte[] getInvalidDate();//获取延期时间
}
