/*
 * Builds and reads flat XML-style transaction messages by plain substring search, not by an XML
 * parser. The readers find the first opening and the first closing tag of an element and return
 * the text between them, or an empty string. The builders join a fixed GB2312 XML header with
 * REQUEST_SN, RETURN_CODE and RETURN_MSG values, and errMsg and getRespMsg take the serial number
 * from the request through getSN. correctInfo links the two sides by copying REQUEST_SN, CUST_ID
 * and TX_CODE from a request into an error response.
 */
package com.zalneno.extension.util;

import java.util.Calendar;

public class StringUti {
	/**
	 * 取系统时间
	 * 
	 * @return 系统时间.格式为YYYY-MM-DD hh:mm:ss
	 */
	public static String getCurTime() {
		// Calendar.getInstance uses the default time zone and locale. Each field after the year is
		// padded by prefixing "0" and keeping the last two characters, so minute 5 gives "05" and
		// minute 45 gives "045", which becomes "45".
		Calendar c = Calendar.getInstance();
		String y = "";
		String m = "";
		String d = "";
		String h = "";
		String mm = "";
		String s = "";
		y = c.get(Calendar.YEAR) + "";
		// Calendar.MONTH counts from zero, so March is 2 and the +1 turns it into "03".
		m = "0" + (c.get(Calendar.MONTH) + 1);
		m = m.substring(m.length() - 2);
		d = "0" + (c.get(Calendar.DAY_OF_MONTH));
		d = d.substring(d.length() - 2);
		h = "0" + (c.get(Calendar.HOUR_OF_DAY));
		h = h.substring(h.length() - 2);
		mm = "0" + (c.get(Calendar.MINUTE));
		mm = mm.substring(mm.length() - 2);
		s = "0" + (c.get(Calendar.SECOND));
		s = s.substring(s.length() - 2);
		return y + "-" + m + "-" + d + " " + h + ":" + mm + ":"
				+ s;
	}

	/**
	 * 返回请求包中的SN号
	 * 
	 * @param s
	 *            String
	 * @return String
	 */
	public static String getSN(String s) {
		String resp = "";
		if (s == null || "".equals(s.trim())) {
			return resp;
		}
		// Only the first occurrence of each tag counts. Because the test is be > 0, a tag at
		// offset 0 is not accepted, so the tag must follow some prefix such as the XML
		// declaration.
		int be = s.indexOf("<REQUEST_SN>");
		int en = s.indexOf("</REQUEST_SN>");
		if (be > 0 && en > be) {
			// 12 is the length of "<REQUEST_SN>". For "x<REQUEST_SN>42</REQUEST_SN>", be is 1 and
			// en is 15, so the result is substring(13, 15), which is "42".
			resp = s.substring(be + 12, en);
		}
		return resp;
	}

	/**
	 * 返回报文中的返回码
	 * 
	 * @param s
	 *            String
	 * @return String
	 */
	public static String getRetCode(String s) {
		String resp = "";
		if (s == null || "".equals(s.trim())) {
			return resp;
		}
		int be = s.indexOf("<RETURN_CODE>");
		int en = s.indexOf("</RETURN_CODE>");
		if (be > 0 && en > be) {
			// 13 is the length of "<RETURN_CODE>".
			resp = s.substring(be + 13, en);
		}
		return resp;
	}

	/**
	 * 返回报文中的返回信息
	 * 
	 * @param s
	 *            String
	 * @return String
	 */
	public static String getRetMsg(String s) {
		String resp = "";
		if (s == null || "".equals(s.trim())) {
			return resp;
		}
		int be = s.indexOf("<RETURN_MSG>");
		int en = s.indexOf("</RETURN_MSG>");
		if (be > 0 && en > be) {
			// 12 is the length of "<RETURN_MSG>".
			resp = s.substring(be + 12, en);
		}
		return resp;
	}

