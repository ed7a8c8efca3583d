/*
 * Manages compiled Java scriptlets that are named by management entities and run on request. The
 * `scripts` map holds one `ScriptletEntry` per entity name. `initialize` fills it from the
 * `EntityList`, and add/remove listeners keep it in step afterwards. `runScriptlet` gets an
 * instance through `getScriptlet`, which in developeMode first checks for stale classes. It then
 * loads the class through a `DynamicClassLoader` over scriptPath, compiles the `.java` source
 * there if loading fails, and calls `init` with a shared context. That inner context gives scripts
 * XML config files under scriptConfPath, logging, and sending of cloned JMS messages.
 * `setTraceSpace` and `setLogSwiftlet` must be called before `initialize`, because
 * `createScriptletEntries` uses both.
 */
package com.zalneno.extension.scriptengine;

import com.zalneno.jms.MessageCloner;
import com.zalneno.jms.QueueImpl;
import com.zalneno.jms.TopicImpl;
import com.zalneno.mgmt.Entity;
import com.zalneno.mgmt.EntityAddException;
import com.zalneno.mgmt.EntityChangeAdapter;
import com.zalneno.mgmt.EntityList;
import com.zalneno.mgmt.EntityRemoveException;
import com.zalneno.swiftlet.SwiftletManager;
import com.zalneno.swiftlet.log.LogSwiftlet;
import com.zalneno.swiftlet.queue.QueueManager;
import com.zalneno.swiftlet.queue.QueuePushTransaction;
import com.zalneno.swiftlet.queue.QueueSender;
import com.zalneno.swiftlet.topic.TopicManager;
import com.zalneno.swiftlet.trace.TraceSpace;
import com.zalneno.util.classloader.DynamicClassLoader;
import com.zalneno.util.compiler.JavaCompiler;
import com.zalneno.util.compiler.SunJavaCompiler;
import com.zalneno.util.xml.DefaultXMLValue;
import com.zalneno.util.xml.DefaultXMLValueBuilder;
import com.zalneno.util.xml.XMLValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;

import javax.jms.Message;

public class ScriptletContainer {
	private EntityList allScriptEntities = null;
	/**
	 * Keyed by entity name. Entries are added, removed and fetched only inside synchronized
	 * methods of this container.
	 */
	public HashMap scripts = new HashMap();
	/**
	 * Starts as true, so by default every `getScriptlet` call checks whether the script's class
	 * must be reloaded or recompiled.
	 */
	private boolean developeMode = true;
	private String scriptPath = ".";
	private String scriptConfPath = ".";
	private JavaCompiler scriptCompiler = null;
	private DynamicClassLoader scriptLoader = null;
	private String tracePrefix = "";
	private TraceSpace traceSpace = null;
	private LogSwiftlet logSwiftlet = null;
	private ScriptletContext ctx = null;
	private DefaultXMLValueBuilder xmlvalueBuilder;

	String msgIdPrefix;
	long msgInc;
	QueueManager queuemanager = null;
	TopicManager topicmanager = null;
	/**
	 * Set only in `initialize`, so `getInstance` returns null until then.
	 */
	static ScriptletContainer instance = null;

	public static ScriptletContainer getInstance() {
		return instance;
	}

	public boolean getDevelopeMode() {
		return developeMode;
	}

	public void setDevelopeMode(boolean developeMode) {
		this.developeMode = developeMode;
	}

	public String getScriptPath() {
		return scriptPath;
	}

	public void setScriptPath(String scriptPath) {
		this.scriptPath = scriptPath;
	}

	public String getScriptConfPath() {
		return scriptConfPath;
	}

	public void setScriptConfPath(String scriptConfPath) {
		this.scriptConfPath = scriptConfPath;
	}

	public void setTracePrefix(String tracePrefix) {
		this.tracePrefix = tracePrefix;
	}

	public void setTraceSpace(TraceSpace traceSpace) {
		this.traceSpace = traceSpace;
	}

	public void setLogSwiftlet(LogSwiftlet logSwiftlet) {
		this.logSwiftlet = logSwiftlet;
	}

	ScriptletContainer(EntityList esl) {
		this.allScriptEntities = esl;
	}

    /**
     * Returns ";" when os.name contains "Windows" and ":" otherwise; `compileScript` uses it to
     * append scriptPath to the JVM classpath.
     */
    private String getClasspathSep(){
    String os = System.getProperty("os.name");
      if (os.indexOf("Windows") > -1){ 
          return ";";
      }
   return ":" ; 
    } 

	private ScriptletEntry getScriptletEntry(String scriptName) {
		return (ScriptletEntry) this.scripts.get(scriptName);
	}

