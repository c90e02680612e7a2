/*
 * Keeps the four corners of a page quadrilateral in a normalized photo space and builds the 3x3
 * homogeneous matrices that carry the frame and the photo onto a rotated, zoomed preview. A touch
 * in preview pixels is mapped back through the inverse of zoomTrafo times rotationTrafo, picks one
 * corner, and then drags it; a drag is kept only if frameTransformUpdate accepts the new shape.
 * Each orientation spans one quarter-turn, and calcRotationTrafoPrev interpolates within it. The
 * zoom targets fit the corners' bounding box into the preview with a margin, and
 * getRotatedFrameMatrix and getRotatedPhotoMatrix blend them with zoomTrafo. The constructor never
 * sets normedPreviewSize, so updatePreviewSize must run before any zoom or rotation computation.
 */
package com.ixvoro.livescanner;

import android.graphics.Matrix;

public class LSFrame {

    /**
     * Four quarter-turn display states. rotateBy90Degrees steps through them in the order 0, 90,
     * 180, 270 and back to 0, and getOrientationAngle turns them into degrees.
     */
    public enum LSPageOrientation {LSPageOrientation0, LSPageOrientation90,
         LSPageOrientation180, LSPageOrientation270
    }


    public static final int CORNERS_COUNT = 4;

    // Ecken des Frames:
    LSVec2 cornerTopRight = new LSVec2();
    /**
     * The touch code and getCorner number these corners 1 = top right, 2 = top left, 3 = bottom
     * left and 4 = bottom right. calcTrafoUnitSqToFrame uses its own count from 0 to 3, starting
     * at top right.
     */
    LSVec2 cornerTopLeft = new LSVec2();
    LSVec2 cornerBottomLeft = new LSVec2();
    LSVec2 cornerBottomRight = new LSVec2();

    // aktuelle Ecke (1-4), die verschoben werden kann, 0 = keine Ecke
    int currentCorner = 0;
    /**
     * Holds the last touch that was accepted, in frame coordinates. A rejected drag does not
     * advance it, so the next drag is measured from the last valid position.
     */
    LSVec2 lastTouchPoint = new LSVec2();

    // Transformationen:
    LSMat3 frameTrafo = new LSMat3();
    /**
     * setupTrafos sets this to diag(normedPhotoSize / realFotoSize). With the defaults that is
     * 320/1080 ≈ 0.296 in x and 427/1440 ≈ 0.297 in y.
     */
    LSMat3 photoTrafo = new LSMat3();   // Reales Foto --> Normiertes Foto
    LSMat3 rotationTrafo = new LSMat3();   // für Anzeige im hochkant oder
                                           // quer-Format

    public LSMat3 zoomTrafo = new LSMat3();  // Zoom der Anzeige
    /**
     * These are the zoom targets, each computed to fit the frame into the preview. The
     * getRotated*Matrix methods blend them with zoomTrafo while an animation runs.
     */
    public LSMat3 newZoomTrafoAfterCornerMovement = new LSMat3();
    public LSMat3 newZoomTrafoAfterRotation = new LSMat3();

    Matrix frameMatrix = new Matrix();
    Matrix photoMatrix = new Matrix();

    /**
     * normFotoSize sets where setupTrafos places the default corners, and normedPhotoSize is the
     * target of photoTrafo.
     */
    LSVec2 normFotoSize = new LSVec2();// Größe Preview-Foto in Bilddefinition (320, 427)
    LSVec2 realFotoSize = new LSVec2();// full crop-size of foto
    LSVec2 normedPhotoSize = new LSVec2();

    /**
     * Preview size at a fixed width of 320 with the preview's aspect ratio, set only by
     * updatePreviewSize. The zoom and rotation math centers and scales in these units.
     */
    LSVec2 normedPreviewSize = new LSVec2();

    /**
     * Preview size in real pixels. previewScalingMat uses it to convert normalized preview units
     * into pixels.
     */
    LSVec2 previewSize = new LSVec2();
    // Aktuelle Orientierung:
    LSPageOrientation orientation = LSPageOrientation.LSPageOrientation0;

    /**
     * Fills in default sizes and identity zoom and rotation matrices, then lets setupTrafos place
     * the corners and compute frameTrafo and photoTrafo.
     */
    public LSFrame() {
        this.normFotoSize = new LSVec2(320, 427);
        this.realFotoSize = new LSVec2(1080, 1440);
        this.normedPhotoSize = new LSVec2(320, 427);
        this.previewSize = new LSVec2(540, 785);
        this.orientation = LSPageOrientation.LSPageOrientation0;

        this.zoomTrafo = new LSMat3(1, 0, 0,
                0, 1, 0,
                0, 0, 1);
        this.newZoomTrafoAfterCornerMovement = new LSMat3(1, 0, 0,
                0, 1, 0,
                0, 0, 1);
        this.newZoomTrafoAfterRotation = new LSMat3(1, 0, 0,
                0, 1, 0,
                0, 0, 1);
        this.rotationTrafo = new LSMat3(1, 0, 0,
                0, 1, 0,
                0, 0, 1);
        // Must come after the size fields are set, because setupTrafos reads normFotoSize,
        // normedPhotoSize and realFotoSize.
        this.setupTrafos();
    }

    /**
     * Builds a new object for each vector and matrix field from the source's field instead of
     * sharing the reference, so dragging corners on the copy does not move the source's corner
     * objects. The orientation enum value is simply shared.
     */
    public LSFrame(LSFrame lsFrame) {
        this.cornerTopRight = new LSVec2(lsFrame.cornerTopRight);
        this.cornerTopLeft = new LSVec2(lsFrame.cornerTopLeft);
        this.cornerBottomLeft = new LSVec2(lsFrame.cornerBottomLeft);
        this.cornerBottomRight = new LSVec2(lsFrame.cornerBottomRight);
        this.currentCorner = lsFrame.currentCorner;
        this.lastTouchPoint = new LSVec2(lsFrame.lastTouchPoint);

        this.frameTrafo = new LSMat3(lsFrame.frameTrafo);
        this.photoTrafo = new LSMat3(lsFrame.photoTrafo);
        this.rotationTrafo = new LSMat3(lsFrame.rotationTrafo);

        this.zoomTrafo = new LSMat3(lsFrame.zoomTrafo);
        this.newZoomTrafoAfterCornerMovement = new LSMat3(lsFrame.newZoomTrafoAfterCornerMovement);
        this.newZoomTrafoAfterRotation = new LSMat3(lsFrame.newZoomTrafoAfterRotation);

        this.frameMatrix = new Matrix(lsFrame.frameMatrix);
        this.photoMatrix = new Matrix(lsFrame.photoMatrix);

        this.normFotoSize = new LSVec2(lsFrame.normFotoSize);
        this.realFotoSize = new LSVec2(lsFrame.realFotoSize);
        this.normedPhotoSize = new LSVec2(lsFrame.normedPhotoSize);

        this.normedPreviewSize = new LSVec2(lsFrame.normedPreviewSize);
        this.previewSize = new LSVec2(lsFrame.previewSize);

        this.orientation = lsFrame.orientation;
    }