	/**
	 * 取xml报文中的某个元素
	 * 
	 * @param s
	 *            String
	 * @param ele
	 *            String
	 * @return String
	 */
	public static String getElement(String s, String ele) {
		String resp = "";
		String pre = "<" + ele + ">";
		String aff = "</" + ele + ">";
		// A blank s is not rejected here, but it still returns "" because neither tag can be found
		// in it.
		if (s == null) {
			return resp;
		}
		int be = s.indexOf(pre);
		int en = s.indexOf(aff);
		if (be > 0 && en > be) {
			resp = s.substring(be + pre.length(), en);
		}
		return resp;
	}

	/**
	 * 生成错误信息报文 Err 代表错误 1 返回码 Err + 错误号 2 返回的错误信息
	 * 
	 * @param reqmsg
	 *            String :申请的请求包
	 * @param errcode
	 *            String: 返回代码
	 * @param errMsg
	 *            String: 错误信息
	 */
	public static String errMsg(String reqmsg, String errcode, String errMsg) {
		// All three values are joined as given, with no escaping. If the request has no serial
		// number, REQUEST_SN is left empty.
		return "<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"yes\" ?>"
				+ "<TX><REQUEST_SN>" + getSN(reqmsg) + "</REQUEST_SN>"
				+ "<RETURN_CODE>" + errcode + "</RETURN_CODE>"
				+ "<RETURN_MSG>" + errMsg + "</RETURN_MSG></TX>";
	}

	/**
	 * Same message as errMsg, but the caller passes the serial number directly.
	 */
	public static String errMsg1(String sn, String errcode, String errMsg) {
		return "<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"yes\" ?>"
				+ "<TX><REQUEST_SN>" + sn + "</REQUEST_SN>"
				+ "<RETURN_CODE>" + errcode + "</RETURN_CODE>"
				+ "<RETURN_MSG>" + errMsg + "</RETURN_MSG></TX>";
	}

