/*
 * Receiving end of a bridge. It accepts messages under a persistence mode, with commit and
 * rollback around them, and destroy to release it.
 */
package com.zalneno.extension.httpsadapter;

import javax.jms.Message;

public interface BridgeSink
{
    public abstract void setPersistenceMode(String mode)
        throws Exception;

    public abstract void putMessage(Message message)
        throws Exception;

    public abstract void commit()
        throws Exception;

    public abstract void rollback()
        throws Exception;

    public abstract void destroy();
}
