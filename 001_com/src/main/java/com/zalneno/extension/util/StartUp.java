/*
 * Launches ./mainstart.bat as a child process, echoes its output, and launches it again whenever
 * ../conf/server.properties has needreboot set to true. A shutdown hook waits for the current
 * child and is swapped for a new one on each relaunch.
 */
package com.zalneno.extension.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class StartUp {
	
	public static void main(String args[]) {
		StartUp instance = new StartUp();
		String sAppURl = "./mainstart.bat";
		String sConfFilePath = "../conf/server.properties";
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(new File(sAppURl).getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
 
		KillsubProcess tkillsubprocess = null;
		tkillsubprocess = instance.new KillsubProcess(process);
		Runtime.getRuntime().addShutdownHook(tkillsubprocess);
		
		
		while (true) {
			try
			{
				// 子进程仍在运行时抛出异常，转入下面的输出读取
				process.exitValue();
				if (process != null)
					process.destroy();
		        Properties pro = new Properties();
		        pro.load(new FileInputStream(new File(sConfFilePath)));
		        // A missing needreboot counts as empty; only "true", in any case, triggers a
		        // restart, and it is stored back as false first so each request restarts once.
		        String strReboot = pro.getProperty("needreboot")==null?"":pro.getProperty("needreboot");
		        strReboot = strReboot.toLowerCase();
		        if (strReboot.equals("true"))
		        {
		        	System.out.println("外联平台将重新启动...");
		        	pro.setProperty("needreboot", "false");
		        	pro.store(new FileOutputStream(new File(sConfFilePath)), "");
		        	Thread.currentThread().sleep(2*1000);
					process = Runtime.getRuntime().exec(sAppURl);
					// The old hook is removed so that only the current child's hook runs at
					// shutdown.
					Runtime.getRuntime().removeShutdownHook(tkillsubprocess);
					tkillsubprocess = instance.new KillsubProcess(process);
					Runtime.getRuntime().addShutdownHook(tkillsubprocess);
		        }
		        else
		        	break;
			}
			catch (Exception e)
			{
				try {
					InputStream in =process.getInputStream();
					BufferedReader br=new BufferedReader(new InputStreamReader(in));
					String sLine = "";
					// readLine blocks until the child closes its output; then the loop pauses 300
					// ms before checking exitValue again.
					sLine=br.readLine();
					while(sLine!=null){
						System.out.println(sLine);
						sLine=br.readLine(); 
					}
					br.close();
					Thread.currentThread().sleep(300);
				}
				catch (Exception e1)
				{
					
				}
			}
		}
	}
 
	class KillsubProcess extends Thread {
		private Process proc = null;
 
		public KillsubProcess(Process proc) {
			this.proc = proc;
		}
 
		public void run() {
			if (proc != null) {
				System.out.println("退出系统请您右键点击任务栏的小图标，选择退出系统。");
				try {
					// At JVM shutdown the hook blocks until the child process ends.
					proc.waitFor();
				} catch (InterruptedException e) {
				}
				System.out.println("外联系统退出...");
			}
		}
	}
}
