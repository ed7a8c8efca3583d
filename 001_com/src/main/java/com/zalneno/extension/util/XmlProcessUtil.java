/*
 * Trims whitespace from leaf text in XML replies and drops blank lines from long text.
 * trimBlankSpace parses only strings where RETURN_CODE appears after the first character. It trims
 * every leaf element recursively and serializes the result raw with a GB18030 declaration. Any
 * parse or output failure returns the input unchanged. trimBlankLine works line by line and needs
 * no XML.
 */
package com.zalneno.extension.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.List;

import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * 去除xml里面多余的空格
 *
 */
public class XmlProcessUtil {
	
	/**
	 * Recurses through child elements. Only elements with no element children have their text
	 * trimmed, so text beside child elements is left as is.
	 */
	private static void trimElementBlankSpace(Element element) {
		if (element == null) {
			return;
		}

		// 1.获得节点的子节点
		List listChild = element.getChildren();
		if (listChild == null) {
			return;
		}
		// 处理 有子节点的.
		if (listChild.size() != 0) {

			for (int i = 0; i < listChild.size(); i++) {
				trimElementBlankSpace((Element) listChild.get(i));
			}
			return;
		}

		// 处理 没有子节点的.

		if (element.getText() != null) {
            String sText = element.getText().trim();
            
            // Trimmed text containing & or < replaces the element's content as a CDATA section,
            // and other text is set plainly; e.g. a message "通讯&超时   " becomes CDATA 通讯&超时.
            if( sText.indexOf("&") ==-1 && sText.indexOf("<") ==-1 ){
            	element.setText(sText);
            }
            else{
            	element.setContent(new CDATA(sText));
            }
			
			
		}
		
	}
	
	/**
	 * 去除xml内容里面的空格
	 * @param xmlString
	 * @return
	 */
	public String trimBlankSpace(String xmlString) throws Exception{
		// indexOf > 0 means RETURN_CODE must appear after the first character. A string without
		// it, or starting with it, is returned untouched.
		if(xmlString.indexOf("RETURN_CODE")>0){
			Reader reader = null;
			try{
				Document doc = null; // 文档对象
				Element root = null; // 文档根节点
				SAXBuilder builder = new SAXBuilder();
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				reader = new StringReader(xmlString);
				doc = builder.build(reader);
				root = doc.getRootElement();
				
				trimElementBlankSpace(root);
				// 去除节点前后空格
				
				XMLOutputter out = new XMLOutputter(); // 返回用
				Format rawFormat = Format.getRawFormat();
				// The declaration names GB18030 whatever the input declared, and empty elements
				// are expanded to open/close pairs.
				rawFormat.setEncoding("GB18030");
				rawFormat.setExpandEmptyElements(true);
				out.setFormat(rawFormat);
				// xml字符串
				String res = out.outputString(doc);	
				reader.close();
				return res;
				}
			catch (Exception ex) {
				// Any parse or output failure returns the original string.
				return xmlString;
			}finally{
				if(reader!=null){
					try{
						reader.close();
					}catch(IOException e){
						e.printStackTrace();
					}
				}
			}
		}else{
			return xmlString;
		}
	}
	/**
	 * 删除大文本的多余的空行
	 * @param strContent
	 * @return
	 */
	public String trimBlankLine(String strContent) {
	    // Empty and all-whitespace lines are dropped. Kept lines end with \n, so CRLF input comes
	    // back with LF only and a final newline is added.
	    StringBuffer sb = new StringBuffer();
	    
	    BufferedReader br = null;
	    String sLine = null;
	    try {
	    	br = new BufferedReader(new StringReader(strContent) );
	    	while(true) {
	    		sLine = br.readLine();
	    		if( sLine == null) {
	    			break;
	    		} else {
	    			if(sLine.trim().length() != 0)
	    				sb.append(sLine + "\n");
	    		}
	    		
	    	}
	    	br.close();
	    			
	    } catch(Exception e) {
	    	e.printStackTrace();
	    } finally {
	    	if(br != null) {
	    		try {
	    			br.close();
	    		} catch(IOException ee) {
	    			ee.printStackTrace();
	    		}
	    	}
	    }
	    return sb.toString();
	}
	
	public static void main(String[] args){
		// Running it prints REQUEST_SN and the bb values trimmed, and RETURN_MSG rewritten as
		// trimmed CDATA.
		String tempStr = "<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"yes\" ?><TX><REQUEST_SN>sdfsdaf   </REQUEST_SN><RETURN_CODE>Err1004</RETURN_CODE><RETURN_MSG><![CDATA[通讯&超时   ]]></RETURN_MSG><a><b><bb>1111   </bb><bb>222  </bb><bb>333   </bb></b></a><TX_INFO><max_serial_num>1212</max_serial_num><LIST><ITEM_NAME><![CDATA[H7'I7]]></ITEM_NAME></LIST></TX_INFO></TX>";
		
		XmlProcessUtil xmlProcessUtil = null;
		 
		 
		try{
		xmlProcessUtil = new XmlProcessUtil();
		System.out.println(xmlProcessUtil.trimBlankSpace(tempStr));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
}
