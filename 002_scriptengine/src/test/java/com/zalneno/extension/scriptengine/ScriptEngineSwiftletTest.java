/*
 * Boots the script engine the way the router does, from a generated server.properties, with
 * scriptlet sources written into a temp scripts folder. Each generated scriptlet appends markers
 * to the shared seen list, and the tests poll that list to observe compiling, property setting,
 * init, timed runs, reloads and destroys. Context services are checked through a conf file, the
 * router's queues and a java.util.logging handler. setUp gives each test its own temp dir, and
 * tearDown shuts the manager down so the next start() loads a fresh configuration.
 */
package com.zalneno.extension.scriptengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalneno.router.swiftlets.SwiftletManagerImpl;
import com.zalneno.swiftlet.SwiftletManager;
import com.zalneno.swiftlet.queue.MessageProcessor;
import com.zalneno.swiftlet.queue.QueueManager;
import com.zalneno.swiftlet.queue.QueuePullTransaction;
import com.zalneno.swiftlet.queue.QueueReceiver;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.jms.Message;
import javax.jms.TextMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Starts the script engine through the host as the router does; the scriptlets report into seen. */
public class ScriptEngineSwiftletTest {
	/**
	 * Synchronized because scriptlets add from timer threads while the test reads. Iterating it
	 * still needs synchronized(seen), as count and reloadWaitsForRunningScriptlets do. It is
	 * public so the generated sources can import it statically.
	 */
	public static final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
	static {
		// The router log goes through commons-logging; here it is read back from java.util.logging.
		System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.Jdk14Logger");
	}
	private File dir;

	@Before
	public void setUp() throws Exception {
		seen.clear();
		dir = Files.createTempDirectory("scriptengine").toFile();
		new File(dir, "scripts").mkdir();
		new File(dir, "conf").mkdir();
	}

	@After
	public void tearDown() throws Exception {
		SwiftletManager.getInstance().shutdown();
		// Paths are deleted deepest first, since a directory can only be deleted once it is empty.
		Files.walk(dir.toPath()).sorted(Collections.reverseOrder()).forEach(p -> p.toFile().delete());
	}

	private ScriptEngineSwiftlet start(String entries) throws Exception {
		File f = new File(dir, "server.properties");
		// Each ';'-separated entry becomes its own line under the xt$scriptengine prefix. Example:
		// "timerScripts.b.interval=2" becomes "xt$scriptengine.timerScripts.b.interval=2".
		write(f, "routername=r1\nswiftlets=xt$scriptengine\nxt$scriptengine.class=" + ScriptEngineSwiftlet.class.getName()
				+ "\nxt$scriptengine.script-classpath=" + new File(dir, "scripts") + "\nxt$scriptengine.script-confpath="
				+ new File(dir, "conf") + "\nxt$scriptengine." + entries.replace(";", "\nxt$scriptengine."), "ISO-8859-1");
		// Set before the first getInstance, because the cast on the next line needs that
		// implementation.
		System.setProperty("swiftlet.manager.class", "com.zalneno.router.swiftlets.SwiftletManagerImpl");
		((SwiftletManagerImpl) SwiftletManager.getInstance()).loadProperties(f.getPath());
		SwiftletManager.getInstance().initSwiftlets();
		return (ScriptEngineSwiftlet) SwiftletManager.getInstance().getSwiftlet("xt$scriptengine");
	}

	/** A scriptlet class in GBK; it keeps its context in c and may have a setter setPort in its MBean. */
	private void script(String cls, boolean mbean, String init, String run) throws Exception {
		// setPort is always in the class, but the MBean interface declaring it is written only
		// when mbean is true.
		if (mbean)
			write(new File(dir, "scripts/" + cls + "MBean.java"), "public interface " + cls + "MBean { void setPort(int p); }", "GBK");
		// destroy records "destroy <class>", which the reload tests rely on to see when a class
		// was dropped.
		write(new File(dir, "scripts/" + cls + ".java"), "import com.zalneno.extension.scriptengine.*;\nimport com.zalneno.util.xml.*;\n"
				+ "import static com.zalneno.extension.scriptengine.ScriptEngineSwiftletTest.seen;\npublic class " + cls
				+ " implements Scriptlet" + (mbean ? ", " + cls + "MBean" : "") + " {\n ScriptletContext c; int port;\n"
				+ " public void setPort(int p) { port = p; }\n public void init(ScriptletContext c) { this.c = c; " + init
				+ " }\n public void destroy() { seen.add(\"destroy " + cls + "\"); }\n"
				+ " public void runScript(ScriptletRequest q, ScriptletResponse r) throws ScriptletException {\n " + run + "\n }\n}\n", "GBK");
	}

	private static void write(File f, String text, String charset) throws Exception {
		Files.write(f.toPath(), text.getBytes(charset));
	}

