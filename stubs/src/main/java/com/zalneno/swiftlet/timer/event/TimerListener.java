/* Stand-in for the message-broker host's API: only the members this project calls. */
package com.zalneno.swiftlet.timer.event;

public interface TimerListener {
	void performTimeAction(TimerEvent event);
}
