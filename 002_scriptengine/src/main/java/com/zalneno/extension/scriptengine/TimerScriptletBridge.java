/*
 * Turns each configured timer entity into a TimerScriptEntry that registers with the timer service
 * at the entity's interval and, on every tick, asks the scriptlet container to run the scriptlet
 * named like the entity. startup builds entries for the entities already present and installs add
 * and remove listeners on the entity list only if none is set yet, so later configuration changes
 * create or destroy single entries. shutdown removes each entry's timer listener. The entries map,
 * keyed by entity name, is shared by those listener callbacks and by startup and shutdown.
 */
package com.zalneno.extension.scriptengine;

import com.zalneno.mgmt.Entity;
import com.zalneno.mgmt.EntityAddException;
import com.zalneno.mgmt.EntityChangeAdapter;
import com.zalneno.mgmt.EntityList;
import com.zalneno.mgmt.EntityRemoveException;
import com.zalneno.swiftlet.SwiftletManager;
import com.zalneno.swiftlet.log.LogSwiftlet;
import com.zalneno.swiftlet.timer.TimerSwiftlet;
import com.zalneno.swiftlet.timer.event.TimerEvent;
import com.zalneno.swiftlet.timer.event.TimerListener;
import com.zalneno.swiftlet.trace.TraceSpace;
import com.zalneno.swiftlet.trace.TraceSwiftlet;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Manages the timer script entries, which run scriptlets at configured intervals.
 */

public class TimerScriptletBridge
{
	private String name = "TimerScriptletBridge";

	// === fields for TimerScript
	ScriptletContainer scriptletContainer;
	/**
	 * Wrapped so that each single get, put or remove is synchronized; it maps entity name to
	 * TimerScriptEntry.
	 */
	Map entries = Collections.synchronizedMap (new HashMap ());
	EntityList   timerScriptEntities;

	String tracePrefix;

	LogSwiftlet logSwiftlet;
	TraceSwiftlet traceSwiftlet;
	TraceSpace traceSpace;
	TimerSwiftlet timerSwiftlet;

	volatile boolean destroyInProgress;
	/**
	 * Set to true when creation of all entries starts, and back to false by any failed entry
	 * creation.
	 */
	volatile boolean connected;

	TimerScriptletBridge (ScriptletContainer scriptletContainer, EntityList timerScriptEntities)
	{
		super ();
		this.scriptletContainer = scriptletContainer;
		this.timerScriptEntities = timerScriptEntities;
		// For example "xt$dispatcher/TimerScriptletBridge".
		tracePrefix = "xt$dispatcher/"+name;

		// The log, trace and timer swiftlets are looked up by registered name; the trace swiftlet
		// is dereferenced at once, so it must be present before construction.
		logSwiftlet = (LogSwiftlet) SwiftletManager.getInstance ().getSwiftlet ("sys$log");
		traceSwiftlet = (TraceSwiftlet) SwiftletManager.getInstance ().getSwiftlet ("sys$trace");
		traceSpace=traceSwiftlet.getTraceSpace ("swiftlet");
		timerSwiftlet = (TimerSwiftlet) SwiftletManager.getInstance ().getSwiftlet ("sys$timer");
	}

	public void startup () throws Exception
	{
		createTimerScriptEntries (timerScriptEntities);
	}

	public void shutdown ()
	{
		destroyInProgress=true;
		if (traceSpace.enabled) traceSpace.trace (tracePrefix, "destroying ...");
		destroyTimerScriptEntries (timerScriptEntities);
	}

	private void createTimerScriptEntries (EntityList entitylist) throws Exception
	{
		if (traceSpace.enabled) traceSpace.trace (tracePrefix, "create TimerScript entries ...");

		connected = true;

		String[] entryNames = entitylist.getEntityNames ();

		int i = 0;
		if (entryNames != null)
		{
			try
			{
				// The first failing entry ends the loop, and i still names it in the messages;
				// with names a, b, c where b fails, a is created and c is skipped.
				for (i = 0; i < entryNames.length; i++)
					createTimerScriptEntry (entitylist.getEntity (entryNames[i]));
			}
			catch (Exception e)
			{
				if (traceSpace.enabled) traceSpace.trace (tracePrefix, "Exception timer script " +
						"entry  '"+entryNames[i]+"': "+ e);
				logSwiftlet.logError (tracePrefix, "Exception timer script entry '"+entryNames[i]+"': "+ e);
				connected = false;
			}
		}
		else if (traceSpace.enabled) traceSpace.trace (tracePrefix, "no timer script entry defined");

		// already add the listeners or
		// reconnect ?
		if (entitylist.getEntityAddListener () != null) {
			// do nothing, event listeners already set...
			return;
		}

		// === Listeners 
		// add timer scriptlet
		entitylist.setEntityAddListener (new EntityChangeAdapter (null)
		{
			// Rethrowing as EntityAddException reports the failure back to the entity list instead
			// of silently keeping a broken entry.
			public void onEntityAdd (Entity parent, Entity newEntity) throws EntityAddException
			{

				String newEntityName = newEntity.getName ();

				try
				{
					createTimerScriptEntry (newEntity);
					if (traceSpace.enabled) traceSpace.trace (tracePrefix, "onEntityAdd " + "(TimerScriptEntry): entry="+newEntityName);
				}
				catch (Exception e)
				{
					String errorMessage= "onEntityAdd (bridgings): Exception creating TimerScriptEntry '"+newEntityName+"': "+ e;
					if (traceSpace.enabled) traceSpace.trace (tracePrefix, errorMessage);
					logSwiftlet.logError (tracePrefix, errorMessage);
					throw new EntityAddException (errorMessage);

				}                        
			}
		});

		// Remove timer scriptlet
		entitylist.setEntityRemoveListener (new EntityChangeAdapter (null)
		{
			public void onEntityRemove (Entity parent, Entity delEntity) throws EntityRemoveException
			{
				String delEntityName = delEntity.getName ();

				// Destroying first matters, because destroyTimerScriptEntry looks the entry up in
				// the map that the next line clears.
				destroyTimerScriptEntry (delEntity);
				entries.remove (delEntityName);

				if (traceSpace.enabled)
				{
					traceSpace.trace (tracePrefix, "onEntityRemove (TimerScriptEntry): entry="+delEntityName);
				}
			}
		});


	}

