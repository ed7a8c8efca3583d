/*
 * Converts an XML message whose root holds head and body elements into a TX request, and converts
 * the TX reply back into a root/head/body message. processRequest stores the head values in
 * instance fields and processResponse copies them into the reply head, so an instance must handle
 * a request before its reply and serves one exchange at a time. TX_CODE comes from gsTotxcode,
 * which combines jydm, the sfwjcs flag in the body and a code map from customer configuration.
 * Both directions parse with external entities turned off and write compact XML declared as
 * GB2312.
 */
package com.symetor.wlpt.message;

import com.zalneno.extension.util.CustomerConfigXML;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;

public class GSXmlProcessor extends XmlProcessor
{
	/**
	 * Head values from the last processRequest call; processResponse echoes each of them except
	 * qyczymm, which it replaces with a fixed mask.
	 */
	private String jydm;
	private String jtbh;
	private String qydm;
	private String qyczybm;
	private String qyczyhm;
	private String qyczymm;
	private String zsid;
	private String jyrq;
	private String jysj;
	private String jyqqlsh;
	
	/**
	 * Moves five head values into TX_INFO, copies the body children into TX_INFO in document
	 * order, then wraps it in TX. Only JDOMException and IOException become fixed messages ending
	 * [1] or [2]; any other exception raised while reading the elements passes up unchanged.
	 */
	public String processRequest( String sRequest ) throws Exception
	{
		String txXml = "";
		
		try
		{
			SAXBuilder gsbuilder = new SAXBuilder();
			// 禁止解析外部实体
			gsbuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			gsbuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			StringReader sr = new StringReader(sRequest);
			org.jdom.Document gsDocument = gsbuilder.build(new InputSource(sr));
			
			if (gsDocument == null)
			{
				throw new JDOMException ("国税XML报文有误，请检查[0]。");
			}
			
			org.jdom.Element gsRoot = gsDocument.getRootElement();
			org.jdom.Element gsHead = gsRoot.getChild("head");
			org.jdom.Element gsBody = gsRoot.getChild("body");
			
			jydm = gsHead.getChildText("jydm");
			jtbh = gsHead.getChildText("jtbh");
			qydm = gsHead.getChildText("qydm");
			qyczybm = gsHead.getChildText("qyczybm");
			qyczyhm = gsHead.getChildText("qyczyhm");
			qyczymm = gsHead.getChildText("qyczymm");
			zsid = gsHead.getChildText("zsid");
			jyrq = gsHead.getChildText("jyrq");
			jysj = gsHead.getChildText("jysj");
			jyqqlsh = gsHead.getChildText("jyqqlsh");
			
			// Starts as "1", so rd elements are copied until a sfwjcs child sets another value;
			// because the body is walked in order, a sfwjcs placed after some rd elements affects
			// only the rd elements that follow it.
			String sUploadFileFlag = "1";
			
			org.jdom.Element txInfo = new org.jdom.Element("TX_INFO");
			txInfo.addContent(new org.jdom.Element("gs_head_req_date").setText(jyrq));
			txInfo.addContent(new org.jdom.Element("gs_head_req_time").setText(jysj));
			txInfo.addContent(new org.jdom.Element("gs_customer_id").setText(qydm));
			txInfo.addContent(new org.jdom.Element("gs_qyczyhm").setText(qyczyhm));
			txInfo.addContent(new org.jdom.Element("gs_zsid").setText(zsid));
			
			List<org.jdom.Element> childList = gsBody.getChildren();
			for (int i=0 ; i<childList.size() ; i++)
			{
				Element child = childList.get(i);
				String sChildName = child.getName();
				String sChildValue = child.getText();
	
				if ("rd".equals(sChildName))
				{
					if ("1".equals(sUploadFileFlag))
					{
						org.jdom.Element detail = new org.jdom.Element(sChildName);
						
						// Only one level is copied: each rd child becomes a new element with its
						// name and text, so attributes and deeper children are dropped.
						List<Element> rdChildList = child.getChildren();
						for (int j = 0; j < rdChildList.size(); j++)
						{
							org.jdom.Element rdChild = rdChildList.get(j);
							detail.addContent(new org.jdom.Element(rdChild.getName()).setText(rdChild.getText()));
						}
						txInfo.addContent(detail);
					}
				}
				else
				{
					// sfwjcs is both recorded as the flag and copied into TX_INFO under its own
					// name; wjjdlj is copied under the name SEND_FILE; every other child is copied
					// as name and text.
					if ("sfwjcs".equals(sChildName))
					{
						sUploadFileFlag = sChildValue;
					}
					else if ("wjjdlj".equals(sChildName))
					{
						sChildName = "SEND_FILE";
					}
					txInfo.addContent(new org.jdom.Element(sChildName).setText(sChildValue));
				}
			}
			
			org.jdom.Document txDocument=new org.jdom.Document();
			
			org.jdom.Element tx = new org.jdom.Element("TX");
			
			// These four values are read from the head again; PASSWORD carries the qyczymm text
			// unchanged.
			tx.addContent(new org.jdom.Element("REQUEST_SN").setText(gsHead.getChildText("jyqqlsh")));
			tx.addContent(new org.jdom.Element("CUST_ID").setText(gsHead.getChildText("jtbh")));
			tx.addContent(new org.jdom.Element("USER_ID").setText(gsHead.getChildText("qyczybm")));
			tx.addContent(new org.jdom.Element("PASSWORD").setText(gsHead.getChildText("qyczymm")));
			// Uses the flag value after the whole body was read: for jydm "abc" and sfwjcs "0" the
			// lookup key is "abc_file".
			tx.addContent(new org.jdom.Element("TX_CODE").setText(gsTotxcode(jydm, sUploadFileFlag)));
			tx.addContent(new org.jdom.Element("LANGUAGE").setText("CN"));
			tx.addContent(txInfo);
			
			txDocument.setRootElement(tx);
		
			// Compact format drops indentation, and GB2312 is the encoding the output declaration
			// names.
			Format format = Format.getCompactFormat();
			format.setEncoding("GB2312");
			XMLOutputter xmlOut = new XMLOutputter(format);
			txXml = xmlOut.outputString(txDocument);
		}
		catch (JDOMException e)
		{
			throw new JDOMException("国税XML报文有误，请检查[1]。");
		}
		catch (IOException e)
		{
			throw new JDOMException("国税XML报文有误，请检查[2]。");
		}

		return txXml;
	}
	