    /**
     * Computes one zoom for three frames so that all of them fit on screen together. Each frame's
     * corners are rotated by that frame's own rotationTrafo, and the bounding boxes are merged.
     * The merged box is centered and scaled into aLSFrame's preview size with a margin. All three
     * frames then hold the same LSMat3 instance, so changing it in place through one frame changes
     * it for all three.
     */
    public static void calcNewZoomTrafoAfterCornerMovement(LSFrame aLSFrame, LSFrame leftLSFrame,
    LSFrame rightLSFrame) {
        // berechne die neuen Zoom-Faktoren der Trafos, nachdem Ecken der Frames verschoben wurden
        // es muss gelten:
        // Alle 3 Frames müssen in ihrem jeweiligen Bild sichtbar sein

        LSVec2 actCornerTopRight = new LSVec2(aLSFrame.cornerTopRight);
        // The corners are copied first so that applying rotationTrafo below does not move the
        // stored corners.
        LSVec2 actCornerTopLeft = new LSVec2(aLSFrame.cornerTopLeft);
        LSVec2 actCornerBottomLeft = new LSVec2(aLSFrame.cornerBottomLeft);
        LSVec2 actCornerBottomRight = new LSVec2(aLSFrame.cornerBottomRight);

        actCornerTopRight.assignHomMat3TimesSelf(aLSFrame.rotationTrafo);
        actCornerTopLeft.assignHomMat3TimesSelf(aLSFrame.rotationTrafo);
        actCornerBottomLeft.assignHomMat3TimesSelf(aLSFrame.rotationTrafo);
        actCornerBottomRight.assignHomMat3TimesSelf(aLSFrame.rotationTrafo);

        // The largest and smallest x and y of the rotated corners.
        float actMaxX = Math.max(Math.max(actCornerTopRight.x, actCornerTopLeft.x),
                Math.max(actCornerBottomLeft.x, actCornerBottomRight.x));
        float actMinX = Math.min(Math.min(actCornerTopRight.x, actCornerTopLeft.x),
                Math.min(actCornerBottomLeft.x, actCornerBottomRight.x));
        float actMaxY = Math.max(Math.max(actCornerTopRight.y, actCornerTopLeft.y),
                Math.max(actCornerBottomLeft.y, actCornerBottomRight.y));
        float actMinY = Math.min(Math.min(actCornerTopRight.y, actCornerTopLeft.y),
                Math.min(actCornerBottomLeft.y, actCornerBottomRight.y));

        LSVec2 leftCornerTopRight = new LSVec2(leftLSFrame.cornerTopRight);
        LSVec2 leftCornerTopLeft = new LSVec2(leftLSFrame.cornerTopLeft);
        LSVec2 leftCornerBottomLeft = new LSVec2(leftLSFrame.cornerBottomLeft);
        LSVec2 leftCornerBottomRight = new LSVec2(leftLSFrame.cornerBottomRight);

        leftCornerTopRight.assignHomMat3TimesSelf(leftLSFrame.rotationTrafo);
        leftCornerTopLeft.assignHomMat3TimesSelf(leftLSFrame.rotationTrafo);
        leftCornerBottomLeft.assignHomMat3TimesSelf(leftLSFrame.rotationTrafo);
        leftCornerBottomRight.assignHomMat3TimesSelf(leftLSFrame.rotationTrafo);

        float leftMaxX = Math.max(Math.max(leftCornerTopRight.x, leftCornerTopLeft.x),
                Math.max(leftCornerBottomLeft.x, leftCornerBottomRight.x));
        float leftMinX = Math.min(Math.min(leftCornerTopRight.x, leftCornerTopLeft.x),
                Math.min(leftCornerBottomLeft.x, leftCornerBottomRight.x));
        float leftMaxY = Math.max(Math.max(leftCornerTopRight.y, leftCornerTopLeft.y),
                Math.max(leftCornerBottomLeft.y, leftCornerBottomRight.y));
        float leftMinY = Math.min(Math.min(leftCornerTopRight.y, leftCornerTopLeft.y),
                Math.min(leftCornerBottomLeft.y, leftCornerBottomRight.y));

        LSVec2 rightCornerTopRight = new LSVec2(rightLSFrame.cornerTopRight);
        LSVec2 rightCornerTopLeft = new LSVec2(rightLSFrame.cornerTopLeft);
        LSVec2 rightCornerBottomLeft = new LSVec2(rightLSFrame.cornerBottomLeft);
        LSVec2 rightCornerBottomRight = new LSVec2(rightLSFrame.cornerBottomRight);

        rightCornerTopRight.assignHomMat3TimesSelf(rightLSFrame.rotationTrafo);
        rightCornerTopLeft.assignHomMat3TimesSelf(rightLSFrame.rotationTrafo);
        rightCornerBottomLeft.assignHomMat3TimesSelf(rightLSFrame.rotationTrafo);
        rightCornerBottomRight.assignHomMat3TimesSelf(rightLSFrame.rotationTrafo);

        float rightMaxX = Math.max(Math.max(rightCornerTopRight.x,
                rightCornerTopLeft.x),
                Math.max(rightCornerBottomLeft.x, rightCornerBottomRight.x));
        float rightMinX = Math.min(Math.min(rightCornerTopRight.x,
                rightCornerTopLeft.x),
                Math.min(rightCornerBottomLeft.x, rightCornerBottomRight.x));
        float rightMaxY = Math.max(Math.max(rightCornerTopRight.y,
                rightCornerTopLeft.y),
                Math.max(rightCornerBottomLeft.y, rightCornerBottomRight.y));
        float rightMinY = Math.min(Math.min(rightCornerTopRight.y,
                rightCornerTopLeft.y),
                Math.min(rightCornerBottomLeft.y, rightCornerBottomRight.y));

        // gemeinsames Rechteck, das sichtbar sein muss und in das die Bilder komplett sichtbar
        // skaliert werden:
        float visibleMaxX = Math.max(actMaxX,
                Math.max(leftMaxX, rightMaxX));
        float visibleMinX = Math.min(actMinX,
                Math.min(leftMinX, rightMinX));
        float visibleMaxY = Math.max(actMaxY,
                Math.max(leftMaxY, rightMaxY));
        float visibleMinY = Math.min(actMinY,
                Math.min(leftMinY, rightMinY));

        // Zero width or height happens only if every corner shares that coordinate. The division
        // below does not throw for a float, so such a box gives a non-finite scale.
        float visibleFrameWidth = visibleMaxX - visibleMinX;
        float visibleFrameHeight = visibleMaxY - visibleMinY;

        float visibleFrameCenterX = visibleMinX + visibleFrameWidth/2;
        float visibleFrameCenterY = visibleMinY + visibleFrameHeight/2;

        // This shift moves the box center onto the preview center. With the default corners the
        // center is (160, 213.5), and a 540x785 preview gives a normed size of 320x465.2, so the
        // shift is (0, 19.1).
        float translX = aLSFrame.normedPreviewSize.x/2 - visibleFrameCenterX;
        float translY = aLSFrame.normedPreviewSize.y/2 - visibleFrameCenterY;

        // Rand zwischen Frame und Preview-Rand, in beiden Richtungen bezogen auf die Breite
        float margin = 0.2f*aLSFrame.normedPreviewSize.x;
        // First fit by width; if the height then overflows, fit by height. With the 248x347
        // default box the margin is 64, so scale1 = 256/248 ≈ 1.032. The height becomes 358.2,
        // which is within 465.2 − 64 = 401.2, so the width fit stands.
        float scale1 = (aLSFrame.normedPreviewSize.x - margin)/visibleFrameWidth;
        if( visibleFrameHeight*scale1 > aLSFrame.normedPreviewSize.y - margin) {
            scale1 = (aLSFrame.normedPreviewSize.y - margin)/visibleFrameHeight;
        }

        LSMat3 translMatC = new LSMat3(1, 0, translX,
                                       0, 1, translY,
                                       0, 0, 1);
        LSMat3 translMa = new LSMat3(1, 0, -aLSFrame.normedPreviewSize.x/2,
                                     0, 1, -aLSFrame.normedPreviewSize.y/2,
                                     0, 0, 1);
        LSMat3 translMb = new LSMat3(1, 0, aLSFrame.normedPreviewSize.x/2,
                                     0, 1, aLSFrame.normedPreviewSize.y/2,
                                     0, 0, 1);

        LSMat3 scaleMat1 = new LSMat3(scale1, 0, 0,
                                      0, scale1, 0,
                                      0, 0, 1);

        // When normedPreviewSize came from updatePreviewSize with this same previewSize, both
        // diagonal entries equal previewSize.x/320, for example 540/320 = 1.6875.
        LSMat3 previewScalingMat = new LSMat3(aLSFrame.previewSize.x/
                aLSFrame.normedPreviewSize.x, 0, 0,
                0, aLSFrame.previewSize.y/aLSFrame.normedPreviewSize.y, 0,
                0, 0, 1);
        LSMat3 finalZoom = new LSMat3();

        // Read the chain from right to left. A point is first moved so the box center lands on the
        // preview center, then shifted so the preview center is the origin. It is scaled about
        // that origin, shifted back, and finally converted into pixels.
        finalZoom = LSMat3.getMatMatProduct(translMa, translMatC);
        finalZoom = LSMat3.getMatMatProduct(scaleMat1, finalZoom);
        finalZoom = LSMat3.getMatMatProduct(translMb, finalZoom);
        finalZoom = LSMat3.getMatMatProduct(previewScalingMat, finalZoom);

        // The three assignments share one instance and do not copy it.
        aLSFrame.newZoomTrafoAfterCornerMovement = finalZoom;
        leftLSFrame.newZoomTrafoAfterCornerMovement = finalZoom;
        rightLSFrame.newZoomTrafoAfterCornerMovement = finalZoom;
    }

