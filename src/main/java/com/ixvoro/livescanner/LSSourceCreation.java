package com.ixvoro.livescanner;

import android.util.Log;

public class LSSourceCreation {

    /**
     * Builds a float map of the image in one of eight variants. sourceType 1 to 6 weight
     * saturation by hue distance to 0, 1/6, ... 5/6; 7 is gray; 8 is saturation times value.
     * sourceType 0 scores all eight and keeps the best. isToInvert -1 takes the inversion from the
     * scoring, while 0 or 1 forces it. Scoring runs at resIn and the returned map is rebuilt from
     * rgba at resOut. Both use a second dimension of round(res*3/4), e.g. 64 gives 48.
     */
    public static float[] createSource(byte[] rgba, int inWidth, int inHeight, int resIn, int resOut, int sourceType, int isToInvert){

        int i;
        float[] hsv;
        float sourceQuality, maxScore;
        byte[] resizedImage;
        int[] inversionArray;
        float[] sourceGrid, resizedSource;
        int sourceSequenceIndex = -1;
        int isInverted = 0;

        //CHECK, IF WE ONLY HAVE TO CALCULATE OUR SOURCE...

        //If the source type is set to 0 or isToInvert is set to -1, then the next operations will be performed.
        // Otherwise, the source type will be given and the inversion is given as well. Now only the source will be calc.
        if((sourceType==0)||(isToInvert==-1)){

            //----------------------------------------------------------------------------------------------------------
            //CREATE THE SOURCE
            //----------------------------------------------------------------------------------------------------------

            //resize the image
            resizedImage = getImResizeNearest(rgba, inWidth, inHeight, resIn, (int) Math.round(resIn*(3.0/4.0)));

            //calculate HSV values
            hsv = getHsvFloatsByRgb(resizedImage, resIn,  (int) Math.round(resIn*(3.0/4.0)));

            //INIT QUALITY SCORE & SOURCE INDEX
            maxScore = Float.NEGATIVE_INFINITY;

            //Only if we have to check all sources, then...
            int iStart = 0;
            int iEnd = 7;

            //If we know, what kind of source is desired, then...
            if(sourceType>0){
                // A known type with unknown inversion still runs the scoring, but for that single
                // candidate, only to obtain its inversion flag.
                iStart = sourceType-1;
                iEnd = sourceType-1;
            }

            //Now we create the source and calculate its quality score.
            for (i = iStart; i<=iEnd; i++){

                //Create the source
                if(i<=5){
                    // Index i maps to reference hue i/6, e.g. i=2 gives 1/3.
                    sourceGrid = getHDistByHsvFloats(hsv, i/6f, resIn,  (int) Math.round(resIn*(3.0/4.0)), 0);
                }else if(i==6){
                    sourceGrid = getGrayByRgb(resizedImage, resIn,  (int) Math.round(resIn*(3.0/4.0)), 0);
                }else{
                    sourceGrid = getSatValByHsvFloats(hsv, resIn,  (int) Math.round(resIn*(3.0/4.0)),0);
                }

                //Calculate source quality
                inversionArray = new int[1];

                // Scored with a 64-bin histogram; getSourceQuality always writes index 0 of the
                // fresh out-array.
                sourceQuality = getSourceQuality(sourceGrid, resIn,  (int) Math.round(resIn*(3.0/4.0)), 64, inversionArray);

                //If this quality score of the current source is higher then the previous one,
                //then the actual quality score and the index are stored.
                if(sourceQuality>maxScore){
                    // Strictly greater, so on equal scores the lower index wins.
                    maxScore = sourceQuality;
                    sourceSequenceIndex = i;
                    isInverted = inversionArray[0];
                }

            }

            // An explicit 0 or 1 overrides the flag of the best-scoring candidate.
            if(isToInvert>-1){
                isInverted=isToInvert;
            }

            //----------------------------------------------------------------------------------
            // AT THIS POINT, WE HAVE THE SEQUENCE INDEX AND HAVE TO INVERT IT NOW OR NOT...
            //----------------------------------------------------------------------------------

        }else{
            // Both are given, so no scoring runs; sourceType is 1-based, as in the loop bounds
            // above.
            isInverted = isToInvert;
            sourceSequenceIndex=sourceType-1;
            //OTHERWISE WE KNOW ALSO THIS INFORMATION ALREADY AND ONLY HAVE TO CREATE THE SOURCE...
        }

        Log.i("SOURCE CREATION", String.format("NEEDS INVERSION = %d", isInverted));
        Log.i("SOURCE CREATION", String.format("SOURCE TYPE = %d", sourceSequenceIndex+1));

        //RESIZE THE IMAGE
        resizedImage = getImResizeNearest(rgba, inWidth, inHeight, resOut, (int) Math.round(resOut*(3.0/4.0)));

        //Now we know which kind of source we have to choose.
        if(sourceSequenceIndex<6){
            //Calculate HSV values
            hsv = getHsvFloatsByRgb(resizedImage, resOut,  (int) Math.round(resOut*(3.0/4.0)));
            resizedSource = getHDistByHsvFloats(hsv, sourceSequenceIndex/6f, resOut,  (int) Math.round(resOut*(3.0/4.0)), isInverted);
        }else if(sourceSequenceIndex==6){
            resizedSource = getGrayByRgb(resizedImage, resOut,  (int) Math.round(resOut*(3.0/4.0)),isInverted);
        }else{
            //Calculate HSV values
            hsv = getHsvFloatsByRgb(resizedImage, resOut,  (int) Math.round(resOut*(3.0/4.0)));
            resizedSource = getSatValByHsvFloats(hsv, resOut,  (int) Math.round(resOut*(3.0/4.0)), isInverted);
        }
        return resizedSource;
    }

