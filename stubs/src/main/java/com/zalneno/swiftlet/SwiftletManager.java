/*
 * Stand-in for the message-broker host's API: only the members this project calls; manage() and
 * the thread that feeds it stand in for the host's management console.
 */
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

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Starts the kernel swiftlets, then each extension swiftlet named by the "swiftlets" key of the
 * router properties (NAME.class is its class, NAME.PROPERTY its values, NAME.LIST.ENTITY.PROPERTY
 * the entries of its entity lists). Lines typed on the router's terminal change the running
 * swiftlets' configurations in the same forms (see manage).
 */
public class SwiftletManager {
	private static SwiftletManager instance;
	protected Properties properties = new Properties();
	private final Map swiftlets = Collections.synchronizedMap(new LinkedHashMap());
	private final Map configs = Collections.synchronizedMap(new LinkedHashMap());
	private Thread console;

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
				configs.put(name, config);
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new RuntimeException(name + ": " + e.getMessage(), e);
			}
		}
		// the management console: the router's terminal, if its input is one
		if (console == null && System.console() != null) {
			console = new Thread(() -> {
				for (String line; (line = System.console().readLine()) != null;)
					manage(line);
			}, "management console");
			console.setDaemon(true);
			console.start();
		}
	}

	/**
	 * One line of the management console, in the router property file's forms:
	 * NAME.PROPERTY=value and NAME.LIST.ENTITY.PROPERTY=value change a started swiftlet's
	 * configuration (a new entity is filled, then added), "remove NAME.LIST.ENTITY" removes one.
	 * What names nothing is said on the console and changes nothing.
	 */
	public synchronized void manage(String line) {
		try {
			if (line.trim().startsWith("remove ")) {
				String name = line.trim().substring(7).trim();
				String[] part = name.split("\\.", 3);
				Entity list = part.length < 3 ? null : configuration(part[0]).getEntity(part[1]);
				if (!(list instanceof EntityList) || list.getEntity(part[2]) == null)
					throw new IllegalArgumentException("unknown entity " + name);
				list.removeEntity(list.getEntity(part[2]));
				return;
			}
			Properties p = new Properties();
			p.load(new StringReader(line));
			for (String key : p.stringPropertyNames()) {
				int dot = key.indexOf('.');
				apply(configuration(dot < 0 ? key : key.substring(0, dot)), key.substring(dot + 1), p.getProperty(key));
			}
		} catch (Exception e) {
			System.out.println(line + ": " + e.getMessage());
		}
	}

	private Configuration configuration(String name) {
		Configuration config = (Configuration) configs.get(name);
		if (config == null)
			throw new IllegalArgumentException("unknown swiftlet " + name);
		return config;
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
		configs.clear();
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
			apply(child, part[2], text);
			list.addEntity(child);
			return;
		}
		apply(child, part[2], text);
	}
}
