package com.velrelin.capture.columbus.ws.installer;

import com.velrelin.capture.columbus.ws.installation.InstallationTask;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The setup wizard: shows the installer panels one after the other (skipping skipped ones), runs a panel's task on
 * Next and goes on when it succeeded or ended with a warning.
 */
public class SetupFrame extends JFrame implements TaskStatusListener {

    private static final long serialVersionUID = -3405118409514339911L;

    private final SetupSession session;
    private final List<SetupPanel> panels;
    private final CardLayout cards = new CardLayout();
    private final JPanel cardPanel = new JPanel(cards);
    private final JLabel heading = new JLabel();
    private final JButton backBtn;
    private final JButton nextBtn;
    private final JButton cancelBtn;
    /**
     * -1 until the constructor shows the first panel.
     */
    private int current = -1;

    public SetupFrame(SetupSession session) {
        super(session.getText("frame.title"));
        this.session = session;
        // the order follows the data: copying sets the directories and URL that the database page writes into the
        // configuration, and the LDAP page needs the database that page opened
        panels = Arrays.asList(new FileCopyTaskPanel(session), new ColumbusWSConfigPanel(session),
                new AuthenticationModePanel(session), new LDAPAuthenticationTaskPanel(session), new EndPanel(session));
        for (int i = 0; i < panels.size(); i++) {
            cardPanel.add(panels.get(i), Integer.toString(i));
        }
        heading.setFont(heading.getFont().deriveFont(Font.BOLD, 16f));
        heading.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        cardPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
        backBtn = new JButton(session.getText("button.back"));
        nextBtn = new JButton(session.getText("button.next"));
        cancelBtn = new JButton(session.getText("button.cancel"));
        // Stepping back from a panel skips skipped panels backwards.
        backBtn.addActionListener(e -> show(current - 1, -1));
        nextBtn.addActionListener(e -> next());
        cancelBtn.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(backBtn);
        buttons.add(nextBtn);
        buttons.add(cancelBtn);
        getContentPane().add(heading, BorderLayout.NORTH);
        getContentPane().add(cardPanel, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // Shown before pack so that the frame is sized with a panel in place.
        show(0, 1);
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Shows the panel at index, or the next one in the given direction that is not skipped.
     */
    private void show(int index, int direction) {
        while (index > 0 && index < panels.size() - 1 && panels.get(index).isSkipped()) {
            index += direction;
        }
        current = index;
        SetupPanel panel = panels.get(index);
        heading.setText(panel.getHeading());
        cards.show(cardPanel, Integer.toString(index));
        panel.onDisplay();
        setButtonsEnabled(true);
    }

    private void setButtonsEnabled(boolean enabled) {
        // Back is off on the first panel, and all buttons are off while a task runs.
        backBtn.setEnabled(enabled && current > 0);
        nextBtn.setEnabled(enabled);
        // On the last panel Next reads Finish, and pressing it closes the frame.
        nextBtn.setText(session.getText(current == panels.size() - 1 ? "button.finish" : "button.next"));
        cancelBtn.setEnabled(enabled);
    }

    private void next() {
        SetupPanel panel = panels.get(current);
        panel.onExit();
        // A task panel moves on only when taskCompleted reports back. Until then the buttons stay
        // disabled so that the task cannot be started twice.
        if (panel instanceof InstallationTaskPanel) {
            setButtonsEnabled(false);
            ((InstallationTaskPanel<?>) panel).executeTask(this);
            pack(); // room for the task's messages, which the panel shows now
        } else if (current == panels.size() - 1) {
            dispose();
        } else {
            show(current + 1, 1);
        }
    }

    @Override
    public void taskCompleted(InstallationTask task, final int statusCode) {
        // Called on the task's thread, so the panel change is handed to the Swing event thread.
        SwingUtilities.invokeLater(() -> {
            if (statusCode == 0 || statusCode == InstallationTaskPanel.STATUS_CODE_WARNING) {
                show(current + 1, 1);
            } else {
                // On an error the wizard stays on the panel so that the user can retry or cancel.
                setButtonsEnabled(true);
            }
        });
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> new SetupFrame(new SetupSession()).setVisible(true));
    }
}
