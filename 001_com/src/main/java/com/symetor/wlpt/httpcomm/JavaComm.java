package com.symetor.wlpt.httpcomm;

/**
 * java 通讯公共处理类
 */
public class JavaComm
{
    // 请求报文内容编码格式
    private static final String sEncoding = "GB18030";
    
    /**
     * 发送HTTP 请求<br>
     * sRequest自己包含url和参数列表，分隔符为"?"
     * 
     * @param requestByte 请求报文内容（URL?参数列表）
     * @param nRequestByteLen 请求报文长度
     * @param nSslType ssl 类型
     * @return 请求响应内容
     * @throws Exception http 请求过程中出现异常时抛出
     */
    public static byte[] sendRequest(byte[] requestByte, int nRequestByteLen, int nSslType) throws Exception
    {
        // The request is decoded as GB18030 and split at the first '?': the URL comes before it,
        // the POST body after. Without a '?', nothing is sent and a zero-length array is returned.
        String sRequest = new String(requestByte, sEncoding);
        String sResponse = "";

        if (sRequest != null && sRequest.indexOf("?") != -1)
        {
            String sUrl = sRequest.substring(0, sRequest.indexOf("?"));
            String sParam = sRequest.substring(sRequest.indexOf("?") + 1);

            sResponse = HttpsCommFactory.getInstance().sendPost(sUrl, sParam);
        }

        return sResponse.getBytes(sEncoding);
    }

    /**
     * 下载文件
     * 
     * @param requestByte 文件发放地址
     * @param nRequestByteLen 文件发放地址长度
     * @param filenameByte 存放文件的路径（含文件名称）
     * @param nFlleNameByteLen 存放文件的路径（含文件名称）长度
     * @param nStartPos 预留
     * @param nDownloadSize 预留
     * @return 下载文件路径，下载失败是返回空或 null
     */
    public static byte[] downloadFile(byte[] requestByte, int nRequestByteLen, byte[] filenameByte, int nFlleNameByteLen, int nStartPos, int nDownloadSize)
    {
        try
        {
            String sUrl = new String(requestByte, sEncoding);
            String sFileName = new String(filenameByte, sEncoding);

            String sResponseXml = HttpsCommFactory.getInstance().downloadFile(sUrl, sFileName);

            // The response is encoded as GB18030, as the callers decode it. Any failure returns null.
            return sResponseXml.getBytes(sEncoding);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 上传文件
     * 
     * @param requestByte 文件接收地址和文件请求报文内容（URL?参数列表）
     * @param nRequestByteLen 文件接收地址和文件请求报文内容（URL?参数列表）长度
     * @param filenameByte 上传文件所在路径
     * @param nFlleNameByteLen 上传文件所在路径长度
     * @return 上传结果响应报文（通讯成功既返回文件请求响应报文，通讯失败则返回 null 或 空）
     */
    public static byte[] uploadFile(byte[] requestByte, int nRequestByteLen, byte[] filenameByte, int nFlleNameByteLen)
    {
        try
        {
            String sRequest = new String(requestByte, sEncoding);
            String sFileName = new String(filenameByte, sEncoding);

            // The string is passed whole, '?' included, to uploadFile. Without a '?', null is
            // returned.
            if (sRequest != null && sRequest.indexOf("?") != -1)
            {
                String sResponseXml = HttpsCommFactory.getInstance().uploadFile(sRequest, sFileName);

                return sResponseXml.getBytes(sEncoding);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    // 证书有效期
    public static byte[] getInvalidDate()
    {
        try
        {
            // Returns the validity date as GB18030 bytes, or null if any step fails.
            return HttpsCommFactory.getInstance().getInvalidDate().getBytes(sEncoding);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

}
