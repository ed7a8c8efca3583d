/* Stand-in for the message-broker host's API: only the members this project calls. */
package com.zalneno.mgmt;

/** A list of entities that all take the shape of its template. */
public class EntityList extends Entity {
	Entity template;
	boolean dynamic;

	public EntityList(String name, String displayName, String description, String state, Entity template, boolean dynamic) {
		super(name, displayName, description, state);
		this.template = template;
		this.dynamic = dynamic;
	}

	/** A new entity of the template's shape, not yet in the list: fill it, then addEntity. */
	public Entity createEntity(String entityName) {
		return template.copy(entityName);
	}

	Entity copy(String newName) {
		return new EntityList(newName, displayName, description, state, template, dynamic);
	}
}
