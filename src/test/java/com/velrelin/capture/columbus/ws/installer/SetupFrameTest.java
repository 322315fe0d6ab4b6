/*
 * Drives the Swing setup wizard through its window, and the test is skipped when no display is
 * available. `onEdt` runs each UI action on the event dispatch thread and hands results and
 * exceptions back. `find` searches the component tree, and `page`, `heading` and `button` build on
 * it. `next` clicks "Next >" and polls until the wizard is idle on a page. The test prepares fake
 * installation media and a database port, then walks through copying, database, authentication and
 * LDAP pages to Done. It then opens a second wizard over the same target to check that the saved
 * database settings are read back.
 */
package com.velrelin.capture.columbus.ws.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.velrelin.capture.columbus.ws.installation.CreateColumbusWSConfig;
import com.velrelin.capturems.base.config.db.DBSystemConfiguration;
import com.velrelin.capturems.session.auth.AuthenticationTest;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.dbcp2.BasicDataSource;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The setup wizard's page flow, driven through its window (needs a display: Xvfb in CI).
 */
public class SetupFrameTest {

    @TempDir
    Path dir;

    /**
     * invokeAndWait blocks until the call ran. A checked or runtime exception from the call is
     * stored and rethrown on the test thread, while an Error such as AssertionError surfaces
     * through invokeAndWait's InvocationTargetException instead.
     */
    static <T> T onEdt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    /**
     * Depth-first in child order: a component is added before its descendants, and hidden
     * components are included. The index-based lookups below depend on this order.
     */
    static <T extends Component> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(find((Container) component, type));
            }
        }
        return found;
    }

    /** The visible panel of the wizard. */
    static SetupPanel page(SetupFrame frame) {
        // Several pages exist at once, so the first visible one is taken; with none visible, get
        // throws NoSuchElementException.
        return find(frame.getContentPane(), SetupPanel.class).stream().filter(Component::isVisible).findFirst().get();
    }

    static String heading(SetupFrame frame) throws Exception {
        // The heading is the first JLabel in tree order of the whole content pane.
        return onEdt(() -> find(frame.getContentPane(), JLabel.class).get(0).getText());
    }

    static AbstractButton button(SetupFrame frame, String text) {
        // On a miss, the AssertionError lists every button text found, to show which page was
        // actually up.
        return find(frame.getContentPane(), AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst()
            .orElseThrow(() -> new AssertionError(text + " not in " + find(frame.getContentPane(), AbstractButton.class).stream().map(AbstractButton::getText).toList()));
    }

    /** Clicks Next and waits until the wizard shows a page again (after its task, if any). */
    static String next(SetupFrame frame, String expectedHeading) throws Exception {
        onEdt(() -> {
            button(frame, "Next >").doClick();
            return null;
        });
        // An enabled Cancel button is taken as the sign that the wizard is not busy with a page
        // task.
        Callable<Boolean> enabled = () -> button(frame, "Cancel").isEnabled();
        // Polls at most 300 times every 100 ms, about 30 seconds, for an idle wizard showing the
        // expected heading. After 20 polls, about 2 seconds, an idle wizard ends the wait even on
        // another heading. This is how a page that stays put after a failed task is returned
        // without the full wait, and the caller compares the heading it gets back.
        for (int i = 0; i < 300 && !(onEdt(enabled) && heading(frame).equals(expectedHeading)); i++) {
            if (i > 20 && onEdt(enabled)) {
                break;
            }
            Thread.sleep(100);
        }
        return heading(frame);
    }

    /**
     * index counts the page's text fields in tree order, hidden ones included.
     */
    static void type(SetupPanel page, int index, String text) throws Exception {
        onEdt(() -> {
            find(page, JTextField.class).get(index).setText(text);
            return null;
        });
    }

    /**
     * Selects a Boolean item in the page's first combo box. The test uses false together with the
     * service-account fields and true together with the user DN template.
     */
    static void mode(SetupPanel ldap, boolean simple) throws Exception {
        onEdt(() -> {
            find(ldap, JComboBox.class).get(0).setSelectedItem(simple);
            return null;
        });
    }

    /**
     * Builds a new frame on its own session. The first visible page must be the file copy page.
     */
    SetupFrame start(String media, String target) throws Exception {
        SetupFrame frame = onEdt(() -> {
            SetupFrame setup = new SetupFrame(new SetupSession());
            setup.setVisible(true);
            return setup;
        });
        FileCopyTaskPanel copy = (FileCopyTaskPanel) onEdt(() -> page(frame));
        // The source directory is set on the copy task directly. The first path field gets the
        // server directory and the second the tomcat directory, both under target.
        copy.getTask().setSourceDir(media);
        onEdt(() -> {
            List<JPathField> paths = find(copy, JPathField.class);
            paths.get(0).setFilename(target + "/server");
            paths.get(1).setFilename(target + "/tomcat");
            return null;
        });
        return frame;
    }

    @Test
    public void wizardCopiesConfiguresAuthenticatesAndReadsAnInstallationBack() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        String media = dir.resolve("media").toString();
        // Minimal media: a run script to copy, and a config.json that the copy is expected to
        // rewrite so it contains "ALM/service".
        Files.createDirectories(dir.resolve("media/server/bin"));
        Files.writeString(dir.resolve("media/server/bin/run.sh"), "run");
        Files.createDirectories(dir.resolve("media/webapp/packages/hyland-capture-alm/src/config"));
        Files.writeString(dir.resolve("media/webapp/packages/hyland-capture-alm/src/config/config.json"), "{\"url\":\"x\"}");
        String target = dir.resolve("target").toString();
        // 30000 plus nanoTime modulo 20000, used both for the database the wizard writes and for
        // reading its settings back.
        String port = Integer.toString(30000 + (int) (System.nanoTime() % 20000));
        BasicDataSource server = new BasicDataSource();
        server.setDriverClassName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
        server.setUrl("jdbc:sqlserver://localhost:" + port);
        server.setUsername("sa");
        server.setPassword("Db#Secret2024");
        new DBSystemConfiguration(server);
        InMemoryDirectoryServer directory = AuthenticationTest.directoryStandIn();
        try {
            SetupFrame frame = start(media, target);
            assertEquals("Copy the files", heading(frame));
            assertEquals("Database", next(frame, "Database"));
            assertTrue(new File(target + "/server/bin/run.sh").exists());
            assertTrue(Files.readString(Path.of(target + "/tomcat/webapps/ALM/packages/hyland-capture-alm/src/config/config.json"))
                .contains("ALM/service"));

            SetupPanel database = onEdt(() -> page(frame));
            // Database page fields used here: 0 host, 1 port, 4 user, 5 password.
            type(database, 0, "localhost");
            type(database, 1, port);
            type(database, 4, "sa");
            type(database, 5, "wrong");
            // With a wrong password the wizard stays on Database and the page's first text area
            // holds a message.
            assertEquals("Database", next(frame, "Authentication"));
            assertFalse(onEdt(() -> find(database, JTextArea.class).get(0).getText()).isEmpty());
            type(database, 5, "Db#Secret2024");
            // With the right password it moves on and has written alm-config-db.xml under the
            // tomcat webapp.
            assertEquals("Authentication", next(frame, "Authentication"));
            assertTrue(new File(target + "/tomcat/webapps/ALM/WEB-INF/conf/alm-config-db.xml").exists());

            // The first field of the authentication page takes the SSO header.
            type(onEdt(() -> page(frame)), 0, "X-Remote-User");
            assertEquals("LDAP authentication", next(frame, "LDAP authentication"));
            SetupPanel ldap = onEdt(() -> page(frame));
            // LDAP page fields used here: 0 URL, 1 user DN template, 2 and 3 service account DN
            // and password, 5 base DN, 6 and 7 test user and password.
            type(ldap, 0, "ldap://localhost:" + directory.getListenPort() + "/dc=example,dc=com");
            mode(ldap, false); // the service account's page fills the window before the task's messages show
            type(ldap, 2, "cn=Service Account,ou=users,dc=example,dc=com");
            type(ldap, 3, "Service#Pass2024");
            type(ldap, 5, "ou=users,dc=example,dc=com");
            type(ldap, 6, "anna");
            type(ldap, 7, "wrong");
            // The failed test login keeps the wizard on the LDAP page. The message names the user,
            // and the scroll container around the message area must end within the panel's height.
            assertEquals("LDAP authentication", next(frame, "Done"));
            JTextArea messages = onEdt(() -> find(ldap, JTextArea.class).get(0));
            assertTrue(onEdt(() -> messages.getText()).contains("The authentication of anna failed."));
            assertTrue(onEdt(() -> messages.getParent().getParent().getBounds().getMaxY() <= ldap.getHeight()));
            mode(ldap, true);
            type(ldap, 1, "cn={user},ou=users,dc=example,dc=com");
            type(ldap, 6, "Anna Smith");
            type(ldap, 7, "Anna#Secret2024");
            // With simple mode and the right test credentials the wizard reaches Done, and the
            // database section records type ldap.
            assertEquals("Done", next(frame, "Done"));
            assertEquals("ldap", new DBSystemConfiguration(server).getSystemProperties("authentication").get("type"));
            onEdt(() -> {
                button(frame, "Finish").doClick();
                return null;
            });
            // Finish disposes the frame.
            assertFalse(frame.isDisplayable());

            // A second wizard over the same target must show the saved host in field 0 and hold
            // the saved port in its configuration task.
            SetupFrame again = start(media, target);
            assertEquals("Database", next(again, "Database"));
            SetupPanel reread = onEdt(() -> page(again));
            assertEquals("localhost", onEdt(() -> find(reread, JTextField.class).get(0).getText()));
            CreateColumbusWSConfig task = ((ColumbusWSConfigPanel) reread).getTask();
            assertEquals(Integer.parseInt(port), task.getDbPort());
            onEdt(() -> {
                again.dispose();
                return null;
            });
        } finally {
            directory.shutDown(true);
        }
    }
}
