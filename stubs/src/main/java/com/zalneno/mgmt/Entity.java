/* Stand-in for the message-broker host's API: only the members this project calls. */
package com.zalneno.mgmt;

import java.util.LinkedHashMap;
import java.util.Map;

/** A named set of properties and child entities; adding or removing a child calls its listeners. */
public class Entity {
	String name, displayName, description, state;
	Entity parent;
	Map properties = new LinkedHashMap();
	Map entities = new LinkedHashMap();
	EntityChangeAdapter addListener, removeListener;

	public Entity(String name, String displayName, String description, String state) {
		this.name = name;
		this.displayName = displayName;
		this.description = description;
		this.state = state;
	}

	public String getName() {
		return name;
	}

	public void addProperty(String name, Property property) {
		property.parent = this;
		properties.put(name, property);
	}

	public Property getProperty(String name) {
		return (Property) properties.get(name);
	}

	public Entity getEntity(String name) {
		return (Entity) entities.get(name);
	}

	/** null when there is no child entity. */
	public String[] getEntityNames() {
		return entities.isEmpty() ? null : (String[]) entities.keySet().toArray(new String[0]);
	}

	public void addEntity(Entity entity) throws EntityAddException {
		if (addListener != null)
			addListener.onEntityAdd(this, entity);
		entity.parent = this;
		entities.put(entity.getName(), entity);
	}

	public void removeEntity(Entity entity) throws EntityRemoveException {
		if (removeListener != null)
			removeListener.onEntityRemove(this, entity);
		entities.remove(entity.getName());
	}

	public void setEntityAddListener(EntityChangeAdapter listener) {
		addListener = listener;
	}

	public EntityChangeAdapter getEntityAddListener() {
		return addListener;
	}

	public void setEntityRemoveListener(EntityChangeAdapter listener) {
		removeListener = listener;
	}

	/** A fresh entity of this shape: properties at their defaults, child lists empty. */
	Entity copy(String newName) {
		Entity e = new Entity(newName, displayName, description, state);
		copyInto(e);
		return e;
	}

	void copyInto(Entity e) {
		for (Object p : properties.values())
			e.addProperty(((Property) p).getName(), ((Property) p).copy());
		for (Object c : entities.values()) {
			Entity child = ((Entity) c).copy(((Entity) c).getName());
			child.parent = e;
			e.entities.put(child.getName(), child);
		}
	}
}
