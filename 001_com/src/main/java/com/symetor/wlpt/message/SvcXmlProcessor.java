/*
 * Wraps an SVC Transaction XML request, Base64-encoded, inside a TX message and unwraps the TX
 * reply. processRequest saves some Transaction_Header values and the receive time in instance
 * fields; processResponse uses them only when the reply code is not "000000", to build a FAIL
 * Transaction reply, so one instance handles a request before its reply. sEncoding sets the bytes
 * of the Base64 payload in both directions, while sWlptEncoding is only the declared encoding of
 * the failure reply.
 */
package com.symetor.wlpt.message;

import com.symetor.wlpt.util.StringUti;

import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;

public class SvcXmlProcessor extends XmlProcessor
{
	/**
	 * Empty until processRequest runs, so a failure reply built before that carries empty header
	 * values.
	 */
	private String sWlptEncoding = "";
	private String sEncoding = "";
	private String SYS_MSG_LEN = "";
	private String SYS_RECV_TIME = "";
	private String SYS_TX_CODE = "";
	private String CHNL_CUST_NO = "";
	
	/**
	 * sWlptEncoding names the encoding declared on failure replies; sRequestEncoding is used for
	 * the bytes encoded into and decoded from PACKAGE_CONTENT.
	 */
	public SvcXmlProcessor( String sWlptEncoding , String sRequestEncoding )
	{
		this.sWlptEncoding = sWlptEncoding;
		this.sEncoding = sRequestEncoding;
	}
	
	public String processRequest( String sRequest ) throws Exception
	{
		String txXml = "";
		
		try
		{
			SAXBuilder xmlbuilder = new SAXBuilder();
			// 禁止解析外部实体
			xmlbuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlbuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			StringReader sr = new StringReader(sRequest);
			org.jdom.Document document = xmlbuilder.build(new InputSource(sr));
			
			if (document == null)
			{
				throw new JDOMException ("SVC直连XML报文有误，请检查[0]。");
			}
			
			org.jdom.Element svcRoot = document.getRootElement();
			org.jdom.Element svcHeader = svcRoot.getChild("Transaction_Header");
			
			SYS_MSG_LEN = svcHeader.getChildText("SYS_MSG_LEN");
			// The receive time is taken when the request is converted, not read from the header,
			// and is reported later as SYS_RECV_TIME.
			SYS_RECV_TIME = StringUti.getCurrentTime();
			SYS_TX_CODE = svcHeader.getChildText("SYS_TX_CODE");
			CHNL_CUST_NO = svcHeader.getChildText("CHNL_CUST_NO");
			
			org.jdom.Document txDocument=new org.jdom.Document();
			
			org.jdom.Element tx = new org.jdom.Element("TX");
			
			// Each call makes a new REQUEST_SN, and TX_CODE is always NWSVCT whatever SYS_TX_CODE
			// holds.
			tx.addContent(new org.jdom.Element("REQUEST_SN").setText(StringUti.makeRequestSn()));
			tx.addContent(new org.jdom.Element("CUST_ID").setText(svcHeader.getChildText("CHNL_CUST_NO")));
			tx.addContent(new org.jdom.Element("USER_ID").setText(svcHeader.getChildText("TXN_STFF_ID")));
			tx.addContent(new org.jdom.Element("PASSWORD").setText(svcHeader.getChildText("PASSWORD")));
			tx.addContent(new org.jdom.Element("TX_CODE").setText("NWSVCT"));
			tx.addContent(new org.jdom.Element("LANGUAGE").setText("CN"));
			
			// TX_INFO carries only PACKAGE_CONTENT: the whole request text with its first PASSWORD
			// element removed, matched literally through Pattern.quote so characters such as $ or
			// . in the password are not read as regex syntax.
			org.jdom.Element txInfo = new org.jdom.Element("TX_INFO");
			
			// 从转发的原报文中去掉密码节点
			sRequest = sRequest.replaceFirst(Pattern.quote("<PASSWORD>" + svcHeader.getChildText("PASSWORD") + "</PASSWORD>"), "");
			
			// The text, read in sEncoding, is encoded with sEncoding again for Base64.
			String sBase64Request = new String(Base64.encodeBase64(sRequest.getBytes(sEncoding)));
			txInfo.addContent(new org.jdom.Element("PACKAGE_CONTENT").setText(sBase64Request));
			
			tx.addContent(txInfo);
			
			txDocument.setRootElement(tx);
		
			Format format = Format.getCompactFormat();
			// This output declares GB18030, whatever the two constructor encodings are.
			format.setEncoding("GB18030");
			XMLOutputter xmlOut = new XMLOutputter(format);
			txXml = xmlOut.outputString(txDocument);
		}
		catch (JDOMException e)
		{
			// Both caught types are rethrown as JDOMException with the cause message after [1] or
			// [2]; other exceptions pass up unchanged.
			throw new JDOMException("SVC直连XML报文有误，请检查[1]:" + e.getMessage());
		}
		catch (IOException e)
		{
			throw new JDOMException("SVC直连XML报文有误，请检查[2]:" + e.getMessage());
		}

		return txXml;
	}
	
