/*
 * Stores a 3x3 float matrix used as a 2D homogeneous transform and supplies the operations on it:
 * products, inverse, determinant, rotation, blending, conversion between centred image coordinates
 * and pixel indices, and export to arrays or an Android Matrix. The static factories only read
 * their arguments and return new matrices. assign, multWithScalar and normalizeHomMat change the
 * instance in place. getHbyRef combines these pieces: it builds a homography from four reference
 * points, multiplies it by a scaling matrix and normalizes the result.
 */
package com.ixvoro.livescanner;

import android.graphics.Matrix;

public class LSMat3 {
	
	/**
	 * Entries are stored row by row, so mRC is row R, column C.
	 */
	public float m11, m12, m13;
	public float m21, m22, m23;
	public float m31, m32, m33;
	
	/**
	 * Starts as the identity, so it leaves every point unchanged.
	 */
	public LSMat3(){
		this.assign(1, 0, 0, 0, 1, 0, 0, 0, 1);
	}
	
	public LSMat3(float m11, float m12, float m13, float m21, float m22, float m23, float m31, float m32, float m33){
		this.m11 = m11;
		this.m12 = m12;
		this.m13 = m13;
		this.m21 = m21;
		this.m22 = m22;
		this.m23 = m23;
		this.m31 = m31;
		this.m32 = m32;
		this.m33 = m33;
	}

	public LSMat3(LSMat3 otherMat3){
		this(otherMat3.m11, otherMat3.m12, otherMat3.m13, otherMat3.m21, otherMat3.m22, otherMat3.m23, otherMat3.m31, otherMat3.m32, otherMat3.m33);
	}
	
	//######### Static Functions ##########
	public static LSMat3 getConvexCombination(LSMat3 homMat1, LSMat3 homMat2, float fPerf) {
		// Blends entry by entry. fPerf 1 gives homMat1, 0 gives homMat2, and 0.25 gives a quarter
		// of the first plus three quarters of the second. Values outside 0..1 are not clamped, so
		// they extrapolate.
		return new LSMat3(
				fPerf * homMat1.m11 + (1 - fPerf) * homMat2.m11, 
				fPerf * homMat1.m12 + (1 - fPerf) * homMat2.m12, 
				fPerf * homMat1.m13 + (1 - fPerf) * homMat2.m13,
				fPerf * homMat1.m21 + (1 - fPerf) * homMat2.m21, 
				fPerf * homMat1.m22 + (1 - fPerf) * homMat2.m22, 
				fPerf * homMat1.m23 + (1 - fPerf) * homMat2.m23,
				fPerf * homMat1.m31 + (1 - fPerf) * homMat2.m31, 
				fPerf * homMat1.m32 + (1 - fPerf) * homMat2.m32, 
				fPerf * homMat1.m33 + (1 - fPerf) * homMat2.m33
			);
	}
	
