/*
 * Package-private sending end of a bridge: it is wired to a sink and an error listener, then
 * startDelivery begins delivery.
 */
package com.zalneno.extension.httpsadapter;

interface BridgeSource
{
    public abstract void setBridgeSink(BridgeSink bridgesink);

    public abstract void setErrorListener(ErrorListener errorlistener);

    public abstract void startDelivery()
        throws Exception;

    public abstract void destroy();
}
