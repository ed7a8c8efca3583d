/*
 * Checks host names by delegating every call to the platform's default HttpsURLConnection
 * verifier.
 */
package com.symetor.wlpt.httpcomm;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * HOST验证接口实现类
 */
public class MyHostnameVerifier implements HostnameVerifier
{
    // 平台默认的主机名校验器
    private static final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    public boolean verify(String hostname, SSLSession session)
    {
        // 按平台默认规则校验主机名
        return platformVerifier.verify(hostname, session);
    }
}
