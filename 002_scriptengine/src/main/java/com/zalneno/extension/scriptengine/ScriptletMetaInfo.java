/*
 * Holds a scriptlet's class name and a map from property name to string value; adding an existing
 * name replaces its value.
 */
package com.zalneno.extension.scriptengine;

import java.util.HashMap;

/**
 * The ScriptMetaInfo provides methods necessary for the handling Scriptlets. 
 */
public class ScriptletMetaInfo {

	/**
	 * Keys and values are Strings; getProperty casts, and returns null for an absent name.
	 */
	private HashMap properties = new HashMap ();
	private String className = null;

	public void addProperty (String property, String value ) {
		properties.put (property,value);
	}

	public void removeProperty (String property ) {
		properties.remove (property);
	}

	public String getProperty (String property ) {
		return (String) properties.get (property);
	}

	public boolean hasProperty (String property ) {
		return properties.containsKey (property);
	}

	public boolean hasProperty () {
		return ( ! properties.isEmpty () );
	}

	public void setClassName (String name ) {
		className = name;
	}

	public String getClassName () {
		return className;
	}

}
