package com.velrelin.capture.columbus.ws.lsm.util.accuread;

public class Geometrics {
    /**
     * Builds a matrix that rotates by theta degrees around the point (cx, cy).
     */
    public static TMat3 tmat3_rotation(float theta, float cx, float cy) {
        double rad;
        
        float sin;
        float cos;
        
        rad = Math.toRadians(theta);
        
        sin = (float)Math.sin(rad);
        cos = (float)Math.cos(rad);
        
        // Folds translate(-c), rotate and translate(+c) into one matrix, so (cx, cy) maps to
        // itself; at 90 degrees the last column is cx + cy, cy - cx.
        TMat3 mat = new TMat3(cos, -sin, cx * (1.0f - cos) + cy * sin,
                              sin,  cos, cy * (1.0f - cos) - cx * sin,
                              0.0f, 0.0f, 1.0f);
        
        return mat;
    }
    
    /**
     * Applies the matrix to the point in homogeneous coordinates; returns (0, 0) when the point maps to infinity.
     */
    public static TPoint tmat3_multiply_tpoint(TMat3 mat, TPoint p) {
        TPoint res = new TPoint();
        float z;
        
        z = (mat.a20 * p.x) + (mat.a21 * p.y) + mat.a22;
        // For a matrix from tmat3_rotation the bottom row makes z exactly 1.
        if (Math.abs(z) < 1e-10) {
            return res;
        }
        
        res.x = ((mat.a00 * p.x) + (mat.a01 * p.y) + mat.a02) / z;
        res.y = ((mat.a10 * p.x) + (mat.a11 * p.y) + mat.a12) / z;
        
        return res;
    }
}