	private static int count(String s) {
		synchronized (seen) {
			return Collections.frequency(seen, s);
		}
	}

	private static void waitFor(String s, int n) throws InterruptedException {
		// Polls up to 150 times 100 ms, about 15 s, then asserts at least n occurrences and prints
		// seen on failure.
		for (int i = 0; i < 150 && count(s) < n; i++)
			Thread.sleep(100);
		assertTrue(s + " x" + n + " in " + seen, count(s) >= n);
	}

	private static String take(String queue) throws Exception {
		// Pulls one message from the queue through a processor that only collects it. It waits up
		// to 15 s, commits either way and gives null when none came.
		QueueManager qm = (QueueManager) SwiftletManager.getInstance().getSwiftlet("sys$queuemanager");
		QueueReceiver receiver = qm.createQueueReceiver(queue, null, null);
		QueuePullTransaction t = receiver.createTransaction(false);
		final BlockingQueue<Message> got = new LinkedBlockingQueue<Message>();
		t.registerMessageProcessor(new MessageProcessor() {
			public void processMessage(String source, Message message) { got.add(message); }
			public void processException(Exception e) { }
			public boolean isValid() { return true; }
			public boolean isLongRunner() { return false; }
			public String getDispatchToken() { return null; }
			public String getDescription() { return null; }
			public void stop() { }
			public void run() { }
		});
		Message m = got.poll(15, TimeUnit.SECONDS);
		t.commit();
		receiver.close();
		return m == null ? null : ((TextMessage) m).getText();
	}

	@Test
	public void compilesConfiguresInitsAndRunsOnTimers() throws Exception {
		// "init A 7" can only appear if the Port property was set before init ran.
		script("A", true, "seen.add(\"init A \" + port);", "seen.add(\"A \" + port + \" \" + (c != null));");
		script("B", false, "seen.add(\"init B\");", "seen.add(\"B\");");
		start("allScripts.a.scriptlet-class=A;allScripts.a.allProperties.Port.property-value=7;timerScripts.a.interval=1;"
				+ "allScripts.b.scriptlet-class=B;timerScripts.b.interval=2");
		// Two runs each prove the timers repeat; B's 2-second interval still fits in waitFor's 15
		// s.
		waitFor("A 7 true", 2);
		waitFor("B", 2);
		assertTrue(seen.contains("init A 7"));
		// init runs once however many times the timer runs the scriptlet.
		assertEquals(1, count("init B"));
		// The class file next to the source shows the engine compiled it.
		assertTrue(new File(dir, "scripts/A.class").exists());
	}

	@Test
	public void contextServicesWork() throws Exception {
		// StringBuffer, because the handler is called from the engine's threads.
		final StringBuffer log = new StringBuffer();
		java.util.logging.Logger.getLogger("swiftlet").addHandler(new Handler() {
			public void publish(LogRecord r) { log.append(r.getMessage()); }
			public void flush() { }
			public void close() { }
		});
		write(new File(dir, "conf/cfg.xml"), "<cfg><db><n>1</n></db></cfg>", "ISO-8859-1");
		// Each run reads db/n, saves n+1 and db/t=中文 back to cfg.xml, logs n and t, and sends
		// "q"+n to a queue and "t"+n to a topic. Run 1 thus sends q1 and t1, and run 2 reads the
		// saved 2 and sends q2.
		script("S", false, "", "XMLValue v = c.getXMLValue(\"cfg\"); String n = v.getValue(\"db/n\"), t = v.getValue(\"db/t\");\n"
				+ " v.setValue(\"db/n\", \"\" + (Integer.parseInt(n) + 1)); v.setValue(\"db/t\", \"中文\"); c.saveXMLValue(\"cfg\", v);\n"
				+ " c.getLogger().logInformation(\"运行 \" + n + \" \" + t);\n"
				+ " com.zalneno.jms.TextMessageImpl m = new com.zalneno.jms.TextMessageImpl(); m.setText(\"q\" + n);\n"
				+ " c.sendQueueMsg(\"out@r1\", m); m.setText(\"t\" + n); c.sendTopicMsg(\"news\", m);");
		start("allScripts.s.scriptlet-class=S;timerScripts.s.interval=1");
		// The message sent to out@r1 is taken from "out", and the topic news from tpc$news; the
		// third take addresses the queue by its full name.
		assertEquals("q1", take("out"));
		assertEquals("t1", take("tpc$news"));
		assertEquals("q2", take("out@r1"));
		assertTrue(log.toString(), log.toString().contains("运行 1"));
		// The second run logs the saved value, so the Chinese text survives the save and the
		// reload.
		assertTrue(log.toString(), log.toString().contains("运行 2 中文"));
	}

