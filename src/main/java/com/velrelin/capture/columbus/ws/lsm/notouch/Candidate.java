package com.velrelin.capture.columbus.ws.lsm.notouch;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A candidate position of a header field's value: X, Y, W(idth), H(eight), P(age index), T(ext), C(onfidence).
 * Stored as JSON with upper-cased keys and read back as a {@link TempCandidate}.
 */
public class Candidate {

    private int x;
    private int y;
    private int w;
    private int h;
    private int p;
    /**
     * Starts as "" and the setter turns null into "", so the text is never null.
     */
    private String t = "";
    /**
     * Confidence as a double, unlike the float confidence of a DataCell.
     */
    private double c;

    /**
     * The upper-cased keys come from the getters. Renaming a getter does not change the JSON key.
     */
    @JsonProperty("X")
    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    @JsonProperty("Y")
    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    @JsonProperty("W")
    public int getW() {
        return w;
    }

    public void setW(int w) {
        this.w = w;
    }

    @JsonProperty("H")
    public int getH() {
        return h;
    }

    public void setH(int h) {
        this.h = h;
    }

    @JsonProperty("P")
    public int getP() {
        return p;
    }

    public void setP(int p) {
        this.p = p;
    }

    @JsonProperty("T")
    public String getT() {
        return t;
    }

    public void setT(String t) {
        this.t = t != null ? t : "";
    }

    @JsonProperty("C")
    public double getC() {
        return c;
    }

    public void setC(double c) {
        this.c = c;
    }
}
