/*
 * One located value candidate: its text, a confidence score, a page index and integer abscissa_x,
 * ordinate_y, height and width values, ordered so that sorting puts the most confident first.
 */
package com.velrelin.capture.columbus.ws.lsm.notouch;

public class TempCandidate implements Comparable<TempCandidate> {

    private int abscissa_x;
    private int ordinate_y;
    private int height;
    private int width;
    private int pageIndex;
    private String candidateText;
    private double confidence;

    public int getAbscissa_x() {
        return abscissa_x;
    }

    public void setAbscissa_x(int abscissa_x) {
        this.abscissa_x = abscissa_x;
    }

    public int getOrdinate_y() {
        return ordinate_y;
    }

    public void setOrdinate_y(int ordinate_y) {
        this.ordinate_y = ordinate_y;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public String getCandidateText() {
        return candidateText;
    }

    public void setCandidateText(String candidateText) {
        this.candidateText = candidateText;
    }

    public double getConfidence() {
        return confidence;
    }

    public void setConfidence(double confidence) {
        this.confidence = confidence;
    }

    /**
     * Reverses the natural order of confidence: 0.9 against 0.5 returns -1, so Collections.sort
     * puts 0.9 first. Equal scores return 0 and keep their relative order under a stable sort, and
     * NaN compares equal to everything since both tests are false.
     */
    @Override
    public int compareTo(TempCandidate o) {

        if (this.getConfidence() < o.getConfidence()) {
            return 1;
        } else if (this.getConfidence() > o.getConfidence()) {
            return -1;
        } else {
            return 0;
        }
    }

}
