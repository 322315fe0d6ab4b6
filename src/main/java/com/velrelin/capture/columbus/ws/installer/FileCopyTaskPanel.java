/*
 * Installer wizard page that asks for the server target directory, the web container directory,
 * the web application name and the base URL. It copies the files through FileCopyTask and then
 * adds the server's native library directory to the PATH through UpdatePathEnvironment.
 * executeTask stores the chosen directories and URL in the session for ColumbusWSConfigPanel. When
 * an existing configuration file is found, it also starts ConfigReader on a background thread,
 * which loads the authentication settings and configuration repository from that installation's
 * database into the session. doExecuteTask runs the copy, then the PATH update, then waits for the
 * reader thread.
 */
package com.velrelin.capture.columbus.ws.installer;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.velrelin.capture.columbus.ws.base.utility.RegistryReader;
import com.velrelin.capture.columbus.ws.installation.FileCopyTask;
import com.velrelin.capture.columbus.ws.installation.UpdatePathEnvironment;
import com.velrelin.capture.columbus.ws.server.OperatingSystem;
import com.velrelin.capturems.base.config.db.DBSystemConfiguration;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class FileCopyTaskPanel extends InstallationTaskPanel<FileCopyTask> {
	private static final Logger log = LogManager.getLogger(FileCopyTaskPanel.class);
	private static final long serialVersionUID = -1241340477314748955L;

	private JPathField serverTargetTf;
	private JPathField tomcatDirTf;
	private JTextField webAppNameTf;
	private JCheckBox httpsCheckBox;
	private JTextField baseUrlTf;
	/**
	 * Runs after the file copy; the constructor gives it the copy task's message logger.
	 */
	private UpdatePathEnvironment pathTask = new UpdatePathEnvironment();
	/**
	 * Assigned only when executeTask finds an existing configuration file.
	 */
	private ConfigReader readerTask = null;

	/**
	 * @param session
	 */
	public FileCopyTaskPanel(SetupSession session) {
		super(session, new FileCopyTask());
		// The installer's base directory is the source of the copy.
		task.setSourceDir(session.getBaseDir());
		pathTask.setMessageLogger(task.getMessageLogger());
		init();
	}

	public String getHeading() {
		return session.getText("task.filecopy.heading");
	}

	protected JPanel getTaskPropertiesPanel() {
		// Seven content rows at rows 1, 3 … 13; the 8dlu gap separates the server section from the
		// web application section.
		JPanel panel = new JPanel(new FormLayout("pref,5dlu,pref", "pref,5dlu,pref,8dlu,pref,5dlu,pref,5dlu,pref,5dlu,pref,5dlu,pref"));
		CellConstraints cc = new CellConstraints();
		
		serverTargetTf = new JPathField();
		tomcatDirTf = new JPathField();
		
		webAppNameTf = new JTextField(20);
		webAppNameTf.setText(task.getWebApplicationName());
		// HTTPS is on by default, so a generated base URL uses https and port 8443.
		httpsCheckBox = new JCheckBox("", true);
		
		
		// A directory already set on the task takes priority. Otherwise the registry is tried for
		// an 8.5 install, then a 9.0 install, and the field stays empty if neither key is found.
		if (task.getTomcatDir() != null) {
			tomcatDirTf.setFilename(task.getTomcatDir());
		} else {
			String tomcatDir = RegistryReader.readRegistry(
					"HKEY_LOCAL_MACHINE\\SOFTWARE\\Apache Software Foundation\\Tomcat\\8.5\\Tomcat8", "InstallPath");
			if (tomcatDir == null)
				tomcatDir = RegistryReader.readRegistry(
						"HKEY_LOCAL_MACHINE\\SOFTWARE\\Apache Software Foundation\\Tomcat\\9.0\\Tomcat9", "InstallPath");

			if (tomcatDir != null) {
				tomcatDirTf.setFilename(tomcatDir);
			}
		}
		serverTargetTf.setFilename(task.getServerTargetDir());

		
		baseUrlTf = new JTextField(40);
		String baseURL = (String) session.get("serverBaseURL");
		if (baseURL == null) {
			try {
				if (httpsCheckBox.isSelected()) {
					baseURL = "https://" + InetAddress.getLocalHost().getCanonicalHostName() + ":8443/";
				} else {
					baseURL = "http://" + InetAddress.getLocalHost().getCanonicalHostName() + ":8080/";
				}
			} catch (Exception ex) {
				log.error(ex.getMessage());
			}
		}
		baseUrlTf.setText(baseURL);
		
		// Toggling HTTPS rebuilds the URL and overwrites any edits the user made in the field.
		httpsCheckBox.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				try {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						baseUrlTf.setText("https://" + InetAddress.getLocalHost().getCanonicalHostName() + ":8443/");
					}else {
						baseUrlTf.setText("http://" + InetAddress.getLocalHost().getCanonicalHostName() + ":8080/");
					}
				} catch (UnknownHostException e1) {
					log.error(e1.getMessage());
				}
			}
		});		
		int row = 1;
		panel.add(new JLabel(session.getText("task.filecopy.server.description")), cc.xywh(1, row, 3, 1));
		row += 2;
		panel.add(new JLabel(session.getText("task.filecopy.server.dir")), cc.xy(1, row));
		panel.add(serverTargetTf, cc.xy(3, row, CellConstraints.FILL, CellConstraints.CENTER));
		row += 2;
		panel.add(new JLabel(session.getText("task.filecopy.webapp.description")), cc.xywh(1, row, 3, 1));
		row += 2;
		panel.add(new JLabel(session.getText("task.filecopy.webapp.dir")), cc.xy(1, row));
		panel.add(tomcatDirTf, cc.xy(3, row, CellConstraints.FILL, CellConstraints.CENTER));
		row += 2;
		panel.add(new JLabel(session.getText("task.filecopy.webapp.name")), cc.xy(1, row));
		panel.add(webAppNameTf, cc.xy(3, row, CellConstraints.LEFT, CellConstraints.CENTER));
		row += 2;
		
		panel.add(new JLabel(session.getText("HTTPS Support")), cc.xy(1, row));
		panel.add(httpsCheckBox, cc.xy(3, row, CellConstraints.LEFT, CellConstraints.CENTER));
		row += 2;
		
		panel.add(new JLabel(session.getText("task.filecopy.webapp.baseURL")), cc.xy(1, row));
		panel.add(baseUrlTf, cc.xy(3, row, CellConstraints.LEFT, CellConstraints.CENTER));
		return panel;
	}

	@Override
	public void executeTask(TaskStatusListener statusListener) {
		task.setServerTargetDir(serverTargetTf.getFilename());
		task.setTomcatDir(tomcatDirTf.getFilename());
		task.setWebApplicationName(webAppNameTf.getText());
		task.setServerBaseURL(baseUrlTf.getText());

		// Example on Windows: server dir C:\srv gives dataDirectory "C:\srv\data\", and web app
		// name ws gives cfgTargetDirectory "<container dir>\webapps\ws\".
		session.put("dataDirectory", serverTargetTf.getFilename() + File.separatorChar + "data" + File.separatorChar);
		session.put("serverBaseURL", baseUrlTf.getText());
		session.put("cfgTargetDirectory", tomcatDirTf.getFilename() + File.separatorChar + "webapps" + File.separatorChar + webAppNameTf.getText() + File.separatorChar);
		
		// Built from the values just set on the task; if this file exists, an earlier installation
		// is present.
		File cfgFile = new File(task.getTomcatDir() + "/webapps/" + task.getWebApplicationName() + "/WEB-INF/conf/alm-config-db.xml");
		File libDir = new File(task.getServerTargetDir()  + "/lib/");
		
		// The reader is started before the confirmation dialog, so the database read runs while
		// the user answers.
		if (cfgFile.exists()) { // use the existing DB configuration for the upgrade
			readerTask = new ConfigReader(cfgFile);
			readerTask.start();
		}
		
		// An existing config file plus a lib directory counts as an update and must be confirmed.
		// Only Yes returns OK_OPTION; No, Cancel or closing the dialog skips the copy, waits for
		// the reader and reports completion with code 0.
		if (cfgFile.exists() && libDir.exists()) {
			int confirmed = JOptionPane.showConfirmDialog(getRootPane(),
					session.getText("task.filecopy.confirmupdate"));
			if (confirmed != JOptionPane.OK_OPTION) {
				setStatusCode(0);
				if (readerTask != null) {
					try {
						readerTask.join();
					} catch (Exception e) {
						//suppress
					}
				}
				statusListener.taskCompleted(task, 0);
				return;
			}
		}
		
		// The PATH entry is <server dir>/lib/<first OS directory of the detected system>, with
		// separators converted to the system's.
		String pathElement = FilenameUtils.concat(
				FilenameUtils.separatorsToSystem(serverTargetTf.getFilename()), 
				"lib" + File.separatorChar + OperatingSystem.detect().getOsDirs()[0]);
		// The PATH helper executable is looked up under installer\lib in the base directory.
		pathTask.setPathUpdateExe(FilenameUtils.concat(FilenameUtils.separatorsToSystem(session.getBaseDir()), "installer\\lib\\PathUpdate.exe"));
		pathTask.setPathElement(pathElement);
		
		super.executeTask(statusListener);
	}
	
	@Override
	protected int doExecuteTask() {
		// The PATH update runs only if the copy returned 0; a non-zero PATH result turns the
		// result into a warning, not a failure.
		int result = super.doExecuteTask();
		if (result == 0) {
			int localResult = pathTask.execute();
			if (localResult != 0)
				result = STATUS_CODE_WARNING;
		}
		// Waits for the config reader so the session values it sets are in place before the result
		// is returned; any exception from the join is ignored.
		try {
			readerTask.join();
		} catch (Exception ex) {
			// suppress
		}
		return result;
	}

	/**
	 * Background thread that opens an existing installation's configuration through Spring and
	 * reads its authentication settings from the database. It writes into the panel's session,
	 * which is why the panel joins it before reporting a result.
	 */
	class ConfigReader extends Thread {
		File cfg;

		public ConfigReader(File cfg) {
			this.cfg = cfg;
		}

		public void run() {
			try {
				log.info("trying to load configuration from " + cfg);
				// alm-config.xml from the same directory is loaded first and the database file
				// second, so bean definitions in the second file override those in the first.
				FileSystemXmlApplicationContext cfgCtx = new FileSystemXmlApplicationContext(
						"file:" + new File(cfg.getParentFile(), "alm-config.xml").getAbsolutePath(), "file:" + cfg.getAbsolutePath());
				// If the bean is missing or has another type, the outer handler catches the
				// exception and only logs it.
				BasicDataSource cfgDs = (BasicDataSource) cfgCtx.getBean("dataSource");
				if (cfgDs != null) {
					try {
						DBSystemConfiguration dbCfg = new DBSystemConfiguration(cfgDs);
						Map<String, String> authProps = dbCfg.getSystemProperties("authentication");
						// Only the type "ldap" maps to LDAP; any other value, or none, maps to
						// simple.
						if (StringUtils.equals(authProps.get("type"), "ldap"))
							session.setAuthenticationMode("authentication.ldap");
						else
							session.setAuthenticationMode("authentication.simple");
						Map<String, String> ssoProps = dbCfg.getSystemProperties("authentication.sso");
						// The header is null when the property is absent.
						session.setSsoHeader(ssoProps.get("header"));
						// Hands the opened repository to the session's config task.
						session.getConfigTask().setConfigRepository(dbCfg);
						log.info("successfully opened configuration repository");
					} catch (Exception e) {
						// If reading fails partway, session values already set stay as they are;
						// the error is only logged.
						log.info("database configuration not valid: " + e.toString());
					}
				}
			} catch (Exception ex) {
				log.info("unable to load configuration", ex);
			}
		}
	}
}