    /**
     * Uses the same fit-and-center math as the static version, but only with this frame's rotated
     * corners. The result goes into newZoomTrafoAfterCornerMovement.
     */
    public void calcNewZoomTrafoAfterCornerMovement() {
        // berechne den neuen Zoom-Faktor, nachdem eine Ecke des Frames verschoben wurde
        // es muss gelten:
        // Das Frame muss in seinem Bild enthalten sein

        LSVec2 actCornerTopRight = new LSVec2(this.cornerTopRight);
        LSVec2 actCornerTopLeft = new LSVec2(this.cornerTopLeft);
        LSVec2 actCornerBottomLeft = new LSVec2(this.cornerBottomLeft);
        LSVec2 actCornerBottomRight = new LSVec2(this.cornerBottomRight);

        actCornerTopRight.assignHomMat3TimesSelf(this.rotationTrafo);
        actCornerTopLeft.assignHomMat3TimesSelf(this.rotationTrafo);
        actCornerBottomLeft.assignHomMat3TimesSelf(this.rotationTrafo);
        actCornerBottomRight.assignHomMat3TimesSelf(this.rotationTrafo);

        float actMinX = Math.min(Math.min(actCornerTopRight.x, actCornerTopLeft.x),
                Math.min(actCornerBottomLeft.x, actCornerBottomRight.x));
        float actMaxX = Math.max(Math.max(actCornerTopRight.x, actCornerTopLeft.x),
                Math.max(actCornerBottomLeft.x, actCornerBottomRight.x));
        float actMinY = Math.min(Math.min(actCornerTopRight.y, actCornerTopLeft.y),
                Math.min(actCornerBottomLeft.y, actCornerBottomRight.y));
        float actMaxY = Math.max(Math.max(actCornerTopRight.y, actCornerTopLeft.y),
                Math.max(actCornerBottomLeft.y, actCornerBottomRight.y));

        float visibleFrameWidth = actMaxX - actMinX;
        float visibleFrameHeight = actMaxY - actMinY;

        float visibleFrameCenterX = actMinX + visibleFrameWidth/2;
        float visibleFrameCenterY = actMinY + visibleFrameHeight/2;

        float translX = this.normedPreviewSize.x/2 - visibleFrameCenterX;
        float translY = this.normedPreviewSize.y/2 - visibleFrameCenterY;

        // 0.2 entspricht 20% disitanz zwischen Frame und Preview-Rand
        float margin = 0.2f*this.normedPreviewSize.x;
        float scale1 = (this.normedPreviewSize.x - margin)/visibleFrameWidth;
        if( visibleFrameHeight*scale1 > this.normedPreviewSize.y - margin) {
            scale1 = (this.normedPreviewSize.y - margin)/visibleFrameHeight;
        }

        LSMat3 translMatC = new LSMat3(1, 0, translX,
                                       0, 1, translY,
                                       0, 0, 1);
        LSMat3 translMa = new LSMat3(1, 0, -this.normedPreviewSize.x/2,
                                     0, 1, -this.normedPreviewSize.y/2,
                                     0, 0, 1);
        LSMat3 translMb = new LSMat3(1, 0, this.normedPreviewSize.x/2,
                                     0, 1, this.normedPreviewSize.y/2,
                                     0, 0, 1);
        LSMat3 scaleMat1 = new LSMat3(scale1, 0, 0,
                                      0, scale1, 0,
                                      0, 0, 1);
        LSMat3 previewScalingMat = new LSMat3(this.previewSize.x/
                        this.normedPreviewSize.x, 0, 0,
                0, this.previewSize.y/this.normedPreviewSize.y, 0,
                               0, 0, 1);

        this.newZoomTrafoAfterCornerMovement = LSMat3.getMatMatProduct(translMa, translMatC);
        this.newZoomTrafoAfterCornerMovement = LSMat3.getMatMatProduct(scaleMat1,
                this.newZoomTrafoAfterCornerMovement);
        this.newZoomTrafoAfterCornerMovement = LSMat3.getMatMatProduct(translMb,
                this.newZoomTrafoAfterCornerMovement);
        this.newZoomTrafoAfterCornerMovement = LSMat3.getMatMatProduct(previewScalingMat,
                this.newZoomTrafoAfterCornerMovement);
    }

