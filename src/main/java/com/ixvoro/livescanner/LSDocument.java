/*
 * Holds the ordered pages of one scan together with a workflow state, the index of the page on
 * screen and a flag that is set once the pages are reordered. The newest page is found by highest
 * page ID rather than by list position, and newestPage, isLatestScannedPageAtIndex and
 * removeLatestPage all rely on newestPageIndex. applyPermutation reorders pages by sorting the
 * given permutation.
 */
package com.ixvoro.livescanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 * A document can contain any number of pages. Each page holds the image data to be
 * cropped together with the frame used for cropping and its filter settings.
 */

public class LSDocument {

    enum LSDocumentState {LSDocumentStateWaitingForPages,LSDocumentStatePreparingDataForUpload,LSDocumentStateUploadingData,LSDocumentStateUploadFinishedAndWaitingToBeRemoved}
    int documentID;
    LSDocumentState lsDocumentState;
    int currentlyVisiblePageIndex;
    public boolean pageOrderHasChanged;
    List<LSPage> pages = new ArrayList<>();

    public LSDocument()
    {
        lsDocumentState = LSDocumentState.LSDocumentStateWaitingForPages;
        // -1 marks that no page has been shown yet.
        currentlyVisiblePageIndex = -1;
        documentID = -1;
        pageOrderHasChanged = false;
    }


    public void appendNewPage(){
        LSPage page = new LSPage();
        pages.add(page);
    }

    /**
     * Each adjacent swap in perm swaps the pages at the two positions it held, and perm itself is
     * changed in place. Example: perm [1,0] gives first=1, second=0, so pages 0 and 1 are swapped
     * and perm becomes [0,1]. An empty perm makes r=-1, so the loops do not run, but the flag is
     * still set.
     */
    public void applyPermutation(List<Integer> perm){
        int r,j,i;
	    r = perm.size()-1;
        for (i=r; i>0; i--)
        {
            for (j=0; j<i; j++) {
                int first = perm.get(j);
                int second = perm.get(j + 1);
                if (first > second) {
                    // perm is bubble-sorted by neighbours; its values are positions in pages
                    Collections.swap(pages, first, second);
                    Collections.swap(perm, j, j + 1);
                }
            }
        }
        pageOrderHasChanged = true;
    }

    public int getCurrentlyVisiblePageIndex(){return currentlyVisiblePageIndex;}
    public LSPage getPageAtIndex(int index)
    {
        return pages.get(index);
    }
    public boolean isLatestScannedPageAtIndex(int ind){
        boolean retVal = false;
        // This check is needed because newestPageIndex also returns 0 for an empty list, which
        // could otherwise match ind 0.
        if(pages.size()>0)
        {
            int newest = newestPageIndex();
            if(ind == newest)
            {
                retVal = true;
            }
        }

        return retVal;
    }

    /**
     * With no pages, newestPageIndex gives 0 and pages.get(0) throws IndexOutOfBoundsException.
     */
    public LSPage newestPage()
    {
        int newestIndex = newestPageIndex();
        return pages.get(newestIndex);
    }

    // the newest page is the one with the highest page ID
    public int newestPageIndex()
    {
        // Starting at 0 means IDs of 0 or below never win, so index 0 is returned when no ID is
        // positive. The strict > keeps the first of equal IDs: for IDs [3,7,7] the result is 1.
        int index = 0;
        int highestPageID = 0;
        int pageID;
        if(pages.size()>0)
        {
            for(int i=0; i<pages.size(); ++i)
            {
                pageID = pages.get(i).getPageID();
                if(pageID>highestPageID) {
                    highestPageID = pageID;
                    index = i;
                }
            }
        }
        return index;
    }

    public int pageCount(){
        return pages.size();
    }

    public void removeLatestPage(){
        if(pages.size()>0) {
            // The int result selects List.remove(int), so this removes by position.
            pages.remove(this.newestPageIndex());
        }
    }

    public void removePageAtIndex(int i){
        pages.remove(i);
    }

    public void setCurrentlyVisiblePageIndex(int ind){currentlyVisiblePageIndex = ind;}
}
