/*
 * Static image and geometry routines that locate a four-sided document in a camera frame and
 * measure it. getDetektorQuelle tries six hue-distance maps and the brightness map, keeps the one
 * whose outer border and centre are most uniform after rescaling, and applies it to both input
 * images. getRadonImage and getRadonMinima turn a scalar image into candidate lines.
 * getGoodRadonKombis refines these with getGeradenFitRANSAC, groups them four at a time into
 * corners and a paper format, and checks each side with getKantenFitNeuRANSAC. Images are flat
 * float arrays indexed i + j*width; lines are (nx, ny, c) triples with a unit normal and c at or
 * below zero; corners are homogeneous triples in a normalized frame whose checks use |x| < 0.375
 * and |y| < 0.5. No method keeps state between calls, and counts come back through one-element int
 * arrays the caller supplies.
 */
package com.ixvoro.livescanner;

import java.util.Random;

/**
 * Holds only static methods and constants; no instance state exists, so calls can be made in any
 * order and from any thread without shared data.
 */
public class LSFunctions {

    /**
     * Number of random two-point samples each RANSAC loop draws, in both getGeradenFitRANSAC and
     * getKantenFitNeuRANSAC; each draw builds a fresh permutation.
     */
    public static final int kRANsteps = 75;
    /**
     * Number of evenly spaced hue references getDetektorQuelle tries (0, 1/6, ..., 5/6); the extra
     * run with index kAnzFarben uses the brightness channel instead.
     */
    public static final int kAnzFarben = 6;
    /**
     * Shared by getRadonImage, which scales its sampling rotation by it, and getRadonMinima, which
     * scales rho by it, so changing it changes sampling and rho decoding together.
     */
    public static final float kRadonScaleFaktorRe = 1.2F;

    /**
     * Mean of the pixels in a border band on every side. prozRand is compared against 1-based row
     * and column numbers, so it acts as a width in pixels. With a 100 x 100 image and prozRand 5
     * the band holds 100*100 - 90*90 = 1900 pixels.
     */
    static public float getAeussererMittelwert ( float[] bild, int AnzXPixel, int AnzYPixel, float prozRand  ) {
        int lastIndex = 0;
        float mittel;
        float summe = 0;

        for( int j = 0; j < AnzYPixel; j++ ) {
            for ( int i = 0; i < AnzXPixel; i++ ) {
                // Row j is in the band when it is among the first prozRand rows (j+1 <= 5 gives j
                // = 0..4) or the last ones (j+1 >= AnzYPixel-4 gives the final five); columns are
                // tested the same way against AnzXPixel.
                if ( (j+1 <= prozRand) || (j+1 >= (AnzYPixel+1-prozRand)) ||
                        (i+1 <= prozRand) || (i+1 >= (AnzXPixel+1-prozRand) ) ) {

                    summe += bild[i + j * AnzXPixel];
                    lastIndex++;
                }
            }
        }

        // If prozRand is below 1 no pixel qualifies, lastIndex stays 0 and the float division 0/0
        // yields NaN.
        mittel = summe / lastIndex;

        return mittel;
    }

    // ******************************************************************************
    // ******************************************************************************

    static public float[] getRadonMinima ( float[] radonImg, float[] radonImg_Opt, int DimtaginGrad,
                                          int DimtaginRho, float Schwelle, int nLines,
                                          int[] nLinesGefunden ) {
        // Scans a Radon image of DimtaginGrad angle columns by DimtaginRho rho rows for local
        // minima below Schwelle in the lower rho half. Each minimum is refined to subpixel
        // accuracy with a quadratic fit over its 3x3 neighbourhood and converted to a line (cos θ,
        // sin θ, -ρ). The line is kept if its foot point lies inside the image box. At most nLines
        // triples are returned packed, and their count is written to nLinesGefunden[0].
        float[] geraden = null;
        int anz = 0;
        int xIndex, yIndex;
        float theta, rho1;
        float thetaKorr, rhoKorr;
        float a, b, c, d, e;
        float x_korr, y_korr;

        // Koeffizienten eines quadratischen Fits an die 3x3-Umgebung
        float[][] mat = {
                { 1.0f/6.0f, -2.0f/6.0f,  1.0f/6.0f,   1.0f/6.0f, -2.0f/6.0f,   1.0f/6.0f,   1.0f/6.0f, -2.0f/6.0f,   1.0f/6.0f },
                { 1.0f/6.0f,  1.0f/6.0f,  1.0f/6.0f,  -2.0f/6.0f, -2.0f/6.0f,  -2.0f/6.0f,   1.0f/6.0f,  1.0f/6.0f,   1.0f/6.0f },
                {-1.0f/6.0f,  0.0f,       1.0f/6.0f,  -1.0f/6.0f,  0.0f,       1.0f/6.0f,  -1.0f/6.0f,  0.0f,       1.0f/6.0f },
                {-1.0f/6.0f, -1.0f/6.0f, -1.0f/6.0f,   0.0f,       0.0f,       0.0f,       1.0f/6.0f,  1.0f/6.0f,   1.0f/6.0f },
                { 0.25f,      0.0f,      -0.25f,       0.0f,       0.0f,       0.0f,      -0.25f,      0.0f,        0.25f     },
                {-1.0f/9.0f,  2.0f/9.0f, -1.0f/9.0f,   2.0f/9.0f,  5.0f/9.0f,  2.0f/9.0f,  -1.0f/9.0f,  2.0f/9.0f,  -1.0f/9.0f }
        };

        // Each row of mat dotted with the neighbourhood vector bild gives one coefficient of f(r,
        // t) = a·r² + b·t² + c·r + d·t + e·r·t + f0, with r the rho offset and t the angle offset
        // in -1..1. Row 0 is half the second difference along rho, averaged over the three angle
        // columns, and row 1 the same along angle. Rows 2 and 3 are halved central differences,
        // row 4 the mixed term and row 5 the constant term.
        float[] vec = null;
        float[] bild = null;

        // geraden has room for nLines triples; found lines are appended in scan order.
        geraden = new float[3 * nLines];

        // unbenutzte Einträge erhalten einen nicht-negativen Abstand als Endmarke
        for (int i=0; i<nLines; i++) {
            geraden[0 + i*3] = 0.0f;
            geraden[1 + i*3] = 0.0f;
            geraden[2 + i*3] = 1.0f;
        }

        // Rho rows form the outer loop, so when more than nLines candidates qualify, those in
        // smaller rho rows are kept.
        for (int j = 0; j< DimtaginRho; j++ ) {
            for (int i = 0; i< DimtaginGrad; i++) {

                // A cell qualifies when it equals the same cell of radonImg_Opt (if that array
                // holds the 3x3 minimum of radonImg, as replaceByLocalMin produces, equality marks
                // a local minimum), lies below Schwelle, and sits in the lower rho half: with
                // DimtaginRho = 100, j+1 > 50 admits j = 50..99.
                if (   ( radonImg[i + j*DimtaginGrad] == radonImg_Opt[i + j*DimtaginGrad] )
                        && ( radonImg[i + j*DimtaginGrad] < Schwelle )
                        && ( j+1 > DimtaginRho/2)  ) {
                    xIndex = i;
                    yIndex = j;

                    // Nachbarn: in rho am Rand festgehalten, im Winkel zyklisch
                    int yOben = yIndex - 1;
                    // At the first and last rho row the missing neighbour is replaced by the row
                    // itself, so the fit sees a repeated row there.
                    if ( yIndex == 0 ) { yOben = 0; }
                    int yUnten = yIndex + 1;
                    if ( yIndex == DimtaginRho - 1 ) { yUnten = DimtaginRho - 1; }
                    int xLinks = xIndex - 1;
                    // Angles wrap around: column 0 takes its left neighbour from the last column,
                    // so a minimum at angle 0 is fitted across the seam.
                    if ( xIndex == 0 ) { xLinks = DimtaginGrad - 1; }
                    int xRechts = xIndex + 1;
                    if ( xIndex == DimtaginGrad - 1 ) { xRechts = 0; }

                    // bild is ordered 3*(angle offset + 1) + (rho offset + 1): indices 0-2 are the
                    // left angle column from the upper to the lower rho row, 3-5 the centre column
                    // and 6-8 the right column. mat depends on this order.
                    bild = new float[9];
                    bild[0] = radonImg[ xLinks  + yOben  * DimtaginGrad ];
                    bild[1] = radonImg[ xLinks  + yIndex * DimtaginGrad ];
                    bild[2] = radonImg[ xLinks  + yUnten * DimtaginGrad ];
                    bild[3] = radonImg[ xIndex  + yOben  * DimtaginGrad ];
                    bild[4] = radonImg[ xIndex  + yIndex * DimtaginGrad ];
                    bild[5] = radonImg[ xIndex  + yUnten * DimtaginGrad ];
                    bild[6] = radonImg[ xRechts + yOben  * DimtaginGrad ];
                    bild[7] = radonImg[ xRechts + yIndex * DimtaginGrad ];
                    bild[8] = radonImg[ xRechts + yUnten * DimtaginGrad ];

                    int kMRows = 6;

                    // vec = mat·bild; only the first five coefficients are read, because the
                    // constant vec[5] does not move the minimum.
                    vec = new float[kMRows];
                    for( int j1 = 0; j1<kMRows; j1++ ) {
                        vec[j1] = 0.0f;
                        for( int i1 = 0; i1<9; i1++ ) {
                            vec[j1] += mat[j1][i1] * bild[i1];
                        }
                    }

                    a = vec[0];
                    b = vec[1];
                    c = vec[2];
                    d = vec[3];
                    e = vec[4];

                    // Setting the fit's gradient to zero gives 2a·r + e·t = -c and e·r + 2b·t =
                    // -d; solving with determinant 4ab - e² yields the rho offset x_korr and the
                    // angle offset y_korr. Example: a = b = 1, e = 0, c = -0.5, d = 0.2 gives
                    // x_korr = 0.25 and y_korr = -0.1.
                    x_korr =  -(  c*(2.0f*b)-d*e );
                    x_korr /= (   b*(4.0f*a)-e*e );

                    y_korr =  -(  d*(2.0f*a)-c*e );
                    y_korr /= (   b*(4.0f*a)-e*e );

                    rhoKorr = yIndex;
                    thetaKorr = xIndex;

                    // The quadratic has a minimum only when 4ab - e² > 0 and a > 0. For a saddle,
                    // a maximum or a zero determinant (where the offsets would be infinite or
                    // NaN), the integer cell position is kept.
                    boolean condition1 = (b*(4.0f*a)-e*e) > 0.0f;
                    boolean condition2 = a > 0.0f;

                    // Subpixel-Korrektur nur bei echtem Minimum
                    if ( condition1 && condition2) {
                        rhoKorr   += x_korr;
                        thetaKorr += y_korr;
                    }

                    // The two 1.0f terms cancel, so theta = 2π·thetaKorr/DimtaginGrad: column 45
                    // of 180 gives π/2, and a subpixel offset carries straight into theta.
                    theta = 3.1415927f * (360.0f * (1.0f + thetaKorr - 1.0f) / DimtaginGrad) / 180.0f;
                    // rho1 = 1.2·(rhoKorr + 0.5 - DimtaginRho/2)/DimtaginRho, measured from the
                    // centre row; with DimtaginRho = 100 and rhoKorr = 75 this is 1.2·25.5/100 =
                    // 0.306.
                    rho1 = kRadonScaleFaktorRe * ((1.0f + rhoKorr - 0.5f - DimtaginRho / 2.0f) / (1.0f * DimtaginRho));

                    // nur Geraden, die das Bild schneiden
                    if ( Math.abs( rho1 * Math.cos(theta) ) < 0.5f * ( 0.75f * 0.99f )
                            && Math.abs( rho1 * Math.sin(theta) ) < 0.5f * 0.99f
                            && (anz+1) <= nLines ) {
                        // The test above keeps a line only when its foot point rho1·(cos θ, sin θ)
                        // lies strictly within ±0.37125 horizontally and ±0.495 vertically, and
                        // only while a slot is free.
                        geraden[0 + anz*3] = (float) Math.cos(theta);
                        geraden[1 + anz*3] = (float) Math.sin(theta);
                        geraden[2 + anz*3] = -rho1;
                        anz++;
                    }
                }
            }
        }

        // gefundene Geraden haben negativen Abstand; die erste nicht-negative beendet die Liste
        int anzPos = nLines;
        for( int i = 0; i < nLines; i++ ) {
            if ( !(geraden[2 + i*3] < 0.0f) ) {
                anzPos = i;
                break;
            }
        }

        float[] geraden_out = new float[ 3 * anzPos ];

        for ( int i = 0; i < anzPos; i++ ) {
            geraden_out[0 + i*3] = geraden[0 + i*3];
            geraden_out[1 + i*3] = geraden[1 + i*3];
            geraden_out[2 + i*3] = geraden[2 + i*3];
        }

        // nLinesGefunden must have at least one element. It receives the number of returned
        // triples; when nothing qualified this is 0 and the returned array is empty.
        nLinesGefunden[0] = anzPos;

        return geraden_out;
    }

    // ******************************************************************************
    // ******************************************************************************

    static public float[] createSquaredImage(float[] rechteckBild, int AnzXPixel, int AnzYPixel ) {

        // Pads a row-major AnzXPixel x AnzYPixel image sideways to AnzYPixel x AnzYPixel by
        // centring it and repeating its first and last columns outward. AnzYPixel must be at least
        // AnzXPixel for the padding counts to be non-negative.
        float[] quadratBild = null;

        quadratBild = new float[AnzYPixel * AnzYPixel];

        // The left padding is the rounded half of the width difference and the right gets the
        // rest: a difference of 160 gives 80 and 80, and a difference of 161 gives round(80.5) =
        // 81 on the left and 80 on the right.
        int nAnhangFrueher = Math.round( (AnzYPixel - AnzXPixel)/2.0f  );
        int nAnhang = AnzYPixel - AnzXPixel - nAnhangFrueher;

        // Each source row moves into square row j, shifted right by the left padding; the stride
        // changes from AnzXPixel to AnzYPixel.
        for ( int j = 0; j<AnzYPixel; j++) {
            for( int i=0; i<AnzXPixel; i++) {
                quadratBild[ (i + nAnhangFrueher) + j * AnzYPixel] = rechteckBild[i + j * AnzXPixel];
            }
        }

        // links mit der ersten Spalte auffüllen
        for ( int j = 0; j<AnzYPixel; j++) {
            for( int i=0; i<nAnhangFrueher; i++) {
                quadratBild[i + j * AnzYPixel] = rechteckBild[0 + j * AnzXPixel];
            }
        }

        // rechts mit der letzten Spalte auffüllen
        for ( int j = 0; j<AnzYPixel; j++) {
            for( int i=0; i<nAnhang; i++) {
                quadratBild[ (nAnhangFrueher + AnzXPixel + i) + j * AnzYPixel] = rechteckBild[(AnzXPixel - 1) + j * AnzXPixel];
            }
        }
        return quadratBild;
    }

    // ******************************************************************************
    // ******************************************************************************

