/*
 * Reads and writes the multi-user file: a WLPT_USERS root holding USER elements with CUST_ID,
 * OPER_ID and PASSWORD. getInstance creates one instance, which parses the file at construction,
 * or an empty root if the file is absent. getMutilUsersconfig turns that tree into an array and
 * also stores it in the static field that getUserCertNo searches. saveMutilUsersconfig writes a
 * freshly built tree and leaves the parsed one as it was.
 */
package com.symetor.wlpt.mutilusers;

import com.symetor.wlpt.util.StringUti;
import com.zalneno.extension.util.XMLBuilder;

import java.io.File;
import java.io.StringReader;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class MutilUsersConfigXml {

	/**
	 * java.io.File resolves this relative path against the process's working directory.
	 */
	public static final String CONFIG_FILE_NAME = "../conf/MutilUsersConfig.xml";
	/**
	 * Set only by getMutilUsersconfig, so getUserCertNo needs that call to have run first.
	 */
	public static MutilUsersConfig[] mutilUsersConfig = null;
	
	private Document doc = null;
	private Element root = null;
    private XMLBuilder xmlBuilder = null;

	private static MutilUsersConfigXml instance = null;
    
    private MutilUsersConfigXml() {
		try {
			// 文件不存在时从空的用户列表开始，保存时生成该文件
			xmlBuilder = existsMutilUsersConfig() ? new XMLBuilder(CONFIG_FILE_NAME) : new XMLBuilder(new StringReader("<WLPT_USERS/>"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		doc = xmlBuilder.getDocment();
		root = xmlBuilder.getRootElement();
    }
    
    public static MutilUsersConfigXml getInstance() {
    	if (instance == null) {
    		instance = new MutilUsersConfigXml();
    	}
    	return instance;
    }
    
    public static boolean existsMutilUsersConfig() {
    	File file = new File(CONFIG_FILE_NAME);
    	if (file.exists()) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    public MutilUsersConfig[] getMutilUsersconfig() {

		// An empty root gives null, not an empty array, and leaves the static field unchanged.
		List <Element>childList = root.getChildren();
		if (childList.size() == 0)
		{
			return null;
		}

		// Slot i matches child i. A child not named USER leaves its slot null, and a missing
		// sub-element leaves that field unset.
		mutilUsersConfig = new MutilUsersConfig[childList.size()];
		for (int i = 0 ; i < childList.size();i++) {
			Element child = childList.get(i);
			String sChildName = child.getName();
			if ("USER".equals(sChildName)) {
				 mutilUsersConfig[i] = new MutilUsersConfig();
				 List <Element>userChildList = child.getChildren();
				 for (int j = 0 ; j < userChildList.size();j++) {
					 Element userChild = userChildList.get(j);
					 String sUserChildName = userChild.getName();
					 String sUserChildText = userChild.getText();
					 if ("CUST_ID".equals(sUserChildName)) {
						 mutilUsersConfig[i].setsCustId(sUserChildText);
					 } else if ("OPER_ID".equals(sUserChildName)) {
						 mutilUsersConfig[i].setsUserId(sUserChildText);
					 } else if ("PASSWORD".equals(sUserChildName)) {
						 mutilUsersConfig[i].setsPassword(sUserChildText);
					 }
				 }
			 }
		}
		return mutilUsersConfig;
	}

    public void saveMutilUsersconfig(MutilUsersConfig[] configList) {
    	// This local root shadows the field, so later reads on this instance still return the tree
    	// parsed at construction.
    	Element root = new Element("WLPT_USERS");
    	Element user;
    	
    	
    	for (int i = 0 ; i < configList.length ;i++ ) {
    		user = new Element("USER");
    		user.addContent(new Element("CUST_ID").setText(configList[i].getsCustId()));
    		user.addContent(new Element("OPER_ID").setText(configList[i].getsUserId()));
    		user.addContent(new Element("PASSWORD").setText(configList[i].getsPassword()));
    		root.addContent(user);
    	}
        
        try {
            // Writes with four-space indent in UTF-8. A failed write is only printed, and the
            // caller is not told.
            xmlBuilder.outElementToFile(root, "    ", "utf-8", CONFIG_FILE_NAME);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public String getUserCertNo(String sCustId,String sUserId) {
    	String sCertNo = "";
    	
    	// Either id being empty returns an empty string. Otherwise the first entry matching both
    	// ids wins, and no match also returns empty.
    	if ("".equals(sCustId) || "".equals(sUserId)  ) {
    		return sCertNo;
    	}
    	
		for (int i = 0 ; i < mutilUsersConfig.length;i++) {
			if (sCustId.equals(mutilUsersConfig[i].getsCustId()) && sUserId.equals(mutilUsersConfig[i].getsUserId())) {
				sCertNo = mutilUsersConfig[i].getsCertNo();
				break;
			}
		}
		return sCertNo;
    }
    
    public String getUserCertNo(String sRequest) {
    	String sCustId = StringUti.getElement(sRequest,"CUST_ID");
    	// The request uses the USER_ID tag, while the file stores the same value under OPER_ID.
    	String sUserId = StringUti.getElement(sRequest,"USER_ID");
    	return getUserCertNo(sCustId,sUserId);
    }

	public static void main(String[] args) {
	}


}
