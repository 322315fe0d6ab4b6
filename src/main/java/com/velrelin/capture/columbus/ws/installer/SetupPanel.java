package com.velrelin.capture.columbus.ws.installer;

import javax.swing.JPanel;

/**
 * Base class for installer pages. onDisplay and onExit do nothing by default; subclasses override
 * them to load and store state.
 */
public abstract class SetupPanel extends JPanel {

    private static final long serialVersionUID = 5014689472536515278L;

    protected SetupSession session;

    public SetupPanel(SetupSession session) {
        this.session = session;
    }

    /**
     * Checks if this panel should be ignored, because the task is not applicable.
     */
    public boolean isSkipped() {
        return false;
    }

    public void onDisplay() {
    }

    public void onExit() {
    }

    /**
     * Get the heading text of the page.
     */
    public abstract String getHeading();

}
