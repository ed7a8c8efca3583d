/*
 * Downloads a file named in a request XML string into a local save folder and returns a result XML
 * string, or, for the web variant, a boolean. downloadFileFromB2BServer fetches the whole file in
 * one native WlptComm.downloadFile call. downloadFileFromWlptMon and downloadFileFromB2CServer
 * first ask the server for the file size through WlptComm.sendRequest, split that size into blocks
 * and request each block by offset. They then compare the local file length with the announced
 * size. All three server methods reject names that resolve outside the folder through
 * isInsideFolder, clear any existing file, and build their reply through processResponse.
 */
package com.symetor.wlpt.util;

import com.symetor.wlpt.httpcomm.MyHostnameVerifier;
import com.symetor.wlpt.jni.WlptComm;
import com.zalneno.extension.util.CustomerConfigXML;
import com.zalneno.extension.util.ReturnCode;
import com.zalneno.extension.util.TimeUti;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;

public class DownloadFile {
	
	/**
	 * Only downloadFileFromWeb uses this logger, for caught exceptions; the other methods log
	 * progress and errors through log.
	 */
	private static Log trace = LogFactory.getLog("trace");
	private static Logger log = Logger.getLogger(DownloadFile.class.getName());
	
	/**
	 * Reads TX_CODE and SOURCE from the request and appends the request XML unencoded as txXml. It
	 * asks the native layer for the whole file with offset 0 and length -1. It passes true as the
	 * size match, so only the server's return code decides the result.
	 */
	public static String downloadFileFromB2BServer(String sRequest,String sSavePath) throws Exception{
		String sTxcode = StringUti.getElement(sRequest, "TX_CODE");
		String sFileName = StringUti.getElement(sRequest, "SOURCE");
		// Backslashes are turned into forward slashes before the check, so a SOURCE such as
		// "..\\a.txt" is resolved like "../a.txt" and rejected with Err1007 when it leaves
		// sSavePath.
		if(!isInsideFolder(sSavePath, new File((sSavePath+"\\"+sFileName).replaceAll("\\\\", "/")))){
			String tempStr = StringUti.errMsg(sRequest,"Err1007","下载文件名称不合法");
			tempStr = ReturnCode.changeReturnCode(tempStr);
			return tempStr;
		}
		
		String strSaveFile=sSavePath+"\\"+sFileName;
		strSaveFile=strSaveFile.replaceAll("\\\\", "/");
		File fDownFile = new File(strSaveFile);
		// The download must start with nothing at the target path; if an existing file cannot be
		// deleted, an error is returned instead of touching it.
		if(fDownFile.exists() && !fDownFile.delete()){
			String tempStr = StringUti.errMsg(sRequest,"Err1007","待下载文件已存在，请删除后重新下载");
			tempStr = ReturnCode.changeReturnCode(tempStr);
			return tempStr;
		}
		
		
		String strDownloadUrl = ServerUrl.getDownloadFileUrl(sTxcode);
		strDownloadUrl = strDownloadUrl + "?txXml=" + sRequest;
		strDownloadUrl +="&tmp=12345";
		// Both the URL and the target path go to the native call as GB18030 bytes with their byte
		// lengths passed explicitly.
		byte [] bDownloadUrl=strDownloadUrl.getBytes("GB18030");
		byte [] bFileName=strSaveFile.getBytes("GB18030");
		byte [] bDownloadresp = WlptComm.downloadFile(bDownloadUrl,bDownloadUrl.length,bFileName,bFileName.length,0,-1);
		String strResp = new String(bDownloadresp,"GB18030");
		return processResponse(sRequest,strResp,true);
		
		}
	

