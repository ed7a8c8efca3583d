package com.zalneno.extension.scriptengine;

import com.zalneno.mgmt.Entity;
import com.zalneno.mgmt.EntityAddException;
import com.zalneno.mgmt.EntityChangeAdapter;
import com.zalneno.mgmt.EntityList;
import com.zalneno.mgmt.EntityRemoveException;
import com.zalneno.mgmt.Property;
import com.zalneno.mgmt.PropertyChangeAdapter;
import com.zalneno.mgmt.PropertyChangeException;

import java.lang.reflect.Method;
import java.net.InetAddress;

/**
 * A scriptlet entry with its configured properties.
 */
public class ScriptletEntry {

	/**
	 * Holds the class name and a name-to-value copy of the configured properties; the listeners
	 * attached below keep this copy in step with the configuration.
	 */
	ScriptletMetaInfo info = new ScriptletMetaInfo ();
	/**
	 * Starts true, so the first scriptlet that is set gets reflected. Any later property add,
	 * change or remove sets it again.
	 */
	private boolean dirty = true;

	private Scriptlet scriptlet = null;

	/**
	 * Creates a new instance.
	 */
	public ScriptletEntry (Entity scriptEntity) {
		// Throws ClassCastException if "scriptlet-class" does not hold a String.
		info.setClassName ( (String) scriptEntity.getProperty ("scriptlet-class").getValue ());

		EntityList propertyList = (EntityList) scriptEntity.getEntity ("allProperties");

		// Null means no properties are configured. The listeners are still attached below.
		String[] names = propertyList.getEntityNames ();
		if (names != null)
		{
			String value = null;
			try
			{
				// If one entry fails, the loop stops and the properties after it are not copied,
				// but the constructor still completes.
				for (int i = 0; i < names.length; i++)
				{
					value = (String) propertyList.getEntity (names[i]).getProperty ("property-value").getValue ();
					info.addProperty (names[i],value);
				}
			} catch (Exception e)
			{
				System.out.println (e);
			}
		}

		setPropertyListeners(propertyList );
	}

	final void invalidate()
	{
		dirty = true;
	}

	/**
	 * Marks the properties of the scriptlet-class as reflected.
	 */
	private void refresh()
	{
		dirty = false;
	}

	/**
	 * @return true if the scriptlet-class needs to be reflectioned, e.g. the
	 * properties are different (if the configuration has changed)
	 */
	private boolean isDirty()
	{
		return ( dirty );
	}

	/**
	 * @return the scriptlet of this definition. If the definition has been marked
	 * dirty, the current scriptlet will be destroyed and null will be
	 * returned. Otherwise, if the definition has not been initialized yet
	 * null will be returned.
	 */
	public Scriptlet getScriptlet()
	{
		// Once dirty, the old scriptlet is destroyed and null returned. The caller must create and
		// set a new one, and that one is reflected against the current properties.
		if (scriptlet != null && isDirty ())
		{
			try
			{
				synchronized (scriptlet)
				{
					scriptlet.destroy ();
				}
			} catch (Exception e)
			{
				System.out.println (e);
			}
			scriptlet = null;
		}
		return ( scriptlet );
	}

	/**
	 * Sets the scriptlet of this definition, if the scriptlet is not null
	 * its properties are reflectioned, too.
	 * 
	 * @param scriptlet
	 *            the scriptlet to set
	 * @throws ScriptletException
	 *             if the reflection of the scriptlet fails
	 */
	public void setScriptlet (Scriptlet scriptlet) throws ScriptletException {
		// Stored before reflection. If reflection throws, the scriptlet stays stored and the entry
		// stays dirty, so the next getScriptlet destroys it.
		this.scriptlet = scriptlet;
		if ( this.scriptlet != null ) {
			try 
			{
				processReflection ();
				refresh ();
			} catch (ScriptletException e) 
			{
				throw e;
			}
		}
	}

	/**
	 * Destroys the current scriptlet of this definition (if one exists).
	 */
	public void destroyScriptlet()
	{
		if ( scriptlet != null )
		{
			try
			{
				synchronized (scriptlet)
				{
					scriptlet.destroy ();
				}
			} catch (Exception e)
			{
				System.out.println (e);
			}
			scriptlet = null;
		}
	}

	/**
	 * @return the className of this defintion
	 */
	public String getClassName()
	{
		return ( info.getClassName () );
	}

	//  === scriptlet reflection

