/*
 * Contract for a socket adapter's lifecycle and its client and server XML dispatch.
 */
package com.zalneno.extension.socketadapter;

public interface SocketAdapter {
  void startup();
  void destroy();
  String dispatchClientXML(String message);
  String  dispatchServerXML(String message);
}
