/*
 * Holds one user entry of the multi-user configuration as plain fields with getters and setters;
 * the certificate number has a getter but no setter, so nothing in this class assigns it.
 */
package com.symetor.wlpt.mutilusers;

/**
 * MutilUsersConfig.xml 中的一个 USER：客户号、操作员号、密码（CAST5 密文）。
 * 证书号不在文件中，保持 null。
 */
public class MutilUsersConfig {
	private String sCustId;
	private String sUserId;
	private String sPassword;
	private String sCertNo;

	public String getsCustId() {
		return sCustId;
	}

	public void setsCustId(String sCustId) {
		this.sCustId = sCustId;
	}

	public String getsUserId() {
		return sUserId;
	}

	public void setsUserId(String sUserId) {
		this.sUserId = sUserId;
	}

	public String getsPassword() {
		return sPassword;
	}

	public void setsPassword(String sPassword) {
		this.sPassword = sPassword;
	}

	public String getsCertNo() {
		return sCertNo;
	}
}