    /**
     * Finds the zoom for the state after the next quarter-turn. It places the corners as they will
     * appear in the next orientation and then fits their bounding box the same way
     * calcNewZoomTrafoAfterCornerMovement does. orientation and rotationTrafo are changed for a
     * moment and then set back.
     */
    public void calcNewZoomTrafoAfterRotation() {

        LSVec2 actCornerTopRight = new LSVec2(this.cornerTopRight);
        LSVec2 actCornerTopLeft = new LSVec2(this.cornerTopLeft);
        LSVec2 actCornerBottomLeft = new LSVec2(this.cornerBottomLeft);
        LSVec2 actCornerBottomRight = new LSVec2(this.cornerBottomRight);

        // neue Orientation, nachdem um 90° gedreht wurde:
        this.rotateBy90Degrees();
        // Matrix, die um 90° rotiert und entsprechend der neuen Orientation skaliert:
        this.calcRotationTrafoPrev(1);

        // The copies taken before rotateBy90Degrees are mapped with the settled matrix of the next
        // orientation, so the stored corners stay put.
        actCornerTopRight.assignHomMat3TimesSelf(this.rotationTrafo);
        actCornerTopLeft.assignHomMat3TimesSelf(this.rotationTrafo);
        actCornerBottomLeft.assignHomMat3TimesSelf(this.rotationTrafo);
        actCornerBottomRight.assignHomMat3TimesSelf(this.rotationTrafo);

        // Wieder umstellen auf normaler rotationTrafo-Matrix und orientation :
        this.calcRotationTrafoPrev(0);
        // calcRotationTrafoPrev(0) had to run while orientation was still advanced: the start of
        // the next orientation equals the settled state of the current one. Three more
        // quarter-turns then bring orientation back, since four make a full cycle. rotationTrafo
        // ends at the settled matrix whatever it held before.
        this.rotateBy90Degrees();
        this.rotateBy90Degrees();
        this.rotateBy90Degrees();


        float actMaxX = Math.max(Math.max(actCornerTopRight.x, actCornerTopLeft.x),
                Math.max(actCornerBottomLeft.x, actCornerBottomRight.x));
        float actMinX = Math.min(Math.min(actCornerTopRight.x, actCornerTopLeft.x),
                Math.min(actCornerBottomLeft.x, actCornerBottomRight.x));
        float actMaxY = Math.max(Math.max(actCornerTopRight.y, actCornerTopLeft.y),
                Math.max(actCornerBottomLeft.y, actCornerBottomRight.y));
        float actMinY = Math.min(Math.min(actCornerTopRight.y, actCornerTopLeft.y),
                Math.min(actCornerBottomLeft.y, actCornerBottomRight.y));

        float visibleFrameWidth = actMaxX - actMinX;
        float visibleFrameHeight = actMaxY - actMinY;

        float visibleFrameCenterX = actMinX + visibleFrameWidth/2;
        float visibleFrameCenterY = actMinY + visibleFrameHeight/2;

        float translX = this.normedPreviewSize.x/2 - visibleFrameCenterX;
        float translY = this.normedPreviewSize.y/2 - visibleFrameCenterY;

        // 0.2 entspricht 20% disitanz zwischen Frame und Preview-Rand
        float margin = 0.2f*this.normedPreviewSize.x;
        float scale1 = (this.normedPreviewSize.x - margin)/visibleFrameWidth;
        if( visibleFrameHeight*scale1 > this.normedPreviewSize.y - margin) {
            scale1 = (this.normedPreviewSize.y - margin)/visibleFrameHeight;
        }

        LSMat3 translMatC = new LSMat3(1, 0, translX,
                0, 1, translY,
                0, 0, 1);
        LSMat3 translMa = new LSMat3(1, 0, -this.normedPreviewSize.x/2,
                0, 1, -this.normedPreviewSize.y/2,
                0, 0, 1);
        LSMat3 translMb = new LSMat3(1, 0, this.normedPreviewSize.x/2,
                0, 1, this.normedPreviewSize.y/2,
                0, 0, 1);
        LSMat3 scaleMat1 = new LSMat3(scale1, 0, 0,
                                0, scale1, 0,
                                0, 0, 1);
        LSMat3 previewScalingMat = new LSMat3(this.previewSize.x/
                this.normedPreviewSize.x, 0, 0,
                0, this.previewSize.y/this.normedPreviewSize.y, 0,
                0, 0, 1);

        this.newZoomTrafoAfterRotation = LSMat3.getMatMatProduct(translMa, translMatC);
        this.newZoomTrafoAfterRotation = LSMat3.getMatMatProduct(scaleMat1,
                this.newZoomTrafoAfterRotation);
        this.newZoomTrafoAfterRotation = LSMat3.getMatMatProduct(translMb,
                this.newZoomTrafoAfterRotation);
        this.newZoomTrafoAfterRotation = LSMat3.getMatMatProduct(previewScalingMat,
                this.newZoomTrafoAfterRotation);
    }

    /**
     * Width is the mean of the top and bottom edge lengths, and height is the mean of the right
     * and left edge lengths. The default corners give (248, 347). Unlike getFrameSize, orientation
     * is ignored.
     */
    public LSVec2 calcRawEstFrameSize() {
        // geschaetzte Breite und Hoehe

        LSVec2 corTR = this.cornerTopRight;
        LSVec2 corTL = this.cornerTopLeft;
        LSVec2 corBL = this.cornerBottomLeft;
        LSVec2 corBR = this.cornerBottomRight;

        float lBr = LSVec2.getDist(corTR, corBR);
        float lBl = LSVec2.getDist(corTL, corBL);
        float lBo = LSVec2.getDist(corTR, corTL);
        float lBu = LSVec2.getDist(corBR, corBL);

        LSVec2 estSize = new LSVec2((lBo + lBu)/2, (lBr + lBl)/2);

        return estSize;
    }

