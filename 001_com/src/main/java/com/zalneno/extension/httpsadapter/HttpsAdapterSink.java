/*
 * Sends text request messages through an HttpsAdapter and passes each reply back to the thread
 * waiting for it, keyed by the message's JMS correlation ID. putMessage first rejects an absent or
 * invalid adapter and non-text messages. It then takes a slot in a static counter guarded by
 * countLock and calls sendAndReceiveMessage. That method rewrites the request according to
 * customer configuration and picks an adapter.process variant by matching the TX_CODE against
 * configured code lists. It normalizes the reply with correctInfo and publishes the result through
 * SocketAdapterBridge.notifySocketEntity. The limit, the counter and timestmp are static, so every
 * instance shares them.
 */
package com.zalneno.extension.httpsadapter;

import com.symetor.wlpt.encrypt.LogEncrypt;
import com.symetor.wlpt.util.GlobalConfigInfo;
import com.symetor.wlpt.util.StringUti;
import com.zalneno.adapter.httpsadapter.HttpsAdapter;
import com.zalneno.adapter.httpsadapter.WebBrowserHttpsAdapter;
import com.zalneno.extension.socketadapter.CreateUniqueId;
import com.zalneno.extension.socketadapter.SocketAdapterBridge;
import com.zalneno.extension.socketadapter.SocketAdapterSwiftletImpl;
import com.zalneno.extension.socketadapter.SocketEntity;
import com.zalneno.extension.util.CustomerConfigXML;
import com.zalneno.extension.util.HiddenWriter;
import com.zalneno.extension.util.StringHelper;
import com.zalneno.extension.util.TimeUti;
import com.zalneno.extension.util.XmlHelper;
import com.zalneno.extension.util.XmlProcessUtil;
import com.zalneno.jms.MessageCloner;
import com.zalneno.mgmt.Configuration;
import com.zalneno.swiftlet.SwiftletManager;
import com.zalneno.swiftlet.log.LogSwiftlet;
import com.zalneno.swiftlet.trace.TraceSpace;
import com.zalneno.swiftlet.trace.TraceSwiftlet;

import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;

/**
 * BridgeSink that forwards each request to the adapter and answers synchronously;
 * setPersistenceMode, commit and rollback do nothing, so no transactional behaviour is provided
 * here.
 */
public class HttpsAdapterSink implements BridgeSink {

    /**
     * Target of every outbound call; destroy sets it to null, after which putMessage takes the
     * not-connected branch.
     */
    private HttpsAdapter adapter;
    private LogSwiftlet logSwiftlet;

    private TraceSpace traceSpace;
    /**
     * Built as "<swiftlet>/HttpsAdapterSink" and used as the source tag for logSwiftlet errors and
     * trace output.
     */
    private String tracePrefix;
    /**
     * Monitor for both count and the wait/notifyAll handshake in putMessage; static, so the limit
     * applies across all sinks rather than per instance.
     */
    private static Object countLock = new Object();

    private static Logger log = Logger.getLogger(HttpsAdapterSink.class.getName());
    private static Log trace = LogFactory.getLog("trace");
    /**
     * Number of threads currently between acquiring and releasing a slot in putMessage; read and
     * written only while holding countLock, except for the informational log line before the wait.
     */
    private static int count = 0;

    /**
     * Overwritten by every constructor call, so the most recently built sink decides the limit for
     * all. A configured value of 0 or less makes every putMessage wait, since count is never below
     * 0.
     */
    public static int maxCount = 0;
    /**
     * Text spliced in directly after <TX_INFO> for B2B requests when the certificate type is "3";
     * while it stays empty, nothing is inserted.
     */
    public static String timestmp = "";

