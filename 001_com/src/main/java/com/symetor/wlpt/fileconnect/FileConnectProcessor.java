/*
 * Polls a request directory for request XML files and forwards each valid one through the
 * SocketAdapterBridge on a fixed worker pool. Each response is written to a sibling response
 * directory. The constructor creates ../fileconnect with its request and response subdirectories,
 * and reads the pool size and polling interval from GlobalConfigInfo. run() sleeps, lists the
 * request directory, validates and deletes each file, and submits one FileConnectWorker per
 * accepted file. stopService() and run() coordinate through two volatile flags: isStop asks the
 * loop to end, and bShutdown reports that it has ended.
 */
package com.symetor.wlpt.fileconnect;

import com.symetor.wlpt.encrypt.LogEncrypt;
import com.symetor.wlpt.util.FileUtil;
import com.symetor.wlpt.util.GlobalConfigInfo;
import com.symetor.wlpt.util.StringUti;
import com.zalneno.extension.socketadapter.CreateUniqueId;
import com.zalneno.extension.socketadapter.SocketAdapterBridge;
import com.zalneno.extension.util.HiddenWriter;
import com.zalneno.extension.util.TimeUti;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;

public class FileConnectProcessor extends Thread
{
    // 日志处理
    private Logger log = Logger.getLogger(this.getClass().getName());
    private Log trace = LogFactory.getLog("trace");
    // 文件目录
    private static final String baseDir = "../fileconnect";
    /**
     * Both directories are relative paths, so they resolve against the process working directory.
     */
    private static final String requestDir = baseDir + "/request";
    private static final String responseDir = baseDir + "/response";

    // 文件请求目录
    private File requestPath = null;
    // 异步线程停止标志
    private volatile boolean isStop = false;
    // 前置机通讯转发类
    private SocketAdapterBridge socketAdapterBridge = null;
    // 是否对交易报文进行加密处理
    private boolean bEncryptLog = false;
    // 工作线程池
    private ExecutorService workerThreadPool = null;
    // 文件请求轮询间隔
    private long nInterval = 15000;
    // 线程停止标志
    private volatile boolean bShutdown = false;

    /**
     * 类初始化
     * 
     * @param socketAdapterBridge 前置机通讯转发类
     * @throws IOException 初始化文件请求、响应目录时抛出IO异常
     */
    public FileConnectProcessor(SocketAdapterBridge socketAdapterBridge) throws IOException
    {
        super();
        this.socketAdapterBridge = socketAdapterBridge;

        this.bEncryptLog = GlobalConfigInfo.isEncryptLog();

        // The base directory is created before its children because mkdir creates only one level.
        // Its result is not checked; a missing request directory shows up later as a null
        // listFiles result.
        File path = new File(baseDir);
        if (!path.exists() || !path.isDirectory())
        {
            path.mkdir();
        }
        requestPath = new File(requestDir);
        if (!requestPath.exists() || !requestPath.isDirectory())
        {
            requestPath.mkdir();
        }
        path = new File(responseDir);
        if (!path.exists() || !path.isDirectory())
        {
            path.mkdir();
        }

        // A non-numeric configured value throws NumberFormatException out of the constructor.
        int nThreadPoolSize = Integer.parseInt(GlobalConfigInfo.getKeyValue(
                "FILE_CONNECT_THREAD_COUNT", "3")); // 默认工作线程个数为3
        this.workerThreadPool = Executors.newFixedThreadPool(nThreadPoolSize);

        this.nInterval = Integer.parseInt(GlobalConfigInfo.getKeyValue(
                "FILE_CONNECT_PROCESS_INTERVAL", "15000")); // 默认设置轮询间隔为15s
    }

    /**
     * 停止线程
     */
    public void stopService()
    {
        // run() sees this flag only after its current sleep and scan finish. The wait below can
        // therefore last about one polling interval plus up to 5 seconds. Workers already
        // submitted to the pool are not waited for.
        this.isStop = true;

        // 等待线程结束
        do
        {
            try
            {
                sleep(5000);
            }
            catch (InterruptedException e1)
            {
                e1.printStackTrace();
            }

        } while (!this.bShutdown);
    }

