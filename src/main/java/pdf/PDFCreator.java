/*
 * Runs PDF generation for one or more scanned pages on a loader and reports the result to a
 * callback supplied by the caller. createPdf stores the pages, path and callback in fields, then
 * asks the LoaderManager for the loader with PDFLoader.ID. onCreateLoader reads those fields to
 * build a PDFLoader, and onLoadFinished passes the loader's path and error to the callback. A
 * second createPdf before the first finishes overwrites the stored pages, path and callback.
 */
package pdf;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.ixvoro.livescanner.LSPage;

import java.util.Arrays;
import java.util.List;

/**
 * Use this class to create a PDF with {@link LSPage}s.
 *
 * <br /><br />
 * PDF creation is asynchronous. To get the result you must implement {@link PDFCreator.Callback}.
 * <br />
 * <b>Example:</b>
 * <pre>{@code
 * PDFCreator creator = new PDFCreator(context, getSupportLoaderManager());
 *
 * creator.createPdf("sdcard/lolcat.pdf", page, new PDFCreator.Callback() {
 *
 *     @Override
 *     public void onPdfCreationFinished(String pdfPath, Exception error) {
 *         if (error == null)  {
 *             // Do something
 *         } else {
 *             // Something goes wrong
 *         }
 *     }
 *
 * });
 * }</pre>
 *
 *
 */
public class PDFCreator implements LoaderManager.LoaderCallbacks<String> {
    private List<LSPage> pages; // The LSPages to convert.
    private String pdfPath; // The path to save the PDF.
    private Context context; // The context used to access ressources
    private Callback callback; // The callback that will be called to notify user about PDF creation
    private LoaderManager loaderManager; // The loader manager

    public PDFCreator(Context ctx, LoaderManager loaderManager) {
        this.context = ctx;
        this.loaderManager = loaderManager;
    }

    /**
     * Start the PDF Creation with a single page
     *
     * @param pdfPath   The path of the resulting PDF
     * @param page      An {@link LSPage} to convert into PDF
     * @param callback  The callback that observe this PDF creation
     */
    public void createPdf(String pdfPath, LSPage page, Callback callback) {
        // A single page is wrapped in a one-element list so both overloads go through the same
        // loader path.
        createPdf(pdfPath, Arrays.asList(page), callback);
    }

    /**
     * Start the PDF Creation with a list of pages
     *
     * @param pdfPath   The path of the resulting PDF
     * @param pages     A {@link List} of {@link LSPage} to convert into PDF
     * @param callback  The callback that observe this PDF creation
     */
    public void createPdf(String pdfPath, List<LSPage> pages, Callback callback) {
        // These fields must be set before initLoader, because onCreateLoader may be invoked from
        // within that call and reads them.
        this.pages = pages;
        this.pdfPath = pdfPath;
        this.callback = callback;
        // Use an AsyncTaskLoader to exclude treatment on main Thread
        if (loaderManager != null) {
            // If no LoaderManager was given, nothing starts and the callback is never called.
            loaderManager.initLoader(PDFLoader.ID, null, this);
        }
    }

    /* ----- LoaderManager.LoaderCallbacks<String> ----- */

    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        return new PDFLoader(context, pages, pdfPath);
    }

    @Override
    public void onLoadFinished(Loader<String> loader, String pdfPath) {
        if (callback != null && loader instanceof PDFLoader) {
            // Destroying the loader lets a later createPdf build a fresh PDFLoader with the new
            // pages, because initLoader would otherwise hand back the existing loader and its old
            // result.
            loaderManager.destroyLoader(PDFLoader.ID);
            PDFLoader pdfLoader = (PDFLoader) loader;
            // The path is null both when creation failed and when there were no pages; getError
            // tells the two cases apart.
            callback.onPdfCreationFinished(pdfPath, pdfLoader.getError());
        }
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {}

    /* ----- Classes and interfaces ----- */

    /**
     * The observer for Pdf Creation
     */
    public interface Callback {

        /**
         * Will be called when PDF Creation is complete.
         *
         * @param pdfPath   The path of the resulting PDF
         * @param error     The error that could occurred durinf the creation.
         *                  Null if everything goes fine
         */
        void onPdfCreationFinished(String pdfPath, Exception error);

    }

}