    /**
     * Converts a map of values in [0,1] into w*h*4 bytes, with 255 in the fourth byte of each
     * pixel. Input and output share the element index j + i*h. Values are clamped first, e.g. 0.5
     * gives round(127.5) = 128, -0.3 gives 0 and 1.7 gives 255.
     */
    public static byte[] getBitmapBytesFromFloats(float[] floatData, int w, int h){
        int i,j;
        int pixVal;
        byte[] byteData = new byte[w*h*4];

        //CREATE THE BYTES
        for(i = 0; i<w; i++){
            for(j=0; j<h; j++){
                //Check the value
                pixVal = (int) Math.round(255*((float) Math.min(1,Math.max(0, floatData[j + i*h]))));

                //NaN value?
                if (Float.isNaN(floatData[j + i*h])){
                    // NaN pixels get bytes (0, 255, 255, 255) instead of a gray value, and pixVal
                    // is not used for them.
                    byteData[0 + 4*(j + i*h)] = (byte) 0;
                    byteData[1 + 4*(j + i*h)] = (byte) 0xFF;
                    byteData[2 + 4*(j + i*h)] = (byte) 0xFF;
                    byteData[3 + 4*(j + i*h)] = (byte) 0xFF;
                }else{
                    //Color value done
                    byteData[0 + 4*(j + i*h)] = (byte) pixVal;
                    byteData[1 + 4*(j + i*h)] = (byte) pixVal;
                    byteData[2 + 4*(j + i*h)] = (byte) pixVal;
                    byteData[3 + 4*(j + i*h)] = (byte) 0xFF;
                }
            }
        }

        return byteData;
    }

    /**
     * Luma with the ITU-R BT.601 weights 0.299, 0.587, 0.114. They sum to 1, so the output lies in
     * [0,1]. Input has 3 bytes per pixel, as getImResizeNearest produces. Any inv other than 0
     * returns 1 - luma.
     */
    public static float[] getGrayByRgb(byte[] image, int h, int w, int inv){
        int i,j;
        float[] outImage = new float[h*w];

        if(inv==0){
            //Calculate the gray value
            for(i=0; i<h; i++){
                for(j=0; j<w; j++) {
                    // & 0xFF turns the signed byte into 0..255, e.g. (byte)-1 becomes 255.
                    outImage[j+i*w] = 0.299f*(((int) image[0 + 3*(j+i*w)] & 0xFF)/255f) + 0.587f*(((int) image[1 + 3*(j+i*w)] & 0xFF)/255f) + 0.114f*(((int) image[2 + 3*(j+i*w)] & 0xFF)/255f);
                }
            }
        }else{
            //Calculate the inverted gray value
            for(i=0; i<h; i++){
                for(j=0; j<w; j++) {
                    outImage[j+i*w] = 1.0f - (0.299f*(((int) image[0 + 3*(j+i*w)] & 0xFF)/255f) + 0.587f*(((int) image[1 + 3*(j+i*w)] & 0xFF)/255f) + 0.114f*(((int) image[2 + 3*(j+i*w)] & 0xFF)/255f));
                }
            }
        }

        return outImage;
    }



