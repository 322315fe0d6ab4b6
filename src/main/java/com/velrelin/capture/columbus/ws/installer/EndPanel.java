/*
 * Last wizard page; it shows only a heading and one localized description label.
 */
package com.velrelin.capture.columbus.ws.installer;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;

public class EndPanel extends SetupPanel {
	private static final long serialVersionUID = -6779464831482370974L;

	/**
	 * @param session
	 */
	public EndPanel(SetupSession session) {
		super(session);
		setLayout(new FormLayout("pref:grow", "pref"));
		add(new JLabel(session.getText("panel.end.description")),
				new CellConstraints(1, 1, CellConstraints.LEFT, CellConstraints.CENTER));
	}

	public String getHeading() {
		return session.getText("panel.end.heading");
	}
}
