/*
 * Unchecked exception that carries a message and the underlying cause of a bridge failure.
 */
package com.zalneno.extension.httpsadapter;

/**
 * 桥接创建、连接、销毁出错。非受检异常：destroy() 调用声明它的方法而不捕获。
 */
public class BridgeException extends RuntimeException {
	public BridgeException(String message, Throwable cause) {
		super(message, cause);
	}
}