	/**
	 * Closed-form homography whose third column is (o1, o2, 1), so the origin maps to o. The two
	 * denominator forms are negatives of each other. They are zero when p, q and r are collinear,
	 * and the entries then become infinite or NaN.
	 */
	public static LSMat3 getHbyRef(LSVec2 o, LSVec2 p, LSVec2 q, LSVec2 r, float fFocalLength, float fPaperRatio){
		float o1 = o.x;
		float o2 = o.y;
		float p1 = p.x;
		float p2 = p.y;
		float q1 = q.x;
		float q2 = q.y;
		float r1 = r.x;
		float r2 = r.y;
		// original homography:
		LSMat3 ausgangsHomographie = new LSMat3(	
				1.0f + (r2*(-p1) + p2*(1.0f + o1)*(r1-q1) + r2*q1 + q1*(o1*r2) - q1*(p1*r2) + o2*p1*(q1-r1) + p1*q2 - r1*q2 - q2*(o1*r1) + q2*(p1*r1))/(q1*(-r2) + p2*(q1-r1) + p1*(r2-q2) + r1*q2), 
				(q1*(r1*(-p2)) + o2*r1*(q1-p1) + q2*(p1*r1) + o1*(p1*r2 + p2*q1 - r2*q1 - p1*q2))/(p2*(r1-q1) + r2*q1 - r1*q2 + p1*(q2-r2)), 
				o1, 
				(p2*(q1*(-r2) + o1*(r2-q2) + r1*q2) + o2*(r2*q1 - r1*q2 + p1*(q2-r2)))/(q1*(-r2) + p2*(q1-r1) + p1*(r2-q2) + r1*q2), 
				1.0f + (q1*(-r2) + p2*(q1 + (r1*(-(1.0f + o2)) + o1*r2) + o2*q1 - r2*q1) + r1*q2 + q2*(o2*r1) - q2*(o1*r2) + p1*(q2*(-(1.0f + o2)) + r2*(1.0f + q2)))/(p2*(r1-q1) + r2*q1 - r1*q2 + p1*(q2-r2)), 
				o2, 
				(p2*(r1-q1) + o2*(q1-r1) + (o1-p1)*(r2-q2))/(q1*(-r2) + p2*(q1-r1) + p1*(r2-q2) + r1*q2), 
				(r1*(-p2) + p1*r2 - r2*q1 + o2*(q1-p1) + o1*(p2-q2) + r1*q2)/(p2*(r1-q1) + r2*q1 - r1*q2 + p1*(q2-r2)), 
				1
			);
		
		// scaling:  
		LSMat3 correctionMat = new LSMat3( 1.0f/fFocalLength, 0.0f, 0.5f, 
				  					0.0f, 1.0f/fPaperRatio, 0.5f, 
				  					0.0f, 0.0f, 1.0f); 
		// Right-multiplying applies correctionMat first: (u, v) becomes (u / fFocalLength + 0.5, v
		// / fPaperRatio + 0.5). So (-0.5 * fFocalLength, -0.5 * fPaperRatio) lands on o.
		LSMat3 correctedHomographie = getMatMatProduct(ausgangsHomographie, correctionMat);
		correctedHomographie.normalizeHomMat();
		
		return correctedHomographie;
	}
	
	/**
	 * Reads the points with a stride of three, from indices 0/1, 3/4, 6/7 and 9/10, so the array
	 * needs at least 11 entries.
	 */
	public static LSMat3 getHbyRef(float[] refPointsCoords, float fFocalLength, float fPaperRatio){
		float o1 = refPointsCoords[0];
		float o2 = refPointsCoords[1];
		float p1 = refPointsCoords[3];
		float p2 = refPointsCoords[4];
		float q1 = refPointsCoords[6];
		float q2 = refPointsCoords[7];
		float r1 = refPointsCoords[9];
		float r2 = refPointsCoords[10];
		// original homography:
		LSMat3 ausgangsHomographie = new LSMat3(	
				1.0f + (r2*(-p1) + p2*(1.0f + o1)*(r1-q1) + r2*q1 + q1*(o1*r2) - q1*(p1*r2) + o2*p1*(q1-r1) + p1*q2 - r1*q2 - q2*(o1*r1) + q2*(p1*r1))/(q1*(-r2) + p2*(q1-r1) + p1*(r2-q2) + r1*q2), 
				(q1*(r1*(-p2)) + o2*r1*(q1-p1) + q2*(p1*r1) + o1*(p1*r2 + p2*q1 - r2*q1 - p1*q2))/(p2*(r1-q1) + r2*q1 - r1*q2 + p1*(q2-r2)), 
				o1, 
				(p2*(q1*(-r2) + o1*(r2-q2) + r1*q2) + o2*(r2*q1 - r1*q2 + p1*(q2-r2)))/(q1*(-r2) + p2*(q1-r1) + p1*(r2-q2) + r1*q2), 
				1.0f + (q1*(-r2) + p2*(q1 + (r1*(-(1.0f + o2)) + o1*r2) + o2*q1 - r2*q1) + r1*q2 + q2*(o2*r1) - q2*(o1*r2) + p1*(q2*(-(1.0f + o2)) + r2*(1.0f + q2)))/(p2*(r1-q1) + r2*q1 - r1*q2 + p1*(q2-r2)), 
				o2, 
				(p2*(r1-q1) + o2*(q1-r1) + (o1-p1)*(r2-q2))/(q1*(-r2) + p2*(q1-r1) + p1*(r2-q2) + r1*q2), 
				(r1*(-p2) + p1*r2 - r2*q1 + o2*(q1-p1) + o1*(p2-q2) + r1*q2)/(p2*(r1-q1) + r2*q1 - r1*q2 + p1*(q2-r2)), 
				1
			);
		
		// scaling:  
		LSMat3 correctionMat = new LSMat3( 1.0f/fFocalLength, 0.0f, 0.5f, 
				  					0.0f, 1.0f/fPaperRatio, 0.5f, 
				  					0.0f, 0.0f, 1.0f); 
		
		// hier erzeuge ich die homographische Matrix und normalisiere sie gleich:
		LSMat3 homographieResult = getMatMatProduct(ausgangsHomographie, correctionMat);
		// Dividing each entry by m33 makes the bottom-right entry exactly 1 whenever m33 is finite
		// and nonzero.
		return new LSMat3(
				homographieResult.m11 / homographieResult.m33, 
				homographieResult.m12 / homographieResult.m33, 
				homographieResult.m13 / homographieResult.m33, 
				homographieResult.m21 / homographieResult.m33, 
				homographieResult.m22 / homographieResult.m33, 
				homographieResult.m23 / homographieResult.m33, 
				homographieResult.m31 / homographieResult.m33, 
				homographieResult.m32 / homographieResult.m33, 
				homographieResult.m33 / homographieResult.m33
			);
	}
	
