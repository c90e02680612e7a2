/*
 * Converts an image into a Radon-style table. getRadonDeriv forms a vertical derivative smoothed
 * horizontally. getRadonOfRectImg averages samples along rotated lines over a grid of angles and
 * offsets.
 */
package com.ixvoro.livescanner;

// ===== Klasse LSRadonCalculation : =====
//
// In dieser Klasse werden Bilder in Radon-transformierte Repräsentationen
// umgewandelt. Es werden ausschließlich Klassenmethoden implementiert.
public class LSRadonCalculation {

	// ### Klassenmethoden:

	// vertikale Ableitung mit horizontaler Glättung (in x-Richtung zyklisch)
	public static float[] getRadonDeriv(float[] imgPixMat, int iCols, int iRows) {
		int yHigh, yLow, xLeft, xRight;
		float[] thisMat = new float[iCols * iRows];
		for (int x = 0; x < iCols; x++) {
			// Columns wrap, so column 0 takes the last column as its left neighbour.
			xLeft = (iCols + (x - 1)) % iCols;
			xRight = (x + 1) % iCols;
			for (int y = 0; y < iRows; y++) {
				// Rows are clamped, so edge rows use a one-step difference: where each pixel's
				// value equals its y, row 0 gives 1 and interior rows give 2.
				yHigh = (y - 1 < 0) ? 0 : y - 1;
				yLow = (y + 1 >= iRows) ? iRows - 1 : y + 1;
				float sum1 = 0.1875f * imgPixMat[xLeft + yLow * iCols] + 0.625f * imgPixMat[x + yLow * iCols]
						+ 0.1875f * imgPixMat[xRight + yLow * iCols];
				float sum2 = 0.1875f * imgPixMat[xLeft + yHigh * iCols]
						+ 0.625f * imgPixMat[x + yHigh * iCols]
						+ 0.1875f * imgPixMat[xRight + yHigh * iCols];
				thisMat[x + y * iCols] = sum1 - sum2;
			}
		}
		return thisMat;
	}

	/**
	 * Reads input as ye + xe * origDeriHeight and writes output at rx * iRadRows + (ry - 1).
	 */
	public static float[] getRadonOfRectImg(float[] imgMat, int iRadRows, int origDeriWidth, int origDeriHeight) {
		
		double dx, dy, dx1, dy1, x00, y00, d, xo, yo;
		int xe, ye, cnt;
		float[] thisMat = new float[iRadRows * iRadRows];
		for (int ry = 1; ry <= iRadRows / 2; ry++) {
			// Winkel in rad:
			d = Math.PI * -(-90.0 - 360.0 * (ry - 1) / iRadRows) / 180.0;
			dx = origDeriWidth * Math.cos(d) / iRadRows;
			dy = -origDeriWidth * Math.sin(d) / iRadRows;
			dx1 = -dy;
			dy1 = dx;
			// Startpunkt der Abtastung für diesen Winkel:
			x00 = ((double)(iRadRows * (-0.5 + 0.5 * origDeriWidth) + (0.5 - 0.5 * iRadRows) * origDeriWidth * (Math.cos(d) - Math.sin(d))) 
					/ ((double) iRadRows));
			y00 = ((double)(iRadRows * (-0.5 + 0.375 * origDeriWidth) + (0.5 - 0.5 * iRadRows) * origDeriWidth * (Math.cos(d) + Math.sin(d))) 
					/ ((double) iRadRows));
			for (int rx = 0; rx < iRadRows; rx++) {
				cnt = 0;
				double sum = 0.0;
				for (int j = 0; j < iRadRows; j++) {
					// Steps in rx, (dx, -dy), and in j, (dy, dx), are perpendicular: rx selects
					// the line and j walks along it.
					xo = x00 + (dx * rx + dy * j);
					xe = (int) Math.round(xo);
					yo = y00 + (dx1 * rx + dy1 * j);
					ye = (int) Math.round(yo);
					if (xe >= 0 && xe < origDeriWidth && ye >= 0 && ye < origDeriHeight) {
						sum += imgMat[ye + xe * origDeriHeight];
						cnt++;
					}
				}
				if (cnt > 0) {
					thisMat[(rx * iRadRows + (ry - 1))] = (float) (sum / ((double) cnt));
				} else {
					// NaN marks a line that has no samples inside the image.
					thisMat[(rx * iRadRows + (ry - 1))] = Float.NaN;
				}
			}
		}
		// zweite Hälfte der Winkel durch Spiegelung der ersten Hälfte:
		for (int ry = iRadRows / 2 + 1; ry <= iRadRows; ry++) {
			for (int rx = 0; rx < iRadRows; rx++) {
				// Adding 180 degrees and reversing the offset gives the same line: with 4 rows, ry
				// 3, rx 0 copies ry 1, rx 3.
				thisMat[(rx * iRadRows + (ry - 1))] = thisMat[(-1 + (ry - iRadRows / 2) + (-1 + (iRadRows - rx)) * iRadRows)];
			}
		}
		return thisMat;
	}
}
