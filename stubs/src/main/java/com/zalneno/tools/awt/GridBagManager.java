/* Stand-in for the message-broker host's API: lays components out on a GridBagLayout grid. */
package com.zalneno.tools.awt;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class GridBagManager {
	private final GridBagLayout layout = new GridBagLayout();

	public GridBagManager(Container container) {
		container.setLayout(layout);
	}

	/** Puts the component in column x of row y, left-aligned, the middle column stretched. */
	public void addAt(Container container, Component component, int x, int y) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = x;
		c.gridy = y;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2, 4, 2, 4);
		if (x == 1) {
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1.0;
		}
		container.add(component, c);
	}
}
