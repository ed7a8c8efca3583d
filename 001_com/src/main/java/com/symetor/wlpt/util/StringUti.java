/*
 * Helpers for the tagged request and response messages, plus timestamps, OS naming and stack-trace
 * text. Fields are found with plain indexOf on literal open and close tags, so only the first
 * occurrence counts, and a tag with attributes or inner spaces is not matched. The readers return
 * an empty string for null, blank or unmatched input. The builders insert values as given.
 * correctInfo and the reply builders reuse the readers to carry identifying fields from a request
 * into a reply.
 */
package com.symetor.wlpt.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

public class StringUti
{
	/**
	 * Returns the os.name system property with "_32" or "_64" appended according to os.arch.
	 */
	public static String getOSVersion()
	{
		Properties props = System.getProperties();
		String osName = props.getProperty("os.name");
		String osArch = props.getProperty("os.arch");
		props.getProperty("os.version");

		String sResult = osName;
		if(osArch != null)
		{
			// An arch containing both, such as "x86_64", gets "_64". An arch matching neither gets
			// no suffix.
			if(osArch.indexOf("x86") !=-1 && osArch.indexOf("64") ==-1)
			{
				sResult += "_32";
			}
			else if(osArch.indexOf("64") !=-1)
			{
				sResult += "_64";
			}
		}
		return sResult;
	}

	/***
	 *
	 * 获取当前系统时间
	 * @return String 返回时间如"2010-08-30 12:00:00"
	 */
	public static String getCurTime()
	{
		// Each field is zero-padded by prefixing "0" and keeping the last two characters: month 8
		// gives "08", and minute 45 gives "045" and then "45". Calendar months start at 0, hence
		// the +1.
		Calendar c = Calendar.getInstance();
		String y="";
		String m="";
		String d="";
		String h="";
		String mm="";
		String s="";

		y=c.get(Calendar.YEAR)+"";
		m="0"+(c.get(Calendar.MONTH)+1);
		m=  m.substring(m.length()-2);
		d="0"+c.get(Calendar.DATE);
		d= d.substring(d.length()-2);
		h="0"+c.get(Calendar.HOUR_OF_DAY);
		h=h.substring(h.length()-2);
		mm="0"+c.get(Calendar.MINUTE);
		mm=mm.substring(mm.length()-2);
		s="0"+c.get(Calendar.SECOND);
		s=s.substring(s.length()-2);

		return y+"-"+m+"-"+d+" "+h+":"+mm+":"+s;
	}

	/**
	 * Returns the text between the first "<REQUEST_SN>" and "</REQUEST_SN>", skipping the 12
	 * characters of the open tag. The open tag must sit after position 0 and before the close tag;
	 * otherwise the result is empty.
	 */
	public static String getSN(String s)
	{
		String resp = "";
		if ((s == null) || ("".equals(s.trim())))
			return resp;
		int be = s.indexOf("<REQUEST_SN>");
		int en = s.indexOf("</REQUEST_SN>");

		if ((be > 0) && (en > be))
			resp = s.substring(be + 12, en);

		return resp;
	}

	public static String getRetCode(String s)
	{
		String resp = "";
		if ((s == null) || ("".equals(s.trim())))
			return resp;
		// 13 is the length of "<RETURN_CODE>"; the same position rules as getSN apply.
		int be = s.indexOf("<RETURN_CODE>");
		int en = s.indexOf("</RETURN_CODE>");

		if ((be > 0) && (en > be))
			resp = s.substring(be + 13, en);

		return resp;
	}

	public static String getRetMsg(String s)
	{
		String resp = "";
		if ((s == null) || ("".equals(s.trim())))
			return resp;
		int be = s.indexOf("<RETURN_MSG>");
		int en = s.indexOf("</RETURN_MSG>");

		if ((be > 0) && (en > be))
			resp = s.substring(be + 12, en);

		return resp;
	}

	public static String getTxcode(String s)
	{
		return getElement(s, "TX_CODE");
	}
	
	public static String getCustomerId(String s) {
		return getElement(s, "CUST_ID");
		}
	public static String getUserId(String s)
	{
		return getElement(s, "USER_ID");
	}
	/**
	 * General form of getSN that skips the tag's own length, e.g. 9 characters for "<CUST_ID>". An
	 * open tag at index 0 likewise yields an empty string.
	 */
	public static String getElement(String s, String ele)
	{
		String resp = "";
		if ((s == null) || ("".equals(s.trim())))
			return resp;
		String pre = "<" + ele + ">";
		String aff = "</" + ele + ">";
		int be = s.indexOf(pre);
		int en = s.indexOf(aff);

		if ((be > 0) && (en > be))
			resp = s.substring(be + pre.length(), en);

		return resp;
	}
	/**
	 * Replaces the content between the first open and close tag of sKeyName, keeping everything
	 * around it. Missing or misordered tags return the input unchanged. Unlike getElement, it
	 * accepts an open tag at index 0. A null sXml throws NullPointerException.
	 */
	public static String setElement(String sXml,String sKeyName,String sKeyValue)
	{
		if("".equals(sXml.trim()))
			return sXml;

		String sResult = sXml;
		String sLeftName = "<"+sKeyName+">";
		String sRightName = "</"+sKeyName+">";
		int left = sXml.indexOf(sLeftName);
		int right = sXml.indexOf(sRightName);
		if ((left > -1) && (right > left))
		{
			sResult = sXml.substring(0,left)+sLeftName+sKeyValue+sRightName+sXml.substring(right+sRightName.length());
		}
		return sResult;
	}

