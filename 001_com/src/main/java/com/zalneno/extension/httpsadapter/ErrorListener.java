/*
 * Callback that receives an exception raised while a bridge runs.
 */
package com.zalneno.extension.httpsadapter;

public interface ErrorListener
{
    public abstract void onError(Exception exception);
}