	/**
	 * Creates and stores a new timer script entry.
	 */
	final void createTimerScriptEntry (Entity entry) throws Exception
	{
		String entryName = entry.getName ();
		if (traceSpace.enabled)	traceSpace.trace (tracePrefix, "create timer script entry'"+entryName+"' ...");

		TimerScriptEntry ne;
		try
		{
			ne = new TimerScriptEntry (entry);
			if (traceSpace.enabled) traceSpace.trace (tracePrefix, "created: "+ne);

			// Stored only after the constructor returned, that is after the timer listener was
			// registered.
			entries.put (entryName,ne);
		}
		catch (Exception e)
		{
			connected = false;
			if (traceSpace.enabled) traceSpace.trace (tracePrefix, "Exception creating timer script entry'"+entryName+"': "+ e);
			logSwiftlet.logError (tracePrefix, "Exception creating timer script entry '"+entryName+"': "+ e);
			throw e;
		}
	}

	private void destroyTimerScriptEntries (EntityList entitylist)
	{
		if (traceSpace.enabled) traceSpace.trace (tracePrefix, "destroy timer script entry ...");

		String[] entryNames = entitylist.getEntityNames ();

		if (entryNames != null)
			for (int i = 0; i < entryNames.length; i++)
				destroyTimerScriptEntry (entitylist.getEntity (entryNames[i]));

		else
			if (traceSpace.enabled) traceSpace.trace (tracePrefix, "no timer script entry defined");
	}

	/**
	 * Unknown names are ignored; this method leaves the map untouched, so removal from entries is
	 * up to the caller.
	 */
	final void destroyTimerScriptEntry (Entity entry)
	{
		String entryName = entry.getName ();
		if (traceSpace.enabled)	traceSpace.trace (tracePrefix, "destroy entry '"+entryName+"'");

		TimerScriptEntry te = (TimerScriptEntry) entries.get (entryName);
		if (te != null) te.destroy ();

	}

	/**
	 * Timer listener for one scriptlet; its lifetime spans from registration in the constructor to
	 * destroy.
	 */
	class TimerScriptEntry implements TimerListener
	{
		private long   interval;
		private String scriptletName;

		{
			interval = 0;
		}

		TimerScriptEntry (Entity sc)
		{
			init (sc);
		}


		/**
		 * Init
		 */
		private void init (Entity sc)
		{
			// The entity name doubles as the scriptlet name; the interval is configured in seconds
			// and kept in milliseconds, e.g. 30 gives 30000.
			scriptletName = sc.getName ();
			// configured in seconds, kept in milliseconds
			interval      =  ((Long) sc.getProperty ("interval").getValue ()).longValue ()*1000;

			// Register listener...
			timerSwiftlet.addTimerListener (interval, this, true);
		}

		public void performTimeAction (TimerEvent evt)
		{
			try {
				// Runs with null request and response; any exception is printed here so none
				// escapes to the timer service.
				scriptletContainer.runScriptlet (scriptletName, null, null);
			} catch ( Exception e ) {
				System.out.println (e);		
			}
		}

		public void destroy ()
		{
			// Removal is only attempted for positive intervals; a configured 0 leaves the call
			// out.
			if (interval > 0)
				timerSwiftlet.removeTimerListener (interval, this);
		}

		public String toString ()
		{
			// name is the bridge's field, not the entity's, and the interval is shown back in
			// seconds, e.g. 30000 prints 30.
			return "[TimerScriptEntry, name="+name+", scriptlet="+scriptletName+
			", interval="+(interval/1000)+"]";
		}

	}

}
