/*
 * A plain 2x2 float matrix with public mutable fields, where getTranspose builds a fresh instance
 * by swapping the off-diagonal entries m12 and m21.
 */
package com.ixvoro.livescanner;

/**
 * 2x2 float matrix stored row by row: mRC is row R, column C, like LSMat3.
 */
public class LSMat2 {
	
	public float m11, m12;
	public float m21, m22;
	
	public LSMat2(float m11, float m12, float m21, float m22){
		this.m11 = m11;
		this.m12 = m12;
		this.m21 = m21;
		this.m22 = m22;
	}
	
	/**
	 * Returns a new matrix with rows and columns swapped; this one is unchanged.
	 */
	public LSMat2 getTranspose(){
		return new LSMat2(m11, m21, m12, m22);
	}
}
