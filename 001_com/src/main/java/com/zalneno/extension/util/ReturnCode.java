/*
 * Prefixes an error return code with "WLPT_" inside an XML reply, only when
 * WebBrowserHttpsAdapter.ERR_CODE is "1"; any other reply is returned unchanged.
 */
package com.zalneno.extension.util;

import com.zalneno.adapter.httpsadapter.WebBrowserHttpsAdapter;

public class ReturnCode {
	
	/**
	 * 判断接收到的rnXML是否需要修改其中的returnCode，并返回修改后的rnXML
	 * @param rnXML
	 * @return
	 */
	public static String changeReturnCode(String rnXML){
		String newRnXML = "";
		if("1".equals(WebBrowserHttpsAdapter.ERR_CODE)){
			if(rnXML.startsWith("<?xml")&&rnXML.indexOf("<RETURN_CODE>")>-1&&rnXML.indexOf("</RETURN_CODE>")>-1){ //rnXML包含returnCode
				// 13 is the length of "<RETURN_CODE>"; e.g. "Err0001" (7 characters) becomes
				// "WLPT_Err0001".
				String rnCode = rnXML.substring(rnXML.indexOf("<RETURN_CODE>")+13,rnXML.indexOf("</RETURN_CODE>")); //得到rnXML中的returnCode
				if(rnCode.length()==7&&rnCode.startsWith("Err")) //returnCode需要修改，添加WLPT_
					newRnXML = rnXML.substring(0,rnXML.indexOf("<RETURN_CODE>")+13)+"WLPT_"+rnCode+rnXML.substring(rnXML.indexOf("</RETURN_CODE>"));
				else //returnCode不需修改
					newRnXML = rnXML;
			}else //rnXML中没有returnCode，不修改
				newRnXML = rnXML;
		}else
			newRnXML = rnXML;
		return newRnXML;
	}
}