	/**
	 * Assumes an entry exists for scriptName; callers reach it only after `getScriptlet` has
	 * checked for the entry.
	 */
	private String getClassName(String scriptName) {
		return this.getScriptletEntry(scriptName).getClassName();
	}

	public void initialize() {

		queuemanager = (QueueManager) SwiftletManager
				.getInstance().getSwiftlet("sys$queuemanager");
		topicmanager = (TopicManager) SwiftletManager
				.getInstance().getSwiftlet("sys$topicmanager");
		// The router name plus "-xt$scriptlet-", for example "r1-xt$scriptlet-", forms the start
		// of every message ID set by `sendQueueMsg` and `sendTopicMsg`.
		msgIdPrefix = new StringBuffer().append(
				SwiftletManager.getInstance().getRouterName()).append(
				"-xt$scriptlet-").toString();

		// The system class loader is the parent, and the scriptPath directory is the repository,
		// so classes compiled into scriptPath are found here.
		this.scriptLoader = new DynamicClassLoader();
		this.scriptLoader.setParent(ClassLoader
				.getSystemClassLoader());

		this.scriptLoader.addRepository(new File(scriptPath), null);

		ctx = new DefaultScriptletContext();

		xmlvalueBuilder = new DefaultXMLValueBuilder();

		instance = this;

		// Entries are created from the existing entities first, and only then are listeners
		// attached for later changes.
		this.createScriptletEntries();
		this.setListeners();
	}

	final synchronized void createScriptletEntry(Entity scriptEntity) {
		String scriptName = scriptEntity.getName();

		// `put` replaces any entry already stored under the same name.
		ScriptletEntry scriptEntry = new ScriptletEntry(scriptEntity);
		this.scripts.put(scriptName, scriptEntry);
	}

	/**
	 * The scriptlet is destroyed while holding its own lock, the same lock `runScriptlet` takes,
	 * so destroy never overlaps a running `runScript`. Exceptions from destroy are ignored, and
	 * the entry is removed either way.
	 */
	final synchronized void removeScriptletEntry(String scriptName) {
		Scriptlet scriptlet = this.getScriptletEntry(scriptName).getScriptlet();
		if (scriptlet != null) {
			try {
				synchronized (scriptlet) {
					scriptlet.destroy();
				}
			} catch (Exception e) {
			}
			scriptlet = null;
		}

		this.scripts.remove(scriptName);
	}

	private void createScriptletEntries() {
		String[] entityNames = this.allScriptEntities.getEntityNames();
		int i = 0;
		if (this.traceSpace.enabled)
			this.traceSpace.trace(this.tracePrefix, "Reading script entries ...");
		if (entityNames != null) {
			try {
				// One `try` wraps the whole loop, so an exception stops it: entities after the
				// failing one get no entry. The failure is logged with the name at index i.
				for (i = 0; i < entityNames.length; i++) {
					this.createScriptletEntry(this.allScriptEntities
							.getEntity(entityNames[i]));
					if (traceSpace.enabled)
						traceSpace.trace(this.tracePrefix,
								new StringBuffer().append("create script entry  '").append(entityNames[i])
										.append("'").toString());
				}
			} catch (Exception exception) {
				if (this.traceSpace.enabled)
					this.traceSpace.trace(this.tracePrefix,
							new StringBuffer().append("Exception script entry  '").append(entityNames[i]).append("': ")
									.append(exception).toString());
				this.logSwiftlet.logError(this.tracePrefix,
						new StringBuffer().append("Exception script entry '").append(entityNames[i]).append("': ")
								.append(exception).toString());
			}
		} else {
			if (this.traceSpace.enabled)
				this.traceSpace.trace(this.tracePrefix, "no script entry defined");
		}
	}

	/**
	 * The removed entity's name is the key; removal destroys any loaded scriptlet before dropping
	 * the entry.
	 */
	private void setListeners() {
		this.allScriptEntities.setEntityAddListener(new EntityChangeAdapter(null) {
			public void onEntityAdd(Entity parent, Entity entity) throws EntityAddException {
				ScriptletContainer.this.createScriptletEntry(entity);
			}
		});
		this.allScriptEntities.setEntityRemoveListener(new EntityChangeAdapter(null) {
			public void onEntityRemove(Entity parent, Entity entity) throws EntityRemoveException {
				ScriptletContainer.this.removeScriptletEntry(entity.getName());
			}
		});
	}

