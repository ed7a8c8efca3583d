/* Stand-in for the message-broker host's API: only the members this project calls. */
package com.zalneno.swiftlet;

import com.zalneno.mgmt.Configuration;
import com.zalneno.mgmt.Entity;
import com.zalneno.mgmt.EntityList;
import com.zalneno.mgmt.Property;
import com.zalneno.swiftlet.log.LogSwiftlet;
import com.zalneno.swiftlet.queue.QueueManager;
import com.zalneno.swiftlet.threadpool.ThreadpoolSwiftlet;
import com.zalneno.swiftlet.timer.TimerSwiftlet;
import com.zalneno.swiftlet.topic.TopicManager;
import com.zalneno.swiftlet.trace.TraceSwiftlet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Starts the kernel swiftlets, then each extension swiftlet named by the "swiftlets" key of the
 * router properties (NAME.class is its class, NAME.PROPERTY its values, NAME.LIST.ENTITY.PROPERTY
 * the entries of its entity lists).
 */
public class SwiftletManager {
	private static SwiftletManager instance;
	protected Properties properties = new Properties();
	private final Map swiftlets = Collections.synchronizedMap(new LinkedHashMap());

	public static synchronized SwiftletManager getInstance() {
		if (instance == null) {
			try {
				instance = (SwiftletManager) Class.forName(System.getProperty("swiftlet.manager.class",
						SwiftletManager.class.getName())).getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				throw new IllegalStateException("swiftlet.manager.class: " + e);
			}
		}
		return instance;
	}

	public Swiftlet getSwiftlet(String name) {
		return (Swiftlet) swiftlets.get(name);
	}

	public String getRouterName() {
		return properties.getProperty("routername");
	}

	/** A swiftlet that fails to start stops the start: the error goes to the caller. */
	public synchronized void initSwiftlets() {
		start("sys$log", new LogSwiftlet(), null);
		start("sys$trace", new TraceSwiftlet(), null);
		start("sys$timer", new TimerSwiftlet(), null);
		start("sys$threadpool", new ThreadpoolSwiftlet(), null);
		start("sys$queuemanager", new QueueManager(), null);
		start("sys$topicmanager", new TopicManager(), null);
		String names = properties.getProperty("swiftlets", "");
		for (String name : names.split(",")) {
			name = name.trim();
			if (name.length() == 0)
				continue;
			try {
				Swiftlet swiftlet = (Swiftlet) Class.forName(properties.getProperty(name + ".class"))
						.getDeclaredConstructor().newInstance();
				Configuration config = swiftlet.getConfigurationTemplate();
				fill(config, name + ".");
				start(name, swiftlet, config);
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new RuntimeException(name + ": " + e.getMessage(), e);
			}
		}
	}

	private void start(String name, Swiftlet swiftlet, Configuration config) {
		swiftlet.name = name;
		swiftlets.put(name, swiftlet);
		try {
			swiftlet.startup(config);
		} catch (SwiftletException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/** Stops every swiftlet in reverse order of start; initSwiftlets may run again afterwards. */
	public synchronized void shutdown() {
		List list = new ArrayList(swiftlets.values());
		Collections.reverse(list);
		for (Object s : list) {
			try {
				((Swiftlet) s).shutdown();
			} catch (Exception e) {
				System.err.println(((Swiftlet) s).getName() + " shutdown: " + e);
			}
		}
		swiftlets.clear();
	}

	private void fill(Entity entity, String prefix) throws Exception {
		for (String key : properties.stringPropertyNames())
			if (key.startsWith(prefix) && !key.equals(prefix + "class"))
				apply(entity, key.substring(prefix.length()), properties.getProperty(key));
	}

	private static void apply(Entity entity, String rest, String text) throws Exception {
		Property property = entity.getProperty(rest);
		if (property != null) {
			property.setValue(property.toType(text));
			return;
		}
		String[] part = rest.split("\\.", 3);
		if (part.length < 3 || !(entity.getEntity(part[0]) instanceof EntityList))
			throw new IllegalArgumentException("unknown property " + rest + " of " + entity.getName());
		EntityList list = (EntityList) entity.getEntity(part[0]);
		Entity child = list.getEntity(part[1]);
		if (child == null) {
			child = list.createEntity(part[1]);
			list.addEntity(child);
		}
		apply(child, part[2], text);
	}
}
