/*
 * Contract for a target that accepts JMS messages in a set persistence mode, with commit, rollback
 * and teardown.
 */
package com.zalneno.extension.socketadapter;

import javax.jms.Message;

public interface BridgeSink {
  void setPersistenceMode(String preMode) throws Exception;
  void putMessage(Message message) throws Exception;
  void commit() throws Exception;
  void rollback() throws Exception;
  void destroy();
}