	/**
	 * Two requests are made: a size query to the BigDownloadFileSize URL, then ranged block
	 * requests to the BigDownloadFile URL. The same fDownFile is used for the folder check, the
	 * deletion and the final length comparison.
	 */
	public static String downloadFileFromWlptMon(String sRequest,String sSavePath) throws Exception{
		String filePath = StringUti.getElement(sRequest, "FILEPATH");
		String local_remote = StringUti.getElement(sRequest, "LOCAL_REMOTE");
		String sFileName = StringUti.getElement(sRequest, "SOURCE");
		String tx_code = StringUti.getElement(sRequest, "TX_CODE");
		String CUST_ID = GlobalConfigInfo.getCustId();
		String strSaveFile=sSavePath+"\\"+sFileName;
		strSaveFile=strSaveFile.replaceAll("\\\\", "/");
		File fDownFile = new File(strSaveFile);
		if(!isInsideFolder(sSavePath, fDownFile)){
			String tempStr = StringUti.errMsg(sRequest,"Err1007","下载文件名称不合法");
			tempStr = ReturnCode.changeReturnCode(tempStr);
			return tempStr;
		}
		if(fDownFile.exists() && !fDownFile.delete()){
			String tempStr = StringUti.errMsg(sRequest,"Err1007","待下载文件已存在，请删除后重新下载");
			tempStr = ReturnCode.changeReturnCode(tempStr);
			return tempStr;
		}
		
		String sGetDownloadFileSizeUrl = ServerUrl.getBigDownloadFileSizeUrl(tx_code);
		String strQuerySizeUrl = sGetDownloadFileSizeUrl + "?";
		log.info("获取文件大小地址:"+sGetDownloadFileSizeUrl);
		strQuerySizeUrl += "filePath=" + filePath;
		strQuerySizeUrl += "&local_remote=" + local_remote;
		// Only source is URL-encoded; filePath, local_remote and CUST_ID are inserted as they are.
		// In this query CUST_ID still contains any '#' characters, which are replaced only for the
		// download URL below.
		strQuerySizeUrl += "&source=" + URLEncoder.encode(sFileName,"GB18030");
		strQuerySizeUrl += "&CUST_ID=" + CUST_ID;
		
		byte[] reqFileSzieBytes = strQuerySizeUrl.getBytes("GB18030");
		byte bFileSizeRet[] = null;
		bFileSizeRet= WlptComm.sendRequest(reqFileSzieBytes,reqFileSzieBytes.length,1);
		
		String strResult = new String(bFileSizeRet,"GB18030");
		strResult = strResult.trim();
		// 统计返回内容中数字和负号的个数
		int ncharCount = 0;
		for(int j=0;j<bFileSizeRet.length;j++)
		   if((bFileSizeRet[j]>='0'&&bFileSizeRet[j]<='9')|| bFileSizeRet[j]=='-')
		     ncharCount++;
		

		// More than 10 counted characters, or none, is rejected. A 10-digit value above
		// Integer.MAX_VALUE passes this check but fails in parseInt below with the same Err1004.
		if(ncharCount>10||ncharCount<=0)
		{

			log.info("解析文件大小出错"+strResult);
			String tempStr =  StringUti.errMsg(sRequest,"Err1004","解析下载文件大小出错");
			tempStr=ReturnCode.changeReturnCode(tempStr);
				return tempStr;
			
		}
		strResult= strResult.substring(0, ncharCount);
		int fileSize = 0;
		try{
			fileSize = Integer.parseInt(strResult);
			log.info("将要下载文件大小:"+fileSize);
		}catch(NumberFormatException e){
			
			log.error("解析下载文件大小出错:", e);
			String tempStr =  StringUti.errMsg(sRequest,"Err1004","解析下载文件大小出错");
			tempStr=ReturnCode.changeReturnCode(tempStr);
			return tempStr;
		}
		// Zero means the server reported no file, so nothing is downloaded.
		if(fileSize==0){
			String tempStr =  StringUti.errMsg(sRequest,"Err1007","下载异常或文件不存在，请稍后再试");
			tempStr=ReturnCode.changeReturnCode(tempStr);
			return tempStr;
		}
		CUST_ID = CUST_ID.replaceAll("#", "_");		

		String sDwonloadFileUrl = ServerUrl.getBigDownloadFileUrl(tx_code);
		String consoleUrl = sDwonloadFileUrl + "?";
		log.info("获取文件大小地址:"+sDwonloadFileUrl);
		consoleUrl += "filePath=" + filePath;
		consoleUrl += "&local_remote=" + local_remote;
		consoleUrl += "&source=" + URLEncoder.encode(sFileName,"GB18030");
		consoleUrl += "&CUST_ID=" + CUST_ID;
		

		CustomerConfigXML ccx = CustomerConfigXML.getInstance();//加载配置类的实例
		
		// DOWNLOAD_UNIT_SIZE is read in KB. A missing or non-numeric value falls back to 1 MB.
		int defaultBlockSize = 1024 * 1024;
		int blockSize = 1024 * 1024;
		
		try {
			blockSize = Integer.parseInt(ccx.getCustomerNodeText("DOWNLOAD_UNIT_SIZE")) * 1024;
		} catch (Exception e) {
			blockSize = defaultBlockSize;
		}
		log.info("[DOWNLOAD_UNIT_SIZE]下载文件快大小:"+(blockSize/1024)+"K");
		// This is a ceiling division. For example, fileSize 2,500,000 with blockSize 1,048,576
		// gives 2 full blocks plus a remainder of 402,848, so downloadTime is 3 and the last block
		// asks for 402,848 bytes.
		int downloadTime = fileSize / blockSize;
		int lastBlockSize = blockSize;
		if((fileSize % blockSize) != 0){
			downloadTime++;
			lastBlockSize = fileSize % blockSize;
		}
		
		
		String begintime;
		begintime = TimeUti.getCurTime();
		int requestCount =  blockSize;
		byte [] bDownloadresp = null;
		String strResp = null;
		int ntrytimes = 0;
		// Each pass sends rangeStart = jj * blockSize and the byte count in the URL, and passes
		// the same offset and count to WlptComm.downloadFile along with the save path.
		for(int jj = 0; jj < downloadTime; jj++){
		if(jj ==  (downloadTime - 1)){
				requestCount = lastBlockSize;
			}
		String strDownloadUrl = consoleUrl
			+ "&rangeStart=" + Integer.toString(jj * blockSize)
			+ "&blockSize=" + Integer.toString(requestCount);

			
			 byte [] bDownloadUrl=strDownloadUrl.getBytes("GB18030");
			 byte [] bFileName=strSaveFile.getBytes("GB18030");
			 bDownloadresp = WlptComm.downloadFile(bDownloadUrl,bDownloadUrl.length,bFileName,bFileName.length,jj * blockSize,requestCount);
		
			 strResp = new String(bDownloadresp,"GB18030");
			
			 // Success is detected by the literal return-code substring. A failure containing
			 // "(12152)" repeats the same block by stepping jj back. Because of the pre-increment,
			 // a block gets at most 4 retries (5 attempts) before the loop stops. The counter
			 // resets after each successful block. Any other failure stops at once, and strResp
			 // keeps the last response for processResponse.
			 if(strResp.indexOf("<RETURN_CODE>000000</RETURN_CODE>")<0)
			 {
				 // 出现(12152)错误时重试当前分片
				 if(++ntrytimes<5 &&(strResp.indexOf("(12152)")>-1))
					{
					jj--;
					continue;
				}
				 log.info("下载文件分片错误:"+strResp);
				 break;
			}else ntrytimes = 0;
		}
		
		String endtime = TimeUti.getCurTime();
		log.info("下载耗时:"+TimeUti.getTimeinMill(begintime, endtime));
		log.info("下载文件大小："+String.valueOf(fDownFile.length()));
		
		// The download counts as complete only if a regular file exists whose length equals the
		// size announced by the server.
		boolean bFileSizeMatch = false;
		if(fDownFile.exists() && fDownFile.isFile() && fDownFile.length() == fileSize){
			bFileSizeMatch = true;
		}
		
		return processResponse(sRequest, strResp, bFileSizeMatch);
	}