	/**
	 * Null request or response objects are replaced by default ones, so scripts never receive
	 * null.
	 */
	public void runScriptlet(String scriptName, ScriptletRequest request,
			ScriptletResponse response) throws ScriptletException {
		Scriptlet scriptlet = null;

		try{
		scriptlet = this.getScriptlet(scriptName);
		}catch (ScriptletException ex) {
	             throw ex;
		    }


		if (request == null) {
			request = new DefaultScriptletRequest();
		}

		if (response == null) {
			response = new DefaultScriptletResponse();
		}

		// Locking on the instance means one scriptlet runs one request at a time, while different
		// scriptlets can run in parallel.
		synchronized (scriptlet) {
			try {
				scriptlet.runScript(request, response);
			}

			catch (ScriptletException ex) {
				throw ex;
			}
		}
	}

	/**
	 * Synchronized on the container, so reload, compile, load and init for any scripts never
	 * interleave. The order is: check the entry, optionally reload, return a cached instance, else
	 * load, else compile and load, then init.
	 */
	private synchronized Scriptlet getScriptlet(String scriptName) throws ScriptletException {
		ScriptletEntry scriptEntry = this.getScriptletEntry(scriptName);
		if (scriptEntry == null) {
			throw new ScriptletException(new StringBuffer().append("Scriptlet '").append(scriptName)
					.append("' is not deployed").toString());
		}

		// Must come before reading the cached scriptlet, because a reload destroys every entry's
		// scriptlet.
		if (this.developeMode)
			this.reloadScript(scriptName);

		Scriptlet scriptlet = scriptEntry.getScriptlet();
		if (scriptlet != null) {
			return scriptlet;
		}

		// `loadScript` returns null on any failure, which is what sends control into the compile
		// branch.
		scriptlet = loadScript(scriptName);
		if (scriptlet == null) {
			// For class name "Hello", the file checked is scriptPath/Hello.java.
			File sf = new File(scriptPath, new StringBuffer().append(this.getClassName(scriptName))
					.append(".java").toString());
			if (!sf.exists())
				throw new ScriptletException(new StringBuffer().append("Scriptlet source file '")
						.append(this.getClassName(scriptName)).append(".java' does not exits").toString());
			try {
				compileScript(this.getClassName(scriptName));
				scriptlet = loadScript(scriptName);
			} catch (ScriptletException ex) {
				throw ex;
			}
		}

		if (scriptlet == null) {
			throw new ScriptletException(new StringBuffer().append("Scriptlet '").append(this.getClassName(scriptName))
					.append(".class' load error").toString());
		}

		try {
			// The instance is stored before `init`. If `init` throws, `destroyScriptlet` is called
			// on the entry and the exception is rethrown to the caller.
			scriptEntry.setScriptlet(scriptlet);
			scriptlet.init(ctx);
		} catch (ScriptletException sex) {
			scriptEntry.destroyScriptlet();
			throw sex;
		}

		return scriptlet;
	}

	                    
	/**
	 * Triggered when the loader reports a stale class, the .class is missing, or the .java is
	 * newer. It then makes the next load compile afresh, or, without a source, load the class afresh.
	 */
	private void reloadScript(String scriptName) {
		ScriptletEntry scriptEntry = this.getScriptletEntry(scriptName);
		if (this.scriptLoader.shouldReload(getClassName(scriptName))
				|| shouldRecompile(getClassName(scriptName))) {
			logSwiftlet.logInformation(this.tracePrefix, new StringBuffer().append("reload scriptlet :").append(
					scriptName).toString());
			if (traceSpace.enabled)
				traceSpace.trace(this.tracePrefix, new StringBuffer().append("reload scriptlet :").append(scriptName)
						.toString());
			// The old loader is told to reload, then replaced by a fresh loader over the same
			// directory, so classes loaded afterwards come from new definitions.
			this.scriptLoader.reload();
			this.scriptLoader = new DynamicClassLoader();
			this.scriptLoader.setParent(ClassLoader.getSystemClassLoader());
			this.scriptLoader.addRepository(new File(scriptPath), null);

			// Every entry's scriptlet is destroyed, not just this script's, since all came from
			// the discarded loader. An exception is logged and the loop continues with the next
			// entry.
			Iterator it = this.scripts.values().iterator();
			while (it.hasNext()) {
				ScriptletEntry entry = (ScriptletEntry) it.next();
				try {
					if (entry.getScriptlet() != null) {
						entry.destroyScriptlet();
					}
				} catch (Exception e) {
					this.logSwiftlet.logError(this.tracePrefix,
							new StringBuffer().append("destroy scriptlet error:").append(e.toString()).toString());
					if (this.traceSpace.enabled)
						this.traceSpace.trace(this.tracePrefix,
								new StringBuffer().append("destroy scriptlet error:").append(e.toString()).toString());

					e.printStackTrace(System.out);
				}
			}

			// Deleting the class makes loadScript return null, which drives getScriptlet into the
			// compile step; a class deployed without its source is kept.
			File cf = new File(scriptPath, new StringBuffer().append(this.getClassName(scriptName)).append(".class")
					.toString());
			if (new File(scriptPath, new StringBuffer().append(this.getClassName(scriptName)).append(".java").toString()).exists())
				cf.delete();

		}

	}