	/**
	 * Inserts a whole element at character offset nPos: 0 prepends, a positive offset splits sXml
	 * there, and a negative one returns sXml unchanged. A blank sXml returns just the new element.
	 * An offset beyond the length makes substring throw.
	 */
	public static String addElement(String sXml,String sKeyName,String sKeyValue,int nPos)
	{
		String sLeftName = "<"+sKeyName+">";
		String sRightName = "</"+sKeyName+">";
		String sNewItem = sLeftName+sKeyValue+sRightName;
		if("".equals(sXml.trim()))
			return sNewItem;

		String sResult = sXml;
		if(nPos == 0)
		{
			sResult = sNewItem + sXml;
		}
		else if(nPos > 0)
		{
			sResult = sXml.substring(0,nPos)+sNewItem+sXml.substring(nPos);
		}
		return sResult;
	}
	/**
	 * Error reply carrying the request's serial number, customer id and transaction code. A field
	 * missing from the request becomes an empty element.
	 */
	public static String makeErrorResponseXml(String reqmsg, String errcode,
			String errMsg)
	{
		return "<?xml version=\"1.0\" encoding=\"GB18030\"?>" + "<TX>"
				+ "<REQUEST_SN>" + getSN(reqmsg) + "</REQUEST_SN>"
				+ "<CUST_ID>" + getCustomerId(reqmsg) + "</CUST_ID>"
				+ "<TX_CODE>" + getTxcode(reqmsg) + "</TX_CODE>"
				+ "<RETURN_CODE>" + errcode + "</RETURN_CODE>"
				+ "<RETURN_MSG>" + errMsg + "</RETURN_MSG>" + "</TX>";
	}
	/**
	 * Same reply without the CUST_ID and TX_CODE elements.
	 */
	public static String errMsg(String reqmsg, String errcode, String errMsg)
	{
		return "<?xml version=\"1.0\" encoding=\"GB18030\"?>" + "<TX>"
				+ "<REQUEST_SN>" + getSN(reqmsg) + "</REQUEST_SN>"
				+ "<RETURN_CODE>" + errcode + "</RETURN_CODE>"
				+ "<RETURN_MSG>" + errMsg + "</RETURN_MSG>" + "</TX>";
	}
        
	/**
	 * Takes the serial number directly instead of reading it from a request.
	 */
	public static String errMsg1(String sn, String errcode, String errMsg)
	{
		return "<?xml version=\"1.0\" encoding=\"GB18030\"?>" + "<TX>"
				+ "<REQUEST_SN>" + sn + "</REQUEST_SN>"
				+ "<RETURN_CODE>" + errcode + "</RETURN_CODE>"
				+ "<RETURN_MSG>" + errMsg + "</RETURN_MSG>" + "</TX>";
	}

