/*
 * Keeps HttpsCommCertInfo entries in one lazily created shared instance. A lookup scans the Vector
 * linearly for a matching customer and user id. On a miss it stores a new, uninitialised entry, so
 * later lookups with the same pair return that same object.
 */
package com.symetor.wlpt.httpcomm;

import java.util.Vector;

public class HttpsCommCertInfoFactory
{
    private static HttpsCommCertInfoFactory factory = null;

    private Vector<HttpsCommCertInfo> certInfoList = null;

    private HttpsCommCertInfoFactory()
    {
        certInfoList = new Vector<HttpsCommCertInfo>();
    }

    public static HttpsCommCertInfoFactory getInstance()
    {
        if (factory == null)
        {
            factory = new HttpsCommCertInfoFactory();
        }

        return factory;
    }

    public HttpsCommCertInfo getHttpsCommCertInfo(String sCustId, String sUserId)
    {
        HttpsCommCertInfo certInfo = null;
        for (int i = 0; i < certInfoList.size(); i++)
        {
            certInfo = certInfoList.elementAt(i);
            if (certInfo.getsCustId().equals(sCustId) && certInfo.getsUserId().equals(sUserId))
            {
                return certInfo;
            }
        }

        // The new entry has isInitial false until a caller runs setCertInfo on it.
        certInfo = new HttpsCommCertInfo(sCustId, sUserId);
        certInfoList.add(certInfo);

        return certInfo;
    }
}