    @Override
    public void run()
    {
        while (!this.isStop)
        {
            try
            {
                // Sleeping comes before the scan, so even the first file waits one full interval.
                sleep(nInterval);
            }
            catch (InterruptedException e1)
            {
                e1.printStackTrace();
            }

            // 获取请求文件
            File[] requestFileList = requestPath.listFiles();

            // listFiles returns null when the directory is missing or cannot be read, and that
            // pass is skipped.
            if (null != requestFileList)
            {
                for (int i = 0; i < requestFileList.length; i++)
                {
                    // 读取请求文件
                    String sRequestXml = checkAndReadRequestFile(requestFileList[i]);

                    // Every listed file is deleted whether it passed validation or not, so
                    // rejected files are not read again on the next pass.
                    boolean bDelete = requestFileList[i].delete();

                    if (!"".equals(sRequestXml))
                    {
                        // Only a deleted file is submitted, so the same file is never handed to
                        // two workers. A valid file that cannot be deleted stays in place and is
                        // read again on the next pass.
                        if(bDelete)
                        {
                            // The worker receives the full file name, extension included, and uses
                            // it to build the response file name.
                            workerThreadPool.execute(new FileConnectWorker(requestFileList[i].getName(), sRequestXml));
                        }
                        else
                        {
                            trace.error("读取文件请求报文：删除请求报文文件失败");
                        }
                    }
                    else
                    {
                        trace.error(new StringBuilder("读取文件请求报文异常：文件内容为空或文件名格式不正确(").append(requestFileList[i].getName()).append(")").toString());
                    }
                }
            }
        }

        this.bShutdown = true;
    }