    /**
     * rotSoll is the fraction, from 0 to 1, of the quarter-turn that leads into the current
     * orientation. The value 1 is the settled display for that orientation and equals the value 0
     * of the next one. The result replaces rotationTrafo.
     */
    public void calcRotationTrafoPrev(float rotSoll) {
        // rotSoll von 0 bis 1
        float rotationWinkelStart = 0;
        float rotationWinkelEnd = (float)(Math.PI/2);

        // 4/3 sind Seitenverhältnisse des Inneren Rechtecks, die nicht verzerrt dargestellt werden
        // sollen;
        // outerRatio ergibt sich aus Seitenverhältnis der Preview-View
        float innerRatio = normedPreviewSize.x/normedPreviewSize.y;
        float outerRatio = normedPreviewSize.y/(4*normedPreviewSize.x/3);
        // Algebraically innerRatio*outerRatio = (x/y)*(3y/(4x)) = 3/4 for any nonzero preview
        // size. So the scale moves between 1 and 0.75.
        float rotScale = innerRatio*outerRatio;
        float scaleFaktorStart = 1;
        float scaleFaktorEnd = rotScale;

        // The intervals join end to end: 0 ends at 2π, the same angle at which 90 starts at 0.
        // Scale ends at 1 for orientations 0 and 180 and at 0.75 for 90 and 270.
        switch (this.orientation) {
            case LSPageOrientation0:
                rotationWinkelStart = (float)(3*Math.PI/2);
                rotationWinkelEnd = (float)(2*Math.PI);
                scaleFaktorStart = rotScale;
                scaleFaktorEnd = 1;
                break;
            case LSPageOrientation90:
                rotationWinkelStart = 0;
                rotationWinkelEnd = (float)(Math.PI/2);
                scaleFaktorStart = 1;
                scaleFaktorEnd = rotScale;
                break;
            case LSPageOrientation180:
                rotationWinkelStart = (float)(Math.PI/2);
                rotationWinkelEnd = (float)(Math.PI);
                scaleFaktorStart = rotScale;
                scaleFaktorEnd = 1;
                break;
            case LSPageOrientation270:
                rotationWinkelStart = (float)(Math.PI);
                rotationWinkelEnd = (float)(3*Math.PI/2);
                scaleFaktorStart = 1;
                scaleFaktorEnd = rotScale;
                break;
        }
        // lineare Interpolation zwischen Start- und Ende-Winkel bzw. Skalierungsfaktoren:
        float rotationWinkel = rotationWinkelStart*(1 - rotSoll) + rotationWinkelEnd*rotSoll;
        float scaleFaktor = scaleFaktorStart*(1 - rotSoll) + scaleFaktorEnd*rotSoll;

        LSMat3 translMa = new LSMat3(1, 0, -normedPreviewSize.x/2,
                                     0, 1, -normedPreviewSize.y/2,
                                     0, 0, 1);

        // Rotation inklusive Skalierung:
        LSMat3 rotMat = new LSMat3(scaleFaktor*(float)Math.cos(-rotationWinkel),
                -scaleFaktor*(float)Math.sin(-rotationWinkel), 0,
                scaleFaktor*(float)Math.sin(-rotationWinkel),
                scaleFaktor*(float)Math.cos(-rotationWinkel), 0,
                0, 0, 1);

        LSMat3 translMb = new LSMat3(1, 0, normedPreviewSize.x/2,
                0, 1, normedPreviewSize.y/2,
                0, 0, 1);

        // The order is: shift the preview center to the origin, rotate by the negated angle with
        // scaling, then shift back. This makes the rotation turn about the preview center instead
        // of the corner.
        LSMat3 rotMatRS = LSMat3.getMatMatProduct(rotMat, translMa);
        rotMatRS = LSMat3.getMatMatProduct(translMb, rotMatRS);

        this.rotationTrafo = rotMatRS;

    }

    /**
     * corNo decides which corner is paired first with the reference points of getHbyRef. The
     * corners then follow in the cyclic order top right, top left, bottom left, bottom right. Any
     * corNo other than 1, 2 or 3 keeps top right first. Input points are shifted by (-0.5, -0.5)
     * before that homography is applied.
     */
    public LSMat3 calcTrafoUnitSqToFrame(int corNo, int swapRefPoints) {
        // bezieht sich immer auf die Frame-Größen, vor Entzerrung

        // transformiert das Einheitsquadrat in ein Frame, so daß
        // die Koordinate (0, 0) an Ecke corNo liegt;
        // gegen Uhrzeigersinn wird durchnummeriert,
        // gezählt wird von 0 bis 3

        LSVec2 corTR = this.cornerTopRight;
        LSVec2 corTL = this.cornerTopLeft;
        LSVec2 corBL = this.cornerBottomLeft;
        LSVec2 corBR = this.cornerBottomRight;

        // Reihung der Eckpunkte, Ursprung oben rechts
        LSVec2 vec1 = corTR;
        LSVec2 vec2 = corTL;
        LSVec2 vec3 = corBL;
        LSVec2 vec4 = corBR;

        if( corNo == 1) { // Ursprung oben links
            vec1 = corTL;
            vec2 = corBL;
            vec3 = corBR;
            vec4 = corTR;
        } else if( corNo == 2) { // Ursprung unten links
            vec1 = corBL;
            vec2 = corBR;
            vec3 = corTR;
            vec4 = corTL;
        } else if( corNo == 3) { // Ursprung unten rechts
            vec1 = corBR;
            vec2 = corTR;
            vec3 = corTL;
            vec4 = corBL;
        }

        // The homography maps onto the four corners in the order chosen above. A different order
        // gives a rotated or mirrored mapping, not a different quadrilateral.
        LSMat3 mat = LSMat3.getHbyRef(vec1, vec2, vec3, vec4, 1, 1);

        LSMat3 translMat = new LSMat3(1, 0, -0.5f,
                                      0, 1, -0.5f,
                                      0, 0, 1);

        LSMat3 mat2 = LSMat3.getMatMatProduct(mat, translMat);

        // Verschiebung in y-Richtung ist mit Faktor 0 abgeschaltet
        LSMat3 yShiftMat = new LSMat3(1, 0, 0,
                                      0, 1, 0*(previewSize.y - 4*previewSize.x/3)/2,
                                      0, 0, 1);
        mat = LSMat3.getMatMatProduct(yShiftMat, mat2);

        return mat;
    }

