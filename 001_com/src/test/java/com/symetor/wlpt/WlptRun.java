package com.symetor.wlpt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import com.symetor.wlpt.main.Router;

/**
 * The runtime layout of one test JVM: the working directory is target/wlpt/bin (surefire), and
 * ../conf, ../cert, ../bank are copies of the project's, with the bank stand-in and the socket
 * adapter on free ports of this machine.
 */
public class WlptRun {
	public static final File HOME = new File("..").getAbsoluteFile();
	public static final File ROOT = new File(System.getProperty("wlpt.root", "../../../.."));
	public static int bankPort, listenPort;

	/** Copies conf/ and cert/ and the bank key, with the URLs and the listen port moved to free ports. */
	public static void layout() throws Exception {
		bankPort = freePort();
		listenPort = freePort();
		for (String dir : new String[] { "conf", "cert", "bank", "log", "tip", "download" })
			new File(HOME, dir).mkdirs();
		for (String dir : new String[] { "conf", "cert" })
			for (File f : new File(ROOT, dir).listFiles())
				Files.copy(f.toPath(), new File(HOME, dir + "/" + f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(new File(ROOT, "bank/server.p12").toPath(), new File(HOME, "bank/server.p12").toPath(), StandardCopyOption.REPLACE_EXISTING);
		replace("conf/config.xml", "127.0.0.1:18443", "127.0.0.1:" + bankPort);
		replace("conf/server.properties", "listen.port=2007", "listen.port=" + listenPort);
	}

	public static void replace(String file, String from, String to) throws Exception {
		File f = new File(HOME, file);
		Files.write(f.toPath(), new String(Files.readAllBytes(f.toPath()), "UTF-8").replace(from, to).getBytes("UTF-8"));
	}

	/** Sets a node of the customer config before the router starts. */
	public static void config(String node, String value) throws Exception {
		File f = new File(HOME, "conf/config.xml");
		String s = new String(Files.readAllBytes(f.toPath()), "UTF-8");
		s = s.replaceFirst("<" + node + ">[^<]*</" + node + ">", "<" + node + ">" + value + "</" + node + ">");
		Files.write(f.toPath(), s.getBytes("UTF-8"));
	}

	public static void startBank() throws Exception {
		Thread t = new Thread(() -> {
			try {
				bankstub.BankServer.main(new String[] { String.valueOf(bankPort), new File(HOME, "bank").getPath() });
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		t.setDaemon(true);
		t.start();
		waitForPort(bankPort);
	}

	/** Starts the router as bin/mainstart.bat does; a failed start exits the JVM after 30 s. */
	public static void startRouter() throws Exception {
		System.setProperty("javax.net.ssl.trustStore", "../cert/trust.jks");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		Router.main(new String[] { "../conf/server.properties" });
		waitForPort(listenPort);
	}

	public static void startAll() throws Exception {
		layout();
		startBank();
		startRouter();
	}

	/** Sends one request to the socket adapter and reads the reply to the end. */
	public static String send(String request, String charset) throws Exception {
		try (Socket s = new Socket("127.0.0.1", listenPort)) {
			s.getOutputStream().write(request.getBytes(charset));
			s.getOutputStream().flush();
			return new String(readAll(s.getInputStream()), charset);
		}
	}

	public static String send(String request) throws Exception {
		return send(request, "GB18030");
	}

	/** A plain TX request of this customer. */
	public static String tx(String code, String password, String info) {
		return "<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"yes\" ?><TX><REQUEST_SN>" + System.nanoTime()
				+ "</REQUEST_SN><CUST_ID>CUST0001</CUST_ID><USER_ID>OP01</USER_ID><PASSWORD>" + password
				+ "</PASSWORD><TX_CODE>" + code + "</TX_CODE><LANGUAGE>CN</LANGUAGE><TX_INFO>" + info + "</TX_INFO></TX>";
	}

	public static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static void waitForPort(int port) throws Exception {
		for (int i = 0; i < 200; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("nothing listens on " + port);
	}

	/** Waits at most ms milliseconds for the condition and gives its last value. */
	public static boolean waitFor(Callable<Boolean> condition, long ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end && !condition.call();)
			Thread.sleep(100);
		return condition.call();
	}

	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		return waitFor(condition, 30000);
	}

	/** The monitor reports the bank stand-in recorded for CUST0001, oldest first. */
	public static List<String> reports() throws Exception {
		List<String> list = new ArrayList<String>();
		File f = new File(HOME, "bank/reports/CUST0001.log");
		if (f.exists())
			for (String line : new String(Files.readAllBytes(f.toPath()), "GB18030").split("\n"))
				if (line.startsWith("<MSG>") && line.endsWith("</MSG>"))
					list.add(line);
		return list;
	}

	/** A file of the layout, as text without carriage returns. */
	public static String read(String file) throws Exception {
		return new String(Files.readAllBytes(new File(HOME, file).toPath()), "UTF-8").replace("\r", "");
	}

	/** The texts of some elements of an XML text, joined by spaces. */
	public static String nodes(String xml, String... names) {
		StringBuilder s = new StringBuilder();
		for (String name : names)
			s.append(s.length() == 0 ? "" : " ").append(com.symetor.wlpt.util.StringUti.getElement(xml, name));
		return s.toString();
	}
}
