/*
 * Resends split file pieces still marked unUpload in ../download/uploadfile.xml, running as a
 * thread. run() picks an upload URL from the customer configuration and the request's TX_CODE,
 * then for each file element sends every pending record through WlptComm.uploadFile with the
 * request and file details as URL parameters. Server replies drive the XML: a piece success marks
 * the record Upload and rewrites the file at once, and either completion code deletes piece files
 * and record elements and stamps the element UploadSuccess. The XML is also rewritten after each
 * file element.
 */
package com.zalneno.extension.util;

import com.symetor.wlpt.jni.WlptComm;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class SendLeftFile extends Thread{
	/**
	 * Raw request XML; run() decodes it with the platform default charset for the TX_CODE lookup
	 * and appends it to each upload URL as the txXml parameter.
	 */
	byte[] request;
	long timeout;

	public SendLeftFile(byte[] request,long timeout){
		this.request = request;
		this.timeout = timeout;
	}

public void run() {
	try {
		
		String response="";
		String consoleUrl = null;
		
		CustomerConfigXML ccx = CustomerConfigXML.getInstance();
		String cid = ccx.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[0]);
		// '#' in the customer id becomes '_' before it goes into the URL as CUST_ID.
		String	CUST_ID = cid.replaceAll("#", "_");
		String UPLOAD_URL = ccx.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[22]);
		final String P1_BIG_UPLOAD_URL=ccx.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[41]);
		final String P1_TXCODE=ccx.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[36]);
		final String IS_NEW_CUST=ccx.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[43]);
		final String NEC_BIG_UPLOAD_URL=ccx.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[48]);
		
		//解析请求xml，取出tx_code；
		String reqStr = new String(request);
        if(reqStr.indexOf("<TX_CODE>")>-1 && reqStr.indexOf("</TX_CODE>")>-1)
        {
        	String tx_code=reqStr.substring(reqStr.indexOf("<TX_CODE>")+"<TX_CODE>".length(), reqStr.indexOf("</TX_CODE>"));
        	
        	//根据是否大客户以及交易类型决定上传路径；
        	if("TRUE".equals(IS_NEW_CUST)){
        		// This is a substring test on the configured code list, so the request code only
        		// has to appear somewhere in it; without TX_CODE tags, or when IS_NEW_CUST is not
        		// "TRUE", the configured UPLOAD_URL stays.
        		if(P1_TXCODE.indexOf(tx_code)>-1)
        		{
        			UPLOAD_URL=P1_BIG_UPLOAD_URL;
        		}
        		else 
        		{
        			UPLOAD_URL=NEC_BIG_UPLOAD_URL;
        		}
        	}
        }
        
        // Every later parameter is appended with "&", relying on this "?" to start the query.
        UPLOAD_URL=UPLOAD_URL+"?custType=VIP";
		String consoleUrlP = UPLOAD_URL;

		XMLBuilder xml = null;
		xml = new XMLBuilder(new File("../download/uploadfile.xml")); 
		
	    Element root =xml.getRootElement();
		Document doc =xml.getDocment();
        List children = root.getChildren();

		for (int i = 0; i < children.size(); i++) {
			Element  element = (Element) children.get(i);
			
			//xml遍历
			List list = element.getChildren();
			int len = list.size();
			// arraySeparateFile and arrayRecord collect only pieces uploaded in this run, while
			// the last... arrays, filled in the first loop, list every record of the element; all
			// are indexed by child position.
			String[] arraySeparateFile = new String[len];
			String[] arrayRecord = new String[len];
			String[] lastarraySeparateFile = new String[len];
			String[] lastarrayRecord = new String[len];
			String fileName = element.getAttributeValue("fileName");
			String request_sn = element.getAttributeValue("REQUEST_SN");
			String blockNum = element.getAttributeValue("BLOCKNUM");
			String local_remote = element.getAttributeValue("LOCAL_REMOTE");
			int lenUnupload = 0;
			
			
				for (int j = 0; j < list.size(); j++) {
					Element record = (Element) list.get(j);
					lastarraySeparateFile[j] = record.getValue();
					lastarrayRecord[j] = Integer.toString(j+1);
					// Every record must carry a statue attribute, otherwise equals on null throws
					// and ends the whole run.
					if(record.getAttributeValue("statue").equals("unUpload")) {
						lenUnupload++;
					}
						
				}	
			     len = lenUnupload;
				 int uploadedCount=0;
				 int unuploadedTotal = 0;
				 
				 for (int j = 0; j < list.size(); j++) {
						Element record = (Element) list.get(j);
						if(record.getAttributeValue("statue").equals("unUpload")) {
							unuploadedTotal++;
						}
				 }
				 for (int j = 0; j < list.size(); j++) {
					 Element record = (Element) list.get(j);
					 if(record.getAttributeValue("statue").equals("unUpload")) {
							String ZIP_FILE=null;
						
						ZIP_FILE= record.getValue();
						consoleUrl=consoleUrlP;
						File fSource = new File(ZIP_FILE);
						long pieceSize = 0;
						if(fSource.exists()){
							pieceSize = fSource.length();
						}
						
                	    consoleUrl=consoleUrl+"&txXml="+new String(request);
						consoleUrl=consoleUrl+"&uploadfilename="+URLEncoder.encode(fileName, "GB18030");
						consoleUrl=consoleUrl+"&uploadfilesize="+0;//拆分的文件为0
						consoleUrl=consoleUrl+"&uploadzipfilesize="+Long.toString(pieceSize);
						consoleUrl=consoleUrl+"&CUST_ID="+CUST_ID;
						consoleUrl=consoleUrl+"&realFileNameForUpload="+URLEncoder.encode(fileName, "GB18030");
						// fileNumLeft counts down from the pending total including the current
						// piece; with three pending pieces the values sent are 3, 2 and 1.
						consoleUrl=consoleUrl+"&fileNumLeft="+Integer.toString((unuploadedTotal-uploadedCount));
						consoleUrl=consoleUrl+"&request_sn="+request_sn;
						consoleUrl=consoleUrl+"&blockNum="+blockNum;
						consoleUrl=consoleUrl+"&local_remote="+local_remote;
					    uploadedCount++;    
					    
							byte[] buploadUrl = consoleUrl.getBytes("GB18030");
							byte[] bFileName = ZIP_FILE.getBytes("GB18030");
							byte[] buploadResult = WlptComm.uploadFile(buploadUrl, buploadUrl.length, bFileName, bFileName.length);
							response = new String(buploadResult);
							 
							// Removes "- " before tags so the marker and <a> searches below see
							// plain tags.
							response = response.replaceAll("- <", "<");
							//分片上传成功，标记该分片已上传
			               if(response.indexOf("uploadPieceSuccess") > -1){
			            	   len--;
			            	   arraySeparateFile[j] = record.getValue(); 
							   arrayRecord[j] = Integer.toString(j+1);
							   // Saving right after each piece keeps progress if a later piece
							   // fails, since a record marked Upload is not resent.
							   record.setAttribute("statue","Upload");
							    XMLOutputter out=new XMLOutputter();
							    try (FileOutputStream fos = new FileOutputStream("../download/uploadfile.xml")) {
							    	out.output(doc, fos);
							    }
			               }
			               	

							//上传完成，删除本次上传的拆分文件，并删除xml里对应的标签
							if(response.indexOf("12345678")>-1){
								//删除拆分文件
								for (int k = 0; k < arrayRecord.length; k++) {
									// This completion branch removes only pieces uploaded during
									// this run; record elements are removed by the name "record"
									// plus the 1-based child position.
									if(arraySeparateFile[k]!=null){
			            	       File f = new File(arraySeparateFile[k]);
				            	   f.delete();
									}
				               }
								//删除xml里对应的标签
								for (int k = 0; k < arrayRecord.length; k++){
									if(arrayRecord[k]!=null){
										xml.deleteElement(element,"record" + arrayRecord[k]);	           		
									}
					            	       
								} 
								//记录上传成功的时间以及上传成功的文件名
								 Date now = new Date(); 
							     SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
							     String dateString = formatter.format(now);
							     element.setAttribute("status","UploadSuccess");
							     element.setAttribute("successTime", dateString);
							     // 找到上传的文件名称 保存到xml文件中 具体格式为aaa<a>~</a>
							     if(response.indexOf("<a>")>-1&&response.indexOf("</a>")>-1){
							    	 int aForFile=response.indexOf("<a>")+3;
							    	 int alastForFile =response.indexOf("</a>");
							    	// SEND_FILE keeps the text between the first <a> and </a>,
							    	// e.g. "x.zip" from "<a>x.zip</a>".
							    	String fileHasUpload = response.substring(aForFile, alastForFile);
							    	element.setAttribute("SEND_FILE", fileHasUpload);
							     }
							}

							if(response.indexOf("87654321")>-1){
								//删除拆分文件
									for (int k = 0; k < lastarrayRecord.length; k++) {
				            	       // This completion branch removes every listed piece of the
				            	       // element, whether uploaded now or earlier, checking
				            	       // existence first.
				            	       File f = new File(lastarraySeparateFile[k]);
				            	       if(f.exists()) {
				            	      	f.delete();
				            	       }
					               }
								//删除xml里对应的标签
									for (int k = 0; k < lastarrayRecord.length; k++){
										if(lastarrayRecord[k]!=null){
											xml.deleteElement(element,"record" + lastarrayRecord[k]);	           		
										}	       
									} 
									//记录上传成功的时间以及上传成功的文件名
									 Date now = new Date(); 
								     SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
								     String dateString = formatter.format(now);
								     element.setAttribute("status","UploadSuccess");
								     element.setAttribute("successTime", dateString);
								     // 找到上传的文件名称 保存到xml文件中 具体格式为aaa<a>~</a>
								     if(response.indexOf("<a>")>-1&&response.indexOf("</a>")>-1){
								    	 int aForFile=response.indexOf("<a>")+3;
								    	 int alastForFile =response.indexOf("</a>");
								    	String fileHasUpload = response.substring(aForFile, alastForFile);
								    	element.setAttribute("SEND_FILE", fileHasUpload);
								     }
							}     
					 }
							    // After each file element the whole document is written back,
							    // including records and attributes changed above.
							    XMLOutputter out=new XMLOutputter();
							    try (FileOutputStream fos = new FileOutputStream("../download/uploadfile.xml")) {
							    	out.output(doc, fos);
							    }
				 }
			} 	
	} catch (Exception e) {
		// Any exception, including one while saving, ends the run for all remaining elements.
		e.printStackTrace();
	}
	}
}
