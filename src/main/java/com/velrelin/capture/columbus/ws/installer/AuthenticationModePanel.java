/*
 * Installer wizard page where the user picks LDAP or internal authentication and can enter a
 * single sign-on header name. onDisplay copies both values from the shared SetupSession into the
 * widgets, and onExit writes them back. Between pages the choice therefore lives in the session,
 * not in the widgets.
 */
package com.velrelin.capture.columbus.ws.installer;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;

public class AuthenticationModePanel extends SetupPanel {
	private static final long serialVersionUID = 214783098334135722L;
	private JRadioButton ldapAuthBtn;
	private JRadioButton internalAuthBtn;
	private JTextField ssoHeaderTf;

	public AuthenticationModePanel(SetupSession session) {
		super(session);
		init();
	}

	private void init() {
		// Three columns (label, gap, growing field) and five content rows with gap rows between
		// them; the wider 8dlu gap sets the SSO section apart from the mode buttons.
		setLayout(new FormLayout("pref,5dlu,pref:grow", "pref,5dlu,pref,5dlu,pref,8dlu,pref,5dlu,pref"));
		CellConstraints cc = new CellConstraints();
		
		// row steps by 2 to skip the gap rows, so components land on rows 1, 3, 5, 7 and 9.
		int row = 1;
		add(new JLabel(session.getText("panel.authenticationmode.description.mode")), cc.xywh(1, row, 3, 1));
		row += 2;
		// The group makes the two mode buttons mutually exclusive.
		ButtonGroup btnGrp = new ButtonGroup();
		ldapAuthBtn = new JRadioButton(session.getText("panel.authenticationmode.ldap"));
		btnGrp.add(ldapAuthBtn);
		add(ldapAuthBtn, cc.xywh(1, row, 3, 1));
		row += 2;
		internalAuthBtn = new JRadioButton(session.getText("panel.authenticationmode.internal"));
		btnGrp.add(internalAuthBtn);
		add(internalAuthBtn, cc.xywh(1, row, 3, 1));
		row += 2;
		add(new JLabel(session.getText("panel.authenticationmode.description.sso")), cc.xywh(1, row, 3, 1));
		row += 2;
		ssoHeaderTf = new JTextField(20);
		add(new JLabel(session.getText("panel.authenticationmode.ssoheader")), cc.xy(1, row));
		add(ssoHeaderTf, cc.xy(3, row, CellConstraints.LEFT, CellConstraints.CENTER));
	}

	/* (non-Javadoc)
	 * @see com.velrelin.capture.columbus.ws.installer.SetupPanel#getHeading()
	 */
	public String getHeading() {
		return session.getText("panel.authenticationmode.heading");
	}
	
	@Override
	public void onDisplay() {
		// Any mode other than "authentication.simple" selects the LDAP button, so an unknown mode
		// string shows as LDAP.
		if (session.getAuthenticationMode().equals("authentication.simple"))
			internalAuthBtn.setSelected(true);
		else
			ldapAuthBtn.setSelected(true);
		ssoHeaderTf.setText(session.getSsoHeader());
	}
	
	@Override
	public void onExit() {
		// If neither button is selected, the stored mode is "authentication.simple".
		session.setAuthenticationMode(ldapAuthBtn.isSelected() ? "authentication.ldap" : "authentication.simple");
		// Blank input is stored as null, not as an empty string: "  " becomes null and " X-User "
		// becomes "X-User".
		session.setSsoHeader(StringUtils.trimToNull(ssoHeaderTf.getText()));
	}

	public boolean isInternalAuthSelected() {
		return internalAuthBtn.isSelected();
	}
}
