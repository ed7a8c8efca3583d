package com.symetor.wlpt.httpcomm;

import com.zalneno.extension.httpsadapter.SignXMLMessage;

/**
 * https 请求证书加载类
 */
public class HttpsCommFactory
{
    private static HttpsComm comm = null;

    // 私钥证书文件及密码
    private static String KEY_STORE_FILE = null; 
    private static String KEY_STORE_PASS = null;

    private HttpsCommFactory()
    {
    }
    
    public static void initial(String sCertFile, String sCertPassword)
    {
        KEY_STORE_FILE = sCertFile;
        KEY_STORE_PASS = sCertPassword;
    }

    /**
     * One shared HttpsComm is built on the first call; calling initial() afterwards no longer
     * affects it. When neither file nor password was set, dealFileCert runs first; it sets both
     * only for COMM_TYPE 2, otherwise both are passed as null.
     */
    public static HttpsComm getInstance() throws Exception
    {
        if (comm == null)
        {
            if (KEY_STORE_FILE == null && KEY_STORE_PASS == null)
            {
                SignXMLMessage.dealFileCert();
            }

            comm = new HttpsComm(KEY_STORE_FILE, KEY_STORE_PASS);
        }

        return comm;
    }
}