	/**
	 * Counterclockwise rotation by dAngle radians in a y-up frame: at π/2, (1, 0) maps to (0, 1).
	 * getmat3x3ByAngle builds the same matrix.
	 */
	public static LSMat3 getHomRotation(float dAngle){
		return new LSMat3((float)Math.cos(dAngle), (float)-Math.sin(dAngle), 0, 
						  (float)Math.sin(dAngle), (float)Math.cos(dAngle), 0, 
						  0, 0, 1);
	}

	
	/**
	 * Computes the adjugate over the determinant. The determinant is not checked, so a singular
	 * input yields infinite or NaN entries.
	 */
	public static LSMat3 getInvOfMat(LSMat3 thisMat3){
		float deter = thisMat3.m11 * (thisMat3.m22 * thisMat3.m33 - thisMat3.m23 * thisMat3.m32) -
					  thisMat3.m12 * (thisMat3.m21 * thisMat3.m33 - thisMat3.m23 * thisMat3.m31) +
					  thisMat3.m13 * (thisMat3.m21 * thisMat3.m32 - thisMat3.m22 * thisMat3.m31);
		
		LSMat3 invMat3 = new LSMat3();
		invMat3.m11 = (thisMat3.m22 * thisMat3.m33 - thisMat3.m23 * thisMat3.m32) / deter;
		invMat3.m12 = (thisMat3.m13 * thisMat3.m32 - thisMat3.m12 * thisMat3.m33) / deter;
		invMat3.m13 = (thisMat3.m12 * thisMat3.m23 - thisMat3.m13 * thisMat3.m22) / deter;
		invMat3.m21 = (thisMat3.m23 * thisMat3.m31 - thisMat3.m21 * thisMat3.m33) / deter;
		invMat3.m22 = (thisMat3.m11 * thisMat3.m33 - thisMat3.m13 * thisMat3.m31) / deter;
		invMat3.m23 = (thisMat3.m13 * thisMat3.m21 - thisMat3.m11 * thisMat3.m23) / deter;
		invMat3.m31 = (thisMat3.m21 * thisMat3.m32 - thisMat3.m22 * thisMat3.m31) / deter;
		invMat3.m32 = (thisMat3.m12 * thisMat3.m31 - thisMat3.m11 * thisMat3.m32) / deter;
		invMat3.m33 = (thisMat3.m11 * thisMat3.m22 - thisMat3.m12 * thisMat3.m21) / deter;
		return invMat3;
	}
	
	/**
	 * Returns mat1 * mat2, so transforming a point with the result applies mat2 first. The inputs
	 * are only read, so both arguments may be the same object.
	 */
	public static LSMat3 getMatMatProduct(LSMat3 mat1, LSMat3 mat2){
		LSMat3 newMat = new LSMat3();
		newMat.m11 = mat1.m11 * mat2.m11 + mat1.m12 * mat2.m21 + mat1.m13 * mat2.m31;
		newMat.m21 = mat1.m21 * mat2.m11 + mat1.m22 * mat2.m21 + mat1.m23 * mat2.m31;
		newMat.m31 = mat1.m31 * mat2.m11 + mat1.m32 * mat2.m21 + mat1.m33 * mat2.m31;
		newMat.m12 = mat1.m11 * mat2.m12 + mat1.m12 * mat2.m22 + mat1.m13 * mat2.m32;
		newMat.m22 = mat1.m21 * mat2.m12 + mat1.m22 * mat2.m22 + mat1.m23 * mat2.m32;
		newMat.m32 = mat1.m31 * mat2.m12 + mat1.m32 * mat2.m22 + mat1.m33 * mat2.m32;
		newMat.m13 = mat1.m11 * mat2.m13 + mat1.m12 * mat2.m23 + mat1.m13 * mat2.m33;
		newMat.m23 = mat1.m21 * mat2.m13 + mat1.m22 * mat2.m23 + mat1.m23 * mat2.m33;
		newMat.m33 = mat1.m31 * mat2.m13 + mat1.m32 * mat2.m23 + mat1.m33 * mat2.m33;
		return newMat;
	}
	
