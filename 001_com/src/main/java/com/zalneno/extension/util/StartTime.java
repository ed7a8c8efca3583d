/*
 * Counts seconds on its own thread, logging the count about once a second until another thread
 * calls setState; main runs it and stops it after about five seconds.
 */
package com.zalneno.extension.util;

import org.apache.log4j.Logger;

public class StartTime extends Thread{
	private static Logger log 	= Logger.getLogger(StartTime.class.getName());
	private int seconds			= 0;
	/**
	 * volatile so that the running loop sees the flag set by another thread.
	 */
	private volatile boolean state	= false;						

	public static void main(String[] args) {
		StartTime s = new StartTime();
		Thread t = new Thread(s);
		t.start();
		try {
			System.out.println("计时：");
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		s.setState();
	}
	
	/**  
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		this.seconds	= 0;
		while (true)
		{
			log.info(this.hashCode()+"计时："+this.seconds);
			// The flag is checked after logging, so the final count is still logged.
			if (this.state )
				break;
			try {
				Thread.sleep(1*1000);
			} catch (InterruptedException e) {
				log.error(e);
			}
			this.seconds++;			
		}
		return;
	}
	public void setState()
	{
		this.state	= true;
	}
}
