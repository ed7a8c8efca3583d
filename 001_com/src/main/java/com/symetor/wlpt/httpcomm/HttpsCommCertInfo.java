/*
 * Holds one customer and user pair's key store file, password, certificate number and SSLContext.
 * An instance starts with only its ids. setCertInfo fills all four values at once and sets
 * isInitial, which lets callers tell whether certificate data has been loaded.
 */
package com.symetor.wlpt.httpcomm;

import javax.net.ssl.SSLContext;

/**
 * https 请求证书信息类
 */
public class HttpsCommCertInfo
{
    /**
     * False until setCertInfo runs. Nothing resets it afterwards.
     */
    private boolean isInitial = false;
    private String sCustId = "";
    private String sUserId = "";
    // 私钥证书文件及密码
    private String KEY_STORE_FILE = ""; 
    private String KEY_STORE_PASS = "";
    private String sCertNo = "";
    private SSLContext sslContext = null;

    public HttpsCommCertInfo(String sCustId, String sUserId)
    {
        super();
        this.sCustId = sCustId;
        this.sUserId = sUserId;
    }

    /**
     * The values are stored as given, with no checks, so null or empty arguments still mark the
     * entry as initialised.
     */
    public void setCertInfo(String KEY_STORE_FILE, String KEY_STORE_PASS, String sCertNo, SSLContext sslContext)
    {
        this.KEY_STORE_FILE = KEY_STORE_FILE;
        this.KEY_STORE_PASS = KEY_STORE_PASS;
        this.sCertNo = sCertNo;
        this.sslContext = sslContext;
        this.isInitial = true;
    }
    
    public boolean isInitial()
    {
        return isInitial;
    }

    public String getsCustId()
    {
        return sCustId;
    }

    public String getsUserId()
    {
        return sUserId;
    }

    public String getKEY_STORE_FILE()
    {
        return KEY_STORE_FILE;
    }

    public String getKEY_STORE_PASS()
    {
        return KEY_STORE_PASS;
    }

    public String getsCertNo()
    {
        return sCertNo;
    }

    public SSLContext getSslContext()
    {
        return sslContext;
    }
}
