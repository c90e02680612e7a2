/*
 * Shows a PDF whose file path arrives in the launching intent under PDF_PATH_EXTRA, using a MuPDF
 * reader view added to the layout's pdf container. If the extra is missing or the file does not
 * exist, the screen stays empty.
 */
package me.talledex.scanme;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.MuPDFPageAdapter;
import com.artifex.mupdfdemo.MuPDFReaderView;

import java.io.File;

public class PreviewActivity extends FragmentActivity {
	
    public static final String PDF_PATH_EXTRA = PreviewActivity.class.getName() + ".PDF_PATH_EXTRA";
    
    private boolean fileExists(final String filename) {
        return filename == null ? false : new File(filename).exists();
    }
	
	private MuPDFCore core;

	/**
	 * Any failure while opening the file or building the view is rethrown unchecked, so a broken
	 * PDF ends the activity with a crash.
	 */
	private void showPdf(final String filename) {
        try {
            core = new MuPDFCore(this, filename);
            MuPDFReaderView pdfView = new MuPDFReaderView(this);
            pdfView.setAdapter(new MuPDFPageAdapter(this, core));
            
            ViewGroup pdfViewParent = (ViewGroup)findViewById(R.id.pdf);
            pdfViewParent.addView(pdfView);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_pdf_view);
		
		final String filename = getIntent().getStringExtra(PDF_PATH_EXTRA);
		if (fileExists(filename)) {
		    showPdf(filename);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// core stays null when no PDF was opened, so only an opened document is released here.
		if (core != null) {
			core.onDestroy();
		}
	}

}