    /**
     * Each signed area is taken from three consecutive corners. For a convex frame wound one way
     * all four share a sign. If a corner is dragged across a diagonal, one area flips sign,
     * min/max turns negative and the frame is rejected. The default rectangle gives four equal
     * areas of 248*347/2, so the ratio is 1.
     */
    public boolean frameTransformIsValid(LSMat3 matA) {
        // überprüft, dass das Verhältnis der kleinsten zur größten "Dreiecks-Fläche"
        // über cornerMinQuot liegt

        boolean frameIsValid = true;

        double cornerMinQuot = 0.06;

        LSVec2 corTR = this.cornerTopRight;
        LSVec2 corTL = this.cornerTopLeft;
        LSVec2 corBL = this.cornerBottomLeft;
        LSVec2 corBR = this.cornerBottomRight;

        float triangleUR = LSVec2.triangleAreaSigned(corBL, corBR, corTR);
        float triangleBR = LSVec2.triangleAreaSigned(corBR, corTR, corTL);
        float triangleBL = LSVec2.triangleAreaSigned(corTR, corTL, corBL);
        float triangleUL = LSVec2.triangleAreaSigned(corTL, corBL, corBR);

        float triangleMax = Math.max(Math.max(triangleUR, triangleBR), Math.max(triangleBL, triangleUL));
        float triangleMin = Math.min(Math.min(triangleUR, triangleBR), Math.min(triangleBL, triangleUL));
        float cornerMinQuotReal = triangleMin/triangleMax;

        // The negated comparison also rejects a NaN ratio, which arises when every area is zero,
        // since any comparison with NaN is false.
        if( !(cornerMinQuotReal > cornerMinQuot)) {
            frameIsValid = false;
        }

        return frameIsValid;
    }

    /**
     * Maps the corners through a fixed input scale with a y flip and the unit-square homography
     * anchored at the bottom-left corner. The result becomes frameTrafo only if the shape check
     * passes; otherwise the old frameTrafo stays.
     */
    public boolean frameTransformUpdate() {
        // berechnet die transformation vom Rohbildschirm in die Entzerrte Anzeige
        // und übernimmt sie nur, wenn frameTransformIsValid sie als gültig ansieht

        boolean transformIsOK = true;
        int corNo = 2;

        // Placed on the right of the product, so input coordinates pass through this scale and
        // flip before the homography.
        LSMat3 invScaleMat = new LSMat3(1/480f, 0, -0.03125f,
                0, -1/480f, 1.03125f,
                0, 0, 1);

        LSMat3 mat = this.calcTrafoUnitSqToFrame(corNo, 0); // frame --> Einheits-Quadrat
        mat = LSMat3.getMatMatProduct(mat, invScaleMat);
        // an die Verwendung der y-Achse in OpenGL angepaßt

        mat.normalizeHomMat();

        // The check reads only the current corners, so its outcome does not depend on the matrix
        // just built.
        transformIsOK = frameTransformIsValid(mat);

        if(transformIsOK) {
            this.frameTrafo = mat;
        }

        return transformIsOK;
    }

    /**
     * Uses the same 1 to 4 numbering as currentCorner. Any other number returns null. The returned
     * vector is the stored corner itself, so changing it moves the frame without updating
     * frameTrafo.
     */
    public LSVec2 getCorner(int cornerNo) {
        LSVec2 retVector = null;
        switch (cornerNo) {
            case 1:
                retVector = cornerTopRight;
                break;
            case 2:
                retVector = cornerTopLeft;
                break;
            case 3:
                retVector = cornerBottomLeft;
                break;
            case 4:
                retVector = cornerBottomRight;
                break;
        }
        return retVector;
    }

    /**
     * This getter and the three after it return the live corner objects. Keep in mind that
     * setupTrafos and resetWithCorners replace those objects, while resetWithGeradenKombi writes
     * into them.
     */
    public LSVec2 getCornerBottomLeft() {
        return cornerBottomLeft;
    }

    public LSVec2 getCornerBottomRight() {
        return cornerBottomRight;
    }

    public LSVec2 getCornerTopLeft() {
        return cornerTopLeft;
    }

    public LSVec2 getCornerTopRight() {
        return cornerTopRight;
    }

    /**
     * The corners are packed as x,y pairs in the order bottom left, bottom right, top right, top
     * left. That is the same order resetWithGeradenKombi reads back. Width and height are swapped
     * for 90 and 270 so that the size follows the displayed orientation.
     */
    public LSVec2 getFrameSize() {
        float corners[] = {cornerBottomLeft.x, cornerBottomLeft.y,
                cornerBottomRight.x, cornerBottomRight.y,
                cornerTopRight.x, cornerTopRight.y,
                cornerTopLeft.x, cornerTopLeft.y};

        // Berechne Eckpunkte des Papiers und daraus das Papierformat
        LSVec2 papierSize = LSFunctions.getPapierFormat(
                LSFunctions.getEckpunkte(LSFunctions.getGeradenKombi(corners)));

        // Ergebnis entsprechend der Orientation drehen
        if( orientation == LSPageOrientation.LSPageOrientation90 ||
            orientation == LSPageOrientation.LSPageOrientation270) {
            float tmpWidth = papierSize.x;
            papierSize.x = papierSize.y;
            papierSize.y = tmpWidth;
        }

        return papierSize;
    }

    /**
     * Right to left, a point goes through these steps: y is flipped to 1−y, it is centered on the
     * origin, and it is rotated by minus the orientation angle. It is then mapped by the
     * homography built from the paper corners, y is negated, x is stretched by 4/3, and the point
     * is shifted by 0.5. The product is normalized before it is returned.
     */
    public LSMat3 getGPUImageMatrix() {
        float corners[] = {cornerBottomLeft.x, cornerBottomLeft.y,
                cornerBottomRight.x, cornerBottomRight.y,
                cornerTopRight.x, cornerTopRight.y,
                cornerTopLeft.x, cornerTopLeft.y};

        // Berechne Eckpunkte des Papiers
        float eckpunkte[] = LSFunctions.getEckpunkte(LSFunctions.getGeradenKombi(corners));

        float rotWinkel = 0;
        if( this.orientation == LSPageOrientation.LSPageOrientation0) {
            rotWinkel = 0;
        } else if( this.orientation == LSPageOrientation.LSPageOrientation90) {
            rotWinkel = (float)Math.PI/2;
        } else if( this.orientation == LSPageOrientation.LSPageOrientation180) {
            rotWinkel = (float)Math.PI;
        } else {
            // Also covers 270, the only value not handled above.
            rotWinkel = (float)3*(float)Math.PI/2;
        }

        LSMat3 mat = LSMat3.getHbyRef(eckpunkte, 1, 1); // frame --> Einheits-Quadrat
        LSMat3 hRot = LSMat3.getHomRotation(-rotWinkel);

        LSMat3 invYAxis = new LSMat3(1, 0, 0,
                                     0, -1, 1,
                                     0, 0, 1);

        LSMat3 translMa = new LSMat3(1, 0, -0.5f,
                                     0, 1, -0.5f,
                                     0, 0, 1);

        LSMat3 translMb = new LSMat3(1, 0, 0.5f,
                                     0, 1, 0.5f,
                                     0, 0, 1);

        LSMat3 changeYAxis = new LSMat3(1, 0, 0,
                                        0, -1, 0,
                                        0, 0, 1);

        LSMat3 ratioMat = new LSMat3(4f/3, 0, 0,
                                     0, 1, 0,
                                     0, 0, 1);

        LSMat3 resultMat;
        resultMat = LSMat3.getMatMatProduct(translMb, ratioMat);
        resultMat = LSMat3.getMatMatProduct(resultMat, changeYAxis);
        resultMat = LSMat3.getMatMatProduct(resultMat, mat);
        resultMat = LSMat3.getMatMatProduct(resultMat, hRot);
        resultMat = LSMat3.getMatMatProduct(resultMat, translMa);
        resultMat = LSMat3.getMatMatProduct(resultMat, invYAxis);

        resultMat.normalizeHomMat();

        return resultMat;
    }