    /**
     * Output is saturation times twice the circular hue distance to hRef. Hue wraps at 1, so the
     * distance is min(d, 1-d) in [0, 0.5], doubled to [0, 1]. For example, hue 0.9 with hRef 0
     * gives 2*0.1 = 0.2. Gray pixels give 0, or 1 when inv is not 0.
     */
    public static float[] getHDistByHsvFloats(float[] hsvImage, double hRef, int h, int w, int inv){
        int i,j;
        float[] outImage = new float[h*w];

        if(inv==0){
            //Saturation weighted by the circular hue distance to hRef
            for(i=0; i<h; i++){
                for(j=0; j<w; j++) {
                    outImage[j+i*w] = hsvImage[1 + 3*(j+i*w)]*(2*(float) Math.min(Math.abs(hsvImage[0 + 3*(j+i*w)]-hRef),1-Math.abs(hsvImage[0 + 3*(j+i*w)]-hRef)));
                }
            }
        }else{
            //Inverted: saturation weighted by the circular hue distance to hRef
            for(i=0; i<h; i++){
                for(j=0; j<w; j++) {
                    outImage[j+i*w] = 1f - hsvImage[1 + 3*(j+i*w)]*(2*(float) Math.min(Math.abs(hsvImage[0 + 3*(j+i*w)]-hRef),1-Math.abs(hsvImage[0 + 3*(j+i*w)]-hRef)));
                }
            }
        }

        return outImage;
    }

    /**
     * RGB to HSV with all channels in [0,1]; hue is the sector value divided by 6. Output is one
     * hue, saturation, value triple per pixel.
     */
    public static float[] getHsvFloatsByRgb(byte[] image, int h, int w){
        int i,j;
        float[] outImage;
        outImage = new float[3*h*w];
        float r,g,b, hue,sat,val;
        float cmax, cmin;

        //Convert every pixel
        for(i=0; i<h; i++){
            for(j=0; j<w; j++) {

                //Get the RGB values float
                r = ((int) image[0 + 3*(j+i*w)] & 0xFF)/255f;
                g = ((int) image[1 + 3*(j+i*w)] & 0xFF)/255f;
                b = ((int) image[2 + 3*(j+i*w)] & 0xFF)/255f;

                //Find the minimum/maximum value of the RGB values
                cmax = Math.max(r, Math.max(g,b));
                cmin = Math.min(r, Math.min(g,b));

                //Calculate the value
                val = cmax;

                //Calculate the saturation
                if(cmax==0){
                    // Black gives saturation 0 instead of dividing by zero.
                    sat = 0;
                }else{
                    sat = (cmax-cmin)/cmax;
                }

                //Calculate the hue
                hue = 0;
                // Gray pixels get hue 0. Red is tested before green, so ties for the maximum use
                // the red sector.
                if (cmax == cmin){
                    hue = 0;
                }else if(cmax==r){
                    hue =hue + 0;
                    hue = hue+(g-b)/(cmax-cmin);
                    hue = hue/6;
                }else if(cmax==g){
                    hue = hue + 2;
                    hue = hue+(b-r)/(cmax-cmin);
                    hue = hue/6;
                }else{
                    hue = hue + 4;
                    hue = hue+(r-g)/(cmax-cmin);
                    hue = hue/6;
                }
                //Keep the hue within the interval [0,1]
                if(hue<0){
                    // Only the red sector can go negative, e.g. r=1, g=0, b=0.5 gives -0.5/6 =
                    // -0.083, stored as 0.917.
                    hue = hue +1;
                }

                //Now store the data
                outImage[0 + 3*(j+i*w)] = hue;
                outImage[1 + 3*(j+i*w)] = sat;
                outImage[2 + 3*(j+i*w)] = val;
            }
        }

        return outImage;
    }