	/**
	 * Also copies TX_CODE from the request and adds a fixed LANGUAGE of CN between RETURN_MSG and
	 * the closing TX tag.
	 */
	public static String getRespMsg(String reqmsg, String errcode, String errMsg) {
		return "<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"yes\" ?>"
				+ "<TX><REQUEST_SN>" + getSN(reqmsg) + "</REQUEST_SN>"
                + "<TX_CODE>"
                + getElement(reqmsg, "TX_CODE")
                +"</TX_CODE>"
				+ "<RETURN_CODE>" + errcode + "</RETURN_CODE>"
				+ "<RETURN_MSG>" + errMsg + "</RETURN_MSG>"
                + "<LANGUAGE>CN</LANGUAGE>"
                +"</TX>";
	}
	public static String correctInfo(String strReq,String strResp){		
		try {
			// index1 points just past the tag. The test index1 > length-1 holds exactly when
			// indexOf found the tag at any offset: a missing tag gives -1+13 = 12, and 12 is not
			// greater than 12.
			int index1=strResp.indexOf("<RETURN_CODE>")+"<RETURN_CODE>".length();
			int index2=strResp.indexOf("</RETURN_CODE>");
			String returnCode="";
			if(index1>"<RETURN_CODE>".length()-1 && index2>index1){
				returnCode=strResp.substring(index1,index2);
				System.out.println("returnCode:"+returnCode);
				// The empty branch is deliberate. Only a code containing "Err" goes on to the
				// replacements below; any other code, or a missing code, returns the response
				// unchanged.
				if (returnCode.indexOf("Err")>=0){
				}else {
					return strResp;
				}
			}else{
				System.out.println("else");
				return strResp;
			}
			index1=strReq.indexOf("<REQUEST_SN>")+"<REQUEST_SN>".length();
			index2=strReq.indexOf("</REQUEST_SN>");
			int index3=strResp.indexOf("<REQUEST_SN>")+"<REQUEST_SN>".length();
			int index4=strResp.indexOf("</REQUEST_SN>");
			String strRequestSn="";
			System.out.println("1:"+index1+"2:"+index2+"3:"+index3+"4:"+index4);
			// The request value must be non-empty (index2 > index1), but the response element may
			// be empty (index4 >= index3). The text between the response tags is replaced with the
			// request's value. Positions are recomputed before each later tag, because every
			// splice changes the length of strResp.
			if(index1>"<REQUEST_SN>".length()-1 && index2>index1 &&
					index3>"<REQUEST_SN>".length()-1 && index4>=index3)
			{
				strRequestSn=strReq.substring(index1,index2);
                strResp=strResp.substring(0,index3)+strRequestSn+strResp.substring(index4);
				System.out.println("REQUESTSN"+strResp);
            }
			index1=strReq.indexOf("<CUST_ID>")+"<CUST_ID>".length();
			index2=strReq.indexOf("</CUST_ID>");
			index3=strResp.indexOf("<CUST_ID>")+"<CUST_ID>".length();
			index4=strResp.indexOf("</CUST_ID>");
			String txCustid="";
			if(index1>"<CUST_ID>".length()-1 && index2>index1 &&
					index3>"<CUST_ID>".length()-1 && index4>=index3)
			{
				txCustid=strReq.substring(index1,index2);
				strResp=strResp.substring(0,index3)+txCustid+strResp.substring(index4);
				System.out.println("CUST_ID"+strResp);
			}
			index1=strReq.indexOf("<TX_CODE>")+"<TX_CODE>".length();
			index2=strReq.indexOf("</TX_CODE>");
			index3=strResp.indexOf("<TX_CODE>")+"<TX_CODE>".length();
			index4=strResp.indexOf("</TX_CODE>");
            String txCode="";
			if(index1>"<TX_CODE>".length()-1 && index2>index1 &&
					index3>"<TX_CODE>".length()-1 && index4>=index3)
			{
                txCode=strReq.substring(index1,index2);
                strResp=strResp.substring(0,index3)+txCode+strResp.substring(index4);
                System.out.println("TX_CODE"+strResp);
            }
			return strResp;
		} catch (Exception e) {
			e.printStackTrace();
			return strResp;
		}
		
	}
    /**
     * The malformed ";/REQUEST_SN>" in wrongString has no closing tag, so getSN returns "".
     * correctInfo fills the empty REQUEST_SN, CUST_ID and TX_CODE of the Err1015 response with
     * "2011919151452", "Z196****" and "6W9101".
     */
    public static void main(String[] args) {
        String stime = StringUti.getCurTime();
        System.out.println(stime);
        String rightString = "<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"yes\" ?>"
                             +"<TX><REQUEST_SN>2011919151452</REQUEST_SN>"
                             +"<CUST_ID>Z196****</CUST_ID>"
                             +"<USER_ID>WLPT07</USER_ID>"
                             +"<PASSWORD>******</PASSWORD>"
                             +"<TX_CODE>6W9101</TX_CODE>"
                             +"<LANGUAGE>CN</LANGUAGE>"
                             +"<TX_INFO>"
                             +"<REM1>REMARK1</REM1>"
                             +"<REM2>REMARK2</REM2>"
                             +"</TX_INFO>"
                             +"</TX>";
        System.out.println("rightSN"+StringUti.getSN(rightString));
        String wrongString = "<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"yes\" ?>"
            +"<TX><REQUEST_SN>;/REQUEST_SN>"
            +"<CUST_ID>Z196****</CUST_ID>"
            +"<USER_ID>WLPT07</USER_ID>"
            +"<PASSWORD>******</PASSWORD>"
            +"<TX_CODE>6W9101</TX_CODE>"
            +"<LANGUAGE>CN</LANGUAGE>"
            +"<TX_INFO>"
            +"<REM1>REMARK1</REM1>"
            +"<REM2>REMARK2</REM2>"
            +"</TX_INFO>"
            +"</TX>";
        System.out.println("wrongString"+StringUti.getSN(wrongString));
        String rightreturn = "<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"yes\" ?>"
            +"<TX><REQUEST_SN></REQUEST_SN>"
            +"<RETURN_CODE>Err1015</RETURN_CODE>"
            +"<TX_CODE></TX_CODE>"
            +"<CUST_ID></CUST_ID>"
            +"<RETURN_MSG>连接服务器失败(12007)</RETURN_MSG>"
            +"</TX>";
        System.out.println("Rightreturn before corr:\n"+rightreturn+"\n"+
                            "after corr:"+correctInfo(rightString,rightreturn));
    }

}
