/*
 * Reads ERRCODE12, CERTTYPE and VERSION from ../conf/plus.xml and writes VERSION back. The parsed
 * document and each value are cached in static fields shared by every instance; the initial values
 * "123456", "000000" and "" mean not read yet, and each getter loads the document on first need.
 */
package com.zalneno.extension.util;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class PlusConfigXML {
	public static final String CONFIG_FILE_NAME = "../conf/plus.xml";
	
	private static String Error12Flag = "123456";
	private static String certType = "000000";
	private static String version = "";
	private static Document doc = null;
	
	private Document readXmlFile(){
		
        SAXBuilder builder=new SAXBuilder();
        
        try {
        	// The document is assigned to the static field as well as returned, so a failed parse
        	// leaves doc null and the next getter tries again.
        	doc=builder.build(CONFIG_FILE_NAME);
        } catch (JDOMException e1) {
        	System.out.println("Plus.xml JDOMExctption\n");
			e1.printStackTrace();
        } catch (IOException e1) {
        	System.out.println("Plus.xml IOException\n");
			e1.printStackTrace();
		}
		return doc;
	}
	
	public String parseXml(){
		if(!"123456".equals(Error12Flag)){
			return Error12Flag;
		}
		if(doc==null){
			doc = readXmlFile();
		}
        if(doc!=null)
            Error12Flag = doc.getRootElement().getChild("ERRCODE12").getText();
        else
        	Error12Flag = null;
        return Error12Flag;
	}
	
	/**
	 * 获取配置文件中的CERTTYPE
	 * @return
	 */	
	public String getCertTypeFromConfig()
	{		
		if(!"000000".equals(certType))
		{
			return certType;
		}
		if(doc==null){
			doc = readXmlFile();
		}
		if(doc!=null)
			certType = doc.getRootElement().getChild("CERTTYPE").getText();
	    else
	    	certType = null;
		
		return certType;
	}
	
	/**
	 * 获取配置文件中的VERSION
	 * @return
	 */
	public String getVersion()
	{
		if(!"".equals(version))
		{
			return version;
		}
		
		if(doc==null){
			doc = readXmlFile();
		}
		
		if(doc != null)
			version = doc.getRootElement().getChild("VERSION").getText();
		
		return version;
	}
	
	/**
	 * 更新配置文件中的VERSION
	 */
	public void setVersion(String sNewVersion) {
		if(sNewVersion == null || "".equals(sNewVersion)){
			return;
		}
			
		// When no document is loaded yet, it is loaded first; the cached version follows the file.
		if(doc==null){
			doc = readXmlFile();
		}
		if(doc!=null){
			doc.getRootElement().getChild("VERSION").setText(sNewVersion);
			saveToFile();
			version = sNewVersion;
		}
	}
	
	public void saveToFile() {
		XMLOutputter out=new XMLOutputter();
		Format format = out.getFormat();
		// The format from getFormat() is replaced by the pretty format, which then gets UTF-8 and
		// expanded empty elements such as <A></A>.
		format = Format.getPrettyFormat();
		format.setEncoding("UTF-8");
		format.setExpandEmptyElements(true);
		out.setFormat(format);
		try {
			out.output(doc.getRootElement(),new FileOutputStream(CONFIG_FILE_NAME));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