    /**
     * Nearest-neighbour downscaling from 4 bytes per pixel to 3; the fourth input byte is dropped.
     * Input is read at y + x*h_in and output written at i + j*resY, so both use the same layout.
     */
    public static byte[] getImResizeNearest(byte[] image, int w_in, int h_in, int resX, int resY){
        int i,j;
        byte[] colorVal;
        colorVal = new byte[resX*resY*3];

        //Indices of the source pixel
        int xIn, yIn;

        //Calculate the scale factors for each dimension
        float scaleY,scaleX;
        scaleY = (float) h_in/resY;
        scaleX = (float) w_in/resX;

        //Offset so that the sampled pixel lies in the middle of each block
        float offsetY,offsetX;
        // Centres each sample in its block. For w_in=640 and resX=64 the step is 10 and the offset
        // 4.5, so column j reads round(4.5+10j): 5, 15, ... 635, always below 640.
        offsetY = (scaleY-1)*0.5f;
        offsetX = (scaleX-1)*0.5f;

        //Nearest neighbour sampling of the RGB channels (input is RGBA)
        for(i=0; i<resY; i++){
            for(j=0; j<resX; j++){
                xIn = java.lang.Math.round(offsetX+scaleX*j);
                yIn = java.lang.Math.round(offsetY+scaleY*i);
                colorVal[0+3*(i+j*resY)] =  image[0+4*(yIn+xIn*h_in)];
                colorVal[1+3*(i+j*resY)] = image[1+4*(yIn+xIn*h_in)];
                colorVal[2+3*(i+j*resY)] = image[2+4*(yIn+xIn*h_in)];
            }
        }

        return colorVal;
    }

    /**
     * Saturation times value equals cmax - cmin, e.g. RGB (0.8, 0.2, 0.2) gives 0.75*0.8 = 0.6.
     * The result lies in [0,1]; inv other than 0 returns 1 minus it.
     */
    public static float[] getSatValByHsvFloats(float[] hsvImage, int h, int w, int inv) {
        int i, j;
        float[] outImage = new float[h * w];

        if(inv==0){
        //Just calculate the product of hsv values saturation x value
        for (i = 0; i < h; i++) {
            for (j = 0; j < w; j++) {
                outImage[j + i * w] = hsvImage[1 + 3 * (j + i * w)] * hsvImage[2 + 3 * (j + i * w)];
            }
        }
        }else{
            //Just calculate the product of hsv values saturation x value
            for (i = 0; i < h; i++) {
                for (j = 0; j < w; j++) {
                    outImage[j + i * w] = 1 - hsvImage[1 + 3 * (j + i * w)] * hsvImage[2 + 3 * (j + i * w)];
                }
            }
        }
        return outImage;
    }

