package com.velrelin.capture.columbus.ws.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velrelin.capture.columbus.DocumentAdapter;
import com.velrelin.capture.columbus.FieldExtractor;
import com.velrelin.capture.columbus.stdstream.StdFileInputOutputStream;
import com.velrelin.capture.columbus.ws.BoundingBox;
import com.velrelin.capture.columbus.ws.FieldDeclaration;
import com.velrelin.capture.columbus.ws.WordInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wraps a FieldExtractor together with its declared fields, an optional extractor stream, the id
 * of a connected BatchStreamSet and an optional JSON config at basename + ".fxcfg".
 */
public class ManagedFieldExtractor extends ManagedItem<FieldExtractor> {

    private static final Logger log = LogManager.getLogger(ManagedFieldExtractor.class);

    public static final String EXTENSION_CFG = ".fxcfg";

    private List<FieldDeclaration> fields;

    private WSFieldDeclarationAdapter fieldDeclaration;

    private StdFileInputOutputStream xtrStream;

    private String basename;

    private String extractorPath;

    private String connectedStreamSetId;

    private boolean persistent = false;

    public ManagedFieldExtractor(FieldExtractor fe, String basename, String extractorPath) {
        super(fe);
        this.extractorPath = extractorPath;
        this.basename = basename;
    }

    /**
     * Cleans up the FieldExtractor: if it is connected to a BatchStreamSet, it is disconnected, if it contains a stream
     * it is closed and deleted, and its persistence file and the extractor file are deleted.
     */
    @Override
    public void destroy() {
        // Disconnect is a call on item, so it has to run before item's native object is destroyed.
        if (connectedStreamSetId != null) {
            item.disconnect();
        }
        item.destroyCppObject();
        if (xtrStream != null) {
            xtrStream.close();
            xtrStream.destroyCppObject();
            xtrStream = null;
        }
        // The extractor file is deleted whether or not the extractor is persistent.
        new File(extractorPath).delete();
        new File(basename + EXTENSION_CFG).delete();
    }

    /**
     * Only call if data for this object is offloaded to disk and will be recreated on load anyway. Releases the
     * native object to reduce memory usage.
     */
    @Override
    public void dispose() {
        if (item != null) {
            item.destroyCppObject();
            item = null;
        }
    }

    public String getConnectedStreamSetId() {
        return connectedStreamSetId;
    }

    public WSFieldDeclarationAdapter getFieldDeclaration() {
        return fieldDeclaration;
    }

    public List<FieldDeclaration> getFields() {
        return fields;
    }

    public StdFileInputOutputStream getXtrStream() {
        return xtrStream;
    }

    /**
     * A FieldExtractor that is not persistent is automatically removed after a configurable idle time. Only if a FX
     * is persistent will it live forever.
     *
     * @return True if the FX should be destroyed after an idle timeout.
     */
    @Override
    public boolean isDestroyedAfterTimeout() {
        return persistent == false;
    }

    public boolean isPersistent() {
        return persistent;
    }

    /**
     * Loads data from persistence if present and applies it to the extractor instance.
     */
    public void load() throws IOException {
        File f = new File(basename + EXTENSION_CFG);
        if (f.exists()) {
            persistent = true;
            // An empty config file, as written by setPersistent when there are no fields, only
            // marks persistence. Both flags keep their current values.
            if (f.length() > 0) {
                ObjectMapper m = new ObjectMapper();
                PersistentData data = m.readValue(f, PersistentData.class);
                // Declarations are optional in the file; the flags below are applied even when
                // they are absent.
                if (data.fieldDeclarations != null) {
                    fields = data.fieldDeclarations;
                    fieldDeclaration = new WSFieldDeclarationAdapter(data.fieldDeclarations);
                    item.declareFields(fieldDeclaration);
                }
                item.setUsePositionalInformationForClassification(data.usePositionalInformation);
                item.setUseUTF8(data.isUseUTF8());
            }
        }
    }

    public List<List<WordInfo>> locateTarget(DocumentAdapter da, String fieldValue, String fieldType) {
        return locateTarget(item, da, fieldValue, fieldType);
    }

    /**
     * Completely replaces the internal Extractor instance with a new one created with the same fields and flags as the
     * previous one. Any stream is closed and any connected BatchStreamSet is disconnected first.
     */
    public void newExtractorInstance() {
        // The stream and the connection belong to the old extractor and are released first.
        // Afterwards the connected id is null, so any connection or stream must be set up again.
        if (xtrStream != null) {
            xtrStream.close();
            xtrStream.destroyCppObject();
            xtrStream = null;
        }
        if (connectedStreamSetId != null) {
            item.disconnect();
            connectedStreamSetId = null;
        }
        FieldExtractor fxt = new FieldExtractor();
        WSFieldDeclarationAdapter fi = new WSFieldDeclarationAdapter(fields);
        try {
            fxt.declareFields(fi);
        } finally {
            fi.destroyCppObject();
        }

        // The flags are read from the old instance, so these lines must stay before oldFxt is
        // destroyed.
        fxt.setUsePositionalInformationForClassification(item.getUsePositionalInformationForClassification());
        fxt.setUseUTF8(item.getUseUTF8());
        FieldExtractor oldFxt = item;
        // item is swapped before the old object is destroyed, so it never points at a destroyed
        // native object.
        item = fxt;
        oldFxt.destroyCppObject();
    }