	@Test
	public void developerModeUsesEditedSource() throws Exception {
		script("D", false, "", "seen.add(\"v1\");");
		start("allScripts.d.scriptlet-class=D;timerScripts.d.interval=1");
		waitFor("v1", 1);
		// The source is rewritten while the engine runs; v2 appearing shows the change is picked
		// up without restarting.
		script("D", false, "", "seen.add(\"v2\");");
		waitFor("v2", 1);
	}

	@Test
	public void failuresReachTheCaller() throws Exception {
		script("F", false, "", "throw new ScriptletException(\"F failed\");");
		// F has no timer entry, so it runs only through runScriptlet, here with null request and
		// response.
		ScriptletContainer c = start("allScripts.f.scriptlet-class=F").getScriptletContainer();
		// Both a scriptlet that throws and a name that does not exist must surface as
		// ScriptletException to the caller.
		for (String name : new String[] { "f", "nosuch" })
			try {
				c.runScriptlet(name, null, null);
				fail(name);
			} catch (ScriptletException e) {
			}
	}

	@Test
	public void classDeployedWithoutSourceIsLoaded() throws Exception {
		script("K", false, "", "seen.add(\"K\");");
		start("allScripts.k.scriptlet-class=K;timerScripts.k.interval=1");
		waitFor("K", 1);
		File cls = new File(dir, "scripts/K.class");
		byte[] b = Files.readAllBytes(cls.toPath());
		// The source is removed and the class rewritten with the same bytes, so only the class
		// file is left, newly written.
		new File(dir, "scripts/K.java").delete();
		Files.write(cls.toPath(), b);
		// K is destroyed for the reload; clearing seen then makes the next "K" prove it ran again
		// from the class alone.
		waitFor("destroy K", 1);
		seen.clear();
		waitFor("K", 1);
		// The class file is kept even though no source remains.
		assertTrue(cls.exists());
	}

	@Test
	public void reloadWaitsForRunningScriptlets() throws Exception {
		script("L", false, "", "seen.add(\"L start\"); try { Thread.sleep(2500); } catch (InterruptedException e) { } seen.add(\"L end\");");
		script("M", false, "", "seen.add(\"M\");");
		start("allScripts.l.scriptlet-class=L;timerScripts.l.interval=1;allScripts.m.scriptlet-class=M;timerScripts.m.interval=1");
		waitFor("M", 1);
		// Waits for a fresh "L start", so L is most likely inside its 2.5-second sleep when M is
		// edited.
		waitFor("L start", count("L start") + 1);
		script("M", false, "", "seen.add(\"M2\");");
		waitFor("M2", 1);
		// Walks seen in order: running is true from "L start" until "L end". Example: "L start",
		// "destroy L" fails, while "L start", "L end", "destroy L" passes.
		boolean running = false;
		synchronized (seen) {
			for (String s : seen) {
				assertFalse("destroyed while running: " + seen, running && s.equals("destroy L"));
				running = s.equals("L start") || running && !s.equals("L end");
			}
		}
		// Editing M also destroyed L, so the reload covers every scriptlet.
		assertTrue(seen.contains("destroy L"));
	}

	@Test
	public void managementConsoleLinesReachTheEngine() throws Exception {
		script("P", true, "", "seen.add(\"P \" + port);");
		script("Q", false, "", "seen.add(\"Q\");");
		start("allScripts.p.scriptlet-class=P;allScripts.p.allProperties.Port.property-value=1");
		SwiftletManager console = SwiftletManager.getInstance();
		// P has no timer yet, so it must not have run after 1.2 s.
		Thread.sleep(1200);
		assertFalse(seen.contains("P 1"));
		// A management line adds the timer while the engine runs.
		console.manage("xt$scriptengine.timerScripts.p.interval=1");
		waitFor("P 1", 1);
		// A changed property value reaches the running scriptlet; the next runs report port 2.
		console.manage("xt$scriptengine.allScripts.p.allProperties.Port.property-value=2");
		waitFor("P 2", 1);
		// unknown names change nothing: no half-made scriptlet q is left behind
		console.manage("xt$scriptengine.allScripts.q.scriptlet-clas=Q");
		console.manage("xt$nothing.allScripts.q.scriptlet-class=Q");
		console.manage("xt$scriptengine.allScripts.q.scriptlet-class=Q");
		console.manage("xt$scriptengine.timerScripts.q.interval=1");
		waitFor("Q", 1);
		// Removing the scriptlet destroys Q; removing p's timer stops P's runs.
		console.manage("remove xt$scriptengine.allScripts.q");
		console.manage("remove xt$scriptengine.timerScripts.p");
		assertTrue(seen.contains("destroy Q"));
		// The first sleep lets runs already in flight finish before seen is cleared; the second
		// must then see neither Q nor P 2.
		Thread.sleep(1500);
		seen.clear();
		Thread.sleep(2500);
		assertFalse(seen.toString(), seen.contains("Q") || seen.contains("P 2"));
	}
}