	/**
	 * Builds the reply head from the fields saved by processRequest plus a result code and message
	 * taken from RETURN_CODE and RETURN_MSG, and builds a body from TX_INFO when present.
	 */
	public String processResponse( String sResponse ) throws Exception
	{
		String gsXml = "";
		
		try
		{
	        SAXBuilder txbuilder = new SAXBuilder();
	        // 禁止解析外部实体
	        txbuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        txbuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        StringReader sr = new StringReader(sResponse);
	        org.jdom.Document txDocument = txbuilder.build(new InputSource(sr));
	
	        if (txDocument == null)
	        {
	            throw new JDOMException ("外联XML报文有误，请检查[0]。");
	        }
	        
	        org.jdom.Element tx = txDocument.getRootElement();
	        org.jdom.Element txInfo = tx.getChild("TX_INFO");
	
	        org.jdom.Document gsDocument =new org.jdom.Document();
	        org.jdom.Element gsRoot = new org.jdom.Element("root");
	        
	        org.jdom.Element gsHead = new org.jdom.Element("head");
		  	
		  	gsHead.addContent(new org.jdom.Element("jydm").setText(jydm));
		  	gsHead.addContent(new org.jdom.Element("jtbh").setText(jtbh));
		  	gsHead.addContent(new org.jdom.Element("qydm").setText(qydm));
		  	gsHead.addContent(new org.jdom.Element("qyczybm").setText(qyczybm));
		  	gsHead.addContent(new org.jdom.Element("qyczyhm").setText(qyczyhm));
		  	gsHead.addContent(new org.jdom.Element("qyczymm").setText("******"));
		  	gsHead.addContent(new org.jdom.Element("zsid").setText(zsid));
		  	gsHead.addContent(new org.jdom.Element("jyrq").setText(jyrq));
		  	gsHead.addContent(new org.jdom.Element("jysj").setText(jysj));
		  	gsHead.addContent(new org.jdom.Element("jyqqlsh").setText(jyqqlsh));
	        
	        String return_code = tx.getChildText("RETURN_CODE");
	        String return_msg = tx.getChildText("RETURN_MSG");
	        // Any code other than "000000", a missing one included, gives jyfhm "1" with the
	        // message "code:msg": RETURN_CODE "E001" and RETURN_MSG "fail" give jyfhms
	        // "E001:fail". Success gives "0" and the message alone.
	        String gs_return_code = "1";
	        String gs_return_msg = return_code + ":" + return_msg;
	        if ("000000".equals(return_code))
		    {
	        	gs_return_code = "0";
		  	    gs_return_msg = return_msg;
		    }
	        
	        gsHead.addContent(new org.jdom.Element("jyfhm").setText(gs_return_code));
		  	gsHead.addContent(new org.jdom.Element("jyfhms").setText(gs_return_msg));

		  	// 以下三个交易不返回sjwjbs，其余交易固定返回0
		  	if("banlance_cx".equals(jydm) || "pay_lyezf".equals(jydm) || "official_card_zf".equals(jydm))
		  	{
		  		
		  	}
		  	else
		  	{
		  		// Every jydm except the three above gets sjwjbs "0"; those three get no sjwjbs
		  		// element.
		  		gsHead.addContent(new org.jdom.Element("sjwjbs").setText("0"));
			}
		  	
		  	gsRoot.addContent(gsHead);
		  	
		  	// Without TX_INFO the reply has a head and no body element.
		  	if ( txInfo != null )
		  	{
				org.jdom.Element gsBody = new org.jdom.Element("body");
			  	
	            List<Element> childList = txInfo.getChildren();
	            for (int i=0 ; i<childList.size() ; i++)
	            {
		            Element child = childList.get(i);
		            String sChildName = child.getName();
		            
		            // rd elements are rebuilt one level deep as in processRequest; other children
		            // are copied as name and text only.
		            if ("rd".equals(sChildName))
		            {
		            	org.jdom.Element rd = new org.jdom.Element(sChildName);
		            	
						List<Element> rdChildList = child.getChildren();
						for (int j = 0; j < rdChildList.size(); j++)
						{
							org.jdom.Element rdChild = rdChildList.get(j);
							rd.addContent(new org.jdom.Element(rdChild.getName()).setText(rdChild.getText()));
						}
						
						gsBody.addContent(rd);
		            }
		            else
		            {
		            	gsBody.addContent(new org.jdom.Element(sChildName).setText(child.getText()));
		            }
	            }
	            gsRoot.addContent(gsBody);
		  	}

        	gsDocument.setRootElement(gsRoot);
        
        	Format format = Format.getCompactFormat();
        	format.setEncoding("GB2312");
        	XMLOutputter xmlOut = new XMLOutputter(format);
        	gsXml = xmlOut.outputString(gsDocument);
		}
		catch (JDOMException e)
		{
			throw new JDOMException("外联XML报文有误，请检查[1]。");
		}
		catch (IOException e)
		{
			throw new JDOMException("外联XML报文有误，请检查[2]。");
		}

		return gsXml;
	}
	
	/**
	 * Appends "_file" when the flag is "0", then looks the code up in GS_TXCODE_CONFIG, a
	 * comma-separated list of key=value pairs. Pairs that do not split into exactly two parts are
	 * skipped, the first exact key match wins, and with no match the possibly suffixed code is
	 * returned. For config "a=X,a_file=Y", code "a" with flag "0" gives "Y".
	 */
	public static String gsTotxcode(String gsTxcode, String sUploadFileFlag)
	{
		if ("0".equals(sUploadFileFlag))
		{
			gsTxcode += "_file";
		}
		
		CustomerConfigXML ccx = CustomerConfigXML.getInstance();
		String gsTxcodeConfig = ccx.getCustomerNodeText("GS_TXCODE_CONFIG");
		
		String[] gsConfigList = gsTxcodeConfig.split(",");
		
		for (int i=0 ; i<gsConfigList.length ; i++)
		{
			String[] gsItemList = gsConfigList[i].split("=");

			if (gsItemList.length==2)
			{
				if (gsItemList[0].equals(gsTxcode))
				{
					return gsItemList[1];
				}
			}
		}
		
		return gsTxcode;
	}
}