    static public void getDetektorQuelle ( byte[] bild, int bildDimI, int bildDimJ,
                                           byte[] quelle, int quelleDimI, int quelleDimJ,
                                           float[] Detektor_out, float[] Quelle_out ) {

        // Converts the RGBA image bild to HSV and scores seven scalar maps. Each map is
        // normalized, padded to bildDimJ x bildDimJ and rescaled so the outer band averages 0 and
        // the centre 1; its score is the larger of the two region variances, and the lowest score
        // wins. The winning map is applied to bild and quelle with bild's scaling, filling
        // Detektor_out and Quelle_out.
        int bestAnfrageLauf = -1;

        float[] vModHSV;
        float[] hHSV_Quelle;
        float[] vModNorm, vModNormQuelle;
        float[] bild01, bild02;

        float bestMaxVar = Float.POSITIVE_INFINITY;
        float mittAussen, mittInnen;
        float varAus;
        float[] bildA;
        float relHVal;

        // vModHSV is computed once and used both by the search and by the final pass.
        vModHSV = hsvFloatsFromRgbFloats( rgbFloatsFromRgbaPixelData(bild, bildDimI, bildDimJ), bildDimI, bildDimJ );

        // 6 Farbtöne und die Helligkeit durchprobieren, die trennschärfste Funktion gewinnt
        for( int alleFunktionenLauf=0; alleFunktionenLauf < (kAnzFarben+1); alleFunktionenLauf ++) {

            if ( alleFunktionenLauf < kAnzFarben) {
                // Runs 0..5 use hue references 0, 1/6, ..., 5/6 weighted by saturation; run 6 uses
                // the V channel.
                relHVal = (float) ( alleFunktionenLauf % kAnzFarben ) / kAnzFarben;
                if ( alleFunktionenLauf < kAnzFarben ) {
                    vModNorm = hDistFloatsFromHsvFloats(vModHSV, relHVal, bildDimI, bildDimJ);
                } else {
                    vModNorm = hDist2FloatsFromHsvFloats(vModHSV, relHVal, bildDimI, bildDimJ);
                }
            } else {
                vModNorm = vFloatsFromHsvFloats(vModHSV, bildDimI, bildDimJ);
            }

            // Dividing by the maximum before padding puts all maps on a common range, and padding
            // gives the square that the band and centre statistics below assume.
            vModNorm = createSquaredImage( getNormalized(vModNorm, bildDimI, bildDimJ), bildDimI, bildDimJ);

            // The outer mean uses a 5-pixel border band; the inner mean uses the central window
            // spanning half the side (see getInnererMittelwert).
            mittAussen = getAeussererMittelwert( vModNorm, bildDimJ, bildDimJ, 5.0f );
            mittInnen = getInnererMittelwert( vModNorm, bildDimJ, bildDimJ, 0.5f );
            // The map v -> (mittAussen - v)/(mittAussen - mittInnen) sends the outer mean to 0 and
            // the inner mean to 1: with means 0.2 and 0.7, a value 0.45 becomes 0.5. The variances
            // below are thus the raw variances over the squared gap, so a larger outer-to-inner
            // difference lowers the score.
            bildA = affineFloatsFromFloats( vModNorm, -1.0f / ( mittAussen - mittInnen ),
                    mittAussen/(mittAussen-mittInnen), bildDimJ, bildDimJ);

            varAus = getAeussereVarianz( bildA, bildDimJ, bildDimJ, 5.0f );
            float maxVar = Math.max( getInnereVarianz( bildA, bildDimJ, bildDimJ, 0.5f ), varAus );

            // A NaN score, as equal means produce, fails the strict comparison, so that run is
            // never chosen; among equal scores the earlier run stays.
            if ( maxVar < bestMaxVar  ) {
                bestMaxVar = maxVar;
                bestAnfrageLauf = alleFunktionenLauf;
            }
        }

        // beste Funktion auf Hintergrund und Quelle anwenden
        int indexFunktion;
        float fVal;

        // The same conversion runs on quelle with its own dimensions.
        hHSV_Quelle = hsvFloatsFromRgbFloats( rgbFloatsFromRgbaPixelData( quelle, quelleDimI, quelleDimJ ), quelleDimI, quelleDimJ );

        indexFunktion = bestAnfrageLauf;

        // This re-derives the winning map with the same branches as the search loop, so both
        // places must stay in step if maps are added or reordered.
        if ( indexFunktion < kAnzFarben ) {
            fVal = (float) ( indexFunktion % kAnzFarben ) / kAnzFarben;
            if ( indexFunktion < kAnzFarben ) {
                vModNorm = hDistFloatsFromHsvFloats(vModHSV, fVal, bildDimI, bildDimJ);
                vModNormQuelle = hDistFloatsFromHsvFloats(hHSV_Quelle, fVal, quelleDimI, quelleDimJ);
            } else {
                vModNorm = hDist2FloatsFromHsvFloats(vModHSV, fVal, bildDimI, bildDimJ);
                vModNormQuelle = hDist2FloatsFromHsvFloats(hHSV_Quelle, fVal, quelleDimI, quelleDimJ);
            }
        } else {
            vModNorm = vFloatsFromHsvFloats(vModHSV, bildDimI, bildDimJ );
            vModNormQuelle = vFloatsFromHsvFloats(hHSV_Quelle, quelleDimI, quelleDimJ);
        }

        // Each image is divided by its own maximum, so both peak at 1 before the shared scaling.
        vModNorm = getNormalized(vModNorm, bildDimI, bildDimJ);
        vModNormQuelle = getNormalized(vModNormQuelle, quelleDimI, quelleDimJ);

        // Only the bild map is padded to a square; quelle keeps its quelleDimI x quelleDimJ size.
        vModNorm = createSquaredImage( vModNorm, bildDimI, bildDimJ);

        mittAussen = getAeussererMittelwert( vModNorm, bildDimJ, bildDimJ, 5.0f );
        mittInnen = getInnererMittelwert( vModNorm, bildDimJ, bildDimJ, 0.5f );

        float a, b;
        // a and b come from bild alone and are applied unchanged to quelle, so quelle values land
        // on bild's outer-0 / inner-1 scale.
        a = -1.0f / (mittAussen -mittInnen );
        b = mittAussen/(mittAussen-mittInnen);

        bild01 = affineFloatsFromFloats( vModNorm, a, b, bildDimJ, bildDimJ);

        bild02 = affineFloatsFromFloats( vModNormQuelle, a, b, quelleDimI, quelleDimJ );

        // Detektor_out must hold at least bildDimJ² floats and Quelle_out at least
        // quelleDimI·quelleDimJ.
        for(int i=0; i < bildDimJ * bildDimJ; i++) {
            Detektor_out[i] = bild01[i];
        }

        for(int i=0; i < quelleDimI * quelleDimJ; i++) {
            Quelle_out[i] = bild02[i];
        }
    }

    // ******************************************************************************
    // ******************************************************************************

    static public float[] getGeradenKombi ( float[] ecken ) {

        // Takes four corners as pixel pairs (x0, y0, ..., x3, y3) and maps them into the
        // normalized frame with the inverse of a fixed camera matrix. Returns the lines through
        // consecutive corners (0-1, 1-2, 2-3, 3-0) as normalized triples.
        float[] geradenVecs = null;
        float[] punkte3D = new float[3*4];
        // The matrix maps normalized (x, y) to pixels as px = 426.67·x + 160 and py = -427·y +
        // 213.5. Its inverse takes pixel (160, 213.5) to (0, 0) and pixel (320, 0) to (0.375,
        // 0.5); y is flipped.
        float fak = 320.0f / 0.75f;
        float qx = fak * 0.75f / 2.0f;
        float qy = -427.0f / 1.0f;

        // Ecken aus Kamerapixeln in normierte Bildkoordinaten
        LSMat3 KameraKalibrierInv = LSMat3.getInvOfMat( new LSMat3( fak, 0.0f, qx,
                0.0f, qy, 1.0f * -qy / 2.0f,
                0.0f, 0.0f, 1.0f ) );

        for ( int i = 0; i < 4; i++ ) {
            // The matrix's last row is (0, 0, 1), so p.z is 1 up to rounding.
            LSVec3 p = LSVec3.getMat3Vec3Product( KameraKalibrierInv, new LSVec3( ecken[0 + 2*i], ecken[1 + 2*i], 1.0f ) );
            punkte3D[0 + 3*i] = p.x / p.z;
            punkte3D[1 + 3*i] = p.y / p.z;
            punkte3D[2 + 3*i] = 1.0f;
        }

        geradenVecs = new float[12];

        LSVec3[] punkte = new LSVec3[4];
        for ( int i = 0; i < 4; i++ ) {
            punkte[i] = new LSVec3( punkte3D[0 + 3*i], punkte3D[1 + 3*i], 1.0f );
        }

        // Verbindungsgeraden benachbarter Ecken, normiert und mit einheitlichem Vorzeichen
        for( int z=0; z<4; z++) {
            // The cross product of two homogeneous points is the line through them; corner z pairs
            // with z+1, and corner 3 wraps to corner 0.
            LSVec3 cP1 = LSVec3.crossProduct( punkte[z], punkte[(z + 1) % 4] );

            // Dividing by the length of (x, y) makes the normal a unit vector, so the third
            // component is the signed distance from the origin; two equal corners give norm 0 and
            // NaN entries.
            float norm = (float) Math.sqrt( cP1.x*cP1.x + cP1.y*cP1.y );
            // The sign is chosen so the third component ends at or below zero, the convention the
            // Radon and RANSAC line outputs also follow.
            float sign = (cP1.z > 0.0f) ? -1.0f : 1.0f;
            cP1.x = sign * cP1.x / norm;
            cP1.y = sign * cP1.y / norm;
            cP1.z = sign * cP1.z / norm;

            geradenVecs[0 + 3*z] = cP1.x;
            geradenVecs[1 + 3*z] = cP1.y;
            geradenVecs[2 + 3*z] = cP1.z;
        }

        return geradenVecs;
    }

    // ******************************************************************************
    // ******************************************************************************

    static public float getAeussereVarianz ( float[] bild, int AnzXPixel, int AnzYPixel, float prozRand  ) {
        // Population variance over the border band chosen as in getAeussererMittelwert. A first
        // pass gets the mean and a second sums squared deviations; both divide by the band's pixel
        // count, so an empty band yields NaN.
        int i, j;
        int lastIndex = 0;
        float mittel, varianz;
        float summe = 0;

        for( j = 0; j < AnzYPixel; j++ ) {
            for ( i = 0; i < AnzXPixel; i++ ) {
                if ( (j+1 <= prozRand) || (j+1 >= (AnzYPixel+1-prozRand)) ||
                        (i+1 <= prozRand) || (i+1 >= (AnzXPixel+1-prozRand) ) ) {

                    summe += bild[i + j * AnzXPixel];
                    lastIndex++;
                }
            }
        }

        mittel = summe / lastIndex;
        lastIndex = 0;

        summe = 0;

        for( j = 0; j < AnzYPixel; j++ ) {
            for ( i = 0; i < AnzXPixel; i++ ) {
                if ( (j+1 <= prozRand) || (j+1 >= (AnzYPixel+1-prozRand)) ||
                        (i+1 <= prozRand) || (i+1 >= (AnzXPixel+1-prozRand) ) ) {

                    summe += Math.pow( (bild[i + j * AnzXPixel] - mittel), 2 );
                    lastIndex++;
                }
            }
        }

        varianz = summe / lastIndex;

        return varianz;
    }

    // ******************************************************************************
    // ******************************************************************************

    static public float getInnereVarianz ( float[] bild, int AnzXPixel, int AnzYPixel, float prozRand  ) {
        // Population variance over a central window whose bounds come only from AnzYPixel and the
        // fraction prozRand. getDetektorQuelle passes a square image, where the same bounds fit
        // both axes.
        int i, j;
        int lastIndex = 0;
        float mittel, varianz;
        float summe = 0;

        // With AnzYPixel = 100 and prozRand = 0.5: intRand = 25, intRandplusEins = 75 and
        // intRandminusEins = 24. Rows 25..74 (50) and columns 24..74 (51) are used, 2550 pixels.
        final int intRandminusEins = (int) Math.round( AnzYPixel*( 0.5-( prozRand/2.0f) ) ) -1;
        final int intRand = (int) Math.round( AnzYPixel*( 0.5-( prozRand/2.0f) ) );
        final int intRandplusEins = (int) Math.round( AnzYPixel*( 0.5+( prozRand/2.0f) ) );

        for( j = intRand; j < intRandplusEins; j++ ) {
            for ( i = intRandminusEins; i < intRandplusEins; i++ ) {
                summe += bild[i + j * AnzXPixel];
                lastIndex++;
            }
        }

        mittel = summe / lastIndex;
        lastIndex = 0;

        summe = 0;

        for( j = intRand; j < intRandplusEins; j++ ) {
            for ( i = intRandminusEins; i < intRandplusEins; i++ ) {
                summe += (float) Math.pow( (bild[i + j * AnzXPixel] - mittel), 2 );
                lastIndex++;
            }
        }

        varianz = summe / lastIndex;

        return varianz;
    }

    // ******************************************************************************
    // ******************************************************************************

    static public float getInnererMittelwert ( float[] bild, int AnzXPixel, int AnzYPixel, float prozRand  ) {
        // Mean over the same central window as getInnereVarianz: rows from intRand and columns
        // from intRandminusEins, both up to intRandplusEins - 1.
        int i, j;
        int lastIndex = 0;
        float mittel;
        float summe = 0;

        final int intRandminusEins = (int) Math.round( AnzYPixel*( 0.5-( prozRand/2.0f) ) ) -1;
        final int intRand = (int) Math.round( AnzYPixel*( 0.5-( prozRand/2.0f) ) );
        final int intRandplusEins = (int) Math.round( AnzYPixel*( 0.5+( prozRand/2.0f) ) );

        for( j = intRand; j < intRandplusEins; j++ ) {
            for ( i = intRandminusEins; i < intRandplusEins; i++ ) {
                summe += bild[i + j * AnzXPixel];
                lastIndex++;
            }
        }

        mittel = summe / lastIndex;

        return mittel;
    }

    // ******************************************************************************
    // ******************************************************************************

    static public int[] combntns ( int n, int[] numberOfCombs ) {

        // Lists every 4-element subset of 0..n-1 in lexicographic order as packed quartets and
        // writes their count to numberOfCombs[0]. For n = 5 the quartets are (0,1,2,3), (0,1,2,4),
        // (0,1,3,4), (0,2,3,4), (1,2,3,4). For n < 4 it returns null with count 0.
        int[] combs = null;
        numberOfCombs[0] = 0;

        if ( n>=4 ) {
            // Anzahl der 4er-Kombinationen aus n: n über 4
            int z = n*( n-1 )*( n-2 )*( n-3 )/24;
            int it = 0;
            // The product for z is evaluated in int and overflows from n = 217 upward; within
            // range the loops below fill exactly z quartets.
            combs = new int[4*z];

            // Each index stops where the larger ones still fit after it, so indices within a
            // quartet strictly increase. An input sorted by angle, as getGeradenFitRANSAC returns,
            // stays in that order inside every quartet.
            for( int i1 = 0; i1 <= n-4; i1++ ) {
                for( int i2 = i1+1; i2 <= n-3; i2++ ) {
                    for ( int i3 = i2+1; i3 <= n-2; i3++ ) {
                        for ( int i4 = i3+1; i4 <= n-1; i4++ ) {
                            combs[ (0 + 4*it) ] = i1;
                            combs[ (1 + 4*it) ] = i2;
                            combs[ (2 + 4*it) ] = i3;
                            combs[ (3 + 4*it) ] = i4;
                            it++;
                        }
                    }
                }
            }
            numberOfCombs[0] = z;
        }
        return combs;
    }

