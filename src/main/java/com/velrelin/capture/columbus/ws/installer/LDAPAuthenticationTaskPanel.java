/*
 * Collects the LDAP settings for the authentication task and passes them to it when it runs.
 * onDisplay fills the form from the task, and executeTask copies the form back into it before the
 * base class starts the task on a background thread. A simple/advanced combo box switches between
 * two sets of fields. Simple mode shows only a user DN template. Advanced mode shows the bind
 * user, password, search filter and search paths. The panel takes part only when the session's
 * authentication mode is LDAP.
 */
package com.velrelin.capture.columbus.ws.installer;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.velrelin.capture.columbus.ws.installation.ConfigureLDAPAuthentication;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;

public class LDAPAuthenticationTaskPanel extends InstallationTaskPanel<ConfigureLDAPAuthentication> {
    private static final long serialVersionUID = -2914423995683046075L;

    /**
     * Selects between simple and advanced LDAP configuration.
     */
    private JComboBox<Boolean> simpleConfigCmb;

    /**
     * url to connect to the ldap server.
     */
    private JTextField ldapUrlTf;

    private JTextField ldapUserDnTf;

    private JPasswordField ldapUserPasswordTf;

    private JTextField userSearchFilterTf;

    private JTextField userSearchPathsTf;

    /**
     * Template for building the user's DN.
     * only displayed if simple configuration is used.
     */
    private JTextField userDnTemplateTf;

    private JTextField testUserTf;

    private JPasswordField testPasswordTf;

    /**
     * init() from the base class calls getTaskPropertiesPanel, so every field below exists once
     * the constructor returns.
     */
    public LDAPAuthenticationTaskPanel(final SetupSession session) {
        super(session, new ConfigureLDAPAuthentication());
        init();
    }

