/* Stand-in for the message-broker host's API: only the members this project calls. */
package com.zalneno.mgmt;

public class EntityChangeAdapter {
	protected Object configObject;

	public EntityChangeAdapter(Object configObject) {
		this.configObject = configObject;
	}

	public void onEntityAdd(Entity parent, Entity newEntity) throws EntityAddException {
	}

	public void onEntityRemove(Entity parent, Entity delEntity) throws EntityRemoveException {
	}
}