    HttpsAdapterSink(HttpsAdapter adapter, BridgeSink respSink, BridgeSink errSink, String swiftlet,
            Configuration conf) {
        this.adapter = adapter;
        // Lookups go through SwiftletManager by registered name; the casts assume those swiftlets
        // are the trace and log implementations.
        TraceSwiftlet traceSwiftlet = (TraceSwiftlet) SwiftletManager.getInstance().getSwiftlet("sys$trace");

        this.traceSpace = traceSwiftlet.getTraceSpace("swiftlet");
        tracePrefix = new StringBuilder(String.valueOf(swiftlet)).append('/').append("HttpsAdapterSink").toString();

        this.logSwiftlet = ((LogSwiftlet) SwiftletManager.getInstance().getSwiftlet("sys$log"));
        CustomerConfigXML ccx = CustomerConfigXML.getInstance();
        // Integer.parseInt throws NumberFormatException for null as well as for non-numeric text,
        // so a missing node and a bad value both fall back to 40.
        String max = ccx.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[27]);
        try {
            maxCount = Integer.parseInt(max);
        } catch (NumberFormatException e) {
            maxCount = 40;
        }

    }

    public void setPersistenceMode(String persistenceMode) throws Exception {
    }

    /**
     * Entry point for each message: it validates the input, bounds concurrency, then delegates to
     * sendAndReceiveMessage, which does the real work and the reply notification.
     */
    public void putMessage(Message message) throws Exception {
        // Throwing here propagates to the caller, unlike the non-text case below, which only logs.
        if ((adapter == null) || (!adapter.isValid())) {
            this.logSwiftlet.logError(this.tracePrefix, "适配器尚未连接");
            trace.error("HttpsAdapterSink/适配器尚未连接!");
            throw new Exception("适配器尚未连接");
        }
        // A non-text message is logged and dropped; it is never sent, and SocketAdapterBridge is
        // not notified for it.
        if (!(message instanceof TextMessage)) {
            this.logSwiftlet.logError(this.tracePrefix, "消息不是TestMessage:" + message.toString());
            trace.error("HttpsAdapterSink/消息不是TestMessage:" + message.toString());
            return;
        }
        TextMessage text = (TextMessage) message;
        log.info(StringUti.getSN(text.getText()) + " 当前发EBS工作线程数量:" + count);
        // Start of the measurement that reports how long this thread waited for a free slot.
        String begin = TimeUti.getCurTime();
        // wait until the number of concurrent sender threads drops below the configured limit
        synchronized (countLock) {
            // A loop rather than a single wait, because notifyAll wakes every waiter and only as
            // many as there are free slots may proceed; the rest must re-check and wait again.
            while (count >= maxCount) {
                countLock.wait();
            }
            count += 1;
        }
        String end = TimeUti.getCurTime();
        log.info(StringUti.getSN(text.getText()) + " 任务调度耗时:" + TimeUti.getTimeinMill(begin, end));
        try {
            sendAndReceiveMessage(message);
        } catch (Exception e) {
            throw e;
        } finally {
            // Runs on success, Exception and Error alike, so a failed send still frees its slot;
            // notifyAll lets all waiters re-test the condition.
            synchronized (countLock) {
                count -= 1;
                countLock.notifyAll();
            }
        }
    }

    /**
     * Builds the final request text step by step, sends it in one of four ways, and always tries
     * to deliver some result text, an error message if necessary, to SocketAdapterBridge under the
     * correlation ID.
     */
    void sendAndReceiveMessage(Message message) throws Exception {
        TextMessage text = (TextMessage) message;
        String result = null;
        String requestMessage = null;
        TextMessage resultMsg = null;
        // Clone of the incoming message whose text is replaced by the result; it is only filled in
        // and is not returned or sent on from here.
        resultMsg = (TextMessage) MessageCloner.cloneMessage(text);

        // The correlation ID is the key for both the socketEntityMap lookup and the final
        // notifySocketEntity call.
        String uniqueid = message.getJMSCorrelationID();

        requestMessage = text.getText();
        String sn = StringUti.getSN(requestMessage);
        try {
            boolean SendStatus = true;
            boolean bFinish = false;
            // If no entity is registered under the ID, getRequestTime throws a
            // NullPointerException; the outer catch still notifies with a WLPT_Err1010 result.
            SocketEntity socketEntity = (SocketEntity) SocketAdapterBridge.socketEntityMap.get(uniqueid);
            String strReqTime = socketEntity.getRequestTime();

            String txCode = SignXMLMessage.getElementValue(requestMessage, "TX_CODE");

            CustomerConfigXML ccx = CustomerConfigXML.getInstance();

            String CUST_ID = ccx.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[0]);
            String TRADE_ROAD = ccx.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[20]);
            String IS_NEW_CUST = ccx.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[43]);
            // Both checks are substring tests, so a TRADE_ROAD such as "B2C,B2B" qualifies;
            // IS_NEW_CUST must be exactly "TRUE".
            if ((TRADE_ROAD.indexOf("B2C") > -1) && ("TRUE".equals(IS_NEW_CUST))) {
                String b2c_special_trade = ccx.getCustomerNodeText("B2C_SPECIAL_TRADE");
                // Containment test on the configured list; an empty txCode would match any list,
                // because indexOf("") is 0.
                if (b2c_special_trade.indexOf(txCode) > -1) {

                    // When the text "CUST_ID" occurs nowhere in the request, the element is added,
                    // with the position of <MERCHANTID> passed as the insertion index; otherwise
                    // the existing value is overwritten with the configured one.
                    if (requestMessage.indexOf("CUST_ID") == -1)
                        requestMessage = StringUti.addElement(requestMessage,
                                "CUST_ID", CUST_ID, requestMessage
                                .indexOf("<MERCHANTID>"));
                    else
                        requestMessage = StringUti.setElement(requestMessage,
                                "CUST_ID", CUST_ID);
                }
                String sReqUserId = StringUti.getElement(requestMessage,
                        "USER_ID");
                // Only the last three characters of USER_ID are kept: "AB12345" becomes "345".
                // Null values and values of three characters or fewer pass through unchanged.
                if ((sReqUserId != null) && (sReqUserId.length() > 3)) {
                    sReqUserId = sReqUserId.substring(sReqUserId.length() - 3);
                    requestMessage = StringUti.setElement(requestMessage,
                            "USER_ID", sReqUserId);
                }

            }

            String tx_codes = ccx.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[18]);

            if ((tx_codes != null) && (!"".equals(txCode)) && (tx_codes.indexOf(txCode) > -1)) {

                // The MAC is computed before truncation, so PUB32 is still included in the hashed
                // text. Everything from <PUB32> to the end is then replaced by
                // <MAC>…</MAC></TX_INFO></TX>. A request without <PUB32> makes substring throw,
                // which ends in the outer catch.
                String MAC = makeMAC(requestMessage);
                requestMessage = new StringBuilder(String.valueOf(requestMessage.substring(0,
                                requestMessage.indexOf("<PUB32>"))))
                        .append("<MAC>").append(MAC).append("</MAC></TX_INFO></TX>")
                        .toString();
            }
            String certType = WebBrowserHttpsAdapter.certType;
            if ("3".equals(certType)) {
                log.info("*****************单向SSL，请求报文增加时间戳*****************");
                // 9 is the length of "<TX_INFO>", so the split falls just after the opening tag.
                // Both halves are computed even when the request is not B2B and the result goes
                // unused.
                String prefStr = requestMessage.substring(0, requestMessage.indexOf("<TX_INFO>") + 9);
                String suffStr = requestMessage.substring(requestMessage.indexOf("<TX_INFO>") + 9);
                // Reads TRADE_ROAD by its literal node name rather than through a NODE_NAMES
                // index; the splice happens only when that value contains "B2B".
                String strTradeType = ccx.getCustomerNodeText("TRADE_ROAD");
                if (strTradeType.indexOf("B2B") > -1)
                    requestMessage = prefStr + timestmp + suffStr;
            }

            tx_codes = ccx.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[3]);
            // Signing is needed when the code is listed or when the request already carries a
            // <SIGN_INFO> element.
            if ((tx_codes != null) && (!"".equals(txCode))
                    && ((tx_codes.indexOf(txCode) > -1) || (requestMessage.indexOf("<SIGN_INFO>") > -1))
            ) {
                String begin = TimeUti.getCurTime();
                // Blocks for up to 30 seconds while the request waits in
                // SocketAdapterBridge.signMsgMap; null means timeout, an empty answer or
                // interruption.
                requestMessage = putSocketEntity(requestMessage);
                String end = TimeUti.getCurTime();
                log.info(sn + " 签名耗时:" + TimeUti.getTimeinMill(begin, end));
                if (requestMessage == null) {
                    result = StringUti.errMsg1(sn, "WLPT_Err1010", "等待签名超时，处理出错");
                    SendStatus = false;
                    bFinish = true;
                } else {
                    if (SocketAdapterBridge.WILL_SHOW_DETAIL) {
                        log.info("签名后报文：" + sn + "\r\n" + HiddenWriter.gerReqAll(requestMessage));
                    }
                    String strCurTime = StringUti.getCurTime();
                    // When TimeUti.compare reports true for the current time against the entity's
                    // original request time with the 40000 bound, the request is abandoned with
                    // WLPT_Err1010 instead of being sent.
                    if (TimeUti.compare(strCurTime, strReqTime, 40000L)) {
                        result = StringUti.errMsg(requestMessage, "WLPT_Err1010", "排队和签名等待处理超时，处理失败！");
                        SendStatus = false;
                        bFinish = true;
                    }
                }
            }

            // bFinish is set only by the signing failures above; in that case result already holds
            // the error text and no send is attempted.
            if (!bFinish) {
                if (GlobalConfigInfo.isEncryptLog()) {
                    trace.info(new StringBuilder("发EBS报文:").append(sn).append("\r\n")
                            .append(LogEncrypt.encrypt(HiddenWriter.gerReqAll(requestMessage))).toString());
                } else {
                    trace.info(new StringBuilder("发EBS报文:").append(sn).append("\r\n")
                            .append(HiddenWriter.gerReqAll(requestMessage)).toString());
                }
                String begintime = TimeUti.getCurTime();
                // First dispatch list (mode 2). It is checked independently of the branches below,
                // so it clears SendStatus to keep the plain form post from also running. If the
                // code also appears in the next list, that branch runs too and its result replaces
                // this one.
                tx_codes = ccx.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[12]);
                if ((tx_codes != null) && (!"".equals(txCode)) && (tx_codes.indexOf(txCode) > -1)
                        ) {
                    try {
                        String ret = null;
                        int beginIndexSIGNCERT = requestMessage.indexOf("<SIGNCERT>");
                        if (beginIndexSIGNCERT > -1) {
                            int endIndexSIGNCERT = requestMessage.indexOf("</SIGNCERT>");
                            String SIGNCERT = requestMessage.substring(beginIndexSIGNCERT, endIndexSIGNCERT);

                            // normalize the certificate's line breaks to plain '\n'
                            SIGNCERT = SIGNCERT.replaceAll(String.valueOf('\r'), "@@@").replaceAll(
                                    String.valueOf('\n'), "@@@");
                            String[] SIGNCERTArray = SIGNCERT.split("@@@");

                            String new_SIGNCERT = "";
                            for (int i = 0; i < SIGNCERTArray.length; i++) {
                                new_SIGNCERT = new StringBuilder(String
                                        .valueOf(new_SIGNCERT)).append(SIGNCERTArray[i])
                                        .append("\n").toString();
                            }

                            new_SIGNCERT = new_SIGNCERT.substring(0, new_SIGNCERT.length() - 1);

                            // String.replace substitutes every literal occurrence of the old span,
                            // not only the one found at beginIndexSIGNCERT.
                            requestMessage = requestMessage.replace(requestMessage.substring(
                                    beginIndexSIGNCERT, endIndexSIGNCERT), new_SIGNCERT);
                        }
                        // The request is encoded and the reply decoded as GB18030, so byte lengths
                        // seen by the adapter depend on that charset.
                        ret = new String(
                                this.adapter.process("",
                                        requestMessage.getBytes("GB18030"), 2), "GB18030");
                        result = correctInfo(requestMessage, ret);
                    } catch (Exception e) {
                        String msg = e.getMessage();
                        e.printStackTrace();
                        trace.error("请求报文出错：", e);
                        this.logSwiftlet.logError(this.tracePrefix,
                                "请求报文出错：" + e.toString());
                        result = StringUti.errMsg(requestMessage, "WLPT_Err1010", msg);
                    }

                    SendStatus = false;
                }
                tx_codes = ccx.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[21]);
                if ((tx_codes != null) && (!"".equals(txCode)) && (tx_codes.indexOf(txCode) > -1)
                ) {
                    // This code goes through mode 5 without its own try, so any failure falls
                    // through to the outer catch and its generic WLPT_Err1010 text.
                    if ("6W0110".equals(txCode)) {
                        String ret = new String(
                                this.adapter.process("",
                                        requestMessage.getBytes("GB18030"), 5), "GB18030");

                        result = correctInfo(requestMessage, ret);
                        SendStatus = false;
                    } else {
                        try {
                            String ret = null;
                            // 11 is the length of "<SEND_FILE>". A missing element gives an
                            // invalid substring range, which the local catch reports as an upload
                            // error.
                            int beginIndex = requestMessage.indexOf("<SEND_FILE>") + 11;
                            int endIndex = requestMessage.indexOf("</SEND_FILE>");
                            String SEND_FILE = requestMessage.substring(beginIndex, endIndex);

                            // The URL is built in a fixed order. For a base U it becomes, for
                            // example, "U?custType=COMMON&filePath=P&SEND_FILE=F", with P and F
                            // copied from the request as they appear.
                            String BIGUPLOAD_URL = ccx.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[22]);
                            String CUSTOMER_TYPE = ccx.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[17]);
                            if ("VIP".equals(CUSTOMER_TYPE))
                                BIGUPLOAD_URL = new StringBuilder(String
                                        .valueOf(BIGUPLOAD_URL)).append("?custType=VIP")
                                        .toString();
                            else {
                                BIGUPLOAD_URL = new StringBuilder(String
                                        .valueOf(BIGUPLOAD_URL)).append("?custType=COMMON")
                                        .toString();
                            }
                            // FILEPATH is optional: 10 skips the opening tag, and the parameter is
                            // added only when both tags are present.
                            beginIndex = requestMessage.indexOf("<FILEPATH>");
                            endIndex = requestMessage.indexOf("</FILEPATH>");
                            if ((beginIndex != -1) && (endIndex != -1)) {
                                String filePath = requestMessage.substring(
                                        beginIndex + 10, endIndex);
                                BIGUPLOAD_URL = new StringBuilder(String
                                        .valueOf(BIGUPLOAD_URL)).append("&filePath=")
                                        .append(filePath).toString();
                            }
                            BIGUPLOAD_URL = new StringBuilder(String
                                    .valueOf(BIGUPLOAD_URL)).append("&SEND_FILE=")
                                    .append(SEND_FILE).toString();
                            ret = new String(
                                    this.adapter.process(BIGUPLOAD_URL,
                                            requestMessage.getBytes("GB18030"), 4), "GB18030");

                            result = correctInfo(requestMessage, ret);
                        } catch (Exception e) {
                            e.printStackTrace();
                            this.logSwiftlet
                                    .logError(this.tracePrefix, "请求报文出错：" + e.toString());
                            trace.error("大文件上传交易请求报文出错：", e);
                            result = StringUti.errMsg(requestMessage, "WLPT_Err1010",
                                    "大文件上传交易请求报文出错");
                        }
                        SendStatus = false;
                    }
                } else {
                    tx_codes = ccx.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[15]);
                    if ((tx_codes != null) && (!"".equals(txCode)) && (tx_codes.indexOf(txCode) > -1)
                    ) {
                        // Download branch (mode 3); reached only when the code is not in the
                        // upload list checked above.
                        try {
                            SocketAdapterSwiftletImpl.DOWNLOAD_RESPONSE_MESSAGE = SocketAdapterSwiftletImpl.DOWNLOAD_RESPONSE_MESSAGE
                                    .replaceAll("6W9101", txCode);

                            String ret = new String(
                                    this.adapter.process("",
                                            requestMessage.getBytes("GB18030"), 3), "GB18030");

                            result = correctInfo(requestMessage, ret);
                        } catch (Exception e) {
                            e.printStackTrace();
                            this.logSwiftlet
                                    .logError(this.tracePrefix, "请求报文出错：" + e.toString());
                            trace.error("大文件下载交易请求报文出错：" + StringUti.printStackTraceToString(e));
                            result = StringUti.errMsg(requestMessage, "WLPT_Err1010", "未知错误，请与系统管理员或者银行联系(1000)");
                        }

                        SendStatus = false;
                    } else {
                        // Fallback path: true only when no earlier branch cleared SendStatus. The
                        // body is sent as a "txXml=" form field through the single-argument
                        // process call, and the prefixed text is what correctInfo reads the
                        // request tags from.
                        if (SendStatus) {
                            requestMessage = "txXml=" + requestMessage;
                            String ret = new String(this.adapter
                                    .process(requestMessage.getBytes("GB18030")), "GB18030");
                            result = correctInfo(requestMessage, ret);
                        }
                    }

                }
                log.info(new StringBuilder(String.valueOf(sn)).append(" EBS返回耗时:")
                        .append(TimeUti.getTimeinMill(begintime, TimeUti.getCurTime())).toString());
            }

            // Reached both for successful sends and for the signing errors collected above; the
            // waiting side gets result through notifySocketEntity.
            resultMsg.setText(result);
            SocketAdapterBridge.notifySocketEntity(uniqueid, result);
        } catch (Exception e) {
            result = StringUti.errMsg(requestMessage, "WLPT_Err1010", "未知错误，请与系统管理员或者银行联系(1000)");
            resultMsg.setText(result);
            SocketAdapterBridge.notifySocketEntity(uniqueid, result);
            e.printStackTrace();
            this.logSwiftlet.logError(this.tracePrefix, "Adapter call exception:" + e);
            trace.error("HttpsAdapterSink/Adapter call exception:", e);
        } catch (Error err) {
            result = StringUti.errMsg(requestMessage, "WLPT_Err1011", "未知错误，请与系统管理员或者银行联系(1000)");
            resultMsg.setText(result);
            SocketAdapterBridge.notifySocketEntity(uniqueid, result);
            this.logSwiftlet.logError(this.tracePrefix, "Adapter call error:" + err);
            trace.error("HttpsAdapterSink/Adapter call error:", err);
            err.printStackTrace();
            throw err;
        }
    }

    /**
     * Builds a fixed-order key=value string from request elements, with CURCODE always "01" and
     * PUB32 last, and returns the MD5Hash of it. Changing any field name or the order changes the
     * MAC. Being static synchronized, it serializes all callers on the class monitor.
     */
    public static synchronized String makeMAC(String requestMessage) throws Exception {
        XmlHelper xh = new XmlHelper(requestMessage);
        String paraStr = new StringBuilder("MERCHANTID=").append(xh.getNodeValue("MERCHANTID"))
                .toString();
        paraStr = new StringBuilder(String.valueOf(paraStr)).append("&POSID=")
                .append(xh.getNodeValue("POSID")).toString();
        paraStr = new StringBuilder(String.valueOf(paraStr)).append("&BRANCHID=")
                .append(xh.getNodeValue("BRANCHID")).toString();
        paraStr = new StringBuilder(String.valueOf(paraStr)).append("&ORDERID=")
                .append(xh.getNodeValue("ORDERID")).toString();
        paraStr = new StringBuilder(String.valueOf(paraStr)).append("&AUTHID=")
                .append(xh.getNodeValue("AUTHID")).toString();
        paraStr = new StringBuilder(String.valueOf(paraStr)).append("&USERID=")
                .append(xh.getNodeValue("USER_ID")).toString();
        paraStr = new StringBuilder(String.valueOf(paraStr)).append("&PASSWORD=")
                .append(xh.getNodeValue("PASSWORD")).toString();
        paraStr = new StringBuilder(String.valueOf(paraStr)).append("&PAYMENT=")
                .append(xh.getNodeValue("PAYMENT")).toString();
        paraStr = new StringBuilder(String.valueOf(paraStr)).append("&REQUESTSN=")
                .append(xh.getNodeValue("REQUEST_SN ")).toString();
        paraStr = new StringBuilder(String.valueOf(paraStr)).append("&CURCODE=01").toString();
        paraStr = new StringBuilder(String.valueOf(paraStr)).append("&TXCODE=")
                .append(xh.getNodeValue("TX_CODE")).toString();
        paraStr = new StringBuilder(String.valueOf(paraStr)).append("&REM1=")
                .append(xh.getNodeValue("REM1")).toString();
        paraStr = new StringBuilder(String.valueOf(paraStr)).append("&REM2=")
                .append(xh.getNodeValue("REM2")).toString();
        return new StringHelper().MD5Hash(new StringBuilder(String
                .valueOf(paraStr)).append("&PUB32=").append(xh.getNodeValue("PUB32"))
                .toString());
    }

    /**
     * Registers a new SocketEntity under a freshly generated unique ID in
     * SocketAdapterBridge.signMsgMap, then waits on that entity for a response message. Returns
     * that message, or null on timeout, empty response or interruption.
     */
    public static String putSocketEntity(String reqMessage) throws Exception {
        SocketEntity socketEntity = new SocketEntity();
        String uniqueId = CreateUniqueId.getUniqueMessageId();
        socketEntity.setUniqueId(uniqueId);
        socketEntity.setReqMessage(reqMessage);
        socketEntity.setRequestSN(StringUti.getSN(reqMessage));

        SocketAdapterBridge.signMsgMap.put(uniqueId, socketEntity);
        // The entity is published before this lock is taken, so a reply may already be set;
        // checking getRespMessage first avoids waiting the full 30 seconds for a notify that has
        // already happened.
        synchronized (socketEntity) {
            try {
                if (socketEntity.getRespMessage() == null) {
                    // A single timed wait rather than a loop: any wakeup that finds no response,
                    // or an empty one, is treated as failure.
                    socketEntity.wait(30000L);
                    if ((socketEntity.getRespMessage() == null)
                            || ("".equals(socketEntity.getRespMessage()))) {
                        trace.error(new StringBuilder(String
                                .valueOf(StringUti.getSN(reqMessage)))
                                .append("签名结果为空或者等待超时").toString());
                        return null;
                    }
                }
                return socketEntity.getRespMessage();
            } catch (InterruptedException e) {
                e.printStackTrace();
                trace.error("HttpsAdapterSink/" + reqMessage + " 等待签名结果异常：",
                        e);
            }
        }
        return null;
    }

    /**
     * Wakes one thread waiting on the entity's monitor, for example inside putSocketEntity; a null
     * entity is ignored.
     */
    public static void notifySocketEntity(String uniqueId, SocketEntity socketEntity)
            throws Exception {
        if (socketEntity != null)
            synchronized (socketEntity) {
                socketEntity.notify();
            }
    }

    public void commit() throws Exception {
    }

    public void rollback() throws Exception {
    }

    /**
     * Normalizes a reply by trimming blank lines and then spaces; if space trimming fails, the
     * line-trimmed text is kept and logged. For error replies it then rebuilds the header from the
     * request's values, and it returns whatever text it has reached if that step throws.
     */
    public String correctInfo(String strReq, String strResp) {
        XmlProcessUtil xmlprocessutil = new XmlProcessUtil();
        strResp = xmlprocessutil.trimBlankLine(strResp);
        try {
            strResp = xmlprocessutil.trimBlankSpace(strResp);
        } catch (Exception e) {

            trace.info(new StringBuilder("服务器返回报文：\r\n").append(strResp).toString());
            trace.error("解析返回的报文出错,出错原因：\r\n", e);
        }
        try {
            // 12 is the length of "<REQUEST_SN>"; a missing tag gives -1 + 12 = 11, so index1 > 11
            // means found. The CUST_ID, TX_CODE and RETURN_CODE checks use the same pattern with
            // their own tag lengths.
            int index1 = strReq.indexOf("<REQUEST_SN>") + 12;
            int index2 = strReq.indexOf("</REQUEST_SN>");
            String strRequestSn = "";
            if (index1 > 11) {
                strRequestSn = strReq.substring(index1, index2);
            }

            index1 = strReq.indexOf("<CUST_ID>") + 9;
            index2 = strReq.indexOf("</CUST_ID>");
            String txCustid = "";
            if (index1 > 8) {
                txCustid = strReq.substring(index1, index2);
            }
            index1 = strReq.indexOf("<TX_CODE>") + 9;
            index2 = strReq.indexOf("</TX_CODE>");
            String txCode = "";
            if (index1 > 8) {
                txCode = strReq.substring(index1, index2);
            }

            index1 = strResp.indexOf("<RETURN_CODE>") + 13;
            index2 = strResp.indexOf("</RETURN_CODE>");
            String returnCode = "";
            if (index1 > 12) {
                returnCode = strResp.substring(index1, index2);

                // on error responses, put the request's serial number, customer id and tx code back in
                index1 = strResp.indexOf("<REQUEST_SN>");
                index2 = strResp.indexOf("<RETURN_CODE>");
                // Triggered only when RETURN_CODE contains "Err". Everything from <REQUEST_SN> up
                // to <RETURN_CODE> is replaced, so a reply
                // "<X><REQUEST_SN>9</REQUEST_SN><RETURN_CODE>..." becomes
                // "<X><REQUEST_SN>s</REQUEST_SN><CUST_ID>c</CUST_ID><TX_CODE>t</TX_CODE><RETURN_CODE>..."
                // using the request's s, c and t (empty when absent).
                if ((returnCode.indexOf("Err") > -1) && (index1 > -1) && (index2 > -1)) {
                    String strbf = strResp.substring(0, index1);
                    String straf = strResp.substring(index2);
                    strResp = new StringBuilder(String.valueOf(strbf))
                            .append("<REQUEST_SN>").append(strRequestSn)
                            .append("</REQUEST_SN>").append("<CUST_ID>")
                            .append(txCustid).append("</CUST_ID>")
                            .append("<TX_CODE>").append(txCode).append("</TX_CODE>")
                            .append(straf).toString();
                }
            }
        } catch (Exception e) {
            trace.error("correctInfo()构造返回报文出错,出错原因：\r\n", e);
            return strResp;
        }
        return strResp;
    }

    /**
     * Emits a trace line if tracing is enabled, then drops the adapter, trace and log references;
     * the sink is not meant to process messages afterwards.
     */
    public void destroy() {
        if (this.traceSpace.enabled) {
            this.traceSpace.trace(this.tracePrefix, "HttpsAdapterSink destroy");
        }
        this.adapter = null;
        this.traceSpace = null;
        this.tracePrefix = null;
        this.logSwiftlet = null;
    }

}
