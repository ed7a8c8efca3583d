/*
 * Forwards HTTP/HTTPS return messages into a local queue. The constructor gets a sender from the
 * queue manager swiftlet and builds a message-ID prefix from the router name. putMessage clones
 * each message whose correlation ID is in SocketAdapterBridge.socketEntityMap, sets destination,
 * delivery mode, priority and a new ID, and puts it in a fresh push transaction. commit and
 * rollback finish that transaction and clear it. destroy rolls back any pending transaction and
 * closes the sender.
 */
package com.zalneno.extension.httpsadapter;

import com.symetor.wlpt.util.StringUti;
import com.zalneno.extension.socketadapter.SocketAdapterBridge;
import com.zalneno.jms.MessageCloner;
import com.zalneno.jms.QueueImpl;
import com.zalneno.swiftlet.SwiftletManager;
import com.zalneno.swiftlet.queue.QueueManager;
import com.zalneno.swiftlet.queue.QueuePushTransaction;
import com.zalneno.swiftlet.queue.QueueSender;

import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 本地队列接入通道
 * http/https队列桥 -> Queue ,只需考虑返回
 */
public class LocalQueueBridgeSink implements BridgeSink {
	//日志
	private static Log trace = LogFactory.getLog("trace");
	
	//队列名
	String queueName = null;
	//队列
	QueueImpl queue = null;
	//队列发送器
	QueueSender sender = null;
	//推送事物对象
	QueuePushTransaction pushTransaction = null;
	
	//消息ID前缀
	String msgIdPrefix = null;
	//消息计数器
	long msgInc = 0;
	//队列消息持久化方式
	String mode = null;
	
	LocalQueueBridgeSink(String queueName) throws Exception {
		this.queueName = queueName;
		queue = new QueueImpl(queueName);
		QueueManager queuemanager = (QueueManager) SwiftletManager.getInstance().getSwiftlet("sys$queuemanager");
		sender = queuemanager.createQueueSender(queueName, null);
		// IDs become prefix + millis + "-" + counter; router R1 gives R1-xt$bridge-<millis>-0,
		// then R1-xt$bridge-<millis>-1 for the next message.
		msgIdPrefix = new StringBuilder(String.valueOf(SwiftletManager.getInstance().getRouterName())).append(
				"-xt$bridge-").toString();
	}

	@Override
	public void setPersistenceMode(String mode) throws Exception {
		// Stored as given; putMessage calls mode.equals, so this must be set before the first
		// message arrives.
		this.mode = mode;
	}

	@Override
	public void putMessage(Message message) throws Exception {
		TextMessage text = (TextMessage) message;
		trace.info("httpsadapter进Jms返回队列:"+StringUti.getSN(text.getText()));
		String strId = message.getJMSCorrelationID();
		Object entity = null;
		try{
			 // A message whose correlation ID has no entry in the map, or whose lookup throws
			 // NullPointerException, is dropped without being queued.
			 entity = SocketAdapterBridge.socketEntityMap.get(strId);
			 if(entity==null)return;
		}catch(NullPointerException e){
			//忽略
			return;
		}
		
		//放入目的队列
		if (sender != null) {
			Message msg = MessageCloner.cloneMessage(message);
			msg.setJMSDestination(queue);
			msg.setJMSTimestamp(System.currentTimeMillis());
			
			
			//设置消息持久化
			if (mode.equals("persistent")) {
				msg.setJMSDeliveryMode(DeliveryMode.PERSISTENT);
			} else if (mode.equals("nonpersistent")) {
				msg.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
			} else {
				// Any mode other than the two literal strings keeps the incoming message's
				// delivery mode.
				msg.setJMSDeliveryMode(message.getJMSDeliveryMode());
			}
			//设置消息优先级
			msg.setJMSPriority(message.getJMSPriority());
			//设置新的消息ID
			msg.setJMSMessageID(new StringBuilder(msgIdPrefix).append(System.currentTimeMillis())
					.append("-").append(msgInc++).toString());
			//设置SwiftMQ桥标识
			msg.setBooleanProperty("JMS_SWIFTMQ_BC", true);
			
			//发送消息
			pushTransaction = sender.createTransaction();
			// Each call creates a new transaction and replaces the field, so commit or rollback
			// acts on the transaction of the latest putMessage call.
			pushTransaction.putMessage(msg);
		}
	}

	@Override
	public void commit() throws Exception {
		if (pushTransaction != null) {
			pushTransaction.commit();
		}
		// Clearing the field makes a second commit, or a rollback after commit, do nothing.
		pushTransaction = null;
	}

	@Override
	public void rollback() throws Exception {
		if (pushTransaction != null) {
			pushTransaction.rollback();
		}
		pushTransaction = null;
	}

	@Override
	public void destroy() {
		//回滚
		if (pushTransaction != null) {
			try {
				pushTransaction.rollback();
				pushTransaction = null;
			} catch (Exception e) {
				trace.error("destroy in httpsadapter exception:"+e.toString());
			}
		}
		//关闭连接
		if (sender != null) {
			try {
				sender.close();
				sender = null;
			} catch (Exception e) {
				trace.error("destroy in httpsadapter exception1:"+e.toString());
			}
		}
	}
	
	@Override
	public String toString() {
		return new StringBuilder("[LocalQueueBridgeSink, queue=")
			.append(queueName).append("]").toString();
	}

}