    // ******************************************************************************
    // ******************************************************************************

    static public float[] jacobi_f ( float[] np ) {

        // Builds the 8x7 matrix that getPapierFormat pairs with fun_f in its Gauss-Newton step.
        // Row 2i holds x and row 2i+1 y of corner i; column c belongs to np[c] for alpha, beta,
        // gamma, tx, ty, tz and dx, and np[7] has no column. Element (r, c) is stored at c + 7r.
        float alpha, beta, gamma;
        float tx, ty, tz;
        float dx, dy;
        float ca, cb, cg, sa, sb, sg;

        // Jacobi-Matrix 8x7: 4 Ecken mit je x und y, 7 Parameter
        float[] f_out = new float[7*8];

        alpha   = np[0];
        beta    = np[1];
        gamma   = np[2];
        tx      = np[3];
        ty      = np[4];
        tz      = np[5];
        dx      = np[6];
        dy      = np[7];

        ca = (float) Math.cos(alpha);
        cb = (float) Math.cos(beta);
        cg = (float) Math.cos(gamma);

        sa = (float) Math.sin(alpha);
        sb = (float) Math.sin(beta);
        sg = (float) Math.sin(gamma);

        // Corners use full extents ±dx, ±dy with tz doubled in the denominator, which is fun_f's
        // corner (±dx/2, ±dy/2) with every homogeneous component scaled by 2. The order (-,-),
        // (+,-), (+,+), (-,+) matches fun_f.
        for( int i=0; i<4;  i++) {
            float px, py;
            // Eckpunkte im Uhrzeigersinn
            if( i==0) {
                px = -dx; py = -dy;
            } else if( i==1) {
                px = dx;  py = -dy;
            } else if( i==2) {
                px = dx;  py = dy;
            } else {
                px = -dx; py = dy;
            }

            float signdx;
            // signdx is the sign of px, giving the derivative of ±dx with respect to dx; px = 0
            // counts as positive.
            if( px < 0.0f) {
                signdx = -1.0f;
            } else {
                signdx = 1.0f;
            }

            // nenner is twice the third homogeneous coordinate fun_f computes for the same corner.
            // It is zero when the corner projects to infinity, and that corner's entries then
            // become infinite or NaN.
            float nenner = 2.0f*tz - px*sb + sg*(py*cb);
            float nenner2 = (float) Math.pow( nenner, 2.0 );

            f_out[0 + 7*(0 + i*2)] = -(1.0f*( cg*(py*ca) + sa*(px*cb + sg*(py*sb)) )) / nenner;
            f_out[1 + 7*(0 + i*2)] = 1.0f*( ca*( px*(2.0f*px) + py*py
                    - py*py*(float) Math.cos(2.0f*gamma) - sb*(tz*(4.0f*px))
                    + sg*(cb*(tz*(4.0f*py))) )
                    + 2.0f*(2.0f*tx - sa*(py*cg))*(px*cb + sg*(py*sb)) )
                    / (2.0f*nenner2);
            f_out[2 + 7*(0 + i*2)] = 1.0f*py*( cb*(cg*(-2.0f*tx) + py*sa)
                    - ca*cg*(px - sb*(2.0f*tz)) + sg*(sa*(2.0f*tz - px*sb)) )
                    / nenner2;
            // At getPapierFormat's start values (angles 0, tz = 1) nenner = 2, so this tx entry is
            // 2/2 = 1, matching x = (±dx/2 + tx)/tz. The ty entry of an x row is always zero
            // because x never depends on ty.
            f_out[3 + 7*(0 + i*2)] = 2.0f / nenner;
            f_out[4 + 7*(0 + i*2)] = 0.0f;
            f_out[5 + 7*(0 + i*2)] = -(2.0f*(2.0f*tx - sa*(py*cg) + ca*(px*cb + sg*(py*sb)))) / nenner2;
            // At those start values this entry is signdx·2/4 = ±0.5, the change of ±dx/2 per unit
            // of dx.
            f_out[6 + 7*(0 + i*2)] = signdx
                    * (1.0f*(sb*(2.0f*tx - sa*(py*cg)) + ca*(cb*(2.0f*tz) + py*sg)))
                    / nenner2;

            // Rows 2i+1 repeat the pattern for y: column 4 (ty) gets 2/nenner and column 3 (tx) is
            // zero.
            f_out[0 + 7*(1 + i*2)] = 1.0f*( sa*(cg*-py) + ca*(px*cb + sg*(py*sb)) ) / nenner;
            f_out[1 + 7*(1 + i*2)] = 1.0f*( sa*( px*(2.0f*px) + py*py
                    - py*py*(float) Math.cos(2.0f*gamma) - sb*(tz*(4.0f*px)) ) + 2.0f*cb*( ty
                    *(2.0f*px) + cg*(ca*(px*py)) + sg*(sa*(tz*(2.0f*py)))
                    + py*sb*( sg*(4.0f*ty) + py*ca*(float) Math.sin(2.0f*gamma) ) ) )
                    / (2.0f*nenner2);
            f_out[2 + 7*(1 + i*2)] = -(1.0f*py*( cg*(cb*(2.0f*ty) + sa*(px - sb*(2.0f*tz)))
                    + ca*(py*cb + sg*(2.0f*tz - px*sb)) ))
                    / nenner2;
            f_out[3 + 7*(1 + i*2)] = 0.0f;
            f_out[4 + 7*(1 + i*2)] = 2.0f / nenner;
            f_out[5 + 7*(1 + i*2)] = -(2.0f
                    * (2.0f*ty + cg*(py*ca) + sa*(px*cb) + sg*(sb*(py*sa))))
                    / nenner2;
            f_out[6 + 7*(1 + i*2)] = signdx
                    * (1.0f*(sa*(cb*(2.0f*tz)) + sb*(2.0f*ty + cg*(py*ca)) + sg*(py*sa)))
                    / nenner2;
        }
        return( f_out );
    }

    // ******************************************************************************
    // ******************************************************************************

    static public float[] getStreifenInfo ( float[] d, int n ) {

        // For each of n lines in d, clips the line to the box |x| <= 0.375, |y| <= 0.5. Returns
        // six floats per line for a strip along the clipped segment: the full segment vector, a
        // perpendicular of length 0.05, and the segment midpoint.
        float[] StreifenInfo_out = null;
        float[] ref = new float[12];

        // Bildränder als Geraden
        ref[0] = 1.0f;     ref[1] = 0.0f;     ref[2]  = 0.75f/2.0f;
        // Each ref triple r satisfies r·(x, y, 1) >= 0 on the inner side of one border: in order x
        // >= -0.375, x <= 0.375, y >= -0.5 and y <= 0.5.
        ref[3] = -1.0f;    ref[4] = 0.0f;     ref[5]  = 0.75f/2.0f;
        ref[6] = 0.0f;     ref[7] = 1.0f;     ref[8]  = 1.0f/2.0f;
        ref[9]  = 0.0f;    ref[10] = -1.0f;   ref[11] = 1.0f/2.0f;

        LSVec2 limesP1;
        LSVec2 limesP2;

        StreifenInfo_out = new float[6 * n];

        for( int i=0; i<n; i++) {
            float gx = d[0 + i*3];
            float gy = d[1 + i*3];
            float gz = d[2 + i*3];

            // With unit normal (gx, gy) and third component gz, the point -gz·(gx, gy) is the foot
            // of the perpendicular from the origin, and (-gy, gx) runs along the line.
            LSVec2 fusspunkt = new LSVec2( gx*(-gz), gy*(-gz) );
            LSVec2 richtung = new LSVec2( -gy, gx );

            // The start points lie one unit either side of the foot point, beyond the box's
            // half-diagonal of 0.625, so both ends of a line crossing the box are outside it
            // before clipping.
            limesP1 = LSVec2.getSum( fusspunkt, richtung );
            limesP2 = LSVec2.getDiff( fusspunkt, richtung );

            LSVec3 gerade = new LSVec3( gx, gy, gz );

            // Endpunkte der Geraden auf das Bild beschneiden
            for( int u=0; u<4; u++) {
                LSVec3 rand = new LSVec3( ref[0 + u*3], ref[1 + u*3], ref[2 + u*3] );

                LSVec3 p1 = LSVec3.getvec3ByVec2( limesP1 );
                // An end on the outer side of the current border is replaced by the line's
                // intersection with that border, found as the cross product of the two lines.
                if ( LSVec3.dotProduct( p1, rand ) < 0.0f ) {
                    p1 = LSVec3.crossProduct( gerade, rand );
                }
                limesP1 = LSVec2.getvec2ByVec3Hom( p1 );

                LSVec3 p2 = LSVec3.getvec3ByVec2( limesP2 );
                if ( LSVec3.dotProduct( p2, rand ) < 0.0f ) {
                    p2 = LSVec3.crossProduct( gerade, rand );
                }
                limesP2 = LSVec2.getvec2ByVec3Hom( p2 );
            }

            // mitte is the segment midpoint and achse the full vector from limesP1 to limesP2
            // (twice the half-vector), so mitte ± achse/2 gives back the two ends.
            LSVec2 mitte = LSVec2.getSum( limesP1, limesP2 );
            mitte.multWithScalar( 0.5f );
            LSVec2 achse = LSVec2.getDiff( limesP2, mitte );
            achse.multWithScalar( 2.0f );
            LSVec2 senkrecht = achse.getVecPerp();
            senkrecht.normalize();
            // The perpendicular is scaled to half of 0.1, so mitte ± senkrecht spans a strip 0.1
            // wide.
            senkrecht.multWithScalar( 0.1f/2.0f );

            // Vektoren als Spalten
            StreifenInfo_out[0 + i*6] = achse.x;
            // The values are the columns of the affine map (u, v) -> mitte + u·achse +
            // v·senkrecht, which getGeradenFitRANSAC rebuilds in this order.
            StreifenInfo_out[1 + i*6] = achse.y;
            StreifenInfo_out[2 + i*6] = senkrecht.x;
            StreifenInfo_out[3 + i*6] = senkrecht.y;
            StreifenInfo_out[4 + i*6] = mitte.x;
            StreifenInfo_out[5 + i*6] = mitte.y;
        }
        return StreifenInfo_out;
    }

    // ******************************************************************************
    // ******************************************************************************

