/*
 * No-op base for adapters. It stores the sink, error listener and persistence mode in
 * package-visible fields. Its delivery, message, transaction, error and destroy hooks do nothing
 * until a subclass overrides them.
 */
package com.zalneno.extension.httpsadapter;

import javax.jms.Message;

abstract public class AbstractAdapter implements BridgeSource, BridgeSink, ErrorListener  
{
    BridgeSink bridgesink;
    ErrorListener errorlistener;
    String mode;
    
    public void setBridgeSink(BridgeSink bridgesink)
    {
        this.bridgesink = bridgesink;
    }

    public void setErrorListener(ErrorListener errorlistener)
    {
        this.errorlistener = errorlistener;
    }

    public void setPersistenceMode(String mode) throws Exception
    {
        this.mode = mode;
    }

    public void startDelivery() throws Exception
    {
    }

    public void putMessage(Message message) throws Exception
    {
    }

    public void commit() throws Exception
    {
    }

    public void rollback() throws Exception
    {
    }

    public void onError(Exception exception)
    {
    }

    public void destroy()
    {
    }
}
