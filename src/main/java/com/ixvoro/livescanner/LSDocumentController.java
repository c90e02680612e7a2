/*
 * A single shared instance keeps the list of documents and the index of the one that currently
 * receives pages, plus scratch state for the page being captured, the frames from detection and
 * the chosen frame. createNewDocumentIfNeeded must run first so that the index points at a
 * document; until then appendNewPage does nothing and currentDocument returns null.
 * initFilterSettingsForNewestPage confirms the newest page and gives it its frame, and
 * removeUnconfirmedPages later drops pages that were never confirmed. reset empties all of this
 * and wipes the on-disk image cache.
 */
package com.ixvoro.livescanner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LSDocumentController {

    // Singleton
    private static LSDocumentController mInstance=null;

    /**
     * Defaults to 0. Every user except removeCurrentDocument range-checks it against documents
     * before use.
     */
    int currentDocumentIndexWaitingForPages;
    List<LSDocument> documents;

    public LSPage currentPage = new LSPage();
    public List<LSFrame> detectedFrames = new ArrayList<>();
    public LSFrame chosenFrame = new LSFrame();

    private LSDocumentController()
    {
        documents = new ArrayList<>();
    }

    private void clearPageImageCacheForPage(LSPage page)
    {
        LSImageController.clearPageBlurCache(page);
        LSImageController.clearPagePreviewCache(page);
        LSImageController.clearPageImageCache(page);
    }

    /**
     * The instance is created on the first call, and every later call returns that same object.
     */
    public static LSDocumentController getInstance(){

        if(mInstance == null)
        {
            mInstance = new LSDocumentController();
        }
        return mInstance;
    }

    public void appendNewDocument(){
        LSDocument document = new LSDocument();
        documents.add(document);
    }

    public void appendNewPage(){
        // An index outside the list makes this a silent no-op.
        if(currentDocumentIndexWaitingForPages >=0 && currentDocumentIndexWaitingForPages < documents.size())
        {
            documents.get(currentDocumentIndexWaitingForPages).appendNewPage();
        }
    }

    public void createNewDocumentIfNeeded(){
        // Example: with no documents, one is appended and index 0 becomes current. With states
        // [uploading, waiting, waiting], index 2 becomes current and nothing is appended.
        if(documents.size()==0)
        {
            appendNewDocument();
            currentDocumentIndexWaitingForPages = 0;
        }
        else
        {
            boolean existsDocumentWaitingForPages = false;
            for(int i=0; i<documents.size(); ++i)
            {
                // If several documents wait for pages, the last one becomes current; with none, the
                // document appended below becomes current.
                if(documents.get(i).lsDocumentState == LSDocument.LSDocumentState.LSDocumentStateWaitingForPages )
                {
                    existsDocumentWaitingForPages = true;
                    currentDocumentIndexWaitingForPages = i;
                }
            }
            if(!existsDocumentWaitingForPages)
            {
                appendNewDocument();
                // The appended document is last, so its index is size-1.
                currentDocumentIndexWaitingForPages = documents.size()-1;
            }
        }
    }

    public void createPreviewImage(LSPage page)
    {
        LSGPURenderer.renderPreviewImageOfPage(page);
    }

    public LSDocument currentDocument(){
        if(currentDocumentIndexWaitingForPages >=0 && currentDocumentIndexWaitingForPages < documents.size()) {
            return documents.get(currentDocumentIndexWaitingForPages);
        }
        else
        {
            return null;
        }
    }

    /**
     * Requires a current document with at least one page. Otherwise currentDocument() is null or
     * newestPage() throws. The blur, preview and image caches of the page are cleared after its
     * frame is replaced, so none of them reflect the old frame.
     */
    public void initFilterSettingsForNewestPage(LSFrame lsFrame, boolean filterActivated)
    {
        currentDocument().newestPage().confirm();

        currentDocument().newestPage().frame = new LSFrame(lsFrame);
        clearPageImageCacheForPage(currentDocument().newestPage());

        currentDocument().newestPage().setFilterActivated(filterActivated);

        // Switches the view to the page that was just confirmed.
        currentDocument().currentlyVisiblePageIndex = currentDocument().newestPageIndex();
    }

    public void removeCurrentDocument(){
        // Unlike the other users, this does no range check, so an invalid index throws. The index
        // is also not adjusted afterwards, so it may then point at a different document or past
        // the end.
        documents.remove(currentDocumentIndexWaitingForPages);
    }

    public void removeUnconfirmedPages()
    {
        // Does nothing without a current document, e.g. when the index is out of range.
        if(currentDocument()!=null) {
            // Removing through the iterator avoids the ConcurrentModificationException that
            // list.remove would cause inside this loop.
            Iterator<LSPage> iterator = currentDocument().pages.iterator();
            while (iterator.hasNext()) {
                if (!iterator.next().isConfirmed()) {
                    iterator.remove();
                }
            }
        }
    }

    public void reset(){

        // currentDocumentIndexWaitingForPages is left unchanged. With the list now empty it is out
        // of range, so currentDocument returns null until createNewDocumentIfNeeded runs again.
        documents.clear();
        currentPage = new LSPage();
        detectedFrames = new ArrayList<>();
        chosenFrame = new LSFrame();
        documents = new ArrayList<>();

        // The cache directory is ensured to exist before its contents are cleared.
        LSImageController.assureImageCacheDirExists();
        LSImageController.clearCompleteImageCache();
    }

    public void toggleFilterApplied(LSPage page){

        boolean filterActivated = false;
        if(!page.getFilterActivated()) {
            filterActivated = true;
        }
        page.setFilterActivated(filterActivated);
    }
}