    static public float[] getGeradenFitRANSAC ( float[] kInRoh, int Width, int Height, float[] laser4ein, int nWinkel, int[] nGeraden_out ) {

        // For each input line, samples a 27 x 64 strip around it from kInRoh and finds in each of
        // the 64 rows the strongest local derivative maximum above 0.1 across the strip. It fits a
        // line to those points with RANSAC and maps that line back to the normalized frame. Lines
        // are returned sorted by normal angle with their count in nGeraden_out[0]; strips with too
        // few points or no consensus add nothing.
        final int kBerLX = 27;
        final int kBerLY = 64;
        final float kThresKanten = 0.1f;

        // laser4ein holds nWinkel line triples, such as getRadonMinima returns.
        float[] streifenInfo = getStreifenInfo( laser4ein, nWinkel );
        float ratio = 1.0f * Width / (1.0f * Height);
        float[] geraden = new float[3 * nWinkel];
        int nGeraden = 0;

        for( int u=0; u<nWinkel; u++ ) {

            LSVec2 achse = new LSVec2( streifenInfo[0 + u*6], streifenInfo[1 + u*6] );
            LSVec2 senkrecht = new LSVec2( streifenInfo[2 + u*6], streifenInfo[3 + u*6] );
            LSVec2 mitte = new LSVec2( streifenInfo[4 + u*6], streifenInfo[5 + u*6] );

            // streifenTrafo maps strip coordinates into the normalized frame. hilfsMat applies
            // pixNachStreifen, streifenTrafo and getmat3x3BildNachPix in that order, taking strip
            // pixel (x, y) straight to an image position.
            LSMat3 streifenTrafo = new LSMat3( achse.x, senkrecht.x, mitte.x, achse.y, senkrecht.y, mitte.y, 0.0f, 0.0f, 1.0f );
            LSMat3 pixNachStreifen = LSMat3.getmat3x3PixNachBild( kBerLX, kBerLY, 1.0f, 1.0f );
            LSMat3 hilfsMat = LSMat3.getMatMatProduct( LSMat3.getmat3x3BildNachPix( Height, Width, ratio, 1.0f ),
                    LSMat3.getMatMatProduct( streifenTrafo, pixNachStreifen ) );
            // hilfsMatInv leaves out the image-pixel step, so it maps normalized-frame points to
            // strip pixels; it carries the fitted strip line back.
            LSMat3 hilfsMatInv = LSMat3.getInvOfMat( LSMat3.getMatMatProduct( streifenTrafo, pixNachStreifen ) );

            // Streifen um die Gerade bilinear aus dem Bild abtasten
            float[] streifenBild = new float[kBerLX * kBerLY];
            for ( int x = 0; x < kBerLX; x++ ) {
                for ( int y = 0; y < kBerLY; y++ ) {
                    LSVec2 pos = new LSVec2( x, y );
                    // After the transform pos.x serves as the image row and pos.y as the column,
                    // matching the index col + row*Width below.
                    pos.assignAffineMat3TimesSelf( hilfsMat );
                    int x0 = (int) Math.floor( pos.x );
                    int y0 = (int) Math.floor( pos.y );
                    int x1 = x0 + 1;
                    int y1 = y0 + 1;
                    float fx = pos.x - x0;
                    float fy = pos.y - y0;
                    // Clamping the four sample indices makes positions outside the image reuse the
                    // nearest edge pixel instead of reading out of bounds.
                    int cx0 = Math.min( Math.max( x0, 0 ), Height - 1 );
                    int cy0 = Math.min( Math.max( y0, 0 ), Width - 1 );
                    int cx1 = Math.min( Math.max( x1, 0 ), Height - 1 );
                    int cy1 = Math.min( Math.max( y1, 0 ), Width - 1 );
                    // The bilinear weights sum to 1. Samples are stored column by column at y +
                    // x*kBerLY, the layout getStreifenAbl expects.
                    streifenBild[y + x*kBerLY] = kInRoh[cy0 + cx0*Width] * ((1.0f - fx) * (1.0f - fy))
                            + kInRoh[cy0 + cx1*Width] * (fx * (1.0f - fy)) + kInRoh[cy1 + cx1*Width] * (fx * fy)
                            + kInRoh[cy1 + cx0*Width] * (fy * (1.0f - fx));
                }
            }

            // je Zeile das stärkste Kantenmaximum suchen
            float[] streifenAbl = getStreifenAbl( streifenBild, kBerLX, kBerLY );
            // peaks holds at most one (x, y) pair per strip row, so every y is distinct and the
            // two-point slope below never divides by zero.
            float[] peaks = new float[2 * kBerLY];
            int ZahlPeaks = 0;
            for ( int y = 0; y < kBerLY; y++ ) {
                float maxAbl = Float.NEGATIVE_INFINITY;
                float peakPos = -1.0f;
                // x runs from 1 to kBerLX-3, so both neighbours read by the test exist.
                for ( int x = 1; x < kBerLX - 2; x++ ) {
                    float abl = streifenAbl[y + x*kBerLY];
                    if ( abl > maxAbl && abl > kThresKanten ) {
                        float ablLinks = streifenAbl[y + kBerLY*(x - 1)];
                        float ablRechts = streifenAbl[y + kBerLY*(x + 1)];
                        if ( ablLinks <= abl && ablRechts <= abl ) {
                            // Subpixel-Lage des Maximums per Parabel
                            float korr = -(0.5f*ablRechts - 0.5f*ablLinks) / (2.0f*(0.5f*ablRechts - 1.0f*abl + 0.5f*ablLinks));
                            // korr is the vertex of the parabola through the left, centre and
                            // right values, -(R - L)/(2(R - 2C + L)). With L = 0.2, C = 0.5 and R
                            // = 0.4 it is -0.2/(-0.8) = 0.25, putting the peak at x + 0.25.
                            maxAbl = abl;
                            peakPos = korr + x;
                        }
                    }
                }
                // peakPos stays -1 when no column is a local maximum above kThresKanten, and the
                // row then contributes nothing.
                if ( peakPos > -1.0f ) {
                    peaks[0 + ZahlPeaks*2] = peakPos;
                    peaks[1 + ZahlPeaks*2] = y;
                    ZahlPeaks++;
                }
            }

            // Requiring at least three peaks guarantees two distinct sample indices plus at least
            // one point to test.
            if ( ZahlPeaks > 2 ) {
                int n = ZahlPeaks;
                // kJitter = 0.125·27 = 3.375 strip pixels is the inlier band across the strip.
                float kJitter = 0.125f * kBerLX;
                // minInlier includes the two sample points; with 64 peaks it is round(41.6) = 42.
                float minInlier = Math.round( 0.65f * n );
                LSVec2 bestLoesung = new LSVec2( 0.0f, 0.0f );
                float bestFehler = Float.POSITIVE_INFINITY;
                int[] bestInlier = new int[n];
                int gefunden = 0;

                for ( int it = 0; it < kRANsteps; it++ ) {
                    int[] perm = getRandomPerm( n );
                    int idx1 = perm[0];
                    int idx2 = perm[1];
                    float x1 = peaks[0 + idx1*2];
                    float y1 = peaks[1 + idx1*2];
                    float x2 = peaks[0 + idx2*2];
                    float y2 = peaks[1 + idx2*2];
                    // Gerade x = achsAbschnitt + steigung * y durch zwei zufällige Peaks
                    float steigung = (x1 - x2) / (y1 - y2);
                    // The model x = achsAbschnitt + steigung·y passes through both samples: at y =
                    // y1 it gives (-x1·y2 + x2·y1 + x1·y1 - x2·y1)/(y1 - y2) = x1.
                    float achsAbschnitt = (y2 * -x1 + x2 * y1) / (y1 - y2);

                    int[] inlier = new int[n];
                    inlier[0] = idx1;
                    inlier[1] = idx2;
                    int nInliers = 2;
                    // The remaining points are tested in permuted order; each index appears once
                    // in perm, so no point is counted twice.
                    for ( int k = 2; k < n; k++ ) {
                        int idx = perm[k];
                        if ( Math.abs( achsAbschnitt + steigung * peaks[1 + idx*2] - peaks[0 + idx*2] ) < kJitter ) {
                            inlier[nInliers] = idx;
                            nInliers++;
                        }
                    }

                    if ( nInliers >= minInlier ) {
                        // Ausgleichsgerade über alle Inlier
                        LSMat2 ata = new LSMat2( 0.0f, 0.0f, 0.0f, 0.0f );
                        LSVec2 atb = new LSVec2( 0.0f, 0.0f );
                        for ( int k = 0; k < nInliers; k++ ) {
                            int idx = inlier[k];
                            float px = peaks[0 + idx*2];
                            float py = peaks[1 + idx*2];
                            // These sums are the normal equations of the least-squares line x =
                            // m·y + c over the inliers: [Σy², Σy; Σy, n]·(m, c) = (Σxy, Σx). The
                            // result is read below as (m, c).
                            ata.m11 += py * py;
                            ata.m12 += py;
                            ata.m21 += py;
                            ata.m22 += 1.0f;
                            atb.x += py * px;
                            atb.y += px;
                        }
                        LSVec2 loesung = LSVec2.getVecLoesung( ata, atb );
                        float fehler = 0.0f;
                        for ( int k = 0; k < nInliers; k++ ) {
                            int idx = inlier[k];
                            // The score is the summed absolute residual of the inliers against the
                            // two-point sample line. Only a strictly lower score replaces the
                            // stored fit, so among equal scores the first draw is kept.
                            fehler += Math.abs( achsAbschnitt + steigung * peaks[1 + idx*2] - peaks[0 + idx*2] );
                        }
                        if ( fehler < bestFehler ) {
                            bestFehler = fehler;
                            bestLoesung = loesung;
                            for ( int k = 0; k < nInliers; k++ ) {
                                bestInlier[k] = inlier[k];
                            }
                            gefunden = 1;
                        }
                    }
                }

                if ( gefunden == 1 ) {
                    // Gerade aus Streifenkoordinaten zurück ins Bild
                    LSMat2 invLinear = new LSMat2( hilfsMatInv.m11, hilfsMatInv.m12, hilfsMatInv.m21, hilfsMatInv.m22 );
                    LSVec2 invTrans = new LSVec2( hilfsMatInv.m13, hilfsMatInv.m23 );
                    LSVec2 normale = new LSVec2( 1.0f, -bestLoesung.x );
                    float abstand = bestLoesung.y;
                    LSVec2 normaleBild = LSVec2.getMat2TimesVec( invLinear.getTranspose(), normale );
                    float abstandBild = abstand - (normale.x * invTrans.x + normale.y * invTrans.y);
                    float norm = normaleBild.getNorm();
                    normaleBild.multWithScalar( 1.0f / norm );
                    // Dividing both sides by |normaleBild| gives a unit normal and rho, the signed
                    // distance of the line from the origin.
                    float rho = abstandBild / norm;
                    float gx = normaleBild.x;
                    float gy = normaleBild.y;
                    float gz = -rho;
                    // The triple is negated when needed so its third component is at most zero,
                    // the convention getRadonMinima and getGeradenKombi share.
                    if ( -rho > 0.0f ) {
                        gx = -gx;
                        gy = -gy;
                        gz = -gz;
                    }
                    geraden[0 + nGeraden*3] = gx;
                    geraden[1 + nGeraden*3] = gy;
                    geraden[2 + nGeraden*3] = gz;
                    nGeraden++;
                }
            }
        }

        // nach Winkel sortieren
        float[] winkel = new float[nGeraden * 2];
        // Each normal angle from atan2 lies in (-π, π]. Its index is stored beside it as a float
        // so the pairs move together while sorting.
        for ( int k = 0; k < nGeraden; k++ ) {
            winkel[0 + k*2] = (float) Math.atan2( geraden[1 + k*3], geraden[0 + k*3] );
            winkel[1 + k*2] = k;
        }
        // nGeraden passes of adjacent swaps on strictly greater angles sort ascending and keep
        // equal angles in input order.
        for ( int k = 0; k < nGeraden; k++ ) {
            for ( int l = 0; l < nGeraden - 1; l++ ) {
                if ( winkel[0 + l*2] > winkel[0 + 2*(l + 1)] ) {
                    float w = winkel[0 + l*2];
                    float idx = winkel[1 + l*2];
                    winkel[0 + l*2] = winkel[0 + 2*(l + 1)];
                    winkel[1 + l*2] = winkel[1 + 2*(l + 1)];
                    winkel[0 + 2*(l + 1)] = w;
                    winkel[1 + 2*(l + 1)] = idx;
                }
            }
        }

        float[] geraden_out = new float[nGeraden * 3];
        for ( int k = 0; k < nGeraden; k++ ) {
            // Indices this small are exact in float, so rounding recovers the original index.
            int idx = Math.round( winkel[1 + k*2] );
            geraden_out[0 + k*3] = geraden[0 + idx*3];
            geraden_out[1 + k*3] = geraden[1 + idx*3];
            geraden_out[2 + k*3] = geraden[2 + idx*3];
        }
        nGeraden_out[0] = nGeraden;
        return geraden_out;
    }

    // ******************************************************************************
    // ******************************************************************************

    static public LSVec2 getPapierFormat ( float[] ecken ) {

        // Fits a rectangle of size np[6] x np[7], rotated by three angles and shifted, so that its
        // fun_f projection matches the four corners in ecken; only x and y of each triple are
        // read. Returns the rectangle's extent with the rotation removed, whose x/y ratio is the
        // fitted dx/dy.
        float[] vec = new float[8];
        float[] fehler = new float[8];

        for( int i =0; i<4; i++) {
            // vec holds the target coordinates x0, y0, ..., x3, y3 in the order fun_f returns
            // them.
            vec[0 + 2*i] = ecken[0 + 3*i];
            vec[1 + 2*i] = ecken[1 + 3*i];
        }

        // Startwerte: Winkel, Translation, halbe Seitenlängen
        float[] np = { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f };

        // Gauss-Newton-Iteration
        int n = 0;
        float summe;
        // At least one step runs because error starts at 1. Iteration stops once the update's
        // length falls to 1e-7 or after 40 steps, whichever comes first.
        for ( float error = 1.0f; error > 1e-07f && n < 40; error = (float) Math.sqrt( summe ) ) {
            n++;
            float[] newtfx = fun_f( np );
            for ( int i = 0; i < 8; i++ ) {
                fehler[i] = newtfx[i] - vec[i];
            }
            float[] MatA = jacobi_f( np );
            // Each step solves (AᵀA)·s = Aᵀ·fehler with A from jacobi_f and subtracts s, the
            // Gauss-Newton update for reducing |fun_f(np) - vec|².
            float[] schritt = getVecBySolvingMatA( getATA( MatA, 8, 7 ), getMatTVecProductMN( MatA, fehler, 8, 7 ), 7 );
            // Only np[0..6] change. np[7] stays at its start value 1, which fixes the scale and
            // leaves np[6] as the fitted width-to-height ratio.
            for ( int i = 0; i < 7; i++ ) {
                np[i] -= schritt[i];
            }
            summe = 0.0f;
            for ( int i = 0; i < 7; i++ ) {
                summe += schritt[i] * schritt[i];
            }
        }

        // Format ohne Drehung auswerten
        np[0] = 0.0f;
        // With all angles zero the pose's third row is (0, 0, tz), so every corner shares one
        // homogeneous divisor. Corner 2 minus corner 0 (entries 4,5 minus 0,1) is then (dx, dy)
        // scaled by that divisor, with ratio np[6]/np[7].
        np[1] = 0.0f;
        np[2] = 0.0f;
        float[] ausgerichtet = fun_f( np );
        LSVec2 h1 = new LSVec2();
        h1.x = ausgerichtet[4] - ausgerichtet[0];
        h1.y = ausgerichtet[5] - ausgerichtet[1];

        // A NaN, infinite or non-positive extent falls back to measuring the quadrilateral
        // directly.
        if ( Float.isNaN( h1.x ) || Float.isNaN( h1.y ) || Float.isInfinite( Math.abs( h1.x ) )
                || Float.isInfinite( Math.abs( h1.y ) ) || h1.x <= 0.0f || h1.y <= 0.0f ) {
            // Ersatz: mittlere Seitenlängen des Vierecks
            LSVec2 p1 = new LSVec2( ecken[0], ecken[1] );
            LSVec2 p2 = new LSVec2( ecken[3], ecken[4] );
            LSVec2 p3 = new LSVec2( ecken[6], ecken[7] );
            LSVec2 p4 = new LSVec2( ecken[9], ecken[10] );
            // ecken has a stride of 3, so corners start at 0, 3, 6 and 9. x averages sides 0-1 and
            // 2-3 and y averages sides 0-3 and 1-2; for an axis-aligned 0.6 x 0.8 rectangle the
            // result is (0.6, 0.8).
            float dist12 = LSVec2.getDist( p1, p2 );
            float dist34 = LSVec2.getDist( p3, p4 );
            float dist14 = LSVec2.getDist( p1, p4 );
            float dist23 = LSVec2.getDist( p2, p3 );
            h1.x = 0.5f * (dist12 + dist34);
            h1.y = 0.5f * (dist14 + dist23);
        }
        return h1;
    }

    // ******************************************************************************
    // ******************************************************************************

    static public float[] getRadonImage ( float[] kOrigImage, int AnzXPixel, int AnzYPixel, int DimtaginGrad, int korrFakt ) {

        // Sums kOrigImage along rotated sampling lines for DimtaginGrad angles, with bilinear
        // interpolation and edge clamping. Column j, row XPixel holds the sum at angle π/2 +
        // 2πj/DimtaginGrad, stored at j + XPixel*DimtaginGrad, the layout getRadonMinima and
        // getDRadonDRho read.
        float breite = AnzXPixel;
        float hoehe = AnzYPixel;
        LSMat3 pixNachBild = LSMat3.getmat3x3PixNachBild( AnzYPixel, AnzXPixel, breite, hoehe );
        LSMat3 bildNachPix = LSMat3.getmat3x3BildNachPix( AnzYPixel, AnzXPixel, breite, hoehe );

        float[] radonImage = new float[DimtaginGrad * AnzYPixel];

        // nur die halbe Winkelrunde rechnen, der Rest ist gespiegelt
        for( int j=0; j<DimtaginGrad/2; j++) {
            // The angle step is 2π/DimtaginGrad starting at π/2; with 180 columns, j = 45 lies at
            // π.
            LSMat3 drehung = LSMat3.getmat3x3ByAngle( (float) (Math.PI / 2.0 + 2.0 * Math.PI * j / (1.0 * DimtaginGrad)) );
            // The first two rows, translation included, are scaled by kRadonScaleFaktorRe before
            // the positions are turned back into pixels; getRadonMinima scales rho by the same
            // constant.
            drehung.m11 = kRadonScaleFaktorRe * drehung.m11;
            drehung.m12 = kRadonScaleFaktorRe * drehung.m12;
            drehung.m13 = kRadonScaleFaktorRe * drehung.m13;
            drehung.m21 = kRadonScaleFaktorRe * drehung.m21;
            drehung.m22 = kRadonScaleFaktorRe * drehung.m22;
            drehung.m23 = kRadonScaleFaktorRe * drehung.m23;
            // The product applies pixNachBild first, then the scaled rotation, then bildNachPix,
            // so each (XPixel, YPixel) pair becomes a source pixel position.
            LSMat3 myTrafo = LSMat3.getMatMatProduct( bildNachPix, LSMat3.getMatMatProduct( drehung, pixNachBild ) );

            // The outer loop covers AnzYPixel and the inner AnzXPixel. pos.x is clamped as a row
            // and pos.y as a column, so summing over YPixel integrates along one rotated line.
            for( int XPixel = 0; XPixel < AnzYPixel; XPixel++) {
                float summe = 0.0f;
                for( int YPixel = 0; YPixel < AnzXPixel; YPixel++) {
                    LSVec2 pos = new LSVec2( XPixel, YPixel );
                    pos.assignAffineMat3TimesSelf( myTrafo );
                    int x0 = (int) Math.floor( pos.x );
                    int y0 = (int) Math.floor( pos.y );
                    int x1 = x0 + 1;
                    int y1 = y0 + 1;
                    float fx = pos.x - x0;
                    float fy = pos.y - y0;
                    int cx0 = Math.min( Math.max( x0, 0 ), AnzYPixel - 1 );
                    int cy0 = Math.min( Math.max( y0, 0 ), AnzXPixel - 1 );
                    int cx1 = Math.min( Math.max( x1, 0 ), AnzYPixel - 1 );
                    int cy1 = Math.min( Math.max( y1, 0 ), AnzXPixel - 1 );
                    float w00, w10, w11, w01;
                    // korrFakt 1 uses values as they are; any other value clips negatives to 0
                    // before interpolating, so negative regions add nothing to a sum.
                    if ( korrFakt == 1 ) {
                        w00 = kOrigImage[cy0 + cx0*AnzXPixel];
                        w10 = kOrigImage[cy0 + cx1*AnzXPixel];
                        w11 = kOrigImage[cy1 + cx1*AnzXPixel];
                        w01 = kOrigImage[cy1 + cx0*AnzXPixel];
                    } else {
                        // negative Werte abschneiden
                        w00 = Math.max( kOrigImage[cy0 + cx0*AnzXPixel], 0.0f );
                        w10 = Math.max( kOrigImage[cy0 + cx1*AnzXPixel], 0.0f );
                        w11 = Math.max( kOrigImage[cy1 + cx1*AnzXPixel], 0.0f );
                        w01 = Math.max( kOrigImage[cy1 + cx0*AnzXPixel], 0.0f );
                    }
                    summe += w00 * ((1.0f - fx) * (1.0f - fy)) + w10 * (fx * (1.0f - fy)) + w11 * (fx * fy)
                            + w01 * (fy * (1.0f - fx));
                }
                radonImage[j + XPixel*DimtaginGrad] = summe;
            }
        }

        // The second half of the columns is filled by copying: column j takes column j -
        // DimtaginGrad/2 with the rows reversed. With DimtaginGrad = 180 and AnzYPixel = 200,
        // entry (column 100, row 10) copies (column 10, row 189).
        for ( int j = DimtaginGrad/2; j < DimtaginGrad; j++ ) {
            for ( int i = 0; i < AnzYPixel; i++ ) {
                radonImage[j + i*DimtaginGrad] = radonImage[j + DimtaginGrad*(AnzYPixel - 1 - i) - DimtaginGrad/2];
            }
        }

        return radonImage;
    }

