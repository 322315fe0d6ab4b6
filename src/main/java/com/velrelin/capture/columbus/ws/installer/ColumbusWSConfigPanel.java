/*
 * Installer wizard page that collects the database connection settings (type, host, port, Oracle
 * SID or service name, user and password) for the session's CreateColumbusWSConfig task.
 * getTaskPropertiesPanel builds the form and wires listeners: changing the type resets the port
 * and shows or hides the Oracle-only controls, and the two radio buttons switch between SID and
 * service name. onDisplay refills the fields from the task. executeTask copies the fields into the
 * task, together with the directory and URL values that FileCopyTaskPanel.executeTask puts in the
 * session, and then lets the parent class run the task.
 */
package com.velrelin.capture.columbus.ws.installer;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.velrelin.capture.columbus.ws.installation.CreateColumbusWSConfig;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.InetAddress;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.apache.commons.lang3.ObjectUtils;

public class ColumbusWSConfigPanel extends InstallationTaskPanel<CreateColumbusWSConfig> {
	private static final long serialVersionUID = 2879418590331057499L;
	private JComboBox<String> typeCmb;
	private JTextField hostTf;
	private JTextField portTf;
	private JRadioButton sidRadioButton;
	private JRadioButton serviceNameRadioButton;
	private JTextField sidTf;
	private JTextField servicenameTf;
	private JTextField userTf;
	private JPasswordField passwordTf;

	/**
	 * @param session
	 * SetupSession
	 */
	public ColumbusWSConfigPanel(SetupSession session) {
		super(session, session.getConfigTask());
		init();
	}

