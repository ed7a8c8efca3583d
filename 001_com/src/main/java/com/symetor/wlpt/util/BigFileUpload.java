/*
 * Reports whether a file described by an XML request has already been uploaded, by looking it up
 * in an XML record file. The customer id, local/remote flag, file path and file name are read from
 * the request. The method then scans the record file's top-level elements from last to first, and
 * the first element whose four attributes all match decides the result: 0 if none matches, 2 if
 * the match has status "UploadSuccess", otherwise 1. If the record file cannot be read, the
 * exception is printed and the result is 0.
 */
package com.symetor.wlpt.util;

import com.zalneno.extension.util.XMLBuilder;

import java.io.File;
import java.util.List;

import org.jdom.Element;

public class BigFileUpload
{
  /**
   * Relative path, resolved against the process working directory; being public and non-final,
   * callers can point the lookup at another record file.
   */
  public static String sBigUploadRecordFile = "../download/uploadfile.xml";
  
  
  /**
   * 查询大文件上传状态
   * @param sRequest
   * @return 0-大文件未上传；1-大文件上传失败或中断（需续传）；2-大文件上传成功
   */
  public static int checkFileUploadStatus(String sRequest)
  {
      String CUST_ID = StringUti.getElement(sRequest, "CUST_ID");
      String TX_CODE = StringUti.getElement(sRequest, "TX_CODE");
      
      String LOCAL_REMOTE = StringUti.getElement(sRequest, "LOCAL_REMOTE");
      
      String FILEPATH = StringUti.getElement(sRequest, "FILEPATH");
      String REQUEST_SN = StringUti.getElement(sRequest, "REQUEST_SN");
      String SEND_FILE  = StringUti.getElement(sRequest, "SEND_FILE"); 
      // Only the part after the last '/' is compared with the record's fileName attribute, e.g.
      // "out/2024/a.dat" becomes "a.dat".
      if (SEND_FILE.lastIndexOf("/")!=-1)
         SEND_FILE = SEND_FILE.substring( SEND_FILE.lastIndexOf("/")+1 );

       boolean bFound = false;
       boolean bSuccess = false;
       try
       {
           XMLBuilder xml = new XMLBuilder(new File(sBigUploadRecordFile));
           Element root = xml.getRootElement();
           
           List records = root.getChildren();
           Element e=null;
           // Scanning backwards makes the match nearest the end of the file win when several
           // records describe the same file.
           for (int i=records.size()-1; i>=0; i--) // 从后往前找
           {
               e = (Element) records.get(i);
               
               String sendfile=e.getAttributeValue("fileName");
               // A record lacking any of fileName, LOCAL_REMOTE or FILEPATH is skipped rather than
               // treated as a mismatch on that field.
               if (sendfile==null)
                   continue;
               
               String local_remote=e.getAttributeValue("LOCAL_REMOTE");
               if (local_remote==null)
                   continue;
               
               String filepath=e.getAttributeValue("FILEPATH");
               if (filepath==null)
                   continue;  
               
               String custid = e.getAttributeValue("custid");

               // A record without a custid attribute never matches, even if every other field
               // does.
               if (custid==null || !custid.equals(CUST_ID))
                 continue;

               if (!sendfile.equals(SEND_FILE))
                  continue;
               
               if (!local_remote.equals(LOCAL_REMOTE))
                  continue;
               
               if (!filepath.equals(FILEPATH))
                  continue;
               
               bFound=true;
               //找到记录, 取状态值判断是否上传成功
               String status = e.getAttributeValue("status");
               // Only the exact status "UploadSuccess" counts as done; a missing or different
               // status on a matched record yields 1, meaning the upload must be resumed.
               if (status!=null && "UploadSuccess".equals(status))
                  bSuccess = true;
               break;
           }
       }
       catch(Exception e)
       {
           e.printStackTrace();
       }
       
       if (!bFound)
           return 0;
       else
       {
           if (bSuccess)
              return 2;
           else
              return 1;
       }
  }
  
}