	private void processReflection () throws ScriptletException {
		// if no properties attached -> skip...
		if ( ! info.hasProperty () ) 
		{
			return;
		}

		Class SClass = scriptlet.getClass ();
		Class[] classes = SClass.getInterfaces ();
		// Only interfaces the class itself declares are checked, not those of its superclasses.
		// For example, class a.Foo must directly implement a.FooMBean.
		String mfName = SClass.getName () + "MBean";
		Class mClass =  null;
		for ( int i = 0; i < classes.length; i++ ) 
		{
			if ( classes[i].getName ().equals (mfName) ) 
			{
				mClass = classes[i];
			}
		}

		// if no managed-interface exists skip reflection...
		if ( mClass == null )
		{
			return;
		}

		Method[] methods = mClass.getMethods ();
		Method m = null;
		String methodName = null;
		String value = null;
		for ( int i = 0; i < methods.length; i++ )
		{
			m = methods[i];
			if ( m.getName ().startsWith ("set") )
			{
				// Property names match setter names minus "set", case-sensitively: setPort reads
				// the property "Port", not "port".
				methodName = m.getName ().substring (3);
				if ( info.hasProperty (methodName) )
				{
					value = info.getProperty (methodName);
					Class[] argv = m.getParameterTypes ();
					if ( argv.length != 1 )
					{
						return;
					}
					try {
						setProperty ( m, argv[0], value);
					} catch (ScriptletException e) {
						System.out.println (e);

						throw new ScriptletException ("Scriptlet '"+getClassName ()+"' reflection processing error");
					}
				}
			} 
		}
	}

	/**
	 * Processes the reflectioning for m.
   	 */
	private void setProperty (Method m, Class argc, String value ) 
	throws ScriptletException {
		Object[] argv = new Object[1];
		boolean ok = true;
		try {
			// Comparing by type name covers both primitive and wrapper parameters. Each value is
			// parsed from its configured string, so a malformed number fails with
			// ScriptletException.
			if ( "java.lang.String".equals ( argc.getName () ) ) {
				m.invoke ( scriptlet, new Object[] { value });
				return;
			} else if ( "java.lang.Integer".equals ( argc.getName () )
					|| "int".equals ( argc.getName () ) ) {
				argv[0] = new Integer (value);
			} else if ( "java.lang.Boolean".equals ( argc.getName () )  
					|| "boolean".equals ( argc.getName () ) ) {
				argv[0] = new Boolean (value);
			} else if ( "java.lang.Long".equals ( argc.getName () )  
					|| "long".equals ( argc.getName () ) ) {
				argv[0] = new Long (value);
			} else if ( "java.lang.Double".equals ( argc.getName () )  
					|| "double".equals ( argc.getName () ) ) {
				argv[0] = new Double (value);
			} else if ( "java.lang.Float".equals ( argc.getName () )  
					|| "float".equals ( argc.getName () ) ) {
				argv[0] = new Float (value);
			} else if ( "java.lang.Character".equals ( argc.getName () )  
					|| "char".equals ( argc.getName () ) ) {
				// Only the first character is used. An empty value throws and ends as
				// ScriptletException.
				argv[0] = new Character (value.charAt (0));
			} else if ( "java.net.InetAddress".equals ( argc.getName () ) ) {
				// May resolve a host name through DNS, so this call can block.
				argv[0] = InetAddress.getByName (value);
			} else {
				ok = false;
			}

			m.invoke ( scriptlet, argv );
			return;
		} catch ( Exception e ) {
			System.out.println (e);
			// Every parse, lookup or invocation failure, including one thrown by the setter
			// itself, ends here as one ScriptletException naming the class.
			throw new ScriptletException ("Scriptlet '"+ info.getClassName () +".class' processing properties reflection error");
		}
	} 

	// === Listeners for property entries
	private void setPropertyListeners (EntityList list)
	{
		// Each newly added property gets its own value listener, because the loop below only
		// covers entries present at construction.
		list.setEntityAddListener (new EntityChangeAdapter (null) 
		{
			public void onEntityAdd (Entity parent, Entity newEntity) throws EntityAddException 
			{
				info.addProperty (newEntity.getName (),(String) newEntity.getProperty ("property-value").getValue ());
				newEntity.getProperty ("property-value").setPropertyChangeListener (new PropertyChangeAdapter (null)
				{
					public void propertyChanged (Property property, Object oldValue, Object newValue)	throws PropertyChangeException {
						info.removeProperty (property.getParent ().getName ());
						info.addProperty (property.getParent ().getName (),(String) newValue);
						// Marks the entry dirty, so the next getScriptlet destroys the current
						// scriptlet and the new value can be applied to a fresh one.
						invalidate ();
					}  
				});
				invalidate ();
			}
		});

		list.setEntityRemoveListener (new EntityChangeAdapter (null) 
		{
			public void onEntityRemove (Entity parent, Entity delEntity) throws EntityRemoveException 
			{
				info.removeProperty (delEntity.getName ());
				invalidate ();
			}

		});

		// listen to each property "property-value" change
		String[] pNames = list.getEntityNames ();
		if ( pNames == null ) 
		{
			return;
		}

		for (int i = 0; i < pNames.length; i++ ) {
			Entity e =   list.getEntity (pNames[i]);
			e.getProperty ("property-value").setPropertyChangeListener (new PropertyChangeAdapter (null) {
				public void propertyChanged (Property property, Object oldValue, Object newValue) throws PropertyChangeException {
					info.removeProperty (property.getParent ().getName ());
					info.addProperty ( property.getParent ().getName (),(String) newValue);
					invalidate ();
				}  
			});
		}
	}
}
