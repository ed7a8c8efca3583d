/* Stand-in for the message-broker host's API: only the members this project calls. */
package com.zalneno.swiftlet.timer.event;

import java.util.EventObject;

public class TimerEvent extends EventObject {
	public TimerEvent(Object source) {
		super(source);
	}
}