    // ******************************************************************************
    // ******************************************************************************

    static public float[] getEckpunkte ( float[] linien ) {

        // Intersects each of four lines with the next (3 with 0) to get corners as (x, y, 1), then
        // rotates the list so the corner with the smallest x + y comes first while keeping the
        // cyclic order.
        float[] punkteVecs = new float[12];

        int numOfPoints = 4;

        // Schnittpunkte benachbarter Geraden als Ecken
        for ( int i=0; i<numOfPoints; i++ ) {
            int i1 = i+1;
            if ( i1 == numOfPoints ) { i1 = 0; }

            // The cross product of two line triples is their homogeneous intersection. Parallel
            // lines give a third component of 0, and the divisions then produce infinite or NaN
            // coordinates.
            LSVec3 product3D = LSVec3.crossProduct( new LSVec3( linien[0 + 3*i], linien[1 + 3*i], linien[2 + 3*i] ),
                    new LSVec3( linien[0 + 3*i1], linien[1 + 3*i1], linien[2 + 3*i1] ) );

            punkteVecs[0 + 3*i] = product3D.x / product3D.z;
            punkteVecs[1 + 3*i] = product3D.y / product3D.z;
            punkteVecs[2 + 3*i] = product3D.z / product3D.z;
        }

        // Ecke mit kleinster Summe x+y kommt zuerst
        int startIndex = -1;
        float minSumme = Float.POSITIVE_INFINITY;
        // Only a strictly smaller sum replaces the start, so ties keep the earlier corner.
        // Example: sums 0.3, -0.6, 0.1, 0.8 choose corner 1, giving the order 1, 2, 3, 0.
        for ( int i = 0; i < numOfPoints; i++ ) {
            LSVec3 ecke = new LSVec3( punkteVecs[0 + 3*i], punkteVecs[1 + 3*i], punkteVecs[2 + 3*i] );
            float summe = LSVec3.dotProduct( new LSVec3( 1.0f, 1.0f, 0.0f ), ecke );
            if ( summe < minSumme ) {
                minSumme = summe;
                startIndex = i;
            }
        }

        float[] EckenVorl = new float[3*4];
        for ( int i = 0; i < numOfPoints; i++ ) {
            int idx = i + startIndex;
            if ( idx >= 4 ) {
                idx -= 4;
            }
            EckenVorl[0 + 3*i] = punkteVecs[0 + 3*idx];
            EckenVorl[1 + 3*i] = punkteVecs[1 + 3*idx];
            EckenVorl[2 + 3*i] = punkteVecs[2 + 3*idx];
        }
        return EckenVorl;
    }

    // ******************************************************************************
    // ******************************************************************************

    static public float[] affineFloatsFromFloats ( float[] bild, float faktor, float offset, int AnzXPixel, int AnzYPixel ) {
        // Returns a new array holding offset + faktor·v for each of the AnzXPixel·AnzYPixel
        // values; bild is left unchanged.
        float[] bild_out = new float[AnzXPixel * AnzYPixel];
        for ( int j = 0; j < AnzYPixel; j++ ) {
            for ( int i = 0; i < AnzXPixel; i++ ) {
                bild_out[i + j*AnzXPixel] = offset + faktor * bild[i + j*AnzXPixel];
            }
        }
        return bild_out;
    }

    // ******************************************************************************
    // ******************************************************************************

    static public void affineFloatsFromFloatsInPlace ( float[] bild_out, float[] bild, float faktor, float offset, int AnzXPixel, int AnzYPixel ) {
        // Each element is read before its own slot is written and no other slot is touched, so
        // bild_out may be the same array as bild.
        for ( int j = 0; j < AnzYPixel; j++ ) {
            for ( int i = 0; i < AnzXPixel; i++ ) {
                bild_out[i + j*AnzXPixel] = offset + faktor * bild[i + j*AnzXPixel];
            }
        }
    }

    // ******************************************************************************
    // ******************************************************************************

    // Ecken eines gedrehten und verschobenen Rechtecks nach Projektion
    static public float[] fun_f ( float[] np ) {
        // np holds alpha, beta, gamma, tx, ty, tz, dx, dy. The output is x0, y0, ..., x3, y3 for
        // the rectangle corners (-dx/2, -dy/2), (dx/2, -dy/2), (dx/2, dy/2) and (-dx/2, dy/2), in
        // that order.
        float[] f_out = new float[8];
        float alpha = np[0];
        float beta  = np[1];
        float gamma = np[2];
        float tx    = np[3];
        float ty    = np[4];
        float tz    = np[5];
        float dx    = np[6];
        float dy    = np[7];
        float ca = (float) Math.cos(alpha);
        float cb = (float) Math.cos(beta);
        float cg = (float) Math.cos(gamma);
        float sa = (float) Math.sin(alpha);
        float sb = (float) Math.sin(beta);
        float sg = (float) Math.sin(gamma);

        // The first two columns of pose are those of the rotation Rz(alpha)·Ry(beta)·Rx(gamma) and
        // the third is (tx, ty, tz), so pose maps a plane point (x, y, 1) to homogeneous image
        // coordinates.
        LSMat3 pose = new LSMat3( ca*cb, sg*(ca*sb) - cg*sa, tx, cb*sa, ca*cg + sg*(sa*sb), ty,
                -sb, cb*sg, tz );
        // The left factor is the identity, so projektion equals pose.
        LSMat3 projektion = LSMat3.getMatMatProduct( new LSMat3( 1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f ),
                pose );

        LSVec2 ecke1 = LSVec2.getvec2ByVec3Hom( LSVec3.getMat3Vec3Product( projektion,
                new LSVec3( -dx/2.0f, -dy/2.0f, 1.0f ) ) );
        f_out[0] = ecke1.x;
        f_out[1] = ecke1.y;
        LSVec2 ecke2 = LSVec2.getvec2ByVec3Hom( LSVec3.getMat3Vec3Product( projektion,
                new LSVec3( dx/2.0f, -dy/2.0f, 1.0f ) ) );
        f_out[2] = ecke2.x;
        f_out[3] = ecke2.y;
        LSVec2 ecke3 = LSVec2.getvec2ByVec3Hom( LSVec3.getMat3Vec3Product( projektion,
                new LSVec3( dx/2.0f, dy/2.0f, 1.0f ) ) );
        f_out[4] = ecke3.x;
        f_out[5] = ecke3.y;
        LSVec2 ecke4 = LSVec2.getvec2ByVec3Hom( LSVec3.getMat3Vec3Product( projektion,
                new LSVec3( -dx/2.0f, dy/2.0f, 1.0f ) ) );
        f_out[6] = ecke4.x;
        f_out[7] = ecke4.y;
        return f_out;
    }

    // ******************************************************************************
    // ******************************************************************************

    // A^T * A für eine m x n Matrix
    static public float[] getATA ( float[] A, int m, int n ) {
        // A is m x n and row-major, element (k, j) at j + k·n. The result is the symmetric n x n
        // matrix AᵀA, also row-major, with entry (j, i) = Σk A(k, j)·A(k, i).
        float[] ata = new float[n * n];
        for ( int j = 0; j < n; j++ ) {
            for ( int i = 0; i < n; i++ ) {
                ata[i + j*n] = 0.0f;
                for ( int k = 0; k < m; k++ ) {
                    ata[i + j*n] = ata[i + j*n] + A[j + k*n] * A[i + k*n];
                }
            }
        }
        return ata;
    }

    // ******************************************************************************
    // ******************************************************************************

    // Ableitung in rho-Richtung, im Winkel zyklisch
    static public float[] getDRadonDRho ( float[] radonImg, int DimtaginGrad, int DimtaginRho ) {
        // Computes row j+1 minus row j-1, each smoothed across angle with weights 1/4, 1/2, 1/4.
        // At the first and last rho row the missing row is the row itself, so the difference there
        // spans one step instead of two.
        float[] abl = new float[DimtaginGrad * DimtaginRho];
        for ( int j = 0; j < DimtaginRho; j++ ) {
            for ( int i = 0; i < DimtaginGrad; i++ ) {
                int jOben = j - 1;
                if ( j == 0 ) {
                    jOben = 0;
                }
                int jUnten = j + 1;
                if ( j == DimtaginRho - 1 ) {
                    jUnten = DimtaginRho - 1;
                }
                int iLinks = i - 1;
                if ( i == 0 ) {
                    iLinks = DimtaginGrad - 1;
                }
                int iRechts = i + 1;
                if ( i == DimtaginGrad - 1 ) {
                    iRechts = 0;
                }
                // Constant rows give 0; rows rising by 1 per rho step give 2 in the interior and 1
                // in the first and last row.
                abl[i + j*DimtaginGrad] = 0.25f * radonImg[iLinks + jUnten*DimtaginGrad] + 0.5f * radonImg[i + jUnten*DimtaginGrad]
                        + 0.25f * radonImg[iRechts + jUnten*DimtaginGrad]
                        - (0.25f * radonImg[iLinks + jOben*DimtaginGrad] + 0.5f * radonImg[i + jOben*DimtaginGrad]
                        + 0.25f * radonImg[iRechts + jOben*DimtaginGrad]);
            }
        }
        return abl;
    }

    // ******************************************************************************
    // ******************************************************************************

