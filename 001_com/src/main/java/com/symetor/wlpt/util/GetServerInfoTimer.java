/*
 * Periodically asks the server for its information by registering itself as a repeating listener
 * with the framework's timer service. The interval comes from configuration in milliseconds and
 * defaults to 600000, ten minutes, when it is missing or not a valid integer. start registers the
 * listener, and a second call to close does nothing. Each tick calls
 * RequestManager.queryServerInfo(false) and only logs a failure, so one failed query does not stop
 * later ticks.
 */
package com.symetor.wlpt.util;

import com.zalneno.swiftlet.SwiftletManager;
import com.zalneno.swiftlet.timer.TimerSwiftlet;
import com.zalneno.swiftlet.timer.event.TimerEvent;
import com.zalneno.swiftlet.timer.event.TimerListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetServerInfoTimer implements TimerListener 
{
    private static Log trace = LogFactory.getLog("trace");
    
    private TimerSwiftlet timerSwiftlet = null;
    private long intervalTime = 0;
    private boolean closed;
    
    public GetServerInfoTimer() 
    {
        // The timer service is looked up once, by name, when the object is built.
        timerSwiftlet = (TimerSwiftlet)SwiftletManager.getInstance().getSwiftlet("sys$timer");

        intervalTime = 600000; //10minute
        
        try
        {
            String sIntervalTime = GlobalConfigInfo.getServerInfoInterval();
            // Zero or a negative value is accepted here, which later stops start from registering.
            intervalTime = Integer.parseInt( sIntervalTime );
        }
        catch(Exception e)
        {
            intervalTime = 600000;
        }
    }
    
    public void start()
    {
        if (intervalTime>0)
            timerSwiftlet.addTimerListener(intervalTime, this, true);
    }

    public void close() 
    {
        if (closed) 
            return;

        closed = true;
        
        // Removal uses the same interval the listener was registered with.
        timerSwiftlet.removeTimerListener(intervalTime, this);
    }

    public void performTimeAction(TimerEvent timerevent) 
    {
        communicationWithWebServer();
    }

    public void communicationWithWebServer() 
    {         
        try
        {
            trace.info("开始查询服务器端信息...");
            RequestManager.queryServerInfo(false);
        }
        catch(Exception e)
        {
            trace.info("查询服务器端信息失败:"+e.getMessage());
        }
    }
}
