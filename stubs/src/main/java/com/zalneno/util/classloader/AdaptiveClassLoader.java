/* Stand-in for the message-broker host's API: a class loader over class folders. */
package com.zalneno.util.classloader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads classes from its folders first, then from its parent. A class loaded from a folder is
 * stale once its file changes or goes; a stale class needs a new loader.
 */
public class AdaptiveClassLoader extends ClassLoader {
	private ClassLoader parent = ClassLoader.getSystemClassLoader();
	private final List repositories = new ArrayList();
	private final Map loaded = new HashMap();

	public void setParent(ClassLoader parent) {
		this.parent = parent;
	}

	public void addRepository(File dir, Object filter) {
		repositories.add(dir);
	}

	protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
		Class c = findLoadedClass(name);
		if (c != null)
			return c;
		String path = name.replace('.', File.separatorChar) + ".class";
		for (Object dir : repositories) {
			File f = new File((File) dir, path);
			if (f.isFile()) {
				try {
					byte[] b = Files.readAllBytes(f.toPath());
					c = defineClass(name, b, 0, b.length);
				} catch (IOException e) {
					throw new ClassNotFoundException(name, e);
				}
				loaded.put(name, new Object[] { f, Long.valueOf(f.lastModified()) });
				if (resolve)
					resolveClass(c);
				return c;
			}
		}
		return parent.loadClass(name);
	}

	public synchronized boolean shouldReload(String name) {
		Object[] entry = (Object[]) loaded.get(name);
		if (entry == null)
			return false;
		File f = (File) entry[0];
		return !f.exists() || f.lastModified() != ((Long) entry[1]).longValue();
	}

	/** Forgets what was loaded; classes already defined stay with this loader. */
	public synchronized void reload() {
		loaded.clear();
	}
}