    static public float[] getGoodRadonKombis ( float[] geraden, int nGeraden, float[] bild, int bildDimI, int bildDimJ, int[] nKombis_out ) {
        // Refines the candidate lines with getGeradenFitRANSAC, then tests every choice of four
        // refined lines as a document outline: corners inside the frame, a format from
        // getPapierFormat, side strips from getStreifenTrafoNeu and an edge fit per strip.
        // Accepted outlines are ranked by their weakest edge's inlier share and near duplicates
        // are dropped. Up to three are returned as 12 floats each, with the count in
        // nKombis_out[0].
        int[] nFitArr = {0};
        float[] geradenFit = getGeradenFitRANSAC( bild, bildDimI, bildDimJ, geraden, nGeraden, nFitArr );
        int nFit = nFitArr[0];

        // With fewer than four refined lines nothing can be combined, and the method returns null
        // with count 0.
        if ( nFit >= 4 ) {
            int[] nCombsArr = {0};
            // geradenFit is sorted by angle and each quartet lists indices in increasing order, so
            // the four lines of a quartet are in increasing angle and getEckpunkte intersects
            // lines neighbouring in angle.
            int[] combs = combntns( nFit, nCombsArr );
            int nCombs = nCombsArr[0];
            float[] guete = new float[nCombs];
            float[] kanten = new float[nCombs * 12];
            float[] formate = new float[nCombs * 2];
            int nGut = 0;

            // jede Kombination aus 4 Geraden als Dokumentrand prüfen
            for ( int k = 0; k < nCombs; k++ ) {
                float[] vierGeraden = new float[12];
                for ( int l = 0; l < 4; l++ ) {
                    int idx = combs[l + k*4];
                    vierGeraden[0 + l*3] = geradenFit[0 + idx*3];
                    vierGeraden[1 + l*3] = geradenFit[1 + idx*3];
                    vierGeraden[2 + l*3] = geradenFit[2 + idx*3];
                }
                float[] eckpunkte = getEckpunkte( vierGeraden );

                // alle Ecken müssen im Bild liegen
                int innen = 1;
                for ( int l = 0; l < 4; l++ ) {
                    LSVec3 ecke = new LSVec3( eckpunkte[0 + l*3], eckpunkte[1 + l*3], eckpunkte[2 + l*3] );
                    ecke.x /= ecke.z;
                    ecke.y /= ecke.z;
                    // A corner on or beyond |x| = 0.375 or |y| = 0.5 rejects the quartet.
                    if ( Math.abs( ecke.x ) >= 0.375 || Math.abs( ecke.y ) >= 0.5 ) {
                        innen = 0;
                    }
                }

                if ( innen == 1 ) {
                    // getPapierFormat returns the fitted width and height; their ratio sets the
                    // strip widths, and the pair itself is stored with the outline.
                    LSVec2 papierFormat = getPapierFormat( eckpunkte );
                    // Strip width 0.2 applies to sides 0 and 2; getStreifenTrafoNeu divides it by
                    // the width-to-height ratio for sides 1 and 3.
                    float[] streifenTrafo = getStreifenTrafoNeu( eckpunkte, papierFormat.x / papierFormat.y, 0.2f );
                    int[] nKanten = {0};
                    float[] anteil = {0.0f};
                    float[] kantenFit = getKantenFitNeuRANSAC( bild, bildDimI, bildDimJ, streifenTrafo, nKanten, anteil );
                    // A quartet is kept only when all four edges were fitted and even the weakest
                    // has more than 10% of the 64 strip rows as inliers, i.e. at least 7 rows.
                    if ( anteil[0] > 0.1f && nKanten[0] == 4 ) {
                        guete[nGut] = anteil[0];
                        formate[0 + nGut*2] = papierFormat.x;
                        formate[1 + nGut*2] = papierFormat.y;
                        for ( int l = 0; l < 12; l++ ) {
                            kanten[l + nGut*12] = kantenFit[l];
                        }
                        nGut++;
                    }
                }
            }

            // nach Güte absteigend sortieren
            float[] gueteSort = new float[nGut];
            float[] kantenSort = new float[nGut * 12];
            float[] formateSort = new float[nGut * 2];
            int[] reihenfolge = new int[nGut * 2];
            for ( int k = 0; k < nGut; k++ ) {
                // A share of 0.5 (32 rows) gets key -32, so ascending keys order the outlines by
                // descending share.
                reihenfolge[0 + k*2] = -Math.round( guete[k] * 64 );
                reihenfolge[1 + k*2] = k;
            }
            // Bubble sort on minus the weakest edge's inlier rows (guete of the 64 strip rows) that
            // swaps only on strictly greater keys, so ties keep the order in which quartets were
            // found.
            for ( int k = 0; k < nGut; k++ ) {
                for ( int l = 0; l < nGut - 1; l++ ) {
                    if ( reihenfolge[0 + l*2] > reihenfolge[0 + 2*(l + 1)] ) {
                        int wert = reihenfolge[0 + l*2];
                        int idx = reihenfolge[1 + l*2];
                        reihenfolge[0 + l*2] = reihenfolge[0 + 2*(l + 1)];
                        reihenfolge[1 + l*2] = reihenfolge[1 + 2*(l + 1)];
                        reihenfolge[0 + 2*(l + 1)] = wert;
                        reihenfolge[1 + 2*(l + 1)] = idx;
                    }
                }
            }
            for ( int k = 0; k < nGut; k++ ) {
                int idx = reihenfolge[1 + k*2];
                gueteSort[k] = guete[idx];
                formateSort[0 + k*2] = formate[0 + idx*2];
                formateSort[1 + k*2] = formate[1 + idx*2];
                for ( int l = 0; l < 12; l++ ) {
                    kantenSort[l + k*12] = kanten[l + idx*12];
                }
            }

            // fast gleiche Nachbarn verwerfen
            float[] gueteEindeutig = new float[nGut];
            float[] kantenEindeutig = new float[nGut * 12];
            float[] formateEindeutig = new float[nGut * 2];
            int nEindeutig = 0;
            for ( int k = 0; k < nGut; k++ ) {
                if ( k == 0 ) {
                    gueteEindeutig[nEindeutig] = gueteSort[k];
                    formateEindeutig[0 + nEindeutig*2] = formateSort[0 + k*2];
                    formateEindeutig[1 + nEindeutig*2] = formateSort[1 + k*2];
                    for ( int l = 0; l < 12; l++ ) {
                        kantenEindeutig[l + nEindeutig*12] = kantenSort[l + k*12];
                    }
                    nEindeutig++;
                } else {
                    // A sorted outline is compared only with the last one kept, and is dropped
                    // when the Euclidean distance between their 12 edge values is at most 0.01.
                    float abstand = 0.0f;
                    for ( int l = 0; l < 12; l++ ) {
                        abstand += Math.pow( kantenEindeutig[l + 12*(nEindeutig - 1)] - kantenSort[l + k*12], 2.0 );
                    }
                    if ( (float) Math.sqrt( abstand ) > 0.01 ) {
                        gueteEindeutig[nEindeutig] = gueteSort[k];
                        formateEindeutig[0 + nEindeutig*2] = formateSort[0 + k*2];
                        formateEindeutig[1 + nEindeutig*2] = formateSort[1 + k*2];
                        for ( int l = 0; l < 12; l++ ) {
                            kantenEindeutig[l + nEindeutig*12] = kantenSort[l + k*12];
                        }
                        nEindeutig++;
                    }
                }
            }

            float maxGuete = Float.NEGATIVE_INFINITY;
            for ( int k = 0; k < nEindeutig; k++ ) {
                float g = gueteEindeutig[k];
                if ( g > maxGuete ) {
                    maxGuete = g;
                }
            }
            if ( maxGuete == 0.0f ) {
                maxGuete = 1.0f;
            }

            // höchstens die drei besten mit ausreichender relativer Güte
            int nBest = 0;
            for ( int k = 0; k < nEindeutig; k++ ) {
                // At most the first three distinct outlines pass. The counting pass sizes the
                // arrays, and the filling pass must use the same test.
                if ( k < 3 && gueteEindeutig[k] / maxGuete >= 0.1f ) {
                    nBest++;
                }
            }
            float[] gueteBest = new float[nBest];
            float[] kantenBest = new float[nBest * 12];
            float[] formateBest = new float[nBest * 2];
            int nAusgabe = 0;
            for ( int k = 0; k < nEindeutig; k++ ) {
                if ( k < 3 && gueteEindeutig[k] / maxGuete >= 0.1f ) {
                    gueteBest[nAusgabe] = gueteEindeutig[k];
                    formateBest[0 + nAusgabe*2] = formateEindeutig[0 + k*2];
                    formateBest[1 + nAusgabe*2] = formateEindeutig[1 + k*2];
                    for ( int l = 0; l < 12; l++ ) {
                        kantenBest[l + nAusgabe*12] = kantenEindeutig[l + k*12];
                    }
                    nAusgabe++;
                }
            }
            // If quartets existed but none passed, an empty array comes back with count 0, unlike
            // the null returned below.
            nKombis_out[0] = nAusgabe;
            return kantenBest;
        }
        nKombis_out[0] = 0;
        return null;
    }

    // ******************************************************************************
    // ******************************************************************************

    static public float[] getKantenFitNeuRANSAC ( float[] kInRoh, int Width, int Height, float[] streifenTrafos, int[] nKanten_out, float[] minAnteil_out ) {

        // Works like getGeradenFitRANSAC on exactly four strips, each given as a projective map of
        // eight floats per side from getStreifenTrafoNeu, with a wider inlier band and a stricter
        // peak count on sides 0 and 2. Fitted edges are appended to kantenVecs in side order, so a
        // missing side shifts later ones down and leaves zeros at the end. nKanten_out[0] receives
        // the count and minAnteil_out[0] the smallest inlier share over the four sides.
        final int kBerLX = 27;
        final int kBerLY = 64;
        final float kThresKanten = 0.1f;

        float ratio = 1.0f * Width / (1.0f * Height);
        float[] kantenVecs = new float[12];
        int nKanten = 0;
        float[] anteile = new float[4];
        for ( int u = 0; u < 4; u++ ) {
            anteile[u] = 0.0f;
        }

        for ( int u = 0; u < 4; u++ ) {
            // Each side's eight floats are the matrix columns achse, senkrecht and mitte, followed
            // by the perspective row (m31, m32); m33 is taken as 1.
            LSVec2 achse = new LSVec2( streifenTrafos[0 + u*8], streifenTrafos[1 + u*8] );
            LSVec2 senkrecht = new LSVec2( streifenTrafos[2 + u*8], streifenTrafos[3 + u*8] );
            LSVec2 mitte = new LSVec2( streifenTrafos[4 + u*8], streifenTrafos[5 + u*8] );
            LSVec2 perspektive = new LSVec2( streifenTrafos[6 + u*8], streifenTrafos[7 + u*8] );

            LSMat3 streifenTrafo = new LSMat3( achse.x, senkrecht.x, mitte.x, achse.y, senkrecht.y, mitte.y,
                    perspektive.x, perspektive.y, 1.0f );
            LSMat3 pixNachStreifen = LSMat3.getmat3x3PixNachBild( kBerLX, kBerLY, 1.0f, 1.0f );
            LSMat3 hilfsMat = LSMat3.getMatMatProduct( LSMat3.getmat3x3BildNachPix( Height, Width, ratio, 1.0f ),
                    LSMat3.getMatMatProduct( streifenTrafo, pixNachStreifen ) );
            LSMat3 hilfsMatInv = LSMat3.getInvOfMat( LSMat3.getMatMatProduct( streifenTrafo, pixNachStreifen ) );

            // Streifen entlang der Kante bilinear aus dem Bild abtasten
            float[] streifenBild = new float[kBerLX * kBerLY];
            for ( int x = 0; x < kBerLX; x++ ) {
                for ( int y = 0; y < kBerLY; y++ ) {
                    // Unlike the affine strip in getGeradenFitRANSAC, each strip pixel goes
                    // through the full projective map and is divided by its third coordinate.
                    LSVec2 pos = LSVec2.getvec2ByVec3Hom( LSVec3.getMat3Vec3Product( hilfsMat,
                            new LSVec3( x, y, 1.0f ) ) );
                    int x0 = (int) Math.floor( pos.x );
                    int y0 = (int) Math.floor( pos.y );
                    int x1 = x0 + 1;
                    int y1 = y0 + 1;
                    float fx = pos.x - x0;
                    float fy = pos.y - y0;
                    int cx0 = Math.min( Math.max( x0, 0 ), Height - 1 );
                    int cy0 = Math.min( Math.max( y0, 0 ), Width - 1 );
                    int cx1 = Math.min( Math.max( x1, 0 ), Height - 1 );
                    int cy1 = Math.min( Math.max( y1, 0 ), Width - 1 );
                    streifenBild[y + x*kBerLY] = kInRoh[cy0 + cx0*Width] * ((1.0f - fx) * (1.0f - fy))
                            + kInRoh[cy0 + cx1*Width] * (fx * (1.0f - fy)) + kInRoh[cy1 + cx1*Width] * (fx * fy)
                            + kInRoh[cy1 + cx0*Width] * (fy * (1.0f - fx));
                }
            }

            float[] streifenAbl = getStreifenAbl( streifenBild, kBerLX, kBerLY );
            float[] peaks = new float[2 * kBerLY];
            int ZahlPeaks = 0;
            for ( int y = 0; y < kBerLY; y++ ) {
                float maxAbl = Float.NEGATIVE_INFINITY;
                float peakPos = -1.0f;
                for ( int x = 1; x < kBerLX - 2; x++ ) {
                    float abl = streifenAbl[y + x*kBerLY];
                    if ( abl > maxAbl && abl > kThresKanten ) {
                        float ablLinks = streifenAbl[y + kBerLY*(x - 1)];
                        float ablRechts = streifenAbl[y + kBerLY*(x + 1)];
                        if ( ablLinks <= abl && ablRechts <= abl ) {
                            // Subpixel-Lage des Maximums per Parabel
                            float korr = -(0.5f*ablRechts - 0.5f*ablLinks) / (2.0f*(0.5f*ablRechts - 1.0f*abl + 0.5f*ablLinks));
                            maxAbl = abl;
                            peakPos = korr + x;
                        }
                    }
                }
                if ( peakPos > -1.0f ) {
                    peaks[0 + ZahlPeaks*2] = peakPos;
                    peaks[1 + ZahlPeaks*2] = y;
                    ZahlPeaks++;
                }
            }

            // Kanten 0 und 2 brauchen mehr Peaks
            int genugPeaks;
            // Sides 0 and 2 need more than round(0.4·64) = 26 peaks, so at least 27 rows; sides 1
            // and 3 need only three.
            if ( u != 0 && u != 2 ) {
                if ( ZahlPeaks > 2 ) {
                    genugPeaks = 1;
                } else {
                    genugPeaks = 0;
                }
            } else if ( ZahlPeaks > Math.round( 0.4f * kBerLY ) ) {
                genugPeaks = 1;
            } else {
                genugPeaks = 0;
            }

            if ( genugPeaks == 1 ) {
                int n = ZahlPeaks;
                // kTol = 0.2·27 = 5.4 strip pixels; minInlier is round(0.65·n), e.g. 18 for n =
                // 27.
                float kTol = 0.2f * kBerLX;
                float minInlier = Math.round( 0.65 * n );
                LSVec2 bestLoesung = new LSVec2( 0.0f, 0.0f );
                float bestFehler = Float.POSITIVE_INFINITY;
                int[] bestInlier = new int[n];
                int bestAnzInlier = 0;
                int gefunden = 0;

                for ( int it = 0; it < kRANsteps; it++ ) {
                    int[] perm = getRandomPerm( n );
                    int idx1 = perm[0];
                    int idx2 = perm[1];
                    float x1 = peaks[0 + idx1*2];
                    float y1 = peaks[1 + idx1*2];
                    float x2 = peaks[0 + idx2*2];
                    float y2 = peaks[1 + idx2*2];
                    float steigung = (x1 - x2) / (y1 - y2);
                    float achsAbschnitt = (y2 * -x1 + x2 * y1) / (y1 - y2);

                    int[] inlier = new int[n];
                    inlier[0] = idx1;
                    inlier[1] = idx2;
                    int nInliers = 2;
                    for ( int k = 2; k < n; k++ ) {
                        int idx = perm[k];
                        if ( Math.abs( achsAbschnitt + steigung * peaks[1 + idx*2] - peaks[0 + idx*2] ) < kTol ) {
                            inlier[nInliers] = idx;
                            nInliers++;
                        }
                    }

                    if ( nInliers >= minInlier ) {
                        LSMat2 ata = new LSMat2( 0.0f, 0.0f, 0.0f, 0.0f );
                        LSVec2 atb = new LSVec2( 0.0f, 0.0f );
                        for ( int k = 0; k < nInliers; k++ ) {
                            int idx = inlier[k];
                            float px = peaks[0 + idx*2];
                            float py = peaks[1 + idx*2];
                            ata.m11 += py * py;
                            ata.m12 += py;
                            ata.m21 += py;
                            ata.m22 += 1.0f;
                            atb.x += py * px;
                            atb.y += px;
                        }
                        LSVec2 loesung = LSVec2.getVecLoesung( ata, atb );
                        float fehler = 0.0f;
                        for ( int k = 0; k < nInliers; k++ ) {
                            int idx = inlier[k];
                            fehler += Math.abs( achsAbschnitt + steigung * peaks[1 + idx*2] - peaks[0 + idx*2] );
                        }
                        if ( fehler < bestFehler ) {
                            bestFehler = fehler;
                            bestLoesung = loesung;
                            for ( int k = 0; k < nInliers; k++ ) {
                                bestInlier[k] = inlier[k];
                            }
                            // bestAnzInlier belongs to the lowest-error sample, not necessarily
                            // the largest consensus, and becomes the side's share of the 64 rows.
                            bestAnzInlier = nInliers;
                            gefunden = 1;
                        }
                    }
                }

                if ( gefunden == 1 ) {
                    // Gerade aus Streifenkoordinaten zurück ins Bild, mit perspektivischem Anteil
                    LSMat2 invLinear = new LSMat2( hilfsMatInv.m11, hilfsMatInv.m12, hilfsMatInv.m21, hilfsMatInv.m22 );
                    LSVec2 invTrans = new LSVec2( hilfsMatInv.m13, hilfsMatInv.m23 );
                    LSVec2 normale = new LSVec2( 1.0f, -bestLoesung.x );
                    LSVec2 invPerspektive = new LSVec2( hilfsMatInv.m31, hilfsMatInv.m32 );
                    float abstand = bestLoesung.y;
                    // With the inverse's perspective row taken into account, the normal becomes
                    // Lᵀ·n - c·(m31, m32); the offset stays c - n·t as in the affine case.
                    LSVec2 normaleBild = LSVec2.getDiff( LSVec2.getMat2Vec2Product( invLinear.getTranspose(), normale ),
                            invPerspektive.getVecTimes( abstand ) );
                    float abstandBild = abstand - (normale.x * invTrans.x + normale.y * invTrans.y);
                    float norm = normaleBild.getNorm();
                    LSVec2 einheitsNormale = normaleBild.getVecTimes( 1.0f / norm );
                    float rho = abstandBild / norm;
                    float gx = einheitsNormale.x;
                    float gy = einheitsNormale.y;
                    float gz = -rho;
                    if ( -rho > 0.0f ) {
                        gx = -gx;
                        gy = -gy;
                        gz = -gz;
                    }
                    kantenVecs[0 + nKanten*3] = gx;
                    kantenVecs[1 + nKanten*3] = gy;
                    kantenVecs[2 + nKanten*3] = gz;
                    nKanten++;
                    // Example: 48 inliers give a share of 48/64 = 0.75.
                    anteile[u] = bestAnzInlier / (1.0f * kBerLY);
                }
            }
        }

        // A side that was never fitted keeps share 0, so any missing side makes the minimum 0,
        // which getGoodRadonKombis rejects.
        float minAnteil = Float.POSITIVE_INFINITY;
        for ( int u = 0; u < 4; u++ ) {
            if ( anteile[u] < minAnteil ) {
                minAnteil = anteile[u];
            }
        }
        minAnteil_out[0] = minAnteil;
        nKanten_out[0] = nKanten;
        return kantenVecs;
    }

