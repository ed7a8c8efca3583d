/*
 * Uploads a file in pieces on a background thread, and the order of calls matters: separateZipFile
 * must run before start. separateZipFile takes the name after SEND_FILE= in the console URL, has a
 * Separator build the piece zips, and sets separateComplete. run does nothing unless that flag is
 * set. It walks the upload record XML and sends each piece whose statue attribute is unUpload
 * through WlptComm.uploadFile, using a query rebuilt from the base URL, and saves the record file
 * after each piece. Two marker strings in a response trigger cleanup of piece files and records.
 * The last response is then left in WebBrowserHttpsAdapter.uploadString.
 */
package com.zalneno.extension.util;

import com.symetor.wlpt.jni.WlptComm;
import com.zalneno.adapter.httpsadapter.WebBrowserHttpsAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class UploadZipSeparateFile extends Thread{
	/**
	 * Relative to the working directory; run reads it once at the start and writes the same
	 * document back after each pending piece and again at the end.
	 */
	public static String sBigUploadRecordFile = "../download/uploadfile.xml";	
	String SEND_FILE = null;
	String SEND_ZIP_FILE = "";
	boolean separateComplete = false;
	String consoleUrl;
	byte[] request;
	long timeout;
	public UploadZipSeparateFile(long timeout,String consoleUrl,byte[] request) {
		this.timeout = timeout;
		this.consoleUrl = consoleUrl;
		this.request = request;
	}
	/**
	 * SEND_FILE becomes everything after the first SEND_FILE=, found by indexOf plus its ten
	 * characters; e.g. ...&SEND_FILE=a.txt gives a.txt.
	 */
	public boolean separateZipFile(String consoleUrl) throws Exception{
		/**
		 * 获得要上传文件的名称
		 */
		SEND_FILE = consoleUrl.substring(consoleUrl.indexOf("SEND_FILE=")+10 );
		Separator separator = new Separator(request);
		SEND_ZIP_FILE = separator.generateSeparateZipfile(SEND_FILE);
		separateComplete = true;
		return separateComplete;
	}
	public void run(){
		try {
			// Without an earlier separateZipFile call the flag is false and the thread ends at
			// once.
			if(separateComplete){
			    String response = "";
				CustomerConfigXML customerConfig = CustomerConfigXML.getInstance();
				String customerId = customerConfig.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[0]);
				// Every # becomes _, so a customer id of P9090#01 is sent as P9090_01.
				String CUST_ID= customerId.replaceAll("#", "_");
				// consoleUrl is overwritten for each piece, so the original is kept here and
				// restored before every rebuild.
				String baseConsoleUrl = consoleUrl;
				XMLBuilder xml = null;
				xml=new XMLBuilder(new File(sBigUploadRecordFile));
				Element root = xml.getRootElement();
				Document doc = xml.getDocment();
				List children = root.getChildren();
				// Each child of the root describes one file, and its own children are the piece
				// records, read in document order.
				for (int i = 0; i < children.size(); i++) {
					Element element = (Element) children.get(i);
					List list = element.getChildren();
					int len = list.size();
					// All four arrays are indexed by piece position j. The first pair fills only
					// with pieces confirmed in this run, while the last* pair lists every piece
					// whatever its status.
					String[] arraySeparateFile = new String[len];
					String[] arrayRecord = new String[len];
					String[] lastarraySeparateFile = new String[len];
					String[] lastarrayRecord = new String[len];
					String fileName = element.getAttributeValue("fileName");
					String request_sn = element.getAttributeValue("REQUEST_SN");
					String blockNum = element.getAttributeValue("BLOCKNUM");
					String local_remote = element.getAttributeValue("LOCAL_REMOTE");
					int j = 0;
					int lenUnupload = 0;
					for (j = 0; j < list.size(); j++) {
						Element e = (Element) list.get(j);
						lastarraySeparateFile[j] = e.getValue();
						// Record numbers are 1-based, so the third child is referred to as
						// record3.
						lastarrayRecord[j] = (j+1)+"";
						if(e.getAttributeValue("statue").equals("unUpload"))
							lenUnupload++;
					}
					len=lenUnupload;
					j=0;
					int unUploadIndex=0;
					int unUploadCount=0;
					// unUploadCount ends equal to lenUnupload. It stays fixed as the total used
					// for fileNumLeft, while len counts down.
					for (j = 0; j < list.size(); j++) {
						Element e = (Element) list.get(j);
						if(e.getAttributeValue("statue").equals("unUpload"))
							unUploadCount++;
					}
					for (j = 0; j < list.size(); j++) {
						Element e = (Element) list.get(j);
						if (e.getAttributeValue("statue").equals("unUpload")) {
							String ZIP_FILE = null;
							ZIP_FILE = e.getValue();
							 consoleUrl = baseConsoleUrl;
							File fSource = new File(ZIP_FILE);
							long pieceSize = 0;
							if (fSource.exists()) {
								pieceSize = fSource.length();
							}
							// Everything from &SEND_FILE= on is dropped and the query is rebuilt,
							// with its text parameters URL-encoded in GB18030.
							int fPos = consoleUrl.indexOf("&SEND_FILE=");
							consoleUrl = consoleUrl.substring(0, fPos);
							consoleUrl += "&txXml=" + URLEncoder.encode(new String(request), "GB18030");
							consoleUrl += "&uploadfilename="+ URLEncoder.encode(fileName,"GB18030");
							consoleUrl += "&uploadfilesize=0";
							consoleUrl += "&uploadzipfilesize="+ Long.toString(pieceSize);
							consoleUrl += "&CUST_ID=" + CUST_ID;
							consoleUrl += "&realFileNameForUpload=" + URLEncoder.encode(fileName,"GB18030");
							// The count includes the current piece, so three pending pieces send
							// 3, 2 and 1.
							consoleUrl += "&fileNumLeft="+ Integer.toString(unUploadCount-unUploadIndex);
							consoleUrl += "&request_sn="+ request_sn;
							consoleUrl += "&blockNum="+ blockNum;
							consoleUrl += "&local_remote="+ local_remote;     
							unUploadIndex ++;
							byte[] bUploadUrl = consoleUrl.getBytes("GB18030");
							byte[] bFileName = ZIP_FILE.getBytes("GB18030");
							// The URL and the piece path go to the native call as GB18030 bytes
							// with explicit lengths. The reply bytes are decoded with the platform
							// charset.
							byte[] uploadResult = WlptComm.uploadFile(
									bUploadUrl, bUploadUrl.length,
									bFileName, bFileName.length);
							response = new String(uploadResult);
							// The cleaned text is what the marker checks, the <a> extraction and
							// the final uploadString all use.
							response = response.replaceAll("- <","<");
							// A confirmed piece is remembered for cleanup and flagged Upload. The
							// record file is saved at once, so a later run, which sends only
							// unUpload pieces, skips it.
							if (response.indexOf("uploadPieceSuccess") > -1) {
								len--;
								arraySeparateFile[j] = e.getValue();
								arrayRecord[j] = (j+1)+"";
								e.setAttribute("statue","Upload");
								XMLOutputter serializer = new XMLOutputter();
								try (FileOutputStream fos = new FileOutputStream(sBigUploadRecordFile)) {
									serializer.output(doc, fos);
								}
							}
							// On this marker, only the pieces confirmed in this run are deleted
							// from disk and from the record. The file element is then stamped
							// UploadSuccess with the local time in yyyy-MM-dd HH:mm:ss.
							if(response.indexOf("12345678")>-1){
								for (int k = 0; k < arrayRecord.length; k++) {
									if(arraySeparateFile[k]!=null){
										File f = new File(arraySeparateFile[k]);
										f.delete();
									}
								}
								for(int k = 0; k <arrayRecord.length;k++){
									if(arrayRecord[k]!=null)
										xml.deleteElement(element,"record"+arrayRecord[k]);
								}
								Date now = new Date();
								SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								String dateString = formatter.format(now);
								element.setAttribute("status","UploadSuccess");
								element.setAttribute("successTime",dateString);
								// The text between the first <a> and the first </a> becomes the
								// element's SEND_FILE attribute; e.g. ...<a>x/y.zip</a>... stores
								// x/y.zip.
								if(response.indexOf("<a>")>-1&&response.indexOf("</a>")>-1){
									int afor = response.indexOf("<a>")+3;
									int alast = response.indexOf("</a>");
									String fileHasUpload =response.substring(afor,alast);
									element.setAttribute("SEND_FILE",fileHasUpload);
								}
							}
							// This marker clears every piece listed for the element, uploaded or
							// not, and then stamps the element the same way.
							if(response.indexOf("87654321")>-1){
								for (int k = 0; k < lastarrayRecord.length; k++) {
									File f = new File(lastarraySeparateFile[k]);
									if(f.exists())
									f.delete();
								}
								for(int k = 0; k <lastarrayRecord.length;k++){
									if(lastarrayRecord[k]!=null)
										xml.deleteElement(element,"record"+lastarrayRecord[k]);
								}
								Date now = new Date();
								SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								String dateString = formatter.format(now);
								element.setAttribute("status","UploadSuccess");
								element.setAttribute("successTime",dateString);
								if(response.indexOf("<a>")>-1&&response.indexOf("</a>")>-1){
									int afor = response.indexOf("<a>")+3;
									int alast = response.indexOf("</a>");
									String fileHasUpload =response.substring(afor,alast);
									element.setAttribute("SEND_FILE",fileHasUpload);
								}
							}
									// Saved after every pending piece whatever the response, so
									// progress already made stays on disk if a later piece throws.
									XMLOutputter serializer = new XMLOutputter();
									try (FileOutputStream fos = new FileOutputStream(sBigUploadRecordFile)) {
										serializer.output(doc, fos);
									}
						}
					}
					
				}
				XMLOutputter serializer = new XMLOutputter();
				try (FileOutputStream fos = new FileOutputStream(sBigUploadRecordFile)) {
					serializer.output(doc, fos);
				}
				// Resetting the flag makes another run a no-op until separateZipFile is called
				// again.
				separateComplete = false;
				// response holds only the reply to the last piece sent, or stays empty when
				// nothing was pending. Any text before <?xml is cut off.
				int xmlStart = response.indexOf("<?xml");
				if(xmlStart > -1){
					response = response.substring(xmlStart);
				}
				WebBrowserHttpsAdapter.uploadString = response; 
				// The zip path that the Separator returned is deleted once every record has been
				// processed.
				File zipfile = new File(SEND_ZIP_FILE);
				if(zipfile.exists()){
					zipfile.delete();
				}
			}
		} catch (Exception e) {
			// Any failure, including I/O on the record file, is only printed, and uploadString is
			// then left unchanged.
			e.printStackTrace();
		}
	}
}
