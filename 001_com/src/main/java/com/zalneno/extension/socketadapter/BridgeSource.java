/*
 * Contract for a message source that feeds a BridgeSink and reports errors.
 */
package com.zalneno.extension.socketadapter;

public interface BridgeSource {
  void setBridgeSink(BridgeSink sink);
  void setErrorListener(ErrorListener errorListener);
  void startDelivery() throws Exception;
  void destroy();  
}
