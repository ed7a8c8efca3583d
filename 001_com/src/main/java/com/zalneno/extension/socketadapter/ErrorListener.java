/*
 * Callback that receives exceptions raised during bridge message delivery.
 */
package com.zalneno.extension.socketadapter;

public interface ErrorListener {
  void onError(Exception e);
}
