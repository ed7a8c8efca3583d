/*
 * Starts the router from the property file named by the first argument. It initializes the
 * swiftlets, exits with -1 when no argument is given or startup throws, and on non-Linux installs
 * shows a tray notice.
 */
package com.symetor.wlpt.main;

import com.symetor.wlpt.util.GlobalConfigInfo;
import com.zalneno.adapter.httpsadapter.WebBrowserHttpsAdapter;
import com.zalneno.extension.util.Tray;
import com.zalneno.router.swiftlets.SwiftletManagerImpl;
import com.zalneno.swiftlet.SwiftletManager;

import java.awt.TrayIcon;

public class Router {
    
    public static void main(String[] args) {

    	if (args.length == 0) {
            System.err.println("usage: java com.symetor.wlpt.main.Router <propertyfile>");
            System.exit(-1);
        }
        
    	try {
			// The file in args[0] is loaded only when swiftlet.manager.class is unset; if it is
			// already set, initSwiftlets runs without loading it. The property is set before
			// getInstance is called here, and the cast requires that instance to be a
			// SwiftletManagerImpl.
			if (System.getProperty("swiftlet.manager.class") == null) {
			    System.setProperty("swiftlet.manager.class", "com.zalneno.router.swiftlets.SwiftletManagerImpl");
			    ((SwiftletManagerImpl) SwiftletManager.getInstance()).loadProperties(args[0]);
			}
		    SwiftletManager.getInstance().initSwiftlets();
		} catch (Exception e) {
		    System.err.println(e.getMessage());
		    System.exit(-1);
		}
		
		if (!GlobalConfigInfo.isLinuxVersion())
	    {
			Tray tray = new Tray();
	        tray.getTi().displayMessage("外联平台客户端服务器", WebBrowserHttpsAdapter.START_LOG, TrayIcon.MessageType.INFO );
	    }
    }
 
}