	/**
	 * Adds TX_CODE and a fixed LANGUAGE of CN to the reply.
	 */
	public static String getRespMsg(String reqmsg, String errcode, String errMsg)
	{
		return "<?xml version=\"1.0\" encoding=\"GB18030\"?>" + "<TX>"
				+ "<REQUEST_SN>" + getSN(reqmsg) + "</REQUEST_SN>"
				+ "<TX_CODE>" + getElement(reqmsg, "TX_CODE") + "</TX_CODE>"
				+ "<RETURN_CODE>" + errcode + "</RETURN_CODE>"
				+ "<RETURN_MSG>" + errMsg + "</RETURN_MSG>"
				+ "<LANGUAGE>CN</LANGUAGE>" + "</TX>";
	}
	/**
	 * 修正信息
	 * @param strReq 请求报文
	 * @param strResp 返回报文
	 * @return 修改后的返回报文
	 */
	public static String correctInfo(String strReq, String strResp) {
		try {

			// When the tag is absent, indexOf gives -1 and the start becomes 12. Requiring more
			// than 12 separates a real match from that case.
			int index1 = strResp.indexOf("<RETURN_CODE>")+13;
			int index2 = strResp.indexOf("</RETURN_CODE>");
			String returnCode = "";

			if(index1>12 && index2 > index1) {
				returnCode = strResp.substring(index1,index2);
				System.out.println("returnCode:"+returnCode);
				// Only replies whose return code contains "Err" are corrected; all others are
				// returned unchanged.
				if(returnCode.indexOf("Err") < 0) //返回码不含Err时不处理
					return strResp;
			} else {
				System.out.println("else");
				return strResp;
			}

			// Each block below copies one field from the request into the reply's matching
			// element, and only when both messages contain it. The reply element may be empty
			// (index4 equal to index3); the request element may not.
			index1 = strReq.indexOf("<REQUEST_SN>")+12;
			index2 = strReq.indexOf("</REQUEST_SN>");
			int index3 = strResp.indexOf("<REQUEST_SN>")+12;
			int index4 = strResp.indexOf("</REQUEST_SN>");
			String strRequestSn = "";

			System.out.println("1:"+index1+"2:"+index2+"3:"+index3+"4:"+index4);
			if(index1>11 && index2 > index1 && index3 > 11 && index4 >= index3) {
				strRequestSn = strReq.substring(index1, index2);
				strResp = strResp.substring(0,index3)+strRequestSn+strResp.substring(index4);
				System.out.println("REQUESTSN"+strResp);
			}

			index1 = strReq.indexOf("<CUST_ID>")+9;
			index2 = strReq.indexOf("</CUST_ID>");
			index3 = strResp.indexOf("<CUST_ID>")+9;
			index4 = strResp.indexOf("</CUST_ID>");
			String txCustid = "";

			if(index1>8 && index2 > index1 && index3 > 8 && index4 >= index3) {
				txCustid = strReq.substring(index1, index2);
				strResp = strResp.substring(0,index3)+txCustid+strResp.substring(index4);
				System.out.println("CUST_ID"+strResp);
			}

			index1 = strReq.indexOf("<TX_CODE>")+9;
			index2 = strReq.indexOf("</TX_CODE>");
			index3 = strResp.indexOf("<TX_CODE>")+9;
			index4 = strResp.indexOf("</TX_CODE>");
			String txCode = "";

			if(index1>8 && index2 > index1 && index3 > 8 && index4 >= index3) {
				txCode = strReq.substring(index1, index2);
				strResp = strResp.substring(0,index3)+txCode+strResp.substring(index4);
				System.out.println("TX_CODE"+strResp);
			}

			return strResp;
		} catch(Exception e) {
			// Any runtime exception, such as a null request, is printed, and the reply is returned
			// with whatever fields were already replaced.
			e.printStackTrace();
			return strResp;
		}
	}

	/**
	 * Uses the same padding as getCurTime without separators, so two calls within the same second
	 * return the same value.
	 */
	public static String makeRequestSn(){
		Calendar c = Calendar.getInstance();
		String y="";
		String m="";
		String d="";
		String h="";
		String mm="";
		String s="";

		y=c.get(Calendar.YEAR)+"";
		m="0"+(c.get(Calendar.MONTH)+1);
		m=m.substring(m.length()-2);
		d="0"+c.get(Calendar.DATE);
		d=d.substring(d.length()-2);
		h="0"+c.get(Calendar.HOUR_OF_DAY);
		h=h.substring(h.length()-2);
		mm="0"+c.get(Calendar.MINUTE);
		mm=mm.substring(mm.length()-2);
		// Every field is padded to two digits: 19 Sep 2011 15:14:52 gives "20110919151452".
		s="0"+c.get(Calendar.SECOND);
		s=s.substring(s.length() - 2);

		return y+m+d+h+mm+s;
	}
	
	/**
	 * 获取当前日期时间(yyyyMMddHHmmssSSS)格式字符串。
	 * @return String（yyyyMMddHHmmssSSS）
	 */
	public static String getCurrentTime(){
		//按照此格式获取当前日期时间
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");  
		// A new formatter per call keeps concurrent callers from sharing a SimpleDateFormat, which
		// is not thread-safe.
		Date now = new Date();
		return sdf.format(now);
	}
	
	/***
	 * 返回给定Throwable的堆栈信息
	 */
	public static String printStackTraceToString(Throwable t){
		// Returns the text printStackTrace would print, including any causes.
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw, true));
		return sw.getBuffer().toString();
	}
	/**
	 * Inserts a MERCHANT_ID element just before <USER_ID> in a sample request and prints the
	 * result.
	 */
	public static void main(String[] args) {
		String rightString = "<?xml version=\"1.0\" encoding=\"GB18030\" standalone=\"yes\" ?><TX><REQUEST_SN>2011919151452</REQUEST_SN><CUST_ID>Z196****</CUST_ID><USER_ID>WLPT07</USER_ID><PASSWORD>******</PASSWORD><TX_CODE>6W9101</TX_CODE><LANGUAGE>CN</LANGUAGE><TX_INFO><REM1>REMARK1</REM1><REM2>REMARK2</REM2></TX_INFO></TX>";
		System.out.println(addElement(rightString, "MERCHANT_ID", "123456", rightString.indexOf("<USER_ID>")));
		
	}
}
