/*
 * Finds candidate document frames in a page's photo preview. performFrameDetection scales the
 * preview to a small bitmap (rw×rh) and a larger one (w×h) and copies their raw 4-byte-per-pixel
 * data. getBestFrames then runs both through the LSFunctions pipeline (detector source, Radon
 * image, its rho derivative, normalisation, repeated local-minimum erosion, minima search,
 * combination ranking). Candidates come back as 12 floats each in a shared array. Low resolution
 * is tried before high, and correction factor 0 before 1, and the search stops at the first
 * attempt that yields any combination. The results become LSFrame objects that replace the
 * controller's detectedFrames.
 */
package com.ixvoro.livescanner;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import me.talledex.scanme.ScanMeApp;

@SuppressLint("NewApi")
public class LSFrameDetector {

    /**
     * kHRadon gives rh=40 and rw=round(0.75*40)=30. kHRadonHiRes gives rh=80 and rw=60. kWFitting
     * gives w=240 and h=round(240/0.75)=320.
     */
    private static final int kHRadon = 40;
    private static final int kHRadonHiRes = 80;
    private static final int kWFitting = 240;
    private static final int kMaxAnzGeraden = 10; // max nr of lines per image to be handled

    // determines the line combinations that are candidates for frames
    private static void getBestFrames(int rw, int rh, int w, int h, byte[] rPixels, byte[] iPixels,
                                      int[] pAnzahl, float[] pGerKombis, int korrFakt)
    {
        // init
        float[] quelle; // Radon-Input
        float[] ziel; // Dilation-Input (= Ausgabe von getDetektorQuelle)
        float[] dRadonDRho; // weitere Quelle fuer Dilation
        float[] dRadonErodiert;
        int anzGerKombis, anzMinima;
        float[] minima;
        float[] kombis;
        int kombiGroesse = 12;
        int[] pAnzMinima = {0};

        // The Radon input is square, rh×rh, even though the small bitmap is rw×rh.
        quelle = new float[rh * rh];
        ziel = new float[w * h];
        LSFunctions.getDetektorQuelle(rPixels, rw, rh, iPixels, w, h, quelle, ziel);
        dRadonDRho = LSFunctions.getRadonImage(quelle, rh, rh, rh, korrFakt);
        dRadonDRho = LSFunctions.getDRadonDRho(dRadonDRho, rh, rh);
        dRadonDRho = LSFunctions.getNormalized(dRadonDRho, rh, rh);
        // The number of erosion passes scales with size: rh=40 gives round(1.33)=1 and rh=80 gives
        // round(2.67)=3.
        int DRadonErodiertAnz = Math.round((float) Math.min(rh, rh) / 30.0f);
        dRadonErodiert = LSFunctions.affineFloatsFromFloats(dRadonDRho, 1.0f, 0.0f, rh, rh);
        for (int i = 0; i < DRadonErodiertAnz; i++) {
            LSFunctions.replaceByLocalMin(dRadonErodiert, rh, rh);
        }
        // Minima are searched with threshold -0.2, capped at kMaxAnzGeraden lines, and their count
        // is returned through the one-element array.
        minima = LSFunctions.getRadonMinima(dRadonDRho, dRadonErodiert, rh, rh, -0.2f, kMaxAnzGeraden, pAnzMinima);
        anzMinima = pAnzMinima[0];
        // pAnzahl is zeroed so that a stale count from an earlier attempt cannot survive.
        pAnzahl[0] = 0;
        kombis = LSFunctions.getGoodRadonKombis(minima, anzMinima, ziel, w, h, pAnzahl);
        anzGerKombis = pAnzahl[0];
        // The copy length is anzGerKombis*12. The caller's buffer has room for 3*12 floats.
        for (int i = 0; i < anzGerKombis * kombiGroesse; i++) {
            pGerKombis[i] = kombis[i];
        }
    }

    public static void performFrameDetection(LSPage page)
    {
        Bitmap bm = LSImageController.loadPhotoPreview(page, true);

        List<LSFrame> frames = new ArrayList<>();

        byte[] rPixels;
        byte[] iPixels;

        final int[] pAnzahl = {0};
        // Holds up to three combinations of 12 floats each, filled by getBestFrames.
        float[] pGerKombis = new float[3 * 12];
        int anzGerKombis = 0;

        int rw,rh,w,h;
        // The high-resolution pass runs only when the low-resolution pass produced no combination.
        for (int paarInd = 0; paarInd < 2; paarInd++) {
            if (anzGerKombis != 0) {
                continue;
            }
            if (paarInd == 0) {
                rh = kHRadon;
            } else {
                rh = kHRadonHiRes;
            }
            rw = Math.round(0.75f * rh);
            h = Math.round(kWFitting / 0.75f);
            w = kWFitting;

            Bitmap bmSmall = MyBitmapFunctions.getResizedBitmap(bm, rw, rh);

            // report bitmaps that do not have 4 bytes per pixel
            Bitmap.Config conf = bmSmall.getConfig();
            int bytesCount = bmSmall.getByteCount();
            // The check expects 4 bytes per pixel. On a mismatch the error is reported, this
            // resolution is skipped and anzGerKombis stays 0, so the next resolution is still
            // tried.
            int bytesCountExpected = rw * rh * 4;
            if(bytesCountExpected != bytesCount)
            {
                String error = String.format("FRAME DETECTOR error - width:%d height:%d bytesCount:%d config:%s", rw, rh, bytesCount, conf);
                ScanMeApp.notifyErrorTrackingSystem(error);
            }
            else {
                ByteBuffer byteBuffer = ByteBuffer.allocate(bmSmall.getByteCount());
                bmSmall.copyPixelsToBuffer(byteBuffer);
                // ByteBuffer.allocate is heap-backed, so array() returns the pixel bytes copied
                // from the bitmap.
                rPixels = byteBuffer.array();

                Bitmap bmSource = MyBitmapFunctions.getResizedBitmap(bm, w, h);

                ByteBuffer byteBufferSource = ByteBuffer.allocate(bmSource.getByteCount());
                bmSource.copyPixelsToBuffer(byteBufferSource);
                iPixels = byteBufferSource.array();

                // The bitmaps are recycled only after their pixels are copied into the byte
                // arrays.
                bmSource.recycle();
                bmSmall.recycle();

                // korrFakt 0 is tried first, 1 only when 0 found nothing.
                for (int korrFakt = 0; korrFakt < 2; korrFakt++) {
                    if (anzGerKombis == 0) {
                        getBestFrames(rw, rh, w, h, rPixels, iPixels, pAnzahl, pGerKombis, korrFakt);
                        anzGerKombis = pAnzahl[0];
                        Log.i("FRAME DETECTOR", String.format("%d %d : # combinations = %d", paarInd, korrFakt, anzGerKombis));
                    }
                }

                byteBuffer.clear();
                byteBufferSource.clear();
            }
        }

        // detectedFrames is renewed
        frames.clear();
        LSFrame curForm;
        // Each 12-float slice becomes one LSFrame. With no combinations the stored list is empty.
        for (int i = 0; i < anzGerKombis; i++) {
            float[] curKombi = new float[12];
            for (int j = 0; j < 12; j++) {
                curKombi[j] = pGerKombis[j + i * 12];
            }
            curForm = new LSFrame();
            curForm.resetWithGeradenKombi(curKombi);
            frames.add(curForm);
        }
        // A new list object is assigned, so code still holding the previous list keeps the old
        // frames.
        LSDocumentController.getInstance().detectedFrames = frames;
    }
}
