/*
 * Builds a path input made of a text field plus a toolbar button, for picking a file or directory
 * by typing, by browsing or by dropping it from the desktop. The button opens a fresh JFileChooser
 * on each click, set up from the selection mode, file filter and locale held in this panel. A drop
 * of a single file writes its absolute path into the same field. Both routes only change the
 * field's text, which getFilename returns as typed, without checking it.
 */
package com.velrelin.capture.columbus.ws.installer;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

public class JPathField extends JPanel {

    private static final long serialVersionUID = -8921699649064416585L;

    /**
     * Attached to the text field in init, so drops go to DropListener rather than to the field's
     * default text handling.
     */
    private DropTarget dropTarget;
    private JTextField filenameTf;

    /**
     * Kept separately from the component's own locale: the overrides below only store and return
     * this value, and it is applied to the chooser each time it opens.
     */
    private Locale locale = Locale.getDefault();

    private FileFilter fileFilter;

    /**
     * Read when the button is clicked, so a change applies from the next dialog on.
     */
    private int fileSelectionMode = JFileChooser.DIRECTORIES_ONLY;

    public JPathField() {
        this(null);
    }

    public JPathField(ImageIcon icon) {
        init(icon);
    }

    private void init(ImageIcon icon) {
        // Without an icon, the button tries the classpath image; if that is also missing,
        // FileChooserAction falls back to the text label "...".
        if (icon == null) {
            URL imageUrl = JPathField.class.getClassLoader().getResource("import.png");
            if (imageUrl != null) {
                icon = new ImageIcon(imageUrl);
            }
        }
        // The text field's column grows with the panel, while the button keeps its preferred width
        // after a 3dlu gap.
        setLayout(new FormLayout("pref:grow,3dlu,pref", "pref"));
        filenameTf = new JTextField(40);
        dropTarget = new DropTarget(filenameTf, new DropListener());
        add(filenameTf, new CellConstraints(1, 1));

        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);
        toolbar.add(new FileChooserAction(icon));
        add(toolbar, new CellConstraints(3, 1));
    }

    public String getFilename() {
        return filenameTf.getText();
    }

    public void setFilename(String s) {
        filenameTf.setText(s);
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    public void setLocale(Locale l) {
        this.locale = l;
    }

    public FileFilter getFileFilter() {
        return fileFilter;
    }

    public void setFileFilter(FileFilter fileFilter) {
        this.fileFilter = fileFilter;
    }

    /**
     * FileNameExtensionFilter throws IllegalArgumentException when no extension is given, so at
     * least one must be passed.
     */
    public void setFileExtensionFilter(String description, String... extensions) {
        setFileFilter(new FileNameExtensionFilter(description, extensions));
    }

    public int getFileSelectionMode() {
        return fileSelectionMode;
    }

    public void setFileSelectionMode(int fileSelectionMode) {
        this.fileSelectionMode = fileSelectionMode;
    }

    private class FileChooserAction extends AbstractAction {
        private static final long serialVersionUID = -6146845937848147969L;

        /**
         * Remembered across clicks so that the next dialog opens where the last selection was
         * made.
         */
        private File currentDirectory;

        FileChooserAction(ImageIcon icon) {
            if (icon != null) {
                putValue(SMALL_ICON, icon);
            } else {
                putValue(NAME, "...");
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Only the first open looks at the typed text: an existing directory is used as it is,
            // and for an existing file its parent is used. A missing path leaves null.
            if (currentDirectory == null && filenameTf.getText().length() > 0) {
                final Path path = Paths.get(filenameTf.getText()).normalize();
                File initialFile = new File(path.toString());
                if (initialFile.exists()) {
                    if (initialFile.isDirectory()) {
                        currentDirectory = initialFile;
                    } else {
                        currentDirectory = initialFile.getParentFile();
                    }
                }
            }
            // A null directory makes the chooser open in its default location.
            JFileChooser fileChooser = new JFileChooser(currentDirectory);
            fileChooser.setFileSelectionMode(fileSelectionMode);
            fileChooser.setLocale(locale);
            if (fileFilter != null) {
                fileChooser.setFileFilter(fileFilter);
            }
            if (fileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                File file = fileChooser.getSelectedFile();
                filenameTf.setText(file.getAbsolutePath());
                // For the selection /data/in/a.csv, the next dialog starts in /data/in.
                currentDirectory = file.getParentFile();
            }
        }
    }

    private class DropListener implements DropTargetListener {

        @Override
        public void dragEnter(DropTargetDragEvent dtde) {
        }

        @Override
        public void dragExit(DropTargetEvent dte) {
        }

        @Override
        public void dragOver(DropTargetDragEvent dtde) {
            // Offering copy on every drag-over lets the cursor show that a drop is possible;
            // drop() then checks what is actually dropped.
            dtde.acceptDrag(DnDConstants.ACTION_COPY);
        }

        @Override
        public void drop(DropTargetDropEvent dtde) {
            try {
                Transferable tr = dtde.getTransferable();
                // Only file lists from the platform are taken; text and other flavors are
                // rejected.
                if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    dtde.acceptDrop(DnDConstants.ACTION_COPY);
                    List<?> fileList = (List<?>) tr.getTransferData(DataFlavor.javaFileListFlavor);
                    // Dropping several files leaves the field unchanged, but the drop is still
                    // reported as complete.
                    if (fileList.size() == 1) {
                        File file = (File) fileList.get(0);
                        String path = file.getAbsolutePath();
                        // A directory gets a trailing separator, e.g. /data/in becomes /data/in/,
                        // so the path reads as a folder.
                        if (file.isDirectory() && !path.endsWith(File.separator)) {
                            path += File.separator;
                        }
                        filenameTf.setText(path);
                    }
                    dtde.getDropTargetContext().dropComplete(true);
                } else {
                    dtde.rejectDrop();
                }
            } catch (IOException e) {
                dtde.rejectDrop();
            } catch (UnsupportedFlavorException e) {
                dtde.rejectDrop();
            }
        }

        @Override
        public void dropActionChanged(DropTargetDragEvent dtde) {
        }
    }

}