	/**
	 * A new compiler is built on each call. Source is read as GBK, and output goes to scriptPath
	 * so the loader finds the class. The classpath is the JVM classpath, a separator, then
	 * scriptPath, for example "app.jar:." on non-Windows. Any exception becomes a
	 * `ScriptletException`.
	 */
	private void compileScript(String scriptClass) throws ScriptletException {
		try {
			scriptCompiler = new SunJavaCompiler();
			scriptCompiler.setEncoding("GBK");
			scriptCompiler.setClasspath(new StringBuffer().append(System.getProperty("java.class.path"))
					    .append(this.getClasspathSep()).append(scriptPath).toString());
			scriptCompiler.setOutputDir(scriptPath);
			scriptCompiler.setMsgOutput(System.out);
			scriptCompiler.compile(new File(scriptPath, new StringBuffer().append(scriptClass).append(".java")
					.toString()).getCanonicalPath());

		} catch (Exception ex) {
			this.logSwiftlet.logError(this.tracePrefix, new StringBuffer().append("compile scriptlet exception:").append(
					ex.toString()).toString());
			if (this.traceSpace.enabled)
				this.traceSpace.trace(this.tracePrefix, new StringBuffer().append("compile scriptlet exception:").append(
						ex.toString()).toString());
			ex.printStackTrace(System.out);
			throw new ScriptletException(new StringBuffer().append("Scriptlet '").append(scriptClass)
					.append(".java'compiled error").toString());
		}
	}

	/**
	 * Catching `Throwable` also covers a missing class, a failed constructor and a class that is
	 * not a Scriptlet (`ClassCastException`); all of these give null.
	 */
	private Scriptlet loadScript(String scriptName) {
		Scriptlet script = null;

		Class clientClass;
		try {
			clientClass = this.scriptLoader.loadClass(this.getClassName(scriptName));
			script = (Scriptlet) clientClass.newInstance();
		} catch (Throwable rcex) {
			return null;
		}

		return script;
	}

	/**
	 * A missing class gives true. A source modified at 200 against a class at 100 gives true. If
	 * the source is missing, `lastModified` returns 0, so the class is kept.
	 */
	private boolean shouldRecompile(String scriptClass) {
		File cf = new File(scriptPath, new StringBuffer().append(scriptClass).append(".class").toString());
		File sf = new File(scriptPath, new StringBuffer().append(scriptClass).append(".java").toString());

		if (!cf.exists())
			return true;

		if (sf.lastModified() > cf.lastModified())
			return true;

		return false;
	}

	// scriptlet context
	private class DefaultScriptletContext implements ScriptletContext, ScriptletLogger {
		/**
		 * For confName "db", the file read is scriptConfPath/db.xml. A missing file gives an empty
		 * `DefaultXMLValue` named confName with path "/", and a read or parse failure gives null.
		 */
		public XMLValue getXMLValue(String confName) {
			XMLValue value = null;
			File confFile = new File(scriptConfPath, new StringBuffer().append(confName).append(".xml").toString());

			if (!confFile.exists()) {
				return new DefaultXMLValue(confName, "/");
			}

			FileInputStream fi = null;
			try {
				fi = new FileInputStream(confFile);
				value = xmlvalueBuilder.build(fi);
				fi.close();
			} catch (Exception e) {

				logSwiftlet.logError(tracePrefix,
						new StringBuffer().append("scriptlet get xmlvalue exception:").append(e.toString()).toString());
				if (traceSpace.enabled)
					traceSpace.trace(tracePrefix, new StringBuffer().append("scriptlet get xmlvalue exception:").append(
							e.toString()).toString());

				e.printStackTrace(System.out);
				return null;
			}

			return value;

		}