	@Override
	protected JPanel getTaskPropertiesPanel() {
		// Nine content rows, each followed by a 5dlu gap. They sit at rows 1, 3 … 17, in the order
		// the components are added below.
		StringBuilder layoutSpec = new StringBuilder();
		layoutSpec.append("pref,5dlu,"); // desc host
		layoutSpec.append("pref,5dlu,"); // db type
		layoutSpec.append("pref,5dlu,"); // host
		layoutSpec.append("pref,5dlu,"); // port
		layoutSpec.append("pref,5dlu,"); // SID
		layoutSpec.append("pref,5dlu,"); // servicename
		layoutSpec.append("pref,5dlu,"); // desc user
		layoutSpec.append("pref,5dlu,"); // user
		layoutSpec.append("pref,5dlu,"); // password
		JPanel panel = new JPanel(new FormLayout("85dlu,5dlu,pref", layoutSpec.toString()));
		CellConstraints cc = new CellConstraints();
		
		int row = 1;
		
		// The items are internal type keys; the renderer below only changes what is shown, and
		// executeTask stores the selected key as the DB type.
		this.typeCmb = new JComboBox<String>(new String [] {"MSSQL","Oracle"});
		typeCmb.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1180175549369583889L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				// The superclass call sets colours and the focus border; the text is then
				// overwritten, so any value other than "MSSQL" is displayed as "Oracle".
				Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value.equals("MSSQL"))
					setText("MS SQL Server");
				else
					setText("Oracle");
				return comp;
			}
		});
		// A JComboBox fires this listener twice per change, once for the deselected and once for
		// the selected item. Both calls read the current selection, so they leave the same state.
		typeCmb.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// MSSQL: the port becomes 1433 and the SID and service name controls are cleared,
				// disabled and hidden.
				if (typeCmb.getSelectedItem().equals("MSSQL")) {
					portTf.setText("1433");
					sidRadioButton.setSelected(false);
					sidRadioButton.setEnabled(false);
					sidTf.setText(null);
					sidTf.setEnabled(false);
					serviceNameRadioButton.setEnabled(false);
					servicenameTf.setText(null);
					servicenameTf.setEnabled(false);
					sidRadioButton.setVisible(false);
					sidTf.setVisible(false);
					serviceNameRadioButton.setVisible(false);
					servicenameTf.setVisible(false);
				}
				else {
					// Any other type: the port becomes 1521 and SID mode is selected with its
					// field enabled. The service name field stays disabled until its radio button
					// is clicked.
					portTf.setText("1521");
					sidRadioButton.setSelected(true);
					sidTf.setText(null);
					sidTf.setEnabled(true);
					servicenameTf.setText(null);
					servicenameTf.setEnabled(false);
					sidRadioButton.setEnabled(true);
					serviceNameRadioButton.setEnabled(true);
					sidRadioButton.setVisible(true);
					sidTf.setVisible(true);
					serviceNameRadioButton.setVisible(true);
					servicenameTf.setVisible(true);					
				}
			}
		});
		panel.add(new JLabel(session.getText("task.columbuswsconfig.description.host")), cc.xywh(1, row, 3, 1));
		row += 2;
		panel.add(new JLabel(session.getText("task.columbuswsconfig.dbtype")), cc.xy(1, row));
		panel.add(typeCmb, cc.xy(3, row));
		row += 2;
		this.hostTf = new JTextField(40);
		try {
			// Prefilled with this machine's host name; if the lookup throws, the field stays
			// empty.
			hostTf.setText(InetAddress.getLocalHost().getHostName());
		} catch (Exception e) {
			// do nothing
		}
		panel.add(new JLabel(session.getText("task.columbuswsconfig.host")), cc.xy(1, row));
		panel.add(hostTf, cc.xy(3, row));
		row += 2;
		this.portTf = new JTextField(4);
		portTf.setText("1433");	// set MS SQL Server default port
		panel.add(new JLabel(session.getText("task.columbuswsconfig.port")), cc.xy(1, row));
		panel.add(portTf, cc.xy(3, row, CellConstraints.LEFT, CellConstraints.CENTER));
		row += 2;
		this.sidRadioButton = new JRadioButton(session.getText("task.columbuswsconfig.sid"));
		// The SID and service name controls start disabled and hidden because MSSQL is the initial
		// type; the type listener shows them for Oracle.
		sidRadioButton.setEnabled(false);
		this.sidTf = new JTextField(40);
		sidTf.setEnabled(false);
		panel.add(sidRadioButton, cc.xy(1, row));
		panel.add(sidTf, cc.xy(3, row));
		sidRadioButton.setVisible(false);
		sidTf.setVisible(false);
		row += 2;
		
		this.serviceNameRadioButton = new JRadioButton(session.getText("task.columbuswsconfig.servicename"));
		serviceNameRadioButton.setEnabled(false);
		this.servicenameTf = new JTextField(40);
		servicenameTf.setEnabled(false);
		panel.add(serviceNameRadioButton, cc.xy(1, row));
		panel.add(servicenameTf, cc.xy(3, row));
		serviceNameRadioButton.setVisible(false);
		servicenameTf.setVisible(false);
		row += 2;
		// The group makes SID and service name mutually exclusive.
		ButtonGroup btnGrp = new ButtonGroup();
		btnGrp.add(sidRadioButton);
		btnGrp.add(serviceNameRadioButton);
		//Events
		sidRadioButton.addActionListener(new ActionListener() {
			// Choosing SID enables its field and clears both fields, so only one identifier
			// reaches the task.
			public void actionPerformed(ActionEvent e) {
				sidRadioButton.setSelected(true);
				sidTf.setEnabled(true);
				sidTf.setText(null);
				servicenameTf.setEnabled(false);
				servicenameTf.setText("");
			}
		});
		serviceNameRadioButton.addActionListener(new ActionListener() {
			// Choosing service name disables and clears the SID field; any text already typed into
			// the service name field is kept.
			public void actionPerformed(ActionEvent e) {
				servicenameTf.setEnabled(true);
				sidTf.setEnabled(false);	
				sidTf.setText("");
			}
		});
		panel.add(new JLabel(session.getText("task.columbuswsconfig.description.account")), cc.xywh(1, row, 3, 1));
		row += 2;
		this.userTf = new JTextField(40);
		panel.add(new JLabel(session.getText("task.columbuswsconfig.user")), cc.xy(1, row));
		panel.add(userTf, cc.xy(3, row));
		row += 2;
		this.passwordTf = new JPasswordField(40);
		panel.add(new JLabel(session.getText("task.columbuswsconfig.password")), cc.xy(1, row));
		panel.add(passwordTf, cc.xy(3, row));
		
		//default selection
		typeCmb.setSelectedItem("MSSQL");
		
		// The model already selected its first item, "MSSQL", when the combo box was built, so the
		// setSelectedItem call just above fires no item event. The initial MSSQL state comes from
		// the explicit setup of each field above.
		return panel;
	}

	public String getHeading() {
		return session.getText("task.columbuswsconfig.heading");
	}

	public void executeTask(TaskStatusListener statusListener) {
		// These three session keys are put there by FileCopyTaskPanel.executeTask.
		task.setDataDirectory((String) session.get("dataDirectory"));
		task.setServerBaseURL((String) session.get("serverBaseURL"));
		task.setTargetDirectory((String) session.get("cfgTargetDirectory"));
		task.setDbType((String) typeCmb.getSelectedItem());
		task.setDbHost(hostTf.getText());
		
		try{
				// Example: "1433 " trims to "1433", which sets dbPort to 1433 and the port text to
				// "1433". For "14a3" or "   ", parseInt throws, so dbPort keeps its previous value
				// and the text becomes "Invalid port number given". For "", only the empty text is
				// stored.
				if(!ObjectUtils.isEmpty(portTf.getText())){
				task.setDbPort(Integer.parseInt(portTf.getText().trim()));
				task.setTempPortAsStr(portTf.getText().trim());
			}
			else
			 {
				task.setTempPortAsStr(portTf.getText().trim());
			 }
		}
		catch(Exception ex)
		{
			task.setTempPortAsStr("Invalid port number given");
		}
		
		task.setDbOracleSID(sidTf.getText());
		task.setDbOracleServiceName(servicenameTf.getText());
		task.setDbUser(userTf.getText());
		// getPassword returns a char array, which is turned into a String for the task.
		task.setDbPassword(new String(passwordTf.getPassword()));
		// The task is stored in the session under "configTask" before the parent class runs it.
		session.put("configTask", task);
		super.executeTask(statusListener);
	}
	
	@Override
	public void onDisplay() {
		// The type must be set first: if it changes, the type listener resets the port and clears
		// the SID and service name, and the lines below then overwrite those fields with the
		// task's values.
		typeCmb.setSelectedItem(task.getDbType());	
		hostTf.setText(task.getDbHost());
		// dbPort is an int, so the field shows its decimal text, for example 1521 becomes "1521".
		portTf.setText(Integer.toString(task.getDbPort()));
		userTf.setText(task.getDbUser());
		passwordTf.setText(task.getDbPassword());
		sidTf.setText(task.getDbOracleSID());
		servicenameTf.setText(task.getDbOracleServiceName());
	}
}
