/*
 * Holds the nine float entries of a three-by-three matrix as public fields, aRC being row R and
 * column C, all set by the constructor.
 */
package com.velrelin.capture.columbus.ws.lsm.util.accuread;

/**
 * A 3x3 matrix, row by row.
 */
public class TMat3
{
	public float a00, a01, a02, a10, a11, a12, a20, a21, a22;

	public TMat3(float a00, float a01, float a02, float a10, float a11, float a12, float a20, float a21, float a22)
	{
		this.a00 = a00;
		this.a01 = a01;
		this.a02 = a02;
		this.a10 = a10;
		this.a11 = a11;
		this.a12 = a12;
		this.a20 = a20;
		this.a21 = a21;
		this.a22 = a22;
	}
}