    /**
     * 检查并读取请求文件内容
     * 
     * @param requestFile 请求文件对象
     * 
     * @return 文件请求报文内容，读取失败或报文不合法时返回空字符串
     */
    public String checkAndReadRequestFile(File requestFile)
    {
        // 1. 文件名称合法性检查
        // 1.1 文件名合法性检查
        String sFileName = requestFile.getName();

        // When the name has no dot, lastIndexOf returns -1, so the whole name is compared as the
        // extension.
        String sFileExt = sFileName.substring(sFileName.lastIndexOf(".") + 1);

        // 1.1.1 判断文件后缀名必须为 XML
        if (!sFileExt.toUpperCase().equals("XML"))
        {
            return "";
        }

        // 1.2 获取文件名（去除后缀名）
        sFileName = sFileName.substring(0, sFileName.lastIndexOf("."));

        // 1.2.1 拆分文件名并判断文件名长度，约定文件名格式为：FileRequest++$TXCODE++$SN++$MAKETIME
        String[] defFileName = sFileName.split("\\+\\+");

        // For example, FileRequest++TX01++SN01++<14 digits>.xml splits into four parts. split
        // drops trailing empty strings, so a name ending in "++" gives fewer parts and is
        // rejected.
        if (null == defFileName || 4 != defFileName.length)
        {
            return "";
        }

        // 1.3 文件名格式检查
        // "FileRequest" 字符串判断
        if (!defFileName[0].equals("FileRequest"))
        {
            return "";
        }

        // $MAKETIME 字符串长度判断和格式判断
        String sMakeTime = defFileName[3];
        // The length check enforces the 14-character field. SimpleDateFormat is lenient by
        // default, so parse rejects non-numeric text more than out-of-range field values.
        if (sMakeTime.length() != 14)
        {
            return "";
        }
        else
        {
            // 判断 sMakeTime 字段值是否合法
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

            try
            {
                sdf.parse(sMakeTime);
            }
            catch (ParseException e)
            {
                return "";
            }
        }

        // 2. 读取请求文件
        FileInputStream in = null;
        boolean bRead = true;
        StringBuffer sb = null;
        try
        {
            in = new FileInputStream(requestFile);
            sb = new StringBuffer();

            // Bytes are decoded with the platform default charset, by one reader, so a character
            // split across two reads is decoded whole.
            InputStreamReader reader = new InputStreamReader(in);
            char[] buffer = new char[8192];
            int nRead = 0;

            while ((nRead = reader.read(buffer)) != -1)
            {
                sb.append(new String(buffer, 0, nRead));
            }
        }
        catch (FileNotFoundException e)
        {
            bRead = false;
        }
        catch (IOException e)
        {
            bRead = false;
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    bRead = false;
                }
            }
        }

        // Any failure to open, read or close the file gives an empty result.
        if (bRead)
        {
            String sRequestXml = sb.toString();
            // 3. 判断请求文件内容是否合法
            // 3.1 交易码检查
            String sTxcode = StringUti.getTxcode(sRequestXml);
            // The transaction code inside the XML must be non-empty and equal the second part of
            // the file name. The serial number below must likewise equal the third part.
            if (sTxcode.equals("") || !sTxcode.equals(defFileName[1]))
            {
                return "";
            }

            // 3.2 报文流水号检查
            String sRequetSn = StringUti.getSN(sRequestXml);
            if (sRequetSn.equals("") || !sRequetSn.equals(defFileName[2]))
            {
                return "";
            }

            // run() treats an empty string as rejection, so an empty file is rejected like an
            // invalid one.
            return sRequestXml;
        }
        else
        {
            return "";
        }
    }

    /**
     * 文件请求异步操作工作类
     */
    class FileConnectWorker implements Runnable
    {
        private String sRequestXml = "";
        private String sRequestFileName = "";

        public FileConnectWorker(String sRequestFileName, String sRequestXml)
        {
            this.sRequestFileName = sRequestFileName;
            this.sRequestXml = sRequestXml;
        }

        @Override
        public void run()
        {
            try
            {
                // 文件请求报文处理
                // 1. 记录流水日志
                String sn = StringUti.getSN(this.sRequestXml);

                // log receives HiddenWriter.gerReqFrm output. trace receives gerReqAll output,
                // passed through LogEncrypt.encrypt when bEncryptLog is set.
                log.info(new StringBuilder("收到文件请求报文：").append(sn).append("\r\n").append(HiddenWriter.gerReqFrm(this.sRequestXml)).toString());
                if (bEncryptLog)
                {
                    trace.info(new StringBuilder("收到文件请求报文：").append(sn).append("\r\n").append(LogEncrypt.encrypt(HiddenWriter.gerReqAll(sRequestXml))).toString());
                }
                else
                {
                    trace.info(new StringBuilder("收到文件请求报文：").append(sn).append("\r\n").append(HiddenWriter.gerReqAll(this.sRequestXml)).toString());
                }

                // 2. 执行文件报文请求
                // 3. 获取文件请求响应报文内容
                String begintime = TimeUti.getCurTime(); // 交易开始处理时间
                String uniqueId = CreateUniqueId.getUniqueMessageId(); // 流水号
                // A fresh unique message id is generated for each request, and the returned
                // response string is both written to a file and logged.
                String sResponseXml = socketAdapterBridge.putSocketEntityIntoMap(uniqueId, this.sRequestXml);

                // 4. 将文件响应报文写入文件
                writeReponseToFile(sResponseXml);

                // The end time is taken after the response file is written, so the logged total
                // includes the file write.
                String endtime = TimeUti.getCurTime(); // 交易处理结束时间

                // 5. 将文件响应报文写入日志
                String sRequestSn = StringUti.getSN(sResponseXml);
                // When the response carries no serial number, the request's serial number labels
                // the response log entries.
                if (sRequestSn == null || "".equals(sRequestSn))
                {
                    sRequestSn = StringUti.getSN(this.sRequestXml);
                }

                if (bEncryptLog)
                {
                    trace.info(new StringBuilder("文件请求响应报文：").append(sRequestSn).append("\r\n").append(LogEncrypt.encrypt(sResponseXml)).toString());
                }
                else
                {
                    trace.info(new StringBuilder("文件请求响应报文：").append(sRequestSn).append("\r\n").append(sResponseXml).toString());
                }
                log.info(new StringBuilder("文件请求响应报文：").append(sRequestSn).append(";总耗时:").append(TimeUti.getTimeinMill(begintime, endtime)).append("\r\n").append(HiddenWriter.gerRespFrm(sResponseXml)).toString());
            }
            catch (Exception e)
            {
                // Any exception from the bridge, the file write or logging ends up here. In that
                // case no response is logged, and no file is written if the failure came first.
                trace.error(new StringBuilder("处理文件请求异常：").append(e.getMessage()).toString());
            }
        }

        /**
         * 将文件响应报文写入文件
         * 
         * @param sResponseXml 文件响应报文内容
         * @throws IOException 写入文件时抛出IO异常
         */
        public void writeReponseToFile(String sResponseXml) throws IOException
        {
            // Only the last extension is removed, so FileRequest++TX01++SN01++T1.xml becomes
            // FileRequest++TX01++SN01++T1++Result++<current time>.xml in the response directory.
            int nIndex = this.sRequestFileName.lastIndexOf(".");

            if (nIndex != -1)
            {
                this.sRequestFileName = this.sRequestFileName.substring(0, nIndex);
            }

            String sMakeFileTime = StringUti.getCurrentTime();

            String sFileName = new StringBuilder(responseDir).append("/").append(this.sRequestFileName).append("++Result++").append(sMakeFileTime).append(".xml").toString();

            FileUtil.writeFile(sFileName, sResponseXml);
        }
    }

}