	/**
	 * Maps centred image (x, y), with y up, to (row, column). For 2 rows, 4 columns and a 4 x 2
	 * image, pixWidth is 1, xOffset is -1.5 and pixHeight is -1, so (-1.5, 0.5) maps to (0, 0) and
	 * (1.5, -0.5) to (1, 3).
	 */
	public static LSMat3 getmat3x3BildNachPix(int iRows, int iCols, float dXSize, float dYSize){
		float pixWidth = dXSize / iCols;
		float xOffset = -dXSize / 2 + 0.5f * dXSize / iCols;
		float pixHeight = -dYSize / iRows;
		return new LSMat3(
			0, 
			1 / pixHeight, 
			-(dYSize / 2 - 0.5f * dYSize / iRows) / pixHeight,
			1 / pixWidth, 
			0, 
			-xOffset / pixWidth,
			0, 
			0, 
			1
		);
	}
	
	public static LSMat3 getmat3x3ByAngle(float dAngle) {
		return new LSMat3((float)Math.cos(dAngle), 
						  -(float)Math.sin(dAngle), 0, 
                  		  (float)Math.sin(dAngle),
                  		  (float)Math.cos(dAngle), 0, 
                  		  0, 0, 1);
	}
	
	/**
	 * Inverse of getmat3x3BildNachPix: takes (row, column) and returns centred (x, y). With the
	 * same grid, (0, 0) maps back to (-1.5, 0.5).
	 */
	public static LSMat3 getmat3x3PixNachBild(int iRows, int iCols, float dXSize, float dYSize) {
		return new LSMat3(
			0, dXSize / iCols, -dXSize / 2 + dXSize / (2 * iCols),
			dYSize / (-iRows), 0, dYSize / 2 - dYSize / (2 * iRows),
        	0, 0, 1);
	}
	
	public void assign(float m11, float m12, float m13, float m21, float m22, float m23, float m31, float m32, float m33){
		this.m11 = m11;
		this.m12 = m12;
		this.m13 = m13;
		this.m21 = m21;
		this.m22 = m22;
		this.m23 = m23;
		this.m31 = m31;
		this.m32 = m32;
		this.m33 = m33;
	}
	
	/**
	 * Cofactor expansion along the first row, the same value getInvOfMat divides by.
	 */
	public float det(){
		return m11 * (m22 * m33 - m23 * m32) -
			   m12 * (m21 * m33 - m23 * m31) +
			   m13 * (m21 * m32 - m22 * m31);
	}
	
	public float[] getFloatArray(){
		return new float[]{ m11, m12, m13,
							m21, m22, m23,
							m31, m32, m33};
	}
	
	public Matrix getMatrix(){
        Matrix transformationsMat = new Matrix();
        transformationsMat.reset();
        float[] matrixData = new float[]{ m11, m12, m13,
										  m21, m22, m23,
										  m31, m32, m33};
        // Android's setValues takes the nine values in row-major order, which matches the field
        // layout.
        transformationsMat.setValues(matrixData);
        return transformationsMat;
	}
	
	/**
	 * Lists the same entries as getFloatArray, read column by column.
	 */
	public float[] getTransposedFloatArray(){
		return new float[]{ m11, m21, m31,
							m12, m22, m32,
							m13, m23, m33
							};
	}
	
	public void multWithScalar(float scalar){
		m11 = scalar * m11;
		m12 = scalar * m12;
		m13 = scalar * m13;
		m21 = scalar * m21;
		m22 = scalar * m22;
		m23 = scalar * m23;
		m31 = scalar * m31;
		m32 = scalar * m32;
		m33 = scalar * m33;
	}
		
	/**
	 * Scales by 1/m33 so m33 becomes 1 up to rounding, without changing which points the
	 * homography maps to. An m33 of zero makes the entries infinite or NaN.
	 */
	public void normalizeHomMat(){
		multWithScalar(1/m33);
	}
}