	/**
	 * Unlike the Mon variant, the size query and the block requests use the same URL. They differ
	 * by flag=0 versus flag=1, and both carry download_date and the raw request XML as txXml.
	 */
	public static String downloadFileFromB2CServer(String sRequest,String sSavePath) throws Exception{
		String filePath = StringUti.getElement(sRequest,"FILEPATH");
		String local_remote = StringUti.getElement(sRequest,"LOCAL_REMOTE");
		String sFileName = StringUti.getElement(sRequest,"SOURCE");
		String tx_code = StringUti.getElement(sRequest,"TX_CODE");
		String download_date = StringUti.getElement(sRequest,"DOWNLOAD_DATE");
		String CUST_ID = GlobalConfigInfo.getCustId();
		if(!isInsideFolder(sSavePath, new File((sSavePath+"\\"+sFileName).replaceAll("\\\\", "/")))){
			String tempStr = StringUti.errMsg(sRequest,"Err1007","下载文件名称不合法");
			tempStr = ReturnCode.changeReturnCode(tempStr);
			return tempStr;
		}
		String strSaveFile=sSavePath+"\\"+sFileName;
		
		strSaveFile=strSaveFile.replaceAll("\\\\", "/");
		
		File fDownFile = new File(strSaveFile);
		if(fDownFile.exists() && !fDownFile.delete()){
			String tempStr = StringUti.errMsg(sRequest,"Err1007","待下载文件已存在，请删除后重新下载");
			tempStr = ReturnCode.changeReturnCode(tempStr);
			return tempStr;
		}
		
		String sDownloadUrl = ServerUrl.getBigDownloadFileUrl(tx_code);
		
		log.info("下载地址:"+sDownloadUrl);	
		String strQuerySizeUrl = sDownloadUrl + "?";
		strQuerySizeUrl += "filePath=" + filePath;
		strQuerySizeUrl += "&local_remote=" + local_remote;
		strQuerySizeUrl += "&source=" + URLEncoder.encode(sFileName,"GB18030");
		strQuerySizeUrl += "&CUST_ID=" + CUST_ID;
		strQuerySizeUrl += "&download_date=" + download_date;
		strQuerySizeUrl += "&flag=0";
		strQuerySizeUrl += "&txXml=" + sRequest;
		
		byte[] reqFileSzieBytes = strQuerySizeUrl.getBytes("GB18030");
		byte bFileSizeRet[] = null;
		bFileSizeRet= WlptComm.sendRequest(reqFileSzieBytes,reqFileSzieBytes.length,1);
		
		String strResult = new String(bFileSizeRet,"GB18030");
		strResult = strResult.trim();
		// Here the raw response, whitespace included, must be 1 to 10 bytes long before any digits
		// are counted.
		if(bFileSizeRet.length>10||bFileSizeRet.length<=0){
			log.info("解析文件大小出错"+strResult);
			String tempStr =  StringUti.errMsg(sRequest,"Err1004","解析下载文件大小出错");
			tempStr=ReturnCode.changeReturnCode(tempStr);
			return tempStr;
		}
		int ncharCount = 0;
		for(int j=0;j<bFileSizeRet.length;j++)
		if((bFileSizeRet[j]>='0'&&bFileSizeRet[j]<='9')|| bFileSizeRet[j]=='-')
			ncharCount++;
		
		strResult= strResult.substring(0, ncharCount);
		int fileSize = 0;
		try{
			fileSize = Integer.parseInt(strResult);
			log.info("将要下载文件大小:"+fileSize);
			}catch(NumberFormatException e){
			log.error(e.getMessage());
			fileSize=1024;
			String tempStr =  StringUti.errMsg(sRequest,"Err1004","解析下载文件大小出错");
			tempStr=ReturnCode.changeReturnCode(tempStr);
			return tempStr;
		}
		// Non-positive sizes are server error codes: 0, -1, -2 and -3 each get their own message,
		// and any other negative value gets an empty message.
		if(fileSize<=0){
			String sErrMsg = "";
			if(fileSize==0){
				sErrMsg = "下载异常或文件不存在，请稍后再试";
			}else if(fileSize==-1){
				sErrMsg = "校验客户信息出错";
			}else if(fileSize==-2){
				sErrMsg = "下载失败";
			}else if(fileSize==-3){
				sErrMsg = "文件不存在";
			}
			String tempStr =  StringUti.errMsg(sRequest,"Err1007",sErrMsg);
			tempStr=ReturnCode.changeReturnCode(tempStr);
			return tempStr;
		}
	
		CUST_ID = CUST_ID.replaceAll("#", "_");
		String consoleUrl = sDownloadUrl;
		consoleUrl += "?filePath=" + filePath;
		consoleUrl += "&local_remote=" + local_remote;
		consoleUrl += "&source=" + URLEncoder.encode(sFileName,"GB18030");
		consoleUrl += "&CUST_ID=" + CUST_ID;
		consoleUrl += "&flag=1";
		consoleUrl += "&download_date=" + download_date;
		consoleUrl += "&txXml=" + sRequest;
		
		//IS_NEW_CUST区分新老客户
		String IS_NEW_CUST = GlobalConfigInfo.getIsNewCust();
		
		// IS_NEW_CUST must be exactly "TRUE". The default block is 1 KB, or 100 KB for new
		// customers. A valid DOWNLOAD_UNIT_SIZE overrides either default, and a failure to read it
		// restores the default for the customer type.
		int blockSize = 1024;
		if("TRUE".equals(IS_NEW_CUST)){//当是新客户
			blockSize = 100*1024;
		}
			CustomerConfigXML ccx = CustomerConfigXML.getInstance();//加载配置类的实例
			try {
				blockSize = Integer.parseInt(ccx.getCustomerNodeText("DOWNLOAD_UNIT_SIZE")) * 1024;
			} catch (Exception e) {
				blockSize = 1024;
				if("TRUE".equals(IS_NEW_CUST)){
					blockSize = 100*1024;
				}
			}
		
		int downloadTime = fileSize / blockSize;
		int lastBlockSize = blockSize;
		if((fileSize % blockSize) != 0){
			downloadTime++;
			lastBlockSize = fileSize % blockSize;
		}
		
		String begintime;
		begintime = TimeUti.getCurTime();
		int requestCount =  blockSize;
		byte [] bDownloadresp = null;
		String strResp = null;
		int ntrytimes = 0;
		for(int i = 0; i < downloadTime; i++){
			if(i ==  (downloadTime - 1)){
				requestCount = lastBlockSize;
			}
			String strDownloadUrl = consoleUrl
			+ "&rangeStart=" + Integer.toString(i * blockSize);
			// The URL's blockSize parameter always carries the full block size, even for the last
			// block, while the native call receives the shortened requestCount.
			if("TRUE".equals(IS_NEW_CUST)){//分片下载连接只有当新客户时加Block Size参数
				strDownloadUrl += "&blockSize=" + Integer.toString(blockSize);
			}
			byte [] bDownloadUrl=strDownloadUrl.getBytes("GB18030");
			byte [] bFileName=strSaveFile.getBytes("GB18030");
			bDownloadresp = WlptComm.downloadFile(bDownloadUrl,bDownloadUrl.length,bFileName,bFileName.length,i*blockSize,requestCount);
			strResp = new String(bDownloadresp,"GB18030");
			if(strResp.indexOf("<RETURN_CODE>000000</RETURN_CODE>")<0)
			{
				// 出现(12152)错误时重试当前分片
				if(strResp.indexOf("(12152)")>-1){
					// The same 12152 retry rule applies as in the Mon variant: up to 4 retries per
					// block, and a counter that resets after a success.
					i=i-1;
					if(++ntrytimes<5) continue;					
				}

				log.info("下载文件分片错误:"+strResp);
				break;
			}else ntrytimes = 0;
		}

		String endtime = TimeUti.getCurTime();
		log.info("下载耗时:"+TimeUti.getTimeinMill(begintime, endtime));
		log.info("下载文件大小："+String.valueOf(fDownFile.length()));
		boolean bFileSizeMatch = false;
		if(fDownFile.exists() && fDownFile.isFile() && fDownFile.length() == fileSize){
			bFileSizeMatch = true;
		}
		return processResponse(sRequest, strResp, bFileSizeMatch);
	}
	