		/**
		 * Overwrites scriptConfPath/confName.xml, writing a gb2312 XML declaration first and then
		 * `value.toXML()`. Errors are logged and not passed to the caller.
		 */
		public void saveXMLValue(String confName, XMLValue value) {
			OutputStreamWriter fw = null;
			try {
				fw = new OutputStreamWriter(new FileOutputStream(new File(scriptConfPath, new StringBuffer().append(confName).append(".xml")
						.toString())), "gb2312");
				fw.write("<?xml version=\"1.0\" encoding=\"gb2312\" ?> \r\n");

				fw.write(value.toXML());

				fw.flush();
				fw.close();
			} catch (Exception e) {
				logSwiftlet.logError(tracePrefix,
						new StringBuffer().append("scriptlet get xmlvalue exception:").append(e.toString()).toString());
				if (traceSpace.enabled)
					traceSpace.trace(tracePrefix, new StringBuffer().append("scriptlet get xmlvalue exception:").append(
							e.toString()).toString());

				e.printStackTrace(System.out);
				return;
			}

		}

		public ScriptletLogger getLogger() {
			return this;
		}

		/**
		 * Sends a clone, so the caller's message keeps its headers. The clone gets the queue as
		 * destination, the current time, the original delivery mode and priority, and an ID such
		 * as "r1-xt$scriptlet-<millis>-5". It is then committed as a one-message push transaction.
		 */
		public void sendQueueMsg(String queueName, Message msg) {
			QueueImpl queue = null;
			QueueSender sender = null;
			QueuePushTransaction pushTransaction = null;

			try {
				queue = new QueueImpl(queueName);
				sender = queuemanager.createQueueSender(queueName, null);

				Message clone = MessageCloner.cloneMessage(msg);

				clone.setJMSDestination(queue);
				clone.setJMSTimestamp(System.currentTimeMillis());
				clone.setJMSDeliveryMode(msg.getJMSDeliveryMode());
				clone.setJMSPriority(msg.getJMSPriority());
				clone.setJMSMessageID(new StringBuffer().append(msgIdPrefix).append(System.currentTimeMillis()).append(
						"-").append(msgInc++).toString());
				clone.setBooleanProperty("JMS_SWIFTMQ_BC", true);

				pushTransaction = sender.createTransaction();
				pushTransaction.putMessage(clone);
				pushTransaction.commit();

				sender.close();
			} catch (Exception e) {
				logSwiftlet.logError(tracePrefix,
						new StringBuffer().append("scriptlet send queue exception:").append(e.toString()).toString());
				if (traceSpace.enabled)
					traceSpace.trace(tracePrefix, new StringBuffer().append("scriptlet send queue exception:").append(
							e.toString()).toString());
				e.printStackTrace(System.out);

				// If the sender was never created it is still null, and the resulting exception
				// from `close` is ignored.
				try {
					sender.close();
				} catch (Exception ex) {
				}

			}

		}

		/**
		 * Topics are sent through the queue that `TopicManager.getQueueForTopic` maps the topic
		 * to, while the clone's destination stays the topic itself.
		 */
		public void sendTopicMsg(String topicName, Message msg) {
			TopicImpl topic = null;
			QueueSender sender = null;
			QueuePushTransaction pushTransaction = null;
			String queueName = null;

			try {

				topic = new TopicImpl(topicName);
				queueName = TopicManager.getQueueForTopic(topicName);
				sender = queuemanager.createQueueSender(queueName, null);

				Message clone = MessageCloner.cloneMessage(msg);

				clone.setJMSDestination(topic);
				clone.setJMSTimestamp(System.currentTimeMillis());
				clone.setJMSDeliveryMode(msg.getJMSDeliveryMode());
				clone.setJMSPriority(msg.getJMSPriority());
				clone.setJMSMessageID(new StringBuffer().append(msgIdPrefix).append(System.currentTimeMillis()).append(
						"-").append(msgInc++).toString());
				clone.setBooleanProperty("JMS_SWIFTMQ_BC", true);

				pushTransaction = sender.createTransaction();
				pushTransaction.putMessage(clone);
				pushTransaction.commit();

				sender.close();
			} catch (Exception e) {
				logSwiftlet.logError(tracePrefix,
						new StringBuffer().append("scriptlet send queue exception:").append(e.toString()).toString());
				if (traceSpace.enabled)
					traceSpace.trace(tracePrefix, new StringBuffer().append("scriptlet send queue exception:").append(
							e.toString()).toString());
				e.printStackTrace(System.out);

				try {
					sender.close();
				} catch (Exception ex) {
				}

			}

		}

		/**
		 * All three log methods forward to the log swiftlet under the container's tracePrefix.
		 */
		public void logInformation(String message) {
			logSwiftlet.logInformation(tracePrefix, message);
		}

		public void logWarning(String message) {
			logSwiftlet.logWarning(tracePrefix, message);
		}

		public void logError(String message) {
			logSwiftlet.logError(tracePrefix, message);
		}

	}
}