    /**
     * Scores how well sourceMap splits into two histogram modes; higher is better. The score is (1
     * - valley/peak) times center spread times cluster balance. It always writes inversion[0].
     */
    public static float getSourceQuality(float[] sourceMap, int h, int w, int bins, int[] inversion){
        int i,j;
        float[] histo;
        histo = new float[bins];
        double sourceScore;

        //1. Calculate the histogram
        //Set it to zero
        for(i = 0; i<bins; i++){
            histo[i] = 0;
        }

        double lowBound;
        double highBound;
        int[] clusterIds;

        //Iterate over the images
        int binId;
        // Value v lands in bin floor(v*(bins-1)), so with 64 bins only v = 1 reaches bin 63.
        // Values outside [0,1] are clamped, and NaN casts to 0, landing in bin 0.
        for(i = 0; i<h*w; i++){
            //Calculate to which bin the current pixel falls
            binId = (int) Math.floor(sourceMap[i]*(bins-1));
            if(binId>=bins){
                binId = bins-1;
            }
            if(binId<0){
                binId=0;
            }

            //Count this pixel
            histo[binId] += 1;
        }

        //Calc. the min. value
        double minVal = -1;
        for(i = 0; i<bins; i++){
            if(histo[i]>0){
                minVal = i;
                break;
            }
        }

        //Calc. the max. value
        double maxVal = -1;
        for(i = bins-1; i>=0; i--){
            if(histo[i]>0){
                maxVal = i;
                break;
            }
        }

        //Calculate the total area of the histogram:
        double histoSize;
        histoSize = 0;
        for(i = 0; i<bins; i++){
            histoSize = histoSize + histo[i];
        }

        //Find the most prominent component:
        double histoOffs, histoRatio;
        histoOffs = 0;
        histoRatio = 0.2;
        double cumulativeSize;
        cumulativeSize = 0;
        // lowBound becomes the last bin whose cumulative count is still below 20% of all pixels,
        // and highBound the last below 80%. These seed the two clusters.
        lowBound = 0;
        highBound = 0;

        //Now step by step adding values...
        for(i = 0; i<bins; i++){
            cumulativeSize = cumulativeSize + histo[i];
            if(cumulativeSize<histoSize*(histoOffs+histoRatio)){
                lowBound = i;
            }
            if(cumulativeSize<histoSize*(1-histoRatio)){
                highBound = i;
            }
        }

        //Fall back to the histogram ends if no bound was found
        if(lowBound==0){
            lowBound = 0;
        }

        // 0 here means bin 0 alone already holds at least 80%, so the upper seed moves to the last
        // bin.
        if (highBound==0){
            highBound = bins-1;
        }

        //Set the step size
        double stepSize;
        // Taken from the seeds before clustering; the score later measures the final center
        // distance against it.
        stepSize = (highBound-lowBound)/bins;

        //Two-means clustering of the histogram bins, 10 iterations at most
        clusterIds = new int[bins];
        boolean stop = false;
        double n_c1, n_c2, it_c1, it_c2, dist_l1, dist_l2;

        // Two-means on bin indices weighted by counts, at most 10 passes; equal distances go to
        // cluster 2. clusterIds keeps the last pass's assignment, which the weights w1 and w2
        // reuse.
        for(j = 0; j<10; j++){

            if(stop==false){

                //Assign every bin to the nearer bound
                for(i = 0; i<bins; i++){
                    dist_l1 = Math.abs(i-lowBound);
                    dist_l2 = Math.abs(i-highBound);

                    if(dist_l1<dist_l2){
                        clusterIds[i] = 1;
                    }else{
                        clusterIds[i] = 2;
                    }
                }

                //ADD THE WEIGHTS OF THE NODES
                n_c1 = 0;
                it_c1 = 0;
                n_c2 = 0;
                it_c2 = 0;
                for(i = 0; i<bins; i++){
                    if(clusterIds[i]==1){
                        n_c1 += i*histo[i];
                        it_c1+=histo[i];
                    }else{
                        n_c2 += i*histo[i];
                        it_c2+=histo[i];
                    }
                }

                //Take care for zeros
                if(it_c1==0){
                    // One cluster is empty, so both centers collapse onto the other cluster's mean
                    // and iteration ends.
                    highBound = n_c2/it_c2;
                    lowBound = highBound;
                    stop=true;
                }else if (it_c2==0){
                    //Assign it as left and right bound
                    lowBound = n_c1/it_c1;
                    highBound = lowBound;
                    stop=true;
                }else{
                    //Compute the new centers
                    n_c1 = n_c1/it_c1;
                    n_c2 = n_c2/it_c2;

                    //Stop if the rounded centers did not change
                    if(Math.round(lowBound)==Math.round(n_c1) && Math.round(highBound)==Math.round(n_c2)){
                        // Converged once the rounded centers are unchanged; the unrounded means
                        // are kept.
                        stop = true;
                        lowBound = n_c1;
                        highBound = n_c2;
                    }else{
                        //Now assign all the new values...
                        lowBound = n_c1;
                        highBound = n_c2;
                    }
                }
            }
        }

        //Clamp the centers to valid bin indices
        int lowId, highId;
        // Centers are means of bin indices, so rounding and clamping yield valid array indices.
        lowId = (int) Math.round(lowBound);
        if(lowId<0){
            lowId = 0;
        }
        if(lowId>=bins){
            lowId = bins-1;
        }

        highId = (int) Math.round(highBound);
        if(highId<0){
            highId = 0;
        }
        if(highId>=bins){
            highId = bins-1;
        }

        //Calculate the histogram peak between the centers
        maxVal = Double.NEGATIVE_INFINITY;
        for(i = lowId; i<=highId; i++){
            if(histo[i]>maxVal){
                maxVal = histo[i];
            }
        }

        //Find the histo. overlap score
        double overlapVal;
        int id1, id2;
        // Starts at the peak, so with no valley the ratio below is 1 and the factor 1 - overlapVal
        // is 0. A peak of 100 with a valley of 10 gives 0.1 and a factor of 0.9.
        overlapVal=maxVal;
        // Smallest strict local minimum between the centers. Edge bins compare with themselves
        // after clamping, so they never count.
        for(i = lowId; i<=highId; i++){
            id1 = i-1;
            id2 = i+1;
            if (id1<0) {
                id1=0;
            }
            if(id2>=bins){
                id2=bins-1;
            }
            if(histo[i]<histo[id1] && histo[i]<histo[id2] && histo[i]<overlapVal){
                overlapVal = histo[i];
            }
        }

        //Calc. the ratio, the smaller the better
        overlapVal = overlapVal/maxVal;

        //Calculate the weights of the clusters
        double w1,w2;
        w1 = 0;
        w2 = 0;
        for(i = 0; i<bins; i++){
            if(clusterIds[i]==1){
                w1 = w1+histo[i];
            }else{
                w2 = w2+histo[i];
            }
        }

        //Normalized centers
        double n1,n2;
        // These are the centers in map units; their midpoint c_t splits the pixels into two groups
        // below.
        n1 = lowBound/bins;
        n2 = highBound/bins;

        //Middle point of the image
        double c1, c2, c_t;
        c1 = (h-1)/2d;
        c2 = (w-1)/2d;

        //Threshold between the two centers
        c_t = (n1+n2)/2;

        //Distance to the image center, summed for the pixels above and below the threshold
        double centerDist;
        int cnt1, cnt2;
        n_c1 = 0;
        n_c2 = 0;
        cnt1 = 0;
        cnt2 = 0;
        for(i=0; i<h; i++){
            for(j=0; j<w; j++){

                //L-inf Norm
                centerDist = Math.max(Math.abs(i - c1), Math.abs(j - c2));

                //Now check if the grey val. of the current point is greater than the threshold...
                if(sourceMap[j+i*w]>c_t){
                    //It is above this value
                    n_c1 = n_c1 + centerDist;
                    cnt1++;
                }else{
                    n_c2 = n_c2 + centerDist;
                    cnt2++;
                }
            }
        }

        //Mean distance
        double d1,d2;
        // An empty side gives 0/0 = NaN, so d1 > d2 is false and inversion[0] becomes 0. Otherwise
        // the flag is 1 when pixels above c_t lie farther from the centre on average.
        d1 = n_c1/cnt1;
        d2 = n_c2/cnt2;

        //Distance of the centers relative to the step size
        double mean_scale, trim, het_scale;
        // The bins factor cancels, giving the final center distance over the seed distance. Seeds
        // 10 and 50 with centers 5 and 55 give 50/40 = 1.25.
        mean_scale = Math.abs(n1-n2)/stepSize;

        //Mean and larger weight of the clusters
        trim = ((w1+w2)/2);
        // With trim as the mean, the balance term below reduces to 1 - ((w1-w2)/max(w1,w2))^2.
        // Equal weights give 1, 3000 against 1000 gives 1 - (2/3)^2 = 0.56, and an empty cluster
        // gives 0.
        if(w1>w2){
            het_scale = w1;
        }else{
            het_scale = w2;
        }

        //----------------------------------------------------------------------------------------------
        //MULTIPLY ALL FACTORS
        //----------------------------------------------------------------------------------------------
        sourceScore = (1-overlapVal)*(mean_scale*(1-2*((w1-trim)*(w1-trim)+(w2-trim)*(w2-trim))/(het_scale*het_scale)));

        //Invert if the bright pixels lie farther from the image center than the dark ones
        if (d1>d2){
            inversion[0]=1;
        }else{
            inversion[0]=0;
        }

        return (float) sourceScore;
    }
}