	public String processResponse( String sResponse ) throws Exception
	{
		String svcXml = "";
		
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
	        
	        String return_code = tx.getChildText("RETURN_CODE");
	        String return_msg = tx.getChildText("RETURN_MSG");
	        // On "000000" the reply is the decoded PACKAGE_CONTENT, passed through as is and read
	        // as sEncoding text; the Base64 text is ASCII, so getBytes with the default charset
	        // keeps it intact.
	        if ("000000".equals(return_code))
	        {
	        	org.jdom.Element txInfo = tx.getChild("TX_INFO");
	        	String sBase64Response = txInfo.getChildText("PACKAGE_CONTENT");
            	svcXml = new String(Base64.decodeBase64(sBase64Response.getBytes()), sEncoding);
	        }
	        else
	        {
	        	// Any other code, a missing one included, gets a FAIL reply built from the saved
	        	// header values, the current time as SYS_RESP_TIME, and the TX code and message.
	        	org.jdom.Document svcDocument =new org.jdom.Document();
		        
		        org.jdom.Element svc = new org.jdom.Element("Transaction");
		        org.jdom.Element svc_header = new org.jdom.Element("Transaction_Header");
		        
		        svc_header.addContent(new org.jdom.Element("SYS_TX_VRSN").setText("01"));
		        svc_header.addContent(new org.jdom.Element("SYS_MSG_LEN").setText(SYS_MSG_LEN));
		        svc_header.addContent(new org.jdom.Element("SYS_RECV_TIME").setText(SYS_RECV_TIME));
		        svc_header.addContent(new org.jdom.Element("SYS_RESP_TIME").setText(StringUti.getCurrentTime()));
		        svc_header.addContent(new org.jdom.Element("SYS_PKG_STS_TYPE").setText("01"));
		        svc_header.addContent(new org.jdom.Element("SYS_TX_STATUS").setText("01"));
		        svc_header.addContent(new org.jdom.Element("SYS_RESP_CODE").setText(return_code));
		        svc_header.addContent(new org.jdom.Element("SYS_RESP_DESC_LEN").setText(""));
		        svc_header.addContent(new org.jdom.Element("SYS_RESP_DESC").setText(return_msg));
		        svc_header.addContent(new org.jdom.Element("SYS_EVT_TRACE_ID").setText(""));
		        svc_header.addContent(new org.jdom.Element("SYS_SND_SERIAL_NO").setText(""));
		        svc_header.addContent(new org.jdom.Element("SYS_TX_CODE").setText(SYS_TX_CODE));
		        svc_header.addContent(new org.jdom.Element("CHNL_CUST_NO").setText(CHNL_CUST_NO));
		        
		        org.jdom.Element svc_tran_response = new org.jdom.Element("tran_response");
		        svc_tran_response.addContent(new org.jdom.Element("status").setText("FAIL"));
		        svc_tran_response.addContent(new org.jdom.Element("code").setText(return_code));
		        svc_tran_response.addContent(new org.jdom.Element("desc").setText(return_msg));
		        
		        svc_header.addContent(svc_tran_response);
		        
		        svc.addContent(svc_header);
		        
		        svcDocument.setRootElement(svc);
        
	        	Format format = Format.getCompactFormat();
	        	format.setEncoding(sWlptEncoding);
	        	XMLOutputter xmlOut = new XMLOutputter(format);
	        	svcXml = xmlOut.outputString(svcDocument);
	        }
		}
		catch (JDOMException e)
		{
			throw new JDOMException("外联XML报文有误，请检查[1]:" + e.getMessage());
		}
		catch (IOException e)
		{
			throw new JDOMException("外联XML报文有误，请检查[2]:" + e.getMessage());
		}

		return svcXml;
	}
}