    public LSVec2 getNormFotoSize() {
        return normFotoSize;
    }

    public LSPageOrientation getOrientation() {
        return this.orientation;
    }

    /**
     * Orientation 0 needs no case, because the angle starts at 0.
     */
    public float getOrientationAngle() {
        float angle = 0;
        switch (orientation) {
            case LSPageOrientation90:
                angle = 90;
                break;
            case LSPageOrientation180:
                angle = 180;
                break;
            case LSPageOrientation270:
                angle = 270;
                break;
        }
        return angle;
    }

    /**
     * rotSoll and zoomSoll drive the animation. Both at zero use zoomTrafo itself, and a positive
     * rotSoll wins over zoomSoll. Any other input, such as a negative value, leaves a freshly
     * built LSMat3 as the zoom. A point passes through frameTrafo, then rotationTrafo, then the
     * zoom.
     */
    public Matrix getRotatedFrameMatrix(float rotSoll, float zoomSoll) {

        LSMat3 rotFrameTrafo = LSMat3.getMatMatProduct(this.rotationTrafo, this.frameTrafo);
        LSMat3 actZoomTrafo = new LSMat3();

        if( rotSoll == 0 && zoomSoll == 0) {
            actZoomTrafo = this.zoomTrafo;
        } else if( rotSoll > 0) {
            actZoomTrafo = LSMat3.getConvexCombination(this.zoomTrafo, this.newZoomTrafoAfterRotation, 1 - rotSoll);
        } else if( zoomSoll > 0) {
            actZoomTrafo = LSMat3.getConvexCombination(this.zoomTrafo, this.newZoomTrafoAfterCornerMovement, 1 - zoomSoll);
        }

        rotFrameTrafo = LSMat3.getMatMatProduct(actZoomTrafo, rotFrameTrafo);

        return rotFrameTrafo.getMatrix();
    }

    /**
     * Uses the same zoom selection as getRotatedFrameMatrix, applied to photoTrafo. Zoom is
     * multiplied on the right, so it scales the photo's input coordinates before photoTrafo; a
     * Zoom of 2 doubles them first.
     */
    public Matrix getRotatedPhotoMatrix(float rotSoll, float zoomSoll, float Zoom) {

        LSMat3 rotFotoTrafo = LSMat3.getMatMatProduct(this.rotationTrafo, this.photoTrafo);
        LSMat3 actZoomTrafo = new LSMat3();

        if( rotSoll == 0 && zoomSoll == 0) {
            actZoomTrafo = this.zoomTrafo;
        } else if( rotSoll > 0) {
            actZoomTrafo = LSMat3.getConvexCombination(this.zoomTrafo, this.newZoomTrafoAfterRotation, 1 - rotSoll);
        } else if( zoomSoll > 0) {
            actZoomTrafo = LSMat3.getConvexCombination(this.zoomTrafo, this.newZoomTrafoAfterCornerMovement, 1 - zoomSoll);
        }

        rotFotoTrafo = LSMat3.getMatMatProduct(actZoomTrafo, rotFotoTrafo);

        LSMat3 scaleMatrix = new LSMat3(Zoom, 0, 0,
                0, Zoom, 0,
                0, 0, 1);

        rotFotoTrafo = LSMat3.getMatMatProduct(rotFotoTrafo, scaleMatrix);

        return rotFotoTrafo.getMatrix();
    }

    /**
     * Changes the caller's touchPoint in place into frame coordinates with the inverse of
     * zoomTrafo times rotationTrafo, ignoring any zoom blend in progress. A point 95% of the way
     * from the frame center toward the touch is mapped back into unit-square coordinates. Its
     * quadrant then picks the corner, so every touch selects one of 1 to 4 and never 0.
     */
    public int handleTouchBeganWithPoint(LSVec2 touchPoint) {
        // touchPoint ist auf das Preview-Format bezogen,
        // ==> muss in LSFrame-Koordinaten umgerechnet werden

        LSMat3 invPreviewTrafoMat = LSMat3.getInvOfMat(LSMat3.getMatMatProduct(zoomTrafo, rotationTrafo));
        touchPoint.assignHomMat3TimesSelf(invPreviewTrafoMat);

        LSMat3 unitSqToFrameTrafo = this.calcTrafoUnitSqToFrame(0, 0);
        LSVec2 unitCenterPoint = new LSVec2(0.5f, 0.5f);
        unitCenterPoint.assignHomMat3TimesSelf(unitSqToFrameTrafo);

        LSVec2 translected = new LSVec2();
        // da die Touch-Position meist ausserhalb des Quadrates ist, wird distOfCenter
        // mit 95% angesetzt, statt mit 100%
        float distOfCenter = 0.95f;

        // Moving toward the center keeps a touch just outside the frame on the correct side of the
        // unit square.
        translected = LSVec2.getConvexCombination(unitCenterPoint, touchPoint, distOfCenter);
        translected.assignHomMat3TimesSelf(LSMat3.getInvOfMat(unitSqToFrameTrafo));

        // Bestimme bei welchem Eckpunkt der aktuelle Touchpunkt ist (oder in dessen Umgebung)
        if( translected.x < 0.5f) {
            if( translected.y < 0.5f) {
                this.currentCorner = 1;
            }
            else {
                this.currentCorner = 4;
            }
        }
        else {
            if( translected.y < 0.5f) {
                this.currentCorner = 2;
            }
            else {
                this.currentCorner = 3;
            }
        }

        // Stores the caller's object itself, so later changes the caller makes to that vector also
        // change lastTouchPoint.
        lastTouchPoint = touchPoint;

        return this.currentCorner;
    }

