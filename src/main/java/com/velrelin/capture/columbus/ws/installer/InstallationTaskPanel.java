package com.velrelin.capture.columbus.ws.installer;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.velrelin.capture.columbus.ws.installation.ConfigAccessInstallationTask;
import com.velrelin.capture.columbus.ws.installation.CreateColumbusWSConfig;
import com.velrelin.capture.columbus.ws.installation.InstallationTask;
import com.velrelin.capture.columbus.ws.installation.MessageLogger;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Base class for all panels which will execute an {@link InstallationTask}.
 */
public abstract class InstallationTaskPanel<T extends InstallationTask> extends SetupPanel {
    private static final long serialVersionUID = 5476841518065284157L;

    /**
     * The status field starts at -1 before any run. It holds -2 while the worker thread runs, and
     * subclasses may set -3 through setStatusCode.
     */
    public static int STATUS_CODE_RUNNING = -2;
    public static int STATUS_CODE_WARNING = -3;

    /**
     * The task which will be executed by this {@code InstallationTaskPanel}.
     */
    protected T task;

    /**
     * the area used to display the output from the task.
     */
    private JTextArea logTf;

    private JScrollPane logScrollPane;

    /**
     * The status code after task completion
     */
    private volatile int statusCode = -1;

    /**
     * Creates a new {@code InstallationTaskPanel} with the given {@link InstallationTask}.
     *
     * @param task
     *         the configured {@code InstallationTask} which can be executed in this panel.
     */
    public InstallationTaskPanel(SetupSession session, T task) {
        super(session);
        this.task = task;
        // Every message the task logs is routed into this panel's log area.
        this.task.setMessageLogger(new LogWriter());
    }

    /**
     * Executes the task.
     */
    public void executeTask(final TaskStatusListener listener) {
        // delete old entries from log text field
        logTf.setText("");
        logScrollPane.setVisible(true);
        // validate and repaint to display the TextArea
        validate();
        repaint();
        // The task runs on its own thread so the Swing event thread stays responsive. The listener
        // is called on that worker thread, not on the event thread.
        new Thread() {
            @Override
            public void run() {
                // The status field is volatile, so getStatusCode called from the event thread sees
                // RUNNING and then the final code.
                statusCode = STATUS_CODE_RUNNING;
                statusCode = doExecuteTask();
                listener.taskCompleted(task, statusCode);
            }
        }.start();
    }

    protected int doExecuteTask() {
        return task.execute();
    }

    public int getStatusCode() {
        return statusCode;
    }

    public T getTask() {
        return task;
    }

    /**
     * Returns the visible {@link JPanel} of the single task when installing the whole
     * product.
     *
     * @return the panel containing the task's properties
     */
    protected abstract JPanel getTaskPropertiesPanel();

    /**
     * Subclasses must call this from their constructor before executeTask is used, because
     * executeTask relies on the log area created here. getTaskPropertiesPanel is called from here,
     * so subclass fields it builds are not ready before this runs.
     */
    protected final void init() {
        setLayout(new FormLayout("pref:grow", "pref:grow,5dlu,pref"));
        CellConstraints cc = new CellConstraints();
        add(getTaskPropertiesPanel(), cc.xy(1, 1, CellConstraints.FILL, CellConstraints.FILL));

        logTf = new JTextArea(4, 40);
        logTf.setEditable(false);

        logScrollPane = new JScrollPane(logTf);
        add(logScrollPane, cc.xy(1, 3, CellConstraints.FILL, CellConstraints.FILL));
        // The log area stays hidden until the first execution.
        logScrollPane.setVisible(false);
    }

    /**
     * Copies the database settings from the session's shared config task, so values entered on
     * that page reach this task.
     */
    protected void applyDBConfiguration(ConfigAccessInstallationTask task) {
        CreateColumbusWSConfig configTask = session.getConfigTask();
        task.setDbType(configTask.getDbType());
        task.setDbHost(configTask.getDbHost());
        task.setDbPort(configTask.getDbPort());
        task.setDbOracleSID(configTask.getDbOracleSID());
        task.setDbOracleServiceName(configTask.getDbOracleServiceName());
        task.setDbUser(configTask.getDbUser());
        task.setDbPassword(configTask.getDbPassword());
        task.setConfigRepository(configTask.getConfigRepository());
        task.setDbName(configTask.getDbName());
        task.setAesPasswordKey(configTask.getAesPasswordKey());
    }

    protected void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    protected class LogWriter implements MessageLogger {
        @Override
        public void log(final InstallationTask.Message msg) {
            // The worker thread calls log, but Swing components may only be changed on the event
            // thread.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    logTf.append(msg.getMsg() + "\n");
                    // Moving the caret to the end makes the scroll pane follow the newest line.
                    logTf.setCaretPosition(logTf.getText().length());
                }
            });
        }
    }
}
