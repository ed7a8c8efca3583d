/*
 * Zips a local file named in a GB18030 request XML, builds an upload URL that carries the customer
 * type, file names, sizes and the whole request as query parameters, and passes that URL and the
 * zip path to the native WlptComm.uploadFile call. The native response goes through
 * ReturnCode.changeReturnCode and is returned as GB18030 bytes. If the source or the zipped file
 * is missing, a locally built error XML goes through the same conversion instead. The temporary
 * zip is deleted after the native call returns.
 */
package com.symetor.wlpt.util;

import com.symetor.wlpt.jni.WlptComm;
import com.zalneno.adapter.httpsadapter.WebBrowserHttpsAdapter;
import com.zalneno.extension.util.CustomerConfigXML;
import com.zalneno.extension.util.ReturnCode;
import com.zalneno.extension.util.ZipUploadFile;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;

public class UploadFile {

	private static Logger log = Logger.getLogger(UploadFile.class.getName());

	private static Log trace = LogFactory.getLog("trace");
	/**
	 * 上传文件到服务器
	 * 
	 * @param request
	 */
	public static byte[] uploadFileToServer(byte[] request) throws IOException {
		// The request is decoded as GB18030; TX_CODE selects the base upload URL and SEND_FILE
		// gives the local file path.
		String requestString = new String(request, "GB18030");

		String tx_code = StringUti.getElement(requestString, "TX_CODE");
		CustomerConfigXML ccx = CustomerConfigXML.getInstance();
		// 得到上传文件的地址
		String strUrl = ServerUrl.getUploadFileUrl(tx_code);
		log.info("文件上传地址：" + strUrl);
		String CUSTOMER_TYPE = ccx
				.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[17]);
		// Only the exact text "VIP" gives custType=VIP; anything else, null included, gives
		// COMMON. The "?" here opens the query string that every later parameter extends with "&".
		if ("VIP".equals(CUSTOMER_TYPE)) {
			strUrl += "?custType=VIP";
		} else {
			strUrl += "?custType=COMMON";
		}
		String SEND_FILE = StringUti.getElement(requestString, "SEND_FILE");
		// The zip sits beside the source with ".zip" appended, e.g. /data/a.txt becomes
		// /data/a.txt.zip.
		String ZIP_FILE = SEND_FILE + ".zip";
		File fSource = new File(SEND_FILE);
		// Checked before zipping, so a missing source ends in an error XML rather than at the zip
		// step.
		if (!fSource.exists()) {
			log.info("要上传的文件：" + SEND_FILE + "不存在");
			String strReturn = "<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"yes\" ?><TX><REQUEST_SN></REQUEST_SN>"
					+ "<RETURN_CODE>Err1010</RETURN_CODE>"
					+ "<RETURN_MSG> 要上传的文件不存在" + SEND_FILE + "</RETURN_MSG></TX>";

			strReturn = ReturnCode.changeReturnCode(strReturn);
			return strReturn.getBytes("GB18030");
		}
		ZipUploadFile.zipOneFile(SEND_FILE, ZIP_FILE);
		strUrl += "&ZIP_FILE=" + URLEncoder.encode(ZIP_FILE, "GB18030");
		// The current time in milliseconds makes the URL differ on each call.
		strUrl += "&currTime=" + System.currentTimeMillis();
		// A forward slash is searched for first, a backslash only if none is found; with neither,
		// filePos stays -1 and substring starts at 0, so "a.txt" stays whole while "C:\dir\a.txt"
		// gives "a.txt".
		int filePos = SEND_FILE.lastIndexOf("/");
		if (filePos == -1) {
			filePos = SEND_FILE.lastIndexOf("\\");
		}
		String FileName = SEND_FILE.substring(filePos + 1, SEND_FILE.length());
		strUrl += "&uploadfilename=" + URLEncoder.encode(FileName, "GB18030");
		String strTxXml = new String(request, "GB18030");
		// The entire original request XML travels URL-encoded in txXml.
		strUrl += "&txXml=" + URLEncoder.encode(strTxXml, "GB18030");

		File fZip = new File(ZIP_FILE);
		if (!fZip.exists()) {
			log.info("压缩后的文件不存在" + ZIP_FILE);
			String strReturn = "<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"yes\" ?><TX><REQUEST_SN></REQUEST_SN>"
					+ "<RETURN_CODE>Err1010</RETURN_CODE>"
					+ "<RETURN_MSG> Err要上传的文件不存在</RETURN_MSG></TX>";
			strReturn = ReturnCode.changeReturnCode(strReturn);
			return strReturn.getBytes("GB18030");
		}
		// Sizes are read only after both files are known to exist.
		long sourceSize = fSource.length();
		long zipSize = fZip.length();
		strUrl += "&uploadfilesize=" + Long.toString(sourceSize);

		strUrl += "&uploadzipfilesize=" + Long.toString(zipSize);
		strUrl += "&errcode12=" + WebBrowserHttpsAdapter.ERR_CODE;
		byte[] buploadUrl = strUrl.getBytes("GB18030");
		byte[] bFileName = ZIP_FILE.getBytes("GB18030");
		// Both the URL and the zip path are passed as GB18030 byte arrays with explicit lengths.
		byte[] buploadResult = WlptComm.uploadFile(buploadUrl, buploadUrl.length, 
				bFileName, bFileName.length);
		String sResponse = new String(buploadResult, "GB18030");
		// The zip is removed only after the native call, which reads it from the ZIP_FILE path.
		File file = new File(ZIP_FILE);
		if (file.exists()) {
			file.delete();
		}
		return ReturnCode.changeReturnCode(sResponse).getBytes("GB18030");
	}
}