    // ******************************************************************************
    // ******************************************************************************

    // Ecken aus den Randgeraden in Kamerapixeln
    static public float[] getLSFrameCorners ( float[] linien ) {
        // Passes corners from getEckpunkte through the same camera matrix getGeradenKombi inverts,
        // returning pixel pairs x0, y0, ..., x3, y3. Example: normalized (0.375, 0.5) becomes
        // (426.67·0.375 + 160, -427·0.5 + 213.5) = (320, 0).
        float[] corners = new float[8];
        float[] eckpunkte = getEckpunkte( linien );
        float fak = 320.0f / 0.75f;
        float qx = fak * 0.75f / 2.0f;
        float qy = -427.0f / 1.0f;
        LSMat3 kamera = new LSMat3( fak, 0.0f, qx, 0.0f, qy, 1.0f * -qy / 2.0f, 0.0f, 0.0f, 1.0f );
        for ( int i = 0; i < 4; i++ ) {
            LSVec3 p = LSVec3.getMat3Vec3Product( kamera,
                    new LSVec3( eckpunkte[0 + i*3], eckpunkte[1 + i*3], eckpunkte[2 + i*3] ) );
            corners[0 + i*2] = p.x / p.z;
            corners[1 + i*2] = p.y / p.z;
        }
        return corners;
    }

    // ******************************************************************************
    // ******************************************************************************

    // A^T * v für eine m x n Matrix
    static public float[] getMatTVecProductMN ( float[] A, float[] vec, int m, int n ) {
        // A is m x n and row-major; returns the n-vector Aᵀ·vec, which getPapierFormat uses for
        // Aᵀ·fehler.
        float[] res = new float[n];
        for ( int j = 0; j < n; j++ ) {
            res[j] = 0.0f;
            for ( int k = 0; k < m; k++ ) {
                res[j] += A[j + k*n] * vec[k];
            }
        }
        return res;
    }

    // ******************************************************************************
    // ******************************************************************************

    // A * v für eine m x n Matrix
    static public float[] getMatVecProductMN ( float[] A, float[] vec, int m, int n ) {
        // Returns the m-vector A·vec for a row-major m x n matrix A.
        float[] res = new float[m];
        for ( int j = 0; j < m; j++ ) {
            res[j] = 0.0f;
            for ( int k = 0; k < n; k++ ) {
                res[j] += A[k + j*n] * vec[k];
            }
        }
        return res;
    }

    // ******************************************************************************
    // ******************************************************************************

    // auf das Maximum normieren
    static public float[] getNormalized ( float[] bild, int AnzXPixel, int AnzYPixel ) {
        // Divides every value by the maximum so the largest becomes 1: [0.2, 0.5] gives [0.4,
        // 1.0]. A maximum of 0 leaves values unchanged, and a negative maximum flips their signs.
        float maxWert = Float.NEGATIVE_INFINITY;
        for ( int j = 0; j < AnzYPixel; j++ ) {
            for ( int i = 0; i < AnzXPixel; i++ ) {
                float wert = bild[i + j*AnzXPixel];
                if ( wert >= maxWert ) {
                    maxWert = wert;
                }
            }
        }
        float faktor = 1.0f;
        if ( maxWert != 0.0f ) {
            faktor = 1.0f / maxWert;
        }
        float[] bild_out = new float[AnzXPixel * AnzYPixel];
        for ( int j = 0; j < AnzYPixel; j++ ) {
            for ( int i = 0; i < AnzXPixel; i++ ) {
                bild_out[i + j*AnzXPixel] = 0.0f + faktor * bild[i + j*AnzXPixel];
            }
        }
        return bild_out;
    }

    // ******************************************************************************
    // ******************************************************************************

    static public int[] getRandomPerm ( int n ) {
        // Fisher-Yates shuffle of 0..n-1: step i swaps position i with a uniformly chosen position
        // from i to n-1, so every order is equally likely. A new Random is created on each call.
        int[] perm = new int[n];
        for ( int i = 0; i < n; i++ ) {
            perm[i] = i;
        }
        Random random = new Random();
        for ( int i = 0; i < n - 1; i++ ) {
            int j = i + random.nextInt( n - i );
            int tmp = perm[i];
            perm[i] = perm[j];
            perm[j] = tmp;
        }
        return perm;
    }

    // ******************************************************************************
    // ******************************************************************************

    static public LSMat3 getRectifiedDokuParam ( float[] ecken, LSVec2 format, int bildDimI, int bildDimJ, int[] hoehe_out, int[] breite_out ) {
        // Builds the map from pixels of the rectified document to source pixels: output pixel to
        // unit coordinates, then hbyRef from the corners, then image pixels at width-to-height
        // 0.75. The output size is hoehe x breite, both scaled by bildDimJ.
        LSMat3 hbyRef = LSMat3.getHbyRef( ecken, 1.0f, 1.0f );
        LSMat3 bildNachPix = LSMat3.getmat3x3BildNachPix( bildDimJ, bildDimI, 0.75f, 1.0f );
        // Example: format (0.7, 0.99) with bildDimJ = 427 gives hoehe = round(422.73) = 423 and
        // breite = round(298.9) = 299.
        int hoehe = Math.round( format.y * bildDimJ );
        int breite = Math.round( format.x * bildDimJ );
        LSMat3 trafo = LSMat3.getMatMatProduct( bildNachPix,
                LSMat3.getMatMatProduct( hbyRef, LSMat3.getmat3x3PixNachBild( hoehe, breite, 1.0f, 1.0f ) ) );
        hoehe_out[0] = hoehe;
        breite_out[0] = breite;
        trafo.normalizeHomMat();
        return trafo;
    }

    // ******************************************************************************
    // ******************************************************************************

    static public float[] getRotatedImage ( float[] bild, int AnzXPixel, int AnzYPixel, float winkel ) {
        // Inverse mapping: each output pixel (row j, column i) goes through the rotation by
        // -winkel to a source position and is interpolated bilinearly, with positions outside the
        // image clamped to the nearest edge pixel.
        float breite = AnzXPixel;
        float hoehe = AnzYPixel;
        LSMat3 pixNachBild = LSMat3.getmat3x3PixNachBild( AnzYPixel, AnzXPixel, breite, hoehe );
        LSMat3 drehung = LSMat3.getmat3x3ByAngle( -winkel );
        LSMat3 trafo = LSMat3.getMatMatProduct( LSMat3.getmat3x3BildNachPix( AnzYPixel, AnzXPixel, breite, hoehe ),
                LSMat3.getMatMatProduct( drehung, pixNachBild ) );
        float[] bild_out = new float[AnzXPixel * AnzYPixel];
        for ( int j = 0; j < AnzYPixel; j++ ) {
            for ( int i = 0; i < AnzXPixel; i++ ) {
                LSVec2 pos = new LSVec2( j, i );
                pos.assignAffineMat3TimesSelf( trafo );
                int x0 = (int) Math.floor( pos.x );
                int y0 = (int) Math.floor( pos.y );
                int x1 = x0 + 1;
                int y1 = y0 + 1;
                float fx = pos.x - x0;
                float fy = pos.y - y0;
                int cx0 = Math.min( Math.max( x0, 0 ), AnzYPixel - 1 );
                int cy0 = Math.min( Math.max( y0, 0 ), AnzXPixel - 1 );
                int cx1 = Math.min( Math.max( x1, 0 ), AnzYPixel - 1 );
                int cy1 = Math.min( Math.max( y1, 0 ), AnzXPixel - 1 );
                bild_out[i + j*AnzXPixel] = bild[cy0 + cx0*AnzXPixel] * ((1.0f - fx) * (1.0f - fy))
                        + bild[cy0 + cx1*AnzXPixel] * (fx * (1.0f - fy)) + bild[cy1 + cx1*AnzXPixel] * (fx * fy)
                        + bild[cy1 + cx0*AnzXPixel] * (fy * (1.0f - fx));
            }
        }
        return bild_out;
    }

    // ******************************************************************************
    // ******************************************************************************

    // Ableitung quer zum Streifen, an allen Rändern festgehalten
    static public float[] getStreifenAbl ( float[] streifen, int dimX, int dimY ) {
        // Computes column x+1 minus column x-1, each smoothed along y with weights 1/4, 1/2, 1/4,
        // in the layout y + x·dimY. At the first and last column the missing neighbour is the
        // column itself. A dark-to-bright change with increasing x gives positive values, which
        // the peak searches look for.
        float[] abl = new float[dimX * dimY];
        for ( int x = 0; x < dimX; x++ ) {
            for ( int y = 0; y < dimY; y++ ) {
                int xVor = x - 1;
                if ( x == 0 ) {
                    xVor = 0;
                }
                int xNach = x + 1;
                if ( x == dimX - 1 ) {
                    xNach = dimX - 1;
                }
                int yVor = y - 1;
                if ( y == 0 ) {
                    yVor = 0;
                }
                int yNach = y + 1;
                if ( y == dimY - 1 ) {
                    yNach = dimY - 1;
                }
                abl[y + x*dimY] = 0.25f * streifen[yVor + xNach*dimY] + 0.5f * streifen[y + xNach*dimY] + 0.25f * streifen[yNach + xNach*dimY]
                        - (0.25f * streifen[yVor + xVor*dimY] + 0.5f * streifen[y + xVor*dimY] + 0.25f * streifen[yNach + xVor*dimY]);
            }
        }
        return abl;
    }

    // ******************************************************************************
    // ******************************************************************************

    // perspektivische Streifen entlang der vier Dokumentkanten
    static public float[] getStreifenTrafoNeu ( float[] ecken, float seitenVerhaeltnis, float streifenBreite ) {
        // For each side from corner i to corner i+1 (3 to 0), maps both corners back through the
        // inverse of hbyRef and builds an affine strip frame there: axis along the side,
        // perpendicular of half the strip width, centre at the side's midpoint. Composing the
        // frame with hbyRef gives a projective map, returned as 8 floats per side in the layout
        // getKantenFitNeuRANSAC reads.
        LSMat3 hbyRef = LSMat3.getHbyRef( ecken, 1.0f, 1.0f );
        LSMat3 hbyRefInv = LSMat3.getInvOfMat( hbyRef );
        float[] trafos = new float[32];
        for ( int i = 0; i < 4; i++ ) {
            int i1 = i + 1;
            if ( i1 == 4 ) {
                i1 = 0;
            }
            LSVec2 p1 = new LSVec2( ecken[0 + i*3], ecken[1 + i*3] );
            LSVec3 p2Hom = LSVec3.getvec3ByVec2( new LSVec2( ecken[0 + i1*3], ecken[1 + i1*3] ) );
            LSVec3 p1Hom = LSVec3.getvec3ByVec2( p1 );
            LSVec2 q2 = LSVec2.getvec2ByVec3Hom( LSVec3.getMat3Vec3Product( hbyRefInv, p2Hom ) );
            LSVec2 q1 = LSVec2.getvec2ByVec3Hom( LSVec3.getMat3Vec3Product( hbyRefInv, p1Hom ) );
            float breite;
            // Sides 1 and 3 get streifenBreite divided by seitenVerhaeltnis: with 0.2 and a ratio
            // of 0.7 that is about 0.286.
            if ( i != 0 && i != 2 ) {
                breite = streifenBreite / seitenVerhaeltnis;
            } else {
                breite = streifenBreite;
            }
            LSVec2 mitte = LSVec2.getSum( q2, q1 );
            mitte.multWithScalar( 0.5f );
            // achse = q1 - q2 runs from corner i+1 back to corner i across the full side.
            LSVec2 achse = LSVec2.getDiff( q1, mitte );
            achse.multWithScalar( 2.0f );
            LSVec2 senkrecht = achse.getVecPerp();
            senkrecht.normalize();
            senkrecht.multWithScalar( breite / 2.0f );
            LSMat3 trafo = LSMat3.getMatMatProduct( hbyRef,
                    new LSMat3( achse.x, senkrecht.x, mitte.x, achse.y, senkrecht.y, mitte.y, 0.0f, 0.0f, 1.0f ) );
            // Dividing every entry by m33 sets the last entry to 1, which getKantenFitNeuRANSAC
            // assumes. m33 is divided last, after it has served as divisor for the other eight.
            trafo.m11 /= trafo.m33;
            trafo.m12 /= trafo.m33;
            trafo.m13 /= trafo.m33;
            trafo.m21 /= trafo.m33;
            trafo.m22 /= trafo.m33;
            trafo.m23 /= trafo.m33;
            trafo.m31 /= trafo.m33;
            trafo.m32 /= trafo.m33;
            trafo.m33 /= trafo.m33;
            // Stored column by column: m11 and m21 (axis), m12 and m22 (perpendicular), m13 and
            // m23 (centre), then m31 and m32.
            trafos[0 + i*8] = trafo.m11;
            trafos[1 + i*8] = trafo.m21;
            trafos[2 + i*8] = trafo.m12;
            trafos[3 + i*8] = trafo.m22;
            trafos[4 + i*8] = trafo.m13;
            trafos[5 + i*8] = trafo.m23;
            trafos[6 + i*8] = trafo.m31;
            trafos[7 + i*8] = trafo.m32;
        }
        return trafos;
    }

    // ******************************************************************************
    // ******************************************************************************

