/*
 * Puts JMS messages onto one local queue through a queue sender, as the receiving end of a bridge.
 * Each putMessage copies the message, fills in its headers and places it in a new push transaction
 * held in a field. commit or rollback then ends that transaction, so each put must be followed by
 * one of them. destroy rolls back any pending transaction and closes the sender.
 */
package com.zalneno.extension.socketadapter;

import com.symetor.wlpt.util.StringUti;
import com.zalneno.jms.MessageCloner;
import com.zalneno.jms.QueueImpl;
import com.zalneno.swiftlet.SwiftletManager;
import com.zalneno.swiftlet.auth.AuthenticationException;
import com.zalneno.swiftlet.queue.QueueException;
import com.zalneno.swiftlet.queue.QueueHandlerClosedException;
import com.zalneno.swiftlet.queue.QueueManager;
import com.zalneno.swiftlet.queue.QueuePushTransaction;
import com.zalneno.swiftlet.queue.QueueSender;
import com.zalneno.swiftlet.queue.UnknownQueueException;
import com.zalneno.swiftlet.trace.TraceSpace;
import com.zalneno.swiftlet.trace.TraceSwiftlet;

import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalQueueBridgeSink implements BridgeSink {
  private TraceSwiftlet traceSwiftlet;
  private static Log trace = LogFactory.getLog("trace");
  private TraceSpace traceSpace;
  private String tracePrefix;
  private QueueManager queueManager = null;
  private QueueSender queueSender = null;
  private QueuePushTransaction queuePushTransaction = null;
  QueueImpl queue = null;

  /**
   * Only the exact text "persistence" gives persistent delivery; null or any other value gives
   * non-persistent delivery.
   */
  private String mode = null;
  
  public void setPersistenceMode(String preMode) throws Exception{
    this.mode = preMode;
  }

  /**
   * Looks up the trace and queue manager swiftlets and opens a sender on the named queue; lookup
   * or sender failures propagate as the declared exceptions.
   */
  public LocalQueueBridgeSink(String queuename) throws QueueException, AuthenticationException, UnknownQueueException {
    traceSwiftlet = (TraceSwiftlet) SwiftletManager.getInstance().getSwiftlet("sys$trace");
    traceSpace = traceSwiftlet.getTraceSpace("swiftlet");
    tracePrefix = "LocalQueueBridgeSink";
    queueManager = (QueueManager) SwiftletManager.getInstance().getSwiftlet("sys$queuemanager");
    queue = new QueueImpl(queuename);
    queueSender = queueManager.createQueueSender(queuename, null);
  }

  public void putMessage(Message msg) throws Exception {
    // A message that is not a TextMessage throws ClassCastException here, before the sender check.
    TextMessage tmsg = (TextMessage)msg;
    trace.info("socketadapter进Jms发送队列:"+StringUti.getSN(tmsg.getText()));
    if (queueSender != null) {
      // Headers are set on the object returned by MessageCloner, not on msg.
      Message clonedMessage = MessageCloner.cloneMessage(msg);
      clonedMessage.setJMSDestination(queue);
      clonedMessage.setJMSTimestamp(System.currentTimeMillis());
      if ("persistence".equals(mode)) {
        clonedMessage.setJMSDeliveryMode(DeliveryMode.PERSISTENT);
      }else{
        clonedMessage.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
      }
      clonedMessage.setJMSPriority(msg.getJMSPriority());
      // Drops the first three characters of the incoming ID; a null ID or one shorter than three
      // characters throws.
      clonedMessage.setJMSMessageID(msg.getJMSMessageID().substring(3));
      clonedMessage.setJMSCorrelationID(msg.getJMSCorrelationID());
      clonedMessage.setBooleanProperty("JMS_SWIFTMQ_BC", true);
      // A new transaction replaces the field on every put, so a second put before commit or
      // rollback loses the reference to the first.
      queuePushTransaction = queueSender.createTransaction();
      queuePushTransaction.putMessage(clonedMessage);

    }
  }
  public void commit() throws Exception {
    if(queuePushTransaction!=null){
      queuePushTransaction.commit();
    }
    // Clearing the field makes a repeated commit, or a commit with no put, do nothing.
    queuePushTransaction=null;
  }

  public void rollback() throws Exception {
    // With no pending transaction (no put, or one that failed before creating it) there is nothing
    // to roll back.
    if(queuePushTransaction!=null){
      queuePushTransaction.rollback();
    }
    queuePushTransaction = null;
  }

  /**
   * Failures here are logged, not thrown; a field whose rollback or close failed stays non-null.
   */
  public void destroy() {
    if (queuePushTransaction != null) {
      try {
        queuePushTransaction.rollback();
        queuePushTransaction = null;
      } catch (Exception e) {
        trace.error("LocalQueueBridgeSink/destroy()异常：", e);
      }
    }
    if (queueSender != null) {
       try {
         queueSender.close();
         queueSender = null;
       } catch (QueueException e) {
         trace.error("LocalQueueBridgeSink/destroy success:", e);
       } catch (QueueHandlerClosedException e) {
           trace.error("LocalQueueBridgeSink/destroy success:", e);
       }
    }

  }
}