    /**
     * Saves the field declaration, the positional information flag and the UTF-8 flag to a persistent state, if
     * persistent. This is done every time after the field declaration is changed, and should also be called after
     * the flags are updated.
     */
    public void save() throws IOException {
        if (persistent) {
            File f = new File(basename + EXTENSION_CFG);
            ObjectMapper m = new ObjectMapper();
            FileOutputStream out = new FileOutputStream(f);
            try {
                // The flags are read from the live extractor, so saving after a flag change
                // records the new values.
                m.writeValue(out, new PersistentData(fields, item.getUsePositionalInformationForClassification(),
                                                     item.getUseUTF8()));
            } finally {
                out.close();
            }
        }
    }

    public void setConnectedStreamSetId(String connectedStreamSetId) {
        this.connectedStreamSetId = connectedStreamSetId;
    }

    /**
     * Declares the fields on the native extractor first, then saves; save does nothing when not
     * persistent.
     */
    public void setFields(List<FieldDeclaration> fields) throws IOException {
        this.fields = fields;
        fieldDeclaration = new WSFieldDeclarationAdapter(fields);
        item.declareFields(fieldDeclaration);

        save();
    }

    /**
     * Same rules as for the stream set. Here the check is on the adapter fieldDeclaration, which
     * is set only by load or setFields.
     */
    public void setPersistent(boolean persistent) throws IOException {
        File f = new File(basename + EXTENSION_CFG);
        this.persistent = persistent;
        if (persistent && !f.exists()) {
            if (fieldDeclaration != null) {
                save();
            } else {
                f.createNewFile();
            }
        } else if (persistent == false && f.exists()) {
            f.delete();
        }
    }

    /**
     * Replacing the stream closes and releases the previous one. Passing null only releases the
     * old one.
     */
    public void setXtrStream(StdFileInputOutputStream xtrStream) {
        if (this.xtrStream != null) {
            this.xtrStream.close();
            this.xtrStream.destroyCppObject();
        }
        this.xtrStream = xtrStream;
    }

    /**
     * Turns each location from the native locateTarget, a list of word ids, into a list of web
     * service words carrying the page, box and text of each word.
     */
    public static List<List<WordInfo>> locateTarget(FieldExtractor fxt, DocumentAdapter da, String fieldValue,
                                                    String fieldType) {
        List<List<WordInfo>> result = new ArrayList<List<WordInfo>>();

        List<int[]> locations = fxt.locateTarget(da, fieldValue, fieldType);

        String text = da.getDocumentText();
        List<com.velrelin.capture.columbus.WordInfo> documentWords = da.getDocumentWords();
        for (int[] location : locations) {
            try {
                List<WordInfo> combWord = new ArrayList<WordInfo>();
                for (int wordId : location) {
                    com.velrelin.capture.columbus.WordInfo sourceWord = documentWords.get(wordId);
                    WordInfo word = new WordInfo();
                    word.setPageNumber(sourceWord.getPageNumber());
                    word.setBoundingBox(new BoundingBox(
                            sourceWord.getBoundingBox().getLeftEdge(), sourceWord.getBoundingBox().getTopEdge(),
                            sourceWord.getBoundingBox().getRightEdge(), sourceWord.getBoundingBox().getBottomEdge()));
                    // words in the document text are terminated by a NUL character
                    int offset = sourceWord.getTextOffset();
                    // For text "ab\0cd\0" and offset 3 this gives "cd", ending at the NUL at index
                    // 5. If no NUL follows, indexOf returns -1 and substring throws, so the
                    // location is dropped.
                    word.setWord(text.substring(offset, text.indexOf(0, offset + 1)));
                    combWord.add(word);
                }
                result.add(combWord);
            } catch (IndexOutOfBoundsException e) {
                log.error("illegal word index for locate target: " + e.toString());
            }
        }

        return result;
    }

    /**
     * JSON form of the config file, holding the fields and both extractor flags.
     */
    public static class PersistentData {

        List<FieldDeclaration> fieldDeclarations;

        boolean usePositionalInformation;

        boolean useUTF8;

        public PersistentData() {
        }

        public PersistentData(List<FieldDeclaration> fieldDeclarations, boolean usePositionalInformation,
                              boolean useUTF8) {
            this.fieldDeclarations = fieldDeclarations;
            this.usePositionalInformation = usePositionalInformation;
            this.useUTF8 = useUTF8;
        }

        public List<FieldDeclaration> getFieldDeclarations() {
            return fieldDeclarations;
        }

        public boolean isUsePositionalInformation() {
            return usePositionalInformation;
        }

        public boolean isUseUTF8() {
            return useUTF8;
        }

        public void setFieldDeclarations(List<FieldDeclaration> fieldDeclarations) {
            this.fieldDeclarations = fieldDeclarations;
        }

        public void setUsePositionalInformation(boolean usePositionalInformation) {
            this.usePositionalInformation = usePositionalInformation;
        }

        public void setUseUTF8(boolean useUTF8) {
            this.useUTF8 = useUTF8;
        }
    }

}