    /**
     * Changes the caller's touchPoint in place into frame coordinates and moves only the selected
     * corner by 75% of the offset from the last accepted touch. A currentCorner of 0 moves
     * nothing, but the update still runs.
     */
    public void handleTouchMovedWithPoint(LSVec2 touchPoint) {
        // touchPoint ist auf das Preview-Format bezogen,
        // ==> muss in LSFrame-Koordinaten umgerechnet werden

        LSMat3 invPreviewTrafoMat = LSMat3.getInvOfMat(LSMat3.getMatMatProduct(zoomTrafo, rotationTrafo));
        touchPoint.assignHomMat3TimesSelf(invPreviewTrafoMat);

        // Touch-Vektor-differenz mit positiven vorzeichen:
        LSVec2 touchDiff = LSVec2.getDiff(touchPoint, lastTouchPoint);

        float touchFactor = 0.75f;
        // The factor means a finger move of 20 units shifts the corner 15.
        touchDiff.multWithScalar(touchFactor);

        if(this.currentCorner == 1 ) {
            cornerTopRight.add(touchDiff);
        }
        if(this.currentCorner == 2 ) {
            cornerTopLeft.add(touchDiff);
        }
        if(this.currentCorner == 3 ) {
            cornerBottomLeft.add(touchDiff);
        }
        if(this.currentCorner == 4 ) {
            cornerBottomRight.add(touchDiff);
        }

        // Ergebnis nur speichern, wenn frameTransform OK
        if(this.frameTransformUpdate()) {
            lastTouchPoint = touchPoint;
        } else { // Wenn frameTrafo für jetzigen Punkt nicht gültig ist, wird..
            // ..der Punkt auf den letzten gültigen festgesetzt

            if(this.currentCorner == 1 ) {
                cornerTopRight.sub(touchDiff);
            }
            if(this.currentCorner == 2 ) {
                cornerTopLeft.sub(touchDiff);
            }
            if(this.currentCorner == 3 ) {
                cornerBottomLeft.sub(touchDiff);
            }
            if(this.currentCorner == 4 ) {
                cornerBottomRight.sub(touchDiff);
            }
        }
    }

    /**
     * Keeps the caller's vector objects as the corners without copying them, then recomputes
     * frameTrafo. The return value is ignored, so invalid corners are still stored while
     * frameTrafo keeps its previous value.
     */
    public void resetWithCorners (LSVec2 actCornerTopRight,
                                  LSVec2 actCornerTopLeft, LSVec2 actCornerBottomLeft,
                                  LSVec2 actCornerBottomRight) {
        cornerTopRight = actCornerTopRight;
        cornerTopLeft = actCornerTopLeft;
        cornerBottomLeft = actCornerBottomLeft;
        cornerBottomRight = actCornerBottomRight;
        frameTransformUpdate();
    }

    /**
     * Writes into the existing corner objects instead of replacing them, so vectors obtained
     * earlier from the getters see the new values. The array must hold at least eight floats, in
     * x,y pairs ordered bottom left, bottom right, top right, top left.
     */
    public void resetWithGeradenKombi(float geradenKombi[]) {
        // überschreibt die jetzigen Eckpunkte mit denen des geradenKombi

        // Array mit den Kreuzungspunkten der Geraden des geradenKombi
        float eckpunkte[] = LSFunctions.getLSFrameCorners(geradenKombi);

        cornerBottomLeft.x = eckpunkte[0];
        cornerBottomLeft.y = eckpunkte[1];
        cornerBottomRight.x = eckpunkte[2];
        cornerBottomRight.y = eckpunkte[3];
        cornerTopRight.x = eckpunkte[4];
        cornerTopRight.y = eckpunkte[5];
        cornerTopLeft.x = eckpunkte[6];
        cornerTopLeft.y = eckpunkte[7];

        frameTransformUpdate();
    }

    /**
     * Four calls return to the starting orientation; calcNewZoomTrafoAfterRotation relies on that
     * to step back.
     */
    public void rotateBy90Degrees() {
        // aktuelle Ecke wird nicht verändert

        switch (this.orientation) {
            case LSPageOrientation0:
                this.orientation = LSPageOrientation.LSPageOrientation90;
                break;
            case LSPageOrientation90:
                this.orientation = LSPageOrientation.LSPageOrientation180;
                break;
            case LSPageOrientation180:
                this.orientation = LSPageOrientation.LSPageOrientation270;
                break;
            case LSPageOrientation270:
                this.orientation = LSPageOrientation.LSPageOrientation0;
                break;
            default:
                this.orientation = LSPageOrientation.LSPageOrientation0;
                break;
        }
    }

    /**
     * No range check is made. A value outside 1 to 4 makes handleTouchMovedWithPoint move no
     * corner.
     */
    public void setCurrentCorner(int newCurrentCorner) {
        currentCorner = newCurrentCorner;
    }

    /**
     * With normFotoSize 320x427 the corners are TR (284, 40), TL (36, 40), BL (36, 387) and BR
     * (284, 387). New corner objects replace the old ones, so vectors obtained earlier from the
     * getters no longer follow the frame.
     */
    public void setupTrafos() {
        // By default wird vorausgesetzt, daß der Frame die komplette Bildgröße
        // ausnutzt, mit einem Rand von 40.0 und 36.0
        this.cornerTopRight = new LSVec2((float)(normFotoSize.x - 36), (float)(0 + 40));
        this.cornerTopLeft = new LSVec2((float)(0 + 36), (float)(0 + 40));
        this.cornerBottomLeft = new LSVec2((float)(0 + 36), (float)(normFotoSize.y - 40));
        this.cornerBottomRight = new LSVec2((float)(normFotoSize.x - 36), (float)(normFotoSize.y - 40));

        this.photoTrafo = new LSMat3(normedPhotoSize.x/realFotoSize.x, 0, 0,
                0, normedPhotoSize.y/realFotoSize.y, 0,
                0, 0, 1);
        this.frameTransformUpdate();
    }

    @Override
    public String toString() {
        // Only the corners are printed; matrices, sizes and orientation are left out.
        return "LSFrame{" +
                "cornerTopRight=" + cornerTopRight +
                ", cornerTopLeft=" + cornerTopLeft +
                ", cornerBottomLeft=" + cornerBottomLeft +
                ", cornerBottomRight=" + cornerBottomRight +
                '}';
    }

    /**
     * Stores the caller's vector and derives normedPreviewSize at a fixed width of 320 with the
     * same aspect ratio; 540x785 gives 320x465.2. A zero width yields a non-finite height.
     * rotationTrafo and the zoom targets are not recomputed here.
     */
    public void updatePreviewSize(LSVec2 newPreviewSize) {

        this.previewSize = newPreviewSize;

        float previewWidthDefn = 320;

        this.normedPreviewSize = new LSVec2(previewWidthDefn,
               previewWidthDefn*previewSize.y/previewSize.x);
    }
}