	/**
	 * Returns true when the canonical form of file lies under the canonical folder.
	 * Canonicalization resolves "." and "..", so "save/../x" is compared as a sibling of save. Any
	 * IOException from canonicalization propagates to the caller.
	 */
	private static boolean isInsideFolder(String sFolder, File file) throws IOException{
		String basePath = new File((sFolder + "/").replaceAll("\\\\", "/")).getCanonicalPath();
		// Canonical paths drop the trailing separator, so it is added back. This keeps a folder
		// "/data/save" from matching "/data/save2/a.txt".
		if(!basePath.endsWith(File.separator)){
			basePath += File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	/**
	 * Starts from a success template and copies REQUEST_SN, CUST_ID and TX_CODE from the request.
	 * A response without the success code passes its own RETURN_CODE and RETURN_MSG through. Only
	 * when the server reported success is the size check applied, giving WLPT_Err1008 on mismatch.
	 * sResponse must not be null.
	 */
	private static String processResponse(String sRequest,String sResponse,boolean bFileSizeMatch){
		String tmpResp = "<?xml version=\"1.0\" encoding=\"GB18030\"?><TX><REQUEST_SN></REQUEST_SN><CUST_ID></CUST_ID>"
		 + "<TX_CODE></TX_CODE><RETURN_CODE>000000</RETURN_CODE><RETURN_MSG>下载文件成功</RETURN_MSG>" + "<LANGUAGE>CN</LANGUAGE></TX>";
		tmpResp = StringUti.setElement(tmpResp, "REQUEST_SN", StringUti.getElement(sRequest, "REQUEST_SN"));
		tmpResp = StringUti.setElement(tmpResp, "CUST_ID", StringUti.getElement(sRequest, "CUST_ID"));
		tmpResp = StringUti.setElement(tmpResp, "TX_CODE", StringUti.getElement(sRequest, "TX_CODE"));
		if(sResponse.indexOf("<RETURN_CODE>000000</RETURN_CODE>")==-1)
		{

			tmpResp = StringUti.setElement(tmpResp, "RETURN_CODE", StringUti.getElement(sResponse, "RETURN_CODE"));
			tmpResp = StringUti.setElement(tmpResp, "RETURN_MSG", StringUti.getElement(sResponse, "RETURN_MSG"));


		}else if(!bFileSizeMatch){
			tmpResp = StringUti.setElement(tmpResp, "RETURN_CODE", "WLPT_Err1008");
			tmpResp = StringUti.setElement(tmpResp, "RETURN_MSG", "下载文件失败，请重新再试。(下载文件大小不符)");
		}
		return tmpResp;
	}
	/**
	 * Fetches sUrl/sFileName over HTTP or HTTPS into sDownlaodPath/sFileName. Returns true only
	 * after a 200 response has been copied to end of stream. Any exception is logged through trace
	 * and yields false. The output file is opened before connecting, so a failed request leaves an
	 * empty file behind.
	 */
	public static boolean downloadFileFromWeb(String sUrl, String sFileName, String sDownlaodPath){
		boolean bResult = false;
		InputStream in = null;
	    FileOutputStream out = null;
		try{
			//建立文件
			String sRealFileName = sDownlaodPath +"/"+ sFileName;
			File file = new File(sRealFileName);  
			if(!isInsideFolder(sDownlaodPath, file)){
				return bResult;
			}
			if(file.exists()){
				file.delete();
				file.createNewFile();
			}
			
			out = new FileOutputStream(file);
			
			String urlNameString = sUrl +"/"+ sFileName;  
			URL realUrl = new URL(urlNameString);  
		     
		    // Initialising TLS with null key and trust managers makes JSSE use the platform
		    // defaults. Host name checking for HTTPS is delegated to MyHostnameVerifier.
		    SSLContext sslContext = SSLContext.getInstance("TLS");
		    sslContext.init(null, null,new SecureRandom());
		    HttpURLConnection connection = (HttpURLConnection) realUrl  
		            .openConnection();  
		    if (connection instanceof HttpsURLConnection) {
		        ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext  
		                .getSocketFactory());
		        ((HttpsURLConnection) connection).setHostnameVerifier(new MyHostnameVerifier());  
		    }
			// 建立实际的连接
			connection.setRequestProperty("accept", "*/*");
			connection.setRequestProperty("connection", "Keep-Alive");
			connection.setRequestProperty("user-agent",
					"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
			connection.connect();
			
			// Any status other than 200 leaves bResult false and the body unread.
			if(connection.getResponseCode() == 200){
				// 读取响应内容并写入文件
				in = connection.getInputStream();
				byte[] buffer = new byte[4096];   
				int nCount = 0;   
				// Copies in 4 KB chunks until read returns -1, writing only the nCount bytes
				// actually read.
				while ((nCount = in.read(buffer)) != -1) {
					out.write(buffer, 0, nCount);
				}
				bResult = true;
			}
		} catch (Exception e) {
			trace.error(e);
		}finally{//使用finally块来关闭输入流
			// Streams are closed whether or not the download succeeded; errors while closing are
			// logged and do not change the returned result.
			try {
				if (in != null) {
					in.close();
				}
				if(out != null){
					out.close();
				}
			} catch (Exception e2) {
				trace.error(e2);
			}			
		}
		
		return bResult;
	}
}
