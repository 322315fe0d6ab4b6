package com.velrelin.capture.columbus;

/**
 * Description of an individual document character and its position attributes
 * ({@link PositionedElement}), with word and character offsets.
 */
public class CharInfo extends PositionedElement {
    public CharInfo() {
        CharInfoCpp();
    }

    public CharInfo(int wordOffset, int charOffset, float score) {
        // The native object is created first; each setter then writes into it.
        this();
        setWordOffset(wordOffset);
        setCharOffset(charOffset);
        setScore(score);
    }

    /**
     * Index of the word containing the character
     */
    public native int getWordOffset();
    
    /**
     * Index of the word containing the character
     */
    public native void setWordOffset(int wordOffset);
    public native int getCharOffset();
    public native void setCharOffset(int charOffset);
    
    /**
     * The new character value
     */
    public native char getModifiedCharacter();
    public native void setModifiedCharacter(char newch);
    
    /**
     * The score is passed through to the native object without any range check.
     */
    public native float getScore();
    public native void setScore(float score);

    private native void CharInfoCpp();

    @Override
    protected native BoundingBox getBoundingBoxCpp();

    @Override
    protected native void setBoundingBoxCpp(BoundingBox boundingBox);

    @Override
    protected native void finalizeCpp();
}
