/*
 * Builds a PDF file in the background from scanned pages, making sure each page has a rendered
 * image before laying it out. loadInBackground renders any missing images, writes one PDF page per
 * LSPage through addPage, and returns the output path or null. It records any exception so
 * getError can return it. The constructor marks the content as changed so that the first
 * onStartLoading starts a load.
 */
package pdf;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.ixvoro.livescanner.LSGPURenderer;
import com.ixvoro.livescanner.LSImageController;
import com.ixvoro.livescanner.LSPage;
import com.ixvoro.livescanner.LSVec2;
import com.pdfjet.Image;
import com.pdfjet.ImageType;
import com.pdfjet.PDF;
import com.pdfjet.Page;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

/**
 * A Loader to do PDF creation out-of main Thread.
 *
 */
public class PDFLoader extends AsyncTaskLoader<String> {
    /**
     * Unique ID for this loader
     */
    public static final int ID = PDFLoader.class.hashCode();

    private List<LSPage> pages; // The LSPages to convert.
    String path; // The path to save the PDF.
    private Exception error; // A reference to the error that could occurs during creation

    public PDFLoader(Context context, List<LSPage> pages, String pdfPath) {
        super(context);
        this.pages = pages;
        this.path = pdfPath;
        // Without this flag, takeContentChanged would return false and the loader would never run
        // its work.
        onContentChanged();
    }

    private void addPage(PDF pdf, LSPage page) throws Exception {
        LSVec2 pageSizeInPoints = page.getSizeInPoints();
        float[] pageSize = {pageSizeInPoints.x, pageSizeInPoints.y};
        Page p = new Page(pdf, pageSize);

        if(!LSImageController.pageImageExists(page)) {
            LSGPURenderer.renderPageImage(page);
        }

        FileInputStream imageInput = new FileInputStream((LSImageController.getPageImageFile(page)));
        Image img = new Image(pdf, imageInput, ImageType.JPG);
        imageInput.close();
        // Width and height are scaled independently so the image fills the page exactly; a
        // 1190-unit-wide image on a 595-point-wide page gets an x factor of 0.5.
        img.scaleBy(p.getWidth()/img.getWidth(), p.getHeight()/img.getHeight());
        img.setPosition(0, 0);
        img.drawOn(p);
    }

    /**
     * @return  An error that eventually occurred during PDF Creation, null otherwise
     */
    public Exception getError() {
        return error;
    }

    @Override
    public String loadInBackground() {
        // prepare pages with the filter deactivated
        for(LSPage _page : pages) {
            // Works on a copy so that turning the filter off does not change the caller's page.
            LSPage page = new LSPage(_page);
            page.setFilterActivated(false);

            if (!LSImageController.pageImageExists(page)) {
                LSGPURenderer.renderPageImage(page);
            }
            System.gc();
        }
        System.gc();

        // prepare pages again if necessary
        for(LSPage page : pages) {
            // This pass renders the pages as given, with their own filter setting, and addPage
            // later embeds these images.
            if(!LSImageController.pageImageExists(page)) {
                LSGPURenderer.renderPageImage(page);
            }
            System.gc();
        }
        System.gc();
        // then we can add pages to our pdf
        if(pages.size()>0) {
            BufferedOutputStream output = null;
            try {
                // prepare output
                output = new BufferedOutputStream(new FileOutputStream(path));

                // add pages
                PDF pdf = new PDF(output);
                for(LSPage page : pages) {
                    addPage(pdf, page);
                }

                // create pdf file
                pdf.flush();
                output.close();

                // success!
                return path;

            } catch (Exception e) {
                // The error is kept so onLoadFinished can hand it to the callback alongside the
                // null path.
                error = e;
                // no open handle or partial file is left behind
                try {
                    if (output != null) output.close();
                } catch (Exception ignored) {
                }
                new File(path).delete();
                return null;
            }
        }
        return null;
    }

    @Override
    protected void onStartLoading() {
        if (takeContentChanged()) {
            forceLoad();
        }
    }
}