    // Gauss-Elimination mit Spaltenpivotsuche; b wird dabei verändert
    static public float[] getVecBySolvingMatA ( float[] A, float[] b, int n ) {
        // Solves A·x = b for a row-major n x n matrix A by Gaussian elimination with row pivoting
        // on the largest absolute value in the column, followed by back substitution. A is copied
        // first. A singular matrix leads to division by zero and infinite or NaN results.
        float[] x = new float[n];
        float[] M = new float[n * n];
        for ( int k = 0; k < n * n; k++ ) {
            M[k] = A[k];
        }
        for ( int k = 0; k < n; k++ ) {
            int pivot = k;
            for ( int j = k + 1; j < n; j++ ) {
                if ( Math.abs( M[k + j*n] ) > Math.abs( M[k + pivot*n] ) ) {
                    pivot = j;
                }
            }
            if ( pivot > k ) {
                for ( int i = 0; i < n; i++ ) {
                    float tmp = M[i + k*n];
                    M[i + k*n] = M[i + pivot*n];
                    M[i + pivot*n] = tmp;
                }
                float tmp = b[k];
                b[k] = b[pivot];
                b[pivot] = tmp;
            }
            // b[j] uses the factor M[k + j*n]/M[k + k*n] before that entry is cleared, so the
            // update to b must come before the zeroing line.
            for ( int j = k + 1; j < n; j++ ) {
                for ( int i = k + 1; i < n; i++ ) {
                    M[i + j*n] = M[i + j*n] - M[i + k*n] * (M[k + j*n] / M[k + k*n]);
                }
                b[j] -= b[k] * (M[k + j*n] / M[k + k*n]);
                M[k + j*n] = 0.0f;
            }
        }
        // Back substitution from the last row up reads only the upper triangle left by
        // elimination.
        for ( int k = n - 1; k >= 0; k-- ) {
            x[k] = b[k];
            for ( int j = k + 1; j < n; j++ ) {
                x[k] -= M[j + k*n] * x[j];
            }
            x[k] /= M[k + k*n];
        }
        return x;
    }

    // ******************************************************************************
    // ******************************************************************************

    static public float[] grayFloatsFromRgbFloats ( float[] rgb, int AnzXPixel, int AnzYPixel ) {
        // Weighted sum 0.299·R + 0.587·G + 0.114·B per pixel; the weights add up to 1, so (1, 1,
        // 1) stays 1.
        float[] grau = new float[AnzXPixel * AnzYPixel];
        for ( int j = 0; j < AnzYPixel; j++ ) {
            for ( int i = 0; i < AnzXPixel; i++ ) {
                grau[i + j*AnzXPixel] = 0.299f * rgb[3*(i + j*AnzXPixel)] + 0.587f * rgb[1 + 3*(i + j*AnzXPixel)]
                        + 0.114f * rgb[2 + 3*(i + j*AnzXPixel)];
            }
        }
        return grau;
    }

    // ******************************************************************************
    // ******************************************************************************

    // zyklischer Farbtonabstand zu einem Referenzfarbton
    static public float[] hDist2FloatsFromHsvFloats ( float[] hsv, float hRef, int AnzXPixel, int AnzYPixel ) {
        // The hue circle has length 1, so the cyclic distance is at most 0.5 and doubling maps it
        // to [0, 1]: h = 0.9 against 0 gives 2·min(0.9, 0.1) = 0.2. Saturation is ignored.
        float[] dist = new float[AnzXPixel * AnzYPixel];
        for ( int j = 0; j < AnzYPixel; j++ ) {
            for ( int i = 0; i < AnzXPixel; i++ ) {
                float h = hsv[3*(i + j*AnzXPixel)];
                dist[i + j*AnzXPixel] = 2.0f * Math.min( Math.abs( h - hRef ), 1.0f - Math.abs( h - hRef ) );
            }
        }
        return dist;
    }

    // ******************************************************************************
    // ******************************************************************************

    // zyklischer Farbtonabstand, mit der Sättigung gewichtet
    static public float[] hDistFloatsFromHsvFloats ( float[] hsv, float hRef, int AnzXPixel, int AnzYPixel ) {
        // The same cyclic hue distance multiplied by saturation, so grey pixels (saturation 0)
        // score 0 whatever their hue.
        float[] dist = new float[AnzXPixel * AnzYPixel];
        for ( int j = 0; j < AnzYPixel; j++ ) {
            for ( int i = 0; i < AnzXPixel; i++ ) {
                float h = hsv[3*(i + j*AnzXPixel)];
                dist[i + j*AnzXPixel] = hsv[1 + 3*(i + j*AnzXPixel)]
                        * (2.0f * Math.min( Math.abs( h - hRef ), 1.0f - Math.abs( h - hRef ) ));
            }
        }
        return dist;
    }

    // ******************************************************************************
    // ******************************************************************************

    static public float[] hsvFloatsFromRgbFloats ( float[] rgb, int AnzXPixel, int AnzYPixel ) {
        // Converts interleaved RGB in [0, 1] to interleaved H, S, V: hue as a fraction of the
        // circle in [0, 1), saturation (max - min)/max and value max.
        float[] hsv = new float[AnzYPixel * (AnzXPixel * 3)];
        for ( int j = 0; j < AnzYPixel; j++ ) {
            for ( int i = 0; i < AnzXPixel; i++ ) {
                float r = rgb[3*(i + j*AnzXPixel)];
                float g = rgb[1 + 3*(i + j*AnzXPixel)];
                float b = rgb[2 + 3*(i + j*AnzXPixel)];
                float max = Math.max( r, Math.max( g, b ) );
                float min = Math.min( r, Math.min( g, b ) );
                float h;
                if ( max == min ) {
                    h = 0.0f;
                } else if ( max == r ) {
                    // Example: (1, 0.5, 0) has max = r, so h = (0.5/1)/6 ≈ 0.083, with s = 1 and v
                    // = 1.
                    h = (0.0f + (g - b) / (max - min)) / 6.0f;
                } else if ( max == g ) {
                    h = (2.0f + (b - r) / (max - min)) / 6.0f;
                } else {
                    h = (4.0f + (r - g) / (max - min)) / 6.0f;
                }
                // When red is the maximum and blue exceeds green the sector formula is negative:
                // (1, 0, 0.5) gives -0.083, wrapped to 0.917.
                if ( h < 0.0f ) {
                    h += 1.0f;
                }
                float s;
                // Black has max 0, so saturation is set to 0 instead of dividing by zero; grey
                // pixels already got hue 0 above.
                if ( max == 0.0f ) {
                    s = 0.0f;
                } else {
                    s = (max - min) / max;
                }
                hsv[3*(i + j*AnzXPixel)] = h;
                hsv[1 + 3*(i + j*AnzXPixel)] = s;
                hsv[2 + 3*(i + j*AnzXPixel)] = max;
            }
        }
        return hsv;
    }

    // ******************************************************************************
    // ******************************************************************************

    // linear auf [0, 1] strecken
    static public float[] normalizedFloatsFromFloats ( float[] bild, int AnzXPixel, int AnzYPixel ) {
        // Stretches linearly so the minimum maps to 0 and the maximum to 1: [2, 4, 6] becomes [0,
        // 0.5, 1]. A constant image leaves faktor and offset at 0, so the output is all zeros.
        float maxWert = Float.NEGATIVE_INFINITY;
        float minWert = Float.POSITIVE_INFINITY;
        for ( int j = 0; j < AnzYPixel; j++ ) {
            for ( int i = 0; i < AnzXPixel; i++ ) {
                float wert = bild[i + j*AnzXPixel];
                if ( wert >= maxWert ) {
                    maxWert = wert;
                }
                if ( wert <= minWert ) {
                    minWert = wert;
                }
            }
        }
        float faktor = 0.0f;
        float offset = 0.0f;
        if ( maxWert - minWert > 0.0f ) {
            faktor = 1.0f / (maxWert - minWert);
            offset = -minWert / (maxWert - minWert);
        }
        float[] bild_out = new float[AnzXPixel * AnzYPixel];
        for ( int j = 0; j < AnzYPixel; j++ ) {
            for ( int i = 0; i < AnzXPixel; i++ ) {
                bild_out[i + j*AnzXPixel] = offset + faktor * bild[i + j*AnzXPixel];
            }
        }
        return bild_out;
    }

    // ******************************************************************************
    // ******************************************************************************

    // 3x3-Maximum, in y festgehalten, in x zyklisch
    static public void replaceByLocalMax ( float[] bild, int AnzXPixel, int AnzYPixel ) {
        // Replaces each value with the maximum of its 3x3 neighbourhood, clamped at the first and
        // last row and wrapping across columns. Results go to a temporary array first so later
        // cells still read the original values.
        float[] bild_out = new float[AnzXPixel * AnzYPixel];
        for ( int j = 0; j < AnzYPixel; j++ ) {
            for ( int i = 0; i < AnzXPixel; i++ ) {
                int jOben = j - 1;
                if ( j == 0 ) {
                    jOben = 0;
                }
                int jUnten = j + 1;
                if ( j == AnzYPixel - 1 ) {
                    jUnten = AnzYPixel - 1;
                }
                int iLinks = i - 1;
                if ( i == 0 ) {
                    iLinks = AnzXPixel - 1;
                }
                int iRechts = i + 1;
                if ( i == AnzXPixel - 1 ) {
                    iRechts = 0;
                }
                int[] zeilen = { jOben, j, jUnten };
                int[] spalten = { iLinks, i, iRechts };
                float maxWert = Float.NEGATIVE_INFINITY;
                for ( int zeile : zeilen ) {
                    for ( int spalte : spalten ) {
                        float wert = bild[spalte + zeile*AnzXPixel];
                        if ( wert > maxWert ) {
                            maxWert = wert;
                        }
                    }
                }
                bild_out[i + j*AnzXPixel] = maxWert;
            }
        }
        // The result is copied back, overwriting the caller's array; nothing is returned.
        for ( int j = 0; j < AnzYPixel; j++ ) {
            for ( int i = 0; i < AnzXPixel; i++ ) {
                bild[i + j*AnzXPixel] = bild_out[i + j*AnzXPixel];
            }
        }
    }

    // ******************************************************************************
    // ******************************************************************************

    // 3x3-Minimum, in y festgehalten, in x zyklisch
    static public void replaceByLocalMin ( float[] bild, int AnzXPixel, int AnzYPixel ) {
        // Same as replaceByLocalMax but with the minimum; an equality test against the unfiltered
        // image, like the one in getRadonMinima, then marks local minima.
        float[] bild_out = new float[AnzXPixel * AnzYPixel];
        for ( int j = 0; j < AnzYPixel; j++ ) {
            for ( int i = 0; i < AnzXPixel; i++ ) {
                int jOben = j - 1;
                if ( j == 0 ) {
                    jOben = 0;
                }
                int jUnten = j + 1;
                if ( j == AnzYPixel - 1 ) {
                    jUnten = AnzYPixel - 1;
                }
                int iLinks = i - 1;
                if ( i == 0 ) {
                    iLinks = AnzXPixel - 1;
                }
                int iRechts = i + 1;
                if ( i == AnzXPixel - 1 ) {
                    iRechts = 0;
                }
                int[] zeilen = { jOben, j, jUnten };
                int[] spalten = { iLinks, i, iRechts };
                float minWert = Float.POSITIVE_INFINITY;
                for ( int zeile : zeilen ) {
                    for ( int spalte : spalten ) {
                        float wert = bild[spalte + zeile*AnzXPixel];
                        if ( wert < minWert ) {
                            minWert = wert;
                        }
                    }
                }
                bild_out[i + j*AnzXPixel] = minWert;
            }
        }
        for ( int j = 0; j < AnzYPixel; j++ ) {
            for ( int i = 0; i < AnzXPixel; i++ ) {
                bild[i + j*AnzXPixel] = bild_out[i + j*AnzXPixel];
            }
        }
    }

    // ******************************************************************************
    // ******************************************************************************

    static public float[] rgbFloatsFromFloats ( float[] bild, int AnzXPixel, int AnzYPixel ) {
        // Copies one grey value into all three channels, giving the interleaved layout the other
        // RGB routines use.
        float[] rgb = new float[3 * (AnzXPixel * AnzYPixel)];
        for ( int j = 0; j < AnzYPixel; j++ ) {
            for ( int i = 0; i < AnzXPixel; i++ ) {
                rgb[3*(i + j*AnzXPixel)] = bild[i + j*AnzXPixel];
                rgb[1 + 3*(i + j*AnzXPixel)] = bild[i + j*AnzXPixel];
                rgb[2 + 3*(i + j*AnzXPixel)] = bild[i + j*AnzXPixel];
            }
        }
        return rgb;
    }

    // ******************************************************************************
    // ******************************************************************************

    static public float[] rgbFloatsFromRgbaPixelData ( byte[] pixel, int AnzXPixel, int AnzYPixel ) {
        // Reads 4 bytes per pixel and skips the fourth. 0xff & byte undoes Java's signed byte, so
        // byte -1 becomes 255 and then 1.0.
        float[] rgb = new float[AnzYPixel * (AnzXPixel * 3)];
        for ( int j = 0; j < AnzYPixel; j++ ) {
            for ( int i = 0; i < AnzXPixel; i++ ) {
                float r = (0xff & pixel[4*(i + j*AnzXPixel)]) / 255.0f;
                float g = (0xff & pixel[1 + 4*(i + j*AnzXPixel)]) / 255.0f;
                float b = (0xff & pixel[2 + 4*(i + j*AnzXPixel)]) / 255.0f;
                rgb[3*(i + j*AnzXPixel)] = r;
                rgb[1 + 3*(i + j*AnzXPixel)] = g;
                rgb[2 + 3*(i + j*AnzXPixel)] = b;
            }
        }
        return rgb;
    }

    // ******************************************************************************
    // ******************************************************************************

    static public byte[] rgbaPixelDataFromRgbFloats ( float[] rgb, int AnzXPixel, int AnzYPixel ) {
        byte[] pixel = new byte[AnzYPixel * (AnzXPixel * 4)];
        for ( int j = 0; j < AnzYPixel; j++ ) {
            for ( int i = 0; i < AnzXPixel; i++ ) {
                // Values are clamped to [0, 1] before scaling, and the cast keeps the low 8 bits:
                // 0.5 gives round(127.5) = 128, stored as byte -128, which reads back as 128
                // through 0xff.
                byte r = (byte) Math.round( 255.0f * Math.min( 1.0f, Math.max( 0.0f, rgb[3*(i + j*AnzXPixel)] ) ) );
                byte g = (byte) Math.round( 255.0f * Math.min( 1.0f, Math.max( 0.0f, rgb[1 + 3*(i + j*AnzXPixel)] ) ) );
                byte b = (byte) Math.round( 255.0f * Math.min( 1.0f, Math.max( 0.0f, rgb[2 + 3*(i + j*AnzXPixel)] ) ) );
                pixel[4*(i + j*AnzXPixel)] = r;
                pixel[1 + 4*(i + j*AnzXPixel)] = g;
                pixel[2 + 4*(i + j*AnzXPixel)] = b;
                // -1 is the byte 0xFF, so the fourth channel is set to its maximum.
                pixel[3 + 4*(i + j*AnzXPixel)] = -1;
            }
        }
        return pixel;
    }

    // ******************************************************************************
    // ******************************************************************************

    static public float[] vFloatsFromHsvFloats ( float[] hsv, int AnzXPixel, int AnzYPixel ) {
        // Extracts the third channel, V = max(R, G, B), from interleaved HSV.
        float[] v = new float[AnzXPixel * AnzYPixel];
        for ( int j = 0; j < AnzYPixel; j++ ) {
            for ( int i = 0; i < AnzXPixel; i++ ) {
                v[i + j*AnzXPixel] = hsv[2 + 3*(i + j*AnzXPixel)];
            }
        }
        return v;
    }
}
