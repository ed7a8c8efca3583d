/*
 * Pulls messages from a local queue and hands each one to a BridgeSink. startDelivery registers a
 * processor on a pull transaction. For each message the processor puts it to the sink, commits the
 * sink, and dispatches itself to a thread pool. The pool's run then commits the pull and registers
 * again on a new transaction. Failures are passed to the ErrorListener, and destroy tears
 * everything down under the object lock that run also holds.
 */
package com.zalneno.extension.socketadapter;

import com.symetor.wlpt.util.StringUti;
import com.zalneno.swiftlet.SwiftletManager;
import com.zalneno.swiftlet.queue.MessageProcessor;
import com.zalneno.swiftlet.queue.QueueManager;
import com.zalneno.swiftlet.queue.QueuePullTransaction;
import com.zalneno.swiftlet.queue.QueueReceiver;
import com.zalneno.swiftlet.threadpool.ThreadPool;
import com.zalneno.swiftlet.threadpool.ThreadpoolSwiftlet;
import com.zalneno.swiftlet.trace.TraceSpace;
import com.zalneno.swiftlet.trace.TraceSwiftlet;

import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*************************************************

 * <br>概要说明：本地SwiftMQ消息队列和外媒体(SocketServer)的桥接,用于读取本地队列中的消息并交给BridgeSink
 */
public class LocalQueueBridgeSource implements BridgeSource {
  private TraceSwiftlet traceSwiftlet = null;
  private TraceSpace traceSpace = null;
  private String tracePrefix = null;
  private ThreadpoolSwiftlet threadpoolSwiftlet = null;
  private ThreadPool myPool = null;
  private QueueReceiver receiver = null;
  private QueuePullTransaction pullTransaction = null;
  private ErrorListener errorListener = null;
  private BridgeSink sink = null;
  private SourceMessageProcessor msgProc = null;
  private static Log trace = LogFactory.getLog("trace");
  //此消息适配器监听指定的队列的消息
  LocalQueueBridgeSource(String fromQueueName) throws Exception {
    tracePrefix = "SocketAdapterSwiftletImpl/SocketAdapterBridge/LocalQueueBridgeSoure/";
    traceSwiftlet = (TraceSwiftlet) SwiftletManager.getInstance().getSwiftlet("sys$trace");
    traceSpace = traceSwiftlet.getTraceSpace("swiftlet");
    //从Swiftlet器件上获取线程池
    threadpoolSwiftlet =
        (ThreadpoolSwiftlet) SwiftletManager.getInstance().
        getSwiftlet("sys$threadpool");
    // This pool later runs the processor's run method after each processed message.
    myPool = threadpoolSwiftlet.getPool("sys$jms/session/consumer");
    QueueManager queuemanager = (QueueManager) SwiftletManager.getInstance().getSwiftlet("sys$queuemanager");
    receiver = queuemanager.createQueueReceiver(fromQueueName, null, null);
  }
  public void setBridgeSink(BridgeSink sink) {
    this.sink = sink;
  }

  public void setErrorListener(ErrorListener errorListener) {
    this.errorListener = errorListener;
  }
  
  /**
   * Call only after setBridgeSink and setErrorListener, because the processor uses both without
   * null checks.
   */
  public void startDelivery() throws Exception {
    pullTransaction = receiver.createTransaction(false);
    msgProc = new SourceMessageProcessor();
    pullTransaction.registerMessageProcessor(msgProc);
  }

  /**
   * Marks the processor closed first so it is no longer valid, then rolls back the pending pull
   * and closes the receiver. Runs under the same lock as the processor's run, which swaps the pull
   * transaction.
   */
  public synchronized void destroy() {
    if (msgProc != null) {
      msgProc.setClosed();
    }
    if (pullTransaction != null) {
      try {
        pullTransaction.rollback();
        pullTransaction = null;
        
      } catch (Exception e) {
    	  trace.error("SocketAdapterBridge/LocalQueueBridgeSoure/ destroy exception:",e);
      }
    }
    try {
      receiver.close();
    } catch ( Exception e) {
    	 trace.error("SocketAdapterBridge/LocalQueueBridgeSoure/ destroy exception1:",e);
    }
    // A RuntimeException from close is ignored, and the info line is logged in either case.
    if (myPool != null) {

    	try {
    		myPool.close();
    	} catch (RuntimeException e) {
    	}
	   	trace.info("SocketAdapterBridge/LocalQueueBridgeSoure/  close myPool! ");
    }

  }

/**
 * One message at a time: processMessage hands it to the sink and commits the sink, then dispatches
 * itself; run commits the pull and registers on a new one. A message the sink did not take is
 * left uncommitted for the error listener, whose destroy rolls it back onto the queue.
 */
private class SourceMessageProcessor extends MessageProcessor {
    /**
     * Only isValid reads this flag; setClosed and stop set it.
     */
    boolean closed = false;
    void setClosed() {
      closed = true;
    }
    public boolean isValid() {
      return !closed;
    }
    /**
     * A null message skips the sink but still dispatches, so the pull is still committed.
     */
    public void processMessage(String source, Message message) {
      try{
        if(message!=null){
        	TextMessage tmsg = (TextMessage)message;
            trace.info("socketadapter出Jms返回队列:"+StringUti.getSN(tmsg.getText()));
            sink.putMessage(message);
            trace.info("SocketAdapterBridge/LocalQueueBridgeSoure/ commiting sink ...");
            sink.commit();
        }
      }catch(Exception e){
        trace.error("processMessage in socketadapter exception:",e);
        errorListener.onError(e);
        return;
      }

      try {
        // Dispatching hands this processor to the pool, which then calls run to commit the pull.
        myPool.dispatchTask(this);
      } catch (Exception e) {
    	  trace.error("processMessage/dispatchTask in socketadapter exception:",e);
        errorListener.onError(e);
      }
    }

    public void processException(Exception e) {
      errorListener.onError(e);
    }

    /**
     * Reports false to the pool, marking this as a short task.
     */
    public boolean isLongRunner() {
      return false;
    }
    public String getDispatchToken() {
      return "SocketAdapterSwiftletImpl/SocketAdapterBridge/LocalQueueBridgeSoure$SourceMessageProcessor";
    }

    public String getDescription() {
      return "SocketAdapterSwiftletImpl/SocketAdapterBridge/" +LocalQueueBridgeSource.this.toString();
    }

    public void stop() {
      setClosed();
    }

    /**
     * Holding the outer object's lock keeps this from overlapping destroy. If the receiver is
     * already closed, no new transaction is registered and delivery ends. On failure the pull is
     * rolled back, and a rollback failure is reported before the original exception.
     */
    public void run() {
      synchronized (LocalQueueBridgeSource.this) {
      try {
        trace.info("SocketAdapterBridge/LocalQueueBridgeSoure/ commiting source ...");
          pullTransaction.commit();
          pullTransaction = null;
          if(receiver != null && !receiver.isClosed()) {
            pullTransaction = receiver.createTransaction(false);
            pullTransaction.registerMessageProcessor(this);
          }
  
      } catch (Exception e) {
        try {
        	trace.error("SocketAdapterBridge/LocalQueueBridgeSoure/ run exception:",e);
          pullTransaction.rollback();
        } catch (Exception e1) {
        	trace.error("SocketAdapterBridge/LocalQueueBridgeSoure/ run exception1:",e1);
          errorListener.onError(e1);
        }
        errorListener.onError(e);
      }
      }
    }
  }
}
