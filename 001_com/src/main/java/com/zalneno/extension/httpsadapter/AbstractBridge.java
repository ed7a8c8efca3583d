/*
 * Base for a bridge that builds an adapter with its source and sink, and rebuilds them on a timer
 * after failure. startup runs the three creation steps in order and marks the bridge connected
 * only when all of them succeed; errors are logged, not thrown. destroy tears down source and sink
 * before the adapter. While a retry interval is set, each timer tick that finds the bridge
 * disconnected and not mid-teardown destroys any partial state and calls startup again. onError
 * feeds that path by destroying the bridge.
 */
package com.zalneno.extension.httpsadapter;

import com.zalneno.adapter.httpsadapter.HttpsAdapter;
import com.zalneno.mgmt.Configuration;
import com.zalneno.swiftlet.Swiftlet;
import com.zalneno.swiftlet.SwiftletManager;
import com.zalneno.swiftlet.log.LogSwiftlet;
import com.zalneno.swiftlet.timer.TimerSwiftlet;
import com.zalneno.swiftlet.timer.event.TimerEvent;
import com.zalneno.swiftlet.timer.event.TimerListener;
import com.zalneno.swiftlet.trace.TraceSpace;
import com.zalneno.swiftlet.trace.TraceSwiftlet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractBridge implements TimerListener,ErrorListener 
{
    protected String name;
    protected Swiftlet swiftlet;
    protected Configuration conf;
    protected long retryInterval;
    protected LogSwiftlet logSwiftlet;
    protected TraceSwiftlet traceSwiftlet;
    protected TraceSpace traceSpace;
    protected String tracePrefix;
    protected TimerSwiftlet timerSwiftlet;
    protected volatile boolean destroyInProgress;
    protected volatile boolean connected;
	private Log trace = LogFactory.getLog("trace");
	    
    public AbstractBridge(String bridgename, Swiftlet swiftlet, Configuration conf, long retryInterval)
    {
        this.name = bridgename;
        this.swiftlet = swiftlet;
        this.conf = conf;
        logSwiftlet = (LogSwiftlet)SwiftletManager.getInstance().getSwiftlet("sys$log");
        traceSwiftlet = (TraceSwiftlet)SwiftletManager.getInstance().getSwiftlet("sys$trace");
        traceSpace = traceSwiftlet.getTraceSpace("swiftlet");
        // Log prefix of the form swiftletName/bridgename.
        tracePrefix = new StringBuilder(String.valueOf(swiftlet.getName())).append('/').append(bridgename).toString();
        timerSwiftlet = (TimerSwiftlet)SwiftletManager.getInstance().getSwiftlet("sys$timer");
        this.retryInterval = retryInterval;
        // Only a positive interval registers the timer, so zero or less disables automatic
        // reconnection.
        if(retryInterval > 0L)
            timerSwiftlet.addTimerListener(retryInterval, this, true);
    }

    public synchronized void startup()
    {
        try
        {
            createAdapter(conf);
            connectAdapter(conf);
            createSourceSink(conf);
            // Reached only if all three steps succeeded; a failure leaves connected false so the
            // timer retries.
            connected = true;
        }
        catch(Exception exception)
        {
            logSwiftlet.logError(tracePrefix, new StringBuilder("启动错误: ").append(exception.toString()).toString());
            trace.error("启动错误: ", exception);
            exception.printStackTrace(System.out);
        }
    }

    private synchronized void destroy()
    {
    		// Set first so that an onError raised during teardown skips a nested destroy, and the
    		// timer does not restart the bridge meanwhile.
    		destroyInProgress = true;
        try
        {
            connected = false;
            destroySourceSink();
            destroyAdapter();
        } finally
        {
            destroyInProgress = false;
        }
    }

    public void shutdown()
    {
        try
        {
            destroy();
        } finally
        {
            // The timer listener is removed even when destroy throws.
            if(retryInterval > 0L)
                timerSwiftlet.removeTimerListener(retryInterval, this);
        }
    }

    public void performTimeAction(TimerEvent timerevent)
    {
        if(!connected && !destroyInProgress)
        {
            trace.info("performTimeAction, 尝试连接 ...");
            try
            {
                // Destroys first to clear anything a failed startup left half built.
                destroy();
                startup();
            } catch (Exception e)
            {
                trace.error("重连接错误: ", e);
            }
        }
    }

    public void onError(Exception exception)
    {
        logSwiftlet.logError(tracePrefix, new StringBuilder("发生异常，停止Adapter，异常信息：").append(exception).toString());
        trace.error(new StringBuilder("发生异常，停止Adapter，异常信息：").append(exception).toString());
        exception.printStackTrace();
        // destroy leaves connected false, so the next timer tick reconnects.
        if(!destroyInProgress)
            destroy();
    }

    public abstract HttpsAdapter getHttpsAdapter();

    protected abstract void createAdapter(Configuration configuration) throws BridgeException;

    protected abstract void connectAdapter(Configuration configuration) throws BridgeException;

    protected abstract void createSourceSink(Configuration configuration) throws BridgeException;

    protected abstract void destroyAdapter() throws BridgeException;

    protected abstract void destroySourceSink() throws BridgeException;
}
