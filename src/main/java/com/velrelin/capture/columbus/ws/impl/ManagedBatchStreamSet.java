/*
 * Wraps a native BatchStreamSet together with its files on disk: storage files named by the base
 * name plus ".ptb" and ".cbm", and a JSON config file holding the field declarations and the UTF-8
 * flag. If the config file exists, the set counts as persistent. load reads that file back and
 * declares the fields on the native object, and the setters rewrite it through save while the set
 * is persistent. prepareRead, prepareWrite, close and recreate keep the open flag matched to the
 * native object under the instance lock. A lazily built FieldExtractor follows the UTF-8 setting.
 */
package com.velrelin.capture.columbus.ws.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velrelin.capture.columbus.BatchStreamSet;
import com.velrelin.capture.columbus.FieldExtractor;
import com.velrelin.capture.columbus.ws.FieldDeclaration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ManagedBatchStreamSet extends ManagedItem<BatchStreamSet> {

    public static final String EXTENSION_CFG = ".bsscfg";
    private String basename;
    /**
     * True from a successful open or create until close; it is read and changed under
     * synchronized(this) in the lifecycle methods.
     */
    private boolean open = false;
    /**
     * Set by load when the config file exists, or by setPersistent; it decides whether save writes
     * anything and whether the registry may expire this set.
     */
    private boolean persistent = false;
    /**
     * Set by callers; this flag or usedForLearning makes the next prepareRead discard and rebuild
     * the native object.
     */
    private boolean containsUnflushedData = false;
    private boolean usedForLearning = false;
    private FieldDeclarationSet fieldDeclarationSet;
    private FieldExtractor fieldExtractor;
    private boolean useUTF8;

    public ManagedBatchStreamSet(BatchStreamSet bss) {
        super(bss);
        // Captured once; every storage and config file name is built from it, including for
        // replacement native objects.
        basename = bss.getBaseName();
    }

    public void load() throws IOException {
        File f = new File(basename + EXTENSION_CFG);
        if (f.exists()) {
            persistent = true;
            // An empty config file, as written by setPersistent with no declarations, only marks
            // persistence; fieldDeclarationSet then stays null and useUTF8 stays false.
            if (f.length() > 0) {
                ObjectMapper m = new ObjectMapper();
                PersistentData data = m.readValue(f, PersistentData.class);
                fieldDeclarationSet = new FieldDeclarationSet(data.fieldDeclarations);
                useUTF8 = data.isUseUTF8();
                WSFieldDeclarationAdapter fa = new WSFieldDeclarationAdapter(data.fieldDeclarations);
                // The adapter is a native object needed only for declareFields; finally frees it
                // even when the declaration throws.
                try {
                    item.declareFields(fa);
                } finally {
                    fa.destroyCppObject();
                }
            }
        }
    }

    /**
     * Destroys the current BatchStreamSet and deletes persistence and storage files.
     */
    @Override
    public void destroy() {
        synchronized (this) {
            // Closes before the native object is destroyed, then deletes the storage and config
            // files so a later set with the same base name starts empty.
            if (open) {
                item.close();
                open = false;
            }
            item.destroyCppObject();
            new File(basename + ".ptb").delete();
            new File(basename + ".cbm").delete();
            new File(basename + EXTENSION_CFG).delete();
            // Non-null only if getFieldExtractor was called at some point.
            if (fieldExtractor != null) {
                fieldExtractor.destroyCppObject();
            }
        }
    }

    /**
     * Ensures the BatchStreamSet is open for reading. If the BSS is open but has unflushed data or was used for
     * learning, then it is destroyed completely and recreated.
     *
     * @return A boolean indicating whether the data is available for reading.
     */
    public boolean prepareRead() {
        synchronized (this) {
            // The replacement native object gets the same base name but is left closed, so the
            // branch below reopens it from the ".ptb" file and both flags start cleared.
            if (open && (containsUnflushedData || usedForLearning)) {
                // Delete/recreate items
                item.close();
                item.destroyCppObject();
                item = new BatchStreamSet();
                item.setBaseName(basename);
                open = false;
                containsUnflushedData = false;
                usedForLearning = false;
            }
            if (!open) {
                // Without a ".ptb" file there is nothing to read; it returns false and the set
                // stays closed, even right after a rebuild.
                if (new File(basename + ".ptb").exists()) {
                    item.open(false);
                    open = true;
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Closes the underlying BatchStreamSet if open.
     */
    public void close() {
        synchronized (this) {
            if (open) {
                item.close();
                open = false;
            }
        }

    }

    /**
     * Prepares the BatchStreamSet for writing, either appending to existing data or creating it anew.
     */
    public void prepareWrite(boolean append) {
        synchronized (this) {
            // An already open set is left as it is, whatever append is now.
            if (!open) {
                if (new File(basename + ".ptb").exists()) {
                    // Existing data is opened only when append is true; otherwise, or when no
                    // ".ptb" file exists, create is called.
                    if (append) {
                        item.open(append);
                    } else {
                        item.create();
                    }
                } else {
                    item.create();
                }
                open = true;
            }
        }
    }

    /**
     * Deletes and recreates the underlying BatchStreamSet.
     */
    public void recreate() {
        synchronized (this) {
            if (open) {
                item.close();
                open = false;
            }
            // Files are deleted only after close, and before create builds the new storage.
            new File(basename + ".ptb").delete();
            new File(basename + ".cbm").delete();
            item.create();
            open = true;
        }
    }

    public java.util.List<FieldDeclaration> getFieldDeclaration() {
        return fieldDeclarationSet != null ? fieldDeclarationSet.getAll() : new ArrayList<FieldDeclaration>();
    }

    public void setFieldDeclaration(java.util.List<FieldDeclaration> fieldDeclaration) throws IOException {
        fieldDeclarationSet = new FieldDeclarationSet(fieldDeclaration);
        // A non-persistent set keeps the declarations only in memory.
        if (persistent) {
            save();
        }
    }

    public FieldDeclarationSet getFieldDeclarationSet() {
        return fieldDeclarationSet;
    }

    public String getBasename() {
        return basename;
    }

    public boolean isContainsUnflushedData() {
        return containsUnflushedData;
    }

    public void setContainsUnflushedData(boolean containsUnflushedData) {
        this.containsUnflushedData = containsUnflushedData;
    }

    public boolean isUsedForLearning() {
        return usedForLearning;
    }

    public void setUsedForLearning(boolean usedForLearning) {
        this.usedForLearning = usedForLearning;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) throws IOException {
        File f = new File(basename + EXTENSION_CFG);
        this.persistent = persistent;
        // Turning persistence on writes the full config if declarations exist, or else an empty
        // marker file that load accepts; turning it off deletes the file, and an existing file is
        // left unchanged when turning it on.
        if (persistent && !f.exists()) {
            if (fieldDeclarationSet != null) {
                save();
            } else {
                f.createNewFile();
            }
        } else if (persistent == false && f.exists()) {
            f.delete();
        }
    }

    /**
     * A BatchStreamSet that is not persistent is automatically removed after a configurable idle time. Only if a BSS
     * is persistent will it live forever.
     *
     * @return True if the BSS should be destroyed after an idle timeout.
     */
    @Override
    public boolean isDestroyedAfterTimeout() {
        return persistent == false;
    }

    public void save() throws IOException {
        // Does nothing when not persistent; a null declaration set is written as an empty list via
        // getFieldDeclaration.
        if (persistent) {
            File f = new File(basename + EXTENSION_CFG);
            ObjectMapper m = new ObjectMapper();
            FileOutputStream out = new FileOutputStream(f);
            m.writeValue(out, new PersistentData(getFieldDeclaration(), useUTF8));
            out.close();
        }
    }

    /**
     * Only call if data for this object is offloaded to disk and will be recreated on load anyway. Releases the
     * native object to reduce memory usage.
     */
    @Override
    public void dispose() {
        // The null check makes repeated dispose calls harmless.
        if (item != null) {
            item.destroyCppObject();
            item = null;
        }
    }

    public FieldExtractor getFieldExtractor() {
        // Built on first use with the current UTF-8 flag; later changes are pushed to it by
        // setUseUTF8.
        if (fieldExtractor == null) {
            fieldExtractor = new FieldExtractor();
            fieldExtractor.setUseUTF8(useUTF8);
        }
        return fieldExtractor;
    }

    public boolean isUseUTF8() {
        return useUTF8;
    }

    public void setUseUTF8(boolean useUTF8) throws IOException {
        // An unchanged value skips both the save and the extractor update.
        if (this.useUTF8 != useUTF8) {
            this.useUTF8 = useUTF8;
            if (persistent) {
                save();
            }
            if (fieldExtractor != null) {
                fieldExtractor.setUseUTF8(useUTF8);
            }
        }
    }

    /**
     * Jackson bean shared by save and load; the no-argument constructor and accessors let
     * ObjectMapper map both properties.
     */
    public static class PersistentData {

        List<FieldDeclaration> fieldDeclarations;

        boolean useUTF8;

        public PersistentData() {
        }

        public PersistentData(List<FieldDeclaration> fieldDeclarations, boolean useUTF8) {
            this.fieldDeclarations = fieldDeclarations;
            this.useUTF8 = useUTF8;
        }

        public List<FieldDeclaration> getFieldDeclarations() {
            return fieldDeclarations;
        }

        public void setFieldDeclarations(List<FieldDeclaration> fieldDeclarations) {
            this.fieldDeclarations = fieldDeclarations;
        }

        public boolean isUseUTF8() {
            return useUTF8;
        }

        public void setUseUTF8(boolean useUTF8) {
            this.useUTF8 = useUTF8;
        }
    }
}