    @Override
    protected JPanel getTaskPropertiesPanel() {
        // description
        StringBuilder rows = new StringBuilder("pref,5dlu,");
        // simple config mode
        rows.append("pref,5dlu,");
        // ldap server url
        rows.append("pref,5dlu,");
        // user dn template
        rows.append("pref,1dlu,");
        // ldap connection user dn
        rows.append("pref,5dlu,");
        // ldap connection user password
        rows.append("pref,5dlu,");
        // search user filter
        rows.append("pref,5dlu,");
        // search user path
        rows.append("pref,8dlu,");
        // test connection description
        rows.append("pref,5dlu,");
        // test user
        rows.append("pref,5dlu,");
        // test password
        rows.append("pref,5dlu,");
        // The label column is at least 60dlu wide, and description rows span all four columns. The
        // eleven content rows land on the odd rows 1 to 21, each followed by a gap row.
        JPanel panel = new JPanel(new FormLayout("max(pref;60dlu),5dlu,pref,1dlu:grow", rows.toString()));
        CellConstraints cc = new CellConstraints();
        // Advanced by 2 after each entry so it skips the gap rows, e.g. description 1, mode 3, URL
        // 5, template 7, up to test password 21.
        int row = 1;
        panel.add(new JLabel(session.getText("task.authentication.ldap.description")), cc.xywh(1, row, 4, 1));
        row += 2;
        // simple config mode
        simpleConfigCmb = new JComboBox<>(new Boolean[] {true, false});
        // Shows the Boolean items as localized words: true is shown as the simple mode, and every
        // other value as advanced.
        simpleConfigCmb.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 7397940622162177946L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                Component result = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if ((value instanceof Boolean) && ((Boolean) value).equals(true)) {
                    setText(session.getText("task.authentication.ldap.mode.simple"));
                } else {
                    setText(session.getText("task.authentication.ldap.mode.advanced"));
                }
                return result;
            }
        });
        // Fires for both the deselected and the newly selected item, so onModeChange runs twice
        // per switch; it sets the same visibility each time.
        simpleConfigCmb.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                onModeChange();
            }
        });
        panel.add(new JLabel(session.getText("task.authentication.ldap.mode")), cc.xy(1, row));
        panel.add(simpleConfigCmb, cc.xy(3, row));
        row += 2;
        // ldap url
        ldapUrlTf = new JTextField(40);
        panel.add(new JLabel(session.getText("task.authentication.ldap.url")), cc.xy(1, row));
        panel.add(ldapUrlTf, cc.xy(3, row));
        row += 2;
        // user dn template
        userDnTemplateTf = new JTextField(40);
        // The label is stored on its field so onModeChange can hide or show both together.
        userDnTemplateTf.putClientProperty(
                "label",
                new JLabel(session.getText("task.authentication.ldap.template")));
        panel.add((JLabel) userDnTemplateTf.getClientProperty("label"), cc.xy(1, row));
        panel.add(userDnTemplateTf, cc.xy(3, row));
        row += 2;
        // user dn ldap connection
        ldapUserDnTf = new JTextField(40);
        ldapUserDnTf.putClientProperty(
                "label",
                new JLabel(session.getText("task.authentication.ldap.user.dn")));
        panel.add((JLabel) ldapUserDnTf.getClientProperty("label"), cc.xy(1, row));
        panel.add(ldapUserDnTf, cc.xy(3, row));
        row += 2;
        // user password ldap connection
        ldapUserPasswordTf = new JPasswordField(40);
        ldapUserPasswordTf.putClientProperty(
                "label",
                new JLabel(session.getText("task.authentication.ldap.user.password")));
        panel.add((JLabel) ldapUserPasswordTf.getClientProperty("label"), cc.xy(1, row));
        panel.add(ldapUserPasswordTf, cc.xy(3, row));
        row += 2;
        // user search filter
        userSearchFilterTf = new JTextField(40);
        userSearchFilterTf.putClientProperty(
                "label",
                new JLabel(session.getText("task.authentication.ldap.search.filter")));
        panel.add((JLabel) userSearchFilterTf.getClientProperty("label"), cc.xy(1, row));
        panel.add(userSearchFilterTf, cc.xy(3, row));
        row += 2;
        // user search root paths
        userSearchPathsTf = new JTextField(40);
        userSearchPathsTf.putClientProperty(
                "label",
                new JLabel(session.getText("task.authentication.ldap.search.paths")));
        panel.add((JLabel) userSearchPathsTf.getClientProperty("label"), cc.xy(1, row));
        panel.add(userSearchPathsTf, cc.xy(3, row));
        row += 2;
        // test connection description
        panel.add(new JLabel(session.getText("task.authentication.ldap.testaccount.description")), cc.xywh(1, row, 4, 1));
        row += 2;
        // test user
        testUserTf = new JTextField(20);
        panel.add(new JLabel(session.getText("task.authentication.ldap.testaccount.user")), cc.xy(1, row));
        panel.add(testUserTf, cc.xy(3, row));
        row += 2;
        // test password
        testPasswordTf = new JPasswordField(20);
        panel.add(new JLabel(session.getText("task.authentication.ldap.testaccount.password")), cc.xy(1, row));
        panel.add(testPasswordTf, cc.xy(3, row));
        row += 2;
        return panel;
    }

    /**
     * Adapts the visibility of the components according to the selected configuration mode.
     * Called after the configuration mode has been changed.
     */
    void onModeChange() {
        JComponent[] simpleModeComponents = new JComponent[] {
                userDnTemplateTf
        };
        JComponent[] advancedModeComponents = new JComponent[] {
                ldapUserDnTf,
                ldapUserPasswordTf,
                userSearchFilterTf,
                userSearchPathsTf,
        };
        // The items are Booleans, so the selection is read as the mode directly: true means
        // simple.
        boolean simpleMode = (Boolean) simpleConfigCmb.getSelectedItem();
        for (JComponent c : simpleModeComponents) {
            c.setVisible(simpleMode);
            JLabel propertyLabel = (JLabel) c.getClientProperty("label");
            if (propertyLabel != null) {
                propertyLabel.setVisible(simpleMode);
            }
        }
        for (JComponent c : advancedModeComponents) {
            c.setVisible(!simpleMode);
            JLabel propertyLabel = (JLabel) c.getClientProperty("label");
            if (propertyLabel != null) {
                propertyLabel.setVisible(!simpleMode);
            }
        }
        // Clearing the template in advanced mode makes executeTask pass a null template. In simple
        // mode the advanced fields keep their text and are still passed to the task.
        if (!simpleMode) {
            userDnTemplateTf.setText(null);
        }
    }

    @Override
    public String getHeading() {
        return session.getText("task.authentication.ldap.heading");
    }

    @Override
    public boolean isSkipped() {
        // StringUtils.equals is null-safe, so a null authentication mode also skips this panel.
        return !StringUtils.equals(session.getAuthenticationMode(), "authentication.ldap");
    }

    @Override
    public void executeTask(final TaskStatusListener listener) {
        // trimToNull turns blank input into null, so an empty field clears the task setting
        // instead of storing "".
        task.setSsoHeader(session.getSsoHeader());
        task.setUserDnTemplate(StringUtils.trimToNull(userDnTemplateTf.getText()));
        task.setLdapUrl(StringUtils.trimToNull(ldapUrlTf.getText()));
        task.setLdapUserDn(StringUtils.trimToNull(ldapUserDnTf.getText()));
        // The password arrives as a char array and is turned into a String before trimming.
        task.setLdapUserPassword(StringUtils.trimToNull(new String(ldapUserPasswordTf.getPassword())));
        task.setUserSearchFilter(StringUtils.trimToNull(userSearchFilterTf.getText()));
        // Shows in the form the filter value that the task now reports, e.g. without the spaces
        // that were typed around it.
        userSearchFilterTf.setText(task.getUserSearchFilter());
        String userSearchPaths = userSearchPathsTf.getText();
        // Paths are separated by ";": StringUtils.split merges adjacent separators, and each piece
        // is trimmed. For example "ou=a ; ou=b" gives ["ou=a", "ou=b"], and an empty field gives
        // null.
        if (userSearchPaths.length() > 0) {
            String[] paths = StringUtils.split(userSearchPaths, ";");
            for (int i = 0; i < paths.length; i++) {
                paths[i] = paths[i].trim();
            }
            task.setUserSearchPaths(paths);
        } else {
            task.setUserSearchPaths(null);
        }
        task.setTestUser(StringUtils.trimToNull(testUserTf.getText()));
        task.setTestPassword(StringUtils.trimToNull(new String(testPasswordTf.getPassword())));
        super.executeTask(listener);
    }

    @Override
    public void onDisplay() {
        // Copies the database settings from the session's shared config task before the form is
        // filled.
        applyDBConfiguration(task);
        // The mode comes from the stored template: a non-empty template selects simple, otherwise
        // advanced.
        simpleConfigCmb.setSelectedItem(StringUtils.isNotEmpty(task.getUserDnTemplate()));
        userDnTemplateTf.setText(task.getUserDnTemplate());
        ldapUrlTf.setText(task.getLdapUrl());
        ldapUserDnTf.setText(task.getLdapUserDn());
        ldapUserPasswordTf.setText(task.getLdapUserPassword());
        userSearchFilterTf.setText(task.getUserSearchFilter());
        String[] userSearchPaths = task.getUserSearchPaths();
        if (userSearchPaths != null) {
            StringBuilder paths = new StringBuilder();
            for (String p : userSearchPaths) {
                // Joined with "; " so that executeTask's split and trim read it back, e.g.
                // ["ou=a", "ou=b"] is shown as "ou=a; ou=b".
                if (paths.length() > 0) {
                    paths.append("; ");
                }
                paths.append(p);
            }
            userSearchPathsTf.setText(paths.toString());
        }
        testUserTf.setText(task.getTestUser());
        testPasswordTf.setText(task.getTestPassword());
        // Called directly because setSelectedItem fires no event when the mode is unchanged, and
        // visibility must still match the mode.
        onModeChange();
    }
}
